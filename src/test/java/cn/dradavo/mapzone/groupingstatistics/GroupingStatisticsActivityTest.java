/*
 * Opens a project whose table PT holds three rows and starts the grouped-statistics screen on PT.
 * It chooses the grouping field and the summed field through the settings screen, runs the
 * statistics from the menu and reads the result table's rows. The helpers openAreas and row are
 * public static, so other tests can reuse them.
 */
package cn.dradavo.mapzone.groupingstatistics;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.Screens;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.mapzone.data.provider.DataProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import workspace.mapzone.WorkspaceImplTest;

/** Grouped statistics: pick a grouping and a summed field, then the sums per group are shown. */
@RunWith(RobolectricTestRunner.class)
public class GroupingStatisticsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A project opened on fresh settings, its PT holding the areas 1.5 and 2.5 under the name A and 3 under B. */
    public static void openAreas(String zdb) throws Exception {
        Screens.freshSettings();
        WorkspaceImplTest.openProject(zdb);
        DataProvider provider = ConfigManager.getInstance().getDataProvider();
        // Each row goes in through the same parameterised insert, with the area passed as text;
        // the group sums come to 1.5 + 2.5 = 4 for A and 3 for B.
        String insert = "INSERT INTO PT (NAME, AREA) VALUES (?,?)";
        provider.execSql(insert, "A", "1.5");
        provider.execSql(insert, "B", "3");
        provider.execSql(insert, "A", "2.5");
    }

    @Test
    public void sumsTheStatisticsFieldPerGroup() throws Exception {
        openAreas(folder.newFolder("p").getAbsolutePath() + "/data.zdb");

        Intent start = new Intent().putExtra("grouping_statistics_table_name", "PT");
        start.setClassName("cn.dradavo.mapzone", GroupingStatisticsActivity.class.getName());
        ActivityController<GroupingStatisticsActivity> controller = Robolectric.buildActivity(GroupingStatisticsActivity.class, start).setup();
        GroupingStatisticsActivity activity = controller.get();

        // Each choice goes through the settings screen that the field's label opens, and fields
        // are matched by their display name, not their column name.
        pickField(activity, R.id.tv_grouping_field_grouping_statistics, "名称");
        pickField(activity, R.id.tv_statistics_field_grouping_statistics, "面积");
        controller.pause().resume();
        activity.findMenuView("统计").performClick();
        // Lets the work that the menu click posts on the main looper run before the table is read.
        ShadowLooper.idleMainLooper();

        LinearLayout table = activity.findViewById(R.id.layout_grouping_statistics_view_activity);
        // Three children, one more than the two groups A and B, whose rows are read from index 1.
        assertEquals(3, table.getChildCount());
        assertEquals("A 4", row(table, 1));
        assertEquals("B 3", row(table, 2));
    }

    /**
     * Clicks the label and builds the settings screen from the intent the statistics screen
     * started. It then clicks every list item with the wanted display name (none if no name
     * matches) and confirms with 确定.
     */
    private static void pickField(GroupingStatisticsActivity activity, int viewId, String field) {
        activity.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        GroupingStatisticsSettingActivity setting = Robolectric.buildActivity(GroupingStatisticsSettingActivity.class, Screens.nextStarted(activity)).setup().get();
        ListView list = setting.findViewById(R.id.lv_field_list_grouping_statistics_setting);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (field.equals(((FieldInfo) list.getAdapter().getItem(i)).displayName)) {
                list.performItemClick(null, i, i);
            }
        }
        setting.findMenuView("确定").performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Joins the texts of the row's first two TextViews with one space, e.g. "A 4".
     */
    public static String row(LinearLayout table, int index) {
        LinearLayout row = (LinearLayout) table.getChildAt(index);
        return ((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText();
    }
}
