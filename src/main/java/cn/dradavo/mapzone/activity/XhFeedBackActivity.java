/*
 * Shows a feedback form and submits it from the upload button. A text watcher keeps the text box
 * free of "/" and caps it at 200 characters. The button handler looks for files in the app's log
 * folder on external storage and refuses only when there are no logs and no text. Otherwise a
 * LoadingTask passes the log check box state and the text to FeedbackMailer.sendFeedback and shows
 * the Boolean outcome in a toast. onInitialize must inflate the layout before initView looks up
 * the views, and it attaches the watcher last because the watcher writes to contentEdit.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;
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

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.task2.SafeClickListener;

import java.io.File;

public class XhFeedBackActivity extends MzTitleBarActivity {
    private EditText contentEdit;
    private CheckBox uploadLogCheck;
    private Button uploadButton;

    private void initView() {
        this.contentEdit = (EditText) findViewById(R.id.xh_feed_back_content);
        this.uploadLogCheck = (CheckBox) findViewById(R.id.xh_feed_back_upload_log_check);
        Button button = (Button) findViewById(R.id.xh_feed_back_upload_btn);
        this.uploadButton = button;
        button.setOnClickListener(new SafeClickListener() {
            /**
             * 处理点击事件的方法。
             *
             * @param view 点击事件的视图对象。
             * @throws Exception 如果处理点击事件时发生异常。
             */
            @Override
            public void onClick_try(View view) throws Exception {
                // The folder is the external storage root, then AppConfig.appName, then the "日志"
                // log folder. It is used only to decide whether any log exists.
                String string = Environment.getExternalStorageDirectory().getPath() + "/" + AppConfig.appName + "/日志/";
                File file = new File(string);
                // 日志目录不存在时 listFiles() 返回 null，按没有日志处理
                File[] logFiles = file.listFiles();
                // Sending goes ahead when either part is present: log files with empty text, or
                // text with no logs. The check box is not part of this test and only reaches the
                // mailer.
                if ((logFiles == null || logFiles.length == 0) && TextUtils.isEmpty(XhFeedBackActivity.this.contentEdit.getText().toString())) {
                    Toast.makeText(XhFeedBackActivity.this.context, "没有可反馈的文字以及日志", Toast.LENGTH_LONG).show();
                } else {
                    // The text and check box are read again inside compute, so the values sent are
                    // the ones current when the task runs, not when the button was tapped.
                    new LoadingTask(XhFeedBackActivity.this.context, "请稍后", false, new TaskCallback() {
                        /**
                         * 在后台提交反馈
                         *
                         * @return 是否提交成功
                         */
                        @Override
                        public Object compute() {
                            // 使用FeedbackMailer发送反馈，传入uploadLogCheck的状态和反馈内容
                            return new FeedbackMailer().sendFeedback(XhFeedBackActivity.this.uploadLogCheck.isChecked(), XhFeedBackActivity.this.contentEdit.getText().toString());
                        }

                        /**
                         * 处理结果的方法
                         *
                         * @param context Context 上下文对象
                         * @param result  Object 结果对象
                         * @return boolean 处理结果
                         */
                        @Override
                        public boolean onResult(Context context, Object result) {
                            // 如果结果为真，则显示“您的意见已提交，感谢您的支持！”Toast
                            if ((((Boolean) result).booleanValue())) {
                                // result is cast and unboxed, so sendFeedback must return a
                                // non-null Boolean here.
                                Toast.makeText(context, "您的意见已提交，感谢您的支持！", Toast.LENGTH_LONG).show();
                            } else {
                                // 如果结果为假，则显示“您的意见提交失败，请您稍后再试！”Toast
                                Toast.makeText(context, "您的意见提交失败，请您稍后再试！", Toast.LENGTH_LONG).show();
                            }
                            return false;
                        }

                        /**
                         * 任务结束后的回调，此处无操作
                         * @param context 上下文
                         */
                        @Override
                        public void onDismissed(Context context) {
                        }
                    }).execute(new Void[0]);
                }
            }
        });
    }

    @Override
    protected boolean isBackIntercepted() {
        return false;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {

        super.onInitialize(savedInstanceState);
        // The layout must be set before initView, because findViewById returns null for views that
        // are not yet inflated.
        setContentView(R.layout.xh_feed_back);
        setTitle("问题反馈");
        reportMessage("问题反馈界面");
        initView();
        // textWatcher is already non-null here, since field initializers run during construction,
        // before onInitialize.
        contentEdit.addTextChangedListener(textWatcher);
    }

    /**
     * Calling setText from inside these callbacks fires the watcher again. Each rule is written so
     * the second pass finds nothing left to change.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Every "/" is removed, not only the one just typed. For example, "a/b/c" becomes
            // "abc", and the re-fired callback then sees no slash.
            if (charSequence.toString().contains("/")) {
                String newText = charSequence.toString().replace("/", "");
                contentEdit.setText(newText);
                Toast.makeText(XhFeedBackActivity.this, "暂时不支持特殊字符！", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Longer text keeps only its first 200 characters. Pasting 250 characters keeps
            // characters 0 to 199, and the re-fired check sees length 200 and stops.
            if (editable.length() > 200) {
                contentEdit.setText(editable.toString().substring(0, 200));
                Toast.makeText(XhFeedBackActivity.this, "最多可输入200个文字", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
