package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calvira.dradavo.Screens;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.mapzone.mzform.view.FormView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import workspace.mapzone.WorkspaceImplTest;

/** The details screen: a record opens in its table's form, and an edit there is saved to the project. */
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
}
