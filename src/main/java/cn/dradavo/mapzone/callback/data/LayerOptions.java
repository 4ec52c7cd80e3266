/*
 * Holds a layer's enabled flag, size and unit; the constructor sets only the unit.
 */
package cn.dradavo.mapzone.callback.data;

public class LayerOptions {
    public boolean enabled;
    public int size;
    public int unit;

    public LayerOptions(int unit){
        this.unit = unit;
    }
}
