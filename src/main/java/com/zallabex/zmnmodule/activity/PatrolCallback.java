/*
 * Routes patrol-card Bluetooth callbacks into XHMainActivity's status panel, map, dialogs and
 * track recording. A sync usually runs in this order. First, onStatusChanged checks the card's
 * track id against the saved one and starts the transfer. Then onListUpdated receives the points,
 * restores or rebuilds the local track and replays the points into it. When the patrol is ending,
 * it passes them to onRecordsLoaded, which serializes and uploads them. Live points go through
 * onDataReceived, and the database and recorder work in onListUpdated runs on the thread that
 * delivers the callback, not the UI thread.
 */
package com.zallabex.zmnmodule.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cn.dradavo.mapzone.service.TrackService;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.common.ToastUtils;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.bluetooth2.CardInfo;
import com.zallabex.zmnmodule.bluetooth2.CommandFrame;
import com.zallabex.zmnmodule.bluetooth2.GpsRecord;
import com.zallabex.zmnmodule.card.BluetoothEventAdapter;
import com.zallabex.zmnmodule.card.CardBindingState;
import com.zallabex.zmnmodule.card.PatrolCardModel;
import com.zallabex.zmnmodule.card.TrackJsonWriter;
import com.zallabex.zmnmodule.drawable.DateUtils;
import com.zallabex.zmnmodule.manager.session.TrackManager;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.network.bean.LocationJsonBean;

import app.track.TrackDataBase;
import app.track.TrackRecord;
import app.track.TrackRecorder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles patrol-card Bluetooth events for XHMainActivity. View changes are posted through
 * runOnUiThread, and the branches depend on TrackManager's track status (1 patrolling, 2 not) and the activity's
 * cardTrackPending flag.
 */
class PatrolCallback extends BluetoothEventAdapter {
    /**
     * Owning activity: the callback reads and writes its views and its cardTrackPending flag, and
     * uses it for every runOnUiThread post and toast context.
     */
    final XHMainActivity activity;

    PatrolCallback(XHMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Reacts to the card link going up or down, and does nothing once the binding state is closed.
     * A live connection marks the panel connected, clears the signal display and starts scanning.
     * An enable event without a connection, or a disable event, shows a reconnecting state and
     * resets the last track time.
     */
    @Override
    public void onEnabledChanged(boolean isEnabled) {

        RunLogger.log(TimeStamper.getInstance().formatTimestamp()+"蓝牙连接状态变更回调" + isEnabled);
        activity.runOnUiThread(() -> {
            if (CardBindingState.getInstance().isClosed()) return;
            if (isEnabled) {
                if (CardBindingState.getInstance().isConnected()) {
                    activity.mapStatusPanel.setConnectState(1, "蓝牙连接成功");
                    activity.mapStatusPanel.setSignal(0, 0, false);
                    PatrolCardModel.getInstance().startScan();
                    if (TrackManager.getInstance().isTracking()) {
                        // While a patrol is being tracked, automatic reconnection is turned off on
                        // the card model after scanning starts.
                        PatrolCardModel.getInstance().setAutoReconnect(false);
                    }
                } else {
                    activity.resetLastTimeTrack();
                    activity.mapStatusPanel.setConnectState(2, "正在连接 " + CardBindingState.getInstance().getDeviceName(activity.context));

                }
            } else {
                activity.resetLastTimeTrack();
                activity.mapStatusPanel.setConnectState(2, "正在连接 " + CardBindingState.getInstance().getDeviceName(activity.context));
                // A visible progress hint at disconnect means an end-of-patrol step was under way,
                // so it is reported as failed and the hint removed.
                if (activity.processLayout.isShown()) {
                    ToastUtils.showToast(activity.context, "结束巡护失败，请检查巡护卡是否连接");
                    activity.hideProcessHint();
                }
            }
        });
    }

    @Override
    public void onBusyChanged(boolean isBusy) {
        super.onBusyChanged(isBusy);
        // The busy flag is passed as the task's success flag, so the frequency toast appears only
        // when it is true.
        activity.runOnUiThread(new FrequencyToastTask(this,isBusy));
    }



    /**
     * Result of setting the patrol state on the card, where id is the card's track id: code 1
     * means started, code 0 means stopped, and any other code is a failure handled by track status
     * (1 toasts, 2 closes the service).
     */
    @Override
    public void onError(int code, String id) {
        RunLogger.log(TimeStamper.getInstance().formatTimestamp()+"设置巡护状态回调：" + code + "巡护id：" + id);
        if (code == 1) {
            activity.runOnUiThread(() -> {
                // The card's track id is saved before the service starts, because later status
                // replies in onStatusChanged are matched against this stored id.
                CardBindingState.getInstance().saveTrackId(activity.context, id);
                activity.startTrackCardService();
                PatrolCardModel.getInstance().isDeviceBound();
            });

        } else if (code == 0) {
            // A stop reply only ends the local patrol when the track status is 1.
            if (TrackManager.getInstance().getTrackStatus() == 1) {
                activity.stopPatrolTrack();

            } else {
                TrackManager.getInstance().getTrackStatus();
            }
        } else {
            activity.resetLastTimeTrack();
            if (TrackManager.getInstance().getTrackStatus() == 1) {
                activity.runOnUiThread(() -> ToastUtils.showToast(activity.context, "开启巡护卡巡护流程失败"));
            } else if (TrackManager.getInstance().getTrackStatus() == 2) {
                activity.runOnUiThread(() -> activity.closeTrackService());
            }
        }
    }

    /**
     * Reply to a patrol-state query, where id is the track the card currently holds.
     */
    @Override
    public void onStatusChanged(boolean successed, String id) {
        RunLogger.log(TimeStamper.getInstance().formatTimestamp()+"获取巡护状态回调：" + successed + "巡护id" +id);
        if (successed) {
            if (TrackManager.getInstance().isTracking()) {
                // During active tracking, a matching id continues by querying the binding, and a
                // different id means the card does not hold the saved track.
                if (CardBindingState.getInstance().getTrackId(activity.context).equals(id)) {
                    PatrolCardModel.getInstance().isDeviceBound();
                } else {
                    ToastUtils.showToast(activity.context, "巡护轨迹恢复失败，未找到巡护卡中待恢复的轨迹");
                }
            } else {
                activity.runOnUiThread(() -> {
                    // With status 2 the card must hold the saved track before its points are
                    // pulled.
                    if (TrackManager.getInstance().getTrackStatus() == 2) {
                        String trackId = CardBindingState.getInstance().getTrackId(activity.context);
                        if (!trackId.equals(id)) {
                            // A mismatch abandons the sync: the pending flag is cleared, the
                            // recorder singleton reference is dropped, the track pattern goes to 3
                            // and loading is dismissed.
                            activity.cardTrackPending = false;
                            ToastUtils.showToast(activity.context, "轨迹同步失败，未找到巡护卡中待同步的轨迹");
                            activity.closeOtherActivities();
                            TrackRecorder.getInstance();
                            TrackRecorder.instance = null;
                            TrackManager.getInstance().setTrackPattern(3, activity.homeFragment);
                            RunLogger.log("未能同步的轨迹id:" + trackId + "当前巡护卡轨迹id:" + id);
                            activity.dismissLoading();
                            return;
                        }
                        activity.dismissLoading();
                        activity.showProcessHint("正在同步轨迹，请不要关闭巡护卡");
                        // showProgress starts the transfer for the saved id and is given the
                        // activity's progress bar; a false return means it could not start, so the
                        // hint gives way to a retry message.
                        if (!PatrolCardModel.getInstance().showProgress(trackId, activity.processBar)) {
                            activity.hideProcessHint();
                            DialogHelper.showMessage(activity, "同步失败，确认巡护卡连接后重试");
                        }
                    } else if (TrackManager.getInstance().getTrackStatus() == 1) {
                        if (activity.cardTrackPending) {
                            int trackPattern = TrackManager.getInstance().getTrackPattern();
                            // Pattern 1 pulls the card's points only when the ids match, patterns
                            // 2 and 3 disable the card, and any other pattern value does nothing.
                            switch (trackPattern) {
                                case 1:
                                    String currentTrackId = CardBindingState.getInstance().getTrackId(activity.context);

                                    if (currentTrackId.equals(id)) {
                                        activity.dismissLoading();
                                        activity.showProcessHint("正在同步轨迹，请不要关闭巡护卡");
                                        if (!PatrolCardModel.getInstance().showProgress(currentTrackId,activity.processBar)) {
                                            activity.hideProcessHint();
                                            DialogHelper.showMessage(activity, "同步失败，确认巡护卡连接后重试");
                                        }
                                    } else {
                                        activity.runOnUiThread(() -> ToastUtils.showToast(activity.context, "继续巡护失败，未找到巡护卡中待继续的轨迹"));
                                    }

                                    break;
                                case 2:
                                case 3:
                                    PatrolCardModel.getInstance().setEnabled(false);
                                    break;
                            }
                        } else {
                            // Without a pending sync the card is simply disabled.
                            PatrolCardModel.getInstance().setEnabled(false);
                        }
                    }
                });
            }

        } else {
            // A failed query is handled per case: pending with status 1 only toasts, pending with
            // status 2 abandons the sync the same way as an id mismatch, and anything else stops
            // the local patrol.
            if (activity.cardTrackPending && TrackManager.getInstance().getTrackStatus() == 1) {
                activity.runOnUiThread(() -> {
                    ToastUtils.showToast(activity.context, "继续巡护失败，未找到巡护卡中待继续的轨迹");
                });
            } else if (activity.cardTrackPending && TrackManager.getInstance().getTrackStatus() == 2) {
                activity.runOnUiThread(() ->{
                    activity.cardTrackPending = false;
                    ToastUtils.showToast(activity.context, "轨迹同步失败，未找到巡护卡中待同步的轨迹");
                    activity.closeOtherActivities();
                    TrackRecorder.getInstance();
                    TrackRecorder.instance = null;
                    TrackManager.getInstance().setTrackPattern(3, activity.homeFragment);
                    RunLogger.log("未能同步的轨迹id:" + CardBindingState.getInstance().getTrackId(activity.context));
                    activity.dismissLoading();
                });
            }  else {
                activity.stopPatrolTrack();
            }
        }
    }

    /**
     * Receives the points pulled from the card. On failure it offers force-end or resync through
     * ResyncDialogListener and stops. On success, status 1 resumes the patrol and any other status
     * finishes it; in both cases the local track is reset before the points are replayed into it.
     */
    @Override
    public void onListUpdated(List<GpsRecord> records, boolean success) {
        RunLogger.log(TimeStamper.getInstance().formatTimestamp()+"同步轨迹完成监听回调：" + success);
        if (!success) {
            activity.runOnUiThread(()->{
                activity.hideProcessHint();
                DialogHelper.showMessageWithButtons(activity.context, "提示", "同步失败，可尝试重新同步", "强制结束",
                        "重新同步", new ResyncDialogListener(this));
            });
            return;
        }
        // Resuming restores the last stored track as the current one and saves its create time as
        // the open-track setting and as the track tag.
        if (TrackManager.getInstance().getTrackStatus() == 1) {
            RunLogger.log("继续巡护流程");
            TrackRecord trackRecords = TrackManager.getInstance().getLastTrack();
            // getLastTrack may return null, and then no restore happens and the recorder's
            // existing current track is used.
            if (trackRecords != null) {
                RunLogger.log("继续巡护流程初始化一些状态、参数TrackCreateTime:" + trackRecords.getCreateTime());
                String ct = trackRecords.getCreateTime();
                AppSettings.getInstance().setBoolean("TRACKISOPEN", true);
                AppSettings.getInstance().setString("TRACKCREATETIME", ct);
                TrackRecorder.getInstance().restoreTrack(ct);
                TrackManager.getInstance().setTrackTag(ct);
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                try {
                    // The track id is a yyyyMMddHHmmss string, so parsing it gives the start time
                    // in milliseconds; if it does not parse, only a log line is written and the
                    // start time is not set here.
                    Date date = format.parse(TrackRecorder.getInstance().currentTrack.getTrackId());
                    TrackRecorder.getInstance().setTrackStartTime(date.getTime());
                } catch (ParseException e) {
                    RunLogger.log("结束并同步巡护时，startTimeLong赋值解析错误");
                    e.printStackTrace();
                }
            }
            TrackManager.getInstance().setInterval(1);
            activity.runOnUiThread(() -> {
                activity.refreshTrackStatus();
                activity.gpsLocationView.startTracking();
                activity.mapControl2.getGeoMap().getLayerManager().addLayer(activity.getMapControl().getGeoMap().getTrackLayer());
                activity.mapControl2.setTrackStatus(true);
                activity.mapControl2.refresh();
                activity.trackRecordPanel.startTiming();
                activity.refreshTrackLine();
            });
            // The callback thread pauses one second after posting the UI work, before the database
            // changes below.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            TrackDataBase trackDataBase = TrackManager.getInstance().getDatabase();
            RunLogger.log("删除点的轨迹id是:" + TrackRecorder.getInstance().currentTrack.getTrackId() + "剩余数量" + trackDataBase.getPointCount());
            // Points stored under the current track id are removed before the card's points are
            // replayed. A new track row keyed by the current time is then created, and the
            // recorder is reset and started.
            trackDataBase.deleteTrackPoints(TrackRecorder.getInstance().currentTrack.getTrackId());
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            RunLogger.log("初始化轨迹:" + trackDataBase.createTrack(timeFormat.format(System.currentTimeMillis()), 0.0, 0L));
            TrackRecorder.getInstance().resetTrack();
            TrackRecorder.getInstance().startTrack();
        } else {
            // On the finishing path the last track is restored only when a sync is pending;
            // otherwise the recorder's current track is used as it is.
            if (activity.cardTrackPending) {
                RunLogger.log("结束继续巡护流程");
                TrackRecord trackRecords = TrackManager.getInstance().getLastTrack();
                if (trackRecords != null) {
                    RunLogger.log("结束继续巡护流程初始化一些状态、参数TrackCreateTime:" + trackRecords.getCreateTime());
                    String ct = trackRecords.getCreateTime();
                    AppSettings.getInstance().setBoolean("TRACKISOPEN", true);
                    AppSettings.getInstance().setString("TRACKCREATETIME", ct);
                    TrackRecorder.getInstance().restoreTrack(ct);
                    TrackManager.getInstance().setTrackTag(ct);
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    try {
                        Date date = format.parse(TrackRecorder.getInstance().currentTrack.getTrackId());
                        TrackRecorder.getInstance().setTrackStartTime(date.getTime());
                    } catch (ParseException e) {
                        RunLogger.log("结束并同步巡护时，startTimeLong赋值解析错误");
                        e.printStackTrace();
                    }
                }
            }

            // An empty track id leaves no create time to key the track by, so the sync stops here
            // with a toast and no database change.
            if (TextUtils.isEmpty(TrackRecorder.getInstance().currentTrack.getTrackId())) {
                activity.runOnUiThread(() -> {
                    activity.hideProcessHint();
                    RunLogger.log("轨迹同步失败，轨迹创建时间丢失");
                    ToastUtils.showToast(activity, "轨迹同步失败，轨迹创建时间丢失");
                });
                return;
            }
            TrackDataBase trackDataBase = TrackManager.getInstance().getDatabase();
            RunLogger.log("删除点的轨迹id是:" + TrackRecorder.getInstance().currentTrack.getTrackId() + "剩余数量" + trackDataBase.getPointCount());
            trackDataBase.deleteTrackPoints(TrackRecorder.getInstance().currentTrack.getTrackId());
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            RunLogger.log("初始化轨迹:" + trackDataBase.createTrack(timeFormat.format(System.currentTimeMillis()), 0.0, 0L));
            TrackRecorder.getInstance().resetTrack();
            TrackRecorder.getInstance().startTrack();
        }
        // Each card record becomes a Location with provider PatrolCards and fixed accuracy 100;
        // speed is truncated to an int first, so 3.7 becomes 3.0.
        for (GpsRecord point : records) {
            Location loc = new Location("PatrolCards");
            loc.setLatitude(point.getLatitude());
            loc.setLongitude(point.getLongitude());
            loc.setTime(point.getTimestamp());
            loc.setSpeed((int) (point.getSpeed()));
            loc.setAltitude(point.getAltitude());
            loc.setBearing(point.getHeading());
            loc.setAccuracy(100);
            // The day compared is the first eight characters of the track id, and a skipped point
            // does not end the loop; with no current track or id, every point is kept.
            if (TrackRecorder.getInstance().currentTrack != null && TrackRecorder.getInstance().currentTrack.getTrackId() != null) {
                // 与当前轨迹不在同一天的点不写入数据库
                if (!TrackRecorder.getInstance().currentTrack.getTrackId().substring(0, 8).equals(new SimpleDateFormat("yyyyMMdd").format(point.getTimestamp()))) {
                    RunLogger.log("判断位置时间信息跨天了，终止向数据库中添加点");
                    continue;
                }
            }
            // A resumed patrol feeds points to the running TrackService, while a finishing one
            // passes them to the activity with false as the second argument.
            if (TrackManager.getInstance().getTrackStatus() == 1) {
                TrackService.getInstance().recordLocation(loc);
            } else {
                activity.handleTrackLocation(loc, false);
            }
        }
        activity.runOnUiThread(() -> {
            activity.hideProcessHint();
            if (TrackManager.getInstance().getTrackStatus() == 1) {
                activity.getMapControl().getGeoMap().getTrackLayer().redraw();
                // A no-argument Handler binds to the looper of the thread it is made on, which is
                // the main thread inside runOnUiThread; the binding is queried again one second
                // later.
                Handler handler = new Handler();
                handler.postDelayed(() -> PatrolCardModel.getInstance().isDeviceBound(), 1000);
            } else {
                PatrolCardModel.getInstance().isScanning();
                // Finishing a pending sync clears the flag and drops the recorder singleton
                // reference before tracking is switched off.
                if (activity.cardTrackPending) {
                    activity.cardTrackPending = false;
                    TrackRecorder.getInstance();
                    TrackRecorder.instance = null;
                }
                activity.mapStatusPanel.setPatrolState(false);
                TrackManager.getInstance().setTracking(false, activity.homeFragment);
                activity.gpsLocationView.stopTracking();
                String trackCreateTimes = TrackManager.getInstance().getTrackTag();
                TrackDataBase trackDb = TrackManager.getInstance().getDatabase();
                if (trackDb != null) {
                    ContentValues values = new ContentValues();
                    // A track that crossed midnight is closed at 23:59:59 of its creation day, and
                    // xh_time_sum holds the seconds from creation to that end: a track created at
                    // 22:00:00 gives 7199.
                    if (TrackRecorder.getInstance().crossedDay) {
                        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        Date dayEnd = null;
                        Date createdAt = null;
                        String currentTime = trackCreateTimes.substring(0, 8) + "235959";
                        try {
                            dayEnd = timeFormat.parse(currentTime);
                            createdAt = timeFormat.parse(trackCreateTimes);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        values.put("xh_time_sum", (dayEnd.getTime() - createdAt.getTime()) / 1000);
                        values.put("endTime", trackCreateTimes.substring(0, 8) + "235959");
                    } else {
                        // Otherwise the end time is the current time, and the row updated is the
                        // one whose track_create_time equals the track tag.
                        values.put("endTime", DateUtils.formatTime(System.currentTimeMillis(), "yyyyMMddHHmmss"));
                    }
                    trackDb.updateTable("track", values, " track_create_time = ?", new String[]{trackCreateTimes});
                }
                activity.closeTrackService();
                TrackManager.getInstance().setTrackPattern(3, activity.homeFragment);
                // The recorder's current track is saved when it has an id; otherwise the database
                // saves the last track by its create time.
                if (!TextUtils.isEmpty(TrackRecorder.getInstance().currentTrack.getTrackId())) {
                    TrackRecorder.getInstance().currentTrack.save();
                } else {
                    TrackRecord last = TrackManager.getInstance().getLastTrack();
                    TrackManager.getInstance().getDatabase().saveTrack(last.getCreateTime());
                }

                PatrolCardModel.getInstance().setEnabled(false);
                // The synced points go on to the upload (device/uploadTrackPoints), as TrackSyncActivity's do.
                onRecordsLoaded(records, true);
            }

        });


    }

    @Override
    public void onStateChanged(int voice) {
        // voice carries the card's battery level, which is shown both as a toast and on the status
        // panel.
        RunLogger.log(TimeStamper.getInstance().formatTimestamp()+ "获取巡护卡电量回调：" + voice);
        activity.runOnUiThread(() -> {
            ToastUtils.showToast(activity.context, "获取电量" + voice);
        });
        activity.mapStatusPanel.setElectricQuantity(voice);
    }

    /**
     * Uploads synced points. The check runs on the UI thread, and a waiting dialog shows while a
     * new background thread builds and writes the JSON.
     */
    @Override
    public void onRecordsLoaded(List<GpsRecord> records, boolean success) {

        activity.runOnUiThread(() -> {
            activity.hideProcessHint();
            if (success && records != null) {
                activity.showWaitingDialog();
                new Thread(() -> {
                    List<List<String>> tps = new ArrayList<>();
                    // The logged-in user's id fills the first two fields, followed by the bound
                    // device id and the current time as yyyy-MM-dd HH:mm:ss.
                    LocationJsonBean locationJsonBean = new LocationJsonBean(
                            LoginSet.userLogin.getLoginInfo().getUserID(),
                            LoginSet.userLogin.getLoginInfo().getUserID(),
                            CardBindingState.getInstance().getDeviceId(activity.context),
                            DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
                    for (GpsRecord point : records) {
                        List<String> trackPoint = new ArrayList<>();
                        // Each point becomes [latitude, longitude, timestamp] as strings, with
                        // coordinates rounded to seven decimals in the default locale: 30.12345678
                        // becomes 30.1234568.
                        trackPoint.add(String.format("%.7f", point.getLatitude()));
                        trackPoint.add(String.format("%.7f", point.getLongitude()));
                        trackPoint.add(String.valueOf(point.getTimestamp()));
                        tps.add(trackPoint);
                    }
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.create();
                    locationJsonBean.setTrackPoints(tps);
                    String json = gson.toJson(locationJsonBean, LocationJsonBean.class);
                    // Inside these lambdas this still refers to the PatrolCallback, so
                    // TrackUploadCallback receives the callback and the same records list.
                    TrackJsonWriter.writeTrackJson(json, new TrackUploadCallback(this, records));
                }).start();
            } else {
                // Failure or a null list shows a dialog, and a non-null list adds its size to the
                // message.
                String byWhat;
                if (records != null)
                    byWhat = "同步失败,同步成功的总计" + records.size() + "条";
                else
                    byWhat = "同步失败";
                RunLogger.log(byWhat);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("同步失败");
                builder.setMessage(byWhat);
                builder.setPositiveButton("确认", (dialog, which) -> {
                    dialog.dismiss();
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
                // The dialog is widened to nine tenths of the screen after show(): a 1080-pixel
                // screen gives 972.
                lp.width = activity.getScreenWidth(activity.context) * 9 / 10;
                lp.gravity = Gravity.CENTER;
                alertDialog.getWindow().setAttributes(lp);

            }
        });

    }



    @Override
    public void onCodeChanged(int flag) {
        // Integer.toBinaryString puts the lowest bit last. Flag 5 gives "101" and starts the
        // patrol at once. Flag 4 gives "100" and asks through ConfirmDialogListener whether to
        // start while the satellite search goes on.
        activity.runOnUiThread(() -> {
            String statusFlag = Integer.toBinaryString(flag);
            RunLogger.log(TimeStamper.getInstance().formatTimestamp()+"获取一次位置回调用于检测信号" + statusFlag);

            // 状态码最低位为1时直接开启巡护，否则提示正在搜索卫星信号
            if (statusFlag.substring(statusFlag.length() - 1).equals("1")) {
                activity.setPatrolEnabled();

            } else {
                DialogHelper.showMessageWithButtons(activity.context, "提示", "正在搜索卫星信号，开启巡护会持续进行搜索，搜索成功后开始记录轨迹!", "稍后开启",
                        "开启巡护", new ConfirmDialogListener(this));
            }
        });
    }

    @Override
    public void onMessage(List<CommandFrame> frames) {
        // Logs each command frame the card sent and then resets the last track time on the UI
        // thread; a null list does neither.
        if (frames == null) return;
        for (CommandFrame frame : frames) {
            RunLogger.log("巡护卡日志：" + frame.describe());
        }
        activity.runOnUiThread(() -> activity.resetLastTimeTrack());
    }

    @Override
    public void onProgressUpdate(int offset, int total) {
        // The offset is scaled against a fixed 3072 with float division and then truncated: an
        // offset of 768 gives 25.
        int progress = (int) ((float) offset / 3072 * 100);
        activity.mapStatusPanel.setMemory(progress);
    }

    /**
     * Live point from the card. The panel's battery, signal and position are always updated, but
     * with status 2 nothing more happens, so no point is recorded in that state.
     */
    @Override
    public void onDataReceived(GpsRecord point) {
        activity.runOnUiThread(() -> {
            activity.mapStatusPanel.setElectricQuantity(point.getBatteryLevel());
            activity.mapStatusPanel.setSignal(point.getSignalStrength(), point.getSatelliteCount(), true);
            activity.mapStatusPanel.updatePosition(point);
            if (TrackManager.getInstance().getTrackStatus() == 2) {
                return;
            }
            Location loc = new Location("PatrolCards");
            if (TrackRecorder.getInstance().currentTrack != null) {
                if (TrackRecorder.getInstance().currentTrack.getTrackId() != null) {
                    // A point dated on a different day from the track id's yyyyMMdd prefix stops
                    // recording through setTrackRecording(false) and is not stored.
                    if (!TrackRecorder.getInstance().currentTrack.getTrackId().substring(0, 8).equals(new SimpleDateFormat("yyyyMMdd").format(point.getTimestamp()))) {
                        activity.setTrackRecording(false);
                        return;
                    }
                }
            }
            loc.setLatitude(point.getLatitude());
            loc.setLongitude(point.getLongitude());
            loc.setTime(point.getTimestamp());
            loc.setSpeed(point.getSpeed());
            loc.setAltitude(point.getAltitude());
            loc.setBearing(point.getHeading());
            loc.setAccuracy(100);
            try {
                // Longitude 0 is treated as no fix, so such a point is not drawn or shown but
                // still goes to TrackService. Drawing failures are logged and swallowed so that
                // recording still happens.
                if (loc.getLongitude() != 0) {
                    activity.getMapControl().getGeoMap().getTrackLayer().addLocation(loc);
                }
            } catch (Exception e) {
                RunLogger.log("绘制轨迹失败");
            }

            TrackService.getInstance().recordLocation(loc);
            if (loc.getLongitude() != 0) {
                activity.gpsLocationView.updateLocation(loc);
            }
        });
    }

    @Override
    public void onIndexChanged(int index) {

    }

    @Override
    public void onSessionStarted(CardInfo cardInfo) {
        RunLogger.log("gainFirmwareVersion,获取巡护卡信息 VER=" + cardInfo.getVersion() + "，电量=" + cardInfo.getBatteryLevel());
        activity.runOnUiThread(() -> {
            // Free storage is turned into a percentage of a fixed 3072 the same way as in
            // onProgressUpdate: 1536 gives 50.
            int pect = (int) ((float) Integer.valueOf(cardInfo.getFreeStorage()).intValue() / 3072 * 100.0F);
            activity.mapStatusPanel.setMemory(pect);
            activity.mapStatusPanel.setElectricQuantity(Integer.valueOf(cardInfo.getBatteryLevel()));
        });

    }

    @Override
    public void onMessage(String message) {
        activity.runOnUiThread(() -> {
            // Shows the card's text message on the connect button.
            activity.btBluethConnect.setText(message);
        });
    }

    @Override
    public void onConnectResult(boolean success, String error) {

    }

    /**
     * Writes the outcome of deleting all patrol records on the card into patrolCardsInfo.
     */
    @Override
    public void onConnected(boolean success) {
        if (success) {
            activity.patrolCardsInfo.setText("删除所有巡护记录成功");
        } else {
            activity.patrolCardsInfo.setText("删除所有巡护记录失败");
        }
    }
}
