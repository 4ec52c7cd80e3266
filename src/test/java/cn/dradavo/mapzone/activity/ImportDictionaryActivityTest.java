package cn.dradavo.mapzone.activity;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calvira.dradavo.common.AppSettings;
import com.draderio.core.data.table.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;

import cn.dradavo.mapzone.R;

import static org.junit.Assert.assertEquals;

/** The dictionary screen's import: another project's .zdb picked from storage, its dictionaries copied in. */
@RunWith(RobolectricTestRunner.class)
public class ImportDictionaryActivityTest {

    @After
    public void tearDown() {
        new ProjectScreensTest().tearDown();
    }

    @Test
    public void theDictionariesOfAnotherZdbAreCopiedIntoTheOpenProject() throws Exception {
        ProjectPropertyActivityTest.homeWithProjects("source");
        ConfigManager.getInstance().getDataProvider().execSql("INSERT INTO FL_SYS_BACKUPDICTS VALUES ('树种','01','松树','',1)");
        Files.copy(new File(AppSettings.getInstance().getDataDir(), "source/source.zdb").toPath(),
                new File(Environment.getExternalStorageDirectory(), "dicts.zdb").toPath());
        ProjectPropertyActivityTest.homeWithProjects("target");

        DictionaryManagerActivity manager = Robolectric.buildActivity(DictionaryManagerActivity.class).setup().get();
        ProjectScreensTest.clickText(manager, "导入");
        OpenZdbActivity files = Robolectric.buildActivity(OpenZdbActivity.class, Shadows.shadowOf(manager).getNextStartedActivity()).setup().get();
        ListView list = files.findViewById(R.id.file_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).contains("dicts.zdb")) list.performItemClick(null, i, i);
        }
        ImportDictionaryActivity screen = Robolectric.buildActivity(ImportDictionaryActivity.class,
                Shadows.shadowOf(files).getNextStartedActivity()).setup().get();
        ViewGroup bar = screen.findViewById(R.id.btn_line_import_activity);
        bar.getChildAt(0).performClick(); // 全选
        bar.getChildAt(2).performClick(); // 导入
        ProjectScreensTest.waitFor(screen::isFinishing);

        assertEquals(1, ConfigManager.getInstance().getDictionaryManager().getDictionaries().size());
        assertEquals("树种", ConfigManager.getInstance().getDictionaryManager().getDictionaries().get(0).getDomainName());
    }
}
