// Stand-in for the map engine's selection modes.
package app.map.layer;

public enum SelectMode {
    SelectOne,
    SelectNew,
    SelectXOR,
    SelectAdd
}
