/*
 * Lets the user type feedback, optionally with logs, and sends it off the UI thread. The button
 * click checks the input and the network, then starts a FeedbackUploadTask and closes the screen
 * at once. The task is built with the text and checkbox state read on the UI thread. In the
 * background it adds device and account details, writes them to a file and uploads. A text watcher
 * keeps the input free of "/" and no longer than 200 characters.
 */
package com.zallabex.zmnmodule.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.project.FeedbackMailer;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.error.upload.ErrorLogUploader;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;
import com.mzauthorization.AuthorizationInfoProvider;
import com.mzauthorization.AuthorizationManager;
import com.mzauthorization.model.AuthorizationInfo;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.sos.LogUploader;

import java.io.File;
import java.io.FileOutputStream;

public class XhSendEmailActivity extends BaseZHActivity {
    private EditText feedbackContent;
    private CheckBox uploadLogCheck;
    private Button uploadButton;

    /**
     * 检查网络是否不可用
     *
     * @return 网络不可用时返回 true
     */
    private boolean isNetworkDown() {
        // Only a result of 0 from getNetworkType counts as no network; any other value counts as
        // connected.
        if (FeedbackMailer.getNetworkType(this) == 0) {
            return true;
        }
        return false;
    }

    private void uploadFeedback() {
        // The checkbox and text are read here, on the UI thread, so the task never touches the
        // views. The 100 goes to doInBackground, which ignores its params.
        new FeedbackUploadTask(this, uploadLogCheck.isChecked(), feedbackContent.getText().toString()).execute(100);
    }

    /**
     * Builds the feedback text and appends authorization, wifi and saved phone details. It writes
     * the result as a file in the log directory, then uploads the logs, or that file alone when
     * the log box is clear.
     */
    class FeedbackUploadTask extends AsyncTask<Integer, Integer, Boolean> {
        private String feedbackText;
        private Context context;
        private boolean uploadLog;

        /**
         * Picks the text in this order: the full summary from buildFeedbackInfo when a session
         * user exists; else the content plus the login-info user; else the content plus the saved
         * login name; else the content alone. It runs on the caller's thread, before execute.
         */
        public FeedbackUploadTask(Context context, boolean uploadLog, String content) {
            super();
            this.context = context;
            this.uploadLog = uploadLog;
            if (UserSession.getInstance().getUser() != null) {
                this.feedbackText = buildFeedbackInfo(content);
            } else {
                if (null != LoginSet.userLogin && null != LoginSet.userLogin.getLoginInfo()) {
                    this.feedbackText = content + " 用户" + LoginSet.userLogin.getLoginInfo().getUser();
                } else {
                    String loginName = AppSettings.getInstance().getLoginName();
                    if (TextUtils.isEmpty(loginName)) {
                        this.feedbackText = content;

                    } else {
                        this.feedbackText = content + " 用户" + loginName;
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Used only when the log box is checked, at the end of doInBackground.
            LogUploader lg = new LogUploader();
            AuthorizationInfoProvider btm;
            btm = AuthorizationManager.getInstance().getInfoProvider();
            // 如果获取到null则手动创建一个，用于获取授权信息，这样可以避免闪退
            if (btm == null) {
                btm = new AuthorizationInfoProvider(XhSendEmailActivity.this);
            }

            // 本机授权信息、保存的授权信息和wifi信息
            AuthorizationInfo local = btm.getLocalInfo();
            AuthorizationInfo auth = btm.getSavedInfo();
            // Each part goes on its own line: local record, saved record, then wifi connection
            // info.
            String loginLogInfo = "本机信息:" + local.getData().toString();
            loginLogInfo += "\n保存信息:" + auth.getData().toString();
            WifiManager wifiMgr = (WifiManager) context.getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            loginLogInfo += "\nwifi状况:" + wifiInfo.toString();
            // region 追加手机号码到反馈意见中
            String phoneNumKey = "last_login_phone";
            SharedPreferences userInfo = XhSendEmailActivity.this.getSharedPreferences("user_info", Context.MODE_PRIVATE);
            // Gives an empty string when no phone was saved, so the text then ends with a bare
            // newline.
            String phone = userInfo.getString(phoneNumKey, "");
            // endregion
            feedbackText = feedbackText + "\n" + loginLogInfo + "\n" + phone;

            // The current-millis prefix gives each submission its own file name in the log
            // directory.
            String mbGetPath = System.currentTimeMillis() + "反馈内容.txt";
            String mbPath = AppSettings.getInstance().getBaseDir() + "/日志/" + mbGetPath;
            //把反馈信息写入日志目录
            try {
                File mbFile = new File(mbPath);
                // Any leftover file with the same name is removed first, so createNewFile below
                // can return true. The write happens only when it does.
                if (mbFile.exists()) {
                    mbFile.delete();
                }
                //写入内容
                if (!TextUtils.isEmpty(mbPath)) {
                    mbFile = new File(mbPath);
                    boolean mbCheck = mbFile.createNewFile();
                    if (mbCheck) {
                        FileOutputStream fos = new FileOutputStream(mbFile);
                        // getBytes uses the platform default charset.
                        byte bytes[] = feedbackText.getBytes();
                        fos.write(bytes, 0, bytes.length);
                        fos.close();
                    }
                }
            } catch (Exception e) {
                // A write failure is only printed. The method still goes on to the upload step.
                e.printStackTrace();
            }
            // With the log box clear only the feedback file goes, zipped as the log server takes it.
            if (!uploadLog) {
                AppSettings settings = AppSettings.getInstance();
                // The zip path is fixed and is not stamped by time. Because of &&, the upload runs
                // only when zip returns true, and the task's result is false otherwise.
                String zipPath = settings.getBaseDir() + "/反馈内容.zip";
                return FileUtils.zip(mbPath, zipPath) && new ErrorLogUploader().postLogFile(context.getString(R.string.mapzone_id),
                        context.getString(R.string.app_name), settings.getPreferenceString("user_phone_num"), new File(zipPath),
                        settings.getPreferenceString("token"), settings.getPreferenceString("user_id"),
                        settings.getPreferenceString("user_name"), "反馈内容.zip", "", context.getString(R.string.secondary_mapzone_id));
            }
            // The result comes only from the uploader. onPostExecute does nothing with it, so the
            // user sees no success or failure message.
            return lg.uploadErrorLog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressLint("ShowToast")
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    private void initView() {
        feedbackContent = (EditText) this.findViewById(R.id.xh_feed_back_content);
        uploadLogCheck = (CheckBox) this.findViewById(R.id.xh_feed_back_upload_log_check);
        uploadButton = (Button) this.findViewById(R.id.xh_feed_back_upload_btn);
        // SafeClickListener calls onClick_try, which is allowed to throw.
        uploadButton.setOnClickListener(new SafeClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                // 日志目录
                String logDir = Environment.getExternalStorageDirectory().getPath() + "/" + AppConfig.appName + "/日志/";
                File file = new File(logDir);
                // Traces: checked box with text "abc" passes, even with an empty log dir. Clear
                // box and blank text goes to the "fill in" toast. Checked box and blank text is
                // rejected only when the log dir is missing or has no files.
                if (uploadLogCheck.isChecked() || !TextUtils.isEmpty(feedbackContent.getText().toString().trim())) {
                    if (!file.exists() || (file.exists() && file.listFiles().length == 0)) {
                        if (uploadLogCheck.isChecked() && TextUtils.isEmpty(feedbackContent.getText().toString().trim())) {
                            Toast.makeText(context, "提交失败，没有可反馈的日志文件", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                } else {
                    Toast.makeText(context, "提交失败，请填写反馈内容", Toast.LENGTH_LONG).show();
                    return;
                }
                // Disabled to block repeat taps. It is enabled again only on the offline path,
                // since the other path closes the screen.
                uploadButton.setEnabled(false);
                if (isNetworkDown()) {
                    DialogHelper.getInstance();
                    DialogHelper.showDefaultTitleMessage(XhSendEmailActivity.this, "当前网络不可用,请您稍后再试！");
                    uploadButton.setEnabled(true);
                } else {
                    uploadFeedback();
                    // The activity closes right after execute. The task keeps running and holds
                    // the activity as its context.
                    finish();
                }
            }
        });
    }

    /**
     * 构建反馈信息
     * @param msg 反馈内容
     * @return 反馈信息
     */
    private String buildFeedbackInfo(String msg) {
        // Any exception while building the summary gives the raw message plus the exception's
        // message instead.
        try {
            String version = this.getResources().getString(com.zallabex.zmnmodule.R.string.app_version);
            String os_version = android.os.Build.VERSION.RELEASE; // Android系统版本号
            String phoneModel = android.os.Build.MODEL; // 手机型号
            String phoneManufactors = android.os.Build.BRAND;// 手机厂商
            int sdkVersion = android.os.Build.VERSION.SDK_INT;
            //用户可能空
            XhUser user = UserSession.getInstance().getUser();
            // These start empty for a null user. A getter that returns null is appended by
            // StringBuilder as the text "null".
            String userPhone = "", userName = "", org_name = "", user_department = "";
            if (null != user) {
                userPhone = user.getUser_phone_num();
                userName = user.getUserName();
                org_name = user.getOrg_name();
                user_department = user.getUser_department();
            }

            // Each field is written as "label:value; " followed by a newline, with the user's
            // message last.
            StringBuilder sb = new StringBuilder();
            sb.append("app版本:");
            sb.append(version);
            sb.append("; \n");
            sb.append("APP 账号:");
            sb.append(userPhone);
            sb.append("; \n");
            sb.append("姓名:");
            sb.append(userName);
            sb.append("; \n");
            sb.append("组织机构:");
            sb.append(org_name);
            sb.append("; \n");
            sb.append("单位名称:");
            sb.append(user_department);
            sb.append("; \n");
            sb.append("手机系统版本号:");
            sb.append(os_version);
            sb.append("; \n");
            sb.append("手机型号:");
            sb.append(phoneModel);
            sb.append("; \n");
            sb.append("手机厂商:");
            sb.append(phoneManufactors);
            sb.append("; \n");
            sb.append("Android sdk版本:");
            sb.append(sdkVersion);
            sb.append("; \n");
            sb.append("反馈意见:");
            sb.append(msg);
            sb.append("; \n");
            return sb.toString();
        } catch (Exception e) {
            return msg + ";\n" + e.getMessage();
        }
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        // The layout must be set before initView looks up its views.
        setContentView(com.zallabex.zmnmodule.R.layout.xm_feed_back);
        setTitle("问题反馈");
        reportMessage("问题反馈界面");
        initView();
        // This must come after initView, which assigns feedbackContent.
        feedbackContent.addTextChangedListener(contentWatcher);
    }

    // 文字输入监听器
    private TextWatcher contentWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // setText fires the watcher again. The second pass finds no "/", so the recursion
            // stops after one round.
            if (s.toString().contains("/")) {
                String text = s.toString().replace("/", "");
                feedbackContent.setText(text);
                Toast.makeText(XhSendEmailActivity.this, "暂时不支持特殊字符！", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // A 205-character paste keeps its first 200. The setText calls afterTextChanged again
            // with length 200, which passes.
            if (s.length() > 200) {
                feedbackContent.setText(s.toString().substring(0, 200));
                Toast.makeText(XhSendEmailActivity.this, "最多可输入200个文字", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected boolean isBackIntercepted() {
        return false;
    }
}
