/*
 * Runs a patrol card firmware upgrade in three visible stages: download the image, send it to the
 * card, then wait for the card to apply it. startDownload fetches the file named by the card's SN
 * info; on success it hashes the file with SHA-256 and hands the digest and path to
 * PatrolCardModel. The status listener set in onInitialize then turns card messages into progress
 * and stage changes. One ring covers all stages: the download fills 0–20%, the transfer 20–80%,
 * and a timed animation 80–100% that ends in success, failure or an unverified-complete state. A
 * 10-second handler timeout, re-armed by each transfer message, marks the transfer failed when the
 * card goes quiet.
 */
package com.zallabex.zmnmodule.activity;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.common.ToastUtils;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.card.BluetoothEventAdapter;
import com.zallabex.zmnmodule.card.ByteUtils;
import com.zallabex.zmnmodule.card.CardBindingState;
import com.zallabex.zmnmodule.card.PatrolCardModel;
import com.zallabex.zmnmodule.bluetooth2.CardInfo;
import com.zallabex.zmnmodule.network.wget.DownloadListener;
import com.zallabex.zmnmodule.network.wget.DownloadUtil;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.view.CircleProgressView;

public class OtaProcessActivity extends MzTitleBarActivity {
    /**
     * Step codes passed to setUpgradeStep. Codes 1 to 3 are the running stages and 4 to 8 are end
     * states that show the finish button; any other value changes no view.
     */
    private int STEP_DOWNLOAD = 1;
    private int STEP_UPLOAD = 2;
    private int STEP_UPGRADE = 3;
    private int STEP_DOWNLOAD_FAILED = 4;
    private int STEP_UPLOAD_FAILED = 5;
    private int STEP_UPGRADE_SUCCESS = 6;
    private int STEP_UPGRADE_COMPLETE = 7;
    private int STEP_UPGRADE_FAILED = 8;


    //下载
    private TextView downloadingIcon;
    private TextView downloadingText;
    //上传
    private TextView uploadingIcon;
    private TextView uploadingText;
    //升级
    private TextView upgradingIcon;
    private TextView upgradingText;
    //环形进度条
    private CircleProgressView circleProgress;
    //进度百分比
    private TextView progressText;
    //升级状态
    private TextView upgradeStateText;
    //完成按钮
    private Button accomplishButton;
    /**
     * Created with the activity on the main thread, so timeout tasks posted to it run on the UI
     * thread and can touch views directly.
     */
    private Handler handler = new Handler();
    /**
     * Holds the single pending timeout so that later card messages can cancel it.
     */
    private Runnable delayedTimeoutTask;
    /**
     * Set once the card reports a new session while this screen is open. It decides the animation
     * speed and whether the final version check is done.
     */
    private boolean upgradeReady = false;


    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);

        setContentView(R.layout.activity_ota_process);
        setTitle("巡护卡固件升级");
        reportMessage("巡护卡固件升级进度界面");
        applyTranslucentStatusBar();
        initView();

        // Registered before startDownload so that messages from the transfer that follows reach
        // it.
        PatrolCardModel.getInstance().setStatusListener(new BluetoothEventAdapter() {
            @Override
            public void onMessage(String msg) {
                runOnUiThread(() -> {
                    // Every message first cancels the pending timeout, so only 10 seconds of
                    // silence after the latest message triggers the failure.
                    handler.removeCallbacks(delayedTimeoutTask);
                    // "完成" (done) and "失败" (failed) are the card's end markers; any other message
                    // is parsed as a whole-number transfer percentage.
                    if (msg.equals("完成")) {
                        setUpgradeStep(STEP_UPGRADE);
                        startProgressAnimation();
                    } else if (msg.equals("失败")) {
                        setUpgradeStep(STEP_UPLOAD_FAILED);
                    } else {
                        delayedTimeoutTask = () -> setUpgradeStep(STEP_UPLOAD_FAILED);
                        handler.postDelayed(delayedTimeoutTask, 10 * 1000); // 设置延迟时间为10秒
                        // Maps transfer 0–100 into the ring's 20–80 band using integer division:
                        // 100 gives 20*3+20 = 80, 50 gives 10*3+20 = 50, and 7 gives 1*3+20 = 23.
                        circleProgress.setProgress((Integer.valueOf(msg) / 5) * 3 + 20);
                        progressText.setText((Integer.valueOf(msg) / 5) * 3 + 20 + "%");
                    }
                });
            }

            @Override
            public void onSessionStarted(CardInfo callback) {
                // The card info stored here is what startProgressAnimation compares against
                // getCardNumber() when the ring reaches 100.
                upgradeReady = true;
                CardBindingState.getInstance().setCallback(callback);
            }
        });

        startDownload();
    }

    //设置升级步骤（1下载，2传输，3升级）
    @SuppressLint("ResourceType")
    private void setUpgradeStep(int step) {
        // Every branch sets all three icons and labels, so the result never depends on which step
        // was shown before. A running stage shows a highlight image with no number; the other
        // stages show their number 1, 2 or 3.
        if (step == STEP_DOWNLOAD) {
            downloadingIcon.setBackgroundResource(R.drawable.img_zhengzaijinxing);
            downloadingIcon.setText("");
            uploadingIcon.setBackgroundResource(0);
            uploadingIcon.setText("2");
            upgradingIcon.setBackgroundResource(0);
            upgradingIcon.setText("3");
            downloadingText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            uploadingText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            upgradingText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        } else if (step == STEP_UPLOAD) {
            downloadingIcon.setBackgroundResource(0);
            downloadingIcon.setText("1");
            uploadingIcon.setBackgroundResource(R.drawable.img_zhengzaijinxing);
            uploadingIcon.setText("");
            upgradingIcon.setBackgroundResource(0);
            upgradingIcon.setText("3");
            downloadingText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            uploadingText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            upgradingText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        } else if (step == STEP_UPGRADE) {
            downloadingIcon.setBackgroundResource(0);
            downloadingIcon.setText("1");
            uploadingIcon.setBackgroundResource(0);
            uploadingIcon.setText("2");
            upgradingIcon.setBackgroundResource(R.drawable.img_zhengzaijinxing);
            upgradingIcon.setText("");
            downloadingText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            uploadingText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            upgradingText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else if (step == STEP_DOWNLOAD_FAILED) {
            downloadingIcon.setBackgroundResource(R.drawable.img_shibai);
            downloadingIcon.setText("");
            uploadingIcon.setBackgroundResource(0);
            uploadingIcon.setText("2");
            upgradingIcon.setBackgroundResource(0);
            upgradingIcon.setText("3");
            downloadingText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            uploadingText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            upgradingText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            upgradeStateText.setText("升级失败，下载固件过程出现异常!");
            accomplishButton.setText("退出");
            accomplishButton.setVisibility(View.VISIBLE);
            // Failure states grey out the ring and the percentage and replace the percentage with
            // a failure label; the success and complete states keep the colours.
            circleProgress.setProgColor(R.color.info_text_color);
            progressText.setTextColor(getResources().getColor(R.color.info_text_color));
            progressText.setText("升级失败");
        } else if (step == STEP_UPLOAD_FAILED) {
            downloadingIcon.setBackgroundResource(0);
            downloadingIcon.setText("1");
            uploadingIcon.setBackgroundResource(R.drawable.img_shibai);
            uploadingIcon.setText("");
            upgradingIcon.setBackgroundResource(0);
            upgradingIcon.setText("3");
            downloadingText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            uploadingText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            upgradingText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            upgradeStateText.setText("升级失败，传输固件过程出现异常!");
            accomplishButton.setText("退出");
            accomplishButton.setVisibility(View.VISIBLE);
            circleProgress.setProgColor(R.color.info_text_color);
            progressText.setTextColor(getResources().getColor(R.color.info_text_color));
            progressText.setText("升级失败");
        } else if (step == STEP_UPGRADE_SUCCESS) {
            downloadingIcon.setBackgroundResource(0);
            downloadingIcon.setText("1");
            uploadingIcon.setBackgroundResource(0);
            uploadingIcon.setText("2");
            upgradingIcon.setBackgroundResource(0);
            upgradingIcon.setText("3");
            downloadingText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            uploadingText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            upgradingText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            upgradeStateText.setText("升级成功!");
            accomplishButton.setText("完成");
            accomplishButton.setVisibility(View.VISIBLE);
            progressText.setText("升级成功");
        } else if (step == STEP_UPGRADE_COMPLETE) {
            downloadingIcon.setBackgroundResource(0);
            downloadingIcon.setText("1");
            uploadingIcon.setBackgroundResource(0);
            uploadingIcon.setText("2");
            upgradingIcon.setBackgroundResource(0);
            upgradingIcon.setText("3");
            downloadingText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            uploadingText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            upgradingText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            // No new session was seen, so the card's version could not be compared and the result
            // is left for the user to check.
            upgradeStateText.setText("升级完成,升级结果待验证");
            accomplishButton.setText("完成");
            accomplishButton.setVisibility(View.VISIBLE);
            progressText.setText("升级完成");
        } else if (step == STEP_UPGRADE_FAILED) {
            downloadingIcon.setBackgroundResource(0);
            downloadingIcon.setText("1");
            uploadingIcon.setBackgroundResource(0);
            uploadingIcon.setText("2");
            upgradingIcon.setBackgroundResource(0);
            upgradingIcon.setText("3");
            downloadingText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            uploadingText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            upgradingText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            upgradeStateText.setText("升级失败,升级过程出现异常!");
            accomplishButton.setText("退出");
            accomplishButton.setVisibility(View.VISIBLE);
            circleProgress.setProgColor(R.color.info_text_color);
            progressText.setTextColor(getResources().getColor(R.color.info_text_color));
            progressText.setText("升级失败");
        }
    }


    private void startProgressAnimation() {
        // Runs on a plain thread so the sleeps do not block the UI; each view update is posted
        // back with runOnUiThread.
        new Thread(() -> {
            for (int i = 80; i <= 100; i++) {
                try {
                    // Copied into a per-iteration local because the lambda can only capture an
                    // effectively final value.
                    int progress = i;
                    runOnUiThread(() -> {
                        circleProgress.setProgress(progress);
                        progressText.setText(progress + "%");
                        if (progress == 100) {
                            if (upgradeReady) {
                                // Success requires the stored card version string to equal
                                // getCardNumber() exactly; no numeric parsing is done here.
                                if (CardBindingState.getInstance().getCallback().getVersion().equals(CardBindingState.getInstance().getCardNumber())) {
                                    setUpgradeStep(STEP_UPGRADE_SUCCESS);
                                } else {
                                    setUpgradeStep(STEP_UPGRADE_FAILED);
                                }
                            } else {
                                setUpgradeStep(STEP_UPGRADE_COMPLETE);
                            }
                        }
                    });
                    // upgradeReady is read again on every step, so a session that arrives
                    // mid-animation speeds it up. The 21 steps take about 6.3 s at 300 ms each,
                    // but about 31.5 s at 1500 ms each.
                    if (upgradeReady) {
                        Thread.sleep(300);
                    } else {
                        Thread.sleep(1500);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt ends the animation early, so the final step change at 100 is
                    // never posted.
                    break;
                }
            }
        }).start();
    }

    private void startDownload() {
        setUpgradeStep(STEP_DOWNLOAD);
        // The SN info names both the remote file under the firmware path and the local copy saved
        // in the firmware folder under the app's base directory.
        DownloadUtil.download("/lht/dradavo/patrolcard/" + CardBindingState.getInstance().getSnInfo(), AppSettings.getInstance().getBaseDir() + "/巡护卡固件/" + CardBindingState.getInstance().getSnInfo(), new DownloadListener() {
            @Override
            public void onStart() {
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "开始下载固件");
            }

            @Override
            public void onProgress(int currentProgress) {
                Log.i("download", "onProgress: " + currentProgress);
                runOnUiThread(() -> {
                    // Download progress of 0–100 fills only the first fifth of the ring, e.g. 37
                    // shows 7% and 100 shows 20%.
                    circleProgress.setProgress(currentProgress / 5);
                    progressText.setText(currentProgress / 5 + "%");
                });
            }

            @Override
            public void onFinish(String path) {
                runOnUiThread(() -> {
                    RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "下载固件完成");
                    // The digest is computed on the UI thread and sent together with the file
                    // path; the card transfer itself happens inside PatrolCardModel.
                    byte[] digest = ByteUtils.sha256File(path);
                    PatrolCardModel.getInstance().sendData(digest, path);
                    setUpgradeStep(STEP_UPLOAD);
                    // Arms the first 10-second timeout; the first transfer message cancels it and
                    // arms its own.
                    delayedTimeoutTask = () -> setUpgradeStep(STEP_UPLOAD_FAILED);
                    handler.postDelayed(delayedTimeoutTask, 10 * 1000); // 设置延迟时间为10秒
                });
            }

            @Override
            public void onFail(String errorInfo) {
                // Logged before switching threads; only the toast and the step change need the UI
                // thread.
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "下载固件失败：" + errorInfo);
                runOnUiThread(() -> {
                    ToastUtils.showToast(context, errorInfo);
                    setUpgradeStep(STEP_DOWNLOAD_FAILED);
                });
            }
        });
    }

    private void initView() {
        downloadingIcon = findViewById(R.id.download_ing);
        downloadingText = findViewById(R.id.download_ing_text);
        uploadingIcon = findViewById(R.id.upload_ing);
        uploadingText = findViewById(R.id.upload_ing_text);
        upgradingIcon = findViewById(R.id.upgrade_ing);
        upgradingText = findViewById(R.id.upgrade_ing_text);
        circleProgress = findViewById(R.id.circle_progress);
        progressText = findViewById(R.id.progress_text);
        upgradeStateText = findViewById(R.id.upgrade_state);
        TextView upgradeHintText = findViewById(R.id.upgrade_hint);
        accomplishButton = findViewById(R.id.accomplish);
        // The finish button is the only exit shown on this screen, because the back key is
        // swallowed below.
        accomplishButton.setOnClickListener(v -> finish());
    }

    // 重写返回事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so it never closes this screen whatever the
            // step; other keys get the default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSafeDestroy() throws Exception {
        // The card model outlives this page: its upgrade messages go to an empty listener again.
        PatrolCardModel.getInstance().setStatusListener(new BluetoothEventAdapter());
        super.onSafeDestroy();
    }
}
