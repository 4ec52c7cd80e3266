/*
 * The record button toggles between startRecording and stopAndSave. Starting opens the WAV file
 * with a blank 44-byte header and runs a writer thread that copies microphone reads into it while
 * the volatile recording flag is set. Stopping clears the flag and joins that thread, which writes
 * the real header and closes the file before the recorder is released; only then is the info block
 * appended, the record added and the callbacks told. timeTask refreshes the elapsed time every 500
 * ms while recording.
 */
package main.com.mapzone_utils_camera.audio;

import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.ContextTask;
import com.calvira.dradavo.task2.SafeClickListener;
import com.lorvetec_utils_camera.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Map;

import app.camera.media.CameraHelper;
import main.com.mapzone_utils_camera.download.ImageUtils;
import main.com.mapzone_utils_camera.download.VideoInfoBuilder;
import main.com.mapzone_utils_camera.location.CallbackRegistry;
import main.com.mapzone_utils_camera.location.LocationCallback;
import main.com.mapzone_utils_camera.model.TimeFormatter;
import main.com.mapzone_utils_camera.photo.activity.CameraBaseActivity;
import main.java.com.mz_map_adjunct.photo.CameraUtil;

/**
 * The audio capture screen that the attachment views open with the camera's extras: records the
 * microphone to a WAV file in the record's folder (camera_audio_dir, else camera_picture_dir),
 * appends the place and time block the videos carry, registers it as an attachment of type 3 and
 * tells the registered callbacks, then closes.
 */
public class AudioRecorderActivity extends CameraBaseActivity {

    /**
     * At 16 kHz, mono, 16-bit the data grows by 32000 bytes a second, the byte rate written into
     * the header.
     */
    private static final int SAMPLE_RATE = 16000;

    private TextView timeView;
    private Button recordButton;
    private String audioDir;
    private String audioPath;
    private AudioRecord recorder;
    private Thread writer;
    /**
     * Set on the UI thread and read by the writer thread's loop, hence volatile.
     */
    private volatile boolean recording;
    private long startTime;

    @Override
    protected void onInitialize(Bundle bundle) {
        super.onInitialize(bundle);
        setContentView(R.layout.activity_audio_recorder);
        readIntentExtras();
        bindLocationService(true);
        audioDir = getIntent().getStringExtra("camera_audio_dir");
        if (TextUtils.isEmpty(audioDir)) {
            audioDir = pictureDir;
        }
        // Ensures a trailing separator so the file name can be appended directly.
        if (!audioDir.endsWith("/") && !audioDir.endsWith("\\")) {
            audioDir += File.separator;
        }
        timeView = findViewById(R.id.tv_time_audio_recorder);
        recordButton = findViewById(R.id.btn_record_audio_recorder);
        recordButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                if (recording) {
                    stopAndSave();
                } else {
                    startRecording();
                }
            }
        });
        findViewById(R.id.btn_back_audio_recorder).setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) {
                finish();
            }
        });
    }

    private void startRecording() throws IOException {
        new File(audioDir).mkdirs();
        audioPath = audioDir + buildMediaFileName() + ".wav";
        // The buffer is at least 4096 bytes even when the device's minimum is smaller.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 4096);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        final RandomAccessFile out = new RandomAccessFile(audioPath, "rw");
        // Truncates any earlier file at the path and reserves 44 zero bytes that writeWavHeader
        // overwrites once the data size is known.
        out.setLength(0);
        out.write(new byte[44]);
        recorder.startRecording();
        recording = true;
        startTime = System.currentTimeMillis();
        final byte[] buffer = new byte[bufferSize];
        writer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs until stopRecording clears the flag; reads returning zero or an error
                    // code write nothing.
                    while (recording) {
                        int read = recorder.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                    // Written on this thread after the loop so that the file length includes every
                    // chunk of audio.
                    writeWavHeader(out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "audio-recorder");
        writer.start();
        RunLogger.log("录音 开始：" + audioPath);
        recordButton.setText(R.string.audio_stop);
        // timeTask reposts itself every 500 ms and stops once recording is false.
        timeView.post(timeTask);
    }

    private final ContextTask timeTask = new ContextTask(this) {
        @Override
        public void execute() {
            if (recording) {
                timeView.setText(TimeFormatter.formatTime(System.currentTimeMillis() - startTime));
                timeView.postDelayed(this, 500);
            }
        }
    };

    /** The 44-byte RIFF header of 16-bit mono PCM, with the sizes of what was written. */
    private static void writeWavHeader(RandomAccessFile out) throws IOException {
        // Everything past the 44-byte header counts as data; 10 seconds gives 320000 bytes and a
        // RIFF size of 320036. Values go through reverseBytes because RandomAccessFile writes
        // big-endian and WAV fields are little-endian.
        int dataSize = (int) out.length() - 44;
        out.seek(0);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + dataSize));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Format 1 (PCM), then 1 channel; further down, block align 2 and 16 bits per sample.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(dataSize));
    }

    private void stopRecording() throws InterruptedException {
        recording = false;
        // Joining first means the writer has stopped reading from the recorder and has finished
        // the header before the recorder is released.
        writer.join();
        recorder.stop();
        recorder.release();
        recorder = null;
    }

    private void stopAndSave() throws InterruptedException {
        stopRecording();
        Location location = getCurrentLocation();
        // The MD5 is taken of the finished WAV, so this must follow stopRecording; the block is
        // appended after the data, outside the sizes the header records.
        byte[] info = new VideoInfoBuilder(location, ImageUtils.computeFileInfo(new File(audioPath)), "").build();
        CameraHelper.appendBytes(audioPath, info);
        CameraUtil.addRecord(3, audioPath, location, tableId, guid,
                CameraUtil.fileNameFormat.format(new Date()), "", null);
        RunLogger.log("录音 保存：" + audioPath);
        // Every registered callback gets the path, the location, the table id, the guid and type
        // 3.
        for (Map.Entry<String, LocationCallback> callback : CallbackRegistry.getInstance().getCallbacks().entrySet()) {
            callback.getValue().onLocation(audioPath, location, tableId, guid, 3);
        }
        finish();
    }

    /** Leaving the screen while recording drops the unfinished file. */
    @Override
    protected void onSafeDestroy() {
        // Releases the location service bound in onInitialize.
        if (locationBound) {
            unbindService(locationConnection);
        }
        // Only an unfinished recording is stopped and its file deleted; a saved one has already
        // left the screen with recording false.
        if (recording) {
            try {
                stopRecording();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            new File(audioPath).delete();
        }
    }
}
