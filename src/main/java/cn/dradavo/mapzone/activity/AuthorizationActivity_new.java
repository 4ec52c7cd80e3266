/*
 * Shows the app's license status, the device id and storage path, and lets the user activate a
 * license with an activation code and a phone number. Status text comes from the LicenseInfo held
 * by AuthorizationManager; activation and verification results arrive through the
 * AuthorizationListener callbacks, which store the new LicenseInfo and post message 1 so
 * messageHandler redraws the status. A title-bar "more" menu offers license verification and
 * sending device and license details by mail. A contact dialog, opened from the help link, offers
 * a hotline call and clickable web links.
 */
package cn.dradavo.mapzone.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.project.FeedbackMailer;
import cn.dradavo.mapzone.project.ServiceUtils;
import cn.dradavo.mapzone.view.ActionPopupMenu;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.task2.SafeHandler;
import com.calvira.dradavo.view.DialogHelper;
import com.mzauthorization.ActivationRequest;
import com.mzauthorization.AuthorizationListener;
import com.mzauthorization.AuthorizationManager;
import com.mzauthorization.LicenseInfo;
import com.mzauthorization.info.DeviceInfo;
import com.mzauthorization.util.InfoEncoder;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

public class AuthorizationActivity_new extends MzTitleBarActivity implements AuthorizationListener {

	/**
	 * Current license shared by initView and messageHandler; both callbacks replace it before
	 * posting a redraw, and null shows the "no license file" text.
	 */
	private LicenseInfo license;

	private EditText telephoneInput;

	private EditText authorizationCodeInput;

	private TextView deviceIdView;

	private TextView resultView;

	/**
	 * Activation code passed in the launching intent; initView copies it into the code field when
	 * it is non-empty, so it must be read before initView runs.
	 */
	private String initialAuthorizationCode;

	/**
	 * Assigned only inside initView, so setupHelpLink, which underlines it and sets its listener,
	 * must run after initView.
	 */
	public TextView activationCodeHelpView;

	private View.OnClickListener getActivationCodeClickListener() {
		return activationCodeClickListener;
	}

	/**
	 * Tapping the activation-code help link opens the contact dialog built by refreshMenu.
	 */
	SafeClickListener activationCodeClickListener = new SafeClickListener() {
		@Override
		public void onClick_try(View v) throws Exception {
			refreshMenu();
		}
	};

	private SafeClickListener callHotlineClickListener = new SafeClickListener() {
		@Override
		public void onClick_try(View v) {
			boolean hasPermission = true;
			// Runtime permission checks exist only from Android M on; on older versions the
			// permission counts as granted and the call dialog shows at once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				hasPermission = ServiceUtils.hasPermission(
						Manifest.permission.CALL_PHONE,
                        AuthorizationActivity_new.this);

			if (!hasPermission) {
				// The call is not retried after the request; the user taps the hotline again once
				// the permission is granted.
				ActivityCompat.requestPermissions(AuthorizationActivity_new.this,
						new String[] { Manifest.permission.CALL_PHONE }, 112);
				return;
			}

			DialogHelper.getInstance().showCancelableMessage(
					AuthorizationActivity_new.this,
					AppConfig.appName,
					"是否确定拨打客服热线",
					false,
					new DialogHelper.SafeClickListener() {
						@Override
						@SuppressLint("MissingPermission")
						public void onClickListener_try(View view, Dialog dlg) {
							dlg.dismiss();
							// Only the cancel button stops here; any other button in the dialog
							// places the call.
							if (view.getId() == R.id.dialog_cancel) {
								return;
							}

							// ACTION_CALL dials straight away instead of opening the dialer, which
							// is why CALL_PHONE is checked first.
							Intent intent = new Intent(Intent.ACTION_CALL);
							intent.setData(Uri.parse("tel:"
									+ getResources().getString(
											R.string.authorization_tel)));
							startActivity(intent);
						}
					});
		}
	};

	/**
	 * Builds the menu entries first and adds the title-bar icon only when there is at least one
	 * title to show.
	 */
	private void setupMoreButton() {
		final ArrayList<Integer> icons = new ArrayList<Integer>();
		final ArrayList<String> titles = new ArrayList<String>();
		buildMoreMenuItems(icons, titles);

		// 更多按钮不存在
		if (titles.isEmpty()) {
			return;
		}

		addIconMenuItem(R.drawable.icon_more_bg, new SafeClickListener() {
			@Override
            public void onClick_try(View v) throws Exception {
                showMoreMenu(v, icons, titles);
			}
		});
	}

	/**
	 * icons and titles are parallel lists: each entry's icon and title share an index, and that
	 * index is the position showMoreMenu receives on a click.
	 */
	private void buildMoreMenuItems(ArrayList<Integer> icons, ArrayList<String> titles) {
		if (APPConfiguration.MoreSettings.isShowMoreVerifyAuthorization) {
			icons.add(R.drawable.ic_verify_authorization_normal);
			titles.add("验证授权");
		}
		icons.add(R.drawable.ic_data_upload_normal);
		titles.add("发送授权信息");

	}


	private void showMoreMenu(View v, final ArrayList<Integer> icons,
			final ArrayList<String> titles) {
		new ActionPopupMenu(this, v, icons, titles, false,
				new ItemClickListener() {
                    @Override
                    public void onItemClick_try(AdapterView<?> parent, View view, int position,
                                  long id) {
						// Positions follow the order in which buildMoreMenuItems added the titles:
						// 0 verifies the license against the base directory, 1 sends the license
						// report.
						switch (position) {
						case 0: {
							AuthorizationManager.getInstance()
                                    .verifyAuthorization(AuthorizationActivity_new.this,
                                            AppSettings.getInstance()
                                                    .getBaseDir());
							break;
						}
						case 1: {
							// A network type of 0 stops here with an "network unavailable, try
							// later" message, before any dialog opens.
							if (FeedbackMailer
									.getNetworkType(AuthorizationActivity_new.this) == 0) {
								DialogHelper
										.getInstance()
										.showMessage(AuthorizationActivity_new.this,
												"当前网络不可用,请您稍后再试！");
								break;
							}

							LayoutInflater inflaterDl = LayoutInflater
									.from(context);
							View vLayout = inflaterDl.inflate(
									R.layout.dialog_authorization_layout, null);

							final EditText et = (EditText) vLayout
									.findViewById(R.id.editText);

							// Pre-fills the editable report with app name, app version and, when
							// someone is logged in, the user name, ending in a "problem
							// description:" label for the user to complete.
							String info = "软件名:"
									+ getResources().getString(R.string.app_name);
							info += "\n软件版本:"
									+ getResources().getString(
											R.string.app_version);

							if (LoginSet.userLogin.getLoginInfo() != null) {
								info += "\n用户名:"
										+ LoginSet.userLogin.getLoginInfo()
												.getUserName();
							}
							info += "\n问题说明:";

							et.setText(info);

							// Puts the cursor after the pre-filled text so typing continues after
							// the label.
							et.setSelection(et.getText().length());

							new AlertDialog.Builder(
									AuthorizationActivity_new.this)
									.setTitle("问题说明")
									.setView(vLayout)
									.setPositiveButton("取消", null)
									.setNegativeButton(
											"确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													// compute builds and sends the report and returns
													// whether sending succeeded; onResult turns that
													// Boolean into a success or failure toast.
													new LoadingTask(context,
															"请稍后", false,
															new TaskCallback() {

																@Override
																public Object compute() {
																	// Both the live device info and the saved device
																	// info are encoded into the body, so the receiver
																	// can compare what the device reports now with what
																	// was stored.
																	DeviceInfo phoneInfo = AuthorizationManager
																			.getInstance()
																			.getInfoStore()
																			.getLocalInfo();
																	DeviceInfo saveinfo = AuthorizationManager
																			.getInstance()
																			.getInfoStore()
																			.getSavedInfo();

																	FeedbackMailer mailer = new FeedbackMailer();
																	String mailbodyString = "本机信息:"
																			+ InfoEncoder
																					.encode(phoneInfo
																							.getData()
																							.toString());
																	mailbodyString += "\n保存信息:"
																			+ InfoEncoder
																					.encode(saveinfo
																							.getData()
																							.toString());
																	// Appends the current Wi-Fi connection details, then
																	// the text the user typed in the dialog.
																	WifiManager mWifiManager = (WifiManager) context
																			.getSystemService(Context.WIFI_SERVICE);
																	// 当前使用的wifi信息
																	WifiInfo info = mWifiManager
																			.getConnectionInfo();
																	mailbodyString += "\nwifi状况:"
																			+ info.toString();
																	mailbodyString += "\n问题说明:"
																			+ et.getText()
																					.toString();
																	// The Boolean returned here is unboxed in
																	// onResult to pick the success or failure
																	// toast.
																	boolean isHas = mailer.sendFeedback(
																			false,
																			mailbodyString);
																	return isHas;
																}

																@Override
																public boolean onResult(
																		Context context,
																		Object data) {
																	boolean isSuccess = (Boolean) data;
																	if (isSuccess) {
																		Toast.makeText(
																				context,
																				"授权验证信息发送成功",
																				Toast.LENGTH_LONG)
																				.show();
																	} else {
																		Toast.makeText(
																				context,
																				"授权验证信息发送失败",
																				Toast.LENGTH_LONG)
																				.show();
																	}

																	return false;
																}

																@Override
																public void onDismissed(
																		Context context) {
																}
															}).execute();
												}
											})
									.setCancelable(true).create().show();

							break;
						}
						default:
							break;
						}
					}
				});
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		// Order matters: license and the passed-in code must be set before initView reads them,
		// and setupHelpLink needs the view that initView assigns.
		super.onInitialize(savedInstanceState);
		setContentView(R.layout.mapzoneauthorization_new);
		reportMessage("软件授权界面初始化");
		setTitle("软件授权");
		this.license = AuthorizationManager.getInstance().getLicenseInfo();
		this.initialAuthorizationCode = getIntent().getStringExtra(
				ServiceUtils.KEY_AUTHORIZATION_CODE);
		// Registers this activity so activation and verification results come back through
		// onAuthorizationUpdated and onAuthorizationChecked.
		AuthorizationManager.getInstance().registerListener(AuthorizationActivity_new.this);
		initView();
		setupHelpLink();
		setupMoreButton();
	}

	/**
	 * 中间的消息事件
	 */
	@SuppressLint("HandlerLeak")
	public SafeHandler messageHandler = new SafeHandler(
			AuthorizationActivity_new.this) {
		@Override
		public void handleMessage_try(Message msg) throws Exception {
			if (msg.what == 1) {
				SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(
						"yyyyMMdd");
				// Strict parsing, so a yyyyMMdd string with, say, month 13 throws ParseException
				// instead of rolling into the next year.
				simpleDateFormat2.setLenient(false);
				if (license == null) {
					resultView.setText("无授权文件");
				} else {
					// Failure branch: a status of 0 or below, or an app id that differs from
					// R.string.mapzone_id. For example status 1 with another app's id lands here
					// and, matching none of 0, -1, -2, -3 or -4, shows "license file invalid".
					if (license.getStatus() <= 0
							|| !getResources().getString(R.string.mapzone_id)
									.equals("" + license.getAppId())) {// 不成功的处理方式
						if (license.getStatus() == 0) {
							resultView.setText("授权文件不匹配");
						} else if (license.getStatus() == -1) {// 过期要显示有效期提示软件已过期
							simpleDateFormat2.format(new Date());
							try {
								// Parses the start date and then the end date, and shows them as
								// start "to" end in a year-month-day format; on a parse error the
								// text is left unchanged.
								Date endtime = simpleDateFormat2
										.parse(license.getStartDate());
								Date starttime = simpleDateFormat2
										.parse(license.getEndDate());
								SimpleDateFormat simpleDateFormat3 = new SimpleDateFormat(
										"yyyy年MM月dd日");
								resultView.setText("授权文件已过期  \n有效期:"
										+ simpleDateFormat3.format(endtime)
										+ "到" + simpleDateFormat3.format(starttime));
							} catch (ParseException e) {
								e.printStackTrace();
							}
						} else if (license.getStatus() == -2) {
							resultView.setText("本地时间被篡改");

						} else if (license.getStatus() == -3) {
							resultView.setText("本地时间文件被篡改");

						} else if (license.getStatus() == -4) {
							resultView.setText("UID文件不匹配");
						} else {
							resultView.setText("授权文件无效");
						}
					} else {// 成功的处理方式
						// License type 1 is permanent, type 2 is time-limited and shows its date
						// range, falling back to "time-limited license" when a date fails to
						// parse; any other type shows the full-version text.
						if (license.getLicenseType() == 1) {
							resultView.setText("永久许可");

						} else if (license.getLicenseType() == 2) {
							reportMessage("限时授权有效期");
							try {
								Date endtime = simpleDateFormat2
										.parse(license.getStartDate());
								Date starttime = simpleDateFormat2
										.parse(license.getEndDate());
								SimpleDateFormat simpleDateFormat3 = new SimpleDateFormat(
										"yyyy年MM月dd日");
								resultView.setText("限时授权有效期:\n"
										+ simpleDateFormat3.format(endtime)
										+ "到"
										+ simpleDateFormat3.format(starttime));
							} catch (ParseException e) {
								resultView.setText("限时许可");
								e.printStackTrace();
							}
						} else {
							resultView.setText("正式版");
						}
					}
				}
			}
		}
	};

	/**
	 * Inflates the contact layout, wires its phone and web entries, and shows it in a dialog
	 * titled with the app name.
	 */
	public void refreshMenu() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.layout_diolog_activation_code,
				null);

		handleContactWay(view);

		DialogHelper.getInstance().showViewMessage(this, AppConfig.appName, view);
	}

	public void setupHelpLink() {
		activationCodeHelpView.getPaint().setFlags(
				Paint.UNDERLINE_TEXT_FLAG);
		activationCodeHelpView.setOnClickListener(getActivationCodeClickListener());
	}

	/**
	 * The phone entry is underlined and calls through callHotlineClickListener; the web entry
	 * relies on auto-linking.
	 */
	public void handleContactWay(View view) {

		TextView tv_tel_auth = view.findViewById(R.id.tv_tel_auth);
		TextView tv_web_address_auth = view.findViewById(R.id.tv_web_address_auth);
		tv_tel_auth.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_tel_auth.setOnClickListener(callHotlineClickListener);

		// Linkify.ALL plus LinkMovementMethod makes any URL, address or number in the text a
		// tappable link with its own colour and press highlight.
		tv_web_address_auth.setAutoLinkMask(Linkify.ALL);
		tv_web_address_auth.setLinkTextColor(getResources().getColor(R.color.gps_blue));
		tv_web_address_auth.setHighlightColor(Color.parseColor("#330F88EB"));
		tv_web_address_auth.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onSafeStop() throws Exception {
		super.onSafeStop();
	}

	/**
	 * Looks up the form views, pre-fills the code, draws the initial status, and fills in storage
	 * path, device model and device id.
	 */
	private void initView() {
		resultView = (TextView) findViewById(R.id.authorization_result);
		telephoneInput = ((EditText) findViewById(R.id.telepone_code));

		authorizationCodeInput = ((EditText) findViewById(R.id.zuthorization_code));
		if (!TextUtils.isEmpty(initialAuthorizationCode)) {
			authorizationCodeInput
					.setText(initialAuthorizationCode);
		}

		EditText deviceNameInput = ((EditText) findViewById(R.id.devicename));
		deviceIdView = ((TextView) findViewById(R.id.deviceid));

		SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyyMMdd");
		simpleDateFormat2.setLenient(false);
		// Same status rules as messageHandler; the two must be changed together or the screen
		// shows different text at start and after an update.
		if (license == null) {
			resultView.setText("无授权文件");
		} else {
			if (license.getStatus() <= 0
					|| !getResources().getString(R.string.mapzone_id).equals(""
							+ license.getAppId())) { // 不成功的处理方式
				if (license.getStatus() == 0) {
					resultView.setText("授权文件不匹配");
				} else if (license.getStatus() == -1) {
					simpleDateFormat2.format(new Date());
					try {
						Date endtime = simpleDateFormat2.parse(license.getStartDate());
						Date starttime = simpleDateFormat2.parse(license.getEndDate());
						SimpleDateFormat simpleDateFormat3 = new SimpleDateFormat(
								"yyyy年MM月dd日");
						resultView.setText("授权文件已过期  \n有效期:"
								+ simpleDateFormat3.format(endtime) + "到"
								+ simpleDateFormat3.format(starttime));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else if (license.getStatus() == -2) {
					resultView.setText("本地时间被篡改");
				} else if (license.getStatus() == -3) {
					resultView.setText("本地时间文件被篡改");
				} else if (license.getStatus() == -4) {
					resultView.setText("UID文件不匹配");
				} else {
					resultView.setText("授权文件无效");
				}
			} else { // 成功的处理方式

				if (license.getLicenseType() == 1) {
					resultView.setText("永久许可");
				} else if (license.getLicenseType() == 2) {
					try {
						Date endtime = simpleDateFormat2.parse(license.getStartDate());
						Date starttime = simpleDateFormat2.parse(license.getEndDate());
						SimpleDateFormat simpleDateFormat3 = new SimpleDateFormat(
								"yyyy年MM月dd日");
						resultView.setText("限时授权有效期:\n"
								+ simpleDateFormat3.format(endtime) + "到"
								+ simpleDateFormat3.format(starttime));
					} catch (ParseException e) {
						resultView.setText("限时许可");
						e.printStackTrace();
					}
				} else {
					resultView.setText("正式版");
				}
			}
		}

		((TextView) findViewById(R.id.storagepath)).setText(AppSettings
				.getInstance().getBaseDir());
		deviceNameInput.setText(android.os.Build.MODEL);
		// Lists files in the base directory whose extension is "uid"; the first one supplies both
		// the shown device id and the path sent with activation.
		File[] uidFiles = new File(AppSettings.getInstance().getBaseDir())
				.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// The text after the last dot is compared; a name without any dot is
						// compared whole, since lastIndexOf gives -1 and substring(0) keeps the
						// full name.
						if (name.substring(name.lastIndexOf(".") + 1).equals(
								"uid")) {
							return true;
						}
						return false;
					}
				});
		// Strips the prefix and extension from the file name, so "UUID_abc.uid" shows as "abc".
		String uuid = uidFiles[0].getName().replace("UUID_", "").replace(".uid", "");

		deviceIdView.setText(uuid);

		activationCodeHelpView = (TextView) findViewById(R.id.activation_code_help);
		TextView activateView = (TextView) findViewById(R.id.activate);

		// The click hands over the same uidFiles array, so activation uses the file found when the
		// screen was built.
		activateView.setOnClickListener(new SafeClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				activate(uidFiles);
			}
		});
	}

	@Override
	public void onAuthorizationUpdated(LicenseInfo license, long expirationDate) {
		this.license = license;
		Message message = new Message();
		message.what = 1;
		messageHandler.sendMessage(message);
	}

	@Override
	public void onAuthorizationChecked(LicenseInfo license) {
		this.license = license;
		Message message = new Message();
		message.what = 1;
		messageHandler.sendMessage(message);
	}

	/**
	 * Checks the input in order: activation code present, phone present, phone format valid; each
	 * failure shows its own message and stops.
	 */
	private void activate(File[] files) {
		final String code = authorizationCodeInput.getText().toString();
		if (TextUtils.isEmpty(code)) {
			Toast.makeText(this, "请输入激活码", Toast.LENGTH_LONG).show();

		} else if (TextUtils.isEmpty(telephoneInput.getText().toString())) {
			DialogHelper.getInstance().showMessage(context, "手机号未填写");
		} else if (!isValidPhone(telephoneInput.getText().toString())) {
			DialogHelper.getInstance().showMessage(context, "手机号填写不正确");
		} else {

			// Any existing .lic file in the base directory changes the confirmation text to "a
			// license file already exists, continue activating?"; both paths send the same
			// request.
			File[] licFiles = new File(AppSettings.getInstance().getBaseDir())
					.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							if (name.substring(name.lastIndexOf(".") + 1)
									.equals("lic")) {
								return true;
							}
							return false;
						}
					});

			if (licFiles.length > 0) {
				DialogHelper
						.getInstance()
						.showCancelableMessage(AuthorizationActivity_new.this,
								AppConfig.appName,
								"当前已存在授权文件，是否继续激活？",
								false,
								new DialogHelper.SafeClickListener() {
									@Override
									public void onClickListener_try(View view,
											Dialog dlg) {
										dlg.dismiss();
										if (view.getId() == R.id.dialog_cancel) {
											return;
										}

										// The phone number is read when the user confirms, while
										// the code was read when activate was called; the request
										// also carries the first uid file's path, the fixed
										// "1001", the app id and the app name.
										ActivationRequest licnse = new ActivationRequest(
												AuthorizationActivity_new.this,
												files[0].getAbsolutePath(),
												telephoneInput.getText()
														.toString(),
												"1001",
												getResources().getString(
														R.string.mapzone_id),
												code,
												getResources().getString(
														R.string.app_name));
										AuthorizationManager.getInstance().activate(
												AuthorizationActivity_new.this,
												licnse);
									}
								});

			} else {
				DialogHelper
						.getInstance()
						.showCancelableMessage(AuthorizationActivity_new.this,
								AppConfig.appName,
								"是否确认激活？",
								false,
								new DialogHelper.SafeClickListener() {
									@Override
									public void onClickListener_try(View view,
											Dialog dlg) {
										dlg.dismiss();
										if (view.getId() == R.id.dialog_cancel) {
											return;
										}

										// Same request as the existing-license branch; any change
										// to the request must be made in both places.
										ActivationRequest licnse = new ActivationRequest(
												AuthorizationActivity_new.this,
												files[0].getAbsolutePath(),
												telephoneInput.getText()
														.toString(),
												"1001",
												getResources().getString(
														R.string.mapzone_id),
												code,
												getResources().getString(
														R.string.app_name));
										AuthorizationManager.getInstance().activate(
												AuthorizationActivity_new.this,
												licnse);
									}
								});

			}

		}
	}

	/**
	 * Accepts an optional leading 0, then 13, 14, 15, 17 or 18, then exactly nine digits, the
	 * whole string only: "13812345678" matches, while "12812345678" or a 10-digit number does not.
	 */
	public boolean isValidPhone(String phone) {
		String phoneReg = "0?(13|14|15|18|17)[0-9]{9}";
		return Pattern.compile(phoneReg, Pattern.CASE_INSENSITIVE)
				.matcher(phone).matches();
	}

	@Override
	protected boolean isBackIntercepted() {
		return false;
	}
}
