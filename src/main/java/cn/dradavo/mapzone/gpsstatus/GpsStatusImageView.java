/*
 * Shows one of four positioning signal-level icons (0 to 3), fed by two sources: satellite reports
 * from a GpsHelper registered through setGpsListener, and the Wi-Fi RSSI and LTE cell dBm read by
 * startListening and phoneStateListener. The second source is used only when the network provider
 * is enabled, a network is available and the "startlocationbynetwork" setting is on. Every
 * constructor runs readAttributes, which fills the drawables, thresholds, context and
 * telephonyManager that all later callbacks share. Apart from the first icon set in
 * readAttributes, level changes go through setSignalStrength. onDetachedFromWindow unregisters
 * both sources and resets to level 0.
 */
package cn.dradavo.mapzone.gpsstatus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.common.NetworkUtils;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.gps.GpsListener;
import com.calvira.dradavo.location.GpsStatusSource;

import app.gps.GpsHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("AppCompatCustomView")
public class GpsStatusImageView extends ImageView implements GpsListener {
	/**
	 * Icons for levels 0 to 3; readAttributes replaces any left unset in XML with the ic_gnss0 to
	 * ic_gnss3 resources.
	 */
	private Drawable level0Drawable;
	private Drawable level1Drawable;
	private Drawable level2Drawable;
	private Drawable level3Drawable;
	private Context context;
	/**
	 * Inclusive upper bound for level 1: with the defaults 4 and 7, a signal value of 4 gives
	 * level 1, 5 to 7 give level 2, and 8 or more give level 3; XML attributes can override both.
	 */
	private int threshold12 = 4;// 超过该值为2级
	private int threshold23 = 7;// 超过该值为3级
	/** 手机网络信号变化 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		// On each signal-strength report, the checks run in the run_try body of a StartupTask
		// built with the view's context, and they can only reset the icon or raise it to level 3.
		@Override
		public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			new StartupTask(GpsStatusImageView.this.context) {

				@Override
				public void run_try(Context context) throws Exception {
					setActionInfo("");
					// Only LTE cells are read; on other network types, or with no network
					// available, the icon is left as it is.
					if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
						if (NetworkUtils.isNetworkAvailable()) {
							try {
								// getDbm is looked up by reflection; lookup and invocation
								// failures are caught below and printed, and the icon stays
								// unchanged.
								Method m = signalStrength.getClass().getMethod("getDbm");
								// The reading is checked in string form before it is invoked again
								// and unboxed, e.g. "-85" passes while "85" or "-1200" does not.
								if (isValidDbm(m.invoke(signalStrength).toString())) {
									int dbm = (int) m.invoke(signalStrength);
									// The ordinal of NetworkUtils' network type decides the
									// outcome: 0 resets the icon to level 0, 0 or 1 stops here,
									// and only other values reach the dBm test.
									int currentNetwork = NetworkUtils.getNetworkType().ordinal();
									if (currentNetwork == 0 || currentNetwork == 1) {
										if (currentNetwork == 0) {
											setSignalStrength(0);
										}
										return;
									}
									// Stronger than -94 dBm, e.g. -85, gives level 3; -94 or
									// weaker leaves the icon unchanged.
									if (dbm > -94)
										setSignalStrength(3);
								}
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
						}
					}
				}
			};
		}
	};
	/**
	 * Obtained once in readAttributes; getSystemService may return null, which is why
	 * startListening and onDetachedFromWindow check it.
	 */
	private TelephonyManager telephonyManager;
	/** 用于更新gps状态 */
	private GpsHelper gpsListener;

	public GpsStatusImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops both the GpsHelper and the telephony callbacks so a detached view gets no more
		// updates, then shows level 0 so a reattached view starts from no signal.
		super.onDetachedFromWindow();
		if (gpsListener != null)
			gpsListener.removeListener(this);
		if (telephonyManager != null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		setSignalStrength(0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	@SuppressLint("WrongConstant")
	public void onLocationChanged(Location location) {
		// Only network-provider fixes trigger a refresh through startListening; GPS levels come
		// from onSatelliteStatus.
		if (location.getProvider().equals("network")) {
			startListening();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// With GPS off, the icon drops to level 0 unless network location is both allowed by the
		// setting and currently available, because then startListening can still supply a level.
		if (provider.equalsIgnoreCase("gps")) {
			boolean useNetwork = AppSettings.getInstance().getBoolean("startlocationbynetwork");
			boolean networkAvailable = NetworkUtils.isNetworkAvailable();
			// 不能使用网络定位时，重置信号显示
			if (!useNetwork || !networkAvailable) {
				setSignalStrength(0);
			}
		} else {
			// With the network provider off, the icon resets only when no network is available
			// while GPS is still on; other provider names are ignored.
			if (!NetworkUtils.isNetworkAvailable() && provider.equalsIgnoreCase("network") && isGpsEnabled(context)) {
				setSignalStrength(0);
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (provider.equalsIgnoreCase("network")) {
			startListening();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		//当状态改变时，通知更改
		startListening();
	}

	/**
	 * Maps 0 to 3 onto the four icons; any other value leaves the current icon unchanged.
	 */
	public void setSignalStrength(int signalStrength) {
		if (signalStrength == 0) {
			this.setImageDrawable(level0Drawable);
		} else if (signalStrength == 1) {
			this.setImageDrawable(level1Drawable);
		} else if (signalStrength == 2) {
			this.setImageDrawable(level2Drawable);
		} else if (signalStrength == 3) {
			this.setImageDrawable(level3Drawable);
		}
	}

	/**
	 * 解析自定义属性
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		this.context = context;
		//显示状态为CENTER
		setScaleType(ImageView.ScaleType.CENTER);
		// All six values are read before recycle; when an attribute is absent, the thresholds keep
		// their field defaults.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.GpsStatusImageView, 0, 0);
		level0Drawable = ta.getDrawable(R.styleable.GpsStatusImageView_drawable0);
		level1Drawable = ta.getDrawable(R.styleable.GpsStatusImageView_drawable1);
		level2Drawable = ta.getDrawable(R.styleable.GpsStatusImageView_drawable2);
		level3Drawable = ta.getDrawable(R.styleable.GpsStatusImageView_drawable3);
		threshold12 = ta.getInt(R.styleable.GpsStatusImageView_thr_1_2, threshold12);
		threshold23 = ta.getInt(R.styleable.GpsStatusImageView_thr_2_3, threshold23);
		ta.recycle();
		// 未配置的图标使用默认资源
		if (level0Drawable == null)
			level0Drawable = getResources().getDrawable(R.drawable.ic_gnss0);
		if (level1Drawable == null)
			level1Drawable = getResources().getDrawable(R.drawable.ic_gnss1);
		if (level2Drawable == null)
			level2Drawable = getResources().getDrawable(R.drawable.ic_gnss2);
		if (level3Drawable == null)
			level3Drawable = getResources().getDrawable(R.drawable.ic_gnss3);
		// 获取手机信号状态
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// 设置默认状态
		setImageDrawable(level0Drawable);
	}

	public GpsStatusImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public GpsStatusImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		readAttributes(context, attrs);

	}

	/**
	 * Accepts any GpsStatusSource but casts it to GpsHelper, so another implementation throws
	 * ClassCastException; null only clears the field, with no registration.
	 */
	public void setGpsListener(GpsStatusSource gpsListener) {
		this.gpsListener = (GpsHelper) gpsListener;
		if (this.gpsListener != null) {
			this.gpsListener.addListener(this);
		}
	}

	@Override
	public void onNmeaMessage(long ntp, String state) {
	}

	@Override
	public void onSatelliteStatus(final int count, final int signalValue) {
		new StartupTask(context) {

			@Override
			public void run_try(Context context) throws Exception {
				setActionInfo("获取卫星数量");
				// If no enabled provider fits the criteria, or the best one is network, the level
				// comes from startListening instead of the satellites.
				String bestProvider = getBestProvider();
				if (TextUtils.isEmpty(bestProvider) || bestProvider.equals("network")) {
					startListening();
				} else {
					boolean useNetwork = AppSettings.getInstance().getBoolean("startlocationbynetwork");
					// While network location is usable, a signalValue of zero or less is ignored
					// so it cannot overwrite a network-derived level; otherwise zero resets the
					// icon to level 0 through updateSignalLevel.
					if (NetworkUtils.isNetworkAvailable() && useNetwork) {
						if (signalValue > 0)
							updateSignalLevel(signalValue, count);
					} else {
						updateSignalLevel(signalValue, count);
					}
				}
			}
		};
	}

	/**
	 * Acts only when telephonyManager exists, the network provider is enabled, a network is
	 * available, the setting is on, and the cell type is LTE or unknown; otherwise it does
	 * nothing.
	 */
	public void startListening() {
		if (telephonyManager != null) {
			boolean useNetwork = AppSettings.getInstance().getBoolean("startlocationbynetwork");
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (lm != null && lm.isProviderEnabled("network")) {
				if (NetworkUtils.isNetworkAvailable() && useNetwork) {
					if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
						// Subscribes phoneStateListener so that later cell reports can raise the
						// level; LISTEN_NONE in onDetachedFromWindow undoes this.
						telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
						WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						WifiInfo info = wifiManager.getConnectionInfo();
						String ssid = info.getBSSID();
						// The Wi-Fi level is applied only when getBSSID returns a non-empty value.
						if (ssid != null && !TextUtils.isEmpty(ssid)) {
							int rssi = info.getRssi();
							// RSSI bands: -45 gives 3, -60 gives 2 and -80 gives 0, with -50 and
							// -70 falling in the lower band; level 1 is never set here.
							if (rssi > -50) {
								setSignalStrength(3);
							} else if (rssi > -70 && rssi <= -50) {
								setSignalStrength(2);
							} else {
								setSignalStrength(0);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Asks for the best enabled provider meeting low power, altitude, medium bearing and fine
	 * accuracy; the result may be null, which TextUtils.isEmpty in onSatelliteStatus handles.
	 */
	private String getBestProvider() {
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW); // 低耗
		criteria.setAltitudeRequired(true); // 需要海拔
		criteria.setBearingAccuracy(Criteria.ACCURACY_MEDIUM); // 方向精度中等
		criteria.setAccuracy(Criteria.ACCURACY_FINE); // 要求位置精度设为精细
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.getBestProvider(criteria, true);
	}

	/**
	 * 按信号值更新信号等级
	 */
	private void updateSignalLevel(int signalValue, int count) {
		// Zero means no signal; any other value, negatives included, is banded by the inclusive
		// thresholds, e.g. with the defaults 3 gives 1, 6 gives 2 and 9 gives 3.
		if (signalValue == 0) {
			setSignalStrength(0);
		} else {
			if (signalValue <= threshold12) {
				setSignalStrength(1);
			} else if (signalValue <= threshold23) {
				setSignalStrength(2);
			} else {
				setSignalStrength(3);
			}
		}
	}

	/***
	 * 判断是否为有效的dbm
	 */
	private boolean isValidDbm(String dbm) {
		// Rejects empty strings and anything longer than four characters, so -999 is the weakest
		// reading accepted.
		if (TextUtils.isEmpty(dbm))
			return false;
		if (dbm.length() > 4)
			return false;
		// Needs a leading minus followed by a nonzero digit, so "-0", "0" and positive numbers
		// fail.
		String p = "^-[1-9][0-9]*$";
		if (dbm.matches(p))
			return true;
		return false;
	}

	/***
	 * 判断GPS是否开启
	 */
	public boolean isGpsEnabled(Context context) {
		// False when the location service is unavailable or the GPS provider is off.
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean isGpsEnabled = false;
		if (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			isGpsEnabled = true;
		}
		return isGpsEnabled;
	}
}
