/*
 * Shows the tile base layers as a list in which each row has a name, an icon and a selected
 * marker, and tapping a row shows or hides the layer on the map. Layers whose key is one of the
 * forest or satellite keys are login-gated. Their icons turn grey when the relevant session is
 * missing, and showing them first runs showLoginIfNeeded, which either starts the general user
 * login or opens a tile-login dialog. The static flag LoginSet.isTileLoginInvalid decides at each
 * step which login object applies: userLogin or tileLogin. A successful login in performLogin
 * closes the dialog and redraws the rows so the grey icons return to normal.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.MapRegistrationActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.datacheck.LoginHelper;
import cn.dradavo.mapzone.project.DataSyncManager;
import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzone.pointquery.PointQueryTool;
import cn.dradavo.mapzone.view.ShortcutLayerMenu;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import com.draderio.core.data.table.ConfigManager;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.task2.AsyncTaskBase;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogBuilder;
import com.calvira.dradavo.view.DialogButtonListener;
import com.calvira.dradavo.view.DialogHelper;
import app.map.layer.MapLayer;
import gis.sdk.core.base.engine.data.project.ProjectLoader;
import map.tile.layers.TileLayer2;
import map.tile.layers.TileLayerInfo;
import map.tile.layers.TileLayerManager;

import java.util.List;
import java.util.Map;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class BasemapShortcutAdapter extends RecyclerView.Adapter<BasemapShortcutAdapter.BasemapViewHolder> {

	private Activity activity;
	private LayoutInflater inflater;
	private List<TileLayer2> items;
	private Context context;
	private ShortcutLayerMenu mapPanel;

	public BasemapShortcutAdapter(Context context, List<TileLayer2> list, ShortcutLayerMenu mapPanel) {
		this.context = context;
		// The context must really be an Activity, because the cast fails otherwise. The activity
		// is needed later for runOnUiThread.
		this.activity = (Activity) context;
		this.items = list;
		this.mapPanel = mapPanel;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public BasemapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new BasemapViewHolder(inflater.inflate(R.layout.shortcut_basemap_item, parent, false));
	}

	/**
	 * Returns true when a login flow was started, and the caller then abandons the tap. Returns
	 * false when the relevant session already exists. With the flag set, it hands off to
	 * LoginHelper. Otherwise it builds a tile-login dialog whose sign-in button checks the form
	 * and calls performLogin.
	 */
	private boolean showLoginIfNeeded() {
		if (LoginSet.isTileLoginInvalid) {
			if (!LoginSet.userLogin.isLogin()) {
				LoginHelper.startLogin(context);
				return true;
			}
		} else {
			if (!LoginSet.tileLogin.isLogin()) {
				LayoutInflater layoutInflater = LayoutInflater.from(context);
				View tileLoginView = layoutInflater.inflate(R.layout.dialog_tile_login,null);
				final TextView mEmailSignInButton = (TextView) tileLoginView.findViewById(R.id.email_sign_in_button);
				final AutoCompleteTextView emailView = (AutoCompleteTextView) tileLoginView.findViewById(R.id.email);
				final EditText passwordView = (EditText) tileLoginView.findViewById(R.id.password);

				DialogBuilder dialogBuilder = new DialogBuilder(context, "", 2);
				dialogBuilder.setContentView(tileLoginView);
				dialogBuilder.setCancelable(true);

				final AlertDialog alertDialog = dialogBuilder.create();
				// The button listener needs the created dialog, so it is attached only after
				// create().
				dialogBuilder.setButtonListener(new DialogButtonListener(alertDialog));

				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();

				mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Reset errors.
						emailView.setError(null);
						passwordView.setError(null);

						// Store values at the time of the login attempt.
						String email = emailView.getText().toString();
						String password = passwordView.getText().toString();

						boolean cancel = false;
						View focusView = null;

						// Check for a valid password
						if (TextUtils.isEmpty(password)) {
							passwordView.setError(context.getString(R.string.error_invalid_password));
							focusView = passwordView;
							cancel = true;
						}

						// Check for a valid email address.
						if (TextUtils.isEmpty(email)) {
							emailView.setError(context.getString(R.string.error_invalid_email));
							focusView = emailView;
							cancel = true;
						}

						// The email check runs last, so when both fields are empty the focus goes
						// to the email field.
						if (cancel) {
							// There was an error; don't attempt login and focus the first
							// form field with an error.
							focusView.requestFocus();
						} else {
							String userCode = DataSyncManager.getMapzoneId(context);
							// The login object is set up with its server and user code before
							// performLogin. performLogin picks the same object using the same
							// flag.
							if (LoginSet.isTileLoginInvalid) {
								LoginSet.userLogin.init(ServerConfig.getUserLoginServer(),"1001",1001,1001,userCode);
							} else {
								LoginSet.tileLogin.init(ServerConfig.getTileLoginServer(), "1001", 1001, 1001, userCode);
							}

							performLogin(email,password,alertDialog);

						}
					}
				});
				// The method returns as soon as the dialog is shown. Login finishes later, so the
				// layer is not shown by this tap; the user taps again after logging in.
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBindViewHolder(BasemapViewHolder holder, int position) {
		final MapLayer layer = items.get(position);
		String layerName = layer.getName();
		holder.nameView.setText(layerName);
		Map<String, Integer> chineseLayerIcons = AppConfig.chineseLayerIcons;
		// Non-matching keys set the generic image. A matching key sets its own icon, or the grey
		// version when the layer is gated and the session chosen by the flag is not logged in.
		for (String key : chineseLayerIcons.keySet()) {
			if (key.equals(layerName)) {
				int iconId = chineseLayerIcons.get(key);
				//判断底图那个需要登陆显示灰色
				String layerAsstId = layer.getLayerKey();
				// Forest keys use the grey forest image when no session exists.
				if (layerAsstId.equals(TileLayerManager.KEY_FOREST_2018) ||
						layerAsstId.equals(TileLayerManager.KEY_FOREST) ||
						layerAsstId.equals(TileLayerManager.KEY_FOREST_2016) ||
						layerAsstId.equals(TileLayerManager.KEY_FOREST_2) ||
						layerAsstId.equals(TileLayerManager.KEY_FOREST_2019)) {

					if (LoginSet.isTileLoginInvalid) {
						if (!LoginSet.userLogin.isLogin()) {
							iconId  = R.drawable.map_ldxb_n_meitu_hui;
						}
					} else {
						if (!LoginSet.tileLogin.isLogin()) {
							iconId  = R.drawable.map_ldxb_n_meitu_hui;
						}
					}
				} else if (layerAsstId.equals(TileLayerManager.KEY_SAT_2010) ||
						layerAsstId.equals(TileLayerManager.KEY_SAT_2013) ||
						layerAsstId.equals(TileLayerManager.KEY_SAT_2016) ||
						layerAsstId.equals(TileLayerManager.KEY_SAT_2017) ||
						layerAsstId.equals(TileLayerManager.KEY_SAT_2018) ||
						layerAsstId.equals(TileLayerManager.KEY_SAT_2019) ||
						layerAsstId.equals(TileLayerManager.KEY_SAT_2020) ||
						layerAsstId.equals(TileLayerManager.KEY_REALTIME_SAT) ||
						layerAsstId.equals(TileLayerManager.KEY_YAMI)) {

					if (LoginSet.isTileLoginInvalid) {
						if (!LoginSet.userLogin.isLogin()) {
							iconId  = R.drawable.ic_google_imager_hui;
						}
					} else {
						if (!LoginSet.tileLogin.isLogin()) {
							iconId  = R.drawable.ic_google_imager_hui;
						}
					}
				}
				holder.previewImage.setBackgroundResource(iconId);
				break;
			} else {
				// If no key matches the name, the last value written here stays as the icon.
				holder.previewImage.setBackgroundResource(R.drawable.ic_google_imager);
			}
		}

		if (!layer.isVisible()) {
			holder.selectedIcon.setVisibility(View.GONE);
		} else {
			holder.selectedIcon.setVisibility(View.VISIBLE);
		}

		holder.itemContainer.setOnClickListener(new SafeClickListener() {
			@Override
			public void onClick_try(View view) throws Exception {
				if (MapRegistrationActivity.isRegistering) {
					DialogHelper.getInstance().showMessage(context,"正在进行地图配准，请不要切换底图");
					return;
				} else {
					String name = layer.getName();
					
					MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
					// Hiding a layer never needs a login. Only showing a gated layer is checked.
					if (layer.isVisible()) {
						holder.selectedIcon.setVisibility(View.GONE);
						mapControl.getTileLayerManager().setLayerVisible(name, false);
						mapPanel.refreshAdapters();
						if (ConfigManager.getInstance().hasOpenProject()) {
							// 刷新图层顺序
							ProjectLoader.getInstance(context).syncLayers(mapControl);
						}
					} else {
						//判断底图那个需要登陆才能设置显示
						String layerAsstId = layer.getLayerKey();
						// This set is the forest and satellite key groups from onBindViewHolder
						// put together, so the greyed icons and the login check stay consistent.
						if (layerAsstId.equals(TileLayerManager.KEY_FOREST_2018) ||
								layerAsstId.equals(TileLayerManager.KEY_FOREST) ||
								layerAsstId.equals(TileLayerManager.KEY_FOREST_2016) ||
								layerAsstId.equals(TileLayerManager.KEY_FOREST_2) ||
								layerAsstId.equals(TileLayerManager.KEY_FOREST_2019) ||
								layerAsstId.equals(TileLayerManager.KEY_SAT_2010) ||
								layerAsstId.equals(TileLayerManager.KEY_SAT_2013) ||
								layerAsstId.equals(TileLayerManager.KEY_SAT_2016) ||
								layerAsstId.equals(TileLayerManager.KEY_SAT_2017) ||
								layerAsstId.equals(TileLayerManager.KEY_SAT_2018) ||
								layerAsstId.equals(TileLayerManager.KEY_SAT_2019) ||
								layerAsstId.equals(TileLayerManager.KEY_SAT_2020) ||
								layerAsstId.equals(TileLayerManager.KEY_REALTIME_SAT) ||
								layerAsstId.equals(TileLayerManager.KEY_YAMI)) {
							// A true result means a login dialog or screen is now open, so the
							// layer stays hidden.
							if (showLoginIfNeeded()) {
								return;
							}
						}
						if (layer instanceof TileLayer2) {
							TileLayer2 tileLayer2 = (TileLayer2) layer;
							// A metadata request is started only for layers that have a service
							// URL. It runs through an AsyncTaskBase callback, and the layer is
							// shown at once below.
							if (!TextUtils.isEmpty(tileLayer2.getLayerInfo().getServiceUrl())) {
								TileLayerInfo layerInfo = tileLayer2.getLayerInfo();
								PointQueryTool.fetchMetadata(layerInfo.getServiceUrl(), layerInfo.getServiceKey(), new AsyncTaskBase<String>() {
									@Override
									protected void onResult(boolean isSuccess, String content) throws Exception {
										// The result is not used here.
									}
								});
							}
						}
						// The marker is updated directly for quick feedback. refreshAdapters then
						// redraws it from the layer's real visibility.
						holder.selectedIcon.setVisibility(View.VISIBLE);
						MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerVisible(name, true);
						mapPanel.refreshAdapters();
						if (ConfigManager.getInstance().hasOpenProject()) {
							//刷新图层顺序
							ProjectLoader.getInstance(context).syncLayers(mapControl);
						}
					}
					
				}
			}
		});
	}

	/**
	 * Runs the login call for the object chosen by isTileLoginInvalid inside a LoadingTask
	 * labelled "正在登录". compute returns the login call's boolean and onResult receives it. Errors
	 * are reported separately through the listener.
	 */
	protected void performLogin(final String email, final String password, final AlertDialog alertDialog) {
		final LoginResultListener loginResultListener = new LoginResultListener() {
			@Override
			public void onLoginResult(int errCode, String errMsg) {
				// A wrong username or password clears both the saved encrypted login JSON and the
				// in-memory login info, so the old session is not kept.
				if (errCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
					if (LoginSet.isTileLoginInvalid) {
						AppSettings.getInstance().setString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
						LoginSet.userLogin.setLoginInfo(null);
					} else {
						AppSettings.getInstance().setString(LoginSet.tileLogin.LOGININFO_ENCRYPT_JSON, "");
						LoginSet.tileLogin.setLoginInfo(null);
					}
				}
				// Both error codes show "登录失败：" with the server message. The message is posted
				// through runOnUiThread, so it is shown on the UI thread whatever thread reports
				// the result.
				if ((errCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD)
						|| (errCode == LoginCAS.LOGIN_ERROR)) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogHelper.getInstance().showTitledMessage(context,
									AppConfig.appName, "登录失败：" + errMsg);
						}
					});
				}
			}
		};
		new LoadingTask(context, "正在登录", new TaskCallback() {

			@Override
			public Object compute() throws Exception {
				boolean loginOk = false;
				if (LoginSet.isTileLoginInvalid) {
					loginOk = LoginSet.userLogin.getPublicKeyNotOpenThread(email, password, loginResultListener);
				} else {
					loginOk = LoginSet.tileLogin.getPublicKeyNotOpenThread(email, password, loginResultListener);
				}
				return loginOk;
			}

			@Override
			public boolean onResult(Context context, Object object) throws Exception {
				boolean success = (boolean) object;
				// Only a successful login closes the dialog and redraws the rows, so gated icons
				// lose their grey look. After a failure the dialog stays open so the user can try
				// again.
				if (success) {
					alertDialog.dismiss();
					notifyDataSetChanged();
				}
				return false;
			}

			@Override
			public void onDismissed(Context context) throws Exception {

			}
		}).execute();
	}
	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * This only swaps the list. The caller must notify the adapter for the rows to change.
	 */
	public void setItems(List<TileLayer2> list) {
		items = list;
	}


	public class BasemapViewHolder extends RecyclerView.ViewHolder {

		TextView nameView;
		ImageView selectedIcon;
		ImageView previewImage;
		LinearLayout itemContainer;

		public BasemapViewHolder(View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.shortcut_basemap_item_name);
			selectedIcon = itemView.findViewById(R.id.shortcut_basemap_item_selected);
			previewImage = itemView.findViewById(R.id.shortcut_basemap_item_preview);
			itemContainer = itemView.findViewById(R.id.shortcut_basemap_item);
		}
	}
}
