/*
 * Uploads one business event: the event JSON may hold an ADJUNCT array of attachment entries, and
 * each entry is uploaded and marked with updateStatus 1 before the JSON itself is submitted.
 * uploadInBackground queues work on a single worker thread, which checks for a user id (logging in
 * first if it is empty) and then runs upload. upload walks the entries, counts processed ones in
 * an UploadProgress and calls finishUpload once counting allows. finishUpload drops entries whose
 * local file was missing, submits the JSON, and reports the outcome through updateStatus, which
 * saves the bean and notifies the status listener and the registered finish listeners.
 */
package com.zallabex.zmnmodule.utils.weight;

import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.obs.ObsConfig;
import com.calvira.dradavo.obs.ObsUploader;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.obs.services.model.PutObjectResult;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.login2.LoginManager;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.drawable.DateUtils;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.track.HttpCallback;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.util.EncodeUtil;
import com.zallabex.zmnmodule.util.PhoneUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件上传：处理事件 JSON 和附件的上传。
 * 使用单例模式管理状态和数据。
 */
public class TrackUploadService {

    /**
     * Created on first use by getInstance. The static updateStatus and the login callback reach
     * the current status listener through it.
     */
    private static TrackUploadService instance;
    /**
     * A single worker thread, created by the first construction, so queued events start their
     * synchronous work one at a time in submission order.
     */
    private static java.util.concurrent.ExecutorService executor;

    /**
     * Holds one listener; setStatusListener replaces the previous one. updateStatus and the
     * login-failure path read it.
     */
    private UploadStatusListener statusListener;  // 状态回调

    /**
     * Receives the status code passed to updateStatus ("1" success, "-1" failure) and a message;
     * the login-failure path also sends "-1".
     */
    public interface UploadStatusListener {
        void onStatusChanged(String status, String message);
    }

    /**
     * Static and shared by every caller. updateStatus calls each non-null entry after every status
     * update, whether success or failure.
     */
    public static ArrayList<UploadFinishListener> listeners = new ArrayList<>();

    public interface UploadFinishListener {
        void onFinished();
    }

    /**
     * Creates the executor only if none exists, so repeated construction keeps the same worker
     * thread.
     */
    private TrackUploadService() {
        if (executor == null) {
            executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        }
    }

    public static TrackUploadService getInstance() {
        if (instance == null) {
            instance = new TrackUploadService();
        }
        return instance;
    }

    /**
     * Marks the event failed (-1) with a fixed attachment message. The OBS-mode callback calls it
     * on every failed outcome, and it does not lead to finishUpload, so the JSON is not submitted
     * then.
     */
    private static void notifyFailure(BusinessContentBean businessContentBean) {
        updateStatus(businessContentBean, "-1", "附件上传失败,请稍后重试");
    }

    /**
     * Per-call counters. uploadCount counts entries that were already marked, newly uploaded, or
     * missing on disk. failedIndexes holds ADJUNCT positions of missing files in ascending order,
     * because the loop adds them as i grows. Example: with 3 entries, one already marked, one
     * missing and one uploaded, uploadCount is 3, which equals totalCount.
     */
    public class UploadProgress {
        public int uploadCount = 0; // 已处理的附件数量
        public int totalCount = 0;  // 总附件数
        public java.util.ArrayList<Integer> failedIndexes = new java.util.ArrayList<>(); // 文件不存在的附件索引

        /**
         * True only when every entry has been counted; an entry whose upload fails is not counted,
         * which keeps this false.
         */
        public boolean isComplete() {
            return uploadCount == totalCount;
        }
    }

    /**
     * 检查登录状态，并触发上传
     */
    private void checkLoginAndUpload(final BusinessContentBean businessContentBean) {


        //判断用户是否登陆
        if (android.text.TextUtils.isEmpty(UserSession.getInstance().getUser().getUser_id())) {
            // An empty user id means there is no session. A fresh LoginManager logs in, and its
            // callback resumes with upload on result 1. Any other result only notifies the status
            // listener with -1 and leaves the stored event unchanged.
            Log.i(PhoneUtil.label, "用户登录失败，请先登录！");
            //用户退出登录，重新登录
            LoginManager loginManager = new LoginManager();
            loginManager.setCallback(new LoginManager.LoginCallback() {
                @Override
                public void onLoginResult(int result, String msg) {
                    if (result == 1) {
                        //登录成功后继续提交
                        upload(businessContentBean);
                    } else {
                        // 注意：这里需要拿到当前的 statusListener
                        UploadStatusListener listener = TrackUploadService.getInstance().getStatusListener();
                        if (listener != null) {
                            listener.onStatusChanged("-1", "用户登录失败，请先登录！");
                        }
                    }
                    return;
                }

            });
            // The callback is set before login() so the result reaches it. The return stops the
            // direct upload, so the event is submitted only from the callback.
            loginManager.login();
            return;
        } else {
            //登陆成功继续提交
            upload(businessContentBean);

        }

    }


    /**
     * Runs on the caller's thread, which is the executor worker when reached through
     * uploadInBackground. A thrown exception, such as one from malformed JSON or a missing
     * sourcePath or fileType key, is caught at the end and becomes a -1 status carrying the
     * exception message.
     */
    public void upload(BusinessContentBean businessContentBean) {
        try {
            String userId = UserSession.getInstance().getUser().getUser_id();  // 当前用户ID
            Log.i("doService", "上传事件：" + businessContentBean.getBnusinessJson());
            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "上传事件：" + businessContentBean.getBnusinessJson());
            // Parsed once. Attachment marks are written back into this object and re-serialised
            // into the bean, so the bean's JSON always carries the latest updateStatus values.
            JSONObject bnusinessJsonObject = new JSONObject(businessContentBean.getBnusinessJson()); // 原始业务 JSON


            UploadProgress progress = new UploadProgress();
            String financeReportdata = "";   //附件信息

            // ===== 附件上传逻辑 =====
            if (bnusinessJsonObject.has("ADJUNCT")) {
                // ADJUNCT stores the array as a JSON string rather than a nested array, so it is
                // parsed a second time below.
                financeReportdata = bnusinessJsonObject.getString("ADJUNCT");
            } else {
                // 如果连附件字段都没有，直接走后续流程
                finishUpload(businessContentBean, progress);
                // With no ADJUNCT, progress is 0 of 0 and therefore complete, so finishUpload
                // reports success if the JSON sync succeeds.
                return;
            }
            JSONArray adjunctArray = new JSONArray(financeReportdata);  // 解析附件 JSON 数组
            progress.totalCount = adjunctArray.length();
            // Created once per call; only the OBS-mode branch uses it.
            ObsUploader uploader = new ObsUploader(ObsConfig.accessKey, ObsConfig.secretKey, ObsConfig.endpoint, ObsConfig.bucketName);
            Log.d("TAGT", "附件数量adjunctTotal:" + progress.totalCount);
            Date date = new Date();
            // nowDate uses the form yyyyMMdd and its first six characters give yyyyMM, so OBS keys
            // are grouped first by month and then by day.
            String nowDate = DateUtils.formatTime(date.getTime(), "yyyyMMdd");
            String dirDate = nowDate.substring(0, 6);
            Log.i("uploadData", "yyyyMM：" + dirDate);
            Log.i("uploadData", "yyyyMMdd：" + nowDate);

            // 遍历所有附件
            for (int i = 0; i < adjunctArray.length(); i++) {
                JSONObject obj = adjunctArray.getJSONObject(i);
                if (obj == null) {
                    // 空对象直接跳过
                    continue;
                } else {
                    // 跳过已上传的
                    if (obj.has("updateStatus") && obj.getInt("updateStatus") != 0) {
                        // A non-zero updateStatus means an earlier attempt already uploaded this
                        // entry. A retry skips the upload but still counts the entry toward
                        // completion.
                        progress.uploadCount++;
                        if (ObsConfig.debugMode && progress.isComplete()) {
                            finishUpload(businessContentBean, progress);
                        }
                        Log.d("TAGT", "附件上传成功，无须重复上传:" + progress.uploadCount);
                        continue;
                    }

                    // getString throws if sourcePath is absent; the outer catch then fails the
                    // whole event.
                    String path = obj.getString("sourcePath");
                    File file = new File(path);
                    // Only existing files are uploaded; missing ones are counted and queued for
                    // removal in finishUpload.
                    if (file.exists()) {
                        int type = obj.getInt("fileType");

                        // 非调试模式：按本地路径上传附件
                        if (!ObsConfig.debugMode) {
                            // A synchronous call. The returned string is Base64, and a decoded
                            // value of "0" means the server accepted the file.
                            String ret = ServiceLocator.getInstance().getCache().uploadAttachment(userId, businessContentBean.getBnusinessUid(), type + "", path, null);
                            String absuolutePath = ret;
                            // An empty result skips the entry without counting it, so isComplete
                            // stays false. The event then ends as -1 even if the JSON is accepted.
                            if (!TextUtils.isEmpty(absuolutePath) && absuolutePath.length() != 0) {
                                String successReturn = EncodeUtil.base64Decode(absuolutePath);
                                Log.d(PhoneUtil.label, "2222附件上传成功，返回结果：" + successReturn);
                                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "附件上传成功，返回结果：" + successReturn);
                                // On success the entry is marked and the bean is saved at once. A
                                // later failure in the same loop then cannot cause this file to be
                                // uploaded again on retry.
                                if ("0".equalsIgnoreCase(successReturn)) {
                                    // 标记为上传成功
                                    obj.put("updateStatus", 1);
                                    adjunctArray.put(i, obj);
                                    bnusinessJsonObject.put("ADJUNCT", adjunctArray.toString());
                                    businessContentBean.setBnusinessJson(bnusinessJsonObject.toString());
                                    // 持久化到数据库
                                    DatabaseManager.getInstance().getBusinessContentDao().saveOrUpdate(businessContentBean.getBnusinessUid(), businessContentBean);
                                    progress.uploadCount++;
                                    continue;
                                }
                            } else {
                                // 上传失败
                                Log.d(PhoneUtil.label, "附件上传失败，path=" + path);
                                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "附件上传失败，path=" + path);
                                continue;
                            }
                            // Reached when a non-empty result does not decode to "0"; the entry is
                            // likewise left uncounted.
                            continue;
                        }

                        // 调试模式：先上传到 OBS，再提交上传结果
                        File uploadFile = new File(path);
                        String fileName = "";
                        // fileType 1, 2 and 3 select the picture, voice and video folders. Any
                        // other type leaves the folder empty, so the object key is just the file
                        // name.
                        if (type == 1) {
                            fileName = ObsConfig.uploadPrefix + "/picture/original/" + dirDate + "/" + nowDate + "/";
                        } else if (type == 2) {
                            fileName = ObsConfig.uploadPrefix + "/voice/original/" + dirDate + "/" + nowDate + "/";
                        } else if (type == 3) {
                            fileName = ObsConfig.uploadPrefix + "/video/original/" + dirDate + "/" + nowDate + "/";
                        }

                        // Captures i for the callback, which runs after the loop has moved on.
                        final int index = i;
                        // 定义回调
                        HttpCallback callback = new HttpCallback() {
                            @Override
                            public void onResponse(String code, String data) {
                                // A null body becomes empty so the log line and the isEmpty check
                                // below work on it.
                                if (null == data) {
                                    data = "";
                                }
                                Log.d("onActionResponse", "onActionResponse返回结果：" + data + "    code:" + code);
                                if (code.equalsIgnoreCase("200")) {
                                    try {
                                        if (!TextUtils.isEmpty(data)) {
                                            JSONObject jsonObject = new JSONObject(data);
                                            if (jsonObject.has("status")) {
                                                // Concatenating with "" makes a numeric 1 and a
                                                // string "1" compare the same.
                                                if ((jsonObject.get("status") + "").equalsIgnoreCase("1")) {
                                                    Log.d(PhoneUtil.label, "" + progress.uploadCount + "=uploadAdjunctCount附件上传成功，返回结果：" + data);
                                                    RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "附件上传成功，返回结果：" + data);
                                                    // obj, adjunctArray and bnusinessJsonObject are
                                                    // shared with the loop and the other callbacks, so
                                                    // each save stores the current marks of all entries.
                                                    obj.put("updateStatus", 1);
                                                    adjunctArray.put(index, obj);
                                                    bnusinessJsonObject.put("ADJUNCT", adjunctArray.toString());
                                                    businessContentBean.setBnusinessJson(bnusinessJsonObject.toString());
                                                    DatabaseManager.getInstance().getBusinessContentDao().saveOrUpdate(businessContentBean.getBnusinessUid(), businessContentBean);
                                                    progress.uploadCount++;
                                                    // The callback that brings uploadCount up to
                                                    // totalCount triggers the final submit.
                                                    if (progress.isComplete()) {
                                                        finishUpload(businessContentBean, progress);
                                                    }
                                                    return;
                                                }
                                                // 服务返回的状态不为成功
                                                notifyFailure(businessContentBean);
                                                Log.d(PhoneUtil.label, "附件上传失败，path=" + path + "   服务返回信息 " + data);
                                                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "附件上传失败，path=" + path + "   服务返回信息 " + data);
                                                return;
                                            }
                                        }
                                        // 否则认为失败
                                        notifyFailure(businessContentBean);
                                        Log.d(PhoneUtil.label, "附件上传失败，path=" + path + "  服务返回信息 " + data);
                                        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "附件上传失败，path=" + path + "  服务返回信息 " + data);
                                    } catch (JSONException e) {
                                        notifyFailure(businessContentBean);
                                        e.printStackTrace();
                                    }
                                } else {
                                    notifyFailure(businessContentBean);
                                    Log.d(PhoneUtil.label, "附件上传失败，path=" + path + "  服务返回信息 " + data);
                                    RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "附件上传失败，path=" + path + "  服务返回信息 " + data);
                                }
                            }

                            @Override
                            public void onFailure(String msg) {
                                notifyFailure(businessContentBean);
                                Log.d(PhoneUtil.label, "附件上传失败，path=" + path + "  服务返回信息 " + msg);
                                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "附件上传失败，path=" + path + "  服务返回信息 " + msg);
                            }

                            @Override
                            public void onActionResponse(String uuid) throws IOException {
                            }
                        };
                        // 执行上传
                        PutObjectResult result = uploader.upload(ObsConfig.bucketName, fileName + uploadFile.getName(), uploadFile);
                        ServiceLocator.getInstance().getCache().addFileAttribute(userId, businessContentBean.getBnusinessUid(), type + "", result, callback);
                    } else {
                        // 文件不存在 → 记录失败
                        progress.failedIndexes.add(i);
                        Log.d("TAGT", "附件new File(sourcePath).exists():" + progress.uploadCount);
                        // Missing files count as processed so they do not block completion.
                        progress.uploadCount++;
                        if (ObsConfig.debugMode && progress.isComplete()) {
                            finishUpload(businessContentBean, progress);
                        }
                        continue;
                    }
                }
            }
            // ===== 附件全部处理完成，进行最终提交 =====
            if (!ObsConfig.debugMode || progress.totalCount == 0) {
                // In local-path mode every entry was handled synchronously, so the submit happens
                // here. In OBS mode it happens here only when ADJUNCT was empty; otherwise
                // completion is reached inside the loop or a callback.
                finishUpload(businessContentBean, progress);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The message passed on may be null if the exception carries none.
            updateStatus(businessContentBean, "-1", e.getMessage());
        }
    }

    /**
     * 上传事件 (在线程池中执行)
     *
     * @param businessContentBean 待上传的业务事件
     */
    public void uploadInBackground(final BusinessContentBean businessContentBean) {
        // Login check and upload run on the single worker. The OBS-mode callbacks may still finish
        // after the next queued event has started.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                //检查登录状态
                checkLoginAndUpload(businessContentBean);
            }
        });
    }

    /**
     * 更新数据库及通知 UI
     *
     * @param businessContentBean 当前业务对象
     * @param businessStatus      新的状态（1=成功，-1=失败）
     * @param msg                 消息文本
     */
    private static void updateStatus(BusinessContentBean businessContentBean, String businessStatus, String msg) {
        // Clears UPLOADINGDATA on every outcome, whether success or failure.
        AppSettings.getInstance().setString("UPLOADINGDATA", "");
        // 更新并持久化到数据库
        businessContentBean.getBusinessStatus().setFirst(businessStatus);
        businessContentBean.setUploadLoadStatus(businessContentBean.getBusinessStatus().toConfigString());
        DatabaseManager.getInstance().getBusinessContentDao().saveOrUpdate(businessContentBean.getBnusinessUid(), businessContentBean);
        // 通知UI更新
        TrackUploadService.UploadStatusListener listener = TrackUploadService.getInstance().getStatusListener();
        if (listener != null) {
            listener.onStatusChanged(businessStatus, msg);
        }

        //通知全部上传成功从数据库获取数据刷新界面
        if (listeners.size() > 0) {
            for (TrackUploadService.UploadFinishListener finishListener : listeners) {
                if (finishListener != null) {
                    finishListener.onFinished();
                }
            }
        }
    }

    /**
     * 提交事件 JSON 数据并更新上传状态
     */
    private void finishUpload(BusinessContentBean businessContentBean, UploadProgress progress) {
        // Captured before the asynchronous submit, so the callback reports the count as it stands
        // now. A false value means some entry was neither uploaded nor missing, and the event then
        // ends as -1 even when the sync succeeds.
        boolean allUploaded = progress.isComplete(); // 是否所有附件都已处理
        Log.d(PhoneUtil.label, "unloadAdjunctStatus:" + allUploaded + "  uid: " + businessContentBean.getBnusinessUid());
        Log.d(PhoneUtil.label, "附件adjunctTotal:" + progress.totalCount + "  ，uploadAdjunctCount: " + progress.uploadCount);

        // 移除文件不存在的附件
        if (progress.failedIndexes.size() > 0) {
            try {
                JSONObject json = new JSONObject(businessContentBean.getBnusinessJson());
                if (json.has("ADJUNCT")) {
                    String adjunctStr = json.getString("ADJUNCT");
                    JSONArray adjunctArray = new JSONArray(adjunctStr);
                    // Removing from the highest index down keeps the lower indexes valid. Example:
                    // failedIndexes [1, 3] on five entries removes 3 and then 1, leaving entries
                    // 0, 2 and 4. The length check skips any index beyond the array.
                    for (int i = progress.failedIndexes.size() - 1; i > -1; i--) {
                        int index = progress.failedIndexes.get(i);
                        if (adjunctArray.length() > index) {
                            adjunctArray.remove(index);
                        }
                    }
                    json.put("ADJUNCT", adjunctArray.toString());
                    // Only the in-memory bean changes here. updateStatus saves it when the outcome
                    // is reported.
                    businessContentBean.setBnusinessJson(json.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // ===== 提交正式 JSON =====
        int ret = ServiceLocator.getInstance().getCache().syncDataTable(businessContentBean.getBusinessStatus().getFourth(), businessContentBean.getBnusinessKey(), businessContentBean.getBnusinessJson(), businessContentBean.getBnusinessUid(), null, new HttpCallback() {
            @Override
            public void onResponse(java.lang.String status, java.lang.String msg) {
                // Only status "0" leads to updateStatus here, and the final status is then chosen
                // from allUploaded.
                if ("0".equalsIgnoreCase(status)) {
                    Log.d(PhoneUtil.label, "附件unloadAdjunctStatus2:" + allUploaded + "  uid2: " + businessContentBean.getBnusinessUid());
                    RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "unloadAdjunctStatus2:" + allUploaded + "  uid2: " + businessContentBean.getBnusinessUid());
                    String businessStatus;
                    if (allUploaded) {
                        businessStatus = "1";
                    } else {
                        businessStatus = "-1";
                    }
                    String businessMsg;
                    if (allUploaded) {
                        businessMsg = "上传成功";
                    } else {
                        businessMsg = "附件上传失败";
                    }
                    updateStatus(businessContentBean, businessStatus, businessMsg);
                    Log.d(PhoneUtil.label, "附件事件更新成功:" + status + ",----." + msg + ",businessStatus:" + businessStatus);
                    RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "事件更新成功:" + status + ",----." + msg);
                }
            }

            @Override
            public void onFailure(String msg) {
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "事件更新失败:" + msg);
                // A failed sync marks the event -1 with the callback's message, even when all
                // attachments were uploaded.
                updateStatus(businessContentBean, "-1", msg);
            }

            @Override
            public void onActionResponse(java.lang.String uuid) throws IOException {
            }
        });
        // This runs independently of the callback, so a 0 return reports the failure here at once.
        if (ret == 0) {
            updateStatus(businessContentBean, "-1", "文本上传失败");
        }
    }

    // 设置状态监听器
    public void setStatusListener(UploadStatusListener listener) {
        // Setting null is allowed; every reader checks for null before calling the listener.
        this.statusListener = listener;
    }

    public UploadStatusListener getStatusListener() {
        return statusListener;
    }

    //添加完成监听器
    public void addFinishListener(UploadFinishListener listener) {
        // contains uses equals, so registering the same listener object twice adds it only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

}
