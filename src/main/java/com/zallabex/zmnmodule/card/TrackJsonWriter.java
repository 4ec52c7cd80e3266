/*
 * Saves a card track's JSON as UTF-8 to a fixed file under the base directory and reports success
 * or failure through a callback. Both file paths are rebuilt on each write from the current base
 * directory, so a change to the base directory takes effect on the next write.
 */
package com.zallabex.zmnmodule.card;

import com.calvira.dradavo.common.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Writes a card track's JSON to cardTrackJsonFile, beside the zip it is sent in. */
public class TrackJsonWriter {
    public static File cardTrackJsonFile = new File(AppSettings.getInstance().getBaseDir(), "巡护卡轨迹/cardTrack.json");
    public static File trackZipFile = new File(AppSettings.getInstance().getBaseDir(), "巡护卡轨迹/cardTrack.zip");

    public interface WriteCallback {
        void onSuccess();

        void onFailure2();
    }

    public static void writeTrackJson(String json, WriteCallback callback) {
        cardTrackJsonFile = new File(AppSettings.getInstance().getBaseDir(), "巡护卡轨迹/cardTrack.json");
        trackZipFile = new File(AppSettings.getInstance().getBaseDir(), "巡护卡轨迹/cardTrack.zip");
        // Creates the 巡护卡轨迹 folder if it is missing; the result of mkdirs is ignored, so a failure
        // only shows up when the file cannot be opened.
        cardTrackJsonFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cardTrackJsonFile)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            callback.onFailure2();
            return;
        }
        // Runs only after the stream has closed, so the file is complete when onSuccess is called;
        // an error while closing goes to onFailure2 instead.
        callback.onSuccess();
    }
}
