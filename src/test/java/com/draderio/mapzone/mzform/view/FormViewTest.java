/*
 * Checks that FormView shows a PT record with the form built for that table and writes edits
 * straight back to it. A record is saved, then loaded through a where clause, and an edit is
 * stored. A listener then refuses a second edit, which must be neither stored nor kept in the
 * input. The same TableInfo query reads the stored value both times, and read-only mode is checked
 * last.
 */
package com.draderio.mapzone.mzform.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;
import com.draderio.core.form.builder.FormBuilder;
import com.draderio.core.form.model.FormDefinition;
import com.draderio.core.form.model.FormField;
import com.draderio.mapzone.uniform.view.FormViewListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import workspace.mapzone.WorkspaceImplTest;

@RunWith(RobolectricTestRunner.class)
public class FormViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordOpensInItsTableFormAndEditsAreStoredUnlessRefused() throws Exception {
        WorkspaceImplTest.openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        // Seeds one PT row whose NAME is the key used by the where clause in loadData.
        CheckErrorRecord seed = new CheckErrorRecord("PT");
        seed.setValue("NAME", "东坡");
        assertTrue(seed.save());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollFormView scroll = new ScrollFormView(activity);
        activity.setContentView(scroll);
        FormView formView = scroll.getFormView();
        FormDefinition form = new FormBuilder().build("PT");
        formView.setFormDefinition(form);
        // The form definition must be set before loading, because loadData fills the inputs of the
        // fields that the definition created.
        formView.loadData("PT", "NAME='东坡'");
        assertEquals("名称", formView.getFieldTitle("NAME").getText().toString());
        assertEquals("东坡", formView.getInput("NAME").getText().toString());

        // Setting the text alone, with no save call, writes the value through to the table, as the
        // query below shows.
        formView.getInput("AREA").setText("3.5");
        assertTrue(formView.isDataChanged());
        TableInfo table = ConfigManager.getInstance().getTableInfo("PT");
        assertEquals(3.5, table.query("*", "NAME='东坡'").getRecord(0).getDouble("AREA"), 1e-9);

        // a value the listener refuses is neither stored nor left in the input
        formView.setFormViewListener(new FormViewListener() {
            // Returning true here refuses the value; the assertions below show both the input and
            // the stored value staying at 3.5.
            @Override
            public boolean onValueChanging(FormField formField, String value) {
                return true;
            }
        });
        formView.getInput("AREA").setText("9");
        assertEquals("3.5", formView.getInput("AREA").getText().toString());
        assertEquals(3.5, table.query("*", "NAME='东坡'").getRecord(0).getDouble("AREA"), 1e-9);

        // Read-only mode disables the inputs rather than hiding them.
        formView.setReadOnly(true);
        assertFalse(formView.getInput("NAME").isEnabled());
    }
}
