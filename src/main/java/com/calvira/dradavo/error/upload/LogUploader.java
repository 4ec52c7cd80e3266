/*
 * Bundles diagnostics for sending: uploadLogs copies system.db, the user's zmn<phone>.db and a zip
 * of the workspace into the 日志 folder under the base directory, then zips that folder into 日志.zip
 * beside it. Without ObsConfig.debugMode it calls postLogFile, a blocking multipart POST to
 * baseUrl + uploadPath, and returns that call's result. With it, an OBS putObject runs on a new
 * thread and true is returned at once. After a reported success a toast is shown on the Activity,
 * the staged copies and the archive are deleted, and folder entries whose names lack today's date
 * are removed.
 */
package com.calvira.dradavo.error.upload;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.calvira.R;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.NetworkUtils;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.obs.ObsConfig;
import com.calvira.dradavo.obs.ObsUploader;
import com.obs.services.model.ProgressListener;
import com.obs.services.model.ProgressStatus;
import com.obs.services.model.PutObjectRequest;

import cn.dradavo.mapzone.project.FileUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LogUploader {
    /**
     * Appended to baseUrl by postLogFile; both are public static and mutable, so changing either
     * one redirects later uploads.
     */
    public static String uploadPath = "/patrol/mobile/app/uploadAppLog";

    public static String baseUrl = "http://203.0.113.10";


    /**
     * 创建压缩并上传后台的数据
     */
    public boolean uploadLogs(final Context context) throws Exception {
        final String LogTag = "上传日志：";
        // Returns false with no network; a connected but unavailable network falls through to the
        // false at the end.
        if (NetworkUtils.getNetworkState() == NetworkUtils.NetworkState.NETWORK_NO)
            return false;
        //检测可用的网络连接
        if (NetworkUtils.isNetworkAvailable()) {
            RunLogger.log(LogTag + "createZipAndUpload");
            // userId here holds the stored phone number and userStrId the stored user id;
            // postLogFile receives them as phoneNumber and userId.
            String token = AppSettings.getInstance().getPreferenceString("token");
            String authId = context.getString(R.string.mapzone_id);
            String appId = context.getString(R.string.secondary_mapzone_id);
            String userId = AppSettings.getInstance().getPreferenceString("user_phone_num");
            String userStrId = AppSettings.getInstance().getPreferenceString("user_id");
            String userName = AppSettings.getInstance().getPreferenceString("user_name");


            // Staging folder whose whole content is zipped and later pruned; files are copied into
            // it under fixed names.
            String uploadDir = AppSettings.getInstance().getBaseDir() + "/日志";
            //复制system.db
            String systemPath = AppSettings.getInstance().getBaseDir() + "/system.db";
            File systemDb = new File(systemPath);
            if (systemDb.exists()) {
                // An earlier copy is deleted first so a stale database is not left in place of the
                // current one, whatever FileUtils.copy does with an existing target.
                File targetSystemDb = new File(uploadDir + "/system.db");
                if (targetSystemDb.exists()) {
                    targetSystemDb.delete();
                }
                FileUtils.copy(systemPath, uploadDir + "/system.db");
            }
            //复制zmn.db
            if (!TextUtils.isEmpty(userId)) {
                String zmnPath = AppSettings.getInstance().getBaseDir() + "/zmn" + userId + ".db";
                File zmnDb = new File(zmnPath);
                if (zmnDb.exists()) {
                    File targetZmnDb = new File(uploadDir + "/zmn" + userId + ".db");
                    if (targetZmnDb.exists()) {
                        targetZmnDb.delete();
                    }
                    FileUtils.copy(zmnPath, uploadDir + "/zmn" + userId + ".db");
                }
            }

            String dataDirPath = AppSettings.getInstance().getWorkspaceDir();
            String zipName = "数据.zip";
            //  复制数据
            File delZipDb = new File(AppSettings.getInstance().getBaseDir() + "/" + zipName);
            if (delZipDb.exists()) {
                delZipDb.delete();
            }
            boolean zip = FileUtils.zip(dataDirPath, AppSettings.getInstance().getBaseDir() + "/" + zipName);

            // If zipping the workspace fails, no data archive is staged, but the log upload still
            // goes ahead.
            if (zip) {
                File srcDataDb = new File(AppSettings.getInstance().getBaseDir() + "/" + zipName);
                if (srcDataDb.exists()) {
                    File targetDataDb = new File(uploadDir + "/" + zipName);
                    if (targetDataDb.exists()) {
                        targetDataDb.delete();
                    }
                    FileUtils.copy(srcDataDb.getPath(), uploadDir + "/" + zipName);
                }
            }
            File upDir = new File(uploadDir);
            //  日志压缩包
            if (!TextUtils.isEmpty(uploadDir)) {
                // The log archive sits in the base directory, outside the folder being zipped, so
                // it does not include itself.
                File newFile = new File(AppSettings.getInstance().getBaseDir() + "/" + "日志.zip");
                boolean isExit = newFile.exists();
                if (isExit) {
                    newFile.delete();
                }
                File upDirectory = new File(uploadDir);
                boolean zipSuccess = FileUtils.zip(upDirectory.getPath(), AppSettings.getInstance().getBaseDir() + "/" + "日志.zip");
                if (zipSuccess) {
                    File newFileAfterZip = new File(AppSettings.getInstance().getBaseDir() + "/" + "日志.zip");
                    boolean isExitAfterZip = newFileAfterZip.exists();
                    if (isExitAfterZip) {
                        // uploadTime is a 14-digit yyyyMMddHHmmss stamp used in the OBS key;
                        // nowData is yyyy-MM-dd, used both in the key and to choose which staged
                        // files survive cleanup.
                        SimpleDateFormat file = new SimpleDateFormat("yyyyMMddHHmmss");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String uploadTime = file.format(new Date());
                        String nowData = sdf.format(new Date());

                        // Without debugMode the archive goes by HTTP and this call waits for the
                        // answer; with it, OBS is used and the call returns before the transfer
                        // ends.
                        if (!ObsConfig.debugMode) {
                            //原HTTP
                            String appName = context.getString(R.string.app_name);
                            String logContent = "上传日志.zip";
                            String adjunctName = "";

                            // Blocks the calling thread on the network request, so uploadLogs has
                            // to be called off the Android main thread.
                            boolean success = postLogFile(authId, appName, userId, newFileAfterZip, token, userStrId, userName, logContent, adjunctName, appId);

                            // context must be an Activity here, otherwise the cast throws after
                            // the upload has already succeeded.
                            if (success) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "提交成功", Toast.LENGTH_LONG).show();
                                    }
                                });
                                // Staged copies are removed only after success; on failure they
                                // stay, and the next attempt deletes and copies them again.
                                File myFile = new File(uploadDir + "/system.db");
                                if (myFile.exists()) {
                                    myFile.delete();
                                }
                                File delzmn = new File(uploadDir + "/zmn" + userId + ".db");
                                if (delzmn.exists()) {
                                    delzmn.delete();
                                }
                                File delShuJuZip = new File(uploadDir + "/" + zipName);
                                if (delShuJuZip.exists()) {
                                    delShuJuZip.delete();
                                }
                                try {
                                    // Deletes the archive, then every staging entry whose name
                                    // lacks today's date; the copies above are already gone at
                                    // this point.
                                    newFileAfterZip.delete();
                                    if (upDir.exists() && upDir.isDirectory()) {
                                        // listFiles returns null when the folder cannot be read,
                                        // which the null check covers.
                                        File[] flist = upDir.listFiles();
                                        List<File> delFiles = new ArrayList<>();
                                        if (flist != null) {
                                            for (int i = 0; i < flist.length; i++) {
                                                File entry = flist[i];
                                                String entryName = entry.getName();
                                                // An entry survives only if its name contains the
                                                // same yyyy-MM-dd as nowData; any other name,
                                                // including one with no date at all, is queued for
                                                // deletion.
                                                if (!entryName.contains(nowData)) {
                                                    delFiles.add(entry);
                                                }
                                            }

                                            if (delFiles.size() > 0) {
                                                for (File staleFile : delFiles) {
                                                    if (staleFile.exists()) {
                                                        staleFile.delete();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Cleanup errors are only logged; they do not change the
                                    // returned result.
                                    RunLogger.log("OBS Exception："+e.getMessage());

                                    e.printStackTrace();
                                }
                            }
                            // On failure nothing is deleted and false is returned.
                            return success;
                        } else {
                            // The client is built with the configured bucketName, but the request
                            // below targets ObsConfig.logBucketName.
                            final ObsUploader obsHandler = new ObsUploader(ObsConfig.accessKey, ObsConfig.secretKey, ObsConfig.endpoint, ObsConfig.bucketName);
                            // An empty secondary id falls back to "xh" in the object key.
                            String secondxhId = TextUtils.isEmpty(appId) ? "xh" : appId;

                            // Key prefix: <mapzone_id>/<appId or
                            // xh>/log/<phone>/<yyyy-MM-dd>/<yyyyMMddHHmmss>/, followed by the
                            // archive name 日志.zip.
                            String logPath = context.getString(R.string.mapzone_id) + "/" + secondxhId + "/log/" + userId + "/" + nowData + "/" + uploadTime + "/";


                            // The upload runs on its own thread, so the true returned below only
                            // means the transfer was started, not that it succeeded.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    PutObjectRequest request = new PutObjectRequest(ObsConfig.logBucketName, logPath + newFileAfterZip.getName());
                                    try {
                                        request.setFile(newFileAfterZip);
                                        ProgressListener progressListener = new ProgressListener() {

                                            @Override
                                            public void progressChanged(ProgressStatus status) {
                                                // Null progress reports are ignored.
                                                if (status == null) {
                                                    return;
                                                }
                                                RunLogger.log("progressChanged  AverageSpeed:" + status.getAverageSpeed());
                                                RunLogger.log("progressChanged  TransferPercentage:" + status.getTransferPercentage());

                                                // Toast and cleanup are driven by the progress
                                                // callback reaching 100 percent, not by putObject
                                                // returning.
                                                if (status.getTransferPercentage() >= 100) {
                                                    //提交成功
                                                    ((Activity) context).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(context, "提交成功", Toast.LENGTH_LONG).show();
                                                        }
                                                    });

                                                    RunLogger.log("progressChanged  提交成功:");
                                                    // Same cleanup as the HTTP branch, but run inside
                                                    // the progress callback.
                                                    File myFile = new File(uploadDir + "/system.db");
                                                    if (myFile.exists()) {
                                                        myFile.delete();
                                                    }
                                                    File delzmn = new File(uploadDir + "/zmn" + userId + ".db");
                                                    if (delzmn.exists()) {
                                                        delzmn.delete();
                                                    }

                                                    File delShuJuZip = new File(uploadDir + "/" + zipName);
                                                    if (delShuJuZip.exists()) {
                                                        delShuJuZip.delete();
                                                    }

                                                    try {
                                                        RunLogger.log("上传OBS完成");
                                                        newFileAfterZip.delete();
                                                        if (upDir.exists() && upDir.isDirectory()) {
                                                            File[] flist = upDir.listFiles();
                                                            List<File> delFiles = new ArrayList<>();
                                                            if (flist != null) {
                                                                for (int i = 0; i < flist.length; i++) {
                                                                    File entry = flist[i];
                                                                    String entryName = entry.getName();
                                                                    if (!entryName.contains(nowData)) {
                                                                        delFiles.add(entry);
                                                                    }
                                                                }
                                                                if (delFiles.size() > 0) {
                                                                    for (File staleFile : delFiles) {
                                                                        if (staleFile.exists()) {
                                                                            staleFile.delete();
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        RunLogger.log("OBS Exception："+e.getMessage());
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        };
                                        request.setProgressListener(progressListener);
                                        // Interval of 1024 * 1024 = 1,048,576 bytes, so progress
                                        // is reported about once per MiB sent.
                                        request.setProgressInterval(1024 * 1024);
                                        // A failed putObject is only logged: no toast appears and
                                        // the staged files are kept.
                                        obsHandler.getClient().putObject(request);
                                    } catch (Exception e) {
                                        RunLogger.log("obsHandler.getObsClient().putObject(request)："+e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            }).start();

                            return true;
                        }

                    }
                }
            }
            // Reached when zipping the staging folder fails or yields no file; true is still
            // returned although nothing was sent.
            return true;
        }
        return false;
    }


    /**
     * 上传压缩日志文件
     * <p/>
     * ps：这里没有使用异步线程,可以在子线程进行上传操作
     */
    public boolean postLogFile(String authId, String appName, String phoneNumber, File file, String token,
                               String userId, String userName, String logContent, String adjunctName, String appId) {
        // Stays false unless the server replies HTTP 200 with a JSON body whose success field is
        // true.
        boolean uploadUser = false;
        try {
            // Only the connect timeout is set, to 3000 ms; read and write timeouts keep OkHttp's
            // defaults.
            OkHttpClient mOkHttpClient = new OkHttpClient.Builder().connectTimeout(3000, TimeUnit.MILLISECONDS).build();
            String url = baseUrl + uploadPath;
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);

            // The archive is sent as the file part under its own name, and the remaining arguments
            // follow as text parts.
            RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            builder.addFormDataPart("file", file.getName(), fileBody);
            builder.addFormDataPart("authId", authId);
            builder.addFormDataPart("appName", appName);
            builder.addFormDataPart("phoneNumber", phoneNumber);
            builder.addFormDataPart("token", token);
            builder.addFormDataPart("userId", userId);
            builder.addFormDataPart("userName", userName);
            builder.addFormDataPart("logContent", logContent);
            builder.addFormDataPart("adjunctName", adjunctName);
            builder.addFormDataPart("appId", appId);
            Request request = new Request.Builder()
                    .url(url)
                    .post(builder.build())
                    .build();
            // execute() is synchronous and blocks until a response arrives or the call fails.
            Response response = mOkHttpClient.newCall(request).execute();

            int code = response.code();
            RunLogger.log("日志上传code："+ code);
            if (code == HttpURLConnection.HTTP_OK) {
                // A response body can be read only once, so it is kept in str for both logging and
                // parsing.
                String str = response.body().string();
                RunLogger.log("uploadAppLog response.body().string():" + str);

                // A body that is not a JSON object throws here and is caught below, leaving the
                // result false.
                JSONObject jsonObject = new JSONObject(str);
                if (jsonObject.has("success")) {
                    // The cast needs a JSON boolean: a value such as the string "true" throws
                    // ClassCastException, which ends in false.
                    uploadUser = (boolean) jsonObject.get("success");
                    if (uploadUser) {
                        RunLogger.log("uploadAppLog 日志上传成功" + file.getName());
                    } else {
                        RunLogger.log("uploadAppLog 日志上传失败" + file.getName());
                    }
                } else {
                    RunLogger.log("uploadAppLog 日志上传失败" + file.getName());
                }
            } else {
                RunLogger.log("uploadAppLog 日志上传失败" + file.getName());
            }
        } catch (Exception e) {
            // Any exception, from building the form to network errors, is printed and leaves the
            // result false.
            e.printStackTrace();
        }
        return uploadUser;
    }


}
