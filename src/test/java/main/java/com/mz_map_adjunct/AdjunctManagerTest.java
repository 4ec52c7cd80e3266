/*
 * Checks AdjunctManager against a fresh project database. Rows are added in a batch, queried by a
 * WHERE clause, joined to a saved feature, and deleted by media type plus file name. A row with an
 * empty GUID waits for a feature of its table. update with a record's key and table name hands
 * that key only to such rows of that table.
 */
package main.java.com.mz_map_adjunct;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import workspace.mapzone.WorkspaceImplTest;

@RunWith(RobolectricTestRunner.class)
public class AdjunctManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void attachmentRowsAreAddedQueriedJoinedAndDeletedByTypeAndName() throws Exception {
        WorkspaceImplTest.openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        // Reloads so that the manager uses the project just opened.
        AdjunctManager.reload();
        AdjunctManager manager = AdjunctManager.getInstance();
        List<AdjunctItem> items = new ArrayList<>();
        // The longer constructor also sets a creator, which the query below reads back; the
        // shorter one in the next lines leaves it out.
        items.add(new AdjunctItem(1, "key", "PT", "G1", "PT/G1", "P_[timestamp]", "a.jpg", 120.5, 30.25, "20260101120000", "{}", "zhang"));
        items.add(new AdjunctItem(2, "key", "PT", "G1", "PT/G1", "P_[timestamp]", "a.mp4", 0, 0, "20260101120100"));
        // An empty GUID marks a row not yet joined to a feature.
        items.add(new AdjunctItem(1, "key", "PT", "", "PT/new", "P_[timestamp]", "b.jpg", 0, 0, "20260101120200"));
        final int[] added = {-1};
        manager.addItems(items, new AdjunctManager.RecordCallback() {
            @Override
            public void onComplete(int flag) {
                added[0] = flag;
            }
        });
        // The callback reports 3, one per added row.
        assertEquals(3, added[0]);

        // Ordered by name, a.jpg sorts before a.mp4, so index 0 is the photo with the creator and
        // latitude 30.25.
        ArrayList<AdjunctItem> rows = manager.query("MAIN_BODY_GUID = 'G1' ORDER BY ADJUNCT_NAME");
        assertEquals(2, rows.size());
        assertEquals("zhang", rows.get(0).getCreator());
        assertEquals(30.25, rows.get(0).getLatitude(), 1e-9);
        assertEquals("PT/G1", rows.get(1).getFolderName());

        // A photo taken before its feature was saved is joined to the new key.
        manager.update(new AdjunctRecord.AdjunctRecordBuilder().setPrimaryKey("G2").setName("PT").build());
        assertEquals("b.jpg", manager.query("MAIN_BODY_GUID = 'G2'").get(0).getFileName());

        // Only the row of the same type and name goes.
        manager.delete(new AdjunctRecord.AdjunctRecordBuilder().setMediaType(1).setFileName("a.mp4").build());
        assertEquals(2, manager.query("MAIN_BODY_GUID = 'G1'").size());
        // Type and name now both match, so the video row is removed.
        manager.delete(new AdjunctRecord.AdjunctRecordBuilder().setMediaType(2).setFileName("a.mp4").build());
        assertEquals(1, manager.query("MAIN_BODY_GUID = 'G1'").size());
    }

    @Test
    public void aSavedRecordTakesOnlyTheUnjoinedAttachmentsOfItsOwnTable() throws Exception {
        WorkspaceImplTest.openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        AdjunctManager.reload();
        AdjunctManager manager = AdjunctManager.getInstance();
        List<AdjunctItem> items = new ArrayList<>();
        items.add(new AdjunctItem(1, "key", "PT", "", "PT/new", "P_[timestamp]", "a.jpg", 0, 0, "20260101120000"));
        items.add(new AdjunctItem(1, "key", "LN", "", "LN/new", "L_[timestamp]", "b.jpg", 0, 0, "20260101120100"));
        // A null callback is accepted here.
        manager.addItems(items, null);

        // Only the PT row with no GUID takes key G2; the LN row stays unjoined.
        manager.update(new AdjunctRecord.AdjunctRecordBuilder().setPrimaryKey("G2").setName("PT").build());
        ArrayList<AdjunctItem> joined = manager.query("MAIN_BODY_GUID = 'G2'");
        assertEquals(1, joined.size());
        assertEquals("a.jpg", joined.get(0).getFileName());
    }
}
