/*
 * Opens a map on a fresh temporary .zdb through FeatureLayerDrawTest.openMap, sets it on the
 * application, and reads the default symbol of layer PG before any screen opens. It then starts
 * the polygon symbol editor for PG and changes the outline width and the fill on the screen. The
 * checks read the symbol object taken at the start, so the edits must land on that same object.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.nio.file.Files;

import app.map.layer.FeatureLayer;
import app.map.layer.FeatureLayerDrawTest;
import app.map.renderer.SymbolRenderer;
import app.map.symbol.fill.SimplePolygonSymbol;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/** The polygon symbol editor changes the layer's own symbol in place. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapzoneApplication.class)
public class FeatureLayerRendererEditPolygonTest {

    @Test
    public void outlineWidthAndFillChosenOnTheScreenChangeTheLayersSymbol() throws Exception {
        MapControl map = FeatureLayerDrawTest.openMap(Files.createTempDirectory("p") + "/data.zdb");
        // The map is set on the application before the editor is built, and the symbol read below
        // comes from this same map's layer PG.
        MapzoneApplication.getInstance().setMapControl(map);
        FeatureLayer layer = map.getGeoMap().getLayer("PG");
        SimplePolygonSymbol symbol = (SimplePolygonSymbol) ((SymbolRenderer) layer.getRenderer()).getDefaultRenderItem().getSymbol();
        // The starting fill is kept so that the toggle check works whichever fill the layer starts
        // with.
        boolean filled = symbol.isFill();

        // ISDEF true is the flag the symbol list sends for its first, default entry, as
        // LayerSettingToolsTest checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeatureLayerRendererEditPolygon.class)
                .putExtra("FeatureLayerName", "PG").putExtra("ISDEF", true);
        FeatureLayerRendererEditPolygon activity = Robolectric.buildActivity(FeatureLayerRendererEditPolygon.class, intent).setup().get();

        Spinner width = activity.findViewById(R.id.polygon_line_size);
        width.setSelection(9); // "1.0"
        // The spinner's selection callback runs from the main looper, so idling it lets the new
        // width reach the symbol before the assertions.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // A click on the whole fill row, not only on its checkbox, flips the fill.
        activity.findViewById(R.id.isfill_ll).performClick();

        assertEquals(1.0f, symbol.getLineWidth(), 1e-6);
        assertEquals(!filled, symbol.isFill());
        // The checkbox must show the symbol's new fill state.
        assertEquals(!filled, ((CheckBox) activity.findViewById(R.id.isfill_cb)).isChecked());
    }
}
