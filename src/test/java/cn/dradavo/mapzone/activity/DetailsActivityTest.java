package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.ScreenAdapter;
import com.draderio.core.check.CheckManager;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.mapzone.checkrule.ui.CheckDataResultActivity;
import com.draderio.mapzone.mzform.view.FormView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.dradavo.mapzone.config.APPConfiguration;
import workspace.mapzone.WorkspaceImplTest;

/** The details screen: a record opens in its table's form, an edit there is saved to the project, and its title bar's menu checks it. */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordOpensInItsFormAndAnEditIsSaved() throws Exception {
        Screens.freshSettings();
        WorkspaceImplTest.openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        CheckErrorRecord record = new CheckErrorRecord("PT");
        record.setValue("NAME", "东沟");
        record.setValue("AREA", "3");
        assertTrue(record.save());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class);
        intent.putExtra("tableName", "PT");
        intent.putExtra("PRIMARY_KEY", record.getPkUid());
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();

        FormView form = activity.getFormView();
        assertEquals("东沟", form.getInput("NAME").getText().toString());
        form.getInput("NAME").setText("西沟");
        assertTrue(form.isDataChanged());
        assertTrue(form.save());
        assertEquals(1, ConfigManager.getInstance().getTable("PT").query("*", "NAME='西沟'").getCount());
    }

    /** A wide screen (a tablet), where the first menu items stand on the title bar. */
    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void theTitleBarsDataCheckItemChecksTheRecord() throws Exception {
        Screens.freshSettings();
        WorkspaceImplTest.openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        CheckErrorRecord record = new CheckErrorRecord("PT");
        record.setValue("NAME", "东沟");
        assertTrue(record.save());
        assertTrue(ConfigManager.getInstance().getDatabase().execSql("CREATE TABLE " + CheckManager.RULE_TABLE
                + " (S_NAME TEXT, S_TABLENAME TEXT, S_SQLCONDITION TEXT, S_CHECKCONTENT TEXT,"
                + " S_INSPECTIONFIELDS TEXT, I_ORDER INTEGER)"));
        assertTrue(ConfigManager.getInstance().getDatabase().execSql("INSERT INTO " + CheckManager.RULE_TABLE
                + " VALUES ('面积', 'PT', 'AREA IS NULL', '面积必填', 'AREA', 1)"));

        // the screen's size is read once a process: this test's screen is the wide one, and only for this test
        java.lang.reflect.Field metrics = ScreenAdapter.class.getDeclaredField("cachedMetrics");
        metrics.setAccessible(true);
        metrics.set(null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class);
        intent.putExtra("tableName", "PT");
        intent.putExtra("PRIMARY_KEY", record.getPkUid());
        APPConfiguration.DetailSettings.isShowDataCheck = true;
        DetailsActivity activity;
        try {
            activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        } finally {
            APPConfiguration.DetailSettings.isShowDataCheck = false;
            metrics.set(null, null);
        }
        Home.find(activity.getWindow().getDecorView(), "数据检查").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent check = Screens.nextStarted(activity);
        assertEquals(CheckDataResultActivity.class.getName(), check.getComponent().getClassName());
        CheckDataResultActivity result = Robolectric.buildActivity(CheckDataResultActivity.class, check).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, result.getUnfixedResults().get(0).getErrorCount());
    }
}
