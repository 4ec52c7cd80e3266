/*
 * End-to-end Robolectric test of AdjunctView inside a layer's record form. It calls
 * ServerSetup.start and Home.open, writes a project with a one-cell form for layer PT, imports it
 * and saves a record. It opens the record's detail screen and records two clips through
 * AudioRecorderActivity, using a tone as the audio source and a GPS fix. It then checks the item
 * count of the list and the FS_DOCUMENT rows.
 */
package com.lorvetec.common.formview.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.draderio.core.data.table.CheckErrorRecord;
import com.lorvetec.common.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzone.activity.Home;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.datacheck.FormImporter;
import main.com.mapzone_utils_camera.CameraActivityTest;
import main.com.mapzone_utils_camera.audio.AudioRecorderActivity;
import main.com.mapzone_utils_camera.audio.AudioRecorderActivityTest;
import com.zallabex.zmnmodule.activity.XhLoginActivityTest;

@RunWith(RobolectricTestRunner.class)
public class AdjunctViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void release() {
        // Clears the audio source set during the test.
        ShadowAudioRecord.clearSource();
    }

    /** From the map home, a record's form of layer PT with an 附件 cell without max_count: 录音 twice, each a row of its folder /PT/A1/音频 (under the project's 附件) with the phone's fix. */
    @Test
    public void audioFromALayersForm() throws Exception {
        ServerSetup.start();
        Home.open();
        File zdb = new File(CameraActivityTest.cameraProject(folder), "data.zdb");
        // Form JSON files are written into the 表单 folder beside data.zdb, and that folder is the
        // one loadForms is pointed at through the zdb path.
        File forms = new File(zdb.getParentFile(), "表单");
        forms.mkdirs();
        Files.write(new File(forms, "PT.json").toPath(), ("{\"form_id\": \"PT\", \"form_name\": \"样点\", \"views\": ["
                + "{\"type\": \"adjunct\", \"title\": \"附件\", \"data_key\": \"adjunct\"}]}").getBytes(StandardCharsets.UTF_8));
        // The progress callback discards every report.
        new FormImporter(RuntimeEnvironment.getApplication()).loadForms(zdb.getPath(), (label, state, why) -> { });
        CheckErrorRecord record = new CheckErrorRecord("PT");
        // MZGUID A1 is the part of the expected path /PT/A1/音频 that identifies this record.
        record.setValue("MZGUID", "A1");
        record.setValue("NAME", "北坡样点");
        record.save();
        // the record's screen as the home opens it (BaseMainActivity.showAttributeView)
        @SuppressWarnings("unchecked")
        Class<Activity> screen = (Class<Activity>) APPConfiguration.DetailSettings.getActivityClass("PT");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("tableName", "PT").putExtra("PRIMARY_KEY", record.getPkUid());
        Activity form = Robolectric.buildActivity(screen, open).setup().visible().get();
        // One second of main-loop time lets the screen finish setting up before its cells are
        // searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowAudioRecord.setSource(AudioRecorderActivityTest.tone());
        CameraActivityTest.gpsFix(102.71, 25.04);
        AdjunctView cell = Home.find(form.getWindow().getDecorView(), AdjunctView.class);
        RecyclerView list = Home.find(cell, RecyclerView.class);
        for (int n = 0; n < 2; n++) {
            // The add button sits in the list's last row, so each round taps the current last
            // child; after the first clip, that row has moved down by one.
            XhLoginActivityTest.tap(list.getChildAt(list.getChildCount() - 1).findViewById(R.id.album_add_button), "添加");
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            popup.getContentView().findViewById(R.id.item_popup_audio).performClick();
            // The recorder is built from the intent the popup started, whose extras must carry
            // table id PT.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("PT", started.getStringExtra("camera_picture_tableid"));
            AudioRecorderActivity recorder = Robolectric.buildActivity(AudioRecorderActivity.class, started).setup().get();
            // The same button starts the recording and, after 300 ms of real time, stops it.
            recorder.findViewById(com.lorvetec_utils_camera.R.id.btn_record_audio_recorder).performClick();
            Thread.sleep(300);
            recorder.findViewById(com.lorvetec_utils_camera.R.id.btn_record_audio_recorder).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // notifyDataSetChanged rebinds the list so the new clip and the add row are laid out
            // before the next round.
            list.getAdapter().notifyDataSetChanged();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two clips plus the add row make three items.
        assertEquals(3, list.getAdapter().getItemCount());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(zdb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select ADJUNCT_PATH, ADJUNCT_LAT from FS_DOCUMENT where MAIN_BODY_TABLE_ID = 'PT' and ADJUNCT_TYPE = 3", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("/PT/A1/音频", c.getString(0));
            // the recording carries the phone's fix
            assertEquals(25.04, c.getDouble(1), 1e-9);
        }
    }
}
