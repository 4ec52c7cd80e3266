/*
 * Runs data transfers between the device and a server. Each download method runs a DataSyncClient
 * call inside a LoadingTask and sends its progress and errors through downloadCallback to the
 * DownloadDialog singleton. Each upload method builds a progress dialog and feeds it through
 * uploadCallback. The callbacks share uploader, the two progress counters and the view fields that
 * the upload methods assign, so an upload method must set context and the views before
 * uploadCallback reports anything. An upload error becomes a message with what 2 on handler, which
 * shows an alert and then reports the error to the outer callback.
 */
package app.transfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.transfer.model.MissionInfo;

import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.tornelor.R;
import com.tornelor.SyncSession;
import com.tornelor.utils.ReplicaHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class DataTransferDialog {

	private DataSyncClient uploader;
	private TransferCallback callback;
	private TransferCallback uploadCallback;
	private TransferCallback downloadCallback;
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that builds this object, and upload error alerts appear on that thread.
	 */
	public Handler handler;
	private TextView titleView;
	private TextView messageView;
	private ProgressBar dataProgressBar;
	private ProgressBar adjunctProgressBar;
	/**
	 * Both counters are reset to 0 at the start of each upload. The exit button text and the
	 * success checks treat the pair 100 and 100 as a finished upload.
	 */
	private int dataProgress;
	private int adjunctProgress;
	private ScrollView scrollView;
	private AlertDialog dialog;
	private Button exitButton;
	private Context context;
	private TextView adjunctTextView;

	public DataTransferDialog(app.transfer.TransferCallback callback, String rootPath) {
		handler = new Handler() {
			public void handleMessage(Message message) {
				new AlertDialog.Builder(context);
				// Only what 2, which uploadCallback.onError sends, opens an alert; any other
				// message goes straight to the default handling.
				if (message.what == 2) {
					AlertDialog.Builder erroBuilder = new AlertDialog.Builder(context);
					erroBuilder.setCancelable(true)
							.setMessage(message.getData().getString("message"))
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// When login info is null, the second argument of onError
									// carries the wrong-username-or-password text; otherwise it is
									// empty. The first argument is always the original error text.
									if (LoginSet.userLogin.getLoginInfo() == null) {
										DataTransferDialog.this.callback.onError(message.getData().getString("message"),
												"用户名或密码错误");
									} else {
										DataTransferDialog.this.callback.onError(message.getData().getString("message"),
												"");
									}
									dialog.dismiss();
								}
							});
					AlertDialog erroDialog = erroBuilder.create();
					erroDialog.setCanceledOnTouchOutside(false);
					erroDialog.show();
				}
				super.handleMessage(message);
			}
		};
		new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			};
		};
		new ReentrantLock();
		uploadCallback = new TransferCallback() {

			@Override
			public void onSuccess(String message, Object extra) {

			}

			@Override
			public void onProgress(final int progress, final String message, final Object extra) {
				// context is whatever the latest upload call stored, and it must be an Activity or
				// this cast throws ClassCastException.
				Activity activity = (Activity) context;
				// 数据进度到 100 之后，后续进度计入附件进度
				if (progress != -1) {
					if (dataProgress != 100) {
						dataProgress = progress;
					} else {
						adjunctProgress = progress;
					}
				}
				// The counters change on the calling thread, but the views change only on the UI
				// thread, so this callback can be invoked from whichever thread runs the upload.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null extra means a log line, which is appended to messageView. A
						// non-null extra means attachment progress, and its text replaces the
						// title instead.
						if (extra == null) {
							messageView.setText(messageView.getText().toString() + message + "\n");
						} else {
							titleView.setText("附件上传进度" + message);
							// Posted rather than run at once, so the scroll happens after the
							// current UI work has finished.
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									scrollView.fullScroll(ScrollView.FOCUS_DOWN);
								}
							});
						}
						dataProgressBar.setProgress(dataProgress);
						adjunctProgressBar.setProgress(adjunctProgress);
						// The phase is found by matching text in the message: the
						// attachment-package message reveals the exit button and the attachment
						// label.
						if (message.contains("正在上传附件包")) {
							exitButton.setVisibility(View.VISIBLE);
							adjunctTextView.setVisibility(View.VISIBLE);
						}

						// The outer callback hears of success as soon as the data part reaches
						// 100, before attachments finish. It fires for every message with this
						// text that arrives while dataProgress is 100.
						if (dataProgress == 100 && message.contains("增量数据上传成功")) {
							callback.onSuccess("增量数据上传成功", null);
						}
						// The button is relabelled as exit once both counters hold 100.
						if (dataProgress == 100 && adjunctProgress == 100) {
							exitButton.setText("退 出");
						}
					}
				});
			}

			@Override
			public void onError(String message, Object extra) {
				// The progress dialog closes first. The error text then goes to handler under key
				// message with what 2, so the alert is built on the handler's thread.
				dialog.dismiss();
				Message sendMessage = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("message", message);
				sendMessage.setData(bundle);
				sendMessage.what = 2;
				handler.sendMessage(sendMessage);
			}
		};
		downloadCallback = new TransferCallback() {

			@Override
			public void onProgress(final int progress, String message, final Object extra) {
				// Non-empty messages get a trailing newline so lines stack in DownloadDialog; a
				// message containing the project-path text is passed on unchanged.
				if (!TextUtils.isEmpty(message) && !message.contains("工程路径")) {
					message += "\n";
				}
				DownloadDialog.getInstance().onProgress(progress, message);
			}

			@Override
			public void onError(String message, final Object extra) {
				if (!TextUtils.isEmpty(message)) {
					message += "\n";
				}
				// An error is shown as a progress update of 0, and the preference under
				// ReplicaHelper.PREF_KEY is overwritten with an empty string.
				DownloadDialog.getInstance().onProgress(0, message);
				AppSettings.getInstance().setString(ReplicaHelper.PREF_KEY, "");
			}

			@Override
			public void onSuccess(String message, Object extra) {

			}
		};
		this.callback = callback;
		uploader = new DataSyncClient(rootPath);
	}

	// 下载
	public void downloadData(final String baseURL, final String accessToken,
			final String userID, final Map<String, Object> params,
			final Context context) {

		// Each call builds a new task whose compute puts downloadCallback on the shared uploader
		// and starts the download with a new random task id. onResult and onDismissed do nothing.
		LoadingTask downLoadMapData = new LoadingTask(context, "", false,
				new TaskCallback() {
					@Override
					public Object compute() throws Exception {
						uploader.setCallback(downloadCallback);
						final String taskId = UUID.randomUUID().toString();
						uploader.createProjectData(baseURL, accessToken, userID, taskId, params);
						return null;
					}

					@Override
					public boolean onResult(Context arg0, Object arg1) throws Exception {

						return false;
					}

					@Override
					public void onDismissed(Context arg0) throws Exception {

					}
				}) {

			@Override
			public boolean handleError(Exception error) throws Exception {
				// Any exception from compute is turned into a downloadCallback error, so the
				// failure appears in DownloadDialog rather than being thrown.
				downloadCallback.onError("下载数据时遇到未知错误，导致下载失败:" + error.toString(),
						null);
				return true;
			}
		};

		// DownloadDialog is started with the outer callback before the task runs, and context must
		// be an Activity for this cast.
		DownloadDialog.getInstance().start((Activity) context, callback);
		downLoadMapData.setShowDialog(false);
		downLoadMapData.execute();
	}

	// 上传
	public void uploadData(final String baseURL, final String accessToken,
			final String userID, Context context, final String path,
			final SyncSession session) {
		// Stores context for uploadCallback and zeroes both counters, so a repeat upload on this
		// object does not begin with the previous run's 100 values.
		this.context = context;
		dataProgress = 0;
		adjunctProgress = 0;
		LoadingTask uploadData = new LoadingTask(context, "", false, new TaskCallback() {

			@Override
			public Object compute() throws Exception {
				uploader.setCallback(uploadCallback);
				final String taskId = UUID.randomUUID().toString();
				// Passes null where uploadWithAttachments passes its attachment directory.
				uploader.runIncrementalUpload(baseURL, accessToken, userID, taskId, path, session,
						null);
				return null;
			}

			@Override
			public boolean onResult(Context arg0, Object arg1) throws Exception {

				return false;
			}

			@Override
			public void onDismissed(Context arg0) throws Exception {

			}
		}) {

			@Override
			public boolean handleError(Exception error) throws Exception {
				uploadCallback.onError("数据上传时遇到未知错误，导致上传失败:" + error.toString(), null);
				return true;
			}

		};
		// The views are inflated again on each call and stored in fields, replacing those of any
		// earlier upload; uploadCallback always writes to the latest ones.
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_up_data, null);
		messageView = (TextView) view.findViewById(R.id.up_message);
		titleView = (TextView) view.findViewById(R.id.dialog_adjunct_title);
		dataProgressBar = (ProgressBar) view.findViewById(R.id.dialog_data_progress);
		adjunctProgressBar = (ProgressBar) view.findViewById(R.id.dialog_adjunct_progress);
		scrollView = (ScrollView) view.findViewById(R.id.up_message_scrollView);
		adjunctTextView = (TextView) view.findViewById(R.id.adjunct_text);
		exitButton = (Button) view.findViewById(R.id.dialog_exit);
		exitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancels the shared uploader and closes the dialog at any progress. When both
				// counters are 100, success is reported unless the log holds both the
				// no-data-increment text and the zero-attachments text.
				uploader.setCancelled(true);
				dialog.dismiss();
				if (dataProgress == 100 && adjunctProgress == 100) {
					String successMessage = messageView.getText().toString();
					if (!successMessage.contains("没有需要上传的数据增量")
							|| !successMessage.contains("共上传附件0个")) {
						callback.onSuccess("上传成功", null);
					}
				}
			}
		});
		AlertDialog.Builder myDialgo = new AlertDialog.Builder(context);
		myDialgo.setView(view).setCancelable(false).setTitle("数据上传");
		// The dialog cannot be cancelled and ignores outside touches, so it stays open until the
		// exit button or an upload error dismisses it.
		dialog = myDialgo.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		// The task starts only after the dialog and its views exist, because uploadCallback writes
		// to those views.
		uploadData.setShowDialog(false);
		uploadData.execute();
	}

	public void downloadWithListener(final String baseURL, final String accessToken,
			final String userID, final Context context, final MissionInfo info) {

		LoadingTask downLoadMapData = new LoadingTask(context, "", false,
				new TaskCallback() {
					@Override
					public Object compute() throws Exception {
						uploader.setCallback(downloadCallback);
						// Follows the same flow as downloadData, but the server call is driven by
						// MissionInfo and no task id is made.
						uploader.createProjectByMission(baseURL, accessToken, info);

						return null;
					}

					@Override
					public boolean onResult(Context arg0, Object arg1) throws Exception {

						return false;
					}

					@Override
					public void onDismissed(Context arg0) throws Exception {

					}
				}) {

			@Override
			public boolean handleError(Exception error) throws Exception {
				downloadCallback.onError("下载数据时遇到未知错误，导致下载失败:" + error.toString(),
						null);
				return true;
			}
		};
		DownloadDialog.getInstance().start((Activity) context, callback);
		downLoadMapData.setShowDialog(false);
		downLoadMapData.execute();

	}

	public void downloadByKeys(final String accessToken, final Context context,
			final String artifactId, final String artiFactName,
			final String planId, final String versionId, final String serverURL) {

		LoadingTask downLoadMapData = new LoadingTask(context, "", false,
				new TaskCallback() {
					@Override
					public Object compute() throws Exception {
						uploader.setCallback(downloadCallback);
						// Follows the same flow again, building the project from the artifact,
						// plan and version keys against serverURL.
						uploader.createProjectByScheme(serverURL, accessToken, artifactId,
								artiFactName, planId, versionId);

						return null;
					}

					@Override
					public boolean onResult(Context arg0, Object arg1) throws Exception {

						return false;
					}

					@Override
					public void onDismissed(Context arg0) throws Exception {

					}
				}) {

			@Override
			public boolean handleError(Exception error) throws Exception {
				downloadCallback.onError("下载数据时遇到未知错误，导致下载失败:" + error.toString(),
						null);
				return true;
			}
		};

		DownloadDialog.getInstance().start((Activity) context, callback);
		downLoadMapData.setShowDialog(false);
		downLoadMapData.execute();

	}

	/**
	 * 上传数据
	 * @param baseURL
	 * @param accessToken
	 * @param userId
	 * @param context
	 * @param dataDir
	 * @param session
	 * @param adjunctDir
	 */
	public void uploadWithAttachments(final String baseURL, final String accessToken, final String userId, Context context, final String dataDir, final SyncSession session, final String adjunctDir) {
		// Has the same setup and dialog as uploadData; the one difference is that adjunctDir is
		// the last argument of runIncrementalUpload.
		this.context = context;
		dataProgress = 0;
		adjunctProgress = 0;
		LoadingTask uploadData = new LoadingTask(context, "", false, new TaskCallback() {
			@Override
			public Object compute() throws Exception {
				uploader.setCallback(uploadCallback);
				String uuid = java.util.UUID.randomUUID().toString();
				uploader.runIncrementalUpload(baseURL, accessToken, userId, uuid, dataDir, session, adjunctDir);
				return null;
			}

			@Override
			public boolean onResult(Context arg0, Object arg1) throws Exception {
				return false;
			}

			@Override
			public void onDismissed(Context arg0) throws Exception {
			}
		}) {

			@Override
			public boolean handleError(Exception error) throws Exception {
				uploadCallback.onError("数据上传时遇到未知错误，导致上传失败:" + error.toString(), null);
				return true;
			}
		};
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_up_data, null);
		messageView = (TextView) view.findViewById(R.id.up_message);
		titleView = (TextView) view.findViewById(R.id.dialog_adjunct_title);
		dataProgressBar = (ProgressBar) view.findViewById(R.id.dialog_data_progress);
		adjunctProgressBar = (ProgressBar) view.findViewById(R.id.dialog_adjunct_progress);
		scrollView = (ScrollView) view.findViewById(R.id.up_message_scrollView);
		adjunctTextView = (TextView) view.findViewById(R.id.adjunct_text);
		exitButton = (Button) view.findViewById(R.id.dialog_exit);
		exitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				uploader.setCancelled(true);
				dialog.dismiss();
				if (dataProgress == 100 && adjunctProgress == 100) {

					String successMessage = messageView.getText().toString();
					if (!successMessage.contains("没有需要上传的数据增量")
							|| !successMessage.contains("共上传附件0个")) {
						callback.onSuccess("上传成功", null);
					}
				}
			}
		});
		AlertDialog.Builder myDialgo = new AlertDialog.Builder(context);
		myDialgo.setView(view).setCancelable(false).setTitle("数据上传");
		dialog = myDialgo.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		uploadData.setShowDialog(false);
		uploadData.execute();
	}
}
