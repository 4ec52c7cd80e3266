package app.transfer;

import android.database.Cursor;
import android.text.TextUtils;

import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import app.transfer.model.MissionInfo;

import com.lorvetec.api.replica.mzReplicaConnection;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.mapzone.data.provider.CursorCallback;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.tornelor.SyncSession;
import com.tornelor.utils.DbHelper;
import cn.dradavo.mapzone.project.FileUtils;
import com.tornelor.utils.ReplicaHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncClient {

    /**
     * Working folders under the program directory, fixed by initDirs: cacheDownDir receives
     * downloaded zips, dataUpZipDir holds per-project numbered upload zips with their attachment
     * list files plus one shared attachment package folder, and dataZdbDir holds one folder per
     * guid with the generated increment database.
     */
    private String cacheDownDir;
    private String dataUpZipDir;
    private String dataZdbDir;
    private String incrementDir;

    /**
     * One client serves every request; it has 60-second connect, read and write timeouts and
     * OkHttp's retry on connection failure, so a long transfer fails on timeout only when a single
     * read or write stalls for a minute.
     */
    private OkHttpClient httpClient;
    /**
     * Receives progress, success and error messages; reportProgress tolerates null here, but the
     * upload paths call it directly, so it has to be set before uploading.
     */
    private TransferCallback callback;


    //HTTP响应码
    private static final int HTTP_SUCCESS = 200;

    //数据版本
    private int version = 0;

    //是否取消操作
    private boolean cancelled = false;

    //json请求数据最后返回的json
    private JSONObject lastStateJson;

    //刷新token错误信息
    private  String tokenErrorMessage="";


    //获取任务状态 最后返回的百分比

    private  String lastPercent="";

    //获取任务状态 重试次数

    private int retryCount=0;

    /**
     * Creates the working folders before any transfer and builds the shared HTTP client;
     * mProgramDir is expected without a trailing slash since each folder name is appended after
     * one.
     */
    public DataSyncClient(String mProgramDir) {
        initDirs(mProgramDir);
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * Builds each folder path as the program dir plus a name ending in a slash and creates it;
     * later code appends another slash, which java.io.File collapses, so paths like cacheDownDir +
     * "/" + name still resolve into the same folder.
     */
    private void initDirs(String mProgramDir) {
        cacheDownDir = mProgramDir + "/CacheDown/";
        FileUtils.createDir(this.cacheDownDir);
        this.dataUpZipDir = mProgramDir + "/DataUpZip/";
        FileUtils.createDir(this.dataUpZipDir);
        this.dataZdbDir = mProgramDir + "/DataZDB/";
        FileUtils.createDir(this.dataZdbDir);
        this.incrementDir = mProgramDir + "/增量/";
        String attchmentDir = mProgramDir + "/Attchment_Backups/";
        FileUtils.createDir(this.incrementDir);
    }

    /**
     * 拆分过大的附件包
     *
     * @param zipFilesPath
     */
    private void splitOversizedAttachments(String zipFilesPath) {
        // Both scratch folders under the base dir are removed first so files left by an
        // interrupted earlier run are not packed into new zips.
        File unzipDir = new File(AppSettings.getInstance().getBaseDir() + "/editErrorFile");
        File repackDir = new File(AppSettings.getInstance().getBaseDir() + "/editErrorFile2");
        if (unzipDir.exists()) {
            FileUtils.deleteFile(unzipDir.getAbsolutePath());
        }
        if (repackDir.exists()) {
            FileUtils.deleteFile(repackDir.getAbsolutePath());
        }
        File zipFiles = new File(zipFilesPath);
        if (!zipFiles.exists())
            return;
        File[] fs = zipFiles.listFiles();
        if (fs == null || fs.length == 0)
            return;
        for (File f : fs) {
            //所有大于10m的附件压缩包
            if (f.length() / 1024 >= 10 * 1024) {
                // Text before the first underscore becomes the prefix of every new package; the
                // count written as the second segment has to stay there because
                // uploadAttachmentPackages reads it with split("_")[1].
                String namePrefix = f.getName().split("_")[0];
                reportProgress(50, "检测到附件包\n" + f.getName() + "过大，开始对附件包\n" + f.getName() + "重新分包");
                if (!unzipDir.exists())
                    unzipDir.mkdirs();
                if (!repackDir.exists())
                    repackDir.mkdirs();
                try {
                    // Entries are unpacked into the first scratch folder; each returned path is
                    // then mapped into the second folder by replacing the folder name, which
                    // rewrites every occurrence of that name in the path.
                    List<String> list = FileUtils.unzipList(f, unzipDir.getAbsolutePath());
                    long totalSize = 0;
                    List<String> nfiles = new ArrayList<String>();
                    for (String s : list) {
                        String newfile = s.replace("editErrorFile", "editErrorFile2");
                        File nf = new File(newfile);
                        FileUtils.copyFile(new File(s), nf, true);
                        totalSize += nf.length() / 1024;
                        nfiles.add(newfile);
                        // Kilobytes are summed per copied file and a package is closed once the
                        // batch reaches 2048 KB; files of 800, 800 and 900 KB give running totals
                        // 800, 1600 and 2500, so one zip with count 3 is written after the third
                        // file.
                        if (totalSize >= 2 * 1024) {
                            String uuid = UUID.randomUUID().toString();
                            File nzip = new File(zipFilesPath + "/" + namePrefix + "_" + nfiles.size() + "_" + uuid + ".zip");
                            FileUtils.zipFiles(repackDir.listFiles(), nzip, "");
                            nfiles.clear();
                            // The repack folder is deleted after each zip so the next zip, built
                            // from listFiles, holds only the next batch.
                            FileUtils.deleteFile(repackDir.getAbsolutePath());
                            totalSize = 0;
                        }
                    }
                    // Files left after the last full batch form a final, smaller package; the
                    // repack folder is cleared once this file's handling ends.
                    if (nfiles.size() > 0) {
                        String uuid = UUID.randomUUID().toString();
                        File nzip = new File(zipFilesPath + "/" + namePrefix + "_" + nfiles.size() + "_" + uuid + ".zip");
                        FileUtils.zipFiles(repackDir.listFiles(), nzip, "");
                        nfiles.clear();
                    }
                    // The original large package is removed only after all its pieces are written;
                    // an IOException skips this line and leaves the original in place.
                    FileUtils.deleteFile(f.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                FileUtils.deleteFile(unzipDir.getAbsolutePath());
                FileUtils.deleteFile(repackDir.getAbsolutePath());
            }
        }
    }

    /**
     * Returns base names of tables whose last two characters are _A, _U or _D in any case, each
     * once and in order of first appearance; PARCEL_A, PARCEL_U and ROAD_D give PARCEL and ROAD,
     * and names shorter than two characters are ignored.
     */
    private List<String> listTableNames(String filePath) {
        DbHelper dbHelper = new DbHelper(filePath);
        List<String> retList = new ArrayList<String>();
        for (String tableName : dbHelper.getTableNames()) {
            if (tableName.length() >= 2 && (tableName.substring((tableName.length() - 2)).toUpperCase().equals("_A") || tableName.substring((tableName.length() - 2)).toUpperCase().equals("_U") || tableName.substring((tableName.length() - 2)).toUpperCase().equals("_D"))) {
                String tempName = tableName.substring(0, (tableName.length() - 2));
                boolean hasFlag = false;
                for (String s : retList) {
                    if (s.equals(tempName)) {
                        hasFlag = true;
                    }
                }
                if (!hasFlag) {
                    retList.add(tempName);
                }
            }
        }
        dbHelper.close();
        return retList;
    }

    //查找DataUpZip项目下最后一个压缩包下标
    private int findLastZipIndex(String folder) {
        // Returns the highest index among zips in the project's upload folder whose names fit
        // buildZipNamePattern, or -1 when none match, so the next package index starts at 0; the
        // caller creates the folder first because the loop iterates the listFiles result directly.
        int lastZipIndex = -1;
        File zipDir = new File(dataUpZipDir + "/" + folder + "/");
        File[] zips = zipDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".zip");
            }
        });
        Pattern pattern = Pattern.compile(buildZipNamePattern());
        for (File z : zips) {
            String zipName = z.getName();
            if (pattern.matcher(zipName).matches()) {
                // The index is read from one character past the end of the prefix up to the first
                // dot and parsed as an integer, which drops leading zeros.
                int zipIndex = Integer.parseInt(zipName.substring(ReplicaHelper.zipPrefix.length() + 1, zipName.indexOf(".")));
                if (zipIndex > lastZipIndex) {
                    lastZipIndex = zipIndex;
                }
            }
        }
        return lastZipIndex;
    }

    /**
     * Returns every line of the file, or an empty list when it does not exist; on a read error the
     * lines read so far are returned and the error is only printed.
     */
    private List<String> readLines(String filePath) {
        List<String> lines = new ArrayList<String>();
        File file = new File(filePath);
        if (!file.exists()) {
            return lines;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                lines.add(tempString);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * Logs every message and routes it by percent: 0 goes to onError, 100 calls onSuccess and then
     * onProgress, any other value only onProgress. Because 0 always means failure here, code that
     * wants to show a real 0% step calls the callback directly instead.
     */
    public void reportProgress(int percent, String message) {
        RunLogger.log("数据传输：" + message);
        if (callback != null) {
            if (percent == 0) {
                callback.onError(message, null);
                RunLogger.log("数据传输失败：" + message);
            } else {
                if (percent == 100) {
                    callback.onSuccess(message, null);
                }
                callback.onProgress(percent, message, null);
            }
        }
    }

    /**
     * 创建工程数据包
     *
     * @param projectName  要创建的工程名称
     * @param url-地址前缀
     * @param type,类型
     * @param guid-guid
     * @param conditions,条件筛选
     */
    public void createProjectData(String projectName, String url, String type, String guid, Map<String, Object> conditions) {
        // Legacy endpoint: the data type and request guid are path segments, and retryCount is
        // reset so queryProjectState starts with a full retry budget.
        String dataServerUrl = "http://" + url + "/dataSyncService/projectdata/create/" + type + "/" + guid;
        retryCount = 0;
        JSONObject commandJson = new JSONObject();
        JSONObject conditionsJson = new JSONObject();
        try {
            // The body carries the client data version, the map project name and every condition
            // pair copied as given into dataConditionKeyValuePairs; a JSON error stops the request
            // before anything is sent.
            commandJson.put("version", version);
            commandJson.put("mapProjectName", projectName);
            for (String key : conditions.keySet()) {
                conditionsJson.put(key, conditions.get(key));
            }
            commandJson.put("dataConditionKeyValuePairs", conditionsJson);
        } catch (JSONException e) {
            reportProgress(0, "请求数据json错误：" + e.toString() + "\n地址：" + dataServerUrl);
            e.printStackTrace();
            return;
        }
        String commandString = commandJson.toString();
        // The JSON travels as the single form field msg_body of a URL-encoded POST.
        FormBody formBody = new FormBody.Builder().add("msg_body", commandString).build();
        Request request = new Request.Builder().url(dataServerUrl).post(formBody).build();
        StringBuilder resultBuilder = new StringBuilder();
        try {
            Response response = httpClient.newCall(request).execute();
            // A non-200 status ends the request with an error message before the body is read.
            if (response == null || response.code() != HTTP_SUCCESS) {
                reportProgress(0, "服务器：请求数据失败 code：" + response.code() + " \n地址：" + dataServerUrl);
                return;
            }
            InputStream is = response.body().byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                resultBuilder.append(line);
            }
            reader.close();
            is.close();
        } catch (IOException e1) {
            reportProgress(0, "发送数据请求错误：" + e1.toString() + " \n地址：" + dataServerUrl);
            e1.printStackTrace();
            return;
        }
        RunLogger.log("请求数据完成");
        try {
            // The legacy service answers with retCode; only "100" means the job was accepted, and
            // any other code is reported with the optional message, the URL and the guid.
            JSONObject resultJson = new JSONObject(resultBuilder.toString());
            String resultString = resultJson.getString("retCode");
            reportProgress(10, "开始请求数据 uuid:" + guid);
            if ("100".equals(resultString)) {
                // Polls every three seconds with no upper limit until the state is done or failed;
                // queryProjectState has already reported a failure, so the loop just stops.
                // retryCount is reset after each poll so every poll gets its own three network
                // retries.
                while (true) {
                    RunLogger.log("等待服务器生成数据");
                    int taskState = queryProjectState(url, type, guid);
                    retryCount = 0;
                    reportProgress(20, "等待服务器生成数据");
                    if (taskState == ReplicaHelper.STATUS_DONE) {
                        reportProgress(30, "服务器数据生成完成");
                        RunLogger.log("服务器数据生成完成");
                        // The download runs on this same thread inside the loop, so this method
                        // returns only after the project is downloaded and unpacked or the
                        // download has reported an error.
                        downloadProjectData(projectName, url, type, guid);
                        break;
                    }
                    if (taskState == ReplicaHelper.STATUS_FAILED) {
                        break;
                    }
                    Thread.sleep(3000);
                }
            } else {
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append("服务器：数据请求失败");
                errorMessage.append(" json返回code：" + resultString);
                if (resultJson.has("message")) {
                    errorMessage.append("  \nmessage：" + resultJson.getString("message"));
                }
                errorMessage.append(" \n地址：" + dataServerUrl);
                errorMessage.append(" \nuuid：" + guid);
                reportProgress(0, errorMessage.toString());
            }
        } catch (JSONException e) {
            reportProgress(0, "数据请求返回json错误：" + e.toString() + " \n地址：" + dataServerUrl + " \nuuid：" + guid + " \njson:" + resultBuilder);
            e.printStackTrace();
            return;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the regex for numbered upload zips: start anchor, word boundary, the prefix inserted
     * as regex text, exactly zipIndexWidth digits, a boundary and .zip at the end; with a width of
     * 4 the prefix must be followed by four digits.
     */
    private String buildZipNamePattern() {
        String pattern = "^\\b" + ReplicaHelper.zipPrefix + "\\d";
        pattern += "{" + ReplicaHelper.zipIndexWidth + "}";
        pattern += "\\b.zip$";
        return pattern;
    }

    /**
     * Polls one v1 generation job by worker id and maps its state to ReplicaHelper codes: C and
     * any unknown state give PENDING, N gives FAILED after reporting the whole reply, Y gives
     * DONE. Callers reset lastPercent to an empty string before polling and retryCount to 0 after
     * each poll.
     */
    private int pollProjectProgress(String url, String workid, String projectID) {
        String getStateUrl = "http://" + url + "/v1/get_progress.do";
        FormBody formBody = new FormBody.Builder()
                .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                .add("worker_id", workid)
                .build();
        // The Connection: close header asks for a fresh connection on each poll instead of reusing
        // a pooled one.
        Request request = new Request.Builder().url(getStateUrl).post(formBody).addHeader("Connection", "close").build();
        StringBuilder resultBuilder = new StringBuilder();
        try {
            Response response = this.httpClient.newCall(request).execute();
            if (response == null || response.code() != HTTP_SUCCESS) {
                reportProgress(0, "生成工程失败 code：" + response.code() + " \n地址：" + getStateUrl + "\nprojectID:" + projectID + " \nworkerID:" + workid);
                return ReplicaHelper.STATUS_FAILED;
            }
            InputStream is = response.body().byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                resultBuilder.append(line);
            }
            reader.close();
            is.close();
            JSONObject resultJson = new JSONObject(resultBuilder.toString());
            // v1 replies carry code rather than retCode; "100" means the data object holds the job
            // state.
            String resultCode = resultJson.getString("code");
            if ("100".equals(resultCode)) {
                JSONObject dataJson = resultJson.getJSONObject("data");
                String state = dataJson.getString("state");
                if (state.toUpperCase().equals("C")) {
                    try {
                        if (dataJson.has("percent")) {
                            String message = resultJson.getString("message");
                            String percent = dataJson.getString("percent");
                            // A percent is reported only when it differs from the last one, so
                            // replies of 40, 40 and 55 produce two messages; a missing or
                            // malformed percent or message is ignored because the state alone
                            // decides the result.
                            if (!percent.equals(lastPercent)) {
                                lastPercent = percent;
                                reportProgress(50, "生成数据中进度：" + percent + "%," + message);
                            }
                        }
                    } catch (Exception ignored) {
                        // 进度信息解析失败不影响状态判断
                    }
                    return ReplicaHelper.STATUS_PENDING;
                } else if (state.toUpperCase().equals("N")) {
                    reportProgress(0, "服务器 生成工程失败： " + resultJson.toString() + " \n地址=" + getStateUrl + "\nprojectID:" + projectID + " \nworkerID:" + workid);
                    return ReplicaHelper.STATUS_FAILED;
                } else if (state.toUpperCase().equals("Y")) {
                    try {
                        if (dataJson.has("percent")) {
                            String message = resultJson.getString("message");
                            String percent = dataJson.getString("percent");
                            if (!percent.equals(lastPercent)) {
                                lastPercent = percent;
                                reportProgress(50, "生成数据中进度：" + percent + "%," + message);
                            }
                        }
                    } catch (Exception ignored) {
                        // 进度信息解析失败不影响状态判断
                    }
                    return ReplicaHelper.STATUS_DONE;
                }
                return ReplicaHelper.STATUS_PENDING;
            } else {
                // Code "106" triggers one re-login with the stored user and password, whose
                // boolean result is used at once. On success the form is rebuilt with the new
                // token and the poll is sent once more with the same state mapping; on failure the
                // message set by loginListener is reported.
                if (resultCode.equals("106")) {
                    //token 失效 刷新token
                    LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
                    boolean relogged = LoginSet.userLogin.getPublicKeyNotOpenThread(loginInfo.getUser(), loginInfo.getPwd(), loginListener);
                    if (relogged) {
                        formBody = new FormBody.Builder()
                                .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                                .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                                .add("worker_id", workid)
                                .build();
                        request = new Request.Builder().url(getStateUrl).post(formBody).addHeader("Connection", "close").build();
                        response = this.httpClient.newCall(request).execute();
                        if (response != null && response.code() == HTTP_SUCCESS) {
                            resultJson = new JSONObject(response.body().string());
                            resultCode = resultJson.getString("code");
                            if ("100".equals(resultCode)) {
                                JSONObject dataJson = resultJson.getJSONObject("data");
                                String state = dataJson.getString("state");
                                if (state.toUpperCase().equals("C")) {
                                    try {
                                        if (dataJson.has("percent")) {
                                            String message = resultJson.getString("message");
                                            String percent = dataJson.getString("percent");
                                            if (!percent.equals(lastPercent)) {
                                                lastPercent = percent;
                                                reportProgress(50, "生成数据中进度：" + percent + "%," + message);
                                            }
                                        }
                                    } catch (Exception ignored) {
                                        // 进度信息解析失败不影响状态判断
                                    }
                                    return ReplicaHelper.STATUS_PENDING;
                                } else if (state.toUpperCase().equals("N")) {
                                    reportProgress(0, "服务器 生成工程失败： " + resultJson.toString() + " \n地址=" + getStateUrl + "\nprojectID:" + projectID + " \nworkerID:" + workid);
                                    return ReplicaHelper.STATUS_FAILED;
                                } else if (state.toUpperCase().equals("Y")) {
                                    try {
                                        if (dataJson.has("percent")) {
                                            String message = resultJson.getString("message");
                                            String percent = dataJson.getString("percent");
                                            if (!percent.equals(lastPercent)) {
                                                lastPercent = percent;
                                                reportProgress(50, "生成数据中进度：" + percent + "%," + message);
                                            }
                                        }
                                    } catch (Exception ignored) {
                                        // 进度信息解析失败不影响状态判断
                                    }
                                    return ReplicaHelper.STATUS_DONE;
                                }
                                return ReplicaHelper.STATUS_PENDING;
                            } else {
                                StringBuilder errorMessage = new StringBuilder();
                                errorMessage.append("服务器：生成工程失败");
                                errorMessage.append(" code=" + resultCode);
                                errorMessage.append(" \nmessage=" + resultJson.getString("message"));
                                errorMessage.append(" \n地址=" + getStateUrl);
                                errorMessage.append("\nprojectID:" + projectID);
                                errorMessage.append(" \nworkerID:" + workid);
                                reportProgress(0, errorMessage.toString());
                                return ReplicaHelper.STATUS_FAILED;
                            }
                        } else {
                            reportProgress(0, "生成工程失败 code：" + response.code() + " \n地址：" + getStateUrl + "\nprojectID:" + projectID + " \nworkerID:" + workid);
                            return ReplicaHelper.STATUS_FAILED;
                        }
                    } else {
                        reportProgress(0, tokenErrorMessage);
                        return ReplicaHelper.STATUS_FAILED;
                    }
                }
                // Any other non-100 code is a server failure; its message field is read here, and
                // a missing one throws a JSONException that the handler below reports.
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append("服务器：生成工程失败");
                errorMessage.append(" code=" + resultCode);
                errorMessage.append(" \nmessage=" + resultJson.getString("message"));
                errorMessage.append(" \n地址=" + getStateUrl);
                errorMessage.append("\nprojectID:" + projectID);
                errorMessage.append(" \nworkerID:" + workid);
                reportProgress(0, errorMessage.toString());
                return ReplicaHelper.STATUS_FAILED;
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (retryCount < 3) {
                retryCount++;
                return pollProjectProgress(url, workid, projectID);
            }
            reportProgress(0, "生成工程失败 " + e.toString() + " \n地址：" + getStateUrl + "\nprojectID:" + projectID + " \nworkerID:" + workid);
            return ReplicaHelper.STATUS_FAILED;
        } catch (JSONException e) {
            e.printStackTrace();
            reportProgress(0, "生成工程失败返回json错误 " + e.toString() + " \njson:" + resultBuilder.toString() + "\nprojectID:" + projectID + " \nworkerID:" + workid);
            return ReplicaHelper.STATUS_FAILED;
        }
    }

    /**
     * Legacy upload-state query by type and guid. lastStateJson is cleared first so an earlier
     * reply is never mistaken for this one, and it is filled only for N and Y, letting the upload
     * loop tell a server-reported failure (body kept) from a request error (null). Unlike
     * queryProjectState, a network error here is not retried.
     */
    private int queryTaskState(String url, String type, String guid) {
        lastStateJson = null;
        String getStateUrl = "http://" + url + "/dataSyncService/projectdata/getState/" + type + "/" + guid;
        FormBody formBody = new FormBody.Builder().build();
        Request request = new Request.Builder().url(getStateUrl).post(formBody).build();
        StringBuilder resultBuilder = new StringBuilder();
        try {
            Response response = httpClient.newCall(request).execute();
            if (response == null || response.code() != HTTP_SUCCESS) {
                reportProgress(0, "获取任务状态 code：" + response.code() + " \n地址：" + getStateUrl + " \nuuid:" + guid);
                return ReplicaHelper.STATUS_FAILED;
            }
            InputStream is = response.body().byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                resultBuilder.append(line);
            }
            reader.close();
            is.close();
            JSONObject resultJson = new JSONObject(resultBuilder.toString());
            String state = resultJson.getString("state");
            if (state.toUpperCase().equals("C")) {
                return ReplicaHelper.STATUS_PENDING;
            } else if (state.toUpperCase().equals("N")) {
                lastStateJson = new JSONObject(resultBuilder.toString());
                return ReplicaHelper.STATUS_FAILED;
            } else if (state.toUpperCase().equals("Y")) {
                lastStateJson = new JSONObject(resultBuilder.toString());
                return ReplicaHelper.STATUS_DONE;
            }
            return ReplicaHelper.STATUS_PENDING;
        } catch (IOException e) {
            e.printStackTrace();
            reportProgress(0, "获取任务状态错误 " + e.toString() + " \n地址：" + getStateUrl + " \nuuid:" + guid);
            return ReplicaHelper.STATUS_FAILED;
        } catch (JSONException e) {
            e.printStackTrace();
            reportProgress(0, "获取任务状态返回json错误 " + e.toString() + " \n地址：" + getStateUrl + " \nuuid:" + guid + " \njson：" + resultBuilder.toString());
            return ReplicaHelper.STATUS_FAILED;
        }
    }

    /**
     * 按方案创建工程
     *
     * @param projectName  要创建的工程名称
     * @param url          地址前缀
     * @param scopeMessage 范围描述
     * @param schemeId     方案ID
     * @param schemeName   方案名称
     * @param scopeJson    范围json
     */
    public void createProjectByScheme(String projectName, String url, String scopeMessage, String schemeId, String schemeName, String scopeJson) {
        // Both counters are reset before the request so poll retries and percent de-duplication
        // start fresh for this project.
        retryCount = 0;

        reportProgress(10, "方案名：" + schemeName + "\n范围：" + scopeJson);
        reportProgress(20, "正在请求工程id");
        lastPercent = "";
        // The scope JSON is sent as the text form part scopes together with the current token and
        // user id; the body is rebuilt after a re-login because its token part is fixed once
        // built.
        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", LoginSet.userLogin.getLoginInfo().getToken())
                .addFormDataPart("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                .addFormDataPart("scheme_id", schemeId)
                .addFormDataPart("project_name", projectName)
                .addFormDataPart("scopes", scopeJson).build();
        String requestUrl = "http://" + url + "/v1/create_project_by_scheme.do";
        Request request = new Request.Builder().url(requestUrl).post(requestBody).build();
        StringBuilder resultBuilder = new StringBuilder();
        try {
            Response response = this.httpClient.newCall(request).execute();

            if (response == null || response.code() != HTTP_SUCCESS) {
                reportProgress(0, "请求工程id失败 code：" + response.code() + " \n地址：" + requestUrl);
                return;
            }

            resultBuilder.append(response.body().string());
            JSONObject resultJson = new JSONObject(resultBuilder.toString());
            String resultCode = resultJson.getString("code");
            // A non-100 reply is either code 106, which logs in again and resends once, or any
            // other code, which is reported with its message. After a successful resend the empty
            // branch lets control fall through to read data from the new reply.
            if (!"100".equals(resultCode)) {
                if (resultCode.equals("106")) {
                    //token 失效 刷新token
                    LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
                    boolean relogged = LoginSet.userLogin.getPublicKeyNotOpenThread(loginInfo.getUser(), loginInfo.getPwd(), loginListener);
                    if (relogged) {
                        requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                                .addFormDataPart("token", LoginSet.userLogin.getLoginInfo().getToken())
                                .addFormDataPart("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                                .addFormDataPart("scheme_id", schemeId)
                                .addFormDataPart("project_name", projectName)
                                .addFormDataPart("scopes", scopeJson).build();
                        request = new Request.Builder().url(requestUrl).post(requestBody).build();
                        response = this.httpClient.newCall(request).execute();
                        if (response == null || response.code() != HTTP_SUCCESS) {
                            reportProgress(0, "请求工程id失败 code：" + response.code() + " \n地址：" + requestUrl);
                            return;
                        }
                        // The builder is emptied first so a JSON error on the second reply shows
                        // only that reply's body.
                        resultBuilder.delete(0, resultBuilder.length());
                        resultBuilder.append(response.body().string());

                        resultJson = new JSONObject(resultBuilder.toString());
                        resultCode = resultJson.getString("code");
                        if ("100".equals(resultCode)) {

                        } else {
                            StringBuilder errorMessage = new StringBuilder();
                            errorMessage.append("服务器：请求工程id失败");
                            errorMessage.append("：code：" + resultCode);
                            errorMessage.append(" \n地址：" + requestUrl);
                            errorMessage.append(" \nmessage：" + resultJson.getString("message"));
                            reportProgress(0, errorMessage.toString());
                            return;
                        }
                    } else {
                        reportProgress(0, tokenErrorMessage);
                        return;
                    }
                } else {
                    StringBuilder errorMessage = new StringBuilder();
                    errorMessage.append("服务器：请求工程id失败");
                    errorMessage.append("：code：" + resultCode);
                    errorMessage.append(" \n地址：" + requestUrl);
                    errorMessage.append(" \nmessage：" + resultJson.getString("message"));
                    reportProgress(0, errorMessage.toString());
                    return;
                }
            }
            // The data object must contain projectID, workerID and missionID; any missing key ends
            // the method through the JSONException handler.
            JSONObject dataJson = resultJson.getJSONObject("data");
            String projectID = dataJson.getString("projectID");
            String workerID = dataJson.getString("workerID");
            String missionID = dataJson.getString("missionID");
            reportProgress(50, "projectID:" + projectID + " \nworkerID:" + workerID);
            reportProgress(50, "等待服务器生成数据");
            // Same polling pattern as the legacy path, but an interrupted sleep is only printed
            // and polling continues; pollProjectProgress reports its own failures, so FAILED
            // simply ends the loop.
            while (true) {
                RunLogger.log("等待服务器生成数据");
                int taskState = pollProjectProgress(url, workerID, projectID);
                retryCount = 0;
                if (taskState == ReplicaHelper.STATUS_DONE) {
                    reportProgress(70, "服务器工程生成完成");
                    // All scheme details are passed on so they can be written into the project's
                    // info file after unzipping.
                    downloadWorkerData(projectName, url, workerID, projectID, scopeMessage, schemeId, schemeName, scopeJson, missionID);
                    break;
                }
                if (taskState == ReplicaHelper.STATUS_FAILED) {
                    break;
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            reportProgress(0, "请求工程id失败：" + e.toString() + " \n地址：" + requestUrl);
            e.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
            reportProgress(0, "请求工程id失败：" + e1.toString() + " \n地址：" + requestUrl + " \njson:" + resultBuilder.toString());
        }
    }


    /**
     * 写入范围信息
     *
     * @param zipPath     工程信息文件
     * @param projectID   projectID
     * @param message     范围描述
     * @param schemeID    方案ID
     * @param schemeName  方案名称
     * @param scopeJson   范围json
     * @param projectName 工程名称
     */
    private void writeSchemeInfo(File zipPath, String projectID, String message, String schemeID, String schemeName, String scopeJson, String projectName, String missionID) {
        // Keys are written exactly as spelled here, including projcet_name and the Chinese
        // download-mode key, so any reader of the info file has to use the same spellings. A
        // JSONException skips the remaining puts, but the file is still written with the keys
        // added so far.
        JSONObject dataJsoon = new JSONObject();
        try {
            dataJsoon.put("下载模式", "选择方案范围下载");
            dataJsoon.put("project_id", projectID);
            dataJsoon.put("scheme_id", schemeID);
            dataJsoon.put("scheme_name", schemeName);
            dataJsoon.put("scope_message", message);
            dataJsoon.put("scope_json", scopeJson);
            dataJsoon.put("projcet_name", projectName);
            dataJsoon.put("mission_id", missionID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The file is overwritten rather than appended, using the default charset of
            // OutputStreamWriter.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(zipPath, false)));
            writer.write(dataJsoon.toString());
            writer.flush();
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Mission-based counterpart of createProjectByScheme. It sends the mission id instead of a
     * scheme and scopes and handles code 106 the same way. It polls with pollProjectProgress and
     * downloads through downloadMissionData, which stores the mission fields in the info file.
     */
    public void createProjectByMission(String projectName, String url, MissionInfo missionInfo) {
        retryCount = 0;
        reportProgress(10, "任务名：" + missionInfo.getMissionName());
        reportProgress(20, "正在请求工程id");
        lastPercent = "";
        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", LoginSet.userLogin.getLoginInfo().getToken())
                .addFormDataPart("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                .addFormDataPart("mission_id", missionInfo.getMissionId())
                .addFormDataPart("project_name", projectName).build();
        String requestUrl = "http://" + url + "/v1/create_project_by_mission.do";
        Request request = new Request.Builder().url(requestUrl).post(requestBody).build();
        StringBuilder resultBuilder = new StringBuilder();
        try {
            Response response = this.httpClient.newCall(request).execute();
            if (response == null || response.code() != HTTP_SUCCESS) {
                reportProgress(0, "请求工程id失败 code：" + response.code() + " \n地址：" + requestUrl);
                return;
            }
            resultBuilder.append(response.body().string());
            JSONObject resultJson = new JSONObject(resultBuilder.toString());
            String resultCode = resultJson.getString("code");
            if (!"100".equals(resultCode)) {
                if (resultCode.equals("106")) {
                    //token 失效 刷新token
                    LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
                    boolean relogged = LoginSet.userLogin.getPublicKeyNotOpenThread(loginInfo.getUser(), loginInfo.getPwd(), loginListener);
                    if (relogged) {
                        requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                                .addFormDataPart("token", LoginSet.userLogin.getLoginInfo().getToken())
                                .addFormDataPart("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                                .addFormDataPart("mission_id", missionInfo.getMissionId())
                                .addFormDataPart("project_name", projectName).build();
                        request = new Request.Builder().url(requestUrl).post(requestBody).build();
                        response = this.httpClient.newCall(request).execute();
                        if (response == null || response.code() != HTTP_SUCCESS) {
                            reportProgress(0, "请求工程id失败 code：" + response.code() + " 地址：" + requestUrl);
                            return;
                        }
                        resultBuilder.delete(0, resultBuilder.length());
                        resultBuilder.append(response.body().string());

                        resultJson = new JSONObject(resultBuilder.toString());
                        resultCode = resultJson.getString("code");
                        if (!"100".equals(resultCode)) {
                            StringBuilder errorMessage = new StringBuilder();
                            errorMessage.append("服务器：请求工程id失败");
                            errorMessage.append("：code：" + resultCode);
                            errorMessage.append(" \n地址：" + requestUrl);
                            errorMessage.append(" \nmessage：" + resultJson.getString("message"));
                            reportProgress(0, errorMessage.toString());
                            return;
                        }


                    } else {
                        reportProgress(0, tokenErrorMessage);
                        return;
                    }

                } else {
                    StringBuilder errorMessage = new StringBuilder();
                    errorMessage.append("服务器：请求工程id失败");
                    errorMessage.append("：code：" + resultCode);
                    errorMessage.append(" \n地址：" + requestUrl);
                    errorMessage.append(" \nmessage：" + resultJson.getString("message"));
                    reportProgress(0, errorMessage.toString());
                    return;
                }
            }

            // Only projectID and workerID are read here; the mission id is already in missionInfo.
            JSONObject dataJson = resultJson.getJSONObject("data");
            String projectID = dataJson.getString("projectID");
            String workerID = dataJson.getString("workerID");
            reportProgress(50, "projectID:" + projectID + " \nworkerID:" + workerID);
            reportProgress(50, "等待服务器生成数据");
            while (true) {
                RunLogger.log("等待服务器生成数据");
                int taskState = pollProjectProgress(url, workerID, projectID);
                retryCount = 0;
                if (taskState == ReplicaHelper.STATUS_DONE) {
                    reportProgress(70, "服务器工程生成完成");
                    downloadMissionData(projectName, url, workerID, projectID, missionInfo);
                    break;
                }
                if (taskState == ReplicaHelper.STATUS_FAILED) {
                    break;
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            reportProgress(0, "请求工程id失败：" + e.toString() + " \n地址：" + requestUrl);
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            reportProgress(0, "请求工程id失败：" + e.toString() + " \n地址：" + requestUrl + " \njson:" + resultBuilder.toString());

        }
    }

    /**
     * Lists the attachment files referenced by added (_A) and updated (_U) document rows of the
     * increment database; rows of the _D table are not read. Each entry is the attachment folder,
     * then ADJUNCT_PATH, then ADJUNCT_NAME, so path p1 and name x.jpg give the attachment folder
     * plus /p1/x.jpg. Because the string starts with a slash, getAbsolutePath returns it
     * unchanged, and packAttachments later prefixes the project folder.
     */
    private List<String> collectAttachmentPaths(String replicaPath, String projectPath) {
        List<String> paths = new ArrayList<String>();
        DbHelper dbHelper = new DbHelper(replicaPath);
        if (dbHelper.tableExists("FS_DOCUMENT_A")) {
            Cursor cursor = dbHelper.query("SELECT * FROM FS_DOCUMENT_A");
            StringBuilder builder = new StringBuilder();
            String[] columnNames = cursor.getColumnNames();
            String pathColumn = "";
            String nameColumn = "";
            // 列名大小写不确定，按大写匹配
            for (String columnName : columnNames) {
                if (columnName.toUpperCase().equals("ADJUNCT_PATH")) {
                    pathColumn = columnName;
                }
                if (columnName.toUpperCase().equals("ADJUNCT_NAME")) {
                    nameColumn = columnName;
                }
            }
            while (cursor.moveToNext()) {
                builder.delete(0, builder.length());
                String adjunctPath = cursor.getString(cursor.getColumnIndex(pathColumn));
                String adjunctName = cursor.getString(cursor.getColumnIndex(nameColumn));
                builder.append("/附件/");
                builder.append(adjunctPath);
                builder.append("/");
                builder.append(adjunctName);
                paths.add(new File(builder.toString()).getAbsolutePath());
            }
            cursor.close();
        }
        // Here the column names are used as fixed uppercase strings, unlike the _A table, where
        // they are matched case-insensitively.
        if (dbHelper.tableExists("FS_DOCUMENT_U")) {
            Cursor cursor = dbHelper.query("SELECT * FROM FS_DOCUMENT_U");
            StringBuilder builder = new StringBuilder();
            while (cursor.moveToNext()) {
                builder.delete(0, builder.length());
                String adjunctPath = cursor.getString(cursor.getColumnIndex("ADJUNCT_PATH"));
                String adjunctName = cursor.getString(cursor.getColumnIndex("ADJUNCT_NAME"));
                builder.append("/附件/");
                builder.append(adjunctPath);
                builder.append("/");
                builder.append(adjunctName);
                paths.add(new File(builder.toString()).getAbsolutePath());
            }
            cursor.close();
        }
        dbHelper.close();
        return paths;
    }

    /**
     * Uploads each package in the shared attachment folder and tracks progress by attachment
     * count, not package count. cancelled is cleared at the start so an earlier cancel does not
     * block this run, and setCancelled(true) stops the run before the next package.
     */
    private void uploadAttachmentPackages(String attachmentPath, SyncSession syncSession) {
        cancelled = false;
        File attachmentPackage = new File(attachmentPath);
        File[] zipFiles = attachmentPackage.listFiles();
        int sumModable = 0;
        for (File f : zipFiles) {
            // Every file in the folder must be named name_count_uuid.zip; the count segment, 3 in
            // proj_3_x.zip, is summed so that percentages reflect attachments. A total of 0 ends
            // at once with a 100% message.
            int smod = Integer.parseInt(f.getName().split("_")[1]);
            sumModable += smod;
        }
        if (sumModable == 0) {
            callback.onProgress(100, "没有需要上传的附件包", null);
            return;
        }

        int count = 0;
        int successed = 0;
        int failed = 0;
        for (File f : zipFiles) {
            if (cancelled)
                break;

            try {
                // Waits half a second before each upload.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String uploadError = uploadAttachment(f.getAbsolutePath(), syncSession);
            int modable = Integer.parseInt(f.getName().split("_")[1]);
            // An empty result means success, and the package is deleted so a later run resends
            // only failed ones. The token-failure message ends the whole loop through onError;
            // other failures are counted and their packages stay on disk.
            if (TextUtils.isEmpty(uploadError)) {
                successed += modable;
                f.delete();
            } else {
                if (uploadError.equals(tokenErrorMessage)) {
                    callback.onError(uploadError, null);
                    break;
                } else {
                    failed += modable;
                    callback.onProgress(-1, "\n附件包上传失败：\n包名：" + f.getName() + "\n" + uploadError + "\n" , null);
                    RunLogger.log("附件包" + f.getName() + "上传失败：" + uploadError);

                }

            }
            // Percentage is attachments handled over the total: with 10 in all, a 3-file package
            // that succeeded and a 2-file package that failed give 5/10, shown as 50.
            count = (successed + failed);
            double percent = (double) count / (double) sumModable;
            percent = percent * 100;
            callback.onProgress((int) percent, "(总数：" + sumModable + "，成功：" + successed + "，失败：" + failed + ")", "title");

        }

        // The summary is sent at 100 directly; when any failed, a second message names the folder
        // where the kept packages are.
        String message = "数据上传完成，共有附件" + sumModable + "个，上传成功" + successed + "个，失败" + failed + "个";
        if (failed > 0)
            message += "\r\n部分附件上传失败，可能是因为网络不稳定造成的,请在检查网络后重新执行上传功能。";
        callback.onProgress(100, message, null);
        if (failed > 0) {
            callback.onProgress(100, "上传失败的附件在\"程序目录/DataUpZip/附件\"下，失败信息可以使用\"我的\"界面中的问题反馈功能发送至问题反馈邮箱", null);
        }
    }

    /**
     * Downloads the legacy project zip to the cache folder as <projectName>.zip with an empty
     * URL-encoded POST. It unzips the zip into the app data directory, then reports the folder
     * name, the path after a fixed marker and finally success at 100.
     */
    private void downloadProjectData(final String projectName, String url, String type, String guid) {
        reportProgress(40, "正在下载数据");
        String saveZipPath = cacheDownDir + "/" + projectName + ".zip";
        String dataServerUrl = "http://" + url + "/dataSyncService/projectdata/download/" + type + "/" + guid;

        RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "");
        // Asking for identity encoding keeps OkHttp from requesting gzip and decompressing on the
        // fly, so contentLength matches the bytes written and the percentage stays meaningful.
        Request dataRequest = new Request.Builder().url(dataServerUrl).post(body).addHeader("Accept-Encoding", "identity").build();
        try {
            Response dataResponse = httpClient.newCall(dataRequest).execute();
            if (dataResponse == null || dataResponse.code() != HTTP_SUCCESS) {
                reportProgress(0, "服务器：下载数据失败 code：" + dataResponse.code() + " \n地址：" + dataServerUrl + " \nuuid：" + guid);
                return;
            }
            byte[] buffer = new byte[1024 * 1024];
            InputStream is = dataResponse.body().byteStream();
            final long total = dataResponse.body().contentLength();
            long downLoadTotal = 0;
            int per = 0;
            File file = new File(saveZipPath);
            FileOutputStream fos = new FileOutputStream(file);
            int count = 0;
            while ((count = is.read(buffer)) != -1) {
                downLoadTotal += count;
                // Percent is bytes so far times 100 over the declared length, so 1,048,576 of
                // 5,000,000 bytes gives 20; it is reported only when it changes and only when the
                // length is known (not -1).
                long ps = downLoadTotal * 100 / total;
                int newper = (int) ps;
                if (newper != per) {
                    per = newper;
                    if (total != -1) {
                        reportProgress(80, "已下载：" + per + "%");
                    }
                }
                fos.write(buffer, 0, count);
            }
            fos.flush();
            if (is != null) {
                is.close();
            }
            fos.close();
        } catch (IOException e) {
            reportProgress(0, "下载数据错误：" + e.toString() + " \n地址：" + dataServerUrl + " \nuuid：" + guid);
            e.printStackTrace();
            return;
        }
        RunLogger.log("下载数据完成");
        String dataDir;
        // The path returned by FileUtils.unzip is used as the new project folder; on failure the
        // downloaded zip stays in the cache folder.
        try {
            dataDir = FileUtils.unzip(new File(saveZipPath), AppSettings.getInstance().getDataDir());
        } catch (IOException e) {
            reportProgress(0, "解压数据失败：" + e.toString() + " \nuuid：" + guid);
            e.printStackTrace();
            return;
        }
        reportProgress(80, "正在清理临时文件");
        // The cached zip is removed only after a successful unzip.
        new File(saveZipPath).delete();
        reportProgress(90, "工程名:" + new File(dataDir).getName());
        reportProgress(90, "工程路径%%" + new File(dataDir).getAbsolutePath());
        reportProgress(100, "下载成功");
    }

    /**
     * v1 download of a mission project by worker id, with token and user id in the form. After
     * unzipping it writes the info file from missionInfo and copies the last project's
     * attachments.
     */
    private void downloadMissionData(final String projectName, String url, String workerID, String projectID, MissionInfo missionInfo) {
        String saveZipPath = cacheDownDir + "/" + projectName + ".zip";
        String dataServerUrl = "http://" + url + "/v1/download.do";
        FormBody formBody = new FormBody.Builder()
                .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                .add("worker_id", workerID)
                .build();
        Request dataRequest = new Request.Builder().url(dataServerUrl).post(formBody).addHeader("Accept-Encoding", "identity").addHeader("Connection", "close").build();
        reportProgress(80, "正在下载数据");
        File dirFile = new File(saveZipPath);

        InputStream is = null;
        FileOutputStream fos = null;
        try {
            Response dataResponse = httpClient.newCall(dataRequest).execute();
            if (dataResponse == null || dataResponse.code() != HTTP_SUCCESS) {
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append("服务器：下载数据失败");
                errorMessage.append(" code：" + dataResponse.code());
                errorMessage.append(" \n地址：" + dataServerUrl);
                errorMessage.append("\nprojectID:" + projectID);
                errorMessage.append(" \nworkerID:" + workerID);
                // A bad status is retried by recursion while retryCount is below 3. The partial
                // file is deleted and the notice goes out with percent 0, so onError fires even
                // for attempts that will be retried. The return after the call keeps this outer
                // call from unzipping a second time.
                if (retryCount < 3) {
                    retryCount++;
                    if (dirFile.exists())
                        dirFile.delete();
                    errorMessage.append("\n正在尝试重新下载");
                    reportProgress(0, errorMessage.toString());
                    downloadMissionData(projectName, url, workerID, projectID, missionInfo);
                } else {
                    reportProgress(0, errorMessage.toString());
                }

                return;
            }
            byte[] buffer = new byte[1024 * 1024];
            is = dataResponse.body().byteStream();
            final long total = dataResponse.body().contentLength();
            long downLoadTotal = 0;
            int per = 0;
            fos = new FileOutputStream(dirFile);
            int count = 0;
            // Same percentage rule as the legacy download; each chunk is written after its
            // progress check.
            while ((count = is.read(buffer)) != -1) {
                downLoadTotal += count;
                long ps = downLoadTotal * 100 / total;
                int newper = (int) ps;
                if (newper != per) {
                    per = newper;
                    if (total != -1) {
                        reportProgress(80, "已下载：" + per + "%");
                    }
                }
                fos.write(buffer, 0, count);
            }
        } catch (IOException e) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("下载数据错误：" + e.toString());
            errorMessage.append(" \n地址：" + dataServerUrl);
            errorMessage.append("\nprojectID:" + projectID);
            errorMessage.append(" \nworkerID:" + workerID);
            // A network error follows the same retry rule as a bad status; only the last failure
            // prints the stack trace.
            if (retryCount < 3) {
                retryCount++;
                if (dirFile.exists())
                    dirFile.delete();
                errorMessage.append("\n正在尝试重新下载");
                reportProgress(0, errorMessage.toString());
                downloadMissionData(projectName, url, workerID, projectID, missionInfo);
            } else {
                reportProgress(0, errorMessage.toString());
                e.printStackTrace();
            }
            return;
        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String dataDir;
        try {
            dataDir = FileUtils.unzip(new File(saveZipPath), AppSettings.getInstance().getDataDir());
        } catch (IOException e) {
            reportProgress(0, "解压数据失败：" + e.toString() + "\nprojectID:" + projectID + " \nworkerID:" + workerID);
            e.printStackTrace();
            return;
        }
        reportProgress(80, "正在清理临时文件");
        new File(saveZipPath).delete();
        reportProgress(90, "正在生成工程信息文件");
        // The info file is created in the unpacked project folder under the name from
        // ReplicaHelper; writeMissionInfo then overwrites its content.
        File infoFile = new File(dataDir + "/" + ReplicaHelper.infoFileName);
        try {
            infoFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeMissionInfo(infoFile, projectID, missionInfo);

        // If a last project path is stored, the attachment folder next to that project file is
        // copied into the new project's attachment folder, but only when it has entries; a copy
        // error is printed and the download still reports success.
        String lastProjectPath = AppSettings.getInstance().getPreference(ReplicaHelper.lastProjectKey, "");
        if (!TextUtils.isEmpty(lastProjectPath)) {
            File lastfile = new File(lastProjectPath);
            String oldAttchmentDir = lastfile.getParentFile() + "/附件/";
            File oldAttchfile = new File(oldAttchmentDir);
            String[] attfiles = oldAttchfile.list();
            if (attfiles != null && attfiles.length > 0) {
                reportProgress(90, "正在拷贝附件到新工程中");
                File newAttchfile = new File(dataDir);
                try {
                    FileUtils.copyDirectory(oldAttchfile.getAbsolutePath(), newAttchfile.getAbsolutePath() + "/附件", null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        reportProgress(90, "工程名:" + new File(dataDir).getName());
        reportProgress(90, "工程路径%%" + new File(dataDir).getAbsolutePath());
        reportProgress(100, "下载成功");
    }

    /**
     * Uses the same download, retry and attachment-copy steps as downloadMissionData, for
     * scheme-based projects; writeSchemeInfo fills the info file with the scheme, scope, project
     * name and mission id.
     */
    private void downloadWorkerData(final String projectName, String url, String workerID, String projectID, String message, String schemeID, String schemeName, String scopeJson, String missionID) {
        String saveZipPath = cacheDownDir + "/" + projectName + ".zip";
        String dataServerUrl = "http://" + url + "/v1/download.do";
        FormBody formBody = new FormBody.Builder()
                .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                .add("worker_id", workerID)
                .build();
        Request dataRequest = new Request.Builder().url(dataServerUrl).post(formBody).addHeader("Accept-Encoding", "identity").addHeader("Connection", "close").build();
        reportProgress(80, "正在下载数据");
        File dirFile = new File(saveZipPath);
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            Response dataResponse = httpClient.newCall(dataRequest).execute();
            if (dataResponse == null || dataResponse.code() != HTTP_SUCCESS) {
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append("服务器：下载数据失败");
                errorMessage.append(" code：" + dataResponse.code());
                errorMessage.append(" \n地址：" + dataServerUrl);
                errorMessage.append("\nprojectID:" + projectID);
                errorMessage.append(" \nworkerID:" + workerID);
                if (retryCount < 3) {
                    retryCount++;
                    if (dirFile.exists())
                        dirFile.delete();
                    errorMessage.append("\n正在尝试重新下载");
                    reportProgress(0, errorMessage.toString());
                    downloadWorkerData(projectName, url, workerID, projectID, message, schemeID, schemeName, scopeJson, missionID);
                } else {
                    reportProgress(0, errorMessage.toString());
                }
                return;
            }
            byte[] buffer = new byte[1024 * 1024];
            is = dataResponse.body().byteStream();
            final long total = dataResponse.body().contentLength();
            long downLoadTotal = 0;
            int per = 0;
            fos = new FileOutputStream(dirFile);
            int count = 0;
            while ((count = is.read(buffer)) != -1) {
                // Here each chunk is written before its progress is computed; the reported
                // percentages are the same either way.
                fos.write(buffer, 0, count);
                downLoadTotal += count;
                long ps = downLoadTotal * 100 / total;
                int newper = (int) ps;
                if (newper != per) {
                    per = newper;
                    if (total != -1) {
                        reportProgress(80, "已下载：" + per + "%");
                    }
                }
            }
        } catch (IOException e) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("下载数据错误：" + e.toString());
            errorMessage.append(" \n地址：" + dataServerUrl);
            errorMessage.append("\nprojectID:" + projectID);
            errorMessage.append(" \nworkerID:" + workerID);
            if (retryCount < 3) {
                retryCount++;
                if (dirFile.exists())
                    dirFile.delete();
                errorMessage.append("\n正在尝试重新下载");
                reportProgress(0, errorMessage.toString());
                downloadWorkerData(projectName, url, workerID, projectID, message, schemeID, schemeName, scopeJson, missionID);
            } else {
                reportProgress(0, errorMessage.toString());
                e.printStackTrace();
            }
            return;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String dataDir;
        try {
            dataDir = FileUtils.unzip(new File(saveZipPath), AppSettings.getInstance().getDataDir());
        } catch (IOException e) {
            reportProgress(0, "解压数据失败：" + e.toString() + "\nprojectID:" + projectID + " \nworkerID:" + workerID);
            e.printStackTrace();
            return;
        }
        reportProgress(80, "正在清理临时文件");
        new File(saveZipPath).delete();
        reportProgress(90, "正在生成工程信息文件");
        File infoFile = new File(dataDir + "/" + ReplicaHelper.infoFileName);
        try {
            infoFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeSchemeInfo(infoFile, projectID, message, schemeID, schemeName, scopeJson, projectName, missionID);

        String lastProjectPath = AppSettings.getInstance().getPreference(ReplicaHelper.lastProjectKey, "");
        if (!TextUtils.isEmpty(lastProjectPath)) {
            File lastfile = new File(lastProjectPath);
            String oldAttchmentDir = lastfile.getParentFile() + "/附件/";
            File oldAttchfile = new File(oldAttchmentDir);
            String[] attfiles = oldAttchfile.list();
            if (attfiles != null && attfiles.length > 0) {
                reportProgress(90, "正在拷贝附件到新工程中");
                File newAttchfile = new File(dataDir);
                try {
                    FileUtils.copyDirectory(oldAttchfile.getAbsolutePath(), newAttchfile.getAbsolutePath() + "/附件", null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        reportProgress(90, "工程名:" + new File(dataDir).getName());
        reportProgress(90, "工程路径%%" + new File(dataDir).getAbsolutePath());
        reportProgress(100, "下载成功");

    }

    /**
     * 执行增量更新
     *
     * @param projectName  工程文件路径
     * @param url          数据服务器地址
     * @param type
     * @param guid
     * @param tables       表名集合（null表示全部）
     * @param syncSession
     * @param attchentUrl
     */
    public void runIncrementalUpload(String projectName, String url, String type, String guid, String tables, SyncSession syncSession, String attchentUrl) {
        // Steps run in a fixed order: prepare folders and the next zip name, generate the
        // increment database, zip it, split oversized packages and pack new attachments. Then the
        // data is uploaded, and attachments follow only if the data step succeeded or had nothing
        // to send.
        reportProgress(10, "正在初始化上传目录");
        // The upload folder is keyed by the project's folder name from FileUtils, while the
        // temporary increment database lives at dataZdbDir/guid/guid.zdb.
        String uplodProjectName = FileUtils.getProjectFolderName(projectName);
        String tempFilePath = dataZdbDir + "/" + guid + "/" + guid + ".zdb";

        List<String> newEditFileLists = new ArrayList<String>();
        List<String> updateEditFileLists = new ArrayList<String>();
        List<String> deleteEditFileLists = new ArrayList<String>();

        // An explicit list is semicolon-separated, so "PARCEL;ROAD" gives two tables; null or
        // empty means every table named in the registration table of the open project.
        String[] tableNames = null;
        if (tables != null && tables.length() != 0) {
            tableNames = tables.split(";");
        } else {
            tableNames = loadTableNames();
        }

        File updateDirFile = new File(dataUpZipDir + "/" + uplodProjectName + "/");
        if (!updateDirFile.exists()) {
            updateDirFile.mkdirs();
        }
        // The next index is the last plus one, zero-padded to zipIndexWidth; with a last index of
        // 7 and width 4 the new zip and list use 0008 and the previous list read later is 0007.
        // When no zip exists the previous list file is absent and readLines returns an empty list.
        int lastZipIndex = findLastZipIndex(uplodProjectName);
        String lastZipIndexStr = "" + lastZipIndex;
        String zipIndexStr = "" + (lastZipIndex + 1);
        while (zipIndexStr.length() < ReplicaHelper.zipIndexWidth) {
            zipIndexStr = "0" + zipIndexStr;
        }
        while (lastZipIndexStr.length() < ReplicaHelper.zipIndexWidth) {
            lastZipIndexStr = "0" + lastZipIndexStr;
        }
        final String zipPath = dataUpZipDir + "/" + uplodProjectName + "/" + ReplicaHelper.zipPrefix + zipIndexStr + ".zip";
        final String attachTxtPath = dataUpZipDir + "/" + uplodProjectName + "/" + ReplicaHelper.zipPrefix + zipIndexStr + ".txt";
        // Attachment packages from every project go into one shared folder under DataUpZip, not a
        // per-project folder.
        final String attachmentPath = dataUpZipDir + "/" + "附件/";
        File dirFile = new File(tempFilePath);
        // The empty database file and its folder are created before generation writes into this
        // path.
        if (!dirFile.exists()) {
            try {
                if (!dirFile.getParentFile().exists()) {
                    dirFile.getParentFile().mkdirs();
                }
                dirFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        reportProgress(30, "正在生成数据增量");

        mzReplicaConnection replicaConnection = null;
        // The connection is opened on the project, and cleanupRecords with no error items sets
        // RecordState to 0 in every chosen _M table before the increment is generated.
        replicaConnection = ReplicaUtils.openConnection(projectName, replicaConnection);
        cleanupRecords(null, tableNames);
        // A true result here leads to zipping and uploading the increment; false means there is
        // nothing to send.
        boolean noDiff = ReplicaUtils.generateIncremental(replicaConnection, tableNames, tempFilePath);
        RunLogger.log("adu生成完成");
        if (replicaConnection != null) {
            replicaConnection.close();
            replicaConnection.destroy();
            ReplicaUtils.closeConnection(null);
        }
        // If the generated database has no _A, _U or _D tables the result is forced to false, so
        // no data package is built or uploaded.
        List<String> replicaTables = listTableNames(tempFilePath);
        if (replicaTables.size() == 0)
            noDiff = false;
        // The registration table is added to the increment database before zipping so that it
        // travels inside the package.
        createDataRegTable(tempFilePath, replicaTables);
        if (noDiff) {
            // The whole guid folder is zipped here, before packAttachments copies attachment files
            // into that same folder, so the data zip holds no attachment files.
            FileUtils.zipDirectory(dirFile.getParent(), zipPath);
        } else {
            reportProgress(40, "没有需要生成的数据增量");
        }
        // Existing packages of 10 MB or more are split before new ones are added and counted.
        splitOversizedAttachments(attachmentPath);
        reportProgress(50, "正在生成附件上传包");
        final List<String> listAttachmentPath = collectAttachmentPaths(tempFilePath, projectName);
        List<String> attachmentSet = readLines(dataUpZipDir + "/" + uplodProjectName + "/" + ReplicaHelper.zipPrefix + lastZipIndexStr + ".txt");
        // Attachments referenced by the increment are compared with the previous list through
        // FileUtils.difference. The previous list is then written to the new list file, and
        // packAttachments appends to it, so each list carries every attachment packed so far.
        List<String> newAttachments = FileUtils.difference(listAttachmentPath, attachmentSet);
        RunLogger.log("本次要生成的附件数为：" + newAttachments.size());
        writeLines(attachmentSet, attachTxtPath, false);

        packAttachments(newAttachments, attachTxtPath, attachmentPath, uplodProjectName, tempFilePath, projectName);

        RunLogger.log("附件生成完成");
        boolean uploadSuccess;
        int attchmentCount = new File(attachmentPath).list().length;
        // With no attachment URL the legacy upload is used; otherwise the v1 upload runs, and it
        // sends attchentUrl as its project_id.
        if (noDiff) {
            if (attchentUrl == null) {
                uploadSuccess = uploadIncrementData(zipPath, url, type, guid, syncSession, projectName, tableNames);
            } else {
                uploadSuccess = uploadDataZip(zipPath, url, syncSession, projectName, tableNames, attchentUrl);
            }
        } else {
            uploadSuccess = true;
            callback.onProgress(100, "没有需要上传的数据增量,开始上传附件增量", null);
        }
        if (uploadSuccess) {
            // Called directly with 0 so the start of attachment upload is shown as progress rather
            // than routed to onError.
            callback.onProgress(0, "正在上传附件包", null);
            uploadAttachmentPackages(attachmentPath, syncSession);
        }
    }

    /**
     * Copies each listed attachment from the project file's folder into the same relative path
     * beside the increment database. It zips that attachment folder whenever the batch reaches
     * 2048 KB and once more for the rest. Each zip is named from the project folder with
     * underscores turned into "!", then the batch count and a UUID, so my_proj gives
     * my!proj_5_<uuid>.zip and the count stays the second underscore segment.
     */
    private void packAttachments(List<String> listAttachmentPath, String attachTxtPath, String attachPath, String uplodProjectName, String tempFilePath, String projectName) {
        List<String> nfiles = new ArrayList<String>();
        String proPath = new File(projectName).getParent();

        File file = new File(tempFilePath);
        File parFile = new File(file.getParent());

        File patchFile = new File(attachPath);
        if (!patchFile.exists())
            patchFile.mkdirs();
        long totalSize = 0;
        for (int i = 0; i < listAttachmentPath.size(); i++) {
            String path = listAttachmentPath.get(i);
            File nf = new File(proPath + "/" + path);
            File outf = new File(parFile.getAbsolutePath() + "/" + path);
            // A missing source file is skipped and not written to the list, so it is looked for
            // again on the next run; the size check still runs for that entry.
            if (nf.exists()) {
                FileUtils.copyFile(nf, outf, true);
                totalSize += outf.length() / 1024;
                nfiles.add(path);
            }
            if (totalSize >= 2 * 1024) {
                String uuid = UUID.randomUUID().toString();
                File nzip = new File(attachPath + "/" + uplodProjectName.replace("_", "!") + "_" + nfiles.size() + "_" + uuid + ".zip");
                FileUtils.zipFiles(new File(parFile.getAbsolutePath() + "/附件/").listFiles(), nzip, "");
                FileUtils.deleteFile(parFile.getAbsolutePath() + "/附件/");
                // Names of packed files are appended to the list only after their zip is written,
                // and the copied folder is deleted so the next batch starts empty.
                writeLines(nfiles, attachTxtPath, true);
                nfiles.clear();
                totalSize = 0;
            }

        }
        if (nfiles.size() > 0) {
            String uuid = UUID.randomUUID().toString();
            File nzip = new File(attachPath + "/" + uplodProjectName.replace("_", "!") + "_" + nfiles.size() + "_" + uuid + ".zip");
            FileUtils.zipDirectory(parFile.getAbsolutePath() + "/附件/", nzip.getAbsolutePath());

            FileUtils.deleteFile(parFile.getAbsolutePath() + "/附件/");

            writeLines(nfiles, attachTxtPath, true);
            nfiles.clear();
        }
    }

    /**
     * 上传数据增量
     *
     * @param zipPath
     * @param url
     * @param syncSession
     * @param projectName
     * @param tableNames
     * @param guid
     * @return
     */
    private boolean uploadDataZip(String zipPath, String url, SyncSession syncSession, String projectName, String[] tableNames, String guid) {
        // A CRC32 of the zip is sent with the upload; if the file cannot be read the value stays
        // 0.
        long crc = 0;
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(zipPath));
            CRC32 crc32 = new CRC32();
            byte[] buffer = new byte[1024];
            int count = 0;
            while ((count = is.read(buffer)) != -1) {
                crc32.update(buffer, 0, count);
            }
            is.close();
            crc = crc32.getValue();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), new File(zipPath));
        String resultString = "";
        // The v1 upload form carries the token, user id, the project id passed in as guid, the CRC
        // and the zip as the file part; it is rebuilt after a re-login because the token part is
        // fixed once built.
        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", LoginSet.userLogin.getLoginInfo().getToken())
                .addFormDataPart("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                .addFormDataPart("project_id", guid)
                .addFormDataPart("crc", crc + "")
                .addFormDataPart("file", "file", body)
                .build();
        String singleUrl = "http://" + url + "/v1/upload.do";
        Request singleRequest = new Request.Builder().url(singleUrl).post(formBody).build();
        try {
            Response singleResponse = httpClient.newCall(singleRequest).execute();

            if (singleResponse == null || singleResponse.code() != HTTP_SUCCESS) {
                reportProgress(0, "上传数据失败 code：" + singleResponse.code() + " \n地址：" + singleUrl);
                return false;
            }
            resultString = singleResponse.body().string();
            JSONObject retJson = new JSONObject(resultString);
            String resultCode = retJson.getString("code");
            // As in the project requests, code 106 triggers one re-login and resend; the empty
            // branch lets a successful resend fall through to reading workerID.
            if (!"100".equals(resultCode)) {
                if (resultCode.equals("106")) {
                    //token 失效 刷新token
                    LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
                    boolean relogged = LoginSet.userLogin.getPublicKeyNotOpenThread(loginInfo.getUser(), loginInfo.getPwd(), loginListener);
                    if (relogged) {
                        formBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("token", LoginSet.userLogin.getLoginInfo().getToken())
                                .addFormDataPart("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                                .addFormDataPart("project_id", guid)
                                .addFormDataPart("crc", crc + "")
                                .addFormDataPart("file", "file", body)
                                .build();
                        singleRequest = new Request.Builder().url(singleUrl).post(formBody).build();
                        singleResponse = httpClient.newCall(singleRequest).execute();
                        if (singleResponse == null || singleResponse.code() != HTTP_SUCCESS) {
                            reportProgress(0, "上传数据失败 code：" + singleResponse.code() + " \n地址：" + singleUrl);
                            return false;
                        }
                        resultString = singleResponse.body().string();
                        retJson = new JSONObject(resultString);
                        resultCode = retJson.getString("code");
                        if ("100".equals(resultCode)) {

                        } else {
                            StringBuilder errorMessage = new StringBuilder();
                            errorMessage.append("上传数据失败");
                            errorMessage.append(" json返回code：" + resultCode);
                            if (retJson.has("message")) {
                                errorMessage.append("  \nmessage：" + retJson.getString("message"));
                            }
                            errorMessage.append(" \n地址：" + singleUrl);
                            reportProgress(0, errorMessage.toString());
                            return false;
                        }
                    } else {
                        reportProgress(0, tokenErrorMessage);
                        return false;
                    }


                } else {
                    StringBuilder errorMessage = new StringBuilder();
                    errorMessage.append("上传数据失败");
                    errorMessage.append(" json返回code：" + resultCode);
                    if (retJson.has("message")) {
                        errorMessage.append("  \nmessage：" + retJson.getString("message"));
                    }
                    errorMessage.append(" \n地址：" + singleUrl);
                    reportProgress(0, errorMessage.toString());
                    return false;
                }

            }
            // The reply's workerID names the server-side import job that queryUploadProgress polls
            // every three seconds.
            JSONObject dataJson = retJson.getJSONObject("data");
            final String workerID = dataJson.getString("workerID");
            reportProgress(70, "数据增量已上传服务器，等待服务器处理上传结果  \nworkId:" + workerID);
            while (true) {
                reportProgress(70, "等待中");
                RunLogger.log("等待服务器处理上传结果");
                int taskState = queryUploadProgress(url, workerID);

                // On success every _M tracking row of the uploaded tables is deleted, and 100 is
                // sent straight to onProgress, so onSuccess is not called for this step.
                if (taskState == ReplicaHelper.STATUS_DONE) {
                    deleteTempRecords(tableNames);
                    callback.onProgress(100, "增量数据上传成功", null);
                    RunLogger.log("数据上传成功 包名" + zipPath);
                    return true;
                }
                // A null lastStateJson means the poll request itself failed and was already
                // reported, so only RecordState is reset. Otherwise data.detailMessage is parsed
                // as JSON. When partialSubmission is true its errorItems decide which _M rows
                // survive; when false every table is only reset.
                if (taskState == ReplicaHelper.STATUS_FAILED) {
                    if (lastStateJson == null) {
                        cleanupRecords(null, tableNames);
                    } else {
                        //处理部分上传失败
                        JSONObject dataJsonObject = new JSONObject(lastStateJson.getJSONObject("data").getString("detailMessage"));
                        boolean isPartializable = dataJsonObject.getBoolean("partialSubmission");
                        if (isPartializable) {
                            if (TextUtils.isEmpty(lastStateJson.getJSONObject("data").getString("detailMessage"))) {
                                cleanupRecords(null, tableNames);
                            } else {
                                String jsonString = lastStateJson.getJSONObject("data").getString("detailMessage");
                                // parseErrorItems returns null on malformed input, which sends
                                // cleanupRecords down the reset-only branch.
                                Map<String, List<String>> errorItems = parseErrorItems(jsonString);
                                cleanupRecords(errorItems, tableNames);
                            }
                            RunLogger.log(lastStateJson.toString());
                        } else {
                            cleanupRecords(null, tableNames);
                        }
                        String detailMsg = "";
                        if (lastStateJson.has("detailMessage")) {
                            detailMsg = detailMsg + "detailMessage：" + lastStateJson.getString("detailMessage");
                        }
                        if (lastStateJson.has("message")) {
                            detailMsg = detailMsg + "  message：" + lastStateJson.getString("message");
                        }
                        // The full server reply goes into the failure message.
                        reportProgress(0, "上传失败  workId：" + workerID + " \n服务器返回错误：" + lastStateJson);
                    }
                    return false;

                }
                Thread.sleep(3000);
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            reportProgress(0, "上传数据失败：" + e2.toString() + " \n地址：" + singleUrl);
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            reportProgress(0, "上传数据失败 解析json错误：" + e.toString() + " \njson:" + resultString);
            return false;
        } catch (InterruptedException e) {
            // An interrupt while waiting returns false without a message.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Legacy upload: the client version goes URL-encoded in the msg_body query parameter, and the
     * zip is the single file part named after the guid; OkHttp's MultipartBody builder uses
     * multipart/mixed when no type is set. Success is retCode "100", after which queryTaskState is
     * polled every three seconds with the same cleanup rules as uploadDataZip, except that
     * detailMessage is read from the top level of the reply.
     */
    private boolean uploadIncrementData(String zipPath, String url, String type, String guid, SyncSession syncSession, String projectName, String[] tableName) {
        String singleUrl = "http://" + url + "/dataSyncService/projectdata/upload/" + type + "/" + guid;
        JSONObject versionJson = new JSONObject();
        try {
            versionJson.put("version", this.version);
        } catch (JSONException e1) {
            reportProgress(0, "上传数据json错误：" + e1.toString());
            e1.printStackTrace();
            return false;
        }
        String szVersion = versionJson.toString();
        try {
            // An encoding failure leaves the URL without the version parameter, and the upload
            // still proceeds.
            singleUrl += "?msg_body=" + URLEncoder.encode(szVersion, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/x-zip-compressed"), new File(zipPath));
        MultipartBody formBody = new MultipartBody.Builder()
                .addFormDataPart("file", guid, body)
                .build();
        Request singleRequest = new Request.Builder().url(singleUrl).post(formBody).build();
        try {
            Response singleResponse = httpClient.newCall(singleRequest).execute();
            if (singleResponse == null || singleResponse.code() != HTTP_SUCCESS) {
                reportProgress(0, "上传数据失败 code：" + singleResponse.code() + " \n地址：" + singleUrl + " \nuuid:" + guid);
                return false;
            }
            InputStream is = singleResponse.body().byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder resultBuilder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                resultBuilder.append(line);
            }
            reader.close();
            is.close();
            JSONObject retJson = new JSONObject(resultBuilder.toString());
            String resultCode = retJson.getString("retCode");
            RunLogger.log("数据已上传服务器");
            if ("100".equals(resultCode)) {
                reportProgress(70, "数据增量已上传服务器，等待服务器处理上传结果");
                while (true) {
                    reportProgress(70, "等待中");
                    RunLogger.log("等待服务器处理上传结果");
                    int taskState = queryTaskState(url, type, guid);
                    if (taskState == ReplicaHelper.STATUS_DONE) {
                        deleteTempRecords(tableName);
                        callback.onProgress(100, "增量数据上传成功", null);
                        RunLogger.log("数据上传成功 包名" + zipPath);
                        return true;
                    }
                    if (taskState == ReplicaHelper.STATUS_FAILED) {
                        if (lastStateJson == null) {
                            cleanupRecords(null, tableName);
                        } else {
                            //处理部分上传失败
                            JSONObject dataJsonObject = new JSONObject(lastStateJson.getString("detailMessage"));
                            boolean isPartializable = dataJsonObject.getBoolean("partialSubmission");
                            if (isPartializable) {
                                if (TextUtils.isEmpty(lastStateJson.getString("detailMessage"))) {
                                    cleanupRecords(null, tableName);
                                } else {
                                    String jsonString = lastStateJson.getString("detailMessage");
                                    Map<String, List<String>> errorItems = parseErrorItems(jsonString);
                                    cleanupRecords(errorItems, tableName);
                                }
                                RunLogger.log(lastStateJson.toString());
                            } else {
                                cleanupRecords(null, tableName);
                            }
                            StringBuilder errorMessage = new StringBuilder();
                            errorMessage.append("上传失败");
                            String detailMsg = "";
                            if (lastStateJson.has("detailMessage")) {
                                detailMsg = detailMsg + "detailMessage：" + lastStateJson.getString("detailMessage");
                            }
                            if (lastStateJson.has("message")) {
                                detailMsg = detailMsg + "  message：" + lastStateJson.getString("message");
                            }
                            errorMessage.append(" 服务器返回错误：" + detailMsg);
                            errorMessage.append(" \nuuid:" + guid);
                            reportProgress(0, errorMessage.toString());
                        }
                        return false;
                    }
                    Thread.sleep(3000);
                }
            } else {
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append("上传数据失败");
                errorMessage.append(" json返回code：" + resultCode);
                if (retJson.has("message")) {
                    errorMessage.append("  message：" + retJson.getString("message"));
                }
                reportProgress(0, errorMessage.toString());
                return false;
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            reportProgress(0, "上传数据失败：" + e2.toString() + " 地址：" + singleUrl);
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            reportProgress(0, "上传数据失败：" + e.toString());
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adds the registration table to the increment database with one row per base table, putting
     * the same name in S_TABLEID and S_TABLENAME and leaving the other columns unset; names are
     * placed directly into the SQL text.
     */
    private void createDataRegTable(String replicaFilePath, List<String> replicaTables) {
        DbHelper dbHelper = new DbHelper(replicaFilePath);
        dbHelper.exec("CREATE TABLE [FL_SYS_DATAREG](OBJECTID INT64,I_GROUPNAME VARCHAR(50),I_VERSION INT64,S_TABLEID VARCHAR(50),S_TABLENAME VARCHAR(50),S_SERVICEID VARCHAR(50),S_CONNECTIONID VARCHAR(50),S_TABLEALIASNAME VARCHAR(50));");
        for (String tableName : replicaTables) {
            dbHelper.exec("INSERT INTO [FL_SYS_DATAREG] (S_TABLEID,S_TABLENAME) VALUES ('" + tableName + "','" + tableName + "')");
        }
        dbHelper.close();
    }

    /**
     * Reads every table name from the configured registration table through the shared
     * DataProvider. The array is built right after query returns, so it holds only rows delivered
     * to onRecordCursor by then; the plain-cursor callback adds nothing.
     */
    private String[] loadTableNames() {
        DataProvider dataProvider = ConfigManager.getInstance().getDataProvider();
        final List<String> tables = new ArrayList<String>();

        String sql = "select " + ReplicaHelper.tableNameColumn + " from " + ReplicaHelper.dataRegTable;
        dataProvider.query(new CursorCallback() {

            @Override
            public void onCursor(Cursor c) {

            }

            @Override
            public void onRecordCursor(UniNativeDBCursor uniCursor) {
                if (uniCursor.isEmpty())
                    return;
                while (uniCursor.moveToNext()) {
                    String tableName = uniCursor.getString(0);

                    tables.add(tableName);
                }
            }
        }, sql);

        String[] tableNames = new String[tables.size()];
        for (int i = 0; i < tables.size(); i++) {
            tableNames[i] = tables.get(i);
        }

        return tableNames;
    }

    /**
     * Legacy project-generation state by type and guid: C and unknown states give PENDING, N is
     * reported here and gives FAILED, Y gives DONE. It leaves lastStateJson alone, and a network
     * error is retried by recursion while retryCount is below 3, giving up to four attempts per
     * poll.
     */
    private int queryProjectState(String url, String type, String guid) {
        String getStateUrl = "http://" + url + "/dataSyncService/projectdata/getState/" + type + "/" + guid;
        FormBody formBody = new FormBody.Builder().build();
        Request request = new Request.Builder().url(getStateUrl).post(formBody).build();
        StringBuilder resultBuilder = new StringBuilder();
        try {
            Response response = httpClient.newCall(request).execute();
            if (response == null || response.code() != HTTP_SUCCESS) {
                reportProgress(0, "获取任务状态 code：" + response.code() + " \n地址：" + getStateUrl + " \nuuid：" + guid);
                return ReplicaHelper.STATUS_FAILED;
            }
            InputStream is = response.body().byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                resultBuilder.append(line);
            }
            reader.close();
            is.close();
            JSONObject resultJson = new JSONObject(resultBuilder.toString());
            String state = resultJson.getString("state");
            if (state.toUpperCase().equals("C")) {
                return ReplicaHelper.STATUS_PENDING;
            } else if (state.toUpperCase().equals("N")) {
                reportProgress(0, "获取任务失败： " + resultJson.toString() + " \n地址：" + getStateUrl + " \nuuid：" + guid);
                return ReplicaHelper.STATUS_FAILED;
            } else if (state.toUpperCase().equals("Y")) {
                return ReplicaHelper.STATUS_DONE;
            }
            return ReplicaHelper.STATUS_PENDING;
        } catch (IOException e) {
            if (retryCount < 3) {
                retryCount++;
                return queryProjectState(url, type, guid);
            }
            e.printStackTrace();
            reportProgress(0, "获取任务状态 " + e.toString() + " \n地址：" + getStateUrl + " \nuuid：" + guid);
            return ReplicaHelper.STATUS_FAILED;
        } catch (JSONException e) {
            e.printStackTrace();
            reportProgress(0, "获取任务状态返回json错误 " + e.toString() + " \njson:" + resultBuilder + " \n地址：" + getStateUrl + " \nuuid：" + guid);
            return ReplicaHelper.STATUS_FAILED;
        }
    }

    /**
     * v1 upload-state query by worker id. lastStateJson is cleared first and set to the whole
     * reply for N or Y, so uploadDataZip can read data.detailMessage from it. Code 106 logs in
     * again and asks once more, and after a successful second reply the state is read from that
     * reply.
     */
    private int queryUploadProgress(String url, String workID) {
        lastStateJson = null;
        String getStateUrl = "http://" + url + "/v1/get_progress.do";
        FormBody formBody = new FormBody.Builder()
                .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                .add("worker_id", workID)
                .build();
        Request request = new Request.Builder().url(getStateUrl).post(formBody).build();
        StringBuilder resultBuilder = new StringBuilder();
        try {
            Response response = httpClient.newCall(request).execute();
            if (response == null || response.code() != HTTP_SUCCESS) {
                reportProgress(0, "获取任务状态 code：" + response.code() + " \n地址：" + getStateUrl + "  \nworkId：" + workID);
                return ReplicaHelper.STATUS_FAILED;
            }
            resultBuilder.append(response.body().string());
            JSONObject resultJson = new JSONObject(resultBuilder.toString());
            String resultCode = resultJson.getString("code");

            if (!"100".equals(resultCode)) {
                if (resultCode.equals("106")) {
                    //token 失效 刷新token
                    LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
                    boolean relogged = LoginSet.userLogin.getPublicKeyNotOpenThread(loginInfo.getUser(), loginInfo.getPwd(), loginListener);
                    if (relogged) {
                        formBody = new FormBody.Builder()
                                .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                                .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                                .add("worker_id", workID)
                                .build();
                        request = new Request.Builder().url(getStateUrl).post(formBody).build();
                        response = this.httpClient.newCall(request).execute();
                        if (response == null || response.code() != HTTP_SUCCESS) {
                            reportProgress(0, "获取任务状态 code：" + response.code() + " \n地址：" + getStateUrl + "  \nworkId：" + workID);
                            return ReplicaHelper.STATUS_FAILED;
                        }
                        resultBuilder.delete(0, resultBuilder.length());
                        resultBuilder.append(response.body().string());

                        resultJson = new JSONObject(resultBuilder.toString());
                        resultCode = resultJson.getString("code");
                        if ("100".equals(resultCode)) {

                        } else {
                            StringBuilder errorMessage = new StringBuilder();
                            errorMessage.append("服务器：上传数据失败");
                            errorMessage.append("  \nworkId：" + workID);
                            errorMessage.append(" \njson返回code：" + resultJson.getString("code"));
                            if (resultJson.has("message")) {
                                errorMessage.append("  message：" + resultJson.getString("message"));
                            }
                            reportProgress(0, errorMessage.toString());
                            return ReplicaHelper.STATUS_FAILED;
                        }

                    }

                } else {
                    StringBuilder errorMessage = new StringBuilder();
                    errorMessage.append("服务器：上传数据失败 ");
                    errorMessage.append("  \nworkId：" + workID);
                    errorMessage.append("  \njson返回code：" + resultJson.getString("code"));
                    if (resultJson.has("message")) {
                        errorMessage.append("  message：" + resultJson.getString("message"));
                    }
                    reportProgress(0, errorMessage.toString());
                    return ReplicaHelper.STATUS_FAILED;
                }

            }

            // v1 replies hold the state inside data; lastStateJson gets its own fresh parse of the
            // body, separate from resultJson.
            JSONObject dataJson = resultJson.getJSONObject("data");
            String state = dataJson.getString("state");
            if (state.toUpperCase().equals("C")) {
                return ReplicaHelper.STATUS_PENDING;
            } else if (state.toUpperCase().equals("N")) {
                lastStateJson = new JSONObject(resultBuilder.toString());
                return ReplicaHelper.STATUS_FAILED;
            } else if (state.toUpperCase().equals("Y")) {
                lastStateJson = new JSONObject(resultBuilder.toString());
                return ReplicaHelper.STATUS_DONE;
            }
            return ReplicaHelper.STATUS_PENDING;
        } catch (IOException e) {
            e.printStackTrace();
            reportProgress(0, "获取任务状态错误 " + e.toString() + " \n地址：" + getStateUrl + "  \nworkId：" + workID);
            return ReplicaHelper.STATUS_FAILED;
        } catch (JSONException e) {
            e.printStackTrace();
            reportProgress(0, "获取任务状态返回json错误 " + e.toString() + " \njson:" + resultBuilder.toString() + " \n地址：" + getStateUrl + "  \nworkId：" + workID);
            return ReplicaHelper.STATUS_FAILED;
        }
    }

    /**
     * Turns a detailMessage string into a map from lowercase table name to the MZGUIDs of its
     * failed inserted, updated and deleted records. For example
     * {"errorItems":[{"tableName":"Parcel","insertrecord":[{"MZGUID":"g1"}],"deleterecord":[{"MZGUID":"g2"}]}]}
     * gives parcel → [g1, g2]. A table listed twice keeps only its last entry, and any JSON error
     * returns null.
     */
    public Map<String, List<String>> parseErrorItems(String jsonString) {
        try {
            Map<String, List<String>> map = new HashMap<String, List<String>>();
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray errorItems = jsonObject.getJSONArray("errorItems");
            for (int i = 0; i < errorItems.length(); i++) {
                List<String> mzguids = new ArrayList<String>();
                JSONObject item = errorItems.getJSONObject(i);
                String tableName = item.getString("tableName");
                if (item.has("insertrecord")) {
                    JSONArray insertRecords = item.getJSONArray("insertrecord");
                    mzguids.addAll(extractMzguids(insertRecords));
                }
                if (item.has("updaterecord")) {
                    JSONArray updateRecords = item.getJSONArray("updaterecord");
                    mzguids.addAll(extractMzguids(updateRecords));
                }
                if (item.has("deleterecord")) {
                    JSONArray deleteRecords = item.getJSONArray("deleterecord");
                    mzguids.addAll(extractMzguids(deleteRecords));
                }
                // Keys are lowercased because cleanupRecords looks them up with the lowercase form
                // of each uploaded table name.
                map.put(tableName.toLowerCase(), mzguids);
            }
            return map;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Collects the MZGUID of each record in order; a record without one throws, and
     * parseErrorItems turns that into a null result.
     */
    private List<String> extractMzguids(JSONArray records) throws JSONException {
        List<String> mzguids = new ArrayList<String>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            String mzguid = record.getString("MZGUID");
            mzguids.add(mzguid);
        }
        return mzguids;
    }


    /**
     * Works on the _M tracking table of each uploaded table. Without error items every table only
     * gets RecordState = 0 and keeps all rows. With error items, a table with failed records keeps
     * only those rows, reset to 0, and a table without failures loses all its rows; failures g1
     * and g2 in parcel delete every parcel_M row except those two.
     */
    private void cleanupRecords(Map<String, List<String>> errorItems, String[] tableNames) {
        DataProvider dataProvider = ConfigManager.getInstance().getDataProvider();
        if (errorItems != null) {
            for (String s : tableNames) {
                String name = s.toLowerCase();
                if (errorItems.containsKey(name)) {
                    String whereFlag = "";
                    List<String> mzguids = errorItems.get(name);
                    // Builds a comma-separated list of quoted ids, so g1 and g2 give 'g1','g2',
                    // with no comma after the last.
                    for (int j = 0; j < mzguids.size(); j++) {
                        if (j == (mzguids.size() - 1))
                            whereFlag += quoteLiteral(mzguids.get(j));
                        else
                            whereFlag += quoteLiteral(mzguids.get(j)) + ",";
                    }
                    String deleteSql = "delete from [" + name + "_M]  where MZGUID not in (" + whereFlag + ")";
                    dataProvider.execSql(deleteSql);
                    dataProvider.execSql("UPDATE [" + name + "_M] SET RecordState = 0");
                } else {
                    String deleteSql = "delete from [" + name + "_M]";
                    dataProvider.execSql(deleteSql);
                }
            }
        } else {
            for (String s : tableNames) {
                dataProvider.execSql("UPDATE [" + s + "_M] SET RecordState = 0");
            }
        }

    }

    /**
     * Wraps a value in single quotes and doubles any inner quote, so a'b becomes 'a''b' and stays
     * one SQL string literal.
     */
    private static String quoteLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Deletes all rows from each table's _M tracking table; called only after the server reports
     * the whole upload done.
     */
    private void deleteTempRecords(String[] tables) {
        DataProvider dataProvider = ConfigManager.getInstance().getDataProvider();
        for (String s : tables) {
            String sql = "delete from [" + s + "_M]";
            dataProvider.execSql(sql);
        }
    }

    /**
     * Uploads one attachment zip as the raw request body to the session URL, with a version and a
     * URL-encoded JSON param holding the token, the project id and the file hash. It returns an
     * empty string only on success and tokenErrorMessage when a re-login fails; otherwise it
     * returns an error text with the URL, and every exception becomes such a text.
     */
    private String uploadAttachment(String filepath, SyncSession syncSession) {
        JSONObject jsonbody = new JSONObject();
        File file = new File(filepath);
        try {
            jsonbody.put("token", syncSession.getToken());
            jsonbody.put("projectId", syncSession.getProjectId());
            JSONObject actionparam = new JSONObject();
            actionparam.put("fjHash", FileUtils.getFileHash(filepath));
            actionparam.put("version", "1001");
            jsonbody.put("actionParam", actionparam);
            JSONObject param = new JSONObject();
            param.put("version", "1001");
            jsonbody.put("projectParam", param);
            String szValue = jsonbody.toString();
            String szVersion = "1001";
            RequestBody body = RequestBody.create(MediaType.parse("application/x-zip"), file);
            String urlPath = String.format("%s?%s=%s&%s=%s", syncSession.getUrl(), "version", URLEncoder.encode(szVersion, "UTF-8"), "param", URLEncoder.encode(szValue, "UTF-8"));

            Request request = new Request.Builder().url(urlPath).post(body).build();
            Response response = null;

            response = this.httpClient.newCall(request).execute();

            if (response.code() != HTTP_SUCCESS) {
                return "错误信息:服务器code返回" + response.code() + "\n地址：" + syncSession.getUrl();
            }
            InputStream is = response.body().byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            is.close();
            String returnMessage = builder.toString();
            // The reply is plain text matched by substring in this order: a server-exception
            // phrase, a success phrase, then an invalid-token phrase; anything else is returned as
            // an error.
            if (returnMessage.contains("服务器异常")) {
                return "错误信息:服务器返回:" + builder.toString() + "\n地址：" + syncSession.getUrl();
            } else if(returnMessage.contains("上传成功")){
                RunLogger.log("附件上传成功");
                return "";
            }else if(returnMessage.contains("无效的token")) {
                        // On an invalid token the user is logged in again, the new token is stored
                        // in the session and the same file is sent again by recursion.
                        LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
                        boolean relogged = LoginSet.userLogin.getPublicKeyNotOpenThread(loginInfo.getUser(), loginInfo.getPwd(), loginListener);
                        if (relogged) {
                            syncSession.setToken(LoginSet.userLogin.getLoginInfo().getToken());
                            return uploadAttachment(filepath, syncSession);
                        } else {
                            return tokenErrorMessage;
                        }
                    }

            return "错误信息:服务器返回:" + returnMessage + "\n地址：" + syncSession.getUrl();
        } catch (JSONException e) {
            return "错误信息:" + e.toString() + "\n地址：" + syncSession.getUrl();
        } catch (UnsupportedEncodingException e) {
            return "错误信息:" + e.toString() + "\n地址：" + syncSession.getUrl();
        } catch (IOException e) {
            return "错误信息:" + e.toString() + "\n地址：" + syncSession.getUrl();
        } catch (Exception e) {
            return "错误信息:" + e.toString() + "\n地址：" + syncSession.getUrl();
        }

    }

    /**
     * Writes each string followed by a line separator, creating the file if needed; isAppend false
     * replaces the content, true adds to the end. Errors are printed, not returned.
     */
    private void writeLines(List<String> lines, String absolutePath, boolean isAppend) {
        File outFile = new File(absolutePath);
        BufferedWriter writer = null;
        try {
            if (!outFile.exists())
                outFile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile, isAppend)));
            for (String line : lines) {
                writer.write(line);
                writer.newLine();
            }
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the mission download record into the info file, replacing its content; an argument
     * that is not a MissionInfo leaves the file untouched.
     */
    private void writeMissionInfo(File zipPath, String projectID, Object missionInfo) {
        if (!(missionInfo instanceof MissionInfo))
            return;
        MissionInfo mission = (MissionInfo) missionInfo;
        JSONObject dataJsoon = new JSONObject();
        try {
            dataJsoon.put("下载模式", "选择任务下载");
            dataJsoon.put("project_id", projectID);
            dataJsoon.put("mission_id", mission.getMissionId());
            dataJsoon.put("scheme_id", mission.getSchemeId());
            dataJsoon.put("mission_name", mission.getMissionName());
            dataJsoon.put("create_time", mission.getCreateTime());
            dataJsoon.put("create_user", mission.getCreateUser());
            dataJsoon.put("is_upload", mission.isUpload());
            dataJsoon.put("is_download", mission.isDownload());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(zipPath, false)));
            writer.write(dataJsoon.toString());
            writer.flush();
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Call this before a transfer; several paths call the callback without a null check.
     */
    public void setCallback(TransferCallback callback) {
        this.callback = callback;
    }

    /**
     * Only uploadAttachmentPackages reads this flag, before each package, and it clears the flag
     * at its own start, so setting it before that call has no effect.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Re-login results feed tokenErrorMessage, which callers report after
     * getPublicKeyNotOpenThread returns false. A wrong user name or password also clears the
     * stored encrypted login data and the in-memory login info; any other code leaves the previous
     * message unchanged.
     */
    private LoginResultListener loginListener = new LoginResultListener() {
        @Override
        public void onLoginResult(int code, String msg) {
            if (code == LoginCAS.LOGIN_ERROR) {
                tokenErrorMessage = "token失效，自动登录失败：" + msg;
            }
            if (code == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                AppSettings.getInstance().setString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
                LoginSet.userLogin.setLoginInfo(null);
                tokenErrorMessage = "token失效，自动登录失败：服务器返回错误：用户名或密码错误";
            }
        }
    };
}
