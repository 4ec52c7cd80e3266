/*
 * Extends the layer shortcut menu with three toggles (GPS track line, nearby teammates, position
 * aggregation) and a map-data download row. Each toggle's state is a boolean in AppSettings. A
 * click flips the stored value, then a sync method reads it back, swaps the checkbox image, starts
 * or stops the matching task and refreshes the map. show4 must run before any click or sync, since
 * it looks up the views inside contentView and fills the checkbox fields. Row visibility comes
 * from StatusFlags, and the aggregation row is finally shown only for user role "2".
 */
package com.zallabex.zmnmodule.utils.weight;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzone.view.ShortcutLayerMenu;

import com.calvira.dradavo.common.AppSettings;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.sos.StatusFlags;
import com.zallabex.zmnmodule.track.MapDataDownloader;
import com.zallabex.zmnmodule.track.TeamLocationRefresher;
import com.zallabex.zmnmodule.track.TeammateNearbyTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class ShortcutToolbar extends ShortcutLayerMenu implements View.OnClickListener {

    private ImageView teammateCheckBox;

    //轨迹LL
    private LinearLayout trackingLayout;
    private LinearLayout teammateLayout;
    private ImageView trackingCheckBox;
    /**
     * Expected size in bytes of the copied config. openCreateLayer treats an existing file within
     * 10 bytes of this as already written.
     */
    private int spatialRefFileSize = 0x84000;
    //位置聚合和散点显示
    private LinearLayout positionAggregationLayout;
    private ImageView positionAggregationCheckBox;

    public ShortcutToolbar(BaseMainActivity activity, MapControl drawMapView) {
        super(activity, drawMapView);
    }

    /**
     * 创建坐标系配置文件
     */
    private void openCreateLayer() {
        // Returns when no path is configured. An existing file within 10 bytes of
        // spatialRefFileSize is kept; one 11 or more bytes off is deleted and rewritten.
        String fileName = AppSettings.getInstance().getSpatialReferenceFile();
        if (TextUtils.isEmpty(fileName) || fileName == null) {
            return;
        }
        File xyFile = new File(fileName);
        if (xyFile.exists()) {
            long size = xyFile.length();
            if (Math.abs(size - spatialRefFileSize) <= 10) {
                return;
            }
            xyFile.delete();
        }

        try {
            xyFile.createNewFile();
            int readLength = 0;
            byte buffer[] = new byte[1024];
            BufferedInputStream inputFile = new BufferedInputStream(activity.getAssets().open("spatialreference.cfg"));
            // Opened with append false, so the asset replaces any content rather than adding to
            // it.
            FileOutputStream fileOut = new FileOutputStream(xyFile, false);
            // Copies the asset in 1024-byte chunks, writing only the bytes each read returned.
            while ((readLength = inputFile.read(buffer, 0, buffer.length)) != -1) {
                fileOut.write(buffer, 0, readLength);
            }
            fileOut.close();
            inputFile.close();

        } catch (IOException e) {
            // I/O errors are only printed, and the click that called this goes on to the download
            // regardless.
            e.printStackTrace();
        }
    }

    private void loadLocalImages() {
        // The track-line flag defaults to true here, unlike the teammate and aggregation flags,
        // which default to false.
        boolean hasLoadedMap = AppSettings.getInstance().getBoolean("IS_VISIBLE_GPS_TRACKING_LINE", true);
        if (hasLoadedMap) {
            trackingCheckBox.setImageResource(R.drawable.xh_checkbox_checked);
        } else {
            trackingCheckBox.setImageResource(R.drawable.xh_checkbox_normal);
        }
        // XHMainActivity redraws through its own refreshTrackLine; other activities get the flag
        // pushed into MapControl and a refresh.
        if (activity instanceof XHMainActivity) {
            XHMainActivity mainActivity = (XHMainActivity) activity;
            mainActivity.refreshTrackLine();
        } else {
            activity.getMapControl().setTrackStatus(hasLoadedMap);
            activity.getMapControl().refresh();
        }
    }

    private void syncTeammateState() {
        // Mirrors the stored flag into the checkbox image and starts or stops TeammateNearbyTask
        // to match, so calling it repeatedly just reapplies the current state.
        boolean hasLoadedMap = AppSettings.getInstance().getBoolean("IS_VISIBLE_MY_TEAMMATE", false);
        if (hasLoadedMap) {
            teammateCheckBox.setImageResource(R.drawable.xh_checkbox_checked);
        } else {
            teammateCheckBox.setImageResource(R.drawable.xh_checkbox_normal);
        }
        if (hasLoadedMap){
            TeammateNearbyTask.getInstance(activity).start();
        }else {
            TeammateNearbyTask.getInstance(activity).stop();
        }
        activity.getMapControl().refresh();
    }

    /**
     * 刷新散点聚合和散点显示
     */
    private void refreshPositionAggregationState() {
        // Same pattern as the teammate sync, but it schedules or stops TeamLocationRefresher.
        boolean isVisible = AppSettings.getInstance().getBoolean("IS_VISIBLE_PERSON_POS_AGGREGATION_DISTRIBUTE", false);
        if (isVisible) {
            positionAggregationCheckBox.setImageResource(R.drawable.xh_checkbox_checked);
        } else {
            positionAggregationCheckBox.setImageResource(R.drawable.xh_checkbox_normal);
        }
        if (isVisible) {
            TeamLocationRefresher.getInstance(activity).scheduleRefresh();
        } else {
            TeamLocationRefresher.getInstance(activity).stop();
        }
        activity.getMapControl().refresh();
    }

    @Override
    public void show4() {
        super.show4();
        // contentView is built by the base show4; when it is null, no rows are looked up or wired.
        if (contentView != null) {
            //轨迹
            trackingLayout = contentView.findViewById(R.id.shortcut_tracking_ll);
            trackingCheckBox = contentView.findViewById(R.id.im_tracking_tool_box);

            // For each of the three StatusFlags fields, only the value 2 hides the row; 0, 1 and
            // any other value show it.
            int country = StatusFlags.state;
            if (country == 0) {
                trackingLayout.setVisibility(View.VISIBLE);
            } else if (country == 1) {
                trackingLayout.setVisibility(View.VISIBLE);
            } else if (country == 2) {
                trackingLayout.setVisibility(View.GONE);
            }else{
                trackingLayout.setVisibility(View.VISIBLE);
            }
            teammateLayout = contentView.findViewById(R.id.shortcut_my_teammate_ll);
            teammateCheckBox = contentView.findViewById(R.id.im_my_teammate_tool_box);

            int country2 = StatusFlags.count;
            if (country2 == 0) {
                teammateLayout.setVisibility(View.VISIBLE);
            } else if (country2 == 1) {
                teammateLayout.setVisibility(View.VISIBLE);
            } else if (country2 == 2) {
                teammateLayout.setVisibility(View.GONE);
            }else{
                teammateLayout.setVisibility(View.VISIBLE);
            }
            //位置聚合和散点显示
            positionAggregationLayout = contentView.findViewById(R.id.shortcut_position_aggregation_ll);
            positionAggregationCheckBox = contentView.findViewById(R.id.im_position_aggregation);
            int country3 = StatusFlags.code;
            if (country3 == 0) {
                positionAggregationLayout.setVisibility(View.VISIBLE);
            } else if (country3 == 1) {
                positionAggregationLayout.setVisibility(View.VISIBLE);
            } else if (country3 == 2) {
                positionAggregationLayout.setVisibility(View.GONE);
            }else{
                positionAggregationLayout.setVisibility(View.VISIBLE);
            }
            // Only these two rows get a listener here. The aggregation row gets one only for role
            // "2", and the create-layer row gets one further down.
            trackingLayout.setOnClickListener(this);
            teammateLayout.setOnClickListener(this);

            // Both syncs run on every show, so the teammate task is started or stopped each time
            // the menu opens.
            loadLocalImages();
            syncTeammateState();

            XhUser user = UserSession.getInstance().getUser();
            // With no user the role falls back to "1", which hides the aggregation row. This role
            // check overrides the StatusFlags.code visibility chosen above.
            String role = user == null ? "1" : user.getUser_role();
            if (!TextUtils.isEmpty(role) && role.equalsIgnoreCase("2")) {
                positionAggregationLayout.setVisibility(View.VISIBLE);
                positionAggregationLayout.setOnClickListener(this);
                refreshPositionAggregationState();
            } else {
                positionAggregationLayout.setVisibility(View.GONE);
            }
            LinearLayout create_layer_ll = contentView.findViewById(R.id.shortcut_create_layer_ll);
            create_layer_ll.setVisibility(View.VISIBLE);
            create_layer_ll.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Each toggle branch flips its stored flag first, then calls the matching sync method,
        // which reads the new value back.
        int id = v.getId();
        if (id == R.id.shortcut_tracking_ll || id == R.id.im_tracking_tool_box) {

            // GPS轨迹显示/隐藏
            boolean hasLoadedMap = AppSettings.getInstance().getBoolean("IS_VISIBLE_GPS_TRACKING_LINE");
            AppSettings.getInstance().setBoolean("IS_VISIBLE_GPS_TRACKING_LINE", !hasLoadedMap);
            loadLocalImages();

        } else if (id == R.id.shortcut_my_teammate_ll || id == R.id.im_my_teammate_tool_box) {
            boolean hasLoadedMap = AppSettings.getInstance().getBoolean("IS_VISIBLE_MY_TEAMMATE", false);
            AppSettings.getInstance().setBoolean("IS_VISIBLE_MY_TEAMMATE", !hasLoadedMap);
            syncTeammateState();
        } else if (id == R.id.shortcut_position_aggregation_ll || id == R.id.im_position_aggregation) {
            boolean isVisible = AppSettings.getInstance().getBoolean("IS_VISIBLE_PERSON_POS_AGGREGATION_DISTRIBUTE", false);
            AppSettings.getInstance().setBoolean("IS_VISIBLE_PERSON_POS_AGGREGATION_DISTRIBUTE", !isVisible);
            //刷新状态
            refreshPositionAggregationState();
        } else if (id == R.id.shortcut_create_layer_ll) {
            // Writes the coordinate config, then starts a map-data download for the current user's
            // org, zone code and phone against the server URL, and closes the menu. A logged-in
            // user is required, since its fields are read without a null check.
            openCreateLayer();
            XhUser user = UserSession.getInstance().getUser();
            String userId = user.getUser_id();
            String orgId = user.getOrg_id();
            String orgBh = user.getOrg_bh();
            String QXDM = user.getZqcode();

            // 服务地址
            String url = ServerConfig.getServerUrl();
            String userPhoneNum = user.getUser_phone_num();

            MapDataDownloader.getInstance().download(activity, orgId, userId, orgBh, QXDM, url, userPhoneNum);
            this.dismiss();
        }
    }

}
