/*
 * Writes two .xls workbooks with Apache POI into the 表单 folder beside a project path, runs
 * FormImporter.loadForms with a callback that does nothing, and reads the result back from
 * ConfigManager. dltb.xls must become form dltb on table DLTB with two fields, while roadList.xls
 * must not be registered as a form.
 */
package cn.dradavo.mapzone.datacheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.form.model.FormDefinition;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The form folder beside a project: each .xls form is read into the project's forms, lists apart. */
@RunWith(RobolectricTestRunner.class)
public class FormImporterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes each String[] as one row, starting at row 0, with one cell per string; an empty array
     * still creates its row, just with no cells. The sheet name is what the form later reports as
     * its table name.
     */
    private static void writeSheet(File file, String sheetName, String[]... rows) throws Exception {
        try (HSSFWorkbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet(sheetName);
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            book.write(out);
        }
    }

    @Test
    public void excelFormsOfTheProjectFolderBecomeForms() throws Exception {
        File project = folder.newFolder("p");
        File forms = new File(project, "表单");
        forms.mkdirs();
        // A header row, then DLMC with an alias, an empty row, then TBMJ with no alias and 2
        // digits; with three rows under the header and only two fields expected, the empty row
        // yields no field.
        writeSheet(new File(forms, "dltb.xls"), "DLTB",
                new String[]{"FIELDNAME", "ALIAS", "DIGITS"},
                new String[]{"DLMC", "地类名称", ""},
                new String[]{},
                new String[]{"TBMJ", "", "2"});
        writeSheet(new File(forms, "roadList.xls"), "ROAD",
                new String[]{"CODE", "NAME"}, new String[]{"1", "国道"});

        new FormImporter(RuntimeEnvironment.getApplication())
                .loadForms(new File(project, "data.zdb").getAbsolutePath(), (label, state, text) -> { });

        // The form is keyed by the file name without its extension, dltb.
        FormDefinition form = ConfigManager.getInstance().getFormDefinition("dltb");
        assertEquals("DLTB", form.getTableName());
        assertEquals(2, form.getFields().size());
        // A non-empty ALIAS becomes the title, while TBMJ's empty alias falls back to its
        // FIELDNAME.
        assertEquals("地类名称", form.getFields().get(0).getTitle());
        assertEquals("TBMJ", form.getFields().get(1).getTitle());
        // The DIGITS cell 2 becomes the field's decimal digits.
        assertEquals(2, form.getFields().get(1).getFieldInfo().getDecimalDigits());
        assertFalse(ConfigManager.getInstance().containsForm("ROADLIST"));
    }
}
