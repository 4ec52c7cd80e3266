package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.nio.file.Files;

import app.map.layer.FeatureLayerDrawTest;
import app.map.renderer.SymbolRenderer;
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
        MapzoneApplication.getInstance().setMapControl(map);
        MarkerSymbol symbol = (MarkerSymbol) ((SymbolRenderer) map.getGeoMap().getLayer("PT").getRenderer())
                .getDefaultRenderItem().getSymbol();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeatureLayerRendererEditPoint.class)
                .putExtra("FeatureLayerName", "PT").putExtra("ISDEF", true);
        FeatureLayerRendererEditPoint activity = Robolectric.buildActivity(FeatureLayerRendererEditPoint.class, intent).setup().get();
        // the preview draws the marker as large as the map draws it
        Canvas preview = new Canvas(), onMap = new Canvas();
        activity.findViewById(R.id.point_render).draw(preview);
        map.draw(onMap, map.getViewport());
        assertEquals(Shadows.shadowOf(onMap).getDrawnCircle(0).radius, Shadows.shadowOf(preview).getDrawnCircle(0).radius, 0.01f);

        ((Spinner) activity.findViewById(R.id.point_style)).setSelection(2);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("triangle", symbol.getShape());
        // the map draws the chosen triangle in place of the circle
        Canvas triangle = new Canvas();
        map.draw(triangle, map.getViewport());
        assertEquals(0, Shadows.shadowOf(triangle).getCirclePaintHistoryCount());
        assertTrue(Shadows.shadowOf(triangle).getPathPaintHistoryCount() > Shadows.shadowOf(onMap).getPathPaintHistoryCount());
    }
}
