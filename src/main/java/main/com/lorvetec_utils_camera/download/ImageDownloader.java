/*
 * Downloads media and map attachment files over HTTP into local storage. Before a user-started
 * download it checks three things: the map server is ready, a network is active and, on mobile
 * data, the user has confirmed once. downloadMedia and downloadMap run these checks and then hand
 * off to a LoadingTask. Its compute step builds a URL from the map server's host and path plus the
 * item's folder and file name, then streams the response to disk through downloadFile.
 * fetchMapImage skips the checks and runs downloadFileWithProgress on a shared thread pool,
 * reporting progress and errors to a listener. Failure text and start times live in static fields
 * shared by every download.
 */
package main.com.mapzone_utils_camera.download;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.lorvetec_utils_camera.R;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.view.DialogHelper;

import main.com.mapzone_utils_camera.model.MediaItem;
import main.java.com.mz_map_adjunct.AdjunctItem;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.MapServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.Character.UnicodeBlock;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executor;

public class ImageDownloader {
    /**
     * Once a confirmation dialog sets it, it stays true for the life of the process, so later
     * mobile-data downloads in both the media and map paths start without a prompt.
     */
    private static boolean mobileConfirmed = false;

    /**
     * Called with the same item that was passed to downloadMedia, after its file has been written
     * to the item's local path.
     */
    public interface MediaDownloadListener {
        void onSuccess(MediaItem mediaItem);
    }

    public static void downloadMedia(final Context context, final MediaItem mediaItem,
            final MediaDownloadListener listener) {

        // Static, so a second call before the first finishes overwrites the start time the first
        // task later logs.
        startTime = System.currentTimeMillis();

        if (!isMapServiceReady()) {
            // 类型：1 照片，2 视频，3 音频
            String msg = "照片文件不存在。";
            // Any type other than 2 or 3 keeps the default photo text, so type 1 and unknown types
            // show the same message.
            if (mediaItem.getType() == 1) {
                msg = "照片文件不存在。";
            } else if (mediaItem.getType() == 2) {
                msg = "视频文件不存在。";
            } else if (mediaItem.getType() == 3) {
                msg = "音频文件不存在。";
            }
            showMessage(context, msg);
            return;
        }

        // Checked only after the server test, so with no ready server the user sees the
        // missing-file message even when offline.
        if (!isNetworkAvailable(context)) {
            showMessage(context, "该文件需要从服务器下载，请连接网络后再重试。");
            return;
        }

        // getNetworkType returns -1 only when no network is usable, and that case was already
        // rejected above. Wi-Fi and other non-mobile types therefore fall through to an immediate
        // download.
        if (getNetworkType(context) == ConnectivityManager.TYPE_MOBILE
                && !mobileConfirmed) {
            // This call returns at once; the download starts only from the dialog's confirm
            // button, so the listener fires later or not at all.
            confirmMediaDownload(context, mediaItem, listener);
            return;
        }

        downloadMediaAsync(context, mediaItem, listener);
    }

    private static void confirmMediaDownload(final Context context,
            final MediaItem mediaItem, final MediaDownloadListener listener) {
        DialogHelper.SafeClickListener dialogListener = new DialogHelper.SafeClickListener() {
            @Override
            public void onClickListener_try(View v, final Dialog dialog) {
                // Any other button just dismisses the dialog, leaving mobileConfirmed false so the
                // next request prompts again.
                if (v.getId() == R.id.dialog_sure) {
                    // Set before the download starts, so a request made while this one runs also
                    // skips the prompt.
                    mobileConfirmed = true;
                    downloadMediaAsync(context, mediaItem, listener);
                }
                dialog.dismiss();
            }
        };

        DialogHelper.showCancelableMessage(context, AppSettings.getInstance()
                .getCurrentProject(), "当前正在使用移动网络下载图片，确定继续下载吗？", false,
                dialogListener);

    }

    /**
     * Holds the last failure text set by downloadFile or downloadFileWithProgress: either the HTTP
     * status code and reason, or an IOException message. Callers append it to their failure
     * message or pass it to onError.
     */
    private static String errorMessage;
    /**
     * Set at the start of downloadMedia and downloadMap and read in their onResult callbacks to
     * log elapsed milliseconds.
     */
    private static long startTime;

    private static void downloadMediaAsync(final Context context, final MediaItem mediaItem,
            final MediaDownloadListener listener) {

        new LoadingTask(context, "下载图片中……", new TaskCallback() {

            @Override
            public void onDismissed(Context context) {
                // do nothing.
            }

            @Override
            public Object compute() {
                // The URL is built inside compute rather than by the caller, so it uses whatever
                // map server AdjunctManager holds when the task runs.
                String url = buildMapUrl(AdjunctManager.getInstance()
                        .getMapServer(), mediaItem);
                // The file goes to the path the item carries; downloadFile creates missing parent
                // directories, but the path must have a parent.
                return downloadFile(url, mediaItem.getLocalPath());
            }

            @Override
            public boolean onResult(Context context, Object result) {
                // Unboxes the result as a Boolean, matching the value compute gets from
                // downloadFile; true means the whole body was written to disk.
                boolean flag = (Boolean) result;
                if (flag) {
                    if (null != listener) {
                        listener.onSuccess(mediaItem);
                    }
                } else {
                    showMessage(context, "文件下载失败。" + errorMessage);
                }

                long curTime = System.currentTimeMillis();
                Log.i("TAG", "下载图片耗时：" + (curTime - startTime));

                return false;
            }
        }).execute();
    }

    /**
     * 下载 (用于地图)
     */
    public static void downloadMap(final Context context,
            final AdjunctItem adjunctItem, final MapDownloadListener listener) {

        // Applies the same server, network and mobile-data checks as downloadMedia, but for an
        // AdjunctItem whose target path comes from AppSettings instead of the item.
        startTime = System.currentTimeMillis();

        if (!isMapServiceReady()) {
            // 类型：1 照片，2 视频，3 音频
            String msg = "照片文件不存在。";
            if (adjunctItem.getType() == 1) {
                msg = "照片文件不存在。";
            } else if (adjunctItem.getType() == 2) {
                msg = "视频文件不存在。";
            } else if (adjunctItem.getType() == 3) {
                msg = "音频文件不存在。";
            }
            showMessage(context, msg);
            return;
        }

        if (!isNetworkAvailable(context)) {
            showMessage(context, "该文件需要从服务器下载，请连接网络后再重试。");
            return;
        }

        // 移动网络下载需要确认
        if (getNetworkType(context) == ConnectivityManager.TYPE_MOBILE
                && !mobileConfirmed) {
            confirmMapDownload(context, adjunctItem, listener);
            return;
        }

        downloadMapAsync(context, adjunctItem, listener);
    }

    /**
     * 下载 (用于地图)
     */
    public static void downloadMapAsync(final Context context,
            final AdjunctItem adjunctItem, final MapDownloadListener listener) {

        // Public, so callers can reach it directly and bypass the network and mobile-data checks
        // made in downloadMap.
        new LoadingTask(context, "下载图片中……", new TaskCallback() {

            @Override
            public void onDismissed(Context context) {
                // do nothing.
            }

            @Override
            public Object compute() {
                String url = buildMapUrl(AdjunctManager.getInstance()
                        .getMapServer(), adjunctItem);

                // The path is the photo directory for the item's directory and subdirectory names
                // with the file name concatenated directly, without adding a separator between
                // them.
                return downloadFile(
                        url,
                        AppSettings.getInstance().getPhotoDir(
                                adjunctItem.getDirName(),
                                adjunctItem.getSubDirName())
                                + adjunctItem.getFileName());
            }

            @Override
            public boolean onResult(Context context, Object result) {
                boolean flag = (Boolean) result;
                if (flag) {
                    if (null != listener) {
                        listener.onSuccess(adjunctItem);
                    }
                } else {
                    showMessage(context, "文件下载失败。" + errorMessage);
                }

                long curTime = System.currentTimeMillis();
                Log.i("TAG", "下载图片耗时：" + (curTime - startTime));

                return false;
            }
        }).execute();
    }

    /**
     * Shows msg in a cancelable dialog titled with the current project; its click handling only
     * dismisses the dialog.
     */
    public static void showMessage(Context context, String msg) {
        DialogHelper.SafeClickListener dialogListener = new DialogHelper.SafeClickListener() {
            @Override
            public void onClickListener_try(View v, final Dialog dialog) {
                dialog.dismiss();
            }
        };
        DialogHelper.showCancelableMessage(context, AppSettings.getInstance()
                .getCurrentProject(), msg, true, dialogListener);
    }

    /**
     * Both download entry points stop here first; a missing server, or one whose isReady is false,
     * is reported to the user as the file not existing.
     */
    private static boolean isMapServiceReady() {

        MapServer mapServer = AdjunctManager.getInstance().getMapServer();
        if (mapServer == null || !mapServer.isReady()) {
            return false;
        }

        return true;
    }

    /**
     * Mirrors confirmMediaDownload for map items. Only the confirm button records consent and
     * starts downloadMapAsync, and every button dismisses the dialog.
     */
    private static void confirmMapDownload(final Context context,
            final AdjunctItem adjunctItem, final MapDownloadListener listener) {
        DialogHelper.SafeClickListener confirmListener = new DialogHelper.SafeClickListener() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) {

                if (v.getId() == R.id.dialog_sure) {
                    mobileConfirmed = true;
                    downloadMapAsync(context, adjunctItem, listener);
                }

                dialog.dismiss();
            }
        };

        DialogHelper.showCancelableMessage(context, AppSettings.getInstance()
                .getCurrentProject(), "当前正在使用移动网络下载图片，确定继续下载吗？", false,
                confirmListener);
    }

    /**
     * Joins host, optional path, folder and file name with one separator at each join, adding
     * File.separator (a slash on Android) wherever a piece does not already end in a slash or
     * backslash. Example: host h, path " /p/ ", folder f and file a.jpg. The host becomes h/, the
     * trimmed path loses its leading slash to become p/, f gets a separator, and the result is
     * h/p/f/a.jpg after the scheme.
     */
    private static String buildMapUrl(MapServer mapServer, AdjunctItem mediaItem) {

        String urlBuilder = "http://" + mapServer.getHost();
        if (!urlBuilder.endsWith("/") && !urlBuilder.endsWith("\\")) {
            urlBuilder += File.separator;
        }

        String portWebMapOfMobile = mapServer.getPath().trim();

        // An empty or all-blank path is skipped, so the folder follows the host directly.
        if (!portWebMapOfMobile.isEmpty()) {
            // Strips every leading separator, not just one, so "//p" also becomes "p" and adds no
            // extra slash after the host.
            while (portWebMapOfMobile.startsWith("/")
                    || portWebMapOfMobile.startsWith("\\")) {
                portWebMapOfMobile = portWebMapOfMobile.substring(1);
            }
            if (!portWebMapOfMobile.endsWith("/")
                    && !portWebMapOfMobile.endsWith("\\")) {
                portWebMapOfMobile += File.separator;
            }
            urlBuilder += portWebMapOfMobile;
        }

        // Unlike the path, the folder is appended as given. If it is empty, the string already
        // ends in a separator and none is added before the file name.
        urlBuilder += mediaItem.getFolder();
        if (!urlBuilder.endsWith("/") && !urlBuilder.endsWith("\\")) {
            urlBuilder += File.separator;
        }
        urlBuilder += mediaItem.getFileName();
        return urlBuilder;
    }

    /**
     * Same URL rules as the AdjunctItem overload, applied to a MediaItem's folder and file name.
     */
    private static String buildMapUrl(MapServer mapServer, MediaItem mediaItem) {

        String urlBuilder = "http://" + mapServer.getHost();
        if (!urlBuilder.endsWith("/") && !urlBuilder.endsWith("\\")) {
            urlBuilder += File.separator;
        }

        String portWebMapOfMobile = mapServer.getPath().trim();

        if (!portWebMapOfMobile.isEmpty()) {
            while (portWebMapOfMobile.startsWith("/")
                    || portWebMapOfMobile.startsWith("\\")) {
                portWebMapOfMobile = portWebMapOfMobile.substring(1);
            }
            if (!portWebMapOfMobile.endsWith("/")
                    && !portWebMapOfMobile.endsWith("\\")) {
                portWebMapOfMobile += File.separator;
            }
            urlBuilder += portWebMapOfMobile;
        }

        urlBuilder += mediaItem.getFolder();
        if (!urlBuilder.endsWith("/") && !urlBuilder.endsWith("\\")) {
            urlBuilder += File.separator;
        }
        urlBuilder += mediaItem.getFileName();
        return urlBuilder;
    }

    /**
     * Checks one char at a time: each char that isChineseChar accepts is percent-encoded as UTF-8,
     * and all others pass through untouched, including spaces, slashes and the scheme's colon. For
     * example, a single common CJK ideograph becomes three %XX groups, while an ASCII letter
     * passes through unchanged.
     */
    public static String encodeChineseChars(String str)
            throws UnsupportedEncodingException {
        char[] chars = str.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (isChineseChar(c)) {
                sb.append(URLEncoder.encode(c + "", "UTF-8"));
            } else {
                sb.append(chars[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Accepts CJK ideographs plus the general punctuation, CJK symbols and halfwidth/fullwidth
     * blocks. Characters such as fullwidth parentheses or an ideographic comma therefore also
     * count and get encoded.
     */
    public static boolean isChineseChar(char c) {
        UnicodeBlock block = Character.UnicodeBlock.of(c);
        if (block == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == UnicodeBlock.GENERAL_PUNCTUATION
                || block == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on AsyncTask's shared thread pool with no server, network or mobile-data checks and no
     * loading dialog, so both listeners are called on that worker thread. progressListener must be
     * non-null because it receives every chunk and any error; mapListener may be null. Timing uses
     * a local start, leaving the shared startTime untouched.
     */
    public static void fetchMapImage(final Context context,
            final AdjunctItem adjunctItem, final String localPath,
            final MapDownloadListener mapListener,
            final ProgressListener2 progressListener) {

        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        executor.execute(new Runnable() {

            @Override
            public void run() {
                String url = buildMapUrl(AdjunctManager.getInstance()
                        .getMapServer(), adjunctItem);

                long start = System.currentTimeMillis();
                Log.i("TAG", "下载图片开始：" + start);
                boolean flag = downloadFileWithProgress(url, localPath,
                        progressListener);
                Log.i("TAG", "下载图片结束：" + System.currentTimeMillis());

                if (flag) {
                    Log.i("TAG", "下载图片结束通知外界：" + System.currentTimeMillis());
                    if (mapListener != null) {
                        mapListener.onSuccess(adjunctItem);
                    }
                } else {
                    // On failure mapListener gets no call; progressListener receives the text
                    // downloadFileWithProgress stored in errorMessage.
                    progressListener.onError(errorMessage);
                }

                long curTime = System.currentTimeMillis();
                Log.i("TAG", "下载图片耗时：" + (curTime - start));
            }
        });
    }

    /**
     * Streams url into localPath, truncating any existing file, and reports the running byte count
     * after each read. Returns true only when the whole body was read with no IOException; a
     * non-200 status returns false with errorMessage set to the code and reason.
     */
    private static boolean downloadFileWithProgress(String url,
            String localPath, ProgressListener2 progressListener) {

        HttpURLConnection conn = null;
        InputStream inputStream = null;
        FileOutputStream out = null;

        boolean downFlag = false;

        try {
            // Encoding happens after the URL is built, so Chinese folder or file names are escaped
            // while separators stay literal.
            URL urlObj = new URL(encodeChineseChars(url));
            conn = (HttpURLConnection) urlObj.openConnection();
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            // Only the connect phase has a 6 second limit; reads use the connection's default
            // timeout.
            conn.setConnectTimeout(6000);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.connect();
            // This early return still runs the finally block, so the connection is disconnected.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorMessage = "错误代码（" + conn.getResponseCode() + "） : "
                        + conn.getResponseMessage();
                return false;
            }

            inputStream = conn.getInputStream();
            // getContentLength returns -1 when the server sends no length, so the total passed to
            // onProgress can be -1 while pos keeps growing.
            int totalLength = conn.getContentLength();

            File localFile = new File(localPath);
            // getParentFile is null for a path with no directory part, so localPath must include
            // one.
            if (!localFile.getParentFile().exists()) {
                localFile.getParentFile().mkdirs();
            }
            if (!localFile.exists()) {
                localFile.createNewFile();
            }
            out = new FileOutputStream(new File(localPath), false);
            int pos = 0;

            byte[] buffer = new byte[1024 * 100];
            int length = 0;

            while ((length = inputStream.read(buffer)) != -1) {
                pos += length;
                // pos is cumulative and is reported before the chunk is written. For example,
                // reads of 102400 and then 50000 bytes report 102400 and then 152400, both against
                // the same total.
                progressListener.onProgress(totalLength, pos);
                out.write(buffer, 0, length);
                out.flush();
            }
            out.flush();
            downFlag = true;
        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            try {
                if (inputStream != null)
                    inputStream.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return downFlag;
    }

    /**
     * Uses the same request, status check and write loop as downloadFileWithProgress, but without
     * progress callbacks. It logs the content length and running count instead, and leaves
     * creating the file to FileOutputStream.
     */
    private static boolean downloadFile(String url, String localPath) {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        FileOutputStream out = null;

        boolean downFlag = false;

        try {
            URL urlObj = new URL(encodeChineseChars(url));
            conn = (HttpURLConnection) urlObj.openConnection();
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6000);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.connect();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorMessage = "错误代码（" + conn.getResponseCode() + "） : "
                        + conn.getResponseMessage();
                return false;
            }

            inputStream = conn.getInputStream();
            Log.e("downloadFile", "contentLength  " + conn.getContentLength());

            File localFile = new File(localPath);
            if (!localFile.getParentFile().exists()) {
                localFile.getParentFile().mkdirs();
            }
            out = new FileOutputStream(new File(localPath), false);
            int countA = 0;

            byte[] buffer = new byte[1024 * 100];
            int length = 0;

            while ((length = inputStream.read(buffer)) != -1) {
                countA += length;
                Log.e("countA", "countA  " + countA);
                out.write(buffer, 0, length);
                out.flush();
            }
            out.flush();
            downFlag = true;
        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            try {
                if (inputStream != null)
                    inputStream.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return downFlag;
    }

    /**
     * Returns the ConnectivityManager type of the active network, or -1 when there is none or it
     * reports itself unavailable.
     */
    private static int getNetworkType(Context context) {
        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isAvailable()) {
            return activeInfo.getType();
        }

        return -1;
    }

    /**
     * True only when an active network exists and reports itself available; it does not check that
     * the map server can be reached.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectMgr.getActiveNetworkInfo();
        return activeInfo != null && activeInfo.isAvailable();
    }

    /**
     * Sizes arrive as floats converted from int byte counts; totalSize is -1 when the response
     * gives no length.
     */
    public interface ProgressListener2 {
        void onProgress(float totalSize, float currentSize);

        void onError(String message);
    }

    /**
     * Receives the AdjunctItem whose file was written, from downloadMapAsync or fetchMapImage.
     */
    public interface MapDownloadListener {
        void onSuccess(AdjunctItem adjunctItem);
    }
}
