/*
 * Turns location callbacks into one GpsInfo point that is updated in place and passed to a
 * FormEvent callback. The constructor resolves a coordinate-system name from the configured code,
 * or leaves it blank until the first fix supplies a longitude. Each fix fills position, elevation,
 * accuracy and time, and sets the saved location to raw or transformed coordinates.
 */
package cn.dradavo.mapzone.common;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.project.MediaUtils;

import com.lorvetec.common.dialog.AutoGpsDialog.GpsInfo;
import com.lorvetec.common.model.FormEvent;
import com.calvira.dradavo.common.TimeUtils;
import com.calvira.dradavo.gps.GpsListener;

import app.geometry.crs.CoordinateSystem;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * GPS记录监听器：将定位数据整理为GPS点信息并回调通知。
 */
public class GpsRecordListener implements GpsListener {

	private SimpleDateFormat df;
	private GpsInfo point;
	// 区域编码
	private String gridCode;
	private String coordSystem;
	private String tableName;
	private FormEvent callback;

	/**
	 * 定义 GPS监听
	 *
	 * @param coordSystem
	 *            坐标系编码
	 * @param tableName
	 *            数据表名
	 * @param callback
	 *            GPS点更新回调
	 */
	public GpsRecordListener(String coordSystem, String tableName, FormEvent callback) {
		super();
		this.coordSystem = coordSystem;
		this.tableName = tableName;
		this.callback = callback;

		point = new GpsInfo();
		df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 获取区域编号
		this.gridCode = this.resolveGridCode(0D, tableName);
		point.setSrid(this.gridCode);
	}

	private void notifyListener() {
		if (this.callback != null) {
			this.callback.onGpsUpdated(point);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		point.setLocation(location.getLongitude(), location.getLatitude());
		point.setElevation(location.getAltitude());
		point.setPrecision(location.getAccuracy());
		String text = df.format(new Date(TimeUtils.normalizeTime(location.getTime())));
		point.setTime(text);

		if (TextUtils.isEmpty(this.gridCode)) {
			this.gridCode = resolveGridCode(location.getLongitude(), this.tableName);
			point.setSrid(this.gridCode);
		}

		double[] coord = new double[] { location.getLongitude(), location.getLatitude() };
		// resolveGridCode may have just set coordSystem. Without a code, the saved location is the
		// raw WGS84 longitude and latitude; otherwise the point is transformed, and a failed
		// transform drops this fix without notifying.
		if (!TextUtils.isEmpty(this.coordSystem)) {
			coord = transformCoordinates(location.getLongitude(), location.getLatitude(),
					FileUtils.parseSrid(this.coordSystem));
			if (coord == null) {
				return;
			}
		}
		point.setSaveLocation(coord[0], coord[1]);

		// 通知监听者刷新
		notifyListener();

	}

	@Override
	public void onNmeaMessage(long event, String info) {
	}

	@Override
	public void onSatelliteStatus(int numSat, int numUsedInFix) {
		// A satellite update notifies on its own, so the callback can receive the point before any
		// position is set.
		point.setSatelliteCount(numSat);
		notifyListener();
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Clears the shared point; nothing is sent until the next location or satellite update.
		point.reset();
	}

	@Override
	public void onProviderEnabled(String provider) {
		// not implemented
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// not implemented
	}

	public void stop() {
	}

	public static double[] transformCoordinates(double lon, double lat, int targetSrid) {
		// The two-element array is transformed in place from WGS84 to the target SRID; null is
		// returned when the transform reports failure.
		double[] coord = new double[] { lon, lat };

		if (!CoordinateSystem.createTransform(CoordinateSystem.getWgs84(), CoordinateSystem.fromSrid(targetSrid))
				.transform(coord)) {
			return null;
		}

		return coord;
	}

	public String resolveGridCode(double longitude, String tableName) {
		// Prefers the configured code, otherwise computes one from longitude and table. A
		// non-empty result is stored in coordSystem for later transforms, and the
		// coordinate-system name for its parsed SRID is returned; an empty result returns "".
		String result = coordSystem;
		if (TextUtils.isEmpty(coordSystem)) {
			result = MediaUtils.computeGridCode(longitude, tableName);
		}
		if (TextUtils.isEmpty(result)) {
			return "";
		}
		this.coordSystem = result;
		return CoordinateSystem.getNameByCode(FileUtils.parseSrid(result));
	}
}
