/*
 * Builds a project with a parent layer PT and a child layer CT, imports a JSON form for PT, and
 * opens the common form screen on one PT record. It then taps the child table button: the started
 * intent must target ChildListActivity, and that list must show the two CT rows whose NAME matches
 * the record's. The static addChildTable is shared with SidebarFormFragmentTest, which passes its
 * own settings for PT. After addChildTable the project is opened again, so it loads with the new
 * layer and relation rows in place.
 */
package cn.dradavo.mapzone.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.calvira.dradavo.Screens;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.lorvetec.common.model.ItemRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.datacheck.FormImporter;
import workspace.model.Workspace;
import workspace.mapzone.WorkspaceImplTest;
import workspace.mapzone.FieldDefImpl;
import workspace.mapzone.FieldListImpl;

/** A record's form screen: the button of its child table lists the child records of the record. */
@RunWith(RobolectricTestRunner.class)
public class ChildListActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A layer CT of PT's children, hanging off PT by NAME, one to many: two rows of 东沟, one of 西沟; PT's settings are config. */
    public static void addChildTable(Workspace workspace, String config) throws Exception {
        FieldListImpl fields = new FieldListImpl();
        FieldDefImpl name = new FieldDefImpl();
        name.setName("NAME");
        name.setLength(50);
        name.setPrecision(10);
        fields.addField(name);
        workspace.createLayer(fields, "CT", "样木", 1, 4490, 0, 0);
        // Two rows carry 东沟 and one carries 西沟, so a parent whose NAME is 东沟 should match exactly
        // two children; the 西沟 row shows the relation filtering rather than the whole table being
        // listed.
        for (String parent : new String[]{"东沟", "东沟", "西沟"}) {
            // execSql reports success as a boolean; asserting it makes a failed insert fail here
            // instead of showing up later as a wrong count.
            assertTrue(ConfigManager.getInstance().getDatabase().execSql("INSERT INTO CT (NAME) VALUES (?)", parent));
        }
        // The config string is written as PT's S_CONFIG unchanged, so each caller decides which
        // child flags PT gets.
        assertTrue(ConfigManager.getInstance().getDatabase().execSql("UPDATE FL_SYS_TABLE SET S_CONFIG=? WHERE S_TABLEID='PT'", config));
        // CT is linked to PT with parent field NAME on PT, relation field NAME on CT and relation
        // type '1', which the method comment reads as one to many.
        assertTrue(ConfigManager.getInstance().getDatabase().execSql("UPDATE FL_SYS_TABLE SET S_PARENTTABLEID='PT',"
                + " S_PARENTFIELD='NAME', S_RELATIONFIELD='NAME', S_RELATIONTYPE='1' WHERE S_TABLEID='CT'"));
    }

    @Test
    public void theChildTableButtonOfTheFormOpensTheListOfTheRecordsChildren() throws Exception {
        Screens.freshSettings();
        MainActivity home = Screens.home();
        // The project file sits in a fresh temporary folder p, so the 表单 folder created below is
        // beside it.
        String zdb = folder.newFolder("p").getAbsolutePath() + "/data.zdb";
        Workspace workspace = WorkspaceImplTest.openProject(zdb);
        // PT's form shows its children (child mode 1)
        addChildTable(workspace, "{\"childTableFlag\":\"1\",\"childMode\":\"1\"}");
        // Opened again after the child table is added, so the project loads with the new layer and
        // relation; the returned workspace is not needed.
        WorkspaceImplTest.openProject(zdb);
        CheckErrorRecord record = new CheckErrorRecord("PT");
        // The parent's NAME 东沟 is the value the two matching CT rows carry.
        record.setValue("NAME", "东沟");
        assertTrue(record.save());
        File forms = new File(folder.getRoot(), "p/表单");
        forms.mkdirs();
        Files.write(new File(forms, "pt.json").toPath(), ("{\"form_id\":\"PT\",\"form_name\":\"样点\",\"views\":["
                + "{\"type\":\"text\",\"title\":\"名称\",\"data_key\":\"NAME\"}]}").getBytes(StandardCharsets.UTF_8));
        // Imports pt.json as PT's form, so the form screen has a form to show when it is built.
        new FormImporter(home).loadForms(zdb, ItemRegistry.getInstance());

        // The form screen receives the table name and the record's primary key as extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonFormActivity.class)
                .putExtra("tableName", "PT").putExtra("PRIMARY_KEY", record.getPkUid());
        CommonFormActivity form = Robolectric.buildActivity(CommonFormActivity.class, intent).setup().get();
        // Idling the main looper runs posted work, so the form's views exist before the search; 样木
        // is the title given to CT in createLayer and labels the child button.
        shadowOf(Looper.getMainLooper()).idle();
        cn.dradavo.mapzone.activity.Home.find(form.getWindow().getDecorView(), "样木").performClick();
        // getNextStartedActivity returns the intent the click started without launching it, so the
        // next screen is built by hand from it.
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(ChildListActivity.class.getName(), next.getComponent().getClassName());
        ChildListActivity children = Robolectric.buildActivity(ChildListActivity.class, next).setup().get();
        ListView rows = children.findViewById(R.id.lv_child_data_list_fragment);
        // The list fills asynchronously: the loop waits up to 100 rounds of 20 ms (about two
        // seconds), idling the looper each round, and stops once the adapter has rows.
        for (int i = 0; i < 100 && (rows.getAdapter() == null || rows.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two rows: the 东沟 children of CT, and not the 西沟 row.
        assertEquals(2, rows.getAdapter().getCount());
    }
}
