// Stand-in for the map engine's symbol helpers: unit conversion to pixels and the default,
// highlight and sketch symbols.
package app.map.symbol;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

import app.gis.mobile.map.core.engine.render.SketchRenderer;
import app.map.symbol.fill.FillSymbol;
import app.map.symbol.line.LineSymbol;
import app.map.symbol.marker.MarkerSymbol;
import app.util.ArrowRenderer;
import geo.mobile.map.sdk.core.data.geometry.GeometryType;

public class MathUtil {
    public static final int HIGHLIGHT = Color.rgb(0, 255, 255);

    /** value in the TypedValue unit (5: millimetres) as pixels of this display. */
    public static float toPixels(int unit, float value) {
        return TypedValue.applyDimension(unit, value, Resources.getSystem().getDisplayMetrics());
    }

    /** A size in the unit scaled to pixels (the same as toPixels). */
    public static float scaledSize(int unit, float value) {
        return toPixels(unit, value);
    }

    public static Symbol getDefaultPointSymbol() {
        return new MarkerSymbol("circle", 2.0f, 0.3f, Color.rgb(230, 0, 0), true, Color.WHITE);
    }

    public static Symbol getDefaultLineSymbol() {
        return new LineSymbol(0.5f, Color.rgb(0, 90, 230), false, 0f, Color.WHITE);
    }

    public static Symbol getDefaultFillSymbol() {
        return new app.map.symbol.fill.SimplePolygonSymbol(0.3f, Color.rgb(0, 120, 0), true, Color.argb(110, 60, 200, 60));
    }

    /** The symbol selected features of a layer of this type are drawn with. */
    public static Symbol createHighlightSymbol(GeometryType type) {
        switch (type) {
            case GeometryTypePoint:
            case GeometryTypeMultiPoint:
                return new MarkerSymbol("circle", 2.5f, 0.3f, HIGHLIGHT, true, Color.BLACK);
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline:
                return new LineSymbol(0.8f, HIGHLIGHT, true, 0.2f, Color.BLACK);
            default:
                FillSymbol f = new FillSymbol(0.6f, HIGHLIGHT, true, Color.argb(90, 0, 255, 255));
                return f;
        }
    }

    public static Symbol createHighlightSymbol(workspace.model.Layer layer) {
        return createHighlightSymbol(layer.getGeometryType());
    }

    public static TextStyle createTextStyle(workspace.model.Layer layer) {
        return new TextStyle();
    }

    public static SketchRenderer getSketchRenderer() {
        return new SketchRenderer();
    }

    public static ArrowRenderer getArrowRenderer() {
        return new ArrowRenderer();
    }

    /** The default symbol of the layer's geometry type, for a layer new to the map. */
    public static Symbol getArray(workspace.model.Layer layer) {
        switch (layer.getGeometryType()) {
            case GeometryTypePoint:
            case GeometryTypeMultiPoint:
                return getDefaultPointSymbol();
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline:
                return getDefaultLineSymbol();
            default:
                return getDefaultFillSymbol();
        }
    }

    /** The names of the SVG marker icons the engine holds; this stand-in bundles none. */
    public static final java.util.List<String> svgNames = new java.util.ArrayList<>();
}
