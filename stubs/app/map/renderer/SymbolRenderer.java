// Stand-in for the map engine's unique-value renderer: one symbol per value of a field, and a
// default entry ("") for the rest; with no field every feature gets the default symbol.
package app.map.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.map.render.Renderer;
import app.map.symbol.MathUtil;
import app.map.symbol.Symbol;
import geo.mobile.map.sdk.core.data.geometry.GeometryType;

public class SymbolRenderer extends Renderer {
    private String field;
    private final Map<String, RenderItem> items = new LinkedHashMap<>();

    public SymbolRenderer(String field) {
        this.field = field == null ? "" : field;
    }

    /** Starts with the default symbol of the geometry type. */
    public SymbolRenderer(String field, GeometryType type) {
        this(field);
        switch (type) {
            case GeometryTypePoint:
            case GeometryTypeMultiPoint:
                addSymbol("", MathUtil.getDefaultPointSymbol());
                break;
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline:
                addSymbol("", MathUtil.getDefaultLineSymbol());
                break;
            default:
                addSymbol("", MathUtil.getDefaultFillSymbol());
        }
    }

    public String getField() { return field; }
    public void setField(String field) { this.field = field == null ? "" : field; }

    public void addSymbol(String value, Symbol symbol) {
        items.put(value == null ? "" : value, new RenderItem(value == null ? "" : value, symbol));
    }

    public void removeSymbol(String value) {
        items.remove(value);
    }

    public RenderItem getDefaultEntry() {
        RenderItem def = items.get("");
        if (def == null && !items.isEmpty()) def = items.values().iterator().next();
        return def;
    }

    public RenderItem getDefaultRenderItem() {
        return getDefaultEntry();
    }

    public RenderItem getRenderItem(String value) {
        return items.get(value);
    }

    public List<RenderItem> getRenderItems() {
        return new ArrayList<>(items.values());
    }

    /** One symbol for all: no field, or no entry beside the default. */
    public boolean isUniform() {
        return field.isEmpty() || items.size() <= 1;
    }

    @Override
    public List<String> getFields() {
        List<String> f = new ArrayList<>();
        if (!field.isEmpty()) f.add(field);
        return f;
    }

    @Override
    public Symbol getSymbol(Object record) {
        String v = valueOf(record, field);
        RenderItem item = v == null ? null : items.get(v);
        if (item == null) item = getDefaultEntry();
        return item == null ? null : item.getSymbol();
    }
}
