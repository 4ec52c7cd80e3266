/*
 * Draws its image rotated to follow the device's orientation sensor, and turns each reading into
 * azimuth, tilt and roll texts. The sensor listener runs at most once every 50 ms. Each pass
 * computes the rotation angle and calls updateDirectionText, then pushes the texts to an attached
 * CompassWindow and calls every static direction listener. A second throttle of 200 ms asks the
 * map control to refresh its direction once the azimuth has moved at least one degree.
 * updateDirectionText also stores the azimuth and a JSON summary in AppSettings and copies values
 * to AppConfig fields.
 */
package cn.dradavo.mapzone.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.callback.CompletionListener;
import cn.dradavo.mapzone.common2.AppConfig;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.gps.GpsListener;
import com.calvira.dradavo.task2.SafeClickListener;

import app.geometry.GeoPoint;
import app.gps.GpsHelper;
import geo.map.core.engine.api.data.location.LocationSource;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("AppCompatCustomView")
public class CompassViewSmall extends ImageView implements LocationSource.OnLocationChangeListener {

	/**
	 * Taken from getDrawable() on the first draw and sized to the view at that moment; later image
	 * or size changes do not reach it.
	 */
	private Drawable arrowDrawable = null; // 箭头图片
	private String directionText = ""; // 方向角字符串
	/**
	 * Public and static, so every compass view shares it. addListener skips a listener that is
	 * already present by equals, and each entry is called on every 50 ms sensor pass.
	 */
	static public ArrayList<CompletionListener> directionListeners = new ArrayList<>();

	public static void addListener(CompletionListener listener) {
		if (!directionListeners.contains(listener)) {
			directionListeners.add(listener);
		}
	}

	/**
	 * Degrees applied in onDraw. Java's % keeps the sign, so the value can be negative.
	 */
	private float rotationAngle = 0; // 旋转角度
	/**
	 * Kept between callbacks for the one-degree map-refresh check.
	 */
	private float rawAzimuth; // 原始方位角
	/**
	 * Integer azimuth after the screen-rotation adjustment; shown in the compass window.
	 */
	private int azimuthDegrees; // 方位角度数

	LocationSource locationSource;

	/**
	 * Copy of the latest fix from locationListener, which receives fixes only after
	 * setmMyLocationProvider registers it.
	 */
	public Location currentLocation;

	/**
	 * Only onLocationChanged acts. The Location copy constructor keeps later changes to the
	 * caller's object out of currentLocation.
	 */
	GpsListener locationListener = new GpsListener() {
		@SuppressLint("MissingPermission")
		@Override
		public void onLocationChanged(Location locationMZ) {
			currentLocation = new Location(locationMZ);
		}

		@Override
		public void onSatelliteStatus(int mapzoneSatellites, int systemSatellites) {

		}

		@Override
		public void onNmeaMessage(long mapzoneElapsedUtcTime, String strProviderInfo) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}
	};

	/**
	 * Display rotation index returned by getRotation between reads.
	 */
	private float lastRotationValue = 0;

	// 屏幕方向每3秒读取一次，其余时间返回上次读取的值
	@Override
	public float getRotation() {

		// Reads the display rotation index (0-3) at most once every 3 s and returns the last read
		// value otherwise.
		long now = System.currentTimeMillis();
		// Overriding View.getRotation makes this view report the display's quarter-turn index (0
		// to 3) rather than its own rotation in degrees. The 3000 ms window keeps the
		// WindowManager lookup out of most 50 ms sensor passes.
		if (now - lastRotationReadTime > 3000) {
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			float rotation = display.getRotation();
			lastRotationReadTime = now;
			lastRotationValue = rotation;
			return rotation;
		} else {
			return lastRotationValue;
		}


	}

	/**
	 * Starts at 0, so the first getRotation call always reads the display.
	 */
	private long lastRotationReadTime = 0;
	/**
	 * Whole-degree azimuth last sent to the map refresh.
	 */
	private int lastDisplayedAngle = 0; // 上次显示的角度值
	/**
	 * Set by the first two constructors; the three-argument one leaves it at 0, so its first 200
	 * ms check passes at once.
	 */
	private long lastSensorUpdateTime;
	private SensorEventListener sensorListener =
			new SensorEventListener() {

				// Throttle stamp for the 50 ms compass update, separate from lastSensorUpdateTime,
				// which throttles the 200 ms map refresh.
				long lastUpdateTime = 0;

				@Override
				public void onSensorChanged(SensorEvent event) {
					try {
						long currentTime = System.currentTimeMillis();

						// 每50毫秒更新一次罗盘控件的方向
						if (currentTime - lastUpdateTime > 50) {
							lastUpdateTime = currentTime;
							float rotation = getRotation();
							// For TYPE_ORIENTATION, values[0] is the azimuth in degrees, 0 to 359.
							rawAzimuth = event.values[0];
							// The image turns against the heading, and each quarter turn of the
							// display removes 90°. Example: azimuth 30 with rotation 1 gives (-30
							// + 360 - 90) % 360 = 240. Azimuth 120 with rotation 3 gives -30,
							// which Canvas.rotate accepts.
							rotationAngle =
									(-rawAzimuth
                                            + (360
                                            - rotation * 90))
									% 360;
							setRotationAngle(rotationAngle);
							// Must come before the window update and the listener calls, since it
							// fills azimuthDegrees and the four text fields they read.
							updateDirectionText(event, rotation);
							if (compassWindow != null) {
								compassWindow.updateText(azimuthDegrees, directionText, horizontalAngleText,
										tiltAngleText, rollAngleText);
							}

							// Listeners run synchronously inside the sensor pass. An exception
							// from one skips the rest of the listeners and the map refresh,
							// because the catch below wraps the whole pass.
							for (CompletionListener listener : directionListeners) {
								{
									listener.onComplete();
								}
							}
						}

						// 每200毫秒更新一次图层的方向
						if (currentTime - lastSensorUpdateTime > 200) {
							lastSensorUpdateTime = currentTime;
							// 当方向角变化到 1° 时，更新地图
							if (Math.abs(rawAzimuth - lastDisplayedAngle) >= 1) {
								lastDisplayedAngle = (int) rawAzimuth;
								MapzoneApplication.getInstance().getMapControl().refreshDirection();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {}
			};

	/**
	 * These texts hold a label, a colon and a value; updateDirectionText splits them on ':' for
	 * the JSON in AppSettings.
	 */
	private String horizontalAngleText;
	private String tiltAngleText;
	private String rollAngleText;
	/**
	 * Null until setCompassWindow is called; while it is null, sensor passes skip the window text
	 * update.
	 */
	private CompassWindow compassWindow;

	private void updateDirectionText(SensorEvent event, float rotation) {
		// This local double shadows the int field of the same name; the field is assigned from it
		// only after truncation further down.
		double azimuthDegrees = event.values[0];
		// 根据屏幕旋转状态调整方位角
		if (rotation != 0) { // 检查屏幕是否旋转
			if (rotation == 1) { // 屏幕旋转90度
				azimuthDegrees = azimuthDegrees + 90;
			} else if (rotation == 2) { // 屏幕旋转180度
				azimuthDegrees = azimuthDegrees + 180;
			} else if (rotation == 3) { // 屏幕旋转270度
				azimuthDegrees = azimuthDegrees + 270;
			}
		}
		// 确保方位角不超过360度
		if (azimuthDegrees > 360) {
			// One subtraction is enough, because the input is below 360 and at most 270 is added.
			// Example: 300 with rotation 2 gives 480, then 120. A sum of exactly 360 stays 360.
			azimuthDegrees = azimuthDegrees - 360;
		}

		// Writes only when the stored float differs, which avoids a settings write on passes where
		// the value has not changed.
		if (AppSettings.getInstance().getFloat("mTargetDirection", 0) != (float) azimuthDegrees) {
			AppSettings.getInstance().setFloat("mTargetDirection", (float) azimuthDegrees);
		}

		AppConfig.scaleValue = azimuthDegrees; // 同步给全局变量

		// 根据调整后的方位角度数更新方向文本
		this.azimuthDegrees = (int) azimuthDegrees; // 转换为整数并赋值给类成员变量
		// North is ≤20 or ≥340, east 70–110, south 160–200 and west 250–290, all inclusive. The
		// diagonal names cover the open ranges between them, so every integer from 0 to 360 gets
		// exactly one label. Example: 115 gives 东南115°.
		if (this.azimuthDegrees <= 20 || this.azimuthDegrees >= 340) {
			directionText = "方位角:  北" + this.azimuthDegrees + "°";
		}
		if (20 < this.azimuthDegrees && this.azimuthDegrees < 70) {
			directionText = "方位角:  东北" + this.azimuthDegrees + "°";
		}
		if (70 <= this.azimuthDegrees && this.azimuthDegrees <= 110) {
			directionText = "方位角:  东" + this.azimuthDegrees + "°";
		}
		if (110 < this.azimuthDegrees && this.azimuthDegrees < 160) {
			directionText = "方位角:  东南" + this.azimuthDegrees + "°";
		}
		if (160 <= this.azimuthDegrees && this.azimuthDegrees <= 200) {
			directionText = "方位角:  南" + this.azimuthDegrees + "°";
		}
		if (200 < this.azimuthDegrees && this.azimuthDegrees < 250) {
			directionText = "方位角:  西南" + this.azimuthDegrees + "°";
		}
		if (250 <= this.azimuthDegrees && this.azimuthDegrees <= 290) {
			directionText = "方位角:  西" + this.azimuthDegrees + "°";
		}
		if (290 < this.azimuthDegrees && this.azimuthDegrees < 340) {
			directionText = "方位角:  西北" + this.azimuthDegrees + "°";
		}
		// Rotations 0 and 2 read pitch from values[1] and roll from values[2]. Rotations 1 and 3
		// swap the two, so the texts follow the screen's own axes.
		int angleX, angleY, resolutionValue;
		float angleZ;
		if (rotation == 0 || rotation == 2) {
			angleX = (int) event.values[1];
			horizontalAngleText = "水平角:  " + Math.abs(angleX) + "°";
			// Example: pitch -90 gives a tilt of 0, and pitch 0 gives 90.
			resolutionValue = angleX + 90; // 俯仰角
			tiltAngleText = "俯仰角:  " + resolutionValue + "°";
			AppConfig.resolutionValue = resolutionValue; // 同步给全局变量
			angleZ = event.values[2];
			// 对angleZ进行判断和处理
			if (angleZ > 90) {
				angleZ = angleZ - 180;
			} else if (angleZ < -90) {
				angleZ = angleZ + 180;
			}
			// Both signed branches truncate toward zero. Example: -12.7 gives -12.
			String rollValue = "";
			if (angleZ > 0) {
				rollValue = "" + (int) angleZ;
			} else if (angleZ < 0) {
				rollValue = "" + (int) angleZ;
			} else if (angleZ == 0) {
				rollValue = "0";
			}
			rollAngleText = "横滚角:  " + rollValue + "°";
		} else if (rotation == 1 || rotation == 3) {
			angleY = (int) event.values[2];
			horizontalAngleText = "水平角:  " + Math.abs(angleY) + "°";
			resolutionValue = angleY + 90; // 俯仰角
			tiltAngleText = "俯仰角:  " + resolutionValue + "°";
			AppConfig.resolutionValue = resolutionValue; // 同步给全局变量
			angleZ = event.values[1];
			// 对angleZ进行判断和处理
			if (angleZ > 90) {
				angleZ = angleZ - 180;
			} else if (angleZ < -90) {
				angleZ = angleZ + 180;
			}
			String rollValue = "";
			if (angleZ > 0) {
				rollValue = "" + (int) angleZ;
			} else if (angleZ < 0) {
				rollValue = "" + (int) angleZ;
			} else if (angleZ == 0) {
				rollValue = "0";
			}
			rollAngleText = "横滚角:  " + rollValue + "°";
		}

		// Each value is the part after the colon, with its leading spaces and degree sign kept.
		// Example: "  北15°".
		try {
			JSONObject jsonObjectNew = new JSONObject();
			jsonObjectNew.put("方位角", directionText.split(":")[1]);
			jsonObjectNew.put("水平角", horizontalAngleText.split(":")[1]);
			jsonObjectNew.put("俯仰角", tiltAngleText.split(":")[1]);
			jsonObjectNew.put("横滚角", rollAngleText.split(":")[1]);

			// Rewritten under the same key on every 50 ms pass.
			AppSettings.getInstance().setString("SensorDirection", jsonObjectNew.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public CompassViewSmall(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_XY); // 设置缩放类型
		registerSensors(); // 注册传感器
		// Starts the 200 ms map-refresh throttle from the time of construction.
		lastSensorUpdateTime = System.currentTimeMillis();
	}

	public CompassViewSmall(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_XY); // 设置缩放类型
		registerSensors(); // 注册传感器
		lastSensorUpdateTime = System.currentTimeMillis();
	}

	public CompassViewSmall(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setScaleType(ScaleType.FIT_XY); // 设置缩放类型
		registerSensors(); // 注册传感器
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Runs only once, so the bounds match the view size at the first draw.
		if (arrowDrawable == null) {
			arrowDrawable = getDrawable();
			arrowDrawable.setBounds(0, 0, getWidth(), getHeight());
		}

		canvas.save();
		// Rotates about the view centre, using integer-divided coordinates. restore() then removes
		// the rotation before anything else is drawn.
		canvas.rotate(rotationAngle, getWidth() / 2, getHeight() / 2);
		arrowDrawable.draw(canvas);
		canvas.restore();
	}

	// 设置旋转角度
	public void setRotationAngle(float angle) {
		rotationAngle = angle;
		invalidate();
	}

	// 注册传感器
	public void registerSensors() {
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

		// Registers this view for location changes, but onLocationChange below does nothing with
		// them.
		locationSource = LocationSource.getInstance(getContext());
		locationSource.addListener(this);

		SensorManager sensorManager =
				(SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		// Without an orientation sensor, no listener is registered and the image keeps its initial
		// angle of 0.
		Sensor mCompassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (mCompassSensor != null) {
			// SENSOR_DELAY_GAME delivers events faster than the 50 ms throttle, which drops the
			// extra ones.
			sensorManager.registerListener(
					sensorListener,
					mCompassSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		SensorManager sensorManager =
				(SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (compassSensor != null) {
			// Registers again after a detach, because onDetachedFromWindow unregisters this
			// listener from every sensor.
			sensorManager.registerListener(
					sensorListener,
					compassSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		SensorManager sensorManager =
				(SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(sensorListener);
		super.onDetachedFromWindow();
	}

	public void setmMyLocationProvider(GpsHelper gpsModule) {
		// This registration is the only way currentLocation gets filled.
		gpsModule.addGpsListener(locationListener);
	}

	@Override
	public void onLocationChange(float speed, GeoPoint point) {

	}

	public void setCompassWindow(CompassWindow compassWindow) {
		this.compassWindow = compassWindow;
		setOnClickListener(
				new SafeClickListener() {
					@Override
					public void onClick_try(View v) throws Exception {

						if (CompassViewSmall.this.compassWindow == null) {
							return;
						}

						// Tests the popup of CompassWindow.getInstance(), the most recently
						// constructed window, so a second show is skipped while that popup is
						// open.
						if (CompassWindow.getInstance().getPopupWindow() != null
								&& CompassWindow.getInstance().getPopupWindow().isShowing()) {
							return;
						}

						// Each show inflates a new layout and creates a new popup.
						CompassViewSmall.this.compassWindow.show();
					}
				});
	}
}
