/*
 * Shows a panel for one identified map feature: its layer name, a summary text built from the
 * layer's table settings, and its length and area in units the user picks. setIdentifyData stores
 * the feature and, while the panel is visible, refreshVisibility re-runs refreshContent. That
 * method resolves the feature layer and its LayerFieldInfo, shows or hides views by geometry type,
 * gets measures from computeMeasures and formats them in updateMeasureText. Clicking a measure
 * view opens a unit chooser that saves units in AppSettings, and clicking a custom view starts a
 * settings activity. A local "custorm_setting" broadcast naming the same layer replaces the
 * summary template and refreshes the panel.
 */
package cn.dradavo.mapzone.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.FeatureLayerAdvancedSettingItem_new;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.view.UnitChooserDialog;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.DataRow;
import com.draderio.base.data.table.LayerFieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.DateUtils;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import app.map.data.FeatureRecord;
import app.geometry.CoordinateList;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import geo.map.core.api.model.data.geometry.MultiPolygonFeature;
import gis.map.sdk.core.engine.data.geometry.PolygonFeature;
import geo.map.core.api.model.data.geometry.PolylineFeature;
import app.map.geometry.projection.ZoneType;

import app.map.layer.FeatureLayer;
import app.map.layer.MapLayer;

import java.text.NumberFormat;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.java.com.mz_map_adjunct.AdjunctManager;

public class IdentifyFragment extends BaseFragment {

	public static String requestCodeKey = "requestcode";
	private TextView lengthView;// 长度信息
	private TextView titleView; // 示例：云杉小班
	private TextView areaView; // 面积信息
	private TextView messageView; // 简要信息
	private TextView customView; // 自定义按钮
	private View customNoMessageView; // 无简要信息时的自定义按钮
	private ScrollView scrollView;

	private MapControl mapControl;

	/**
	 * Feature being shown; refreshContent does nothing while it is null, so the panel stays blank
	 * until setIdentifyData is called.
	 */
	protected FeatureRecord identifyData;

	/**
	 * True from the end of createView until onStartBody; setIdentifyData touches the views only
	 * while it is true.
	 */
	public boolean visible = false;

	protected View rootView;

	/**
	 * Set only in refreshContent for feature layers whose table config exists; the custom-summary
	 * click and the broadcast handler do nothing while it is null.
	 */
	private LayerFieldInfo featureLayerSummary;
	public String tableName;
	/**
	 * Raw results of computeMeasures; updateMeasureText labels unit 0 as metres and divides by
	 * 1000 for kilometres, so they are treated as metres and square metres.
	 */
	double length, area;
	
	FeatureLayer featureLayer;

	/**
	 * 长度、面积控件的可见性，-1表示不单独设置。
	 **/

	private int lengthVisibility = -1, areaVisibility = -1;

	/**
	 * Unit indexes reread from AppSettings on every updateMeasureText: length 0 metres, 1
	 * kilometres; area 0 square metres, 1 mu, 2 hectares.
	 */
	private int lengthUnit;
	private int areaUnit;
	
	/** 刷新显示内容并应用可见性 **/
	@SuppressLint("WrongConstant")
	public void refreshVisibility() {
		// refreshContent sets length and area visibility by geometry type, so the explicit
		// overrides are applied afterwards to win over it.
		refreshContent();

		if (lengthVisibility != -1) {
			lengthView.setVisibility(lengthVisibility);
		}

		if (areaVisibility != -1) {
			areaView.setVisibility(areaVisibility);
		}
	}
	
	SafeClickListener clickListener = new SafeClickListener() {

		@Override
		public void onClick_try(View v) throws Exception {

			int identfyId = v.getId();
			switch (identfyId) {
				case R.id.identfy_area:
				case R.id.identfy_length:
					showUnitChooser();
					break;
				case R.id.identfy_custom_nomessage:
				case R.id.identfy_custom:
					// The intent carries the layer name, table name and current display template
					// to the settings screen; nothing starts if no LayerFieldInfo was found.
					if (featureLayerSummary != null) {
						Intent intent = new Intent();
						intent.putExtra("FeatureLayerName", featureLayer.getLayerName());
						intent.putExtra("INTENTLAYERADVANCESEISEDIT", true);
						intent.putExtra("TableName", tableName);
						intent.putExtra("INTENTLAYERADVANCESETITLE", "简要信息定义");
						intent.putExtra("INTENTLAYERADVANCESEVALUE", featureLayerSummary.getDisplayTemplate());
						intent.setClass(IdentifyFragment.this.getContext(), FeatureLayerAdvancedSettingItem_new.class);
						IdentifyFragment.this.startActivity(intent);
					}
					break;
				case R.id.fl_close_identify_fragment:
					// Until the tip has been confirmed once, closing shows it instead of closing
					// directly; confirming sets the flag so later closes skip it.
					if (!AppSettings.getInstance().getBoolean("DONTSHOWDIALOGAGAIN")) {
						showCloseTip();
					} else {
						close();
					}
					break;
			}
		}
	};

	protected void showCloseTip() {

		DialogHelper.SafeClickListener listener = new DialogHelper.SafeClickListener() {

			@Override
			public void onClickListener_try(View v, Dialog dialog) {

				AppSettings.getInstance().setBoolean("DONTSHOWDIALOGAGAIN", true);
				close();
				dialog.dismiss();
			}
		};

		// Dismisses any dialog already up so only the tip is shown.
		DialogHelper.dismissCurrent();
		DialogHelper.showCancelableMessage(getActivity(), AppConfig.appName, "如不需使用I键快捷面板,可以在高级设置中关闭.", true, listener);

	}

	protected void close() {

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.remove(IdentifyFragment.this);
		// commitAllowingStateLoss lets the panel be removed even after the activity has saved its
		// state, where commit would throw.
		transaction.commitAllowingStateLoss();
	}

	/** 是否正在显示 **/
	public boolean isShown() {
		return visible;
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent == null) {
				return;
			}

			new StartupTask(getActivity()) {

				@Override
				public void run_try(Context context) throws Exception {

					setActionInfo("广播接收的图层");
					String action = intent.getAction();
					// The filter registers only "custorm_setting", so that is the only action
					// expected here.
					switch (action) {
						case "custorm_setting":
							String layerName = intent.getStringExtra("FeatureLayerName");
							if (!TextUtils.isEmpty(layerName)) {
								FeatureLayer l = featureLayer;
								if (l != null) {
									// Names are compared ignoring case; broadcasts for any other
									// layer are ignored.
									if (l.getLayerName().equalsIgnoreCase(layerName)) {
										String value = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
										if (featureLayerSummary != null) {
											//设置值
											featureLayerSummary.setAdvancedValue(TextUtils.isEmpty(value) ? "" : value);
											featureLayerSummary.setUpdateTime(DateUtils.getCurrentTime());
											refreshVisibility();
										}
									}
								}
							}
							break;
					}

				}
			};
		}
	};

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pager_identify_layout, container, false);
		// May be null; onStartBody checks it before clearing markers.
		mapControl = MapzoneApplication.getInstance().getMapControl();
		initViews();
		// Renders any record set before the view existed, since setIdentifyData skips drawing
		// while visible is false.
		refreshContent();
		// Registered here and unregistered in onStartBody, so the two must stay paired.
		registerFeatureReceiver();
		visible = true;

		RunLogger.log("IdentifyFragment，I键功能");
		return rootView;
	}

	private void initViews() {
		titleView = (TextView) rootView.findViewById(R.id.identfy_title);
		messageView = (TextView) rootView.findViewById(R.id.identfy_message);
		customNoMessageView = rootView.findViewById(R.id.identfy_custom_nomessage);
		customView = (TextView) rootView.findViewById(R.id.identfy_custom);
		areaView = (TextView) rootView.findViewById(R.id.identfy_area);
		lengthView = (TextView) rootView.findViewById(R.id.identfy_length);

		rootView.findViewById(R.id.fl_close_identify_fragment).setOnClickListener(clickListener);
		areaView.setOnClickListener(clickListener);
		lengthView.setOnClickListener(clickListener);
		customView.setOnClickListener(clickListener);
		customNoMessageView.setOnClickListener(clickListener);
		scrollView = (ScrollView) rootView.findViewById(R.id.custom_sv);
	}

	private void registerFeatureReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("custorm_setting");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
	}

	/** BaseFragment runs this when the view goes (onDestroyView), as it does for the other panels. */
	@Override
	public void onStartBody() throws Exception {

		super.onStartBody();

		// Cleared first so later setIdentifyData calls only store the record; the identify markers
		// are then removed and the map redrawn.
		visible = false;
		if (mapControl != null) {
			if (mapControl.getIdentifyOverlayLayer() != null) {
				mapControl.getIdentifyOverlayLayer().clearMarkers();
			}
			mapControl.refresh();
		}

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onResumeBody() throws Exception {

		super.onResumeBody();

		// Redraws on resume so unit or template changes made while away are shown.
		refreshVisibility();
	}

	public void setIdentifyData(FeatureRecord data) {

		// Only the reference is compared: the same record passed again is not redrawn, even if its
		// contents changed.
		if (data == identifyData) {
			return;
		}

		identifyData = data;
		if (visible) {
			refreshVisibility();
		}
	}

	/**
	 * 界面显示内容的刷新方法
	 **/
	private void refreshContent() {
		AdjunctManager.getInstance();
		MapzoneApplication.getInstance();

		if (identifyData == null) {
			return;
		}

		MapLayer mapLayer = identifyData.getLayer();
		// Only feature layers update featureLayer, tableName and featureLayerSummary; for other
		// layers the values from the earlier record remain.
		if (mapLayer instanceof FeatureLayer) {
			featureLayer = (FeatureLayer) mapLayer;
			tableName = featureLayer.getTable().getName();
			TableInfo tableInfo = ConfigManager.getInstance().getTable(tableName);
			// With no table config it returns before any view is touched, so title, measures and
			// summary keep their previous content.
			if (tableInfo == null) {
				RunLogger.log("IdentifyFragment，initData时table不存在 tableName ： " + tableName);
				return;
			}
			featureLayerSummary = tableInfo.getLayerFieldInfo();
		}
		titleView.setText(identifyData.getLayer().getLayerName());

		Geometry2 geo = identifyData.getGeometry();
		// No geometry means nothing to measure or summarise, so every measure and summary view is
		// hidden.
		if (geo == null) {
			customNoMessageView.setVisibility(View.GONE);
			messageView.setVisibility(View.GONE);
			areaView.setVisibility(View.GONE);
			lengthView.setVisibility(View.GONE);
			customView.setVisibility(View.GONE);
			return;
		}

		applyTypeVisibility(geo);
		double[] geoMeasures = computeMeasures(geo);
		length = geoMeasures[0];
		area = geoMeasures[1];
		updateMeasureText();
		titleView.setText(identifyData.getLayer().getLayerName());
		// The summary is the layer's template applied to the record's DataRow.
		String summary = featureLayerSummary == null ? null
				: featureLayerSummary.getSummaryText(identifyData.<DataRow>getRecord());

		// An empty summary shows only the no-message custom button; otherwise the text and the
		// inline custom button are shown.
		if (TextUtils.isEmpty(summary)) {
			messageView.setVisibility(View.GONE);
			customNoMessageView.setVisibility(View.VISIBLE);
			customView.setVisibility(View.GONE);
		} else {
			messageView.setVisibility(View.VISIBLE);
			customNoMessageView.setVisibility(View.GONE);
			customView.setVisibility(View.VISIBLE);
			messageView.setText(summary);
		}
		// Screen density converts the dp limits below into pixels.
		final DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// 简要信息较长时限制滚动区域高度为100dp
		messageView.post(new Runnable() {
			@Override
			public void run() {
				// Posted so it runs after layout, when getLineCount is valid; more than four lines
				// caps the scroll area at 100dp, e.g. 200px at density 2.
				if (messageView.getLineCount() > 4) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, (int) (100 * metrics.density));
					scrollView.setLayoutParams(params);
				} else {
					// For four lines or fewer, the unconstrained height is checked against 80dp
					// (240px at density 3); above it the cap is 100dp, otherwise the scroll area
					// wraps its content.
					messageView.measure(0, 0);
					int measuredHeight = messageView.getMeasuredHeight();
					if (measuredHeight > 80 * metrics.density) {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, (int) (100 * metrics.density));
						scrollView.setLayoutParams(params);
					} else {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						scrollView.setLayoutParams(params);
					}
				}
			}
		});
	}


	/** 根据当前的类型，设置面积长度显示与否 **/
	private void applyTypeVisibility(Geometry2 geo) {
		// Polygon types show both length (perimeter) and area, line types only length, and every
		// other geometry neither.
		boolean polygonal = geo instanceof MultiPolygonFeature ||
				geo instanceof PolygonFeature;
		boolean lineal = geo instanceof CoordinateList ||
				geo instanceof PolylineFeature;

		if (polygonal) {
			areaView.setVisibility(View.VISIBLE);
			lengthView.setVisibility(View.VISIBLE);
		} else if (lineal) {
			areaView.setVisibility(View.GONE);
			lengthView.setVisibility(View.VISIBLE);
		} else {
			areaView.setVisibility(View.GONE);
			lengthView.setVisibility(View.GONE);
		}
	}

	private void updateMeasureText() {
		// Guards calls made before initViews has found the views.
		if (lengthView == null) {
			return;
		}
		lengthUnit = AppSettings.getInstance().getInt("lengthuint", 0);
		areaUnit = AppSettings.getInstance().getInt("areauint", 0);

		String pointOut = null, area2 = null;

		// A unit index other than those handled leaves the text null.
		switch (lengthUnit) {
			case 0:
				pointOut = String.format("%s 米",
						FileUtils.formatNumber(length, 2, true));
				break;
			case 1:
				NumberFormat nf = NumberFormat.getInstance();
				nf.setGroupingUsed(false);
				// Grouping is off, so 2500 metres shows as "2.5 公里" and large values get no
				// separators.
				pointOut = String.format("%s" + " 公里", nf.format(length / 1000));
				break;
		}
		// Zero area (lines, points, degenerate polygons) updates only the length text; areaView
		// keeps its old text and is hidden for non-polygons.
		if (area == 0) {
			lengthView.setText(pointOut);
		} else {
			NumberFormat nf = NumberFormat.getInstance();
			nf.setGroupingUsed(false);
			switch (areaUnit) {
				case 0:
					area2 = String.format("%s 平方米",
							FileUtils.formatNumber(area, 2, true));
					break;
				case 1:
					// Mu use a factor of 0.0015 per square metre, so 2000 m² gives "3 亩"; hectares
					// divide by 10000, so 25000 m² gives "2.5 公顷".
					area2 = String.format("%s" + " 亩", nf.format(area * 0.0015));
					break;
				case 2:
					area2 = String.format("%s" + " 公顷", nf.format(area / 10000));
					break;
			}
			lengthView.setText(pointOut);
			areaView.setText(area2);
		}
	}

	/** 计算面积和周长。 **/
	public static double[] computeMeasures(Geometry2 geo) {

		// Both start at zero, so points or unknown geometries give {0, 0}.
		double area = 0, length = 0;

		// The checks are separate ifs, so a geometry matching more than one takes the values of
		// the last match; every measure uses ZoneType3.
		if (geo instanceof CoordinateList) {
			length = ((CoordinateList) geo).getLength(ZoneType.ZoneType3);
		}
		if (geo instanceof PolylineFeature) {
			length = ((PolylineFeature) geo).getLength(ZoneType.ZoneType3);
		}
		if (geo instanceof MultiPolygonFeature) {
			MultiPolygonFeature polygon = (MultiPolygonFeature) geo;
			length = polygon.getLength(ZoneType.ZoneType3);
			area = polygon.getArea(ZoneType.ZoneType3);
		}
		if (geo instanceof PolygonFeature) {
			PolygonFeature polygon = (PolygonFeature) geo;
			length = polygon.getLength(ZoneType.ZoneType3);
			area = polygon.getArea(ZoneType.ZoneType3);
		}

		// Index 0 is length and index 1 is area, the order refreshContent reads.
		return new double[] {
				length, area
		};
	}

	private void showUnitChooser() {

		// The current units are handed to the dialog along with lengthView.
		UnitChooserDialog dialog = new UnitChooserDialog(getActivity(), lengthView, areaUnit, lengthUnit);
		dialog.setOnUnitChosenListener(new UnitChooserDialog.OnUnitChosenListener() {

			@Override
			public void onUnitChosen(int type, int uint) {

				new StartupTask(getActivity()) {

					@Override
					public void run_try(Context context) throws Exception {

						// 0：长度单位，1：面积单位
						switch (type) {

							case 0:
								// The choice must be saved, not just stored in the field, because
								// updateMeasureText rereads both units from AppSettings and would
								// otherwise overwrite it.
								lengthUnit = uint;
								AppSettings.getInstance().setInt("lengthuint", lengthUnit);
								break;
							case 1:
								areaUnit = uint;
								AppSettings.getInstance().setInt("areauint", areaUnit);
								break;
						}
						updateMeasureText();
					}
				};
			}
		});
		dialog.show();
	}

}
