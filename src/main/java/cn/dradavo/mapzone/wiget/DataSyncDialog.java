/*
 * Runs a modal sync of the current project on an RxJava background thread and shows each step in a
 * scrolling log. onStart posts startSync, which emits SyncStatus values through a fixed chain:
 * pre-upload hook, upload permission check, incremental upload (only when autoLogin), download
 * permission check, closing the workspace while saving map scale and center, download, local
 * update, then code 9 and completion. A failing check emits a negative code and returns, which
 * ends the chain, and the main-thread observer turns negative codes into the error state. Steps
 * pass data through instance fields such as programmeFile, zdbPath and loginErrorMessage. The
 * static map fields carry state to restoreMap, which applies it once after a finished sync.
 */
package cn.dradavo.mapzone.wiget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.MapPropertyActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.datacheck.LoginHelper;
import cn.dradavo.mapzone.project.DataSyncManager;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.project.ProjectOpener2;
import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzone.project.SyncCallback;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.draderio.core.data.table.ConfigManager;
import com.calvira.dradavo.cache.JsonWrapper;
import com.calvira.dradavo.cache.SchedulerProvider;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.FileUtils2;
import com.calvira.dradavo.common.HttpUtils;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.hook.ActionHook;
import com.calvira.dradavo.hook.ActionHookManager;
import com.tornelor.SyncSession;
import com.tornelor.utils.ReplicaHelper;

import app.transfer.DataSyncClient;
import app.transfer.TransferCallback;
import app.transfer.model.MissionInfo;

import app.geometry.GeoPoint;
import app.core.GeoMap;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This file propose to 同步時的阻塞提示框，可以不處理返回事件
 */
public class DataSyncDialog extends Dialog {

	/**
	 * Passed to the action hook, login, project switching and sync callbacks.
	 */
	private final Context context;
	/**
	 * When false, startSync skips the uploadAdjunct step and goes straight from the upload check
	 * to the download check.
	 */
	private boolean autoLogin = true;

	private TextView actionText;
	private TextView closeButton;
	private TextView stateText;
	private TextView logView;
	private ScrollView logScroll;
	private ProgressBar progressBar;

	/**
	 * Written by loginListener for the two login error states it handles, then read by both
	 * permission checks when re-login fails; other states leave the previous value.
	 */
	private String loginErrorMessage;
	/**
	 * Set at the start of each sync run; beforeClose reopens the parent folder of this path.
	 */
	private String projectPath;
	/**
	 * Cleared at the start of each run and set to zdbPath only just before onComplete, so it stays
	 * null after any failed run.
	 */
	private String syncedZdbPath;

	private String encodedPath;
	/**
	 * Fetched in onStart and told when the incremental upload reports success.
	 */
	private SyncCallback syncListener; // project syn callback
	/**
	 * Read from the mission info file in createContentView and null when that file does not exist;
	 * supplies mission, scheme and project ids to every server step.
	 */
	private ProgrammeFileBean programmeFile;

	/**
	 * Project path taken from download progress messages; reset to an empty string at the start of
	 * each download and opened by the close button after a completed sync.
	 */
	private String zdbPath;

	/**
	 * Both constructors build the view and read the mission info file, and turn off cancelling so
	 * neither the back key nor an outside tap can close the dialog while a sync runs.
	 */
	public DataSyncDialog(Context context, boolean autoLogin) {
		super(context, R.style.custom_dialog);
		this.context = context;
		this.autoLogin = autoLogin;
		View view = createContentView(context);
		setContentView(view);
		setCanceledOnTouchOutside(false);
		setCancelable(false);
	}

	public DataSyncDialog(Context context) {
		super(context, R.style.custom_dialog);
		this.context = context;
		this.autoLogin = true;
		View view = createContentView(context);
		setContentView(view);
		setCanceledOnTouchOutside(false);
		setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		syncListener = MapzoneApplication.getInstance().getHelper().getListener();
		// Queues startSync on the main thread's message queue instead of running it inside
		// onStart, so its login redirect and dismiss happen after onStart has returned.
		actionText.post(new Runnable() {
			@Override
			public void run() {
				startSync(context);
			}
		});
	}

	private void startSync(final Context context) {
		// Without a login the dialog opens the login flow and closes itself without syncing.
		if (!LoginHelper.isLoggedIn()) {
			LoginHelper.startLogin(context);
			dismiss();
			return;
		}
		io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<SyncStatus>() {
			@Override
			public void subscribe(io.reactivex.ObservableEmitter<SyncStatus> emitter) throws Exception {
				syncedZdbPath = null;

				// Cleared first so that restoreMap cannot apply map state from an earlier run if
				// this run fails.
				pendingMapRestore = false;
				projectPath = ConfigManager.getInstance().getProjectPath();
				encodedPath = FileUtils2.encodePath(projectPath);

				// Code 1 describes the pre-upload hook step; the same object is then reused for
				// the hook's failure status.
				SyncStatus status = SyncStatus.of(1);
				emitter.onNext(status);
				// The hook is looked up by the upload action name; a false result emits -1 and
				// stops before any server call.
				ActionHook uploadHook = ActionHookManager.getInstance().getHook("数据上传");
				if (uploadHook != null) {
					boolean canNext = uploadHook.beforeAction(context, "数据上传", null);
					if (!canNext) {
						status.withCodeAndMessage(-1, "执行上传之前的业务出错。");
						emitter.onNext(status);
						return;
					}
				}

				// Order matters: upload permission, upload, download permission, then closing the
				// workspace, so a failed check leaves the open project untouched.
				if (!checkUploadPermission(emitter)) {
					return;
				}
				if (autoLogin) {
					if (!uploadAdjunct(emitter)) {
						return;
					}
				}
				if (!checkDownloadPermission(emitter)) {
					return;
				}
				// Returns nothing and reports its own errors with code 101, so the chain goes on
				// to the download even if closing failed.
				closeWorkspace(emitter);
				if (!downloadData(emitter)) {
					return;
				}
				if (!updateLocalData(emitter)) {
					return;
				}
				// Set before code 9 is emitted, so the map state saved by closeWorkspace becomes
				// available to restoreMap only on a full success.
				pendingMapRestore = true;
				status.withCode(9);
				emitter.onNext(status);
				syncedZdbPath = zdbPath;
				emitter.onComplete();
			}
		}).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(SchedulerProvider.mainThread()).subscribe(new io.reactivex.Observer<SyncStatus>() {

			// Holds the last logged line, so consecutive identical messages, such as repeated
			// progress text, are logged once.
			private String lastMessage = "";

			@Override
			public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
			}

			@Override
			public void onNext(SyncStatus t) {

				// Codes above 100 and below 0 carry their own message text; step codes 1 to 10 are
				// shown through describe in both the title and the log.
				if (isErrorState(t)) {
					appendMessage(String.valueOf(t.message).trim());
				} else {
					Log.i("action", t.describe());
					actionText.setText(t.describe());
					appendMessage(t.describe());
				}
				// Negative codes switch the dialog to its error state; the background chain has
				// already returned, so no further statuses arrive.
				if (t.code < 0) {
					showError();
				}
			}

			// Exceptions thrown inside subscribe arrive here and are shown like a failed step.
			@Override
			public void onError(Throwable e) {
				appendMessage(e.getMessage() != null ? e.getMessage() : e.toString());
				showError();
				Log.e("TAG", Log.getStackTraceString(e));
			}

			// Records the finish time, then swaps the close button's handler so it opens the newly
			// downloaded project instead of running beforeClose.
			@Override
			public void onComplete() {
				// record sync time
				SharedPreferences dataSignPreferences = getContext().getSharedPreferences("sync_sign",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor dataSignEditor = dataSignPreferences.edit();
				long currtTime = System.currentTimeMillis();
				// Stores the time under sync_time in the private sync_sign preferences; commit
				// writes synchronously before the UI changes.
				dataSignEditor.putLong("sync_time", currtTime);
				dataSignEditor.commit();

				actionText.setText("数据同步");
				progressBar.setVisibility(View.GONE);
				stateText.setVisibility(View.VISIBLE);
				closeButton.setVisibility(View.VISIBLE);
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RunLogger.log("DataSuncDialog - >doAction  onClick");
						ProjectOpener2.openProjectAsync(MapzoneApplication.getInstance().getCurrentActivity(),
								zdbPath, 0);
						dismiss();
					}
				});
			}

			// Skips a message equal to the previous one; the scroll is posted so it runs after the
			// appended text has been laid out.
			private void appendMessage(String msg) {
				if (msg.equals(this.lastMessage)) {
					return;
				}
				logView.append(msg + "\n");
				logView.post(new Runnable() {
					@Override
					public void run() {
						logScroll.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
				this.lastMessage = msg;
			}
		});

	}


	/**
	 * Posts token, user id and mission id to mission_info.do and accepts server code "100". Code
	 * "106" triggers one re-login on this background thread and one retry with the same request. A
	 * data.enableDownload of 0 is rejected. Every failure emits -5 and returns false.
	 */
	private boolean checkDownloadPermission(io.reactivex.ObservableEmitter<SyncStatus> emitter) {
		emitter.onNext(SyncStatus.of(5));
		SyncStatus status = new SyncStatus(0);
		OkHttpClient client = HttpUtils.getClient();
		String getRightUrl = "http://" + ServerConfig.getServerHost() + "/" + ServerConfig.contextPath
				+ "/v1/mission_info.do";
		FormBody rightBody = new FormBody.Builder().add("token", LoginSet.userLogin.getLoginInfo().getToken())
				.add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
				.add("mission_id", programmeFile.getMissionID()).build();

		Request rightRequest = new Request.Builder().url(getRightUrl).post(rightBody).build();
		try {
			Response rightResponse = client.newCall(rightRequest).execute();
			if (rightResponse == null || rightResponse.code() != 200) {
				status.withCodeAndMessage(-5, "检查下载权限失败 code：" + rightResponse.code());
				emitter.onNext(status);
				return false;
			}
			JSONObject json = new JSONObject(rightResponse.body().string());
			// getString throws JSONException when code is absent, which the catch below reports
			// with -5.
			String code = json.getString("code");
			if (!"100".equals(code)) {
				if (code.equals("106")) {
					LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
					boolean isSuccess = LoginSet.userLogin.getPublicKeyNotOpenThread(loginInfo.getUser(),
							loginInfo.getPwd(), loginListener);
					if (!isSuccess) {
						// The message comes from loginListener, which runs during the re-login
						// call above.
						status.withCodeAndMessage(-5, loginErrorMessage);
						emitter.onNext(status);
						return false;
					}
					rightResponse = client.newCall(rightRequest).execute();
					if (rightResponse.code() != 200) {
						status.withCodeAndMessage(-5, "检查下载权限失败 code：" + rightResponse.code());
						emitter.onNext(status);
						return false;
					}
					json = new JSONObject(rightResponse.body().string());
					code = json.getString("code");
					if (!"100".equals(code)) {
						status.withCodeAndMessage(-5, "服务器：获取任务详情失败：code：" + code + " message："
								+ json.getString("message"));
						emitter.onNext(status);
						return false;
					}
				} else {
					status.withCodeAndMessage(-5,
							"服务器：获取任务详情失败：code：" + code + " message：" + json.getString("message"));
					emitter.onNext(status);
					return false;
				}
			}

			JSONObject jsonData = json.getJSONObject("data");
			// A missing enableDownload field counts as 1 (allowed); for example
			// {"enableDownload":0} stops the sync with -5, while {} lets it go on.
			int enableDownload = jsonData.has("enableDownload") ? jsonData.getInt("enableDownload") : 1;
			if (enableDownload == 0) {
				status.withCodeAndMessage(-5, "当前用户不允许更新数据");
				emitter.onNext(status);
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			status.withCodeAndMessage(-5, "检查下载权限失败 ：" + e.toString());
			emitter.onNext(status);
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			status.withCodeAndMessage(-5, "解析任务详情json信息失败 ：" + e.toString());
			emitter.onNext(status);
			return false;
		}
		return true;
	}

	/**
	 * Reads and clears the path closeWorkspace stored under PENDING_ZDB_KEY, copies that path's
	 * parent folder under baseDir/beforeUpdataFile/, deletes it unless it is the folder just
	 * downloaded, and reloads the project list. Any exception emits -8 and returns false.
	 */
	private boolean updateLocalData(io.reactivex.ObservableEmitter<SyncStatus> emitter) {
		emitter.onNext(SyncStatus.of(8));
		boolean success = true;

		try {
			// now the workspace was closed, and the previous zdb path was saved in
			// PENDING_ZDB_KEY
			String pendingZdbPath = AppSettings.getInstance().getPreference(ReplicaHelper.PENDING_ZDB_KEY, "");

			// remove the PENDING_ZDB_KEY
			AppSettings.getInstance().setString(ReplicaHelper.PENDING_ZDB_KEY, "");
			// pendingZdbPath can be empty
			if (!TextUtils.isEmpty(pendingZdbPath)) {
				// Only the last path parts are compared; when the current import dir and the
				// pending path share a name, the workspace is switched out again before the folder
				// is copied and deleted.
				String oldName = new File(AppSettings.getInstance().getImportDir()).getName();
				String newname = new File(pendingZdbPath).getName();
				if (newname.equals(oldName)) {
					ProjectOpener2.prepareSwitch(context, MapzoneApplication.getInstance().getMapControl());
				}
				// back up the old project folder, then delete it
				File oldfolder = new File(pendingZdbPath).getParentFile();
				try {
					FileUtils.copyDirectory(oldfolder.getAbsolutePath(),
							AppSettings.getInstance().getBaseDir() + "/beforeUpdataFile/" + oldfolder.getName() + "/", null);
					// a project downloaded again under its name is unzipped into the same folder, which stays
					if (!oldfolder.getAbsoluteFile().equals(new File(zdbPath).getAbsoluteFile())) {
						FileUtils2.deleteDirectory(oldfolder.getAbsolutePath());
					}
				} catch (IOException e) {
					// A failed copy or delete is only printed; the update step still reports
					// success.
					e.printStackTrace();
				}

				// The list is reloaded only when the current activity is a MapPropertyActivity;
				// with no pending path only this reload happens.
				Activity mainActivity = MapzoneApplication.getInstance().getCurrentActivity();
				if (mainActivity instanceof MapPropertyActivity) {
					((MapPropertyActivity) mainActivity).reloadProjectList();
				}

			} else {
				Activity mainActivity = MapzoneApplication.getInstance().getCurrentActivity();
				if (mainActivity instanceof MapPropertyActivity) {
					((MapPropertyActivity) mainActivity).reloadProjectList();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
			emitter.onNext(new SyncStatus(-8, "更新数据出错：" + e.getMessage()));
		}
		return success;
	}

	// map state saved before the project is closed, restored by restoreMap
	private static boolean pendingMapRestore;
	private static GeoPoint mapCenter;
	private static double mapScale;

	/**
	 * Restores the map scale and center saved before the last sync, if a sync has
	 * completed since.
	 */
	public static boolean restoreMap(MapControl mapControl) {

		// Applies the saved scale and center at most once per successful sync, clears the flag,
		// and returns whether anything was applied.
		boolean result = false;
		if (pendingMapRestore) {
			mapControl.setMapScale(mapScale);
			mapControl.setCenter(mapCenter.getX(), mapCenter.getY());
			result = true;
			pendingMapRestore = false;
		}
		return result;
	}

	/**
	 * Uploads incremental data for the current project. The callbacks write uploadResult, and the
	 * method returns whatever value they have left there when runIncrementalUpload returns; it
	 * starts as true. Progress and success are emitted as code 101, and errors as -4.
	 */
	private boolean uploadAdjunct(final io.reactivex.ObservableEmitter<SyncStatus> emitter) {
		final boolean[] uploadResult = new boolean[1];
		uploadResult[0] = true;
		emitter.onNext(SyncStatus.of(4));
		final SyncStatus status = new SyncStatus(0);
		if (programmeFile == null) {
			status.withCodeAndMessage(-4,
					"数据目录下没有" + ReplicaHelper.MISSION_INFO_FILE + "文件无法上传");
			emitter.onNext(status);
			return uploadResult[0];
		}
		DataSyncManager syncProjectHelper = MapzoneApplication.getInstance().getHelper();
		// This local zdbPath shadows the field; the upload always uses the absolute path of the
		// project that is open now.
		String zdbPath = new File(ConfigManager.getInstance().getProjectPath()).getAbsolutePath();
		String selectIds = syncProjectHelper.getSelectedIds();
		String selectAdapps = ConfigManager.getInstance().getProjectConfig().getLayerNames();

		// Joins selected ids and layer names with a semicolon, for example ids "1,2" and layers
		// "L1" give "1,2;L1"; with no layer names only the ids are sent.
		String result = "";
		if (!TextUtils.isEmpty(selectAdapps)) {
			result = selectIds + ";" + selectAdapps;
		} else {
			result = selectIds;
		}
		String serialNumber = programmeFile.getProjectId();
		String userName = LoginSet.userLogin.getLoginInfo().getUser();
		String token = LoginSet.userLogin.getLoginInfo().getToken();
		String callback = ServerConfig.getBaseUrl() + "uploadAdjunct.do";
		final SyncSession session;
		session = new SyncSession(AppSettings.getInstance().getAttachmentDir(), callback, serialNumber, userName, token);

		session.setMode(1);
		DataSyncClient syncClient = new DataSyncClient(AppSettings.getInstance().getBaseDir());
		syncClient.setCallback(new TransferCallback() {
			@Override
			public void onProgress(int progress, String message, Object tag) {
				logMessage("receive_message" + progress + " ; " + message + " ; " + tag);
				status.withCodeAndMessage(101, message);
				emitter.onNext(status);
			}

			@Override
			public void onSuccess(String message, Object tag) {
				logMessage("onSuccess" + message + " ; " + tag);
				status.withCodeAndMessage(101, message);
				emitter.onNext(status);
				// The sync listener is notified only when the success message equals this exact
				// text; other success messages just log.
				if (message.equals("增量数据上传成功")) {
					if (syncListener != null) {
						syncListener.onIncrementUploaded(context);
					}
				}
				uploadResult[0] = true;
			}

			@Override
			public void onError(String message, Object tag) {
				logMessage("onFail" + message + " ; " + tag);
				status.withCodeAndMessage(-4, message);
				emitter.onNext(status);
				uploadResult[0] = false;

			}
		});
		// A new random id is made for each upload call.
		String uuid = UUID.randomUUID().toString();
		syncClient.runIncrementalUpload(zdbPath, ServerConfig.getServerHost()+"/"+ServerConfig.contextPath, ServerConfig.getDownloadDataService(), uuid, result, session,serialNumber);
		return uploadResult[0];
	}

	/**
	 * Asks the same mission_info.do endpoint as the download check but reads enableUpload. On code
	 * "106" it logs the expired token, emits step 3, re-logs in, emits step 2 again and retries
	 * once. A failed login emits -3. Other failures emit -2, and any exception is caught and
	 * reported the same way.
	 */
	private boolean checkUploadPermission(io.reactivex.ObservableEmitter<SyncStatus> emitter) {
		emitter.onNext(SyncStatus.of(2));
		final SyncStatus status = new SyncStatus(0);
		OkHttpClient client = HttpUtils.getClient();
		String getRightUrl = "http://" + ServerConfig.getServerHost() + "/" + ServerConfig.contextPath
				+ "/v1/mission_info.do";
		FormBody rightBody = new FormBody.Builder().add("token", LoginSet.userLogin.getLoginInfo().getToken())
				.add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
				.add("mission_id", programmeFile.getMissionID()).build();

		Request rightRequest = new Request.Builder().url(getRightUrl).post(rightBody).build();
		Response response = null;
		try {
			response = client.newCall(rightRequest).execute();

			if (response != null && response.code() == 200) {
				String backStr = response.body().string();
				JsonWrapper backJsonMessage = new JsonWrapper(backStr);
				// An empty JsonWrapper is treated as a parse failure and the raw body is shown in
				// the message.
				if (backJsonMessage.isEmpty()) {
					status.withCodeAndMessage(-2, "检查上传权限失败: json解析出错" + backStr);
					emitter.onNext(status);
					return false;
				}
				String code = backJsonMessage.getString("code");
				if (!"100".equals(code)) {
					if (code.equals("106")) {
						// The one status object is emitted twice here: first as a 101 message,
						// then as step 3 so the title shows the auto-login step.
						status.withCodeAndMessage(101, "token 失效");
						emitter.onNext(status);
						status.withCode(3);
						emitter.onNext(status);
						LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
						boolean isSuccess = LoginSet.userLogin.getPublicKeyNotOpenThread(loginInfo.getUser(),
								loginInfo.getPwd(), loginListener);
						if (!isSuccess) {
							status.withCodeAndMessage(-3, loginErrorMessage);
							emitter.onNext(status);
							return false;
						}
						status.withCode(2);
						emitter.onNext(status);
						response = client.newCall(rightRequest).execute();
						if (response == null || response.code() != 200) {
							status.withCodeAndMessage(-2, "检查上传权限失败: code:" + response.code());
							emitter.onNext(status);
							return false;
						}
						backStr = response.body().string();
						backJsonMessage = new JsonWrapper(backStr);
						if (backJsonMessage.isEmpty()) {
							status.withCodeAndMessage(-2, "检查上传权限失败: json解析出错" + backStr);
							emitter.onNext(status);
							return false;
						}
						code = backJsonMessage.getString("code");
						if (!"100".equals(code)) {
							status.withCodeAndMessage(-2,
									"检查上传权限失败: message:" + backJsonMessage.getString("message"));
							emitter.onNext(status);
							return false;
						}

					} else {
						status.withCodeAndMessage(-2, "检查上传权限失败: message:" + backJsonMessage.getString("message"));
						emitter.onNext(status);
						return false;
					}
				}
				JsonWrapper jsonWrapper = backJsonMessage.getObject("data");
				// getInt falls back to 1, so a missing enableUpload field allows the upload.
				int uploadLegth = jsonWrapper.getInt("enableUpload", 1);
				if (uploadLegth == 0) {
					status.withCodeAndMessage(-2, "当前用户不允许上传数据");
					emitter.onNext(status);
					return false;
				}
			} else {
				status.withCodeAndMessage(-2, "检查上传权限失败: code：" + response.code());
				emitter.onNext(status);
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			status.withCodeAndMessage(-2, "检查上传权限失败 ：" + e.toString());
			emitter.onNext(status);
			return false;
		} finally {
			if (response != null) {
				response.code();
			}
		}
		return true;
	}

	private void logMessage(String msg) {
	}

	/**
	 * Login errors set the message the permission checks show; a wrong user or password also
	 * clears the stored encrypted login info and the current login, so a later sync starts with
	 * the login flow.
	 */
	private LoginResultListener loginListener = new LoginResultListener() {
		@Override
		public void onLoginResult(int state, String resultDescription) {
			if (state == LoginCAS.LOGIN_ERROR) {
				loginErrorMessage = "token失效，自动登录失败：" + resultDescription;
			}
			if (state == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
				AppSettings.getInstance().setString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
				LoginSet.userLogin.setLoginInfo(null);
				loginErrorMessage = "token失效，自动登录失败：" + resultDescription;
			}
		}
	};



	/**
	 * Shows the close button, whose handler from bindViews runs beforeClose, so a failed sync can
	 * reopen the project it closed.
	 */
	private void showError() {
		closeButton.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		stateText.setVisibility(View.VISIBLE);
		stateText.setTextColor(Color.RED);
		stateText.setText("出错");
	}

	/**
	 * The mission info file is looked for in the parent of the import dir, for example import dir
	 * /x/proj/data gives /x/proj/ plus the file name.
	 */
	private View createContentView(Context context) {
		View view = View.inflate(context, R.layout.dialog_data_sync_layout, null);
		bindViews(view);

		File missionInfoFile = new File(new File(AppSettings.getInstance().getImportDir()).getParent() + "/"
				+ ReplicaHelper.MISSION_INFO_FILE);
		if (missionInfoFile.exists()) {
			programmeFile = FileUtils.readProgrammeFile(missionInfoFile);
		}
		return view;
	}


	/**
	 * Builds a MissionInfo from programmeFile and asks the sync client to create the project
	 * either by mission or by scheme. Progress is emitted as code 102 and errors as -6. The result
	 * flag works the same way as in uploadAdjunct.
	 */
	private boolean downloadData(io.reactivex.ObservableEmitter<SyncStatus> emitter) {
		zdbPath = "";
		final boolean[] result = new boolean[1];
		result[0] = true;
		emitter.onNext(SyncStatus.of(6));
		final SyncStatus status = new SyncStatus(0);
		MissionInfo missionInfo = new MissionInfo(programmeFile.getCreateTime(), programmeFile.getCreateUserID(),
				programmeFile.isEnableDownload(), programmeFile.isEnableUpload(), programmeFile.getMissionID(),
				programmeFile.getMissionName(), programmeFile.getProjectCount(), programmeFile.getSchemeID());



		DataSyncClient syncClient = new DataSyncClient(AppSettings.getInstance().getBaseDir());
		syncClient.setCallback(new TransferCallback() {
			@Override
			public void onProgress(int progress, String message, Object tag) {
				logMessage("receive_message" + progress + " ; " + message + " ; " + tag);
				status.withCodeAndMessage(102, message);
				emitter.onNext(status);

				// A progress message naming the project path carries it after "%%", for example
				// "...%%/sdcard/p/a.zdb" sets zdbPath to "/sdcard/p/a.zdb".
				if (message.contains("工程路径")) {
					// the project path follows the "%%" separator
					zdbPath = message.split("%%")[1];
					logMessage("zdbPath = " + zdbPath);
				}

			}

			@Override
			public void onSuccess(String message, Object tag) {
				result[0] = true;
				logMessage("onSuccess" + message + " ; " + tag);
				status.withCodeAndMessage(102, message);
				emitter.onNext(status);
			}

			@Override
			public void onError(String message, Object tag) {
				result[0] = false;
				status.withCodeAndMessage(-6, message);
				emitter.onNext(status);
				logMessage("onFail" + message + " ; " + tag);
			}
		});

		String target = ServerConfig.getServerHost()+"/"+ServerConfig.contextPath;
		// Only this exact download type creates the project by mission; any other value, null
		// included, creates it by scheme with the stored scope data.
		if ("选择任务下载".equals(programmeFile.getDownLoadType())) {
			syncClient.createProjectByMission(missionInfo.getMissionName(), target, missionInfo);
		} else {
			syncClient.createProjectByScheme(programmeFile.getProjcetName(), target, programmeFile.getScopeMessage(),
					programmeFile.getSchemeID(), programmeFile.getSchemeName(), programmeFile.getScopeJson());
		}

		return result[0];
	}

	/**
	 * Looks up the dialog's views; the close button stays hidden until onComplete or showError
	 * reveals it, and by default it runs beforeClose and then dismisses.
	 */
	protected void bindViews(View view) {
		actionText = (TextView) view.findViewById(R.id.tv_run_action_data_sync_layout);
		closeButton = (TextView) view.findViewById(R.id.btn_close_data_sync_dialog);
		stateText = (TextView) view.findViewById(R.id.tv_state_before_data_sync_dialog);
		logView = (TextView) view.findViewById(R.id.tv_log_console_action_data_sync_layout);
		logScroll = (ScrollView) view.findViewById(R.id.sv_log_console_action_data_sync_layout);
		progressBar = (ProgressBar) view.findViewById(R.id.pb_state_data_sync_dialog);
		closeButton.setVisibility(View.GONE);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataSyncDialog.this.beforeClose();
				dismiss();
			}
		});
	}

	/**
	 * When a sync fails after closeWorkspace, no workspace is open, so the parent folder of
	 * projectPath is opened again; when a workspace is still open nothing happens.
	 */
	private void beforeClose() {
		RunLogger.log("DataSyncDialog->beforeClose");

		ConfigManager configManager = ConfigManager.getInstance();
		boolean isOpen = configManager.isWorkspaceOpen();
		if (!isOpen) {
			File parentFile = new File(projectPath).getParentFile();
			if (null != parentFile) {
				RunLogger.log("DataSyncDialog->beforeClose  parentFile != null");
				ProjectOpener2.openProjectAsync(MapzoneApplication.getInstance().getCurrentActivity(),
						parentFile.getAbsolutePath(), 0);
			}
		}

	}

	/**
	 * Mutable status passed to the observer: codes 1 to 10 name steps, 101 and 102 carry upload or
	 * close and download messages, and negative codes mark failures (-1 hook, -2 upload check, -3
	 * login, -4 upload, -5 download check, -6 download, -8 update). The with methods return this
	 * so one instance is reused within a step.
	 */
	public static class SyncStatus {
		int code;
		String message;

		public SyncStatus(int code) {
			this(code, "");
		}

		public static SyncStatus of(int code) {
			return new SyncStatus(code);
		}

		public SyncStatus withCode(int code) {
			this.code = code;
			return this;
		}

		public SyncStatus(int code, String message) {
			super();
			this.code = code;
			this.message = message;
		}

		public SyncStatus withCodeAndMessage(int code, String message) {
			this.code = code;
			this.message = message;
			return this;
		}

		/**
		 * Codes without a step name fall back to the number as text; the observer never calls this
		 * for codes above 100 or below 0.
		 */
		public String describe() {
			switch (code) {
			case 1:
				return "执行上传之前的业务";
			case 2:
				return "检查上传权限";
			case 3:
				return "自动登录";
			case 4:
				return "上传数据到服务器";
			case 5:
				return "检查下载权限";
			case 6:
				return "从服务器下载数据";
			case 7:
				return "备份地图文档";
			case 8:
				return "更新数据";
			case 9:
				return "数据同步完成";
			case 10:
				return "还原地图文档";
			default:
				return Integer.toString(code);
			}
		}
	}

	/**
	 * True for message codes (above 100) as well as errors, so both show their message; only
	 * negative codes also trigger showError.
	 */
	private boolean isErrorState(SyncStatus status) {

		return status.code > 100 || status.code < 0;
	}

	/**
	 * Stores the current import dir under PENDING_ZDB_KEY before closing, so updateLocalData can
	 * find and replace it, then closes the workspace and saves the map scale and center for
	 * restoreMap. Failures are only logged as 101 messages, so the sync continues.
	 */
	private void closeWorkspace(io.reactivex.ObservableEmitter<SyncStatus> emitter) {
		emitter.onNext(SyncStatus.of(7));
		final SyncStatus status = new SyncStatus(0);
		try {
			// save the current zdb path in PENDING_ZDB_KEY
			AppSettings.getInstance().setString(ReplicaHelper.PENDING_ZDB_KEY,
					AppSettings.getInstance().getImportDir());


			// close the current workspace
			status.withCodeAndMessage(101, "关闭当前工程");
			emitter.onNext(status);
			ProjectOpener2.prepareSwitch(context, MapzoneApplication.getInstance().getMapControl());


			status.withCodeAndMessage(101, "备份地图参数");
			emitter.onNext(status);

			GeoMap map = MapzoneApplication.getInstance().getMapControl().getGeoMap();
			mapScale = map.getScale();
			mapCenter = map.getCenter();


		} catch (Exception e) {
			e.printStackTrace();
			status.withCodeAndMessage(101, "关闭当前工程出错：" + e.getMessage());
			emitter.onNext(status);
		}
	}
}
