/*
 * Prepares a recording for playback on a background thread before handing it to CameraVideoPlayer.
 * When the stored camera selection is the front camera, the file is copied to a temp file in the
 * workspace and the original is deleted. The copy is then run through VideoConverter with a
 * rotation chosen from the stored screen orientation, writing back to the original path.
 * PlayVideoCallback finishes the job by posting the url to the player's handler. Any other
 * selection, or a missing file, goes straight to playUrl.
 */
package com.lorvetec.camera.view;

import android.content.res.Configuration;
import android.util.Log;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import video.VideoConverter;
import video.VideoSource;

class PlayVideoThread extends Thread {
    final CameraVideoPlayer player;
    final String url;

    PlayVideoThread(CameraVideoPlayer player, String url) {
        this.player = player;
        this.url = url;
    }

    @Override
    public void run() {
        Log.e("playVideo", "url: " + url);
        RunLogger.log("playVideo->" + url);

        String string = AppSettings.getInstance().getPreferenceString(
                "SELECTED_CAMERA");
        RunLogger.log("playVideo-> selected_camera  " + string);
        // Only the front-camera value goes through conversion; every other stored value plays the
        // file as recorded.
        if (string.equals("CAMERA_FRONT_POSITION")) {
            File file_original = new File(url);
            // A file that does not exist skips copying and conversion and goes directly to
            // playUrl.
            if (!file_original.exists()) {
                player.playUrl(url);
                return;
            }
            try {
                FileInputStream inputStream = new FileInputStream(file_original);
                String filePath = AppSettings.getInstance()
                        .getWorkspaceDir()
                        + "/linshi.mp4";
                File file = new File(filePath);
                // Both branches leave an empty file at a fixed workspace path, so each run
                // overwrites the previous copy.
                if (file.exists()) {
                    file.delete();
                    file.createNewFile();
                } else {
                    file.createNewFile();
                }
                FileOutputStream fileOutputStream = new FileOutputStream(
                        file);

                byte[] buffer = new byte[2048];
                int count = 0;
                // Copies in 2048-byte chunks until read returns -1, writing only the count
                // actually read for each chunk.
                while ((count = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, count);
                }

                // 关闭流
                inputStream.close();
                fileOutputStream.close();
                // Both streams are closed before the original is deleted. The converter then
                // writes to the freed original path, and on failure PlayVideoCallback renames the
                // copy back there.
                file_original.delete();

                VideoSource videoSource = new VideoSource(
                        filePath);
                int anInt = AppSettings.getInstance().getInt(
                        "AppScreenOrientation", Configuration.ORIENTATION_UNDEFINED);
                // Only an explicit landscape setting keeps rotation 0. Portrait and the
                // ORIENTATION_UNDEFINED default both take the 180 branch.
                if (anInt == Configuration.ORIENTATION_LANDSCAPE) {
                    Log.e("playVideo", "ORIENTATION_LANDSCAPE ");
                    videoSource.setRotation(0,true);
                } else {
                    Log.e("playVideo", "ORIENTATION_PORTEAIT ");
                    videoSource.setRotation(180,true);
                }

                VideoConverter.ConvertOption outputOption = new VideoConverter.ConvertOption(
                        url);
                RunLogger
                        .log("playVideo-> selected_camera  outputOption :"
                                        + outputOption);
                Log.e("playVideo", "exec ");
                VideoConverter.convert(videoSource, outputOption,
                        new PlayVideoCallback(this));
                // Returns as soon as the conversion has been started; playback continues from
                // PlayVideoCallback.
                return;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("playVideo", "Camera.CameraInfo.CAMERA_FACING_BACK");
            player.playUrl(url);
        }
    }
}
