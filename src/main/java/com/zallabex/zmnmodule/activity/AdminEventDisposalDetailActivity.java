/*
 * Shows one business event in a read-only form, with a panel for the event's disposal status,
 * description, person and time. When the event JSON's respond_status is "0", the user can pick one
 * of three status views, edit the description in an OpinionDialog, and submit through the cache's
 * handleEvent call. Otherwise the panel is read-only. The respondStatus field is the shared state:
 * bindRespondState sets it, setDisposalStatus changes it, and createDictionaryModel sends it.
 * Attachments listed under FILES in the "jsonData" extra are downloaded in a background task. The
 * ones that download are then written into the form as an ADJUNCT array, using the same storage
 * path from getFormStoragePath.
 */
package com.zallabex.zmnmodule.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorvetec.common.activity.FormActivity;
import com.lorvetec.common.form.AppBootstrap;
import com.lorvetec.common.core.manager.FormManager;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.JsonFormModel;
import com.lorvetec.common.form.cell.MediaItem;
import com.lorvetec.common.formview.view.MzFormView;
import com.lorvetec.common.widget.OpinionDialog;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.business.BusinessCheckManager;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.track.HttpCallback;
import com.zallabex.zmnmodule.track.ServerUrls;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;

import com.calvira.dradavo.common.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdminEventDisposalDetailActivity extends FormActivity implements View.OnClickListener {
    /**
     * Set to the activity itself in the constructor. It is used for resources, the loading dialog,
     * toasts and error dialogs.
     */
    public Context activityContext;
    private MzFormView formView2;
    private TextView noDisposalView;
    private TextView ignoreView;
    private TextView putOnRecordView;
    private TextView disposalDescView;
    private TextView disposalPersonView;
    private TextView disposalTimeView;
    /**
     * Holds the status string that decides which of the three status views is highlighted. It is
     * the value submitted by createDictionaryModel.
     */
    private String respondStatus;

    private BusinessContentBean businessContent;
    private String businessName;
    private TextView disposalButton;

    private OpinionDialog opinionDialog;
    /**
     * Created together with opinionDialog on the first open and kept with it.
     */
    private FormCell dialogConfig;

    public AdminEventDisposalDetailActivity() {
        this.activityContext = this;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_base_form);

        businessContent = getIntent().getParcelableExtra("BUSINESS_CONTENT");
        // Looks up the event's structure by its Bnusiness key. An unknown key leaves businessName
        // empty, so the title is blank and the upload messages read "上传  成功".
        BusinessStruct businessStruct = BusinessCheckManager.getInstance().getBusinessStructs().get(businessContent.getBnusinessKey());
        businessName = businessStruct == null ? "" : businessStruct.getName();
        setTitle(businessName);

        // initViews must run first, because bindRespondState and setDisposalStatus use the view
        // fields it fills.
        initViews();
        bindRespondState();
        loadAttachments();
        applyHeaderTheme();
    }

    private void initViews() {
        findViewById(R.id.rl_admin_event_disposal_status).setVisibility(View.VISIBLE);
        noDisposalView = (TextView) findViewById(R.id.tv_admin_event_detail_no_disposal);
        ignoreView = (TextView) findViewById(R.id.tv_admin_event_detail_ignore);
        putOnRecordView = (TextView) findViewById(R.id.tv_admin_event_detail_put_on_record);
        disposalDescView = (TextView) findViewById(R.id.tv_admin_event_detail_disposal_desc);
        disposalPersonView = (TextView) findViewById(R.id.tv_admin_event_detail_disposal_person);
        disposalTimeView = (TextView) findViewById(R.id.tv_admin_event_detail_time);
        formView2 = (MzFormView) findViewById(R.id.fv_form_view_form_activity);
        formView2.getForm().setEditable(false);
        disposalButton = (TextView) findViewById(R.id.tv_bottom_disposal_form_activity);
    }

    private void bindRespondState() {
        JSONObject json = JSON.parseObject(businessContent.getBnusinessJson());
        respondStatus = json.getString("respond_status");
        String respondContent = json.getString("respond_content");
        String respondUserName = json.getString("respond_user_name");
        String respondTime = json.getString("respond_time");

        // Only status "0" makes the panel editable. The click listeners, the description dialog
        // and the bottom submit button are wired only in this branch.
        if ("0".equalsIgnoreCase(respondStatus)) {
            findViewById(R.id.tv_bottom_button_base_form_activity).setVisibility(View.GONE);
            noDisposalView.setOnClickListener(this);
            ignoreView.setOnClickListener(this);
            putOnRecordView.setOnClickListener(this);
            disposalDescView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOpinionDialog();
                }
            });
            // In the editable case the person shown is the logged-in user's real name, not the
            // stored respond_user_name. With no user, the stored name stays.
            XhUser mUser = UserSession.getInstance().getUser();
            if (mUser != null) {
                respondUserName = mUser.getReal_name();
            }
            if (TextUtils.isEmpty(respondContent)) {
                disposalDescView.setHint("请填写处置说明");
            }
            // A missing time is shown as the current time from TimeUtils.getCurrentTime with
            // format code 6, the same call the submission uses.
            if (TextUtils.isEmpty(respondTime)) {
                respondTime = TimeUtils.getCurrentTime(6);
            }
            disposalButton.setVisibility(View.VISIBLE);
            disposalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createDictionaryModel();
                }
            });
        } else {
            // No listeners are set on the status views here, so the highlighted status stays
            // fixed.
            disposalDescView.setClickable(false);
            disposalButton.setVisibility(View.GONE);
        }
        // Runs in both branches. It highlights the status view for the stored status and writes
        // the same value back into respondStatus.
        setDisposalStatus(respondStatus);
        disposalDescView.setText(respondContent);
        disposalPersonView.setText(respondUserName);
        disposalTimeView.setText(respondTime);
    }

    private void applyHeaderTheme() {
        if (ServerUrls.configVersion == 2) {
            findViewById(R.id.tv_translucent_head_title).setBackgroundResource(R.drawable.shape_title_bg);
            findViewById(R.id.toolbar_activity_base).setBackgroundResource(R.drawable.shape_title_bg);
        }
    }

    /**
     * Returns without a task when the extra is empty, has no FILES key, or FILES is empty. Entries
     * with an empty file_url are skipped, so the task can still run with an empty URL list.
     */
    private void loadAttachments() {
        String jsonData = getIntent().getStringExtra("jsonData");
        if (TextUtils.isEmpty(jsonData)) {
            return;
        }
        JSONObject json = JSON.parseObject(jsonData);
        if (!json.containsKey("FILES")) {
            return;
        }
        JSONArray files = json.getJSONArray("FILES");
        if (files.size() == 0) {
            return;
        }
        final List<String> fileUrls = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            String fileUrl = ((JSONObject) files.get(i)).getString("file_url");
            if (!TextUtils.isEmpty(fileUrl)) {
                fileUrls.add(fileUrl);
            }
        }
        // Resolved on the calling thread before the task starts. Download targets and the
        // sourcePath values built later use the same lookup.
        final String formStoragePath = getFormStoragePath();

        new LoadingTask(this, "数据请求中...", new TaskCallback() {
            @Override
            public Object compute() throws Exception {
                List<String> result = new ArrayList<>();
                for (String url : fileUrls) {
                    // Each URL is downloaded on its own, and the ones that fail are dropped. For
                    // example, with three URLs where the second fails, the result holds the first
                    // and third.
                    boolean ok = ServiceLocator.getInstance().getCache().downloadFile(url, formStoragePath);
                    if (ok) {
                        result.add(url);
                    }
                }
                return result;
            }

            @Override
            public boolean onResult(Context context, Object param) throws Exception {
                List<String> files = (List<String>) param;
                // An empty or null result leaves the form untouched, so no ADJUNCT array is added.
                if (files != null && files.size() > 0) {
                    final FormModel formModel = buildAttachmentJson(files);
                    // setForm2 is posted to the form view's message queue, so it runs on the UI
                    // thread after the current work.
                    formView2.post(new Runnable() {
                        @Override
                        public void run() {
                            formView2.setForm2(formModel);
                        }
                    });
                }
                return false;
            }

            @Override
            public void onDismissed(Context context) throws Exception {

            }
        }).execute();
    }

    private void showOpinionDialog() {
        // The dialog is built once. Its constructor gets the description at first open, and every
        // show passes the current description text.
        if (opinionDialog == null) {
            opinionDialog = new OpinionDialog(this, -1, disposalDescView.getText().toString(), "处置说明");
            dialogConfig = new FormCell(0, 1, "", "", 0, "");
            opinionDialog.setScheme(dialogConfig, new OpinionDialog.OpinionListener() {
                @Override
                public void onSelected(String resultText, String resultValue) {
                    // Writing the choice back into disposalDescView is what makes it the
                    // description that createDictionaryModel submits.
                    disposalDescView.setText(resultText);
                }
            });
        }
        opinionDialog.show(disposalDescView, Gravity.BOTTOM, 0, 0, disposalDescView.getText().toString());
    }

    /**
     * Submits the disposal, despite the method name. It sends the token, the Bnusiness uid and
     * key, the current respondStatus, the description text, the current time and the user id. On
     * success it logs, shows a toast and closes the activity. On failure it shows the server error
     * and logs it, and the activity stays open so the user can submit again.
     */
    public void createDictionaryModel() {
        final LoadingDialog loadingDialog = new LoadingDialog(activityContext, "等待...", R.anim.frame);
        loadingDialog.show();

        String disposalDesc = disposalDescView.getText().toString();
        String timeString = TimeUtils.getCurrentTime(6);
        String token = UserSession.getInstance().getToken();
        String userId = UserSession.getInstance().getUser().getUser_id();

        ServiceLocator.getInstance().getCache().handleEvent(token, businessContent.getBnusinessUid(), businessContent.getBnusinessKey(), respondStatus, disposalDesc, timeString, userId, new HttpCallback() {
            @Override
            public void onActionResponse(String result) throws IOException {

            }

            @Override
            public void onResponse(String response, String action) {
                // The dialog is dismissed first in both callbacks, so it never stays up after a
                // reply.
                loadingDialog.dismiss();
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "上传 " + businessName + " 成功");
                DialogHelper.showLongToast(AdminEventDisposalDetailActivity.this.activityContext, "上传 " + businessName + " 成功");
                finish();
            }

            @Override
            public void onFailure(String errorMsg) {
                loadingDialog.dismiss();
                DialogHelper.showDefaultTitleMessage(AdminEventDisposalDetailActivity.this.activityContext, "上传 " + businessName + " 失败" + "，服务器返回错误：" + errorMsg);
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "事件处置上传失败，服务器返回错误：" + errorMsg);
            }
        });
    }

    /**
     * All three views are reset to white with text_color_3, then the chosen one gets the selector
     * background and color_btn_bg text. "1" picks put-on-record and "2" picks ignore. Any other
     * value, including null, picks no-disposal.
     */
    public void setDisposalStatus(String status) {
        this.respondStatus = status;
        int id;
        if ("1".equalsIgnoreCase(status)) {
            id = R.id.tv_admin_event_detail_put_on_record;
        } else if ("2".equalsIgnoreCase(status)) {
            id = R.id.tv_admin_event_detail_ignore;
        } else {
            id = R.id.tv_admin_event_detail_no_disposal;
        }
        // Despite the Id suffix, these hold resolved color values, not resource ids.
        int resourceColorId = activityContext.getResources().getColor(R.color.white);
        int textColorId = activityContext.getResources().getColor(R.color.text_color_3);
        noDisposalView.setBackgroundColor(resourceColorId);
        noDisposalView.setTextColor(textColorId);
        ignoreView.setBackgroundColor(resourceColorId);
        ignoreView.setTextColor(textColorId);
        putOnRecordView.setBackgroundColor(resourceColorId);
        putOnRecordView.setTextColor(textColorId);

        TextView selectedView = (TextView) findViewById(id);
        selectedView.setBackgroundResource(R.drawable.shape_event_detail_selector);
        selectedView.setTextColor(activityContext.getResources().getColor(R.color.color_btn_bg));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Reached only in the editable "0" state, the only case where this listener is registered.
        if (id == R.id.tv_admin_event_detail_no_disposal) {
            setDisposalStatus("0");
        } else if (id == R.id.tv_admin_event_detail_ignore) {
            setDisposalStatus("2");
        } else if (id == R.id.tv_admin_event_detail_put_on_record) {
            setDisposalStatus("1");
        }
    }

    /**
     * Re-parses the "jsonData" extra and replaces its ADJUNCT with one MediaItem per downloaded
     * URL. Type 2 is for .mp4, 3 for .wav, and 1 for everything else.
     */
    private FormModel buildAttachmentJson(List<String> fileUrls) {
        String storagePath = getFormStoragePath();
        JSONObject json = JSON.parseObject(getIntent().getStringExtra("jsonData"));
        JSONArray files = new JSONArray();
        try {
            for (String url : fileUrls) {
                MediaItem item = new MediaItem();
                if (url.endsWith("mp4")) {
                    item.setFileType(2);
                } else if (url.endsWith("wav")) {
                    item.setFileType(3);
                } else {
                    item.setFileType(1);
                }
                // The substring starts at the last slash and keeps it. For example, storage
                // "/sd/f" and URL ".../a/b.jpg" give "/sd/f//b.jpg".
                item.setSourcePath(storagePath + "/" + url.substring(url.lastIndexOf("/"), url.length()));
                // Relies on the MediaItem's string form being JSON that JSON.parse accepts.
                Object fileJson = JSON.parse(item.toString());
                files.add(fileJson);
            }
            json.put("ADJUNCT", files);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JsonFormModel(json.toJSONString());
    }

    private String getFormStoragePath() {
        String formId = getIntent().getStringExtra("formId");
        MzFormView.FormInfo formInfo = FormManager.getInstance().getFormInfo(formId);
        // An unknown formId gives a null FormInfo and moves on to the fallbacks below.
        String storagePath = formInfo == null ? "" : formInfo.getPath();
        // Fall back to the default path, then to the stored setting
        if (TextUtils.isEmpty(storagePath)) {
            storagePath = AppBootstrap.getInstance().getFormPath();
            if (TextUtils.isEmpty(storagePath)) {
                storagePath = AppSettings.getInstance().getPreference("", "");
            }
        }
        return storagePath;
    }
}
