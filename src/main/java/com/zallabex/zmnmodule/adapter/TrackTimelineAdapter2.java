/*
 * Backs an expandable list of the logged-in user's tracks, grouped by the date part of each
 * track's start time, with groups in the order they are first seen. The constructor calls
 * loadTracks, which fills the parallel groupNames list and groupedTracks map; every group and
 * child lookup goes from a position to a name and then to a list. Each child row keeps a
 * ChildHolder that binds one TrackRecord, fills its texts and decides whether the row offers a
 * patrol-card sync or an upload. A sync installs a record listener on the card model and then
 * starts the transfer. The listener stores the points that fall inside the track's time window,
 * marks the track synced and then starts the upload, whose callbacks redraw the buttons.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.zallabex.zmnmodule.drawable.DateUtils;
import com.zallabex.zmnmodule.track.HttpCallback;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.track.TrackUploader2;
import com.zallabex.zmnmodule.utils.weight.NetworkUtils;

import app.track.TrackDataBase;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.TrackRecord;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 轨迹时间记录列表数据
 */
public class TrackTimelineAdapter2 extends BaseExpandableListAdapter {
    private LayoutInflater inflater = null;


    /**
     * Group keys in display order; the group position passed in by the list is an index into this
     * list, and each key has a list in groupedTracks.
     */
    private List<String> groupNames = new ArrayList<String>();

    /**
     * Tracks for each date key; loadTracks adds a key here in the same step that adds it to
     * groupNames.
     */
    private LinkedHashMap<String, List<TrackRecord>> groupedTracks = new LinkedHashMap<String, List<TrackRecord>>();
    /**
     * Package-private so SyncRetryListener can use it; the sync code casts it to
     * XhListTrackActivity.
     */
    Context context;
    ProgressBar progressBar;
    /**
     * Matches the fourteen-digit year-to-second form of a track's create and end time when card
     * records are filtered.
     */
    private DateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    List<TrackRecord> tracks=new ArrayList<>();
    /**
     * Loads tracks at once, so the group and child counts are ready before the list first asks for
     * them.
     */
    public TrackTimelineAdapter2(Context context, ProgressBar progressBar) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.progressBar = progressBar;
        loadTracks();
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder = null;
        // A recycled row keeps its holder in the view tag, so the holder's track is replaced by
        // bindView on every call.
        if (convertView == null) {
            holder = new ChildHolder();
            convertView = inflater.inflate(R.layout.a_timeline_child_status_cd_item, null);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        // Inflating with a null parent gives the row no layout params, so full width and wrapped
        // height are set here.
        ViewGroup.LayoutParams jj = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        convertView.setLayoutParams(jj);
        holder.bindView(convertView, groupPosition, childPosition);
        return convertView;
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // Every name in groupNames has a list in the map, so this only fails for a position
        // outside the group range.
        return groupedTracks.get(groupNames.get(groupPosition)).size();
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroup(int)
     */
    @SuppressWarnings("unchecked")
    @Override	
    public List<TrackRecord> getGroup(int groupPosition) {
        return groupedTracks.get(groupNames.get(groupPosition));
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroupCount()
     */
    @Override
    public int getGroupCount() {
        return groupNames.size();
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroupId(int)
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The group holder is not kept as a tag, so the title view is looked up again on every
        // call.
        final GroupHolder holder = new GroupHolder();
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.a_time_line_group_status_cd_item, null);
        }
        holder.title = (TextView) view.findViewById(R.id.one_status_name);
        holder.title.setText(groupNames.get(groupPosition));
        return view;
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#hasStableIds()
     */
    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which move when the data changes.
        return false;
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
     */
    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        // Row clicks go to the listeners that bindView sets on the row's own layouts, not to the
        // list's child selection.
        return false;
    }

    /* (non-Javadoc)
     * @see android.widget.BaseExpandableListAdapter#getChild(int, int)
     */
    @Override
    public TrackRecord getChild(int groupPosition, int childPosition) {
        return groupedTracks.get(groupNames.get(groupPosition)).get(childPosition);
    }

    /* (non-Javadoc)
     * @see android.widget.BaseExpandableListAdapter#getChildId(int, int)
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * 父项
     */
    private class GroupHolder {
        TextView title;
    }

    /**
     * 子项视图
     */
    class ChildHolder implements View.OnClickListener {
        /**
         * Set in bindView from the group and child position; the sync listener reads this field
         * when its records arrive.
         */
        TrackRecord track;

        private TextView kilometreText;
        private TextView timeText;
        private TextView timeDetailText;
        private TextView validKilometreText;
        private TextView validTimeText;
        private ImageView commitImage;
        private RelativeLayout allLayout;
        private RelativeLayout commitLayout;

        public ImageView syncImage;

        // True while bindView runs, so the list is not told to rebind from inside a bind.
        private boolean binding;

        /**
         * Created only in getChildView, and stored in the row's tag there.
         */
        private ChildHolder() {
        }

        private void syncTrack()
        {
            // A setting pattern of 0 blocks sync; the message asks the user to switch to card mode
            // first.
            if (com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getTrackSettingPattern() == 0) {
                DialogHelper.showMessage(context, "请切换至巡护卡模式再进行同步!");
                RunLogger.log("请切换至巡护卡模式再进行同步" + track.getCardBarcode());
                return;
            }

            // A track pattern of 1 blocks sync while a patrol is in progress, as the message says.
            if (com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getTrackPattern() == 1) {
                DialogHelper.showMessage(context, "正在巡护中，无法进行同步操作!");
                RunLogger.log("正在巡护中，无法进行同步操作" + track.getCardBarcode());
                return;
            }


            // Sync needs the card flow started; otherwise the user gets the track's card barcode
            // and a hint to check the connection.
            if(CardBindingState.getInstance().isFlowStarted()){
                // The connected card's Bluetooth MAC must equal the track's card barcode, so only
                // the card that recorded the track can sync it.
                if(!CardBindingState.getInstance().getBluetoothMac(context).equals(track.getCardBarcode())){
                    DialogHelper.showMessage(context, "不是记录该轨迹的巡护卡，轨迹对应巡护卡条形码是：" + track.getCardBarcode());
                    RunLogger.log("不是记录该轨迹的巡护卡，轨迹对应巡护卡条形码是："+track.getCardBarcode());
                    return;
                }else{
                    // The listener is set before the transfer starts, so records from this
                    // transfer reach it.
                    PatrolCardModel.getInstance().setRecordListener(new RecordListener() {
                        @Override
                        public void onRecordsLoaded(List<GpsRecord> records, boolean complete) {
                            super.onRecordsLoaded(records, complete);
                            // An incomplete load is shown on the UI thread as a dialog whose
                            // confirm button calls SyncRetryListener for this holder.
                            if (!complete) {
                                ((XhListTrackActivity)context).runOnUiThread(() -> {
                                    ((XhListTrackActivity)context).hideProgress();
                                    DialogHelper.showMessageWithButtons(
                                            context,
                                            "提示",
                                            "轨迹同步出现异常，建议重新尝试",
                                            "取消",
                                            "重新同步",
                                            new SyncRetryListener(TrackTimelineAdapter2.this, ChildHolder.this)
                                    );
                                });
                            } else {

                                // Old points stored under the track's create time are deleted
                                // first, so the import replaces them rather than adding to them.
                                com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getDatabase().deleteTrackPoints(track.getCreateTime());

                                for (GpsRecord gpsPoint : records) {
                                        try {
                                            // A record is kept only if its timestamp lies within
                                            // the track's create and end time, both inclusive. For
                                            // a track from 10:00:00 to 10:30:00, a record at
                                            // 10:15:00 is kept and one at 10:31:00 is dropped. A
                                            // parse error skips only that record.
                                            Long starttime =timeFormat.parse(track.getCreateTime()).getTime();
                                            Long endtime =timeFormat.parse(track.getEndTime()).getTime();
                                            if((gpsPoint.getTimestamp()>=starttime)&&(gpsPoint.getTimestamp()<=endtime)){
                                                //轨迹点保存到数据库
                                                Location location = new Location("PatrolCards");
                                                location.setLatitude(gpsPoint.getLatitude());
                                                location.setLongitude(gpsPoint.getLongitude());
                                                location.setTime(gpsPoint.getTimestamp());
                                                // The int cast drops the fraction of the speed, so
                                                // 3.7 is stored as 3.0.
                                                location.setSpeed((int) gpsPoint.getSpeed());
                                                location.setAltitude(gpsPoint.getAltitude());
                                                location.setBearing(gpsPoint.getAccuracy());
                                                location.setAccuracy(100F);
                                                addTrackPoint(location);
                                            }
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                }
                                TrackManager.getInstance().instance=null;

                                // The synced mark is written to the database and set in memory, so
                                // refreshButtons and onClick see the new state at once.
                                com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getDatabase().markTrackSynced(track.getCreateTime());
                                track.setCommitState(1);
                                ((XhListTrackActivity)context).runOnUiThread(() -> {
                                    ((XhListTrackActivity)context). hideProgress();
                                    TrackTimelineAdapter2.this.notifyDataSetChanged();
                                    markUploading();
                                });
                            }
                        }
                    });
                    ((XhListTrackActivity)context).showProgress("正在同步轨迹，请不要关闭巡护卡");

                    // A false result means the transfer did not finish; the progress is hidden and
                    // the user is asked to check the card.
                    boolean complete=PatrolCardModel.getInstance().showProgress(this.track.getDeviceId(),progressBar);
                    if(!complete){
                        ((XhListTrackActivity)context). hideProgress();
                        DialogHelper.showMessage(context, "同步失败，确认巡护卡连接后重试");
                        RunLogger.log("同步失败，确认巡护卡是否连接!"+this.track.getTrackName());
                    }
                }
            }else{
                DialogHelper.showMessage(context, "同步失败，确认巡护卡是否连接，轨迹对应巡护卡条形码是：" + track.getCardBarcode());
                RunLogger.log("同步失败，确认巡护卡是否连接，轨迹对应巡护卡条形码是："+track.getCardBarcode());
            }

        }
        /**
         * 刷新同步与上传按钮状态
         */
        private void refreshButtons(){
            // The active track hides both buttons. Otherwise a finished track (status 1) with an
            // uploaded count of 0 shows the sync icon and hides the commit icon; other tracks show
            // the commit icon.
            if(isTrackBeingPatrolled(track.getTrackName())){
                commitImage.setVisibility(View.INVISIBLE);
                syncImage.setVisibility(View.INVISIBLE);
            }else{
                commitImage.setVisibility(View.VISIBLE);
                if(!isTrackBeingPatrolled(track.getTrackName())&&track.getTrackStatus()==1&&track.getUploadedCount()==0){
                    syncImage.setVisibility(View.VISIBLE);
                    commitImage.setVisibility(View.INVISIBLE);
                    commitImage.setEnabled(false);
                    syncImage.setEnabled(false);
                }else{
                    syncImage.setVisibility(View.INVISIBLE);
                    commitImage.setVisibility(View.VISIBLE);
                    commitImage.setEnabled(false);
                    syncImage.setEnabled(false);
                }
                // Commit state 1 or an uploaded count of 0 shows the commit icon, state 0 shows
                // the uploading icon, and only state -1 leaves the icon enabled.
                if (track.getCommitState() == 1||track
                    .getUploadedCount() == 0) {
                    commitImage.setImageResource(R.drawable.ic_commit_data);
                    commitImage.setEnabled(false);
                } else if (track.getCommitState() == 0) {
                    commitImage.setImageResource(R.drawable.time_line_ico_uploadeding);
                    commitImage.setEnabled(false);
                } else if (track.getCommitState() == -1) {
                    commitImage.setImageResource(R.drawable.time_line_ico_not_upload);
                    commitImage.setEnabled(true);
                }
            }
            // Upload callbacks call this outside bindView, so they rebind every visible row
            // through notifyDataSetChanged.
            if (!binding) {
                TrackTimelineAdapter2.this.notifyDataSetChanged();
            }
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_commit_data) {
                // Uses the same test as refreshButtons, so the tap matches the icon shown: sync
                // for a finished track with no uploads, otherwise an upload unless commit state is
                // 1.
                if(!isTrackBeingPatrolled(track.getTrackName())&&track.getTrackStatus()==1&&track.getUploadedCount()==0){
                    syncTrack();
                }else if(track.getCommitState() != 1){
                    markUploading();
                }
            } else if (view.getId() == R.id.rl_all_bg) {
                if (isTrackBeingPatrolled(track.getTrackName())) {
                    DialogHelper.showDefaultTitleMessage(context, "您选择的轨迹正在巡护!");
                    return;
                }

                // A distance of 0 means the track has no points to draw on the map.
                if (track.getDistance() == 0) {
                    DialogHelper.showDefaultTitleMessage(context, "当前轨迹没有轨迹点，无法显示!");
                    return;
                }

                // The "group_child" tag set in bindView is passed on as the selected position.
                final String position = (String) allLayout.getTag();
                Intent intent = new Intent();
                intent.setAction("LOCATION_TRACK");
                intent.setClass(context, XHMainActivity.class);
                final Bundle bundle = new Bundle();
                bundle.putString("PAGE_FOR_MAP", "PAGE_FROM_TRACK");
                bundle.putString("TRACK_NAME", track.getTrackName());
                bundle.putString("EVENT_SELECT_POS", position);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        }

        /**
         * 标识上传轨迹
         */
        private void markUploading(){
            // A true result from the network check stops here, before the icon changes.
            if (NetworkUtils.getInstance().checkNetworkWithPrompt(context)) {
                return;
            }
            // The uploading icon is shown and disabled before the upload starts; the callbacks
            // redraw it from the track's state.
            commitImage.setImageResource(R.drawable.time_line_ico_uploadeding);
            commitImage.setEnabled(false);
            uploadTrack();
        }

        /**
         * 绑定数据
         *
         * @param view 子项视图
         * @param groupPosition 分组位置
         * @param childPosition 子项位置
         */
        public void bindView(View view, int groupPosition, int childPosition) {
            // Stays true until the end of this method, so refreshButtons does not ask the list to
            // rebind while it is binding.
            binding = true;
            track= groupedTracks.get(groupNames.get(groupPosition)).get(childPosition);
            kilometreText = (TextView) view.findViewById(R.id.tv_all_kilometre);
            timeText = (TextView) view.findViewById(R.id.tv_all_time);
            timeDetailText = (TextView) view.findViewById(R.id.tv_all_time_detail);
            validKilometreText = (TextView) view.findViewById(R.id.tv_valed_kilometre_info);
            validTimeText = (TextView) view.findViewById(R.id.tv_valed_time_info);
            commitImage = (ImageView) view.findViewById(R.id.iv_commit_data);

            allLayout = (RelativeLayout) view.findViewById(R.id.rl_all_bg);
            commitLayout = (RelativeLayout) view.findViewById(R.id.rl_commit_data);

            // The position tag is read back in onClick when the map screen is opened.
            allLayout.setTag(groupPosition + "_" + childPosition);
            allLayout.setBackgroundResource(R.drawable.xh_item_layout_click);
            allLayout.setOnClickListener(this);
            commitLayout.setOnClickListener(this);

            syncImage=(ImageView)view.findViewById(R.id.time_line_item_sync);
            syncImage.setOnClickListener(this);
            refreshButtons();

            // longValue drops the fraction, so a distance of 1234.9 is formatted as 1234.
            BigDecimal distanceBig = new BigDecimal(track.getDistance());
            String distanceLocal = TrackUploader2.formatDistance(distanceBig.longValue());//格式化

             String durationLocal = TrackUploader2.formatDuration(track.getDuration());
            try {
                // 正在巡护的轨迹显示实时统计
                if (isTrackBeingPatrolled(track.getTrackName())) {

                    // For the active track, the duration is the seconds since its start; a track
                    // started 90 000 ms ago shows 90 s. The distance text comes from the live
                    // track manager.
                    long start_time = TrackUploader2.parseTimeMillis(track.getStartTime(), "yyyyMMddHHmmss");
                    long duration = (System.currentTimeMillis() - start_time) / 1000;
                    durationLocal = TrackUploader2.formatDuration(duration);
                    distanceLocal = TrackManager.getInstance().getDistanceText();
                }
                // The kilometre unit is removed, so "3.2 公里" is shown as "3.2".
                if(distanceLocal.contains("公里")){
                    String reg = "公里";
                    distanceLocal=distanceLocal.replace(reg, "").trim();
                }




                kilometreText.setText(distanceLocal);
                timeText.setText(durationLocal);


                // Both times must be longer than ten characters. substring(10) drops the
                // "yyyy-MM-dd" part of the formatted time, and trim removes the leading space,
                // giving "HH:mm:ss～HH:mm:ss".
                if (track.getStartTime().length() > 10 && track.getEndTime().length() > 10) {
                    long startTime = DateUtils.parseTime(track.getStartTime(), "yyyyMMddHHmmss");
                    long endTime = DateUtils.parseTime(track.getEndTime(), "yyyyMMddHHmmss");

                    String startTimeStr = DateUtils.formatTime(startTime, "yyyy-MM-dd HH:mm:ss");
                    String endTimeStr = DateUtils.formatTime(endTime, "yyyy-MM-dd HH:mm:ss");

                    timeDetailText.setText((startTimeStr.substring(10, startTimeStr.length())).trim() + "～" + (endTimeStr.substring(10, endTimeStr.length())).trim());
                }

                if (TextUtils.isEmpty(track.getValidDistance() + "") || track.getValidDistance() <= 0) {
                    validKilometreText.setText("0公里");
                } else {
                    // Metres are shown as kilometres with at most two decimals, so 1536 becomes
                    // "1.54公里"; zero or a negative value shows "0公里".
                    validKilometreText.setText(new DecimalFormat("#.##").format(track.getValidDistance() / 1000.0) + "公里");
                }

                // Only a string made of digits is formatted, so "90" is shown as a duration, while
                // "" or "1.5" shows "0秒".
                if (TextUtils.isEmpty(track.getValidTime()) || !isNumeric(track.getValidTime())) {
                    validTimeText.setText("0秒");
                } else {
                    validTimeText.setText(""+TrackUploader2.formatDuration(Long.parseLong(track.getValidTime())));
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            refreshButtons();
            binding = false;
        }




        /**
         * 判断是否正在巡护
         *
         * @param trackName
         * @return boolean true 正在巡护
         */
        private boolean isTrackBeingPatrolled(String trackName) {
            // A track with an empty name is never treated as the active patrol.
            if (TextUtils.isEmpty(trackName)) {
                return false;
            }

            // A track is active only when its name equals the current track's name and the session
            // interval is 1.
            return trackName.equals(TrackManager.getInstance().getCurrentTrackName()) &&
                    com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getInterval() == 1;
        }

        /**
         * 添加轨迹点到数据库
         */
        private void addTrackPoint(Location location) {
            // A null point is not stored. Otherwise the track's distance takes the point's
            // distance, and the point is saved under the track's create time.
            TrackPoint point = TrackManager.getInstance().addLocationPoint(location);
            if (point != null) {
                this.track.setDistance(point.getDistance());
                RunLogger.log("同步"+ track.getCreateTime() + "轨迹点"+point.getIndex());
                TrackManager.getInstance().saveTrackPointTo(point,track.getCreateTime());
            }
        }



        public void uploadTrack()
        {

            TrackDataBase database=com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getDatabase();
            if(database==null){
                return;
            }
            // Points are read by create time, which is the same key that the sync path writes
            // under.
            List<TrackPoint> points=database.getTrackPoints(track.getCreateTime());
            // The final local keeps the record being uploaded for the callbacks, even if this
            // holder is later bound to another row.
            final TrackRecord uploadTrack = track;
            RunLogger.log(TimeStamper.getInstance().formatTimestamp()+"点击上传轨迹 StartTime："+track.getStartTime()+"   EndTime："+track.getEndTime()+"    CreateTime:"+track.getCreateTime());


            int code=ServiceLocator.getInstance().getStorage().uploadTrack(track, points, new HttpCallback() {
                @Override
                public void onResponse(String code, String response) {
                    RunLogger.log( TimeStamper.getInstance().formatTimestamp() +"轨迹上传完成，状态"+code);

                    // Only code "0" sets the upload state and writes the commit state to the
                    // database; any other code just redraws the buttons.
                    switch (code){
                        case "0":
                            uploadTrack.setUploadState(1);
                            database.updateCommitState(uploadTrack.getCreateTime(),uploadTrack.getCommitState());
                            break;
                        default:
                            break;
                    }
                    refreshButtons();
                }
                @Override
                public void onFailure(String code) {
                    RunLogger.log( TimeStamper.getInstance().formatTimestamp() +"轨迹上传失败，服务器返回："+code);
                    refreshButtons();
                }
                @Override
                public void onActionResponse(String response) throws IOException {
                }
            });
          // A negative return redraws the buttons at once, replacing the uploading icon set in
          // markUploading.
          if(code<0){
              refreshButtons();
          }


        }


    }



    // 加载所有轨迹
    public void loadTracks() {
        // Tracks are fetched by the logged-in user's phone number; a null result leaves the list
        // with no groups.
        tracks=com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getDatabase().getTracksByUser(UserSession.getInstance().getUser().getUser_phone_num());
        if(tracks==null){
            return;
        }
        for(TrackRecord track:tracks){
            String str=track.getStartTime();
            // The part of the formatted start time before the first space is the group key, so
            // tracks from the same day share a group.
            String yearMonthDay=TrackUploader2.formatTrackTime(str);
            String[] yearAndMonth=yearMonthDay.split(" ");
            // The contains check keeps each key once in groupNames, while every track is added to
            // its key's list.
            if(!groupNames.contains(yearAndMonth[0])){
                groupNames.add(yearAndMonth[0]);
            }
            List<TrackRecord> allTracks=groupedTracks.get(yearAndMonth[0]);
            if(allTracks==null){
                allTracks=new ArrayList<TrackRecord>();
                allTracks.add(track);
                groupedTracks.put(yearAndMonth[0], allTracks);
            }
            else{
                allTracks.add(track);
            }
        }

    }


    /**
     * 判断字符串是否为纯数字
     */
    private boolean isNumeric(final String value) {
        // Accepts only one or more ASCII digits, with no sign or decimal point, so "120" passes
        // and "-5" or an empty string fails.
        if (TextUtils.isEmpty(value)) {
            return false;
        } else {
            if (value.matches("^\\d+$")) {
                return true;
            } else {
                return false;
            }
        }
    }
}
