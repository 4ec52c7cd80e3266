/*
 * Base Activity for camera screens: it decides where a photo is saved and what it is called, and
 * provides location, orientation and preview-size helpers. readIntentExtras takes the directory,
 * name and table ids from the intent. It lets the current MediaSelection override them, falls back
 * to the public Pictures directory and a random UUID name, and finishes by creating photoFile.
 * onInitialize sets up the container that the overridden setContentView inflates into, so it must
 * run before any subclass layout is set. bindLocationService binds LocationService, which
 * getCurrentLocation reads, and findBestPreviewSize picks a camera size close to a target aspect
 * ratio.
 */
package main.com.mapzone_utils_camera.photo.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lorvetec_utils_camera.R;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;
import com.draderio.base.util.AppFlags;
import com.calvira.dradavo.base.MzTryActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.ScreenAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import main.com.mapzone_utils_camera.LocationService;
import main.com.mapzone_utils_camera.MediaFile;
import main.com.mapzone_utils_camera.download.AdjunctConstants;
import main.com.mapzone_utils_camera.photo.SelectionHolder;
import main.com.mapzone_utils_camera.gallery.selection.MediaSelection;
import main.java.com.mz_map_adjunct.Statics;

/** 相机基类*/
public class CameraBaseActivity extends MzTryActivity
{
	protected MediaFile photoFile;

	protected String pictureDir;
	protected String pictureName;
	protected String videoDir;
	protected String videoName;
	protected String tableId;
	protected int takeMode;
	protected String mapTag;
	protected int maxCount;
	protected int defaultCount;
	protected ArrayList<String> defaultList;

	protected int uniqueNameFlag = 0;//0:默认为在图片名称后添加时间戳后再进行重命名，1：不作删减处理
	protected String guid = null;
	protected ServiceConnection locationConnection;
	protected boolean locationBound;

	protected LocationService locationService;

	@Override
	public void initDisplayHelper() {

	}

	/**
	 * With uniqueNameFlag 0 the result is pictureName, "_" and a 14-digit yyyyMMddHHmmss stamp;
	 * two shots in the same second get the same name. Any other flag returns the bare name.
	 */
	public String buildMediaFileName() {
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		if(uniqueNameFlag == 0){
			return pictureName + "_" + timeFormat.format(new Date());
		}
		return pictureName;
	}

	protected void createOutputFile() {
		// Relies on pictureDir ending in a separator, which readIntentExtras ensures; the result
		// is directory + name + ".jpg".
		String path = this.pictureDir + buildMediaFileName() + ".jpg";
		photoFile = new MediaFile(path);
	}
	public String dataTag = "";
	protected void readIntentExtras() {
		// Without extras the method returns early, leaving the fields at their defaults and
		// photoFile unset.
		if (getIntent() == null || getIntent().getExtras() == null)
			return;

		Bundle extras = getIntent().getExtras();

		this.pictureDir = extras.getString("camera_picture_dir");
		this.pictureName = extras.getString("camera_picture_name");

		this.videoDir = extras.getString("camera_video_dir");
		this.videoName = extras.getString("camera_video_name");

        this.uniqueNameFlag = extras.getInt("camera_picture_name_unique");
		this.tableId = extras.getString("camera_picture_tableid");
		this.guid = extras.getString("camera_picture_guid");

		// Order matters: guid is resolved with the already-resolved tableId, and the directory
		// with both.
		MediaSelection mediaSelection = SelectionHolder.getInstance().getCurrent();
		if (mediaSelection != null) {
			tableId = mediaSelection.resolveTableId(tableId);
			guid = mediaSelection.resolveGuid(tableId, guid);
			pictureDir = mediaSelection.resolveDir(tableId, guid, pictureDir);
		}

		takeMode = extras.getInt("takemode");
		// Keeps the name exactly as passed, before the UUID fallback below can replace
		// pictureName.
		rawPictureName = extras.getString("camera_picture_name");
		mapTag = extras.getString(Statics.MAP_TAG, "");
		extras.getString("", "");

		dataTag = extras.getString(AdjunctConstants.DATA_TAG, "");

		// The table is queried only when both ids are present, and the cursor is moved only on
		// exactly one match.
		if(!TextUtils.isEmpty(tableId) && !TextUtils.isEmpty(guid))
		{
			TableInfo tableInfo = ConfigManager.getInstance().getTableInfo(tableId);
			if(tableInfo != null)
			{
				// 转义单引号，避免 guid 改变查询条件
				QueryResult qr= tableInfo.query("*", "mzguid = '" + guid.replace("'", "''") + "'");
				if(qr.getCount() == 1)
				{
					qr.moveTo(0);
				}
			}

		}

		// getInt gives 0 and getStringArrayList gives null when these extras are absent.
		maxCount = extras.getInt("media_select_max_num");
		defaultCount = extras.getInt("media_select_default_num");
		defaultList = extras.getStringArrayList("media_select_default_list");


		// Fallback directory, created if missing; getAbsolutePath has no trailing slash, so the
		// next step adds one.
		if(pictureDir==null){
			File file=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()+"/mapzone3/照片/");
			if (!file.exists()){
				file.mkdirs();
			}
			pictureDir=file.getAbsolutePath();
		}

		// A trailing "/" or "\" is accepted as it is; otherwise File.separator is appended.
		if(!TextUtils.isEmpty(pictureDir) && !pictureDir.endsWith("/") && !pictureDir.endsWith("\\")) {
			pictureDir += File.separator;
		}

		// An empty name becomes a random UUID, so with flag 0 the file is the UUID plus a
		// timestamp.
		if(TextUtils.isEmpty(pictureName))
		{
			UUID uuid = UUID.randomUUID();
			this.pictureName = uuid.toString();
		}

		// Runs last so that the output path uses the fully resolved directory and name.
		createOutputFile();
	}

	private LinearLayout contentLayout;

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		setScreenOrientation(AppSettings.getInstance()
				.getBoolean("screen_rotate_is_open", false));
		/**
		 * 适配分辨率
		 */
		ScreenAdapter.adapt(this);
		// Calls super because this class's own setContentView inflates into contentLayout, which
		// does not exist yet.
		super.setContentView(R.layout.camerabase_activity);
		contentLayout = (LinearLayout) findViewById(R.id.content_view_activity_base);
	}


	/**
	 * 屏幕方向变更 true根据传感器变更 false 只有横竖
	 *
	 * @param isRotate 是否跟随传感器旋转
	 */
	public void setScreenOrientation(boolean isRotate) {
		// Landscape mode locks to landscape or, with rotation on, follows the sensor between both
		// landscape sides; portrait works the same way.
		if (AppFlags
				.getOrientationMode() == Configuration.ORIENTATION_LANDSCAPE) {
			if (isRotate) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else {
			if (isRotate) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	public void setPictureName(String name){
		pictureName = name;
	}



	/**
	 * 获取状态栏高度
	 */
	@Override
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		// The status bar height is tripled only when the release string is exactly "4.4.4".
		return "4.4.4".equals(Build.VERSION.RELEASE) ? result * 3 : result;
	}

	@Override
	public void setContentView(int layout) {
		// Subclass layouts are inflated against contentLayout for their layout parameters and then
		// added to it; contentLayout is null until onInitialize has run.
		LayoutInflater inflater = LayoutInflater.from(this);
		View contentView = inflater.inflate(layout,contentLayout,false);
		contentLayout.addView(contentView);
	}



	public Location getCurrentLocation() {
		Location location = locationService != null ? locationService
				.getLocation() : null;

		// A latitude of exactly 0 is treated as no fix, and the default location is returned
		// instead.
		if (location == null || location.getLatitude() == 0) {
			location = AdjunctConstants.DEFAULT_LOCATION;
		}
		return location;
	}





	public String rawPictureName = "";

	protected void bindLocationService(final boolean startGps) {
		// A new connection object is made on every call, but bindService is called only while
		// locationBound is false.
		locationConnection = new ServiceConnection() {

			/**
			 * 获取服务对象时的操作
			 */
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
				locationService = binder.getService();
				locationBound = true;
				// GPS is started only when the caller asked for it.
				if (startGps)
					locationService.startGpsIfNeeded();
			}

			/**
			 * 无法获取到服务对象时的操作
			 */
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Clears the reference so that getCurrentLocation falls back to the default
				// location.
				locationService = null;
			}
		};

		//绑定服务
		if (!locationBound) {
			Intent intent = new Intent(this, LocationService.class);
			bindService(intent, locationConnection, Context.BIND_AUTO_CREATE);
			locationBound = true;
		}
	}


	public class SizeComparator implements Comparator<Camera.Size> {
		@Override
		public int compare(Camera.Size lhs, Camera.Size rhs) {
			// Orders by width only, ascending; sizes of equal width compare as equal whatever
			// their heights.
			return lhs.width == rhs.width ? 0 : (lhs.width > rhs.width ? 1
					: -1);
		}
	}

	public Camera.Size findBestPreviewSize(List<Camera.Size> choices, int width, int height) {
		// Sorts the caller's list in place, and choices must not be empty because get(0) follows.
		Collections.sort(choices, new SizeComparator());

		Camera.Size defaultSize = choices.get(0);
		float targetRatio;
		// If the smallest size and the requested area face the same way, the ratio is
		// width/height, otherwise it is inverted; 640x480 against 1080x1920 gives 1920/1080 ≈
		// 1.78.
		if ((defaultSize.width - defaultSize.height) * (width - height) > 0)
			targetRatio = width * 1.0f / height;
		else
			targetRatio = height * 1.0f / width;

		int index = 0;
		for (Camera.Size size : choices) {
			// Takes the narrowest size that is at least the requested width and within the ratio
			// tolerance.
			if (size.width >= width && isRatioMatch(size, targetRatio))
				break;
			index++;
		}

		// Returns null when no size passes both tests.
		return index == choices.size() ? null : choices.get(index);
	}

	private boolean isRatioMatch(Camera.Size size, float ratio) {
		float sizeRatio = (float) size.width / size.height;
		// Tolerance is 0.2: 16:10 (1.6) against 16:9 (1.78) passes, while 4:3 (1.33) against 16:9
		// fails.
		return Math.abs(sizeRatio - ratio) <= 0.2;
	}


}
