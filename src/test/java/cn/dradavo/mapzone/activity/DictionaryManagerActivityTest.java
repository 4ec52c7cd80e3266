/*
 * Fills the project's FL_SYS_BACKUPDICTS table with three codes under two domain names, then opens
 * dictionary management and checks its count line and its first list entry. Clicking that entry
 * opens an alert dialog that lists the domain's codes, each shown as the code, two spaces and the
 * name.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.Screens;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.mapzone.data.provider.DataProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import workspace.mapzone.WorkspaceImplTest;

/** Dictionary management lists the project's dictionaries and shows one dictionary's codes. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryManagerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsDictionariesAndShowsTheirCodes() throws Exception {
        Screens.freshSettings();
        WorkspaceImplTest.openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        DataProvider provider = ConfigManager.getInstance().getDataProvider();
        // The table is created only when the opened project lacks it, and it is emptied in either
        // case, so the counts below come from these three rows alone.
        if (!provider.tableExists("FL_SYS_BACKUPDICTS")) {
            assertTrue(provider.execSql("CREATE TABLE FL_SYS_BACKUPDICTS (C_DOMAINNAME TEXT, C_CODE TEXT, C_NAME TEXT, C_PARENTCODE TEXT)"));
        }
        assertTrue(provider.execSql("DELETE FROM FL_SYS_BACKUPDICTS"));
        String insert = "INSERT INTO FL_SYS_BACKUPDICTS (C_DOMAINNAME, C_CODE, C_NAME, C_PARENTCODE) VALUES (?,?,?,?)";
        // Two rows share 地类 and one row is 树种, so two dictionaries are expected and 地类 holds two
        // codes.
        provider.execSql(insert, "地类", "01", "林地", "");
        provider.execSql(insert, "地类", "02", "草地", "");
        provider.execSql(insert, "树种", "110", "油松", "");

        DictionaryManagerActivity activity = Robolectric.buildActivity(DictionaryManagerActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_dictionary_manager);
        assertEquals("共 2 个字典", ((TextView) activity.findViewById(R.id.tv_dictionary_count)).getText().toString());
        assertEquals("地类", list.getAdapter().getItem(0));

        // performItemClick with a null view still fires the list's click listener for position 0.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Item 1 is 02  草地, the second 地类 row, shown as its code and name joined by two spaces.
        assertEquals("02  草地", dialog.getListView().getAdapter().getItem(1));
    }
}
