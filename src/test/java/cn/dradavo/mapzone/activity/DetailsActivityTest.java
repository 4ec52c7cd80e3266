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

import workspace.mapzone.WorkspaceImplTest;

/** The details screen: a record opens in its table's form, an edit there is stored in the project, and its title bar's menu checks it. */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A PT record of the values (field and value each) saved in a project opened on fresh settings, and the intent that opens it on the screen. */
    public static Intent record(String zdb, Class<?> screen, String... values) throws Exception {
        Screens.freshSettings();
        WorkspaceImplTest.openProject(zdb);
        CheckErrorRecord record = new CheckErrorRecord("PT");
        for (int i = 0; i < values.length; i += 2) {
            record.setValue(values[i], values[i + 1]);
        }
        assertTrue(record.save());
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("tableName", "PT").putExtra("PRIMARY_KEY", record.getPkUid());
    }

    /**
     * The details screen, after the program's start (which reads the shipped configuration), as a wide screen (a tablet)
     * builds it: the screen's size is read once a process, so it is read again for this build only.
     */
    static DetailsActivity wide(Intent intent) throws Exception {
        Home.start();
        return onWideScreen(intent);
    }

    /** The details screen as a wide screen builds it, the program already started: the screen's size is read anew for this build only. */
    public static DetailsActivity onWideScreen(Intent intent) throws Exception {
        java.lang.reflect.Field metrics = ScreenAdapter.class.getDeclaredField("cachedMetrics");
        metrics.setAccessible(true);
        metrics.set(null, null);
        try {
            return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        } finally {
            metrics.set(null, null);
        }
    }

    @Test
    public void recordOpensInItsFormAndAnEditIsSaved() throws Exception {
        Intent intent = record(folder.newFolder("p").getAbsolutePath() + "/data.zdb", DetailsActivity.class, "NAME", "东沟", "AREA", "3");
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();

        FormView form = activity.getFormView();
        assertEquals("东沟", form.getInput("NAME").getText().toString());
        form.getInput("NAME").setText("西沟");
        assertTrue(form.isDataChanged());
        assertEquals(1, ConfigManager.getInstance().getTable("PT").query("*", "NAME='西沟'").getCount());
    }

    /** A wide screen (a tablet), where the first menu items stand on the title bar and the rest under 更多. */
    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void theTitleBarsDataCheckItemChecksTheRecord() throws Exception {
        Intent intent = record(folder.newFolder("p").getAbsolutePath() + "/data.zdb", DetailsActivity.class, "NAME", "东沟");
        assertTrue(ConfigManager.getInstance().getDatabase().execSql("CREATE TABLE " + CheckManager.RULE_TABLE
                + " (S_NAME TEXT, S_TABLENAME TEXT, S_SQLCONDITION TEXT, S_CHECKCONTENT TEXT,"
                + " S_INSPECTIONFIELDS TEXT, I_ORDER INTEGER)"));
        assertTrue(ConfigManager.getInstance().getDatabase().execSql("INSERT INTO " + CheckManager.RULE_TABLE
                + " VALUES ('面积', 'PT', 'AREA IS NULL', '面积必填', 'AREA', 1)"));

        DetailsActivity activity = wide(intent);
        Home.find(activity.getWindow().getDecorView(), "数据检查").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent check = Screens.nextStarted(activity);
        assertEquals(CheckDataResultActivity.class.getName(), check.getComponent().getClassName());
        CheckDataResultActivity result = Robolectric.buildActivity(CheckDataResultActivity.class, check).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, result.getUnfixedResults().get(0).getErrorCount());

        // the title bar's 更多 holds the rest, tree measuring among them
        Home.find(activity.getWindow().getDecorView(), "更多").performClick();
        android.widget.ListView more = Home.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView(), android.widget.ListView.class);
        assertEquals("树高测量", more.getAdapter().getItem(3));
        more.performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(com.calvira.dradavo.treeheight.activity.SGMeasureActivity.class.getName(),
                Screens.nextStarted(activity).getComponent().getClassName());
    }
}
