// Stand-in for the map engine's single-symbol renderer: every feature gets one symbol.
package app.map.render;

import app.map.symbol.Symbol;

public class SingleSymbolRenderer extends Renderer {
    private Symbol symbol;

    public SingleSymbolRenderer(Symbol symbol) {
        this.symbol = symbol;
    }

    public Symbol getSymbol() { return symbol; }
    public void setSymbol(Symbol symbol) { this.symbol = symbol; }

    @Override
    public Symbol getSymbol(Object record) {
        return symbol;
    }
}
