// Stand-in for the map engine's categorized renderer: a field and a symbol shared by its classes.
package app.map.render;

import java.util.ArrayList;
import java.util.List;

import app.map.symbol.Symbol;

public class CategorizedRenderer extends Renderer {
    private final String field;
    private Symbol symbol;

    public CategorizedRenderer(String field, Symbol symbol) {
        this.field = field;
        this.symbol = symbol;
    }

    public Symbol getSymbol() { return symbol; }
    public void setSymbol(Symbol symbol) { this.symbol = symbol; }

    @Override
    public List<String> getFields() {
        List<String> f = new ArrayList<>();
        if (field != null && !field.isEmpty()) f.add(field);
        return f;
    }

    @Override
    public Symbol getSymbol(Object record) {
        return symbol;
    }
}
