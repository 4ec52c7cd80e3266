/*
 * Shows a panel for entering a location in one of three forms (degrees-minutes-seconds, decimal
 * longitude/latitude, or planar X/Y), turns the input into a GeoPoint in a coordinate system
 * matching the map, and either centres the map on it or hands it to the collect tool as a new
 * point. A single click listener drives the panel: tab clicks set coordinateType and swap the
 * visible input group, and the action buttons call getCoordinate, which validates, saves the last
 * good input to AppSettings and builds the point. prepareData refills the inputs from those saved
 * strings, so each save must use the same comma-separated order it reads back. Centring marks the
 * point, then a delayed handler message moves the map to a second state one second later.
 */
package cn.dradavo.mapzone.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import org.greenrobot.eventbus.EventBus;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.callback.data.BufferConfig;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.wiget.TextIconLinearlayout;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.task2.SafeHandler;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.geometry.projection.ZoneType;
import app.sketch.tool.SketchTool;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Fragment for the coordinate-entry panel; it shares the application's map control and the main
 * page's collect tool rather than owning them.
 */
public class CollectCoordinateFragment extends BaseFragment {

	/**
	 * One tab label and one input group per coordinate form; showLayout and highlight_tv keep
	 * exactly one group visible and one label underlined.
	 */
	private LinearLayout dfmLayout, dLayout, surfaceLayout;
	private TextView dfmTv, dTv, surfaceTv;
	private EditText dfmJDEt, dfmJFEt, dfmJMEt, dfmWDEt, dfmWFEt, dfmWMEt;
	private EditText dJEt, dWEt, surfaceXEt, surfaceYEt;
	private MapControl mapControl;
	private Context context;

	/**
	 * 底线高度
	 */
	private int bar_linePX;
	// 定位按钮的切换状态，在0和1之间交替
	private int coordinateState;
	/**
	 * Click timestamps used to debounce the locate button; each is written when its state's click
	 * arrives, even if that click is then ignored.
	 */
	private long startTime, stopTime;

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are bound first because prepareData and setResponseColor both read the bound
		// fields and rootView.
		rootView = inflater.inflate(R.layout.collect_coordinate_layout, container,
				false);
		bindViews(rootView);
		RunLogger.log("CollectCoordinateFragment，执行坐标录入经纬度");
		prepareData();
		setResponseColor();
		
		
		return rootView;
	}

	@Override
	public void onCreateBody(Bundle savedInstanceState) {
		super.onCreateBody(savedInstanceState);
		context = this.getContext();
		MapzoneApplication.getInstance().addToStack(this);
	}

	private void prepareData() {

		// Reads context, which onCreateBody assigns, so that method must already have run.
		mapControl = MapzoneApplication.getInstance().getMapControl();
		pointListener = MainPageStateBiz.getInstance().getCollectTool();

		bar_linePX = (int) context.getResources()
				.getDimension(R.dimen.bar_line);

		// Measuring with a zero (unspecified) spec gives the label's natural width before layout,
		// so the initial underline under the DMS tab can be sized.
		dfmTv.measure(0, 0);
		int tw1 = dfmTv.getMeasuredWidth();

		dfmTv.setCompoundDrawables(null, null, null, GetNormalIntance(tw1));

		String dfmPoint = AppSettings.getInstance().getPreferenceString(
				"COORDINATELOCATIONDFM");
		// The saved value must split into exactly six parts here (two for the other forms); any
		// other count leaves the inputs as the layout defines them.
		String[] dfmpoints = dfmPoint.split(",");
		if (dfmpoints != null && dfmpoints.length == 6) {
			dfmJDEt.setText(dfmpoints[0]);
			dfmJFEt.setText(dfmpoints[1]);
			dfmJMEt.setText(dfmpoints[2]);
			dfmWDEt.setText(dfmpoints[3]);
			dfmWFEt.setText(dfmpoints[4]);
			dfmWMEt.setText(dfmpoints[5]);

		}
		String dPoint = AppSettings.getInstance().getPreferenceString(
				"COORDINATELOCATIOND");
		String[] dpoints = dPoint.split(",");
		if (dpoints != null && dpoints.length == 2) {
			dJEt.setText(dpoints[0]);
			dWEt.setText(dpoints[1]);
		}
		String surfacePoint = AppSettings.getInstance().getPreferenceString(
				"COORDINATELOCATIONSURFACE");
		String[] surfacepoints = surfacePoint.split(",");
		if (surfacepoints != null && surfacepoints.length == 2) {
			surfaceXEt.setText(surfacepoints[0]);
			surfaceYEt.setText(surfacepoints[1]);
		}
	}

	/**
	 * Puts both action buttons into their normal, unselected look with the pressed icon resources
	 * and the normal text colour.
	 */
	private void setResponseColor() {
		int[] tvIDs = new int[] { R.id.bt_location_collect_cll,
				R.id.bt_addpoint_collect_cll };

		int[] icoNormal = new int[] { R.drawable.ic_my_location_pressed,
				R.drawable.ic_my_addpoint_pressed };
		int[] icoPress = new int[] { 1, 1 };

		int colorNormal = getResources().getColor(R.color.text_normal);
		TextIconLinearlayout tvLayout;

		for (int i = 0; i < tvIDs.length; i++) {
			tvLayout = (TextIconLinearlayout) rootView.findViewById(tvIDs[i]);
			tvLayout.setDisplayMode(icoPress[i], 1);
			tvLayout.setNormalID(icoNormal[i]);
			tvLayout.setNormalColor(colorNormal);
			tvLayout.setSelectState(false);
		}

	}

	@SuppressLint("HandlerLeak")
	private SafeHandler handler = new SafeHandler(getActivity()) {

		@Override
		public void handleMessage_try(Message msg) throws Exception {
			// Runs one second after applyCoordinate, switching the map from state 1 to state 2 and
			// redrawing.
			mapControl.getGeoMap().setMapState(2);
			mapControl.getGeoMap().refresh();
		}
	};

	/**
	 * Minimum gap in milliseconds between two accepted clicks on the locate button.
	 */
	private long timeGap = 1500;

	private SafeClickListener onClickListener = new SafeClickListener() {

		@Override
		public void onClick_try(View view) throws Exception {
			int id = view.getId();

			// Tab clicks only change which form is shown and which form getCoordinate reads; no
			// point is built until an action button is clicked.
			if (id == R.id.coordinate_collect_dfm) {
				showLayout(dfmLayout);
				highlight_tv(dfmTv);
				coordinateType = 1;

			}

			if (id == R.id.coordinate_collect_d) {
				showLayout(dLayout);
				highlight_tv(dTv);
				coordinateType = 2;
			}

			if (id == R.id.coordinate_collect_surface) {
				showLayout(surfaceLayout);
				highlight_tv(surfaceTv);
				coordinateType = 3;
			}

			// The locate button alternates between two states, each comparing the current click
			// with the other state's timestamp. Trace: first click at t=0 with stopTime 0 passes
			// and flips to state 1; a click at 1000 sets stopTime=1000 and returns since 1000 <
			// 1500; a click at 2000 passes (2000 ≥ 1500), applies and flips back to 0.
			if (id == R.id.bt_location_collect_cll) {

				if (coordinateState == 0) {
					startTime = System.currentTimeMillis();
					// 距上一次点击不足timeGap毫秒时忽略本次点击
					if (Math.abs(stopTime - startTime) < timeGap) {
						return;
					}

					// A null point means validation failed (a toast was already shown) and leaves
					// coordinateState unchanged, so the next click retries the same state.
					GeoPoint mCollectPoint = getCoordinate(coordinateType);
					// 使用mapControl跳转
					if (mCollectPoint == null) {
						return;
					}
					applyCoordinate(mCollectPoint);

					coordinateState = 1;
				} else if (coordinateState == 1) {

					stopTime = System.currentTimeMillis();
					// 距上一次点击不足timeGap毫秒时忽略本次点击
					if (Math.abs(stopTime - startTime) < timeGap) {
						return;
					}

					GeoPoint mCollectPoint = getCoordinate(coordinateType);
					// 使用mapControl跳转
					if (mCollectPoint == null) {
						return;
					}
					applyCoordinate(mCollectPoint);

					coordinateState = 0;
				}

			}

			// Adds the point straight to the collect tool without centring the map or applying the
			// debounce.
			if (id == R.id.bt_addpoint_collect_cll) {

				GeoPoint mCollectPoint = getCoordinate(coordinateType);
				if (mCollectPoint == null) {
					return;
				}
				if (pointListener != null) {
					pointListener.addPointDirect(mCollectPoint);

				}
			}
			 if (id == R.id.collect_coordinate_closepop) {
				 closeFragment();
			 }
		}
	};

	/**
	 * 关闭坐标采集界面
	 */
	private void closeFragment() {

		// Closing notifies subscribers with a BufferConfig of 8, drops the fragment from the
		// application stack and ends map editing before removing the fragment itself.
		EventBus.getDefault().post(new BufferConfig(8));
		MapzoneApplication.getInstance().removeFromStack(this);

		MapzoneApplication.getInstance().getMapControl()
				.setInEditing(false);

		// The fragment manager is null when the fragment is not attached, in which case no
		// transaction is attempted.
		if (getFragmentManager() != null) {
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.remove(this);
			// commitAllowingStateLoss lets removal go through even after the activity has saved
			// its state, where a plain commit would throw.
			transaction.commitAllowingStateLoss();
		}

	}

	private void registerBackKey() {
		// The root view must be focusable in touch mode and hold focus for key events to reach its
		// key listener.
		getView().setFocusableInTouchMode(true);

		getView().requestFocus();

		getView().setOnKeyListener(new View.OnKeyListener() {

					@Override
					public boolean onKey(View view, int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_UP
								&& keyCode == KeyEvent.KEYCODE_BACK) {
							closeFragment();
						}
						// Returning true consumes every key event delivered to this view, not only
						// Back.
						return true;
					}
				});
	}

	@Override
	public void onStartBody() throws Exception {
		super.onStartBody();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onDestroyViewBody() throws Exception {
		super.onDestroyViewBody();
		registerBackKey();
	}

	private View bindViews(View rootView) {

		dfmTv = (TextView) rootView.findViewById(R.id.coordinate_collect_dfm);
		dTv = (TextView) rootView.findViewById(R.id.coordinate_collect_d);
		surfaceTv = (TextView) rootView
				.findViewById(R.id.coordinate_collect_surface);

		dfmTv.setOnClickListener(onClickListener);
		dTv.setOnClickListener(onClickListener);
		surfaceTv.setOnClickListener(onClickListener);

		dfmLayout = (LinearLayout) rootView
				.findViewById(R.id.ll_coordinate_collect_dfm);
		dLayout = (LinearLayout) rootView
				.findViewById(R.id.ll_coordinate_collect_d);
		surfaceLayout = (LinearLayout) rootView
				.findViewById(R.id.ll_coordinate_collect_surface);

		dfmJDEt = (EditText) rootView
				.findViewById(R.id.et_coordinate_collect_dfm_jd);
		dfmJFEt = (EditText) rootView
				.findViewById(R.id.et_coordinate_collect_dfm_jf);
		dfmJMEt = (EditText) rootView
				.findViewById(R.id.et_coordinate_collect_dfm_jm);

		dfmWDEt = (EditText) rootView
				.findViewById(R.id.et_coordinate_collect_dfm_wd);
		dfmWFEt = (EditText) rootView
				.findViewById(R.id.et_coordinate_collect_dfm_wf);
		dfmWMEt = (EditText) rootView
				.findViewById(R.id.et_coordinate_collect_dfm_wm);

		dJEt = (EditText) rootView.findViewById(R.id.et_coordinate_collect_d_j);
		dWEt = (EditText) rootView.findViewById(R.id.et_coordinate_collect_d_w);

		surfaceXEt = (EditText) rootView
				.findViewById(R.id.et_coordinate_collect_surface_x);
		surfaceYEt = (EditText) rootView
				.findViewById(R.id.et_coordinate_collect_surface_y);

		ImageButton closePop = (ImageButton) rootView
				.findViewById(R.id.collect_coordinate_closepop);

		closePop.setOnClickListener(onClickListener);

		TextIconLinearlayout tvLayout = (TextIconLinearlayout) rootView
				.findViewById(R.id.bt_location_collect_cll);
		TextIconLinearlayout addPointLayout = (TextIconLinearlayout) rootView
				.findViewById(R.id.bt_addpoint_collect_cll);

		tvLayout.setOnClickListener(onClickListener);
		addPointLayout.setOnClickListener(onClickListener);

		return rootView;
	}

	/**
	 * Hides all three input groups and then shows the requested one; any view other than the DMS
	 * or decimal group shows the planar group.
	 */
	private void showLayout(LinearLayout lLayout) {

		dfmLayout.setVisibility(View.GONE);
		dLayout.setVisibility(View.GONE);
		surfaceLayout.setVisibility(View.GONE);
		if (lLayout == dfmLayout) {
			dfmLayout.setVisibility(View.VISIBLE);
		} else if (lLayout == dLayout) {
			dLayout.setVisibility(View.VISIBLE);
		} else {

			surfaceLayout.setVisibility(View.VISIBLE);
		}
	}

	// 1 度分秒，2 经纬度，3 平面坐标
	private int coordinateType = 1;
	/**
	 * Collect tool from the main page; the add-point button passes points to it and does nothing
	 * when it is null.
	 */
	private SketchTool pointListener;

	private GeoPoint getCoordinate(int type) {
		// A one-element array lets the anonymous task body write the result, because a local
		// captured by an inner class must be effectively final.
		final GeoPoint[] mPoint = new GeoPoint[] { null };

		new StartupTask(getActivity()) {

			@Override
			public void run_try(Context context) throws Exception {
				setActionInfo("根据类型获取坐标");

				if (type == 1) {
					String DFMJDEt = dfmJDEt.getText().toString().trim();

					String DFMJFEt = dfmJFEt.getText().toString().trim();
					String DFMJMEt = dfmJMEt.getText().toString().trim();
					String DFMWDEt = dfmWDEt.getText().toString().trim();

					String DFMWFEt = dfmWFEt.getText().toString().trim();
					String DFMWMEt = dfmWMEt.getText().toString().trim();

					// A lone "." is rejected with the empty fields because Double.parseDouble
					// cannot parse it.
					if (TextUtils.isEmpty(DFMJDEt) || (DFMJDEt.equals("."))
							|| TextUtils.isEmpty(DFMJFEt)
							|| (DFMJFEt.equals("."))
							|| TextUtils.isEmpty(DFMJMEt)
							|| (DFMJMEt.equals("."))
							|| TextUtils.isEmpty(DFMWDEt)
							|| (DFMWDEt.equals("."))
							|| TextUtils.isEmpty(DFMWFEt)
							|| (DFMWFEt.equals("."))
							|| TextUtils.isEmpty(DFMWMEt)
							|| (DFMWMEt.equals(".")))

					{
						Toast.makeText(context, "没有输入值或者输入格式正确", Toast.LENGTH_LONG)
								.show();
						mPoint[0] = null;
						return;
					}

					Double jx = Double.parseDouble(DFMJDEt);
					Double jf = Double.parseDouble(DFMJFEt);
					Double jm = Double.parseDouble(DFMJMEt);
					Double xy = Double.parseDouble(DFMWDEt);
					Double wf = Double.parseDouble(DFMWFEt);
					Double wm = Double.parseDouble(DFMWMEt);

					// Degrees, minutes and seconds become decimal degrees, e.g. 116° 23' 30" gives
					// 116 + 23/60 + 30/3600 = 116.391667.
					Double jy = jx + jf / 60 + jm / 3600;
					Double wx = xy + wf / 60 + wm / 3600;
					// Only eastern longitudes from 0 to 180 and northern latitudes from 0 to 90
					// are accepted.
					if (jy < 0 || jy > 180 || wx < 0 || wx > 90) {
						Toast.makeText(context, "输入值范围不正确", Toast.LENGTH_LONG)
								.show();
						mPoint[0] = null;
						return;
					}

					// Saved only after the range check, so prepareData always restores the last
					// input that passed validation.
					AppSettings.getInstance().setString("COORDINATELOCATIONDFM",
							DFMJDEt + "," + DFMJFEt + "," + DFMJMEt + ","
									+ DFMWDEt + "," + DFMWFEt + "," + DFMWMEt);



					// For the Beijing local system the degrees are taken in the default geographic
					// system; otherwise they use the geographic system underlying the map's own
					// system. Longitude is passed first.
					if (mapControl.getGeoMap().getCoordinateSystem().getName()
							.equals("北京地方坐标系")) {

						CoordinateSystem system = CoordinateSystem.getDefaultGeographic();
					    mPoint[0] = new GeoPoint(system,
								jy, wx);

					} else {
						CoordinateSystem system = mapControl.getGeoMap().getCoordinateSystem()
								.getGeographicSystem();
						mPoint[0] = new GeoPoint(system, jy, wx);

					}

				} else {

					if (type == 2) {
						String dJ = dJEt.getText().toString().trim();
						String dW = dWEt.getText().toString().trim();

						if (TextUtils.isEmpty(dJ) || (dJ.equals("."))
								|| TextUtils.isEmpty(dW) || (dW.equals("."))) {

							Toast.makeText(context, "没有输入值或者输入格式正确",
									Toast.LENGTH_LONG).show();
							mPoint[0] = null;
							return;
						}

						Double jy = Double.parseDouble(dJ);
						Double wx = Double.parseDouble(dW);

						if (jy < 0 || jy > 180 || wx < 0 || wx > 90) {
							Toast.makeText(context, "输入值范围不正确",
									Toast.LENGTH_LONG).show();
							mPoint[0] = null;
							return;
						}

						AppSettings.getInstance().setString("COORDINATELOCATIOND",
								dJ + "," + dW);

						if (mapControl.getGeoMap().getCoordinateSystem().getName()
								.equals("北京地方坐标系")) {

							CoordinateSystem system = CoordinateSystem.getDefaultGeographic();
							// The strings are parsed again here, giving the same values as jy and
							// wx.
							mPoint[0] = new GeoPoint(system,
									Double.parseDouble(dJ),
									Double.parseDouble(dW));

						} else {
							CoordinateSystem system = mapControl.getGeoMap().getCoordinateSystem()
									.getGeographicSystem();
							mPoint[0] = new GeoPoint(system,
									Double.parseDouble(dJ),
									Double.parseDouble(dW));

						}

					} else {
						if (type == 3) {
							CoordinateSystem system = mapControl.getGeoMap().getCoordinateSystem();
							// Without a map coordinate system no planar point can be built, so the
							// method returns null without a toast.
							if (system == null) {
								mPoint[0] = null;
								return;
							}

							String surfaceX = surfaceXEt.getText().toString()
									.trim();

							String surfaceY = surfaceYEt.getText().toString()
									.trim();

							// 输入xy的值没有小数部分的
							if (!surfaceX.contains(".")) {
								// Appending ".0" gives the value a decimal point, so the split on
								// "." below always yields an integer part, e.g. "512345" becomes
								// "512345.0".
								surfaceX = surfaceX + ".0";
							}

							if (!surfaceY.contains(".")) {
								surfaceY = surfaceY + ".0";
							}

							if (TextUtils.isEmpty(surfaceX)
									|| (surfaceX.equals("."))
									|| TextUtils.isEmpty(surfaceY)
									|| (surfaceY.equals(".")))

							{

								Toast.makeText(context, "没有输入值或者输入格式正确",
										Toast.LENGTH_LONG).show();
								mPoint[0] = null;
								return;
							}

							if (system.getName().equals("北京地方坐标系")) {
								// x的整数部分为8位时，前两位是带号
								int len = surfaceX.split("[.]")[0].length();
								// Rejects input only when the integer part of X is neither 8 nor 6
								// digits long and the integer part of Y is not 6 digits.
								if (len != 8 && len != 6
										&& surfaceY.split("[.]")[0].length() != 6) {
									Toast.makeText(context, "输入值范围不正确",
											Toast.LENGTH_LONG).show();
									mPoint[0] = null;
									return;
								}

								AppSettings.getInstance().setString(
										"COORDINATELOCATIONSURFACE",
										surfaceX + "," + surfaceY);
								Double dX = Double.parseDouble(surfaceX);
								Double dY = Double.parseDouble(surfaceY);

								// 前两位为带号，带号小于24时按6度带处理
								int zoneNumber = Integer.parseInt(surfaceX
										.substring(0, 2));

								ZoneType zoneType = ZoneType.ZoneType3;

								if (zoneNumber < 24) {
									zoneType = ZoneType.ZoneType6;
								}

								// The branch tests the length of the integer part of X.
								if (len == 6) {

									// A 6-digit X carries no zone prefix and is taken as already
									// being in the map's projected system.
									mPoint[0] = new GeoPoint(mapControl
											.getGeoMap().getMapCoordinateSystem(), dX, dY);

								} else if (len == 8) {

									// An 8-digit X is read as a zoned Beijing54 projected
									// coordinate and then transformed into the map's system.
									CoordinateSystem cs = CoordinateSystem
											.createBeijing54(zoneType,
													zoneNumber, true);
									GeoPoint sourcePoint = new GeoPoint(
											cs, dX, dY);

									// targetPoint supplies the target system for transform, and that
									// point is what is returned.
									GeoPoint targetPoint = new GeoPoint(
											system, 0, 0);
									CoordinateSystem
											.transform(sourcePoint, targetPoint);

									mPoint[0] = targetPoint;

								}

							} else {

								int len = surfaceX.split("[.]")[0].length();
								// Outside the Beijing local system, X must have an 8-digit integer
								// part (zone prefix included) and Y a 6- or 7-digit one, e.g.
								// "39512345.0" with "4412345.0".
								if (len != 8
										|| (surfaceY.split("[.]")[0].length() != 6 && surfaceY
												.split("[.]")[0].length() != 7)) {
									Toast.makeText(context, "输入值范围不正确",
											Toast.LENGTH_LONG).show();
									mPoint[0] = null;
									return;
								}

								AppSettings.getInstance().setString(
										"COORDINATELOCATIONSURFACE",
										surfaceX + "," + surfaceY);
								Double dX = Double.parseDouble(surfaceX);
								Double dY = Double.parseDouble(surfaceY);

								// 前两位为带号，带号小于24时按6度带处理
								int zoneNumber = Integer.parseInt(surfaceX
										.substring(0, 2));

								ZoneType zoneType = ZoneType.ZoneType3;

								if (zoneNumber < 24) {
									zoneType = ZoneType.ZoneType6;
								}

								// The input is taken as a projection in the zone read from X,
								// using the same datum as the map, not transformed into the map's
								// own system.
								CoordinateSystem cs = chooseCoordinateSystem(
										system, zoneType, zoneNumber);

								mPoint[0] = new GeoPoint(cs, dX, dY);
							}

						}

					}

				}
			}

		};
		return mPoint[0];

	}

	/**
	 * Builds the blue underline for the selected tab, as wide as tw and three bar lines tall. The
	 * bounds must be set because setCompoundDrawables draws a drawable at its existing bounds.
	 */
	private Drawable GetNormalIntance(int tw) {

		int wBackgroundColor = Color.parseColor("#0F88EB");
		ColorDrawable dw = new ColorDrawable(wBackgroundColor);
		dw.setBounds(0, 0, tw, bar_linePX * 3);
		return dw;
	}

	private void highlight_tv(TextView tempTV) {

		dfmTv.setCompoundDrawables(null, null, null, null);
		dTv.setCompoundDrawables(null, null, null, null);
		surfaceTv.setCompoundDrawables(null, null, null, null);
		// All tabs get an underline as wide as the DMS label.
		int tw = dfmTv.getWidth();
		if (tempTV == dfmTv) {
			dfmTv.setCompoundDrawables(null, null, null, GetNormalIntance(tw));

		} else {
			if (tempTV == dTv) {

				dTv.setCompoundDrawables(null, null, null, GetNormalIntance(tw));

			} else {

				surfaceTv.setCompoundDrawables(null, null, null,
						GetNormalIntance(tw));
			}
		}

	}

	private View rootView;

	/**
	 * Centres the map on the point and marks it, showing map state 1 until the delayed handler
	 * message about one second later.
	 */
	private void applyCoordinate(GeoPoint mPoint) {

		mapControl.getGeoMap().setCenter(mPoint);
		mapControl.getGeoMap().bindMapControl(mapControl);

		mapControl.getGeoMap().setMapState(1);
		mapControl.getGeoMap().setMarkerPoint(mPoint);

		mapControl.getGeoMap().refresh();

		handler.sendEmptyMessageDelayed(0, 1000);
		
	}
	
	/**
	 * 按坐标系名称生成指定分带的投影坐标系
	 * @param system
	 * @param zoneType
	 * @param zoneNumber
	 * @return
	 */
	private CoordinateSystem chooseCoordinateSystem(CoordinateSystem system,
			ZoneType zoneType, int zoneNumber) {
		// Name checks run in order and the first match wins: WGS84, then any name containing "54",
		// then Xian, then CGCS2000. A name matching none of them yields null.
		String name = system.getName();
		CoordinateSystem cs = null;

		if (name.contains("WGS84")) {
			cs = CoordinateSystem.createWgs84(zoneType,
					zoneNumber, true);
		} else {
			if (name.contains("54")) {
				cs = CoordinateSystem.createBeijing54(zoneType,
						zoneNumber, true);
			} else {

				if (name.contains("西安")) {
					cs = CoordinateSystem.createXian(zoneType,
							zoneNumber, true);

				} else {
					if (name.contains("国家2000")) {
						cs = CoordinateSystem.createCgcs2000(zoneType,
								zoneNumber, true);
					}
				}
			}
		}
		return cs;
	}

}
