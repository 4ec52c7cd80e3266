/*
 * Copies every track of a video into a new MP4 without re-encoding. All tracks are read through
 * one MediaExtractor and written through one MediaMuxer, with the source's rotation set as an
 * orientation hint before the muxer starts. Progress is reported as sample time over the longest
 * track's duration. Success, or failure on any exception, is reported once at the end. Both media
 * objects are released in every case.
 */
package video;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

/**
 * Rewrites a video into another MP4 file with the rotation its source asks for: the samples are
 * copied track by track (no re-encoding) and the rotation goes into the container's orientation
 * hint.
 */
public class VideoConverter {

    /** Where the converted video is written. */
    public static class ConvertOption {
        private final String outputPath;

        public ConvertOption(String outputPath) {
            this.outputPath = outputPath;
        }

        public String getOutputPath() {
            return outputPath;
        }

        @Override
        public String toString() {
            return "ConvertOption{" + outputPath + "}";
        }
    }

    /** Converts on the calling thread and tells the listener the outcome. */
    public static void convert(VideoSource source, ConvertOption option, ConvertListener listener) {
        // Created outside the try block so the finally block can always release it.
        MediaExtractor extractor = new MediaExtractor();
        // Stays null if the muxer constructor throws, which the finally block checks before
        // releasing.
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(source.getPath());
            muxer = new MediaMuxer(option.getOutputPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackCount = extractor.getTrackCount();
            int[] tracks = new int[trackCount];
            // Starts at 1 MiB and grows to the largest maximum input size any track reports, so
            // one buffer fits every sample.
            int bufferSize = 1 << 20;
            long durationUs = 0;
            // Every track is selected and added. tracks[i] maps the extractor's track index to the
            // muxer's track index for the copy loop.
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
                tracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    // The longest track sets the progress denominator. Without any duration,
                    // progress is reported only at the end.
                    durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                }
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            // The orientation hint has to be set before start, so it comes after all tracks are
            // added.
            if (source.isRotationSet()) {
                muxer.setOrientationHint(source.getRotation());
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
            // The extractor interleaves samples from all selected tracks in time order.
            // readSampleData returns a negative size once they are all consumed.
            while (true) {
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) {
                    break;
                }
                // Each sample is read to the start of the buffer, so the offset is always 0.
                info.offset = 0;
                info.presentationTimeUs = extractor.getSampleTime();
                info.flags = extractor.getSampleFlags();
                muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
                if (listener != null && durationUs > 0) {
                    // For example, a sample at 2,500,000 µs of a 10,000,000 µs video gives 0.25.
                    // Samples past the duration are clamped to 1.
                    listener.onProgress(Math.min(1f, info.presentationTimeUs / (float) durationUs));
                }
            }
            // stop finishes the output file. The final 1 and onSuccess are reported only after it
            // returns.
            muxer.stop();
            if (listener != null) {
                listener.onProgress(1f);
                listener.onSuccess();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one thrown by the listener's own progress or success
            // callbacks, ends here and reports failure.
            if (listener != null) {
                listener.onFailure();
            }
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    // Any exception from release is swallowed so it cannot leave the finally block
                    // or replace the outcome already reported.
                    muxer.release();
                } catch (Exception ignored) {
                    // already failed above
                }
            }
        }
    }
}
