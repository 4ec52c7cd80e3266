/*
 * Runs data download and upload between the app and a map-zone server, and reacts to their
 * results. startSync or startTask picks a flow by the ModeHolder mode. Mode 1 shows a plain
 * request dialog, mode 2 loads a data plan and then shows a region-tree dialog, and mode 3 opens a
 * download activity. The two ZoneTreeDialog variants build request forms from a region code split
 * into administrative levels, merged with extras from the SyncCallback listener. Results return
 * through the TransferCallback methods. onSuccess opens projects, backs up replaced data or
 * reports uploads, and onError sends the user to login. The methods share the task, context,
 * regionCode, extraParams and login-result fields, so context must be set before a dialog is
 * created, because each dialog takes the field's value at construction.
 */
package cn.dradavo.mapzone.project;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import app.transfer.DataTransferDialog;
import app.transfer.DownloadDialog;
import app.transfer.TransferCallback;
import app.transfer.ZoneTreeDialog;
import app.transfer.model.MissionInfo;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.DownLoadDataActivity;
import cn.dradavo.mapzone.activity.MapPropertyActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.datacheck.LoginHelper;
import cn.dradavo.mapzone.plan.DataPlanManager;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.base.widget.tree.RegionBean;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.mode.ModeHolder;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.view.DialogHelper;
import com.tornelor.utils.ReplicaHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理同步数据
 */
public class DataSyncManager implements TransferCallback {
    /**
     * Hooks for dialog display, parameter building, zone selection, completion and failure; every
     * use is null-checked, so with no listener each hook is skipped.
     */
    private SyncCallback listener;
    /**
     * Map returned by listener.beforeShowDialog; newParams copies it into every form it builds,
     * and while it is non-null startTask does not call show2 itself.
     */
    private Map<String, Object> extraParams;
    /**
     * Last code passed to newParams; handed back to the listener in onDownloadCompleted.
     */
    private String regionCode;
    /**
     * Set by setContext, startSync or uploadProgramme; dialogs created afterwards and the transfer
     * callbacks use whatever value it holds then.
     */
    private Context context;
    /**
     * Passed to every ZoneTreeDialog this class creates.
     */
    private String mapzoneId;

    /**
     * Only computes mapzoneId from the given context's resources; the context field stays unset
     * until setContext, startSync or uploadProgramme runs.
     */
    public DataSyncManager(Context context) {
        this.mapzoneId = getMapzoneId(context);
    }

    /**
     * 返回主分支ID，如果有副分支ID，返回主分支ID-副分支ID
     *
     * @param context
     * @return
     */
    public static String getMapzoneId(Context context) {
        String secMapzoneId = context.getResources().getString(R.string.secondary_mapzone_id);
        String mapzoneId = context.getResources().getString(R.string.mapzone_id);
        // With mapzone_id "A" and secondary_mapzone_id "B" the result is "A-B"; an empty secondary
        // id leaves just "A".
        if (!TextUtils.isEmpty(secMapzoneId)) {
            mapzoneId = mapzoneId + "-" + secMapzoneId;
        }
        return mapzoneId;

    }

    /**
     * Current dialog; replaced by startTask and uploadProgramme, created on demand by sendRequest
     * and sendFormData, and read by onSuccess for its zones.
     */
    private ZoneTreeDialog task;
    /**
     * Passed unchanged to beforeShowDialog and show2; no method in this class reassigns it.
     */
    private boolean retryFlag = false;
    /**
     * Optional veto checked first by the region-tree dialog's isSelectable; null means no extra
     * filtering.
     */
    private ItemFilter itemFilter;

    /**
     * Lets callers exclude tree items before the data plan's level check is applied.
     */
    public interface ItemFilter {
        /**
         * 返回false时，该RegionBean类的item不可选择
         *
         * @param regionBean
         * @return
         */
        boolean accept(RegionBean regionBean);
    }

    /**
     * true 可以下载 false 不能下载
     *
     * @param region
     * @return
     */
    public boolean canProceed(Context context, ZoneTreeDialog dialog, RegionBean region) {
        // The region-tree dialog's canDownload delegates here, so a subclass overriding this
        // method can block a region's download.
        return true;
    }

    private boolean isLoggedIn() {
        // Reads the shared login state in LoginSet, not state kept by this class.
        return LoginSet.userLogin.isLogin();
    }

    public SyncCallback getListener() {
        return listener;

    }

    /**
     * Semicolon-separated id list handed to the upload calls; uploadProgramme appends the
     * project's delete-file list after a ";".
     */
    private String selectedIds = null;

    public String getSelectedIds() {
        return selectedIds;
    }

    /**
     * Chooses the flow by ModeHolder mode; any mode other than 1, 2 or 3 does nothing.
     */
    public void startTask(Context activity) {
        RunLogger.log("");
        ModeHolder modeHolder = ModeHolder.getInstance();
        int mode = modeHolder.getMode();
        if (mode == 1) {
            // Mode 1 uses the plain dialog, which has no region tree.
            task = createSimpleTask();

            if (listener != null) {
                extraParams = null;
                // A non-null map means the dialog is not shown here; the map is kept so newParams
                // merges it into each request.
                extraParams = listener.beforeShowDialog(task, retryFlag);
                if (extraParams == null) {
                    task.show2(retryFlag);
                }
            } else {
                task.show2(retryFlag);
            }
        } else if (mode == 2) {

            // The tree dialog is built before the plan loads but shown only in the callback, so
            // isSelectable and addRootZone see the loaded plan.
            task = createTask();
            DataPlanManager.getInstance().loadPlan(new DataPlanManager.PlanListener() {
                @Override
                public void onPlanLoaded(List<String> err) {
                    // Only the first plan error is shown, and the dialog is still offered
                    // afterwards.
                    if (!err.isEmpty()) {
                        DialogHelper.getInstance().showSimpleMessage(context, AppConfig.appName, err.get(0));
                    }
                    if (listener != null) {
                        extraParams = null;
                        extraParams = listener.beforeShowDialog(task, retryFlag);
                        if (extraParams == null) {
                            task.show2(retryFlag);
                        }
                    } else {
                        task.show2(retryFlag);
                    }

                }
            });
        } else if (mode == 3) {
            // Refuses to start while another download dialog is showing.
            if (DownloadDialog.getInstance().isShowing()) {
                DialogHelper.getInstance().showTitledMessage(activity, cn.dradavo.mapzone.common2.AppConfig.appName, "已经有正在下载的数据，请等待数据下载完成后再下载新的数据");
                return;
            }
            // 下载数据前清空上次备份数据
            AppSettings.getInstance().setString(ReplicaHelper.KEY_BACKUP_PATH, "");
            // Created so that the later sendRequest, sendFormData and onSuccess calls have a task
            // to use.
            task = createSimpleTask();
            Intent intent = new Intent(activity, DownLoadDataActivity.class);
            ((Activity) activity).startActivityForResult((intent), 455);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void startSync(Context activity) {
        RunLogger.log("");
        // When not logged in, the login screen opens and the request is dropped; the user must
        // start the sync again.
        if (!isLoggedIn()) {
            LoginHelper.startLogin(activity);
            return;
        }
        context = activity;

        startTask(activity);
    }

    /**
     * 创建按行政区树选择的请求任务
     *
     * @return
     */
    private ZoneTreeDialog createTask() {
        // Region-tree variant; it captures the current context field, so setContext or startSync
        // must run first.
        return new ZoneTreeDialog(this, context, mapzoneId, ServerConfig.getBaseUrl(), ServerConfig.getServerAddress(), ModeHolder.getInstance().getServicePath()) {
            @Override
            public Map<String, Object> newParams(String regionCode) {
                // Extras are copied first, so the level keys and user ID written after them
                // overwrite any same-named extras.
                Map<String, Object> formData = new HashMap<>();
                if (extraParams != null) {
                    for (String key : extraParams.keySet()) {
                        formData.put(key, extraParams.get(key));
                    }
                }
                // Side effect: records the code so onSuccess can report it to the listener.
                DataSyncManager.this.regionCode = regionCode;
                String[] codes = splitRegionCodes(regionCode);

                // "-1" marks a missing level, so only levels present in the code are sent; for
                // "110101" the form gets 省 "11", 市 "1101" and 县 "110101".
                if (!codes[0].equals("-1")) {
                    formData.put("省", codes[0]);
                }
                if (!codes[1].equals("-1")) {
                    formData.put("市", codes[1]);
                }
                if (!codes[2].equals("-1")) {
                    formData.put("县", codes[2]);
                }
                if (!codes[3].equals("-1")) {
                    formData.put("乡", codes[3]);
                }
                if (!codes[4].equals("-1")) {
                    formData.put("村", codes[4]);
                }
                // Needs a logged-in LoginInfo, since the user ID is added to every form.
                formData.put("用户ID", LoginSet.userLogin.getLoginInfo().getUserID());

                if (listener != null) {
                    // The listener may edit formData in place before it is returned.
                    listener.onParamsCreated(regionCode, formData);
                }
                return formData;

            }


            /**
             * 创建服务器请求所需要的参数列表
             *
             * @param regionBean
             * @return
             * */
            @Override
            public Map<String, Object> buildParams(RegionBean regionBean) {
                String name = regionBean.getName();
                // The region's name is used as the region code; it is also sent as "code", and the
                // level is sent as a decimal string.
                Map<String, Object> formData = newParams(name);
                formData.put("code", name);
                formData.put("level", Integer.toString(regionBean.getLevel()));
                return formData;
            }

            @Override
            public boolean isSelectable(RegionBean item) {

                // A rejecting filter wins; otherwise the data plan decides by the item's level.
                if (itemFilter != null) {
                    if (!itemFilter.accept(item)) {
                        return false;
                    }
                }
                int level = item.getLevel();
                return DataPlanManager.getInstance().isLevelEnabled(level);
            }

            @Override
            public void queryChildren(RegionBean parent) {
                // Child regions are loaded by DataPlanManager from the parent's name and desc,
                // with this dialog passed as the receiver.
                DataPlanManager.getInstance().loadChildren(context, parent.getName(), parent.getDesc(), this);
            }

            @Override
            public List<RegionBean> addRootZone(List<RegionBean> list) {
                /** 服务中的topzoneID*/
                RegionBean region = DataPlanManager.getInstance().getTopZone();
                // Uses the plan's top zone when there is one; otherwise it builds a level-0 root
                // from the login's zqcode and zqInfo.
                if (region != null) {
                    list.add(new RegionBean(region.get_id(), region.getpId(), region.getName(), region.getDesc(), region.getLevel()));
                } else {
                    String zqcode = LoginSet.userLogin.getLoginInfo().getZqcode();
                    int code = 0;
                    try {
                        // A zqcode that is not an integer leaves the id at 0 after the stack trace
                        // is printed, and the root is still added.
                        code = Integer.parseInt(zqcode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    list.add(new RegionBean(code, 0L, zqcode,
                            LoginSet.userLogin.getLoginInfo().getZqInfo(), 0));
                }
                return list;
            }

            @Override
            public boolean canDownload(Context activity, RegionBean item) {
                // Delegates to the outer canProceed so a subclass can control downloads.
                return DataSyncManager.this.canProceed(activity, this, item);
            }

            @Override
            public boolean handleSelection(AlertDialog alertDialog, ZoneTreeDialog treeDlg, Map<String, Object> formData, String zones,
                                           Context activity) {
                if (listener != null) {
                    // Without a listener the selection is reported as not handled (false).
                    return listener.onZonesSelected(alertDialog, treeDlg, formData, zones, activity);
                }
                return false;
            }

            @Override
            public String toFileName(String name) {
                // File names are the region names unchanged.
                return name;
            }

        };
    }

    /**
     * 创建请求服务器任务
     *
     * @return
     */
    public ZoneTreeDialog createSimpleTask() {
        // Plain variant: its newParams and handleSelection match the tree variant, so a change to
        // one usually belongs in both, but it has no tree-specific overrides.
        return new ZoneTreeDialog(this, context, mapzoneId, ServerConfig.getBaseUrl(), ServerConfig.getServerAddress(), ModeHolder.getInstance().getServicePath()) {
            @Override
            public Map<String, Object> newParams(String regionCode) {
                Map<String, Object> formData = new HashMap<>();
                if (extraParams != null) {
                    for (String key : extraParams.keySet()) {
                        formData.put(key, extraParams.get(key));
                    }
                }
                DataSyncManager.this.regionCode = regionCode;
                String[] codes = splitRegionCodes(regionCode);

                if (!codes[0].equals("-1")) {
                    formData.put("省", codes[0]);
                }
                if (!codes[1].equals("-1")) {
                    formData.put("市", codes[1]);
                }
                if (!codes[2].equals("-1")) {
                    formData.put("县", codes[2]);
                }
                if (!codes[3].equals("-1")) {
                    formData.put("乡", codes[3]);
                }
                if (!codes[4].equals("-1")) {
                    formData.put("村", codes[4]);
                }
                formData.put("用户ID", LoginSet.userLogin.getLoginInfo().getUserID());

                if (listener != null) {
                    listener.onParamsCreated(regionCode, formData);
                }
                return formData;

            }

            @Override
            public boolean handleSelection(AlertDialog alertDialog, ZoneTreeDialog treeDlg, Map<String, Object> formData, String zones,
                                           Context activity) {
                if (listener != null) {
                    return listener.onZonesSelected(alertDialog, treeDlg, formData, zones, activity);
                }
                return false;
            }


            @Override
            public String toFileName(String name) {
                return name;
            }

        };
    }

    public void sendRequest(MissionInfo missionInfo) {
        // Creates the plain dialog on demand, so this works without startTask having run.
        if (task == null) {
            task = createSimpleTask();
        }
        // Downloads the mission by its id from serverAddress + "/" + contextPath, using the
        // current service path and context.
        task.getRequest().downloadWithListener(missionInfo.getMissionId(), ServerConfig.getServerAddress() + "/" + ServerConfig.contextPath, ModeHolder.getInstance().getServicePath(), context,
                missionInfo);
    }

    public void sendFormData(String dataType, String zoneCode, String from, String mission, String guid) {
        if (task == null) {
            task = createSimpleTask();
        }
        // Passes the key fields through unchanged to a key-based download at the same server base
        // path.
        task.getRequest().downloadByKeys(ServerConfig.getServerAddress() + "/" + ServerConfig.contextPath, context, dataType, zoneCode, from, mission,
                guid);
    }

    /**
     * Message filled by loginListener when automatic re-login fails; compute returns it as the
     * upload error.
     */
    private String loginError = "";

    /**
     * 上传计划夹内容
     *
     * @param programmeDir 路径
     */
    public void uploadProgramme(final String programmeDir, Context context, final ProgrammeFileBean itemBeans) {
        RunLogger.log("");
        if (!isLoggedIn()) {
            LoginHelper.startLogin(context);
            return;
        }
        this.context = context;

        this.task = createSimpleTask();
        String deleteFileList = ConfigManager.getInstance().getProjectConfig().getDeleteFileList();
        // Files listed for deletion by the project config go to the server with the selected ids,
        // separated by ";".
        if (!TextUtils.isEmpty(deleteFileList)) {
            selectedIds = selectedIds + ";" + deleteFileList;
        }

        if (ModeHolder.getInstance().getMode() == 3) {
            // compute returns null when the upload may proceed or an error message string
            // otherwise; onResult acts on that value.
            new LoadingTask(context, "正在检查上传权限", new TaskCallback() {
                @Override
                public Object compute() {
                    // Resets the last login result so an error from an earlier attempt cannot
                    // trigger the login redirect in onResult.
                    loginResultCode = 1;
                    //验证计划夹
                    if (itemBeans == null) {
                        // A missing programme file is reported before any network call.
                        return "数据目录下没有" + ReplicaHelper.PROGRAMME_FILE_NAME + "文件无法上传";
                    }
                    // One-hour connect, read and write timeouts.
                    OkHttpClient okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(3600, TimeUnit.SECONDS)
                            .readTimeout(3600, TimeUnit.SECONDS)
                            .writeTimeout(3600, TimeUnit.SECONDS)
                            .build();

                    String url = "http://" + ServerConfig.getServerAddress() + "/" + ServerConfig.contextPath
                            + "/v1/mission_info.do";
                    FormBody formBody = new FormBody.Builder()
                            .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                            .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                            .add("mission_id", itemBeans.getMissionID())
                            .build();


                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody)
                            .build();

                    try {
                        Response response = okHttpClient.newCall(request).execute();
                        // A non-200 status skips to the error message in the else branch.
                        if (response != null && response.code() == 200) {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            String code = jsonObject.getString("code");
                            // "100" passes; "106" triggers one re-login and a single retry; any
                            // other code returns the server's message.
                            if (!"100".equals(code)) {
                                if (!code.equals("106")) {
                                    return "服务器：获取任务详情失败：code：" + code + " 地址：" + url +
                                            " message：" + jsonObject.getString("message");
                                }
                                // 重新登录后重试
                                String user, pwd;
                                LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
                                user = loginInfo.getUser();
                                pwd = loginInfo.getPwd();
                                // False means the re-login failed; loginListener fills in
                                // loginError on its failure results.
                                if (!LoginSet.userLogin.getPublicKeyNotOpenThread(user, pwd, loginListener)) {
                                    return loginError;
                                }
                                // The request is rebuilt so the token read after re-login is sent.
                                request = new Request.Builder()
                                        .url(url)
                                        .post(new FormBody.Builder()
                                                .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                                                .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                                                .add("mission_id", itemBeans.getMissionID())
                                                .build())
                                        .build();
                                response = okHttpClient.newCall(request).execute();
                                if (response != null && response.code() == 200) {
                                    jsonObject = new JSONObject(response.body().string());
                                    code = jsonObject.getString("code");
                                    if (!"100".equals(code)) {
                                        return "服务器：获取任务详情失败：code：" + code + " 地址：" + url +
                                                " message：" + jsonObject.getString("message");
                                    }
                                } else {
                                    return "检查上传权限失败 code：" + response.code() + " 地址：" + url;
                                }

                            }
                            JSONObject data = jsonObject.getJSONObject("data");
                            // A missing enableUpload counts as allowed; only the value 0 blocks
                            // the upload.
                            int enableUpload = 1;
                            if (data.has("enableUpload")) {
                                enableUpload = data.getInt("enableUpload");
                            }
                            if (enableUpload == 0) {
                                return "当前用户不允许上传数据";
                            }
                        } else {
                            return "检查上传权限失败 code：" + response.code() + " 地址：" + url;
                        }
                    } catch (IOException e) {
                        // Network and JSON failures are turned into messages for onResult, not
                        // thrown.
                        return "检查上传权限失败 ：" + e.toString() + " 地址：" + url;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "解析任务详情json信息失败 ：" + e.toString() + " 地址：" + url;
                    }
                    return null;
                }

                @Override
                public boolean onResult(Context context, Object result) {
                    if (result == null) {
                        // The storage path must be set before uploadAttachment runs.
                        task.setStoragePath(ServerConfig.getServerAddress() + "/" + ServerConfig.contextPath);
                        task.uploadAttachment(programmeDir, selectedIds, itemBeans.getProjectId(), null);
                    } else {
                        String errorMessage = (String) result;
                        DialogHelper.getInstance().showCancelableMessage(context,
                                AppConfig.appName, errorMessage, true, new DialogHelper.SafeClickListener() {
                                    @Override
                                    public void onClickListener_try(View v, Dialog alert) {
                                        alert.dismiss();
                                        // Only a user/password failure during re-login, with login
                                        // verification turned on, sends the user to the login
                                        // screen after the message.
                                        if (loginResultCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD && APPConfiguration.MainPager.isLoginVerification) {
                                            LoginHelper.getInstance().startLoginActivity(context, false);
                                        }
                                    }
                                });
                    }
                    return false;
                }

                @Override
                public void onDismissed(Context context) {

                }
            }).execute();

        } else {
            // Non-mode-3 upload, with no permission check.
            task.uploadAdjunct(programmeDir, selectedIds);
        }
    }

    /**
     * Last result reported by loginListener; starts at 1 and is reset to 1 by each mode-3
     * permission check.
     */
    private int loginResultCode = 1;

    /**
     * Records every login result and turns the two failure codes into loginError.
     */
    private LoginResultListener loginListener = new LoginResultListener() {
        @Override
        public void onLoginResult(int success, String errorMsg) {
            loginResultCode = success;
            if (success == LoginCAS.LOGIN_ERROR) {
                loginError = "token失效，自动登录失败：" + errorMsg;
            }
            if (success == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                // 清除保存的登录信息
                AppSettings.getInstance().setString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
                // A password failure also clears the saved encrypted login and the in-memory login
                // info.
                LoginSet.userLogin.setLoginInfo(null);
                loginError = "token失效，自动登录失败：" + errorMsg;
            }
        }
    };

    /*
     * 请求数据完成回调函数
     */
    @Override
    public void onSuccess(String datasetName, Object params) {
        File file = new File(datasetName);
        if (file.exists()) {
            if (listener != null) {
                // The listener can take over by returning true; otherwise the downloaded file is
                // opened as a project.
                if (listener.onDownloadCompleted(regionCode, task.getZones(), context)) {
                    return;
                }
            }

            String projectMaz = file.getAbsolutePath();
            RunLogger.log("打开工程");
            ProjectOpener2.openProjectAsync(context, projectMaz, 0);
        } else if (datasetName.equals("增量数据上传成功")) {
            if (listener != null) {
                listener.onUploadCompleted(context);
            }
        } else if (datasetName.contains("下载成功")) {
            // 下载数据成功后，判断备份数据
            String delete_path = AppSettings.getInstance().getPreference(ReplicaHelper.KEY_BACKUP_PATH, "");
            // The backup path is read and cleared at once, so it applies to this one download
            // only.
            AppSettings.getInstance().setString(ReplicaHelper.KEY_BACKUP_PATH, "");
            if (!TextUtils.isEmpty(delete_path)) {
                String importDir = new File(AppSettings.getInstance().getImportDir()).getName();
                // When the backup folder has the same name as the current import directory, the
                // map is prepared for switching before its files are moved.
                if (new File(delete_path).getName().equals(importDir)) {
                    ProjectOpener2.prepareSwitch(context,
                            MapzoneApplication.getInstance().getMapControl());
                }

                new LoadingTask(context, "备份更新前的数据中", new TaskCallback() {
                    @Override
                    public Object compute() {
                        // The backup path's parent folder is copied to
                        // baseDir/beforeUpdataFile/<folder name>/ and then deleted; an IOException
                        // is only printed and the flow goes on.
                        File fromLayerBeforeUpdate = new File(delete_path).getParentFile();
                        try {
                            FileUtils.copyDirectory(fromLayerBeforeUpdate.getAbsolutePath(),
                                    AppSettings.getInstance().getBaseDir() + "/beforeUpdataFile/" + fromLayerBeforeUpdate.getName() + "/", null);
                            FileUtils.deleteFile(fromLayerBeforeUpdate.getAbsolutePath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public boolean onResult(Context context, Object result) {
                        return false;
                    }

                    @Override
                    public void onDismissed(Context context) {

                        // Runs once the backup finishes: it refreshes the project list, notifies
                        // the listener and opens the downloaded project.
                        Activity currentActivity = MapzoneApplication.getInstance().getCurrentActivity();
                        if (currentActivity instanceof MapPropertyActivity) {
                            ((MapPropertyActivity) currentActivity).reloadProjectList();
                        }

                        if (listener != null) {
                            listener.onDownloadCompleted(regionCode, task.getZones(), context);
                        }
                        // For "msg%%path" this yields "path"; the text must contain "%%" or
                        // indexing the split fails.
                        String pro = datasetName.split("%%")[1];
                        RunLogger.log("resultCancel");
                        ProjectOpener2.openProjectAsync(MapzoneApplication.getInstance().getCurrentActivity(), pro, 0);

                    }
                }).execute();
            } else {
                // With no backup path, the same refresh, notify and open steps run immediately.
                Activity currentActivity = MapzoneApplication.getInstance().getCurrentActivity();
                if (currentActivity instanceof MapPropertyActivity) {
                    ((MapPropertyActivity) currentActivity).reloadProjectList();
                }
                if (listener != null) {
                    listener.onDownloadCompleted(regionCode, task.getZones(), context);
                }

                String pro = datasetName.split("%%")[1];
                RunLogger.log("TextUtils.isEmpty(delete_path)");
                ProjectOpener2.openProjectAsync(MapzoneApplication.getInstance().getCurrentActivity(), pro, 0);
            }
        } else {
            if (listener != null) {
                // Every unmatched result is reported as a failed transfer.
                listener.onTransferFailed(context);
            }
        }
    }

    /**
     * Breaks a code into its nested prefixes by length, with "-1" for missing levels: "110101001"
     * (9 chars) gives "11", "1101", "110101", "110101001". Codes of length 5, 7, 8, 10, 11 or over
     * 12 leave all five as "-1".
     */
    private String[] splitRegionCodes(String regionCode) {
        RunLogger.log("");
        String[] codes = {"-1", "-1", "-1", "-1", "-1"};
        if (regionCode.length() <= 2) {
            codes[0] = regionCode.substring(0, 2);
        } else if (regionCode.length() <= 4) {
            codes[0] = regionCode.substring(0, 2);
            codes[1] = regionCode.substring(0, 4);
        } else if (regionCode.length() == 6) {
            codes[0] = regionCode.substring(0, 2);
            codes[1] = regionCode.substring(0, 4);
            codes[2] = regionCode.substring(0, 6);
        } else if (regionCode.length() == 9) {
            codes[0] = regionCode.substring(0, 2);
            codes[1] = regionCode.substring(0, 4);
            codes[2] = regionCode.substring(0, 6);
            codes[3] = regionCode;
        } else if (regionCode.length() == 12) {
            codes[0] = regionCode.substring(0, 2);
            codes[1] = regionCode.substring(0, 4);
            codes[2] = regionCode.substring(0, 6);
            codes[3] = regionCode.substring(0, 9);
            codes[4] = regionCode;
        }
        return codes;
    }

    public void startSyncPage(Activity activity) {
        // Builds a transfer dialog bound to this callback and the app's base directory.
        DataTransferDialog dialog = new DataTransferDialog(this, AppSettings.getInstance().getBaseDir());
    }

    @Override
    public void onProgress(int progress, String string, Object params) {
    }

    @Override
    public void onError(String error, Object params) {
        // Only a String params equal to the user/password error message, with login verification
        // on, opens the login screen; other errors are ignored.
        if (params instanceof String) {
            // 用户名或密码错误时跳转到登录界面
            if (((String) params).equals("用户名或密码错误") && APPConfiguration.MainPager.isLoginVerification) {
                LoginHelper.getInstance().startLoginActivity(context, false);
            }
        }
    }

}
