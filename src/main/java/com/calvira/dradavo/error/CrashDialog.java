/*
 * Activity shown after an error that displays a hint and lets the user view the saved log, type a
 * description and send it. start packs the log file name, log directory, hint text and end type
 * into the intent, and onCreate reads them back and builds the views. The first time the error
 * area is shown, the log file is read and cached in errorContent. Sending writes the description
 * plus the log text to a new file, calls LogUploader, then restarts the app or just closes this
 * screen depending on the end type; the exit button and back press likewise close the screen or
 * end the process.
 */
package com.calvira.dradavo.error;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.calvira.R;
import com.calvira.dradavo.app.AppCallbacks;
import com.calvira.dradavo.common.AppInfo;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.FileUtils2;
import com.calvira.dradavo.error.upload.LogUploader;
import com.calvira.dradavo.view.DialogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public   class CrashDialog extends Activity {
	/**
	 * Holds ENDTYPEEXIT or ENDTYPEFINISH; handleExit and uploadTask treat any other value like
	 * ENDTYPEEXIT.
	 */
	private String endType = ENDTYPEEXIT;
	private static final String ENDTYPEEXIT = "ENDTYPEEXIT";
	private static final String ENDTYPEFINISH = "ENDTYPEFINISH";

	private String logPath;
	private String hintMsg;
	private String logFileName;
	private AlertDialog progressDialog;
	private boolean errorVisible;
	/**
	 * Starts empty so the first time the error area is shown the log gets loaded; later toggles
	 * reuse the cached text.
	 */
	private String errorContent = "";
	private EditText feedbackInput;
	private TextView contentView;
	private TextView openLogButton;
	private NestedScrollView errorScroll;
	private TextView errorContentView;
	private TextView exitButton;


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		handleExit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_crash_upload_dialog);

			setFinishOnTouchOutside(false);
			Intent intent = getIntent();
			// These extras are the ones set by start: LOG_PATH is the log directory and
			// LOG_FILE_NAME is the file name passed in by the caller.
			endType = intent.getStringExtra("ENDTYPENAME");
			logPath = intent.getStringExtra("LOG_PATH");
			hintMsg = intent.getStringExtra("HINT_MSG");
			logFileName = intent.getStringExtra("LOG_FILE_NAME");
			initViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consumes the back key so a key press does not dismiss the screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 关闭应用
	 */
	private void exitApp() {
		// Lets an application that implements AppCallbacks run its own shutdown first, then closes
		// every activity of this task's affinity and ends the process.
		Context ctx = this.getApplicationContext();
		if (ctx instanceof Application) {
			Application application = (Application) ctx;
			if (application instanceof AppCallbacks) {
				AppCallbacks crashReportor = (AppCallbacks) application;
				crashReportor.exitApp(this);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			finishAffinity();
		}
		System.exit(1);
		android.os.Process.killProcess(android.os.Process.myPid());
	}


	private void initViews() {
		exitButton = (TextView)findViewById(R.id.cash_exit);
		exitButton.setOnClickListener(clickListener);

		switch (endType) {
			case ENDTYPEEXIT:
				exitButton.setText("退出应用");
				break;
			case ENDTYPEFINISH:
				exitButton.setText("关闭弹窗");
				break;
			default:
				break;
		}

		findViewById(R.id.cash_restart).setOnClickListener(clickListener);
		findViewById(R.id.txtOpenLog).setOnClickListener(clickListener);
		feedbackInput = (EditText)findViewById(R.id.edt_input_record);
		contentView = (TextView)findViewById(R.id.txtContent);
		openLogButton = (TextView)findViewById(R.id.txtOpenLog);
		errorScroll = (NestedScrollView) findViewById(R.id.scrollErrorContent);
		errorContentView = (TextView)findViewById(R.id.txtErrorContent);
		// 切换后错误信息区域初始为隐藏
		errorVisible = true;
		toggleErrorView();
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(AppInfo.getAppName(this));
		if (!TextUtils.isEmpty(hintMsg)) {
			contentView.setText(hintMsg);
		}
	}

	private void toggleErrorView() {
		errorVisible = !errorVisible;
		if (errorVisible) {
			errorScroll.setVisibility(View.VISIBLE);
			openLogButton.setText("隐藏错误信息");
			// Once the log is cached, showing the area again skips the progress dialog and the
			// reread.
			if (!TextUtils.isEmpty(errorContent)) {
				return;
			}
			// Stored in the field so that loadErrorContent can dismiss it once the text is read.
			progressDialog = DialogHelper.showCancelableMessage(this,
					AppInfo.getAppName(this),
					"正在读取日志", true, new DialogHelper.SafeClickListener() {
						@Override
						public void onClickListener_try(View v, Dialog dialog) throws Exception {
							dialog.dismiss();
						}
					});
			loadErrorContent();
		}
		else {
			errorScroll.setVisibility(View.GONE);
			openLogButton.setText("显示错误信息");
		}
	}

	/**
	 * 重启应用
	 */
	private void restartApp() {
		Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(
				getBaseContext().getPackageName());
		// NEW_TASK with CLEAR_TOP starts the launcher activity afresh; handleExit then ends this
		// screen or the process.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		handleExit();
	}

	private void loadErrorContent() {
		Callable<String> callable = new Callable<String>() {
			@Override
			public String call() throws Exception {
				try {
					String filePath = logFileName;
					// The name is joined to the log directory unless it already contains it, and
					// no separator is added, e.g. "/d/logs/" + "crash-x.mzlog".
					if (!logFileName.contains(logPath))
						filePath = logPath + logFileName;
					return FileUtils2.readText(new File(filePath));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Any read failure shows as an empty log, which leaves errorContent empty so the
				// next show tries again.
				return "";
			}
		};
		FutureTask<String> future = new FutureTask<>(callable);
		// run executes the read on the calling thread, so get returns at once without waiting on
		// another thread.
		future.run();
		try {
			final String result = future.get();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null) progressDialog.dismiss();
				}
			});
			errorContent = result;
			errorContentView.setText(result);
		}
		catch (ExecutionException e) {
			e.printStackTrace();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void handleExit() {
		if (ENDTYPEEXIT.equals(endType)) {
			exitApp();
		} else if (ENDTYPEFINISH.equals(endType)) {
			finish();
		} else {
			exitApp();
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				int id = v.getId();
				if (id == R.id.cash_exit) {
					handleExit();
				} else if (id == R.id.cash_restart) {
					progressDialog = DialogHelper.showCancelableMessage(CrashDialog.this, AppInfo.getAppName(CrashDialog.this),
							"正在发送日志", true,  new DialogHelper.SafeClickListener() {
								@Override
								public void onClickListener_try(View v, Dialog dialog) throws Exception {
									dialog.dismiss();
								}
							});
					// The upload runs on AsyncTask's executor, which keeps the file write and the
					// upload off the UI thread.
					AsyncTask.execute(uploadTask);
				} else if (id == R.id.txtOpenLog) {
					toggleErrorView();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable uploadTask = new Runnable() {
		@Override
		public void run() {
			try {
				// The report is the trimmed user description, a newline, then whatever log text
				// the error view currently shows.
				String log = feedbackInput.getText().toString().trim() + "\n" + errorContentView.getText().toString();

				// The millisecond timestamp gives each send its own file name.
				String fileName =  System.currentTimeMillis() + "崩溃内容" + ".txt";
				String path = AppSettings.getInstance().getBaseDir() + "/日志/" + fileName;
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
				if(!TextUtils.isEmpty(path)) {
					File newFile = new File(path);
					// The text is written only when a new file is created; e.g. if the folder is
					// missing, createNewFile throws and the catch below dismisses the dialog.
					if (newFile.createNewFile()) {
						FileOutputStream out = new FileOutputStream(newFile);
						byte[] buff = log.getBytes();
						out.write(buff, 0, buff.length);
						out.close();
					}
				}
				LogUploader uploader = new LogUploader();
				uploader.uploadLogs(CrashDialog.this);
				CrashDialog.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null)
							progressDialog.dismiss();
					}
				});
				// After sending, exit mode restarts the app while finish mode only closes this
				// screen.
				if (ENDTYPEEXIT.equals(endType)) {
					restartApp();
				} else if (ENDTYPEFINISH.equals(endType)) {
					finish();
				} else {
					restartApp();
				}
			} catch (Exception e) {
				e.printStackTrace();
				CrashDialog.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null)
							progressDialog.dismiss();
					}
				});
			}
		}
	};

	/**
	 * NEW_TASK lets any Context, including the Application, start this activity; the log directory
	 * is read from settings at launch time.
	 */
	public final static void start(Context ctx, String lastFile, String endTypeName, String hintMsg) {
		Intent intent = new Intent(ctx, CrashDialog.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("ENDTYPENAME", endTypeName);
		intent.putExtra("LOG_FILE_NAME", lastFile);
		intent.putExtra("HINT_MSG", hintMsg);
		intent.putExtra("LOG_PATH", AppSettings.getInstance().getLogDir());
		ctx.startActivity(intent);
	}
}
