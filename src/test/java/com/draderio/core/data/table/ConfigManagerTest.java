/*
 * Tests the ConfigManager singleton against a freshly opened project. It covers table lookups,
 * queries by where clause and by keyword with paging, record saves, and raw SQL through the data
 * provider. It also covers child tables and relations registered in system tables, layer settings
 * saved and reloaded, dictionaries, and a project settings file. Each test starts by opening a new
 * project in a temporary folder, so the singleton's state comes from that project. Tests that
 * insert system-table rows call load() or reload() before reading the new configuration.
 * arrangeData is checked on its own for upgrading an older database and for its error codes.
 */
package com.draderio.core.data.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.draderio.core.data.dictionary.Dictionary;
import com.draderio.mapzone.data.provider.CursorCallback;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import workspace.mapzone.WorkspaceImplTest;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The PT table of the project opened before each test, holding the three records saved there.
     */
    private TableInfo table;

    @Before
    public void openProjectWithThreeRecords() throws Exception {
        WorkspaceImplTest.openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        table = ConfigManager.getInstance().findTable("PT");
        // Three names, two of them beginning with 東坡-style 东, are what the count and keyword
        // queries below expect.
        for (String name : new String[]{"东坡", "西坡", "东岭"}) {
            CheckErrorRecord record = new CheckErrorRecord("PT");
            record.setValue("NAME", name);
            assertTrue(record.save());
        }
    }

    @Test
    public void recordsAreQueriedByWhereAndKeywordPageByPageAndWrittenBack() {
        // The field alias and the field's toString give the display names 名称 and 面积.
        assertEquals(List.of("名称", "面积"), List.of(table.getField("NAME").alias, table.getField("AREA").toString()));
        QueryResult east = table.query("*", "NAME like '东%'");
        assertEquals(2, east.getCount());
        // The keyword 东 matches 2 records, and an empty keyword counts all 3.
        assertEquals(2, table.count("东"));
        assertEquals(3, table.count(""));
        // With two keyword matches, the call with 1, 1 yields only 东岭, the second one. The call
        // with 1, 2 has nothing at index 0, and getRecord then returns null rather than throwing.
        assertEquals(1, table.query("*", "东", 1, 1).getCount());
        assertEquals("东岭", table.query("*", "东", 1, 1).getRecord(0).getValue("NAME"));
        assertNull(table.query("*", "东", 1, 2).getRecord(0));

        // The first east record is edited and saved back. Reading it by pk_uid shows the new area,
        // and the total stays 3, so saving an existing record adds no row.
        CheckErrorRecord record = east.getRecord(0);
        record.setValue("AREA", "12.5");
        assertTrue(record.save());
        assertEquals(12.5, table.query("*", "pk_uid=" + record.getPkUid()).getRecord(0).getDouble("AREA"), 1e-9);
        assertEquals(3, table.query("*", "").getCount());
    }

    @Test
    public void sqlRunsThroughTheProviderAndItsCursorCallbacks() {
        DataProvider provider = ConfigManager.getInstance().getDataProvider();
        // The update sets AREA to 2 in all three rows, so the sum read back is 6.
        assertTrue(provider.execSql("UPDATE PT SET AREA=2"));
        final List<String> sums = new ArrayList<>();
        // Rows reach the callback through onRecordCursor, which reads column 0 row by row;
        // onCursor is left empty here.
        provider.query(new CursorCallback() {
            @Override
            public void onCursor(Cursor c) {
            }

            @Override
            public void onRecordCursor(UniNativeDBCursor cursor) {
                while (cursor.moveToNext()) {
                    sums.add(cursor.getString(0));
                }
            }
        }, "select sum(AREA) from PT");
        assertEquals(6.0, Double.parseDouble(sums.get(0)), 1e-9);
        // A query on a table that does not exist returns null rather than throwing.
        assertNull(provider.query("select * from NO_SUCH_TABLE"));
    }

    @Test
    public void childTableRecordsAreSavedThroughSqlAndFoundByTheParentRelation() {
        DataProvider provider = ConfigManager.getInstance().getDataProvider();
        // VISIT is created with a _M companion table keyed by MZGUID. Saving a VISIT record leaves
        // a RecordState row there, which is checked at the end.
        provider.execSql("CREATE TABLE VISIT(pk_uid INTEGER PRIMARY KEY AUTOINCREMENT,MZGUID VARCHAR(50),PT_NAME VARCHAR(50),NOTE VARCHAR(50))");
        provider.execSql("CREATE TABLE VISIT_M(MZGUID VARCHAR(50) PRIMARY KEY,RecordState INT)");
        // These two rows make VISIT a child of PT, relating PT's NAME to VISIT's PT_NAME. S_CONFIG
        // carries VISIT's menu names and number config. load() then reads the rows into the
        // manager.
        provider.execSql("INSERT INTO FL_SYS_DATAREG(S_TABLEID,S_TABLENAME,S_TABLEALIASNAME) VALUES ('VISIT','VISIT','走访')");
        provider.execSql("INSERT INTO FL_SYS_TABLE(S_TABLEID,S_PARENTTABLEID,S_PARENTFIELD,S_RELATIONFIELD,S_RELATIONTYPE,S_CONFIG) "
                + "VALUES ('VISIT','PT','NAME','PT_NAME','0','{\"menuNames\":[\"照片\"],\"numberConfig\":{\"numberField\":\"NO\"}}')");
        assertTrue(ConfigManager.getInstance().load());

        // The child lookup by the lower-case name pt still finds VISIT.
        assertEquals("VISIT", ConfigManager.getInstance().getChildTables("pt").get(0).getTableName());
        TableInfo visits = ConfigManager.getInstance().getTable("VISIT");
        assertEquals(List.of("照片"), visits.getTableConfig().getMenuNames());
        // VISIT's config names a number field, so its number config is enabled; PT has no such
        // config here, so its number config is disabled.
        assertFalse(visits.getTableSettings().getNumberConfig().isDisabled());
        assertTrue(table.getTableSettings().getNumberConfig().isDisabled());
        assertEquals("PT", table.getConfig().getName());
        CheckErrorRecord parent = table.query("*", "NAME='西坡'").getRecord(0);
        // Relations are keyed as parent-child, PT-VISIT. The reverse key finds nothing, and a PT
        // record with no NAME yields an empty relation value.
        com.draderio.base.data.table.RelationField relation = ConfigManager.getInstance().getRelation("PT-VISIT");
        assertEquals("西坡", relation.getRelationValue(parent));
        assertEquals("", relation.getRelationValue(new CheckErrorRecord("PT")));
        assertNull(ConfigManager.getInstance().getRelation("VISIT-PT"));

        CheckErrorRecord visit = new CheckErrorRecord("VISIT");
        // The child takes the parent's NAME in its relation field, which is what the PT_NAME='西坡'
        // query below matches.
        visit.setValue(relation.getRelationFields(), relation.getRelationValue(parent));
        visit.setValue("MZGUID", "v-1");
        assertTrue(visit.save());
        visit.setValue("NOTE", "复查");
        // The second save updates the same row. The query finds one row, carrying the first save's
        // pk_uid and the later note.
        assertTrue(visit.save());
        QueryResult rows = ConfigManager.getInstance().getTable("VISIT").query("*", "PT_NAME='西坡'");
        assertEquals(1, rows.getCount());
        assertEquals(visit.getPkUid(), rows.getRecord(0).getPkUid());
        assertEquals("复查", rows.getRecord(0).getFieldText("NOTE"));
        assertEquals("0", provider.query("SELECT RecordState FROM VISIT_M WHERE MZGUID='v-1'").getRecord(0).getValue("RecordState"));
    }

    @Test
    public void layerSettingsAreWrittenToTheDatabaseAndReadBackOnLoad() {
        // The settings are edited in memory and then saved by setProjectPath. load() rebuilds the
        // table info, so the values read back come from storage.
        com.draderio.base.data.table.LayerFieldSet settings = table.getLayerFieldSet();
        assertTrue(settings.isEditable());
        settings.setEditable(false);
        settings.getAreaField().setFieldName("AREA");
        com.draderio.data.core.bean.AutoFillBean fixed = new com.draderio.data.core.bean.AutoFillBean();
        fixed.setFieldName("NAME");
        com.draderio.core.data.autofill.AutoFillContent content = new com.draderio.core.data.autofill.AutoFillContent();
        content.setContent("东坡");
        fixed.setFillConfig(content);
        // The second fill takes AREA from field MJ of layer PLOTS and comes back as a
        // CrossLayerConfig. The first fill comes back as a FixedValueConfig holding 东坡.
        com.draderio.data.core.bean.AutoFillBean cross = new com.draderio.data.core.bean.AutoFillBean();
        cross.setFieldName("AREA");
        cross.setFillType(1);
        com.draderio.data.structure.fill.CrossLayerFill fromLayer = new com.draderio.data.structure.fill.CrossLayerFill();
        fromLayer.setTableName("PLOTS");
        fromLayer.setFieldName("MJ");
        cross.setFillConfig(fromLayer);
        settings.addAutoFillBean(fixed);
        settings.addAutoFillBean(cross);
        assertTrue(settings.setProjectPath(folder.getRoot().getPath()));

        assertTrue(ConfigManager.getInstance().load());
        com.draderio.base.data.table.LayerFieldInfo again = ConfigManager.getInstance().getTable("PT").getLayerFieldInfo();
        assertFalse(again.isEditable());
        // Only the area field was set, so the area setting is valid and the length setting is not;
        // the area field resolves to the alias 面积.
        assertTrue(again.getAreaSetting().isValid());
        assertEquals("面积", again.getField(again.getAreaSetting().getFieldName()).alias);
        assertFalse(again.getLengthSetting().isValid());
        assertEquals("NAME", again.getAutoFillFields().get(0).getName());
        assertEquals("东坡", ((com.draderio.core.config.bean.FixedValueConfig) again.getAutoFillBeans().get(0).getFillConfig()).getValue());
        com.draderio.core.config.bean.CrossLayerConfig source =
                (com.draderio.core.config.bean.CrossLayerConfig) again.getAutoFillBeans().get(1).getFillConfig();
        assertEquals(List.of("PLOTS", "MJ"), List.of(source.getLayerName(), source.getFieldName()));
    }

    @Test
    public void projectDictionariesAreReadWithCodeNameAndParent() {
        DataProvider provider = ConfigManager.getInstance().getDataProvider();
        // Rows of two domains, XZQ and TDLX, are inserted, so the manager lists 2 dictionaries
        // after reload. Each row gives a domain, code, name, parent code and a number, which the
        // I_JB condition below matches.
        provider.execSql("INSERT INTO FL_SYS_BACKUPDICTS VALUES ('XZQ','42','湖北',NULL,1),('XZQ','4201','武汉','42',2),"
                + "('TDLX','01','耕地',NULL,1)");
        ConfigManager.getInstance().getDictionaryManager().reload();
        assertEquals(2, ConfigManager.getInstance().getDictionaryManager().getDictionaries().size());

        FieldInfo field = table.getField("NAME");
        // Through the field's where, the dictionary holds both XZQ items, with 4201 pointing to
        // parent 42. The explicit where I_JB=2 narrows it to one item.
        field.codeTableWhere = "[C_DOMAINNAME]=''XZQ'' AND I_JB=2";
        Dictionary dictionary = ConfigManager.getInstance().getDictionary(field);
        assertEquals("武汉", dictionary.getItem("4201").name);
        assertEquals("42", dictionary.getItem("4201").parentCode);
        assertEquals(2, dictionary.getItems().size());
        assertEquals(1, ConfigManager.getInstance().getDictionary(field, "I_JB=2").getItems().size());
    }

    @Test
    public void anOlderDatabaseGetsItsMissingSystemTablesAndASecondZdbIsRefused() throws Exception {
        java.io.File folder2 = folder.newFolder("old");
        String old = new java.io.File(folder2, "old.zdb").getPath();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(old, null);
        db.execSQL("CREATE TABLE FL_SYS_DATAREG(S_TABLEID VARCHAR(50),S_TABLENAME VARCHAR(50),S_TABLEALIASNAME VARCHAR(50))");
        db.close();

        // The old file has only FL_SYS_DATAREG. arrangeData returns 0 and adds the missing
        // FL_SYS_BACKUPDICTS and FL_SYS_TABLEMETADATA.
        assertEquals(0, ConfigManager.getInstance().arrangeData(old));
        db = android.database.sqlite.SQLiteDatabase.openDatabase(old, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE name IN ('FL_SYS_BACKUPDICTS','FL_SYS_TABLEMETADATA')", null)) {
            assertEquals(2, c.getCount());
        }
        db.close();

        // A second .zdb in the same folder makes arrangeData return -2, and a path with no file
        // returns -1.
        assertTrue(new java.io.File(folder2, "copy.zdb").createNewFile());
        assertEquals(-2, ConfigManager.getInstance().arrangeData(old));
        assertEquals(-1, ConfigManager.getInstance().arrangeData(new java.io.File(folder2, "none.zdb").getPath()));
    }

    @Test
    public void projectSettingsComeFromTheOpenProjectsFolderOnly() throws Exception {
        // The settings file is written next to the open project's database and is read when that
        // project is opened again.
        java.io.File dir = new java.io.File(ConfigManager.getInstance().getProjectPath()).getParentFile();
        java.nio.file.Files.write(new java.io.File(dir, ProjectConfig.FILE_NAME).toPath(),
                "FuzzySearchTables=PT\nSearchPageSize=20\nDeleteFileList=a.jpg\n".getBytes("UTF-8"));
        WorkspaceImplTest.openProject(ConfigManager.getInstance().getProjectPath());
        assertEquals("PT", ConfigManager.getInstance().getProjectConfig().getFuzzySearchTables());
        // getTableNames returns the same FuzzySearchTables value.
        assertEquals("PT", ConfigManager.getInstance().getProjectConfig().getTableNames());
        assertEquals("20", ConfigManager.getInstance().getProjectConfig().getPageSize());
        assertEquals("a.jpg", ConfigManager.getInstance().getProjectConfig().getDeleteFileList());

        WorkspaceImplTest.openProject(folder.newFolder("q").getAbsolutePath() + "/data.zdb");
        // A project in another folder has no such file, so its settings read as empty strings.
        assertEquals("", ConfigManager.getInstance().getProjectConfig().getFuzzySearchTables());
        assertEquals("", ConfigManager.getInstance().getProjectConfig().getSelectedTables());
    }
}
