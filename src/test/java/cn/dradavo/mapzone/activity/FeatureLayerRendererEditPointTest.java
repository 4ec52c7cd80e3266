/*
 * Opens a map on a new project, takes layer PT's default marker symbol and opens the point editor
 * for PT through MapzoneApplication's map control. Shadow canvases compare the preview with the
 * map by circle radius and paint counts. In native graphics mode, pixels are sampled from a bitmap
 * of the preview. Choosing style position 2 must turn the same symbol object into a triangle, and
 * a size of 5 must be kept when the screen opens.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;

import app.map.layer.FeatureLayerDrawTest;
import app.map.renderer.SymbolRenderer;
import app.map.symbol.MathUtil;
import app.map.symbol.marker.MarkerSymbol;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/** The point symbol editor changes the layer's own marker in place and previews it at the map's size. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapzoneApplication.class)
public class FeatureLayerRendererEditPointTest {

    @Test
    public void theShapeChosenOnTheScreenIsTheLayersMarkerShape() throws Exception {
        MapControl map = FeatureLayerDrawTest.openMap(Files.createTempDirectory("p") + "/data.zdb");
        // The test keeps this reference, and the later assertions read the editor's changes
        // through it.
        MarkerSymbol symbol = (MarkerSymbol) ((SymbolRenderer) map.getGeoMap().getLayer("PT").getRenderer())
                .getDefaultRenderItem().getSymbol();

        FeatureLayerRendererEditPoint activity = openEditor(map);
        // the preview draws the marker as large as the map draws it
        Canvas preview = new Canvas(), onMap = new Canvas();
        activity.findViewById(R.id.point_render).draw(preview);
        map.draw(onMap, map.getViewport());
        // The first circle drawn on each canvas is compared, to within 0.01.
        assertEquals(Shadows.shadowOf(onMap).getDrawnCircle(0).radius, Shadows.shadowOf(preview).getDrawnCircle(0).radius, 0.01f);

        ((Spinner) activity.findViewById(R.id.point_style)).setSelection(2);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Position 2 of the style spinner gives the triangle shape.
        assertEquals("triangle", symbol.getShape());
        // the map draws the chosen triangle in place of the circle
        Canvas triangle = new Canvas();
        map.draw(triangle, map.getViewport());
        // No circle is drawn, and there are more path paints than on the circle map, so the marker
        // is now drawn as a path.
        assertEquals(0, Shadows.shadowOf(triangle).getCirclePaintHistoryCount());
        assertTrue(Shadows.shadowOf(triangle).getPathPaintHistoryCount() > Shadows.shadowOf(onMap).getPathPaintHistoryCount());
    }

    /** The preview draws the chosen 三角形 as the map does: its box's top corners stay empty, its bottom corners are filled. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePreviewDrawsTheChosenShape() throws Exception {
        MapControl map = FeatureLayerDrawTest.openMap(Files.createTempDirectory("p") + "/data.zdb");
        // size is in millimetres and is turned into pixels below.
        float size = ((MarkerSymbol) ((SymbolRenderer) map.getGeoMap().getLayer("PT").getRenderer()).getDefaultRenderItem().getSymbol()).getSize();
        FeatureLayerRendererEditPoint activity = openEditor(map);
        ((Spinner) activity.findViewById(R.id.point_style)).setSelection(2);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        View preview = activity.findViewById(R.id.point_render);
        Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shown));
        // corner is 0.8 of half the size in pixels, with that half at least 3. For example, a
        // half-size of 10 px gives 8, so the four samples fall near the corners of the marker's
        // box.
        int corner = Math.round(0.8f * Math.max(3f, MathUtil.toPixels(TypedValue.COMPLEX_UNIT_MM, size) / 2f));
        int cx = shown.getWidth() / 2, cy = shown.getHeight() / 2;
        // The two top samples add up to 0 alpha, so both are fully transparent, while each bottom
        // sample must be fully opaque.
        assertEquals(0, Color.alpha(shown.getPixel(cx - corner, cy - corner)) + Color.alpha(shown.getPixel(cx + corner, cy - corner)));
        assertEquals(255, Color.alpha(shown.getPixel(cx - corner, cy + corner)));
        assertEquals(255, Color.alpha(shown.getPixel(cx + corner, cy + corner)));
    }

    /** A marker larger than the size list offers keeps its size when its screen opens. */
    @Test
    public void aSizeOutsideTheListIsKeptWhenTheScreenOpens() throws Exception {
        MapControl map = FeatureLayerDrawTest.openMap(Files.createTempDirectory("p") + "/data.zdb");
        MarkerSymbol symbol = (MarkerSymbol) ((SymbolRenderer) map.getGeoMap().getLayer("PT").getRenderer())
                .getDefaultRenderItem().getSymbol();
        // The size 5 is set before the screen opens, and the editor must neither clamp it nor
        // replace it with a value from its list.
        symbol.setSize(5f);

        FeatureLayerRendererEditPoint activity = openEditor(map);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5f, symbol.getSize(), 0.001f);
        // The size spinner shows the kept size as the string 5.0.
        assertEquals("5.0", ((Spinner) activity.findViewById(R.id.point_size)).getSelectedItem());
    }

    /** The point symbol screen of layer PT on the map. */
    private static FeatureLayerRendererEditPoint openEditor(MapControl map) {
        // The editor finds the map through the application, so the map is set before the screen is
        // built.
        MapzoneApplication.getInstance().setMapControl(map);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeatureLayerRendererEditPoint.class)
                .putExtra("FeatureLayerName", "PT").putExtra("ISDEF", true);
        return Robolectric.buildActivity(FeatureLayerRendererEditPoint.class, intent).setup().get();
    }
}
