/*
 * Runs one sync session for a patrol card. It connects over Bluetooth, shows the card's battery
 * and storage, reads its GPS records, writes them as JSON through TrackJsonWriter and uploads the
 * resulting file with the user token. The integer syncState is the shared state machine: every
 * step sets it and calls updateStateView, and the sync button's click handler picks the next
 * action from it. Card events arrive through a BluetoothEventAdapter registered in connectDevice
 * and are moved to the UI thread with runOnUiThread, while the JSON is built on its own thread.
 * The button path is checkFirmwareVersion, then startSync, then onRecordsLoaded and the JSON
 * write; uploadTrack sends TrackJsonWriter.trackZipFile.
 */
package com.zallabex.zmnmodule.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.card.BluetoothEventAdapter;
import com.zallabex.zmnmodule.card.CardBindingState;
import com.zallabex.zmnmodule.card.PatrolCardModel;
import com.zallabex.zmnmodule.card.TrackJsonWriter;
import com.zallabex.zmnmodule.bluetooth2.CardInfo;
import com.zallabex.zmnmodule.bluetooth2.GpsRecord;
import com.zallabex.zmnmodule.network.NetCallback;
import com.zallabex.zmnmodule.network.RetrofitUtil;
import com.zallabex.zmnmodule.network.RxHelper;
import com.zallabex.zmnmodule.network.bean.LocationJsonBean;
import com.zallabex.zmnmodule.network.bean.TeamPersonnelInfo;
import com.zallabex.zmnmodule.network.bean.TrackCardSettingBean;
import com.zallabex.zmnmodule.network.bean.UploadTrackStateResult;
import com.zallabex.zmnmodule.sos.DeviceInfoUtil;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.drawable.DateUtils;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;
import com.zallabex.zmnmodule.view.CircleProgressView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TrackSyncActivity extends MzTitleBarActivity {
	private LoadingDialog progressDialog;

	private TextView trackCardText;// 轨迹卡卡号
	private TextView namePhoneText;// 姓名|手机号
	private TextView departmentText;// 所属单位
	private TextView linkStateText;// 连接状态
	private TextView electricText;// 电量
	private TextView memoryText;// 存储
	private LinearLayout stateLayout;// 同步结果
	private TextView stateText;
	private ImageView stateImage;
	private CircleProgressView progressView;
	private TextView progressText;
	private TextView syncTrackText;
	private Button syncButton;

	private String cardCode = "";
	private String phoneNum = "";
	private String recordTime = "";
	/**
	 * Replaced by the card's record list in onRecordsLoaded; uploadTrack later walks this list to
	 * count days with track data.
	 */
	private List<GpsRecord> trackPoints = new ArrayList<>();
	/**
	 * Parses the recordTime extra, whose text must match this pattern for the time filter to
	 * apply.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Turns a record timestamp into a day key, so records from the same calendar day compare equal
	 * in uploadTrack.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	private int syncState = 1;// 1、待上传 2、同步中 3、同步失败 4、上传中 5、上传失败 6、上传成功 7、巡护卡中没有数据
	private int workType;
	/**
	 * Set only by a successful upload and read by updateStateView in state 6.
	 */
	int trackDays = 0;
	/**
	 * Stays null until onSessionStarted; while null, checkFirmwareVersion skips the version check
	 * and syncs directly.
	 */
	private CardInfo cardStatus;
	private TeamPersonnelInfo personnelInfo;

	public TrackSyncActivity() {
		new Handler();
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);
		setContentView(R.layout.activity_track_sync);
		setTitle("轨迹同步");
		addTextMenuItem("重新连接", new SafeClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				AlertDialog.Builder dialog = new AlertDialog.Builder(TrackSyncActivity.this);
				dialog.setTitle("提示!");
				dialog.setMessage("请检查巡护卡是否开机、手机蓝牙是否开启，多次连接失败后，可重启手机或APP后重试。");
				dialog.setPositiveButton("重新连接", (dialog1, which) -> {
					// Reconnects when the binding is not ready, or when it is ready but no system
					// connection is in progress; if it is ready and already connecting, the button
					// does nothing.
					CardBindingState instance = CardBindingState.getInstance();
					if (!instance.isReady()) {
						connectDevice();
					} else {
						boolean systemConnecting = instance.isSystemConnecting();
						if (!systemConnecting) {
							connectDevice();
						}
					}

				});
				dialog.setNegativeButton("取消", (dialog12, which) -> dialog12.dismiss());

				AlertDialog aDialog = dialog.create();
				aDialog.show();
				//可以设置显示的View的大小，会自动匹配到新大小
				WindowManager.LayoutParams layoutParams = aDialog.getWindow()
						.getAttributes();
				// The dialog takes nine tenths of the screen width, truncated: 1080 px gives 972.
				layoutParams.width = DeviceInfoUtil.getScreenWidth(context) * 9 / 10;
				layoutParams.gravity = Gravity.CENTER;
				aDialog.getWindow().setAttributes(layoutParams);
			}
		});
		initView();

		syncState = 1;
		updateStateView();

		Intent intent = getIntent();
		// cardCode must be present in the intent, because startsWith is called on it right away.
		cardCode = intent.getStringExtra("toUpperCase");
		phoneNum = intent.getStringExtra("phoneNum");
		recordTime = intent.getStringExtra("recordTime");
		// Strips the longer prefix first so it is not taken for the shorter one: "SN----A1B2"
		// shows "A1B2" and "----A1B2" shows "A1B2".
		if (cardCode.startsWith("SN----")) {
			trackCardText.setText(cardCode.substring(6, cardCode.length()));
		} else if (cardCode.startsWith("----")) {
			trackCardText.setText(cardCode.substring(4, cardCode.length()));
		} else {
			trackCardText.setText(cardCode);
		}

		personnelInfo = (TeamPersonnelInfo) intent.getSerializableExtra("team_personnel_info");
		if (personnelInfo != null) {
			if (personnelInfo.getUserName() != null) {
				namePhoneText.setText(personnelInfo.getUserName() + " | " + phoneNum);
			}
			if (personnelInfo.getOrgName() != null) {
				departmentText.setText(personnelInfo.getOrgName());
			}

		}
		// Connection starts as soon as the screen opens; the user only has to reconnect through
		// the menu if it fails.
		connectDevice();

	}

	private void loadWorkType() {
		// A stored -1 means no cached value yet, so the setting is fetched with the user token and
		// cached after a non-null reply.
		workType = AppSettings.getInstance().getInt("workType", -1);
		if (workType != -1) {
			applyWorkType(workType);
		} else {
			HashMap<String, String> postMap = new HashMap<>();
			postMap.put("token", UserSession.getInstance().getToken());
			RxHelper.deploy(RetrofitUtil.getRetrofit().getSettings(RxHelper.dataDispose(postMap)), new NetCallback<TrackCardSettingBean>() {
				@Override
				public void onCompleted(TrackCardSettingBean trackCardSettingBean) {
					if (trackCardSettingBean != null) {
						workType = trackCardSettingBean.getWorkType();
						AppSettings.getInstance().setInt("workType", workType);
						applyWorkType(workType);
					}
				}

				@Override
				public void onFailed(String msg) {
					super.onFailed(msg);
					// The fallback of 1 is applied but not cached, so the next call asks the
					// server again.
					workType = 1;
					applyWorkType(workType);
				}
			});
		}
	}

	/**
	 * workType 为 0 时使用 6，其他情况使用 3
	 *
	 * @param workType
	 */
	private void applyWorkType(int workType) {
		if (0 == workType) {
			PatrolCardModel.getInstance().hasState(6);
		} else {
			PatrolCardModel.getInstance().hasState(3);
		}
	}

	/**
	 * 注册蓝牙相关联动监听.
	 */
	private void registerDeviceCallbacks() {
		// 监听蓝牙相关数据
		PatrolCardModel.getInstance().addListenerWithContext(new BluetoothEventAdapter() {
			@Override
			public void onSessionStarted(CardInfo status) {
				RunLogger.log("gainFirmwareVersion,获取巡护卡信息 VER=" + status.getVersion() + "，电量=" + status.getBatteryLevel());
				runOnUiThread(() -> {
					cardStatus = status;
					// getFreeStorage must be a numeric string, or Integer.valueOf throws on the UI
					// thread. Percent is that value over 3072, truncated: 1536 gives 50, and 3072
					// or more gives 100 or above.
					int storageUse = Integer.valueOf(status.getFreeStorage());// 剩余总存储空间
					int percent = (int) ((float) storageUse / 3072 * 100);
					electricText.setText("电量：" + Integer.valueOf(status.getBatteryLevel()) + "%");
					memoryText.setText("剩余存储：" + percent + "%");
					// Runs on every session start, so the card state is set again after each
					// reconnect.
					loadWorkType();
				});
			}

			@Override
			public void onRecordsLoaded(List<GpsRecord> records, boolean success) {

				runOnUiThread(() -> {
					trackPoints = records;
					// A failed read or a null list both end in sync failure (state 3), and the
					// button then offers a retry through startSync.
					if (!(success && records != null)) {
						syncState = 3;
						updateStateView();
					} else {
						// A successful read with fewer than 100 records counts as an empty card
						// (state 7) and nothing is written or uploaded.
						if (records.size() < 100) {
							syncState = 7;
							updateStateView();
						} else {
							// JSON assembly and the file write run off the UI thread; the local
							// list below shadows the trackPoints field, which keeps the raw
							// records.
							new Thread(() -> {
								// 组装轨迹点 JSON
								LocationJsonBean locationJsonBean = new LocationJsonBean(personnelInfo.getUserId(),
										UserSession.getInstance().getUser().getUser_id(),
										CardBindingState.getInstance().getBluetoothMacInfo(context),
										DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
								List<List<String>> trackPoints = new ArrayList<>();
								for (GpsRecord gpsRecord : records) {

									// When recordTime is set, records stamped earlier than it are
									// dropped; if it cannot be parsed, the error is printed and
									// the record is kept.
									if (!TextUtils.isEmpty(recordTime)) {
										try {
											Date date = dateTimeFormat.parse(recordTime);
											if (gpsRecord.getTimestamp() < date.getTime()) {
												continue;
											}
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
									List<String> track = new ArrayList<>();
									// Coordinates are written with seven decimals, so 30.123456789
									// becomes "30.1234568", and the timestamp is written as its
									// raw number.
									track.add(String.format("%.7f", gpsRecord.getLatitude()));
									track.add(String.format("%.7f", gpsRecord.getLongitude()));
									track.add(String.valueOf(gpsRecord.getTimestamp()));
									trackPoints.add(track);
								}
								Gson jsonConverter = new GsonBuilder().create();
								locationJsonBean.setTrackPoints(trackPoints);
								String trackJson = jsonConverter.toJson(locationJsonBean, LocationJsonBean.class);
								// The callback receives this activity, so whatever runs after the
								// write can update this screen.
								TrackJsonWriter.writeTrackJson(trackJson, new TrackWriteCallback(TrackSyncActivity.this));
							}).start();
						}
					}

				});
			}

			@Override
			public void onConnected(final boolean isConnect) {
				// Sets the storage text to 100% whatever the value of isConnect.
				runOnUiThread(() -> memoryText.setText("剩余存储：100%"));
			}

			@Override
			public void onBusyChanged(boolean busy) {

			}

			@Override
			public void onEnabledChanged(boolean enabled) {
				runOnUiThread(() -> {
					if (enabled) {
						// The card only counts as connected when Bluetooth is on and the binding
						// flow has started; otherwise the screen stays in its connecting look.
						if (CardBindingState.getInstance().isFlowStarted()) {
							updateConnectionState(true);
						} else {
							updateConnectionState(false);
						}

					} else {
						updateConnectionState(false);
					}
				});
			}
		}, this);
	}

	/**
	 * 连接蓝牙
	 */
	private void connectDevice() {
		linkStateText.setText("正在连接");
		linkStateText.setTextColor(getResources().getColor(R.color.grey));
		// Callbacks are registered before connect is called, so no event from the new connection
		// can arrive before there is a listener.
		registerDeviceCallbacks();
		PatrolCardModel.getInstance().connect(this);
		CardBindingState.getInstance().setSystemConnecting(true);

	}

	/**
	 * 判断固件版本：巡护卡固件版本低于要求的版本时提示升级（可跳转 OtaActivity），否则开始同步
	 */
	private void checkFirmwareVersion() {
		String phoneNum = CardBindingState.getInstance().getCardNumber();
		if (!TextUtils.isEmpty(phoneNum) && cardStatus != null) {
			if (!TextUtils.isEmpty(cardStatus.getVersion())) {
				// Characters 1 to 5 of each version are read with the dots removed, so "V1.2.3"
				// gives 123. Both strings need at least six characters and digits in that range,
				// or parsing throws.
				int cardVersion = Integer.valueOf(cardStatus.getVersion().substring(1, 6).replace(".", ""));
				int phoneVersion = Integer.valueOf(phoneNum.substring(1, 6).replace(".", ""));
				// The value from getCardNumber is treated as the required version: syncing goes
				// ahead when it is not above the card's version, and otherwise the upgrade dialog
				// is shown.
				if (phoneVersion <= cardVersion) {
					startSync();
				} else if (phoneVersion > cardVersion) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(TrackSyncActivity.this);
					dialog.setTitle("提示!");
					dialog.setMessage("巡护卡固件版本低，需要升级固件，请升级。");

					dialog.setPositiveButton("升级", (dialog13, which) -> {
						Intent intent = new Intent(this, OtaActivity.class);
						startActivity(intent);
					});

					dialog.setNegativeButton("取消", (dialog1, which) -> dialog1.dismiss());

					AlertDialog aDialog = dialog.create();
					aDialog.show();
					//可以设置显示的View的大小，会自动匹配到新大小
					WindowManager.LayoutParams layoutParams = aDialog.getWindow()
							.getAttributes();
					layoutParams.width = DeviceInfoUtil.getScreenWidth(context) * 9 / 10;
					layoutParams.gravity = Gravity.CENTER;
					aDialog.getWindow().setAttributes(layoutParams);
				}
			} else {
				startSync();
			}
		} else {
			startSync();
		}
	}

	/**
	 * 开启轨迹同步并绑定进度到 UI.
	 */
	private void startSync() {
		// Syncing needs a user id from the intent's personnel info, because onRecordsLoaded puts
		// it into the uploaded JSON.
		if (personnelInfo != null && !TextUtils.isEmpty(personnelInfo.getUserId())) {
			syncState = 2;
			updateStateView();
			// A false result from bindProgressView means the sync could not start, and the screen
			// moves to state 3 at once.
			boolean synced = PatrolCardModel.getInstance().bindProgressView(progressView);
			if (!synced) {
				syncState = 3;
				updateStateView();
			}
		} else {
			DialogHelper.showMessage(this, "未获取到用户信息");
		}
	}

	/**
	 * 上传轨迹文件到服务器
	 */
	final void uploadTrack() {
		// The state change is posted to the UI thread so that this method can be called from a
		// worker thread.
		runOnUiThread(() -> {
			syncState = 4;
			updateStateView();
		});
		RequestBody requestBody =
				RequestBody.create(MediaType.parse("txt/*"), TrackJsonWriter.trackZipFile);
		MultipartBody.Part body =
				MultipartBody.Part.createFormData(
						"file", TrackJsonWriter.trackZipFile.getName(), requestBody);
		RequestBody postUserid =
				RequestBody.create(
						MediaType.parse("multipart/form-data"), UserSession.getInstance().getToken());
		Map<String, RequestBody> params = new HashMap<>();
		params.put("token", postUserid);
		Call<UploadTrackStateResult> status =
				RetrofitUtil.getRetrofit().uploadTrackFile(body, params);
		status.enqueue(
				new Callback<UploadTrackStateResult>() {
					@Override
					public void onResponse(Call<UploadTrackStateResult> call, Response<UploadTrackStateResult> response) {
						// Success needs both HTTP 200 and the body code "1000"; any other reply
						// goes to upload failure (state 5), where the button retries the upload.
						if (response.code() == 200 && response.body().getCode().equals("1000")) {
							runOnUiThread(() -> {
								RunLogger.log((TimeStamper.getInstance().formatTimestamp()) + "用户：" + personnelInfo.getUserId() + "上传轨迹完成，卡号：" + CardBindingState.getInstance().getBluetoothMacInfo(context));
								PatrolCardModel.getInstance().isScanning();
								// A day counts once it has at least eleven consecutive records.
								// The first record of a day only resets the counter, and the next
								// ten with nonzero latitude reach count 10: eleven records in a
								// day give one day, ten give none. A change of day resets the
								// counter, so records that mix days split the runs.
								trackDays = 0;// 有轨迹的天数
								String lastTime = "";
								int count = 0;
								Iterator iterator = trackPoints.iterator();
								while (iterator.hasNext()) {
									GpsRecord gpsRecord = (GpsRecord) iterator.next();
									String trackTime = sdf.format(gpsRecord.getTimestamp());
									if (!lastTime.equals(trackTime)) {
										lastTime = trackTime;
										count = 0;
										continue;
									}
									if (count < 10) {
										if (gpsRecord.getLatitude() == 0 || gpsRecord.getLatitude() == 0) {
											continue;
										}
										count++;
										if (count == 10) {
											trackDays++;
										}
									}
								}
								if (trackDays > 0) {
									DialogHelper.showMessage(TrackSyncActivity.this, "轨迹上传成功，约" + trackDays + "天巡护轨迹。");
								} else {
									DialogHelper.showMessage(TrackSyncActivity.this, "轨迹上传成功。");
								}

								syncState = 6;
								updateStateView();
							});
						} else {
							syncState = 5;
							updateStateView();
						}
					}

					@Override
					public void onFailure(Call<UploadTrackStateResult> call, Throwable t) {
						syncState = 5;
						updateStateView();
					}
				});
	}

	private void initView() {
		TextView workTypeTv = findViewById(R.id.work_type_tv);
		trackCardText = findViewById(R.id.track_card);
		namePhoneText = findViewById(R.id.name_phone_tv);
		departmentText = findViewById(R.id.department);
		linkStateText = findViewById(R.id.link_mac_state);
		electricText = findViewById(R.id.electric_quantity);
		memoryText = findViewById(R.id.memory);
		stateLayout = findViewById(R.id.state_layout);
		stateText = findViewById(R.id.state_tv);
		stateImage = findViewById(R.id.state_img);
		progressView = findViewById(R.id.circle_progress);
		progressText = findViewById(R.id.progress_text);
		syncTrackText = findViewById(R.id.sync_track_tv);
		syncButton = findViewById(R.id.sync_track_btn);

		syncButton.setOnClickListener(v -> {
			// States 2 and 4 are absent from this switch, so the button does nothing while a sync
			// or upload is running.
			switch (syncState) {
				case 1:
					checkFirmwareVersion();
					break;
				case 3:
					startSync();
					break;
				case 5:
					uploadTrack();
					break;
				case 6:
				case 7:
					finish();
					break;
			}
		});
	}

	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void clearKeepScreenOn() {
		// Clears the FLAG_NOT_TOUCHABLE flag that keepScreenOn sets, so the window takes touches
		// again.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	/**
	 * 根据当前同步状态更新 UI
	 */
	public void updateStateView() {
		if (syncState == 1) {
			syncButton.setText("轨迹同步");
			syncButton.setVisibility(View.VISIBLE);
			stateLayout.setVisibility(View.GONE);
			progressText.setText("待上传");
		}

		if (syncState == 2) {
			syncButton.setVisibility(View.INVISIBLE);
			stateLayout.setVisibility(View.GONE);
			keepScreenOn("正在同步轨迹，请不要关闭巡护卡");
			progressText.setText("正在同步");
		}

		if (syncState == 3) {
			syncButton.setText("重新同步");
			syncButton.setVisibility(View.VISIBLE);
			stateText.setText("同步失败");
			stateImage.setImageDrawable(getResources().getDrawable(R.drawable.fail_icon));
			stateLayout.setVisibility(View.VISIBLE);
			clearKeepScreenOn();
			progressText.setText("待上传");
			progressView.setProgColor(R.color.info_text_color);
		}

		if (syncState == 4) {
			clearKeepScreenOn();
			showProgress("上传轨迹中");
			syncTrackText.setVisibility(View.INVISIBLE);
			syncButton.setBackgroundResource(R.drawable.shape_blue_btn);
			syncButton.setClickable(true);
			syncButton.setVisibility(View.INVISIBLE);
			stateLayout.setVisibility(View.GONE);
			progressText.setText("同步完成");
		}

		if (syncState == 5) {
			dismissProgressDialog();
			syncButton.setText("重新上传");
			syncButton.setVisibility(View.VISIBLE);
			stateText.setText("上传失败");
			stateImage.setImageDrawable(getResources().getDrawable(R.drawable.fail_icon));
			stateLayout.setVisibility(View.VISIBLE);
			progressText.setText("等待上传");
		}

		if (syncState == 6) {
			syncButton.setText("关闭");
			syncButton.setVisibility(View.VISIBLE);
			dismissProgressDialog();
			stateLayout.setVisibility(View.VISIBLE);
			if (trackDays > 0) {
				stateText.setText("已上传" + trackDays + "天巡护卡轨迹");
			} else {
				stateText.setText("已上传");
			}
			stateImage.setImageDrawable(getResources().getDrawable(R.drawable.succeed_icon));
			syncButton.setVisibility(View.VISIBLE);
			progressText.setText("上传成功");

		}

		if (syncState == 7) {
			syncButton.setText("关闭");
			syncButton.setVisibility(View.VISIBLE);
			syncButton.setBackgroundResource(R.drawable.shape_blue_btn);
			syncButton.setClickable(true);
			clearKeepScreenOn();
			stateText.setText("巡护卡中没有数据");
			stateImage.setImageDrawable(getResources().getDrawable(R.drawable.fail_icon));
			stateLayout.setVisibility(View.VISIBLE);
			progressText.setText("同步失败");
			progressView.setProgColor(R.color.info_text_color);
		}
	}

	private void keepScreenOn(String msg) {
		// Sets FLAG_NOT_TOUCHABLE on the window, so the screen ignores touches while syncState is
		// 2.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	@Override
	protected void onSafeResume() throws Exception {
		super.onSafeResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// While syncing (state 2), the first back press returns without calling super, so the
			// default back handling does not run.
			if (syncState == 2) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	public void showProgress(String msg) {
		// A new dialog is made on each call, and dismissProgressDialog only closes the most recent
		// one.
		progressDialog = new LoadingDialog(this, msg, R.anim.frame);
		progressDialog.show();
	}

	public void updateConnectionState(boolean connect) {
		if (connect) {
			// Scanning starts every time a connected state is reported.
			PatrolCardModel.getInstance().startScan();
			linkStateText.setText("连接成功");
			linkStateText.setTextColor(getResources().getColor(R.color.green));
			syncTrackText.setVisibility(View.INVISIBLE);
			syncButton.setBackgroundResource(R.drawable.shape_blue_btn);
			syncButton.setClickable(true);

		} else {
			linkStateText.setText("正在连接");
			linkStateText.setTextColor(getResources().getColor(R.color.grey));
			electricText.setText("电量：-%");
			memoryText.setText("剩余存储：-%");
			// The button is greyed out and disabled only in states 1 to 3; in the upload and
			// result states it keeps working while disconnected.
			if (syncState <= 3) {
				syncButton.setBackgroundResource(R.drawable.shape_gray_btn);
				syncButton.setClickable(false);
			}
		}
	}

}
