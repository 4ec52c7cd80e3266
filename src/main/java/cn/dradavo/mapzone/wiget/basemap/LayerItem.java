package cn.dradavo.mapzone.wiget.basemap;

/**
 * A basemap (tile layer) offered in the shortcut layer panel, by its tile layer name.
 */
public class LayerItem {
    private final String name;

    public LayerItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
