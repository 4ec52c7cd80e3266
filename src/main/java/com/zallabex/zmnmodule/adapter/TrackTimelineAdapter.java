/*
 * Shows the user's recorded tracks in an expandable list grouped by start date, and drives card
 * sync and server upload from each row. loadTracks fills groupNames and childrenByGroup from the
 * track database, and getChildView binds each row through a TrackItemHolder kept in the view's
 * tag. The sync path reads GPS records from the patrol card, rewrites the track's points, marks
 * the track synced and then starts an upload. The upload callbacks call refreshState, which
 * redraws the row buttons and notifies the list. Two TrackManager classes are used: the session
 * one owns the database and patrol status, and app.track.TrackManager builds and saves points.
 */
package com.zallabex.zmnmodule.adapter;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dradavo.mapzone.config.APPConfiguration;

import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.XhListTrackActivity;
import com.zallabex.zmnmodule.card.CardBindingState;
import com.zallabex.zmnmodule.card.PatrolCardModel;
import com.zallabex.zmnmodule.card.RecordListener;
import com.zallabex.zmnmodule.bluetooth2.GpsRecord;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.track.HttpCallback;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.track.TrackUploader2;
import com.zallabex.zmnmodule.utils.weight.NetworkUtils;

import app.track.TrackDataBase;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.TrackRecord;
import app.track.TrackRecorder;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class TrackTimelineAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater = null;
    /**
     * Date keys in first-seen order. Each key has a non-null list in childrenByGroup, which
     * getChildrenCount, getChild and getGroup rely on.
     */
    private List<String> groupNames = new ArrayList<>();
    private LinkedHashMap<String, List<TrackRecord>> childrenByGroup = new LinkedHashMap<String, List<TrackRecord>>();
    /**
     * Holds the last query result from the database and is reassigned on each loadTracks.
     */
    List<TrackRecord> tracks = new ArrayList<>();
    /**
     * Must be an XhListTrackActivity for the sync flow, which casts it to show and hide progress;
     * TrackSyncDialogListener also reads it.
     */
    Context context;
    /**
     * Passed to PatrolCardModel.showProgress on both the first sync and a retry.
     */
    ProgressBar progressBar;
    /**
     * Parses track create and end times to epoch milliseconds when filtering card records.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    public TrackTimelineAdapter(Context context, ProgressBar pb) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.progressBar = pb;
        // Rows are loaded only here within the adapter, so a later reload needs loadTracks plus
        // notifyDataSetChanged.
        loadTracks();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TrackItemHolder viewHolder = null;
        View childView = null;
        // Reused row views carry their TrackItemHolder in the tag, so one holder serves whatever
        // track the row is rebound to.
        if (convertView == null) {
            viewHolder = new TrackItemHolder();
            childView = inflater.inflate(R.layout.a_timeline_child_status_item, null);
            childView.setTag(viewHolder);
        } else {
            viewHolder = (TrackItemHolder) convertView.getTag();
            childView = convertView;
        }
        childView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        viewHolder.bindView(childView, groupPosition, childPosition);
        return childView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childrenByGroup.get(groupNames.get(groupPosition)).size();
    }

    @Override
    public int getGroupCount() {
        return groupNames.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new GroupHolder is made on each call and not stored, so the title view is looked up
        // again every time.
        GroupHolder holder = new GroupHolder();
        View groupView = null;
        if (convertView == null) {
            groupView = inflater.inflate(R.layout.a_time_line_group_status_item, null);
        } else {
            groupView = convertView;
        }
        holder.titleView = (TextView) groupView.findViewById(R.id.one_status_name);
        holder.titleView.setText(groupNames.get(groupPosition));
        return groupView;
    }

    /**
     * Groups tracks by the part of the formatted start time before the first space. Groups follow
     * the order in which the database returns tracks, and tracks keep that order within a group;
     * for example, tracks A, B and C, where A and C share a date, give two groups, with A and C in
     * the first.
     */
    public void loadTracks() {
        childrenByGroup.clear();
        groupNames.clear();
        tracks = com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getDatabase().getTracksByUser(UserSession.getInstance().getUser().getUser_phone_num());
        // Both collections were cleared above, so a null result leaves the list empty rather than
        // stale.
        if (tracks == null) {
            return;
        }

        groupNames.clear();
        childrenByGroup.clear();
        for (TrackRecord track : tracks) {
            String date = TrackUploader2.formatTrackTime(track.getStartTime()).split(" ")[0]; // 提取日期部分
            if (!groupNames.contains(date)) {
                groupNames.add(date);
            }
            if (childrenByGroup.get(date) == null) {
                List<TrackRecord> dateTracks = new ArrayList<>();
                dateTracks.add(track);
                // Only the first track of each date is logged.
                if (track != null && track.getTrackName() != null && track.getCreateTime() != null) {
                    RunLogger.log("轨迹历史详情：轨迹列表打印 name：" + track.getTrackName() + ",createTime:" + track.getCreateTime());
                }
                childrenByGroup.put(date, dateTracks);
            } else {
                childrenByGroup.get(date).add(track);
            }
        }
    }

    @Override
    public TrackRecord getChild(int groupPosition, int childPosition) {
        return childrenByGroup.get(groupNames.get(groupPosition)).get(childPosition);
    }

    @Override
    public List<TrackRecord> getGroup(int groupPosition) {
        return childrenByGroup.get(groupNames.get(groupPosition));
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    private class GroupHolder {
        TextView titleView;
    }

    /**
     * Row holder that is also the click listener for the upload and sync buttons. Because rows are
     * recycled, track and the view fields are reassigned on each bindView.
     */
    class TrackItemHolder implements View.OnClickListener {
        // Enclosing adapter, read by the sync retry dialog listener
        final TrackTimelineAdapter adapter = TrackTimelineAdapter.this;
        TrackRecord track;
        public ImageView uploadView;
        public ImageView syncView;
        public ImageView moreIcon;
        public TextView timeText;
        public TextView statusText;
        public LinearLayout businessLayout;
        public GridView pictureGrid;
        public LinearLayout pictureLayout;
        public TextView contentText;

        // True while bindView runs, so the list is not told to rebind from inside a bind.
        private boolean binding;

        private TrackItemHolder() {
        }

        /**
         * Sets the row's buttons from the bound track. While the track is being patrolled, only
         * the status text shows; otherwise the sync button replaces upload when status is 1 and
         * there are no points. For the upload icon, state 1 or no points shows uploaded and
         * disabled, state 0 shows uploading and disabled, and state -1 shows not uploaded and
         * clickable; any other state leaves the previous icon.
         */
        private void refreshState() {
            if (isPatrolling(track.getTrackName())) {
                statusText.setVisibility(View.VISIBLE);
                syncView.setVisibility(View.GONE);
                uploadView.setVisibility(View.GONE);
            } else {
                statusText.setVisibility(View.GONE);
                if (!isPatrolling(track.getTrackName()) && track.getStatus() == 1 && track.getPointCount() == 0) {
                    syncView.setVisibility(View.VISIBLE);
                    uploadView.setVisibility(View.GONE);
                } else {
                    syncView.setVisibility(View.GONE);
                    uploadView.setVisibility(View.VISIBLE);
                }
                if (track.getUploadState() == 1 || track.getPointCount() == 0) {
                    uploadView.setImageResource(R.drawable.time_line_ico_uploaded);
                    uploadView.setEnabled(false);
                } else if (track.getUploadState() == 0) {
                    uploadView.setImageResource(R.drawable.time_line_ico_uploadeding);
                    uploadView.setEnabled(false);
                } else if (track.getUploadState() == -1) {
                    uploadView.setImageResource(R.drawable.time_line_ico_not_upload);
                    uploadView.setEnabled(true);
                }
            }
            // Notifies the whole list, from the upload callbacks but not from bindView.
            if (!binding) {
                TrackTimelineAdapter.this.notifyDataSetChanged();
            }
        }

        @Override
        public void onClick(View v) {
            // Any upload state other than 1 starts an upload.
            if (v.getId() == R.id.time_line_item_upload) {
                if (track.getUploadState() != 1) {
                    startUpload();
                }
            } else if (v.getId() == R.id.time_line_item_sync) {
                // Sync is refused, in this order: when the session is not in card mode (pattern
                // 0), while a patrol runs (status 1), when the card flow has not started, and when
                // the connected card's Bluetooth MAC differs from the card number stored with the
                // track.
                if (com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getTrackPattern() == 0) {
                    DialogHelper.showMessage(context, "同步失败，切换至巡护卡模式后重试");
                    RunLogger.log("请切换至巡护卡模式再进行同步" + track.getCardNumber());
                    return;
                }
                if (com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getTrackStatus() == 1) {
                    DialogHelper.showMessage(context, "同步失败，结束巡护后重试");
                    RunLogger.log("正在巡护中，无法进行同步操作" + track.getCardNumber());
                    return;
                }
                if (!CardBindingState.getInstance().isFlowStarted()) {
                    DialogHelper.showMessage(context, "同步失败，确认巡护卡连接后重试");
                    RunLogger.log("同步失败，确认巡护卡是否连接，轨迹对应巡护卡条形码是：" + track.getCardNumber());
                    return;
                }
                if (!CardBindingState.getInstance().getBluetoothMac(context).equals(track.getCardNumber())) {
                    DialogHelper.showMessage(context, "同步失败，请连接巡护卡" + track.getCardNumber() + "后重试");
                    RunLogger.log("不是记录该轨迹的巡护卡，轨迹对应巡护卡条形码是：" + track.getCardNumber());
                    return;
                }

                // The listener is registered before reading starts so the records reach this row's
                // track; the retry dialog later reuses it.
                PatrolCardModel.getInstance().setRecordListener(new RecordListener() {
                    @Override
                    public void onRecordsLoaded(List<GpsRecord> gpsRecordList, boolean success) {
                        super.onRecordsLoaded(gpsRecordList, success);
                        // On failure, the UI work is posted to the activity's UI thread, and the
                        // retry dialog gets this holder so it can reread the same track.
                        if (!success) {
                            ((XhListTrackActivity) context).runOnUiThread(() -> {
                                ((XhListTrackActivity) context).hideProgress();
                                DialogHelper.showMessageWithButtons(context, "提示", "同步失败，可尝试重新同步或重启APP后重试", "取消", "重新同步", new TrackSyncDialogListener(TrackItemHolder.this));

                            });
                            return;
                        }
                        // Existing points for the track are deleted first so the card records
                        // replace them rather than being added twice.
                        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getDatabase().deleteTrackPoints(track.getCreateTime());
                        for (GpsRecord gpsRecord : gpsRecordList) {
                            try {
                                // Only records timestamped between the track's create and end
                                // times, both ends inclusive, are kept; if either time fails to
                                // parse, that record is skipped after the stack trace is printed.
                                Long trackStartTime = dateFormat.parse(track.getCreateTime()).getTime();
                                Long trackEndTime = dateFormat.parse(track.getEndTime()).getTime();
                                if (gpsRecord.getTimestamp() < trackStartTime || gpsRecord.getTimestamp() > trackEndTime) {
                                    continue;
                                }
                                Location tempLocation = new Location("PatrolCards");
                                tempLocation.setLatitude(gpsRecord.getLatitude());
                                tempLocation.setLongitude(gpsRecord.getLongitude());
                                tempLocation.setTime(gpsRecord.getTimestamp());
                                // Speed is truncated to a whole number, and accuracy is fixed at
                                // 100 for every card point.
                                tempLocation.setSpeed((int) gpsRecord.getSpeed());
                                tempLocation.setAltitude(gpsRecord.getAltitude());
                                tempLocation.setBearing(gpsRecord.getHeading());
                                tempLocation.setAccuracy(100);
                                addLocationPoint(tempLocation);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // Clears the static instance of app.track.TrackManager after the points
                        // have been added through it.
                        TrackManager.getInstance();
                        TrackManager.instance = null;
                        // The sync is recorded in the database and on the in-memory track; then,
                        // on the UI thread, the row is redrawn and an upload starts.
                        com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getDatabase().markTrackSynced(track.getCreateTime());
                        track.setStatus(1);

                        ((XhListTrackActivity) context).runOnUiThread(() -> {
                            // 主线程方法
                            ((XhListTrackActivity) context).hideProgress();
                            TrackTimelineAdapter.this.notifyDataSetChanged();
                            startUpload();
                        });
                    }
                });
                ((XhListTrackActivity) context).showProgress("正在同步轨迹，请不要关闭巡护卡");
                // A false result means reading did not begin, so the progress overlay is removed
                // and the user is told to check the card.
                if (!PatrolCardModel.getInstance().showProgress(track.getDeviceId(), progressBar)) {
                    ((XhListTrackActivity) context).hideProgress();
                    DialogHelper.showMessage(context, "同步失败，确认巡护卡连接后重试");
                    RunLogger.log("同步失败，确认巡护卡是否连接!" + track.getTrackName());
                }
            }
        }

        /**
         * A true result from checkNetworkWithPrompt stops here; otherwise the icon is set to
         * uploading and disabled before the request so the button cannot be pressed again
         * meanwhile.
         */
        private void startUpload() {
            // 网络状况检测
            if (NetworkUtils.getInstance().checkNetworkWithPrompt(context)) {
                return;
            }
            uploadView.setImageResource(R.drawable.time_line_ico_uploadeding);
            uploadView.setEnabled(false);
            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "点击上传轨迹 SendWorkLog");
            sendTrack();
        }

        public void bindView(View convertView, final int groupPos, final int childPos) {
            track = childrenByGroup.get(groupNames.get(groupPos)).get(childPos);
            RunLogger.log(TimeStamper.getInstance().formatTimestamp()+"初始化列表 StartTime："+track.getStartTime()+"   EndTime："+track.getEndTime() +"    CreateTime:" + track.getCreateTime() );
            moreIcon = (ImageView) convertView.findViewById(R.id.time_line_item_more);
            timeText = (TextView) convertView.findViewById(R.id.time_line_item_time);
            businessLayout = (LinearLayout) convertView.findViewById(R.id.time_line_list_item_business_layout);
            contentText = (TextView) convertView.findViewById(R.id.time_line_list_item_business_layout_content);
            statusText = (TextView) convertView.findViewById(R.id.time_line_child_status_item_tracking_tv);
            uploadView = (ImageView) convertView.findViewById(R.id.time_line_item_upload);
            syncView = (ImageView) convertView.findViewById(R.id.time_line_item_sync);
            pictureGrid = convertView.findViewById(R.id.time_line_item_pic_gridview);
            pictureLayout = convertView.findViewById(R.id.layout_picture);

            // These parts of the layout are always hidden in this list.
            moreIcon.setVisibility(View.GONE);
            pictureGrid.setVisibility(View.GONE);
            pictureLayout.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);

            uploadView.setOnClickListener(this);
            syncView.setOnClickListener(this);

            binding = true;
            refreshState();
            binding = false;

            String strTrackSum = "";
            String strTimeSum = "";
            // The stored distance is truncated toward zero before formatting; for example, 1234.9
            // becomes 1234.
            BigDecimal distanceBd = new BigDecimal(track.getDistance());
            long totalDistance = distanceBd.longValue();
            strTrackSum = TrackUploader2.formatDistance(totalDistance);
            strTimeSum = TrackUploader2.formatDuration(track.getTimeSum());
            // For the track being recorded, the live elapsed time replaces the stored sum. It is
            // the milliseconds since start divided by 1000, so a start 90,000 ms ago gives 90
            // seconds, and the distance comes from the recorder's text.
            if (isPatrolling(track.getTrackName())) {
                long starttimeTemp = TrackUploader2.parseTimeMillis(track.getStartTime(),"yyyyMMddHHmmss");
                strTimeSum = TrackUploader2.formatDuration((System.currentTimeMillis() - starttimeTemp) / 1000);
                strTrackSum = TrackManager.getInstance().getDistanceText();
            }
            String distance = "总里程:" + strTrackSum;
            String timeSum = "总时间:" + strTimeSum;
            String startTime = "开始时间:" + TrackUploader2.formatTrackTime(track.getStartTime());
            String endTime = "结束时间:" + TrackUploader2.formatTrackTime(track.getEndTime());

            String text = distance + "\n" + timeSum + "\n" + startTime + "\n" + endTime + "\n";
            contentText.setText(text);
            // The tag is the group and child index joined by an underscore, so group 1, child 3
            // gives "1_3"; it is sent to the map screen as EVENT_SELECT_POS.
            String tag = groupPos + "_" + childPos;
            businessLayout.setTag(tag);
            businessLayout.setBackgroundResource(R.drawable.xh_item_layout_click);


            businessLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening the map is refused for the track being patrolled and for a track
                    // whose distance is 0.
                    if (isPatrolling(track.getTrackName())) {
                        DialogHelper.showMessage(context, "您选择的轨迹正在巡护");
                        return;
                    }
                    if (track.getDistance() == 0) {
                        DialogHelper.showMessage(context, "轨迹查看失败，未记录有效点位");
                        return;
                    }
                    String tag = (String) businessLayout.getTag();
                    Intent intent = null;
                    // A main activity set in the configuration takes precedence, with
                    // XHMainActivity as the fallback.
                    Class mainActivityClass = APPConfiguration.MainPager.getMainActivity();
                    if (mainActivityClass != null) {
                        intent = new Intent(context, mainActivityClass);
                    } else {
                        intent = new Intent(context, XHMainActivity.class);
                    }
                    intent.setAction("LOCATION_TRACK");
                    Bundle bundle = new Bundle();
                    bundle.putString("PAGE_FOR_MAP", "PAGE_FROM_TRACK");
                    bundle.putString("TRACK_NAME", track.getTrackName());
                    RunLogger.log("轨迹历史详情：点击显示的轨迹Name："+track.getTrackName());
                    bundle.putString("EVENT_SELECT_POS", tag);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        }

        /**
         * A track counts as patrolling only when its name matches the recorder's current track and
         * the session status is 1; an empty name is never patrolling.
         */
        private boolean isPatrolling(String trackName) {
            if (TextUtils.isEmpty(trackName)) {
                return false;
            }
            return trackName.equals(TrackRecorder.getInstance().currentTrack.getTrackName()) && com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getTrackStatus() == 1;
        }

        /**
         * A null point means the location was not accepted, so nothing is saved. Otherwise the
         * track takes the point's distance, and the point is saved under the track's create time.
         */
        private void addLocationPoint(Location location) {
            TrackPoint point = TrackManager.getInstance().addLocationPoint(location);
            if (point != null) {
                track.setDistance(point.getDistance());
                RunLogger.log("同步" + track.getCreateTime() + "轨迹点" + point.getIndex());
                TrackManager.getInstance().saveTrackPointTo(point, track.getCreateTime());
            }
        }

        /**
         * Uploads all stored points for the bound track. A negative return from uploadTrackV2
         * redraws at once, so the icon returns to the stored state; otherwise the callbacks redraw
         * later.
         */
        public void sendTrack() {
            // 手动上传
            TrackDataBase database = com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getDatabase();
            if (database == null) {
                return;
            }
            List<TrackPoint> points = database.getTrackPoints(track.getCreateTime());
            // Captured so the callback updates the track that was sent, even if this recycled
            // holder has since been bound to another track.
            final TrackRecord uploadTrack = track;
            RunLogger.log(TimeStamper.getInstance().formatTimestamp()+"点击上传轨迹 StartTime："+track.getStartTime()+"   EndTime："+track.getEndTime() +"    CreateTime:" + track.getCreateTime() );
            if (ServiceLocator.getInstance().getStorage().uploadTrackV2(track, points, new HttpCallback() {
                @Override
                public void onResponse(String key, String result) {
                    RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "sendXhTrack 轨迹上传完成，状态" + key);
                    // Only key "0" marks the upload done, both in memory and in the database; any
                    // other key leaves the state as it was.
                    if (key.equals("0")) {
                        uploadTrack.setUploadState(1);
                        database.updateCommitState(uploadTrack.getCreateTime(), uploadTrack.getUploadState());
                    }
                    refreshState();
                }

                @Override
                public void onActionResponse(String result) throws IOException {

                }

                @Override
                public void onFailure(String error) {
                    RunLogger.log(TimeStamper.getInstance().formatTimestamp()+"sendXhTrack 轨迹上传失败，服务器返回：" + error );
                    // 刷新UI
                    refreshState();
                }
            }) < 0) {
                refreshState();
            }
        }
    }
}
