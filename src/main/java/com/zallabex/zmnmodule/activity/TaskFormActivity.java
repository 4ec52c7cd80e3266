/*
 * Shows one task record for viewing and editing, then submits its text to a task server and
 * uploads its local attachment files. On start, loadTaskData reloads the record from the local
 * database and stamps the device position, and initView binds the record to the screen. Edits to
 * the description are written back to the database at once. Submitting runs uploadTaskText and,
 * only when that succeeds and attachments exist, uploadAttachments, both on AsyncTask's serial
 * executor. The record's dataType tracks progress: it is set to "3" on each edit or submit and to
 * "2" after a full upload, which blocks repeat submits. Failures reach the UI through handler
 * message 1, which also clears the submitting flag.
 */
package com.zallabex.zmnmodule.activity;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.bean.TaskSimpleBean;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.track.ServerUrls;
import com.zallabex.zmnmodule.utils.weight.CustomAdjunctView;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;
import com.zallabex.zmnmodule.utils.weight.NetworkUtils;

import app.geometry.GeoPoint;

import main.java.com.mz_map_adjunct.AdjunctItem;
import main.java.com.mz_map_adjunct.AdjunctManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TaskFormActivity extends BaseZHActivity {

    /**
     * Record shown and submitted. loadTaskData replaces it with the database copy, and the view
     * code, text watcher and upload callbacks then change it in place before each row update.
     */
    private TaskSimpleBean taskBean;
    private String taskId;
    private CustomAdjunctView adjunctView;
    /**
     * Attachment rows for the task. They are read in loadTaskData and read again in submitTask, so
     * files added after opening are included.
     */
    private ArrayList<AdjunctItem> adjunctList;
    private String allotedStatus;

    /**
     * A no-argument Handler is bound to the creating thread's looper, here the main thread. Worker
     * threads send what 1 to show the failure toast and call dismissLoading, which also lets
     * submitTask run again. Other what values are ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Toast.makeText(TaskFormActivity.this, "任务上传失败", Toast.LENGTH_LONG).show();
                dismissLoading();
            }
        }
    };

    private void loadTaskData() {

        // The intent bean only supplies the mzguid key. The record is then queried fresh, so
        // values saved by earlier edits, such as the description and dataType, are used instead of
        // the ones passed in.
        taskBean  = (TaskSimpleBean)getIntent().getSerializableExtra("bean");
        String mzguid = taskBean.getMzguid();
        taskBean = DatabaseManager.getInstance().getSettingDao().queryByMzguid(mzguid);

        // allotedPosition is a bracketed x,y pair: a fix at x 116.3, y 39.9 gives "[116.3,39.9]",
        // and no location gives "[-1,-1]". It is set on every open, so a submit sends the position
        // taken when the screen opened.
        GeoPoint myPoint = MapzoneApplication.getInstance().getMapControl().getMyLocationGeoPoint();
        if(myPoint != null){
            taskBean.setAllotedPosition("["+myPoint.getX()+","+myPoint.getY()+"]");
        }else {
            taskBean.setAllotedPosition("["+-1+","+-1+"]");
        }
        // Attachments are matched on MAIN_BODY_GUID equal to the task id. sqlEscapeString quotes
        // and escapes the id so it forms a single SQL string literal.
        adjunctList = AdjunctManager.getInstance().query("MAIN_BODY_GUID = " + DatabaseUtils.sqlEscapeString(taskBean.getTaskId()));
    }

    /**
     * Uploads each attachment as a multipart POST, one at a time, then marks the record uploaded
     * and closes the screen. It is called from uploadTaskText's worker, and because
     * SERIAL_EXECUTOR runs jobs one after another, this job starts only after that one returns.
     * The client sets only a 3-second connect timeout.
     */
    private void uploadAttachments() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .build();
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = ServerUrls.fileServerUrl + "/fileserver/newImgfile/imgupload.do";
                    for (int i = 0; i < adjunctList.size(); i++) {
                        AdjunctItem adjunctItem = adjunctList.get(i);
                        String attachUrl = url;
                        // fileType 1 goes to the image endpoint, and every other type goes to the
                        // general uploader.
                        if (adjunctItem.getFileType() != 1) {
                            attachUrl = ServerUrls.fileServerUrl + "/fileserver/newUpload/uploader";
                        }
                        String path = getAttachmentDir(adjunctItem) + File.separator + adjunctItem.getFileName();
                        File file = new File(path);
                        // A file missing on disk is skipped without counting as a failure, so a
                        // task whose files are all gone still reaches the success branch.
                        if (!file.exists()) {
                            continue;
                        }
                        MultipartBody.Builder builder = new MultipartBody.Builder();
                        builder.setType(MultipartBody.FORM);
                        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                        builder.addFormDataPart("file", file.getName(), body);
                        // The server links each file to the record's allotedId under a fixed table
                        // name, not to the task id.
                        builder.addFormDataPart("mzguid", "" + taskBean.getAllotedId());
                        builder.addFormDataPart("tableName", "PT_ONETASK_TASKRESULTS");
                        Request request = new Request.Builder()
                                .url(attachUrl)
                                .post(builder.build())
                                .build();
                        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "服务附件上传参数" + "   " + file.getName() + "  " + taskBean.getAllotedId());
                        Response response = client.newCall(request).execute();
                        // A non-200 code, a body without "status" or a false status each log the
                        // file name, post failure message 1 and stop the loop.
                        if (response.code() != 200) {
                            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "附件上传失败:" + "fileName" + file.getName());
                            handler.sendEmptyMessage(1);
                            return;
                        }
                        JSONObject res = JSON.parseObject(response.body().string());
                        if (!res.containsKey("status")) {
                            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "附件上传失败:" + "fileName" + file.getName());
                            handler.sendEmptyMessage(1);
                            return;
                        }
                        Boolean status = (Boolean) res.get("status");
                        if (!status) {
                            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "附件上传失败:" + "fileName" + file.getName());
                            handler.sendEmptyMessage(1);
                            return;
                        }
                        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "附件上传成功:" + "fileName" + file.getName());
                    }

                    // Success is reported once every entry is uploaded or skipped. Any failed
                    // entry returns early with message 1 and leaves the rest unsent.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            dismissLoading();
                            Toast.makeText(TaskFormActivity.this, "任务上传成功", Toast.LENGTH_LONG).show();

                            // The row update and finish run on the main thread. dataType "2" makes
                            // the submit button refuse later clicks.
                            taskBean.setDataType("2");
                            ContentValues contentValues = DatabaseManager.getInstance().getSettingDao().toValues(taskBean);
                            DatabaseManager.getInstance().getSettingDao().updateRow(contentValues, "taskId  = ?", new String[]{taskBean.getTaskId()});
                            finish();
                        }
                    });
                } catch (Exception e) {
                    // Any exception thrown in the loop, such as a network error from execute or a
                    // JSON parse error, ends the run with the same failure message.
                    handler.sendEmptyMessage(1);
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Posts the task's text fields as JSON to the task server. Only a 200 response whose body has
     * code "1000" (compared ignoring case) counts as success. Anything else posts failure message
     * 1.
     */
    private void uploadTaskText() {

        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String urlPath = ServerUrls.taskServerUrl + ServerUrls.oneTaskPath + "uploadTask";
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3000, TimeUnit.MILLISECONDS)
                        .build();

                try {
                    JSONObject data = new JSONObject();
                    // systemCode comes from app resources. The other fields come from taskBean,
                    // including the executor name, id and time that initView fills in when they
                    // are empty.
                    data.put("systemCode", getString(R.string.mapzone_id));
                    data.put("taskId", taskBean.getTaskId());
                    data.put("allotedUserId", taskBean.getAllotedUserId());
                    data.put("allotedUserName", taskBean.getAllotedUserName());
                    data.put("allotedPosition", taskBean.getAllotedPosition());
                    data.put("allotedDescribe", taskBean.getAllotedDescribe());
                    data.put("allotedSystemCode", taskBean.getAllotedSystemCode());
                    data.put("allotedSystemName", taskBean.getAllotedSystemName());
                    data.put("doTaskTime",taskBean.getDoTaskTime());
                    RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                            data.toString());
                    Request request = new Request.Builder()
                            .url(urlPath)
                            .post(body)
                            .build();
                    Response response = client.newCall(request).execute();
                    if (response.code() != 200) {
                        handler.sendEmptyMessage(1);
                        return;
                    }
                    JSONObject result = JSON.parseObject(response.body().string());
                    if (!result.containsKey("code")) {
                        handler.sendEmptyMessage(1);
                        return;
                    }
                    String code = (String) result.get("code");
                    if (!code.equalsIgnoreCase("1000")) {
                        handler.sendEmptyMessage(1);
                        return;
                    }
                    RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "任务提交文本成功:" + "任务名称->" + taskBean.getBatchName());
                    // With attachments, uploadAttachments does the success reporting. Without
                    // them, this branch runs the same final steps directly.
                    if (adjunctList.size() > 0) {
                        uploadAttachments();
                    } else {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                dismissLoading();
                                Toast.makeText(TaskFormActivity.this, "任务上传成功", Toast.LENGTH_LONG).show();

                                taskBean.setDataType("2");
                                ContentValues contentValues = DatabaseManager.getInstance().getSettingDao().toValues(taskBean);
                                DatabaseManager.getInstance().getSettingDao().updateRow(contentValues, "taskId  = ?", new String[]{taskBean.getTaskId()});
                                finish();
                            }
                        });

                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(1);
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Binds taskBean to the views, fills a missing executor and time from the current user and
     * clock, and wires up the submit button, the description watcher and the attachment view. It
     * reads taskBean, so loadTaskData must run first.
     */
    private void initView() {
        TextView mTitleName = findViewById(R.id.task_name);
        TextView mTitleLocalAddress = findViewById(R.id.task_localaddress);
        TextView mTitleContent = findViewById(R.id.task_content);

        ScrollView scrollView = findViewById(R.id.task_content_sv);

        TextView zpRen = findViewById(R.id.zp_ren);
        TextView zpTime = findViewById(R.id.zp_time);
        EditText mEditContent = findViewById(R.id.task_editcontent);
        TextView mContentWordsNum = findViewById(R.id.task_editcontent_wordnum);
        adjunctView = findViewById(R.id.task_mzadjunctview);
        TextView zxRen = findViewById(R.id.zx_ren);
        TextView zxTime = findViewById(R.id.zx_time);
        ImageView tijiao = findViewById(R.id.tijiao);

        if(taskBean != null) {

            allotedStatus = taskBean.getAllotedSTATUS();
            // For status "5" the screen is read-only: the submit button is hidden and the
            // description and attachments cannot be edited.
            if (allotedStatus.equalsIgnoreCase("5")) {
                tijiao.setVisibility(View.GONE);
                mEditContent.setFocusable(false);
                adjunctView.setEditable(false);
            }

            mTitleName.setText(taskBean.getBatchName());
            mTitleLocalAddress.setText(taskBean.getZqDescribe() + " " + taskBean.getTaskPosition());
            mTitleContent.setText(taskBean.getDescribe());

            zpRen.setText("指派人：" + taskBean.getUserName());
            zpTime.setText("指派时间：" + taskBean.getAllotedTime());

            mTitleContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //由于控件在忙于渲染，需要延迟几毫秒
                    if (mTitleContent.getLineCount() > 4) {
                        // When the description wraps past four lines, the scroll view is capped at
                        // 80 dp with a 10 dp top margin below the divider. At density 2.0 that is
                        // 160 px high with a 20 px margin.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(80 * getResources().getDisplayMetrics().density));

                        params.topMargin = (int)(10 * getResources().getDisplayMetrics().density);
                        params.addRule(RelativeLayout.BELOW, R.id.view_content_horizontal);
                        scrollView.setLayoutParams(params);
                    }
                }
            }, 10);

            if (!TextUtils.isEmpty(taskBean.getAllotedDescribe())) {

                String content = taskBean.getAllotedDescribe();
                mEditContent.setText(taskBean.getAllotedDescribe());
                // The counter shows the length against 500; for example, a 12-character text gives
                // "(12/500)".
                mContentWordsNum.setText("(" + content.length() + "/500)");
            }
            // When no executor is stored, the logged-in user's name is shown and written into
            // taskBean with the user's id, so uploadTaskText sends them. They reach the database
            // only at the next row update.
            if(!TextUtils.isEmpty(taskBean.getAllotedUserName())){
                zxRen.setText("执行人："+taskBean.getAllotedUserName());
            }else {
                zxRen.setText("执行人："+UserSession.getInstance().getUser().getUserName());
                taskBean.setAllotedUserName(UserSession.getInstance().getUser().getUserName());
                taskBean.setAllotedUserId(UserSession.getInstance().getUser().getUser_id());
            }

            if(!TextUtils.isEmpty(taskBean.getDoTaskTime())){
                zxTime.setText("执行时间：" + taskBean.getDoTaskTime());
            }else {
                // A missing execution time is likewise replaced by the current time in this
                // pattern and kept in taskBean for the upload.
                String currentDate = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date());
                zxTime.setText("执行时间：" + currentDate);
                taskBean.setDoTaskTime(currentDate);
            }
        }
        tijiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A record whose dataType is "2" has already been fully uploaded, so the click
                // only shows a toast.
                if(taskBean.getDataType().equalsIgnoreCase("2")){
                    Toast.makeText(context, "已经上传完成，重复上传。", Toast.LENGTH_LONG).show();
                    return;
                }

                submitTask();
            }
        });

        //EditText输入状态变化监听
        mEditContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Every text change updates the counter, stores the text, sets dataType to "3" and
                // writes the whole record back to the row with the matching taskId. As a result,
                // an uploaded record becomes submittable again after an edit.
                mContentWordsNum.setText("(" + s.length() + "/500)");
                taskBean.setAllotedDescribe(s.toString());

                taskBean.setDataType("3");
                ContentValues contentValues = DatabaseManager.getInstance().getSettingDao().toValues(taskBean);
                DatabaseManager.getInstance().getSettingDao().updateRow(contentValues, "taskId  = ?", new String[]{taskBean.getTaskId()});
            }
        });


        //附件
        taskId = taskBean.getTaskId();
        // getAttachmentDir also reads taskId, so the attachment folder path is known only after
        // the assignment above runs.
        adjunctView.setIds(taskId, "TABLE_TASK_CONTENT");
        adjunctView.setTaskBean(taskBean);
        adjunctView.setActivity(this);
    }

    /**
     * Blocks double submits. submitTask sets it, and dismissLoading or the no-network return
     * clears it.
     */
    private boolean submitting = false;
    private LoadingDialog progressDialog;
    @Override
    public void dismissLoading() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        submitting = false;
    }

    /**
     * Runs when the submit button is clicked. It sets dataType to "3", reads the attachments again
     * and saves the row before the network check, so the record is saved even when no upload
     * starts.
     */
    public void submitTask() {
        if (submitting) return;
        submitting = true;

        taskBean.setDataType("3");
        adjunctList = AdjunctManager.getInstance().query("MAIN_BODY_GUID = " + DatabaseUtils.sqlEscapeString(taskBean.getTaskId()));
        ContentValues contentValues = DatabaseManager.getInstance().getSettingDao().toValues(taskBean);
        DatabaseManager.getInstance().getSettingDao().updateRow(contentValues, "taskId  = ?", new String[]{taskBean.getTaskId()});

        // Returns before the loading dialog is shown: the flag is cleared so that a later submit can go.
        boolean noNetwork = NetworkUtils.getInstance().checkNetworkWithPrompt(this);
        if(noNetwork){
            submitting = false;
            return;
        }
        showLoading("任务提交中....");
        uploadTaskText();
    }

    @Override
    public void showLoading(String message) {
        // A single dialog is created on first use and reused for later submits.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this, "等待...", R.anim.frame);
        }
        progressDialog.show();
    }

    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();
        // Reloads the attachment view each time onSafeResume runs, so files added while the screen
        // was away appear.
        adjunctView.loadData();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // Order matters here: the layout must be set before initView looks up views, and
        // loadTaskData must fill taskBean before initView reads it.
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_task_layout);
        setTitle("任务");
        loadTaskData();
        initView();
    }

    /**
     * Builds the folder path base dir/附件/TABLE_TASK_CONTENT/taskId/照片/ from the settings base dir
     * and the taskId set in initView. uploadAttachments appends each file name to this path.
     */
    public  String getAttachmentDir (AdjunctItem adjunctItem) {
        return AppSettings.getInstance().getBaseDir() + File.separator + "附件" + File.separator + "TABLE_TASK_CONTENT" + File.separator + taskId + "/照片/";
    }
}
