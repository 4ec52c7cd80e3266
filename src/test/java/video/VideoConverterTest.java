/*
 * Checks VideoConverter.convert under Robolectric. The input file stays empty, and its single AVC
 * track of 64 bytes is registered with ShadowMediaExtractor under the file's path. One shared
 * listener records results in order, so the list shows success for that input and then failure for
 * a path with no file and no track.
 */
package video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoConverterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void frontCameraVideoIsRewrittenWithItsSamplesAndAFileThatCantBeReadFails() throws Exception {
        File input = folder.newFile("linshi.mp4");
        byte[] samples = new byte[64];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) i;
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input.getPath()), format, samples);
        VideoSource source = new VideoSource(input.getPath());
        // Rotation 180 with the flag set; the test only checks that conversion still succeeds.
        source.setRotation(180, true);
        File output = new File(folder.getRoot(), "v.mp4");
        final List<String> told = new ArrayList<>();
        ConvertListener listener = new ConvertListener() {
            @Override
            public void onSuccess() {
                told.add("success");
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onFailure() {
                told.add("failure");
            }
        };

        // No wait follows, so the listener must have been called before convert returns.
        VideoConverter.convert(source, new VideoConverter.ConvertOption(output.getPath()), listener);
        assertEquals(List.of("success"), told);
        byte[] written = Files.readAllBytes(output.toPath());
        // The output must hold at least as many bytes as the samples, 0 to 63, fed through the
        // extractor.
        assertTrue(written.length >= samples.length);

        VideoConverter.convert(new VideoSource(new File(folder.getRoot(), "none.mp4").getPath()),
                new VideoConverter.ConvertOption(new File(folder.getRoot(), "w.mp4").getPath()), listener);
        assertEquals(List.of("success", "failure"), told);
    }
}
