// Stand-in for the map engine's renderer entry: a field value and the symbol drawn for it.
package app.map.renderer;

import app.map.symbol.Symbol;

public class RenderItem {
    private String value;
    private String label;
    private Symbol symbol;

    public RenderItem(String value, Symbol symbol) {
        this.value = value;
        this.label = value;
        this.symbol = symbol;
    }

    public String getValue() { return value; }
    public String getName() { return value; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public Symbol getSymbol() { return symbol; }
    public void setSymbol(Symbol symbol) { this.symbol = symbol; }
}
