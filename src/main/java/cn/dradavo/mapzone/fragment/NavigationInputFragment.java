/*
 * Lets the user type a point either as longitude/latitude (mode 1) or as plane X/Y (mode 2), then
 * preview it as a map marker or add it through the collect tool. initViews binds the widgets,
 * looks up the current layer, and fixes crs and the starting mode from that layer; every button
 * shares one click listener. The two mode tabs convert whatever is already typed into the other
 * form in place. Preview, add and the non-empty tab switches all pass validateInput first. For a
 * geographic layer, plane input carries a two-digit zone prefix in X, which parseZoneNumber turns
 * into a zoned SRID that isBandedZone accepts.
 */
package cn.dradavo.mapzone.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.task2.SafeHandler;
import com.calvira.dradavo.view.DialogHelper;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.geometry.projection.ZoneType;
import app.map.layer.FeatureLayer;

import java.text.DecimalFormat;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class NavigationInputFragment extends BaseFragment {

    /**
     * Taken from the application in initViews; every map call goes through it, so it must be set
     * before any click arrives.
     */
    private MapControl mapControl;

    /**
     * In geographic mode the X row holds longitude and the Y row holds latitude; in plane mode
     * they hold X and Y.
     */
    private TextView xLabel;
    private TextView yLabel;
    private TextView xInput;
    private TextView yInput;
    /**
     * Tab underlines; each mode switch shows one and hides the other.
     */
    private View geoTypeLine;
    private View planeTypeLine;

    private DecimalFormat preciseFormat;
    private DecimalFormat shortFormat;

    /**
     * Both are fixed in initViews and never reassigned, so crs always equals
     * layer.getCoordinateSystem() and the code uses the two interchangeably.
     */
    private FeatureLayer layer;
    /**
     * Set by initViews from the layer type, then changed only by the two tab cases.
     */
    private int coordMode = 1; // 1 = geographic, 2 = plane
    private CoordinateSystem crs;

    /**
     * Any message switches the marker to mode 2 and redraws; create_point_tv posts one 100 ms
     * after the click.
     */
    @SuppressLint("HandlerLeak")
    private SafeHandler handler = new SafeHandler(getActivity()) {
        @Override
        public void handleMessage_try(Message message) throws Exception {
            mapControl.getGeoMap().setMarkerMode(2);
            mapControl.getGeoMap().refresh();
        }
    };

    SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View view) throws Exception {
            // Cases here return when they finish; a case that breaks (wrong mode or failed
            // validation) drops to the second switch, which matches none of these ids, so nothing
            // more happens.
            switch (view.getId()) {
            case R.id.location_tv:
                addPointFromInput();
                return;
            case R.id.input_map_center_ponit:
                fillFromMapCenter();
                return;
            case R.id.jingweidu_type:
                // Switches to geographic mode; a click while already in mode 1 is ignored.
                if (coordMode != 2) break;
                String xStr = xInput.getText().toString();
                String yStr = yInput.getText().toString();
                // With either field empty there is nothing to convert, so both fields are cleared
                // and only the labels, hint and tab change.
                if (TextUtils.isEmpty(xStr) || TextUtils.isEmpty(yStr)) {
                    xLabel.setText("经度");
                    yLabel.setText("纬度");
                    xInput.setText("");
                    yInput.setText("");
                    xInput.setHint("仅支持输入度");
                    coordMode = 1;
                    geoTypeLine.setVisibility(View.VISIBLE);
                    planeTypeLine.setVisibility(View.INVISIBLE);
                    return;
                }
                if (!validateInput()) break;
                int zoneNum;
                // For a projected layer, X/Y are in the layer's own SRID; for a geographic layer
                // the zone comes from the X prefix, e.g. "39500000" on SRID 4490 gives 4527.
                if (crs.isProjected()) {
                    zoneNum = crs.getSrid();
                } else {
                    zoneNum = parseZoneNumber(crs, xStr);
                }
                // 0 means the prefix was outside 13–23 and 25–45, or the layer SRID has no zone
                // table.
                if (zoneNum == 0) {
                    DialogHelper.getInstance();
                    DialogHelper.showMessage(getActivity(), "无法识别输入的坐标");
                    return;
                }
                CoordinateSystem tmpCrs = CoordinateSystem.fromSrid(zoneNum);
                GeoPoint tmpPt = new GeoPoint(tmpCrs, Double.parseDouble(xStr), Double.parseDouble(yStr));
                GeoPoint destPt;
                // The target is always a geographic CRS: the layer CRS itself, or the geographic
                // base of a projected layer.
                if (crs.isGeographic()) {
                    destPt = new GeoPoint(crs, 0.0, 0.0);
                } else {
                    destPt = new GeoPoint(crs.getGeographicCrs(), 0.0, 0.0);
                }
                CoordinateSystem.transform(tmpPt, destPt);
                // Up to seven decimals, with no forced integer digit.
                xInput.setText("" + preciseFormat.format(destPt.getX()));
                yInput.setText("" + preciseFormat.format(destPt.getY()));
                // Mode, tab and labels change only after a conversion succeeds, so a rejected
                // input stays in plane mode.
                coordMode = 1;
                geoTypeLine.setVisibility(View.VISIBLE);
                planeTypeLine.setVisibility(View.INVISIBLE);
                xLabel.setText("经度");
                yLabel.setText("纬度");
                return;
            case R.id.pingmian_type:
                // Switches to plane mode; a click while already in mode 2 is ignored.
                if (coordMode != 1) break;
                String xText = xInput.getText().toString();
                String yText = yInput.getText().toString();
                if (TextUtils.isEmpty(xText) || TextUtils.isEmpty(yText)) {
                    xLabel.setText("X");
                    yLabel.setText("Y");
                    xInput.setText("");
                    yInput.setText("");
                    // Only zoned SRIDs expect the zone prefix in X, so only they get the hint.
                    if (isBandedZone(crs.getSrid())) {
                        xInput.setHint("需要输入带号");
                    } else {
                        xInput.setHint("");
                    }
                    coordMode = 2;
                    geoTypeLine.setVisibility(View.INVISIBLE);
                    planeTypeLine.setVisibility(View.VISIBLE);
                    return;
                }
                if (!validateInput()) break;
                GeoPoint geoPt;
                GeoPoint planePt;
                // A geographic layer has no plane CRS of its own, so a 3-degree zone CRS is built
                // from the typed longitude; a projected layer converts from its own geographic
                // base into itself.
                if (crs.isGeographic()) {
                    geoPt = new GeoPoint(crs, Double.parseDouble(xText), Double.parseDouble(yText));
                    CoordinateSystem autoCrs = CoordinateSystem.createZoneCrs(layer.getCoordinateSystem(), geoPt.getX(), ZoneType.ZoneType3, true);
                    planePt = new GeoPoint(autoCrs, 0.0, 0.0);
                } else {
                    CoordinateSystem degCrs = crs.getGeographicCrs();
                    geoPt = new GeoPoint(degCrs, Double.parseDouble(xText), Double.parseDouble(yText));
                    planePt = new GeoPoint(crs, 0.0, 0.0);
                }
                CoordinateSystem.transform(geoPt, planePt);
                // Plane values are shown with at most two decimals, e.g. 4412345.678 becomes
                // "4412345.68".
                xInput.setText("" + shortFormat.format(planePt.getX()));
                yInput.setText("" + shortFormat.format(planePt.getY()));
                coordMode = 2;
                geoTypeLine.setVisibility(View.INVISIBLE);
                planeTypeLine.setVisibility(View.VISIBLE);
                xLabel.setText("X");
                yLabel.setText("Y");
                return;
            }
            switch (view.getId()) {
            case R.id.create_point_tv:
                // Queued before validation, so the marker switches to mode 2 even when the input
                // is then rejected.
                handler.sendEmptyMessageDelayed(0, 100L);
                if (!validateInput()) break;
                String xVal = xInput.getText().toString();
                String yVal = yInput.getText().toString();
                GeoPoint resultPt = null;
                if (coordMode == 1) {
                    // Geographic input is stored directly on a geographic layer, or projected from
                    // the layer's geographic base on a projected layer.
                    if (crs.isGeographic()) {
                        resultPt = new GeoPoint(crs, Double.parseDouble(xVal), Double.parseDouble(yVal));
                    } else if (crs.isProjected()) {
                        CoordinateSystem degCrs = crs.getGeographicCrs();
                        GeoPoint degPt = new GeoPoint(degCrs, Double.parseDouble(xVal), Double.parseDouble(yVal));
                        resultPt = new GeoPoint(crs, 0.0, 0.0);
                        CoordinateSystem.transform(degPt, resultPt);
                    }
                } else if (coordMode == 2) {
                    // Plane input on a geographic layer is placed in the zone SRID parsed from X,
                    // then converted back into the layer CRS.
                    if (crs.isGeographic()) {
                        int zoneSrid = parseZoneNumber(crs, xVal);
                        if (zoneSrid == 0) {
                            DialogHelper.getInstance();
                            DialogHelper.showMessage(getActivity(), "无法识别输入的坐标");
                            return;
                        }
                        GeoPoint zonePt = new GeoPoint(CoordinateSystem.fromSrid(zoneSrid), Double.parseDouble(xVal),
                                Double.parseDouble(yVal));
                        resultPt = new GeoPoint(crs, 0.0, 0.0);
                        CoordinateSystem.transform(zonePt, resultPt);
                    } else if (crs.isProjected()) {
                        resultPt = new GeoPoint(crs, Double.parseDouble(xVal), Double.parseDouble(yVal));
                    }
                }
                // The point is added in the layer CRS, then the map is located on it.
                MainPageStateBiz.getInstance().getCollectTool().addPointDirect(resultPt);
                mapControl.locate(resultPt);
                return;
            case R.id.close_iv:
                closeFragment();
                return;
            }
        }
    };

    /**
     * Clears the marker and resets the active map tool before removing the fragment, so no preview
     * marker outlives the panel.
     */
    private void closeFragment() {
        mapControl.getGeoMap().clearMarker();
        mapControl.resetTool();
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        trans.remove(this);
        trans.commit();
    }

    /**
     * Fills both fields from the current map centre in the active mode's format, without
     * validating.
     */
    private void fillFromMapCenter() {
        GeoPoint center = mapControl.getGeoMap().getCenter();
        // The map centre may be in another CRS than the layer, so it is first brought into the
        // layer CRS.
        GeoPoint centerInLayer = new GeoPoint(layer.getCoordinateSystem(), 0.0, 0.0);
        CoordinateSystem.transform(center, centerInLayer);
        if (coordMode == 1) {
            if (crs.isGeographic()) {
                xInput.setText("" + preciseFormat.format(centerInLayer.getX()));
                yInput.setText("" + preciseFormat.format(centerInLayer.getY()));
            } else {
                // For a projected layer, geographic mode shows the centre in the layer's
                // geographic base.
                CoordinateSystem degCrs = crs.getGeographicCrs();
                GeoPoint destPt = new GeoPoint(degCrs, 0.0, 0.0);
                CoordinateSystem.transform(centerInLayer, destPt);
                xInput.setText("" + preciseFormat.format(destPt.getX()));
                yInput.setText("" + preciseFormat.format(destPt.getY()));
            }
        } else {
            if (crs.isGeographic()) {
                // A geographic layer in plane mode needs a zone CRS chosen from the centre's
                // longitude, as the plane tab does.
                CoordinateSystem autoCrs = CoordinateSystem.createZoneCrs(crs, centerInLayer.getX(), ZoneType.ZoneType3, true);
                GeoPoint destPt = new GeoPoint(autoCrs, 0.0, 0.0);
                CoordinateSystem.transform(centerInLayer, destPt);
                xInput.setText("" + shortFormat.format(destPt.getX()));
                yInput.setText("" + shortFormat.format(destPt.getY()));
            } else {
                // A projected layer's centre is already plane X/Y, so only formatting is needed.
                xInput.setText("" + shortFormat.format(centerInLayer.getX()));
                yInput.setText("" + shortFormat.format(centerInLayer.getY()));
            }
        }
    }

    /**
     * Previews the typed point as a marker without adding it; the conversion mirrors
     * create_point_tv.
     */
    private void addPointFromInput() {
        // Clearing first means a rejected input leaves no stale marker.
        mapControl.getGeoMap().clearMarker();
        if (!validateInput()) return;
        String xVal = xInput.getText().toString();
        String yVal = yInput.getText().toString();
        GeoPoint inputPt = null;
        if (coordMode == 1) {
            if (crs.isGeographic()) {
                inputPt = new GeoPoint(crs, Double.parseDouble(xVal), Double.parseDouble(yVal));
            } else {
                // This is the same geographic base as crs.getGeographicCrs(), because crs is the
                // layer CRS.
                CoordinateSystem degCrs = layer.getCoordinateSystem().getGeographicCrs();
                GeoPoint tmpPt = new GeoPoint(degCrs, Double.parseDouble(xVal), Double.parseDouble(yVal));
                inputPt = new GeoPoint(layer.getCoordinateSystem(), 0.0, 0.0);
                CoordinateSystem.transform(tmpPt, inputPt);
            }
        } else if (coordMode == 2) {
            if (crs.isGeographic()) {
                int zoneNum = parseZoneNumber(crs, xVal);
                if (zoneNum == 0) {
                    DialogHelper.getInstance();
                    DialogHelper.showMessage(getActivity(), "无法识别输入的坐标");
                    return;
                }
                CoordinateSystem utmCrs = CoordinateSystem.fromSrid(zoneNum);
                GeoPoint tmpPt = new GeoPoint(utmCrs, Double.parseDouble(xVal), Double.parseDouble(yVal));
                inputPt = new GeoPoint(crs, 0.0, 0.0);
                CoordinateSystem.transform(tmpPt, inputPt);
            } else if (crs.isProjected()) {
                inputPt = new GeoPoint(crs, Double.parseDouble(xVal), Double.parseDouble(yVal));
            }
        }
        // Nothing is shown when no branch built a point.
        if (inputPt != null) {
            showPoint(inputPt);
        }
    }

    /**
     * Shows a message and returns false on the first failed rule: empty fields, negative values,
     * then integer-digit limits that depend on the mode and the SRID. Text that is not a number
     * makes parseDouble throw rather than return false.
     */
    private boolean validateInput() {
        CoordinateSystem layerCrs = layer.getCoordinateSystem();
        String xVal = xInput.getText().toString();
        String yVal = yInput.getText().toString();

        if (TextUtils.isEmpty(xVal) || TextUtils.isEmpty(yVal)) {
            DialogHelper.getInstance();
            DialogHelper.showMessage(getActivity(), "坐标录入不完整，无法进行该操作");
            return false;
        }
        if (Double.parseDouble(xVal) < 0.0 || Double.parseDouble(yVal) < 0.0) {
            DialogHelper.getInstance();
            DialogHelper.showMessage(getActivity(), "坐标不能录入为负值！");
            return false;
        }

        if (coordMode == 1) {
            // The integer part is the text before the first dot, e.g. "116.39" gives "116" (3
            // digits, allowed) and "1163.9" gives 4 digits, which is rejected.
            String[] xParts = xVal.split("[.]");
            String intPart = xVal.contains(".") ? xParts[0] : xVal;
            String[] yParts = yVal.split("[.]");
            String yIntPart = yVal.contains(".") ? yParts[0] : yVal;
            // Longitude may have up to 3 integer digits and latitude up to 2.
            if (intPart.length() <= 3 && yIntPart.length() <= 2 && xParts.length <= 3 && yParts.length <= 3) {
                return true;
            } else {
                DialogHelper.getInstance();
                DialogHelper.showMessage(getActivity(), "录入值不符合当前坐标系规则,经度整数位长度不得大于3，纬度整数位长度不得大于2。");
                return false;
            }
        } else {
            String[] xParts = xVal.split("[.]");
            String intPartX = xVal.contains(".") ? xParts[0] : xVal;
            String[] yParts = yVal.split("[.]");
            String intPartY = yVal.contains(".") ? yParts[0] : yVal;
            if (crs.isGeographic()) {
                // Plane input for a geographic layer needs exactly 8 integer digits in X, because
                // parseZoneNumber reads its first two as the zone, and at most 7 in Y.
                if (intPartX.length() != 8 || intPartY.length() > 7 || xParts.length > 3 || yParts.length > 3) {
                    DialogHelper.getInstance();
                    DialogHelper.showMessage(getActivity(), "录入值不符合当前坐标系规则,需要输入带带号平面坐标。");
                    return false;
                }
            }
            if (crs.isProjected()) {
                // Zoned projected SRIDs need the same 8-digit X as above.
                if (isBandedZone(crs.getSrid())) {
                    if (intPartX.length() != 8 || intPartY.length() > 7 || xParts.length > 3 || yParts.length > 3) {
                        DialogHelper.getInstance();
                        DialogHelper.showMessage(getActivity(), "录入值不符合当前坐标系规则,需要输入带带号平面坐标。");
                        return false;
                    }
                }
                // layerCrs is the same CRS as crs; unzoned SRIDs allow at most 6 integer digits in
                // X and 7 in Y.
                if (isUnbandedZone(layerCrs.getSrid())
                        && (intPartX.length() > 6 || intPartY.length() > 7 || xParts.length > 3 || yParts.length > 3)) {
                    DialogHelper.getInstance();
                    DialogHelper.showMessage(getActivity(), "录入值不符合当前坐标系规则，无带号坐标系X整数位长度不得大于6，Y整数位长度不得大于7。");
                    return false;
                }
            }
            // Projected SRIDs in neither table pass without a digit check.
            return true;
        }
    }

    @Override
    public void onStartBody() throws Exception {
        // The keyboard overlays the window instead of resizing or panning it, so the map under the
        // panel does not shift.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Starts each showing without a leftover marker.
        mapControl.getGeoMap().clearMarker();
        super.onStartBody();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.navigation_input_layout, container, false);
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Despite its name, this is the screen width in dp: 1600 px at density 2.0 is 800 dp,
            // which is above 500, so the panel takes the fixed size from dimens; 1080 px at 2.75
            // is about 393 dp and keeps the layout's own size.
            float density = metrics.widthPixels / metrics.density;
            if (density > 500.0f) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) getActivity().getResources().getDimension(R.dimen.main_navigation_input_w), (int) getActivity().getResources().getDimension(R.dimen.main_navigation_input_h));
                layout.setLayoutParams(params);
            }
        }
        // Widgets and layer state must be ready before the view is returned, since the listener
        // reads them on the first click.
        initViews(layout);
        return layout;
    }

    @SuppressLint({"NewApi", "ClickableViewAccessibility"})
    private void initViews(LinearLayout layout) {
        TextView tvCurLayerCRS = (TextView) layout.findViewById(R.id.current_create_layer);
        xLabel = (TextView) layout.findViewById(R.id.navigation_x);
        xInput = (TextView) layout.findViewById(R.id.navigation_x_et);
        yLabel = (TextView) layout.findViewById(R.id.navigation_y);
        yInput = (TextView) layout.findViewById(R.id.navigation_y_et);
        TextView tvJWDType = (TextView) layout.findViewById(R.id.jingweidu_type);
        tvJWDType.setOnClickListener(clickListener);
        TextView tvPingmianType = (TextView) layout.findViewById(R.id.pingmian_type);
        tvPingmianType.setOnClickListener(clickListener);
        geoTypeLine = layout.findViewById(R.id.jingweidu_type_line);
        planeTypeLine = layout.findViewById(R.id.pingmian_type_line);
        ((TextView) layout.findViewById(R.id.location_tv)).setOnClickListener(clickListener);
        ((TextView) layout.findViewById(R.id.create_point_tv)).setOnClickListener(clickListener);
        ((TextView) layout.findViewById(R.id.input_map_center_ponit)).setOnClickListener(clickListener);
        ((ImageView) layout.findViewById(R.id.close_iv)).setOnClickListener(clickListener);
        ((ImageView) layout.findViewById(R.id.add_x)).setOnClickListener(clickListener);
        ((ImageView) layout.findViewById(R.id.add_y)).setOnClickListener(clickListener);
        ((ImageView) layout.findViewById(R.id.delete_x)).setOnClickListener(clickListener);
        ((ImageView) layout.findViewById(R.id.delete_y)).setOnClickListener(clickListener);

        // The layer is looked up by the name of the current layer; its CRS drives every conversion
        // and check in the fragment.
        String curLayerName = MainPageStateBiz.getInstance().getLayerName();
        mapControl = MapzoneApplication.getInstance().getMapControl();
        layer = mapControl.getGeoMap().getLayer(curLayerName);
        tvCurLayerCRS.setText("当前图层坐标系（" + layer.getCoordinateSystem().getName() + ")");

        // Optional digits only: 116.39123456 formats as "116.3912346", and 0.5 as ".5", which
        // parseDouble still reads back.
        preciseFormat = new DecimalFormat(".#######");
        shortFormat = new DecimalFormat(".##");
        crs = layer.getCoordinateSystem();
        // Geographic layers open in mode 1 and all others in mode 2.
        if (crs.isGeographic()) {
            coordMode = 1;
        } else {
            coordMode = 2;
        }
        // Mode 1 keeps the layout's own labels; only mode 2 needs relabelling.
        if (coordMode == 2) {
            xLabel.setText("X");
            yLabel.setText("Y");
            xInput.setText("");
            yInput.setText("");
            if (isBandedZone(crs.getSrid())) {
                xInput.setHint("需要输入带号");
            } else {
                xInput.setHint("");
            }
            geoTypeLine.setVisibility(View.INVISIBLE);
            planeTypeLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marker mode 1 is the preview marker; the create path switches it to mode 2 through the
     * handler.
     */
    private void showPoint(GeoPoint point) {
        mapControl.getGeoMap().setMarkerPoint(point);
        mapControl.getGeoMap().setMapControl(mapControl);
        mapControl.getGeoMap().setMarkerMode(1);
        mapControl.getGeoMap().panTo(point);
        mapControl.getGeoMap().refresh();
    }

    // Derives the zoned plane SRID from the two-digit zone prefix of an X value with at least 8 digits.
    private int parseZoneNumber(CoordinateSystem crs, String coordStr) {
        // Only these four layer SRIDs have zone tables; any other SRID yields 0.
        int srid = crs.getSrid();
        int result = 0;
        // The length counts the whole string, including any decimal part, and shorter input
        // returns 0. Callers validate first, so the first two characters are digits.
        if (coordStr.length() >= 8) {
            int zone = Integer.parseInt(coordStr.substring(0, 2));
            // For prefixes 25–45 the result is base + prefix − 24, e.g. SRID 4214 with prefix 39
            // gives 2400 + 39 − 24 = 2415.
            if (zone > 24 && zone < 46) {
                if (srid == 4214) {
                    zone += 2400;
                } else if (srid == 4610) {
                    zone += 2348;
                } else if (srid == 4326) {
                    zone += 1000022;
                } else if (srid != 4490) {
                    return 0;
                } else {
                    zone += 4512;
                }
                result = zone - 24;
            } else if (zone > 12 && zone < 24) {
                if (srid == 4214) {
                    zone += 21412;
                } else if (srid == 4610) {
                    zone += 2326;
                } else if (srid == 4326) {
                    zone += 1000000;
                } else if (srid != 4490) {
                    return 0;
                } else {
                    zone += 4490;
                }
                result = zone - 12;
            }
        }
        // Prefix 24, prefixes of 46 and above, and prefixes of 12 and below fall through and
        // return 0.
        return result;
    }

    /**
     * The eight open intervals hold exactly the codes parseZoneNumber can return: 21 codes per
     * base for prefixes 25–45, e.g. 2401–2421, and 11 codes for prefixes 13–23, e.g. 21413–21423.
     */
    public boolean isBandedZone(int zoneCode) {
        return zoneCode > 2400 && zoneCode < 2422
            || zoneCode > 21412 && zoneCode < 21424
            || zoneCode > 2348 && zoneCode < 2370
            || zoneCode > 2326 && zoneCode < 2338
            || zoneCode > 4512 && zoneCode < 4534
            || zoneCode > 4490 && zoneCode < 4502
            || zoneCode > 1000022 && zoneCode < 1000044
            || zoneCode > 1000000 && zoneCode < 1000012;
    }

    /**
     * The intervals mirror isBandedZone in size, 21 or 11 codes each, e.g. 2422–2442 directly
     * after the zoned 2401–2421; SRIDs here take plane X without a zone prefix.
     */
    public boolean isUnbandedZone(int zoneCode) {
        return zoneCode > 2421 && zoneCode < 2443
            || zoneCode > 21452 && zoneCode < 21464
            || zoneCode > 2369 && zoneCode < 2391
            || zoneCode > 2337 && zoneCode < 2349
            || zoneCode > 4533 && zoneCode < 4555
            || zoneCode > 4501 && zoneCode < 4513
            || zoneCode > 1000043 && zoneCode < 1000065
            || zoneCode > 1000011 && zoneCode < 1000023;
    }
}
