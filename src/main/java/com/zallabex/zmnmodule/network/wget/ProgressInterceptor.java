/*
 * Wraps each response body in a counting source, so the listener is told after every read of the
 * caller that returns bytes; progress therefore follows the caller's own reading, not the network,
 * and the body keeps its type and length.
 */
package com.zallabex.zmnmodule.network.wget;

import com.obs.services.model.ProgressListener;
import com.obs.services.model.ProgressStatus;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/** Reports to the listener how much of each response body has been read. */
public class ProgressInterceptor implements Interceptor {
    private final ProgressListener listener;

    public ProgressInterceptor(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        ResponseBody body = response.body();
        // -1 when the length is unknown, which makes the percentage -1 too.
        long total = body.contentLength();
        // Elapsed time counts from when the response headers arrived, not from the request.
        long start = System.currentTimeMillis();
        BufferedSource source = Okio.buffer(new ForwardingSource(body.source()) {
            long read;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long n = super.read(sink, byteCount);
                // End of stream returns -1 and is not reported.
                if (n > 0) {
                    read += n;
                    listener.progressChanged(new Status(n, read, total, System.currentTimeMillis() - start));
                }
                return n;
            }
        });
        MediaType type = body.contentType();
        return response.newBuilder().body(ResponseBody.create(type, total, source)).build();
    }

    private static final class Status implements ProgressStatus {
        private final long newly, transferred, total, millis;

        Status(long newly, long transferred, long total, long millis) {
            this.newly = newly;
            this.transferred = transferred;
            this.total = total;
            // At least 1 ms, so a read in the same millisecond as the start does not divide by
            // zero.
            this.millis = Math.max(1, millis);
        }

        @Override
        public double getInstantaneousSpeed() {
            // No window of recent reads is kept, so the instant speed is the average.
            return getAverageSpeed();
        }

        @Override
        public double getAverageSpeed() {
            // Bytes per second: 50000 bytes after 2000 ms gives 25000.
            return transferred * 1000.0 / millis;
        }

        @Override
        public int getTransferPercentage() {
            // 3000 of 12000 bytes gives 25.
            return total > 0 ? (int) (transferred * 100 / total) : -1;
        }

        @Override
        public long getNewlyTransferredBytes() {
            return newly;
        }

        @Override
        public long getTransferredBytes() {
            return transferred;
        }

        @Override
        public long getTotalBytes() {
            return total;
        }
    }
}
