/*
 * Runs the track-recording screen: a checkbox starts and stops a background TrackService, a
 * one-second timer shows the elapsed time and distance, and a list shows saved tracks from
 * TrackManager. Setup runs through onInitialize, which must call initView before reloadTracks
 * because refreshList writes into the views initView looks up. Turning recording off stops the
 * timer, reloads the list through LoadTracksTask (which also stops the service), and one second
 * later saveTrackPoints turns the finished track into an FS_TRACK_PL record. Batch export and
 * delete switch the adapter into a selection mode, and EventBus LayerOptions events trigger export
 * or show a track on the shared map. historyTracks, trackAdapter, currentTrackTime, elapsedTimer
 * and trackStartTime are shared between these paths.
 */
package cn.dradavo.mapzone.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.TrackListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.callback.ToggleListener;
import cn.dradavo.mapzone.callback.data.LayerOptions;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.project.ServiceUtils;
import cn.dradavo.mapzone.service.TrackService;
import cn.dradavo.mapzone.view.ActionPopupMenu;
import cn.dradavo.mapzone.wiget.ButtonBar;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec.api.geometry.mzPath;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.base.util.AppFlags;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.NumberParser;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.database.SqlDatabase;
import com.calvira.dradavo.database.SystemDbHelper;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task2.CheckChangeListener;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.task2.SafeHandler;
import com.calvira.dradavo.view.DialogHelper;

import app.geometry.CoordinateList;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.overlay.MapOverlay;
import app.core.GeoMap;
import app.track.TrackManager;
import app.track.TrackRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lib.gpx.io.GpxWriter;
import lib.gpx.io.model.Gpx;
import lib.gpx.io.model.Track;
import lib.gpx.io.model.Waypoint;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrackRecordActivity extends MzTitleBarActivity{
	
	
	private MapControl mapControl; // 地图控制
	private AppSettings appConfig;
	private ButtonBar buttonBar;

	private CheckBox trackToggle;
	private TextView historyCountView;
	private TextView statusView;
	private ListView historyListView;
	private Context activityContext = this;
	/**
	 * Flat lon/lat pairs of the last track read by saveTrackPoints; for example, three points fill
	 * six entries as x0,y0,x1,y1,x2,y2.
	 */
	private double coords[];
	/**
	 * Key of the track that was just stopped, matched against track_create_time in
	 * saveTrackPoints; while it is empty, saveTrackPoints does nothing.
	 */
	private String currentTrackTime;
	/**
	 * Pattern used for point times in exported .tra lines; parseTime and formatTime pick this same
	 * pattern whenever an input contains a dash.
	 */
	public String timePattern = "yyyy-MM-dd_HH-mm-ss";
	/**
	 * Non-null only between startTimer and stopRecording; onSafeStop cancels it but leaves the
	 * reference set.
	 */
	private Timer elapsedTimer; // 计时类
	/**
	 * Epoch milliseconds of the current track's creation time, so the shown duration counts from
	 * when recording began and not from when this screen opened.
	 */
	private long trackStartTime; // 轨迹开始时间
	private DeleteTracksTask deleteTask;
	/**
	 * Filled from the adapter's selection just before exportTracks runs; exportTracks assumes it
	 * is non-null.
	 */
	private ArrayList<TrackRecord> selectedTracks;
	private TrackListAdapter trackAdapter;
	/**
	 * Stays null until the first load; getTrackCount treats null as zero tracks.
	 */
	private List<TrackRecord> historyTracks;
	
	/**
	 * Reads the tracks on the calling thread. LoadTracksTask and DeleteTracksTask reach the same
	 * list through LoadingTask's computeResult and handleResult instead.
	 */
	private void reloadTracks() {
		historyTracks = TrackManager.getInstance().getTracks();
		refreshList();
	}

	/**
	 * 导出轨迹
	 */
	private void exportTracks() {
		// For each selected track, reads its trackPoint rows by creation time and writes two files
		// named after that time into the GPX folder: a .tra text file with one "lon,lat,time" line
		// per point, and a .gpx file of the same points.
		if (selectedTracks.size() > 0) {
			String fileStr = android.os.Environment.getExternalStorageDirectory() + "/"
		            + AppConfig.appName + "/GPX/";
			File file = new File(fileStr);
			if(!file.exists()) {
				file.mkdirs();
			}
			AppSettings.getInstance().getMapLayerManager();
			SqlDatabase database = SystemDbHelper.getDatabase();
			// The track's creation time serves both as the query key and as the base name of both
			// output files, so exporting a track again overwrites its earlier files.
			for(int i = 0; i < selectedTracks.size(); i++) {
				TrackRecord track = selectedTracks.get(i);
				String trackCreateTime = track.getTrackCreateTime();
				// 从数据中读取轨迹点
				ArrayList<Waypoint> waypoints = new ArrayList<>();
				Cursor trackPointCursor = database.query("trackPoint",
	                    new String[] { "point_id", "point_lon", "point_lat",
	                    		"point_gpstime" },
	                    "track_create_time=?", new String[] { trackCreateTime });
				
				double latitude,longitude;
				String time,trackpoint;
				SimpleDateFormat pointStrDateFormat,sdf;
				long timeval;
				if (trackPointCursor != null) {
					File tra = null;
					try {
						tra = new File(fileStr, trackCreateTime + ".tra");
						FileOutputStream fos = new FileOutputStream(tra);
						while(trackPointCursor.moveToNext()) {
							longitude = trackPointCursor.getDouble(trackPointCursor.getColumnIndex("point_lon"));
							latitude = trackPointCursor.getDouble(trackPointCursor.getColumnIndex("point_lat"));
							time = trackPointCursor.getString(trackPointCursor.getColumnIndex("point_gpstime"));
							Waypoint waypoint = new Waypoint();
							waypoint.setLatitude(latitude);
							waypoint.setLongitude(longitude);
							// Stored point times use the compact yyyyMMddHHmmss form; each one is
							// parsed to milliseconds once and reused for both the waypoint and the
							// .tra line.
							pointStrDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
							timeval = pointStrDateFormat.parse(time).getTime();
							waypoint.setTime(new Date(timeval));
							waypoints.add(waypoint);
							sdf = new SimpleDateFormat(timePattern);
							time = sdf.format(Long.valueOf(timeval));
				            trackpoint = longitude + "," + latitude + "," + time + "\r\n";
				            fos.write(trackpoint.getBytes(), 0, trackpoint.getBytes().length);
						}
						fos.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					Track trk = new Track();
					trk.setTrackPoints(waypoints);
					Gpx gpx = new Gpx();
					gpx.addTrack(trk);
			        GpxWriter writer = new GpxWriter();
			        try {
			        	File gpxFile = new File(fileStr, trackCreateTime + ".gpx");
						FileOutputStream fos = new FileOutputStream(gpxFile);
				        writer.write(gpx, fos);
				        fos.close();
				        // One toast is shown for each track whose GPX file was written.
				        Toast.makeText(getApplicationContext(), "导出至:" + fileStr, Toast.LENGTH_SHORT).show();
			        }catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		}
	}

	private int getTrackCount() {
		if (historyTracks != null) {
			return historyTracks.size();
		}
		return 0;
	}

	/**
	 * 获取轨迹图层map
	 * @return
	 */
	public static HashMap<String,MapOverlay> getTrackMap(){
		GeoMap geoMap = MapzoneApplication.getInstance().getGeoMap();
		if(geoMap != null){
			return geoMap.getOverlayMap();
		}else{
			return null;
		}
	}


	/**
	 * 轨迹点记录保存
	 */
	private void saveTrackPoints() {
		List<GeoPoint> points = new ArrayList<>();
		AppSettings.getInstance().getMapLayerManager();

		SqlDatabase database = SystemDbHelper.getDatabase();
		// Reopens system.db under the base directory when the shared database is not open.
		if (database == null || !database.isOpen()) {
			database.open(new File(AppSettings.getInstance().getBaseDir() + "/system.db"));
		}
		if (TextUtils.isEmpty(currentTrackTime)) {
			return;
		}
		String trackCreateTime = currentTrackTime;
		String where = "track_create_time=?";
		// 从数据中读取轨迹点
		Cursor trackPointCursor = database.query("trackPoint",
				new String[] { "point_id", "point_lon", "point_lat",
						"point_gpstime" },
				where, new String[] { "" + trackCreateTime });
		SimpleDateFormat pointTimeFormat;
		pointTimeFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		if (trackPointCursor != null) {
			String trackpoint = "";
			try {
				double lon, lat;
				long timeval;
				String lon_str, lat_str, time, line;
				while (trackPointCursor.moveToNext()) {
					lon = trackPointCursor.getDouble(trackPointCursor.getColumnIndex("point_lon"));
					lat = trackPointCursor.getDouble(trackPointCursor.getColumnIndex("point_lat"));
					time = trackPointCursor.getString(trackPointCursor.getColumnIndex("point_gpstime"));
					// parseTime accepts both the compact and the dashed form; an empty value or
					// "0" becomes the current time.
					timeval = parseTime(time);
					time = pointTimeFormat.format(Long.valueOf(timeval));
		            lon_str = lon + ",";
		            lat_str = lat + ",";
		            line = lon_str + lat_str + time + "\r\n";
		            // 累加之前的轨迹点文本
		            if(!TextUtils.isEmpty(trackpoint)){
						line = trackpoint + line;
					}
		            // Each pass prepends the text gathered so far, so the final string lists the
		            // points in cursor order, one CRLF-terminated line each.
		            trackpoint = line;
					points.add(
							new GeoPoint(CoordinateSystem.getDefault(),
									lon, lat));
				}
				trackPointCursor.close();
				// flat and coords hold the same values; coords is kept on the field after this
				// method returns.
				double[] flat = new double[points.size() * 2];
				coords = new double[points.size() * 2];

				for (int i = 0; i < points.size(); i++) {
					flat[2 * i] = points.get(i).getX();
					flat[2 * i + 1] = points.get(i).getY();
					coords[2 * i] = flat[2 * i];
					coords[2 * i + 1] = flat[2 * i + 1];
				}
				mzPath tempLineToCa = new mzPath();
				// A track with no points produces no geometry, and no record is saved.
				if (coords.length > 0) {
					for (int i = 0; i < coords.length / 2; i++) {
						tempLineToCa.addPoint(coords[2 * i], coords[2 * i + 1]);
					}
					tempLineToCa.setSpatialReference(CoordinateSystem.getDefault().getSpatialReference());
					CoordinateList clist = new CoordinateList((CoordinateSystem.getDefault()), tempLineToCa);
					// The record is created only when a table named FS_TRACK_PL is configured;
					// otherwise the points are read and then dropped.
					if(ConfigManager.getInstance().getTable("FS_TRACK_PL") != null){
						// 创建轨迹外业记录
						String[] columns = { "track_create_time", "trackName", "startTime", "endTime", "distance" };
							if (database == null || !database.isOpen()) {
								database.open(new File(AppSettings.getInstance().getBaseDir() + "/system.db"));
							}
							Cursor trackCursor = database.query("track", columns,
									"track_create_time=?", new String[] { "" + trackCreateTime });
							CheckErrorRecord ce = new CheckErrorRecord("FS_TRACK_PL");
							ce.setGeometry(clist);
							// Surveyor id and name come from the login session when there is one;
							// without a session both are stored as empty strings.
							if (LoginSet.userLogin != null && LoginSet.userLogin.getLoginInfo() != null) {
								ce.setValue("dcyid", LoginSet.userLogin.getLoginInfo().getUserID());
								ce.setValue("dcy", LoginSet.userLogin.getLoginInfo().getUserName());
							} else {
								ce.setValue("dcyid", "");
								ce.setValue("dcy", "");
							}

							String startTime = "";
							String  endTime = "";
							String  distance = "";
							// If several track rows match, the last row's values win. If none
							// match, all three strings stay empty: the times then resolve to now,
							// and parsing the empty distance throws into the outer catch, so no
							// record is saved.
							while (trackCursor.moveToNext()) {
								startTime = trackCursor.getString(trackCursor.getColumnIndex("startTime"));
								endTime = trackCursor.getString(trackCursor.getColumnIndex("endTime"));
								distance = trackCursor.getString(trackCursor.getColumnIndex("distance"));
							}
							trackCursor.close();
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String startTimeText = simpleDateFormat.format(Long.valueOf(parseTime(startTime)));
							String endTimeText = simpleDateFormat.format(Long.valueOf(parseTime(endTime)));
							ce.setValue("STARTTIME", "" + startTimeText);
							ce.setValue("ENDTIME", "" + endTimeText);
							// Whole seconds between start and end, divided by 3600 for hours. For
							// example, 5,400,000 ms gives 5400 s, which gives 1.5 and is stored as
							// "1.5".
							long Time_hour_l = ((parseTime(endTime) - parseTime(startTime)) / 1000);
							double Time_hour_d = Time_hour_l / 3600.00000000;
							// Rounds to at most three decimals and drops trailing zeros; for
							// example, 1.23456 becomes "1.235" and 2.0 becomes "2".
							DecimalFormat df = new DecimalFormat("##.###");
							ce.setValue("TIME", "" + df.format(Time_hour_d));
							// The stored distance string is divided by 1000; for example, "2500"
							// becomes 2.5.
							double Distance_M = (Double.parseDouble(distance) / 1000);
							ce.setValue("DISTANCE", "" + df.format(Distance_M));
							// FILE stores the whole point text built above, one "lon,lat,time"
							// line per point.
							ce.setValue("FILE", trackpoint);
						// 持久化当前轨迹记录
						ce.save();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@SuppressLint("HandlerLeak")
	private SafeHandler trackSaveHandler = new SafeHandler(this) {

		@Override
		public void handleMessage_try(Message msg) throws Exception {
			saveTrackPoints();
		}
	};

	/**
	 * The cancel button only closes the dialog; the other button also opens the system location
	 * settings.
	 */
	private void showGnssDialog() {
		DialogHelper.getInstance();
		DialogHelper.showCancelableMessage(activityContext, AppConfig.appName,
				"当前功能需要使用手机GNSS,是否打开手机GNSS", false, new DialogHelper.SafeClickListener() {

					@Override
					public void onClickListener_try(View v, Dialog dialog) {
						dialog.dismiss();
						if (v.getId() == R.id.dialog_cancel) {
							return;
						}
						openLocationSettings(TrackRecordActivity.this);
					}
				});
	}

	/**
	 * Reacts only to the gps_start_track checkbox; other buttons that share this listener are
	 * ignored.
	 */
	CheckChangeListener trackSwitchListener = new CheckChangeListener() {

		@Override
		public void onCheckedChanged_try(CompoundButton buttonView, boolean isChecked) {
			if (buttonView.getId() == R.id.gps_start_track) {
				// 勾选轨迹checkbox
				if (isChecked) {
					// With GNSS off, setChecked(false) changes the state and re-enters this
					// listener with false, so the stop branch runs before the cleanup below
					// repeats it.
					if (!checkGps(activityContext)) {
						 trackToggle.setChecked(false);
						 showGnssDialog();
						 stopRecording();
						 com.calvira.dradavo.common.AppSettings.getInstance().setBoolean("TRACKISOPEN", false);
						 com.calvira.dradavo.common.AppSettings.getInstance().setString("TRACKCREATETIME", "");
						 reloadTracks();
					} else {
						if (ServiceUtils.canStartService(TrackRecordActivity.this)) {
							// When the service is not running, it is started (as a foreground
							// service on API 26 and later) and the map is refreshed. When it is
							// already running, only the timer and the flags are restored.
							if (!ServiceUtils.isServiceRunning(TrackRecordActivity.this, TrackService.class.getName())) {
			                    Intent intent = new Intent();
								intent.setClass(TrackRecordActivity.this, TrackService.class);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									startForegroundService(intent);
								} else {
									startService(intent);
								}
			                    mapControl.setTrackStatus(isChecked);
			                    mapControl.refresh();
			                    startTimer(); // 启动计算时间定时器
			                    AppSettings.getInstance().setBoolean("TRACKISOPEN",
			                            true);

							} else {
								startTimer(); // 启动计算时间定时器
								mapControl.setTrackStatus(isChecked);
								AppSettings.getInstance().setBoolean("TRACKISOPEN",
		                                true);
	                         }
	                    } else {
							// When the service cannot be started, the box is unchecked and the
							// stored recording flags are cleared.
							trackToggle.setChecked(false);
							AppSettings.getInstance().setBoolean("TRACKISOPEN", false);
							AppSettings.getInstance().setString("TRACKCREATETIME", "");
							stopRecording();

						}

					}

				} else {
					AppSettings.getInstance().setBoolean("TRACKISOPEN",
							false);
					AppSettings.getInstance().setString(
							"TRACKCREATETIME", "");
					// The point count is read before stopRecording, because stopRecording deletes
					// a current track that has fewer than three points.
					int pointCount = TrackManager.getInstance().getCurrentTrackPointCount(); // 获取轨迹点数量
					stopRecording();
					// 保存轨迹点
					currentTrackTime = TrackManager.getInstance().getCurrentTrackName();
					mapControl.setTrackStatus(isChecked);
					mapControl.refresh();
					// The reload's result handler also stops TrackService, so the service ends
					// only after the list has been refreshed.
					new LoadTracksTask(TrackRecordActivity.this,"").execute(new Void[0]);
					if(!TextUtils.isEmpty(currentTrackTime)) {
						// Saves only tracks with at least three points, and only when the main
						// page shows the track button; for example, a two-point track is never
						// saved.
						if (pointCount >= 3) {
							if (APPConfiguration.MainPager.isShowTrackButton) {
								trackSaveHandler.sendEmptyMessageDelayed(1, 1000);
							}
						}
					}
				}
				// Listeners get the checkbox's final state, which reflects any setChecked(false)
				// made above.
				for (ToggleListener listener : MainPageStateBiz.getInstance()
	                           .getSelectedFeatures()) {
					listener.onToggle(trackToggle.isChecked());
				}
			}

		}
	};

	/**
	 * Fetches the tracks in computeResult, then updates the list and stops the recording service
	 * in handleResult; returning false leaves the rest to LoadingTask.
	 */
	private class LoadTracksTask extends LoadingTask {
		public LoadTracksTask(Context context,String msg) {
			super(context,msg);
		}

		@Override
		protected boolean handleResult(Context context, Object result) throws Exception {
			List<TrackRecord> tracks = (List<TrackRecord>)result;
			historyTracks = tracks;
			refreshList();
			stopTrackService();
			return false;
		}

		@Override
		protected Object computeResult() throws Exception {
			return TrackManager.getInstance().getTracks();
		}
	}

	private void stopTrackService(){
		Intent trackIntent = new Intent(getApplicationContext(), TrackService.class);
		stopService(trackIntent);
	}

	/**
	 * Hides each given track on the map and deletes it, then hands the remaining tracks to
	 * handleResult for the list refresh.
	 */
	private class DeleteTracksTask extends LoadingTask {

		private List<TrackRecord> tracks = new ArrayList<TrackRecord>();

		public DeleteTracksTask(Context context,String msg) {
			super(context,msg);
		}

		/**
		 * Replaces the default empty list; with a null or empty list nothing is deleted and the
		 * list is simply reloaded.
		 */
		public void setTracks(List<TrackRecord> tracks) {
			this.tracks = tracks;
		}

		@Override
		protected Object computeResult() throws Exception {
			List<TrackRecord> tracks = this.tracks;
			if (tracks != null && tracks.size() > 0) {
				for (TrackRecord track : tracks) {
					String trackCreateTime = track.getTrackCreateTime();
					// The track is hidden before it is deleted, so the map stops drawing a track
					// that no longer exists.
					applyTrackVisibility(false, trackCreateTime);
					TrackManager.getInstance().deleteTrack(track.getTrackCreateTime());
				}
			}
			return TrackManager.getInstance().getTracks();
		}

		@Override
		protected void onPrepare() throws Exception {
			super.onPrepare();
		}

		@Override
		protected boolean handleResult(Context context, Object result) throws Exception {
			List<TrackRecord> tracks = (List<TrackRecord>) result;
			historyTracks = tracks;
			refreshList();
			return false;
		}
	}

	/**
	 * Cancels the timer and resets the status label. If a current track exists with fewer than
	 * three points, it is deleted with a message (for example, two points means it is not kept).
	 * The service itself is not stopped here.
	 */
	private void stopRecording() {
		if (elapsedTimer != null) {
			elapsedTimer.cancel();
			elapsedTimer = null;
		}
		statusView.setText("记录轨迹");

		if (TextUtils.isEmpty(TrackManager.getInstance().getCurrentTrackName())) { // 判断轨迹是否存在
			return;
		}

		int pointsize = TrackManager.getInstance().getCurrentTrackPointCount(); // 获取轨迹点数量
		if (pointsize < 3) { // 轨迹点数量小于3时，删除
			TrackManager.getInstance().deleteCurrentTrack();
			DialogHelper.getInstance();
			DialogHelper.showMessage(TrackRecordActivity.this, "本次轨迹记录点过少，不做保存");
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its list; it needs the views
	 * that initView sets up.
	 */
	private void refreshList() {

		historyCountView.setText("历史轨迹 (" + getTrackCount() + ") 条");
		if(trackAdapter == null){
			trackAdapter = new TrackListAdapter(this,historyTracks);
			historyListView.setAdapter(trackAdapter);
		}else {
			trackAdapter.setList(historyTracks,true);
		}

	}

	/**
	 * Sets the checkbox from the map's recording status before attaching the listener, so this
	 * initial check does not start a second recording.
	 */
	private void initView() {
		appConfig = AppSettings.getInstance();
		trackToggle = (CheckBox) findViewById(R.id.gps_start_track);
		historyCountView = (TextView) findViewById(R.id.history_track_tv);
		statusView = (TextView) findViewById(R.id.trackrecord_main_tv);
		historyListView = (ListView) findViewById(R.id.history_track_listview);
		mapControl = MapzoneApplication.getInstance().getMapControl();
		if (mapControl.getTrackStatus()) {
			trackToggle.setChecked(true);
		}
		trackToggle.setOnCheckedChangeListener(trackSwitchListener);
	}

	/**
	 * Menu position 0 enters export mode (adapter mode 2) only when tracks exist; position 1
	 * enters delete mode (mode 1). Each mode number matches the argument given to showBatchBar.
	 */
	private void showMorePop(View v) {
		ArrayList<Integer> imgs = new ArrayList<Integer>();

		imgs.add(R.drawable.ic_batch_export);
		imgs.add(R.drawable.ic_batch_delete);

		ArrayList<String> strs = new ArrayList<String>();
		strs.add("批 量 导 出");
		strs.add("批 量 删 除");

		new ActionPopupMenu(TrackRecordActivity.this, v, imgs, strs, false, new ItemClickListener() {

			@Override
			public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					if(historyTracks.size() == 0){
						Toast.makeText(getApplicationContext(),
								"没有轨迹记录", Toast.LENGTH_SHORT).show();
					}else if(historyTracks.size() > 0){
						trackAdapter.setMode(2);
						showBatchBar(2);
					}

					break;
				case 1:
					trackAdapter.setMode(1);
					showBatchBar(1);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * LayerOptions.size acts as an action code here: 0 exports the adapter's selected tracks, 1
	 * shows or hides the track at index options.unit. Other values are ignored. EventBus delivers
	 * the event on the main thread.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(final LayerOptions options) {
		switch (options.size){
			case 0:
				new StartupTask(this) {
					@Override
					public void run_try(Context context) throws Exception {
						setActionInfo("导出轨迹逻辑");
						selectedTracks = trackAdapter.getSelectedTracks();
						exportTracks();
					}
				};
				break;
			case 1:
				new StartupTask(this) {
					@Override
					public void run_try(Context context) throws Exception {
						setActionInfo("绘制轨迹到地图上显示");
						trackAdapter.notifyDataSetChanged();
						setTrackVisibleAt(options.enabled,options.unit);
					}
				};
				break;
			default:
				break;
		}
	}
		
	

    /**
     * Re-syncs the checkbox with the map's recording status. setChecked runs trackSwitchListener
     * only when the state actually changes. With GNSS off, the status is forced to false, and any
     * exception is dropped.
     */
    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume(); // 调父类
		try {
			mapControl = MapzoneApplication.getInstance().getMapControl();
			if(checkGps(activityContext)){
				if(mapControl.getTrackStatus() == true){
					startTimer(); // 启动计算时间定时器
					trackToggle.setChecked(true);
				} else {
					trackToggle.setChecked(false);
				}
			}else {
				mapControl.setTrackStatus(false);
				trackToggle.setChecked(false);
			}
		}catch (Exception e){

		}
    }

	/**
	 * Stops the tick updates while the screen is hidden; onSafeResume restarts the timer if
	 * recording is still on.
	 */
	@Override
	protected void onSafeStop() throws Exception {
		if (elapsedTimer != null) {
			elapsedTimer.cancel();
		}

		super.onSafeStop(); // 调父类
	}

	/**
	 * Hides the history view and shows the batch bar with select all, invert, cancel and either
	 * delete (when operField is 1) or export (any other value).
	 */
	private void showBatchBar(int operField){
		View viewList = findViewById(R.id.history_track_view);
		viewList.setVisibility(View.GONE);
		RelativeLayout viewBar = findViewById(R.id.piliang_rl);
		viewBar.setVisibility(View.VISIBLE);
		buttonBar = findViewById(R.id.list_history_bar);
		ArrayList<ButtonBar.ButtonBarItem> listItems = new ArrayList<>();
		listItems.add(new ButtonBar.ButtonBarItem(1, "全选",
				R.drawable.ic_all_select_pressed + ""));
		listItems.add(new ButtonBar.ButtonBarItem(1, "反选",
				R.drawable.ic_inverse_pressed + ""));
		if (operField == 1) {
			listItems.add(new ButtonBar.ButtonBarItem(1, "删除",
					R.drawable.ic_sketch_delete_pressed + ""));
		} else {
			listItems.add(new ButtonBar.ButtonBarItem(1, "导出",
					R.drawable.ic_export_shape_normal + ""));
		}
		listItems.add(new ButtonBar.ButtonBarItem(1, "取消",
				R.drawable.ic_sketch_giveup + ""));

		buttonBar.setContent(listItems);

		buttonBar.setOnBarClickListener(new ButtonBar.OnBarClickListener() {

			@Override
			public void onBarClick(View view, int position) {
				new StartupTask(TrackRecordActivity.this){
					@Override
					public void run_try(Context context) throws Exception {
						int operate = -1;
						// The action is picked by the tapped item's title, so these cases must
						// match the titles given to ButtonBarItem above exactly.
						String tag = ((ButtonBar.ButtonBarItem) view.getTag()).title;
						switch (tag){
							case "全选":
								operate = 0;
								break;
							case "反选":
								operate = 1;
								break;
							case "取消":
								operate = 3;
								break;
							case "删除":
								operate = 2;
								break;
							case "导出":
								operate = 4;
								break;
							default:
								break;
						}
						switch (operate) {
							case 0:// 全选
								setActionInfo("轨迹全选");
								trackAdapter.selectAll();
								break;
							case 1:// 反选

								setActionInfo("反选");
								trackAdapter.invertSelection();
								break;
							case 2: // 删除

								setActionInfo("删除");
								if(trackAdapter.hasSelected()){
									DialogHelper.getInstance();
									DialogHelper.showCancelableMessage(TrackRecordActivity.this, AppConfig.appName,
											"是否删除？", false, new DialogHelper.SafeClickListener() {
												@Override
												public void onClickListener_try(View v, Dialog dialog) {
													dialog.dismiss();
													if (v.getId() == R.id.dialog_cancel) {
														return;
													}
													// A new task is created on each confirmation,
													// because each run takes the adapter's selection at
													// that moment.
													deleteTask = new DeleteTracksTask(TrackRecordActivity.this,"");
													if(trackAdapter != null){
														List<TrackRecord> tracks = trackAdapter.getSelectedTracks();
														deleteTask.setTracks(tracks);
													}
													deleteTask.execute(new Void[0]);
												}
											});
								} else {
									DialogHelper.getInstance();
									DialogHelper.showMessage(TrackRecordActivity.this, "请先选择要删除的文件。");
								}
								break;
							case 3: // 取消
								setActionInfo("取消");
								// Cancelling returns the adapter to mode 0 and restores the
								// history view, the same way isBackIntercepted does.
								trackAdapter.setMode(0);
								buttonBar.setVisibility(View.GONE);
								viewBar.setVisibility(View.GONE);
								viewList.setVisibility(View.VISIBLE);
								break;
							case 4:// 导出
								setActionInfo("导出轨迹");
								trackAdapter.requestExport();
								break;
							default:
								break;
						}
					}
				};
			}

			@Override
			public void onBarClose() {
			}
		});

		buttonBar.setVisibility(View.VISIBLE);
	}

	/**
	 * An empty input formats the current time. Otherwise the input is parsed as compact digits, or
	 * with the dashed pattern when it contains "-". A parse failure is only logged and formats
	 * epoch zero.
	 */
	public static String formatTime(String timeOrNull){
		if(TextUtils.isEmpty(timeOrNull)){
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy年MM月dd日HH:mm:ss");
			return format.format(new Date());
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		if (timeOrNull.contains("-")) {
			sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		}
		long timeval = 0;
		try {
			timeval = sdf.parse(timeOrNull).getTime();
		} catch (ParseException e) {
			Log.e("TrackRecordActivity", "ParseException:"+e.getMessage());
		}
		sdf.applyPattern("yyyy年MM月dd日HH:mm:ss");
		return sdf.format(Long.valueOf(timeval));
	}
	
	/**
	 * An empty value or "0" returns the current time, and a parse failure returns 0. Callers that
	 * subtract two results can therefore get a duration measured against now or against epoch
	 * zero.
	 */
	public static long parseTime(String timeOrNull){
		long result = 0;
		if(TextUtils.isEmpty(timeOrNull) || timeOrNull.equals("0")){
			result = System.currentTimeMillis();
		}else {
			DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			if (timeOrNull.contains("-")) {
				sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			}
			try {
				result = sdf.parse(timeOrNull).getTime();
			} catch (ParseException e) {
				Log.e("TrackRecordActivity", "ParseException:"+e.getMessage());
			}
		}
		return result;
	}
	/**
	 * While the batch bar is visible, back leaves batch mode and returns true to consume the key;
	 * otherwise the default back handling runs.
	 */
	@Override
	protected boolean isBackIntercepted() {

		if(buttonBar != null && buttonBar.isShown()){
			trackAdapter.setMode(0);
			buttonBar.setVisibility(View.GONE);
			findViewById(R.id.piliang_rl).setVisibility(View.GONE);
			findViewById(R.id.history_track_view).setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}

	@Override
	protected void onSafeDestroy() throws Exception {
		// Balances the register call in onInitialize; without it the bus would keep delivering
		// events to a destroyed screen.
		EventBus.getDefault().unregister(this);
		super.onSafeDestroy();
	}

	@Override
	protected void onSafeRestart() throws Exception {
		super.onSafeRestart();
	}

	/**
	 * The order matters: the layout must be set before initView looks up views, and initView must
	 * run before reloadTracks fills them.
	 */
	@Override
	protected void onInitialize(Bundle bundle) {
		super.onInitialize(bundle);
		setContentView(R.layout.activity_trackrecord);
		this.setTitle("轨迹");

		initView();
		addIconMenuItem(R.drawable.icon_more_bg, new SafeClickListener() {

			@Override
			public void onClick_try(View v) throws Exception {
				showMorePop(v);
			}
		});
		reloadTracks();


		EventBus.getDefault().register(this);
		RunLogger.log("TrackRecordActivity，轨迹记录");
		reportMessage("轨迹记录界面初始化");

	}

	/**
	 * 检查GPS是否可用
	 */
	public boolean checkGps(Context context) {
		return AppFlags.isGpsEnabled(context);
	}

	/**
	 * 打开手机GPS
	 */
	public void openLocationSettings(Activity activity) {
		Intent intent = new Intent();
		// 系统定位设置界面
		intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			// 定位设置界面打不开时改为打开系统设置界面
			ex.printStackTrace();
			intent.setAction(Settings.ACTION_SETTINGS);
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置某条轨迹为true/false
	 * 
	 * @param visible
	 *            boolean值
	 * @param position
	 *            索引值
	 */
	protected void setTrackVisibleAt(boolean visible, int position) {
		TrackRecord currentLayerBean = trackAdapter.getItem(position);
		if (currentLayerBean != null) {
			applyTrackVisibility(visible, currentLayerBean.getTrackCreateTime());
		}
	}

	/**
	 * 设置指定轨迹在地图上的显隐，并以黄色线条刷新地图
	 */
	private void applyTrackVisibility(boolean visible, String createTime) {
		// The line width is read from settings and parsed again on each call, so a changed width
		// applies at the next toggle.
		mapControl.setTrackVisible(visible, createTime);
		mapControl.getGeoMap().setTrackLineWidth(NumberParser.parseFloat(appConfig.getTrackLineWidth()));
		mapControl.getGeoMap().setTrackColor(Color.YELLOW);
		mapControl.refresh();
	}
	
	/**
	 * Hours are not wrapped at 24. For example, 3,723,000 ms gives 1 h, then 123,000 ms remain for
	 * 2 min and 3 s, which formats as "01:02:03"; 100 hours shows as "100:00:00".
	 */
	public static String formatDuration(long time) {
		StringBuffer format = new StringBuffer();
		int hours = (int) (Math.floor(time / 1000 / 3600));
		long minute = time % (1000 * 3600) / (1000 * 60);
		long seconds = time % (1000 * 60) / (1000);

		if(hours < 10){
			format.append("0");
		}
		format.append(hours);
		format.append(":");
		if(minute < 10){
			format.append("0");
		}
		format.append(minute);
		format.append(":");
		if(seconds < 10){
			format.append("0");
		}
		format.append(seconds);
		return format.toString();
	}

	/**
	 * 启动轨迹记录时长的计时器
	 */
	private void startTimer() {
		if (elapsedTimer != null) {
			elapsedTimer.cancel();
			elapsedTimer = null;
		}
		trackStartTime = parseTime(TrackManager.getInstance().getCreateTime());
		elapsedTimer = new Timer();
		elapsedTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// 每秒刷新轨迹信息
				timeHandler.sendEmptyMessage(1);
			}
		}, 1000, 1000);
	}

	/**
	 * Elapsed time is now minus trackStartTime. When the create time is empty, parseTime returns
	 * now, and the duration counts from the moment startTimer ran.
	 */
	private SafeHandler timeHandler = new SafeHandler(this) {

		@Override
		public void handleMessage_try(Message msg) throws Exception {
			long interval = System.currentTimeMillis() - trackStartTime;
			statusView
					.setText("开始时间：" + (formatTime(TrackManager.getInstance().getCreateTime()) + "\n" + "长度："
							+ TrackManager.getInstance().getDistanceText()) + "  " + "时长：" + formatDuration(interval));
		}

	};
}
