/*
 * Updates the map's status bar: battery and free storage as colored percentages, GPS signal level,
 * Bluetooth connection icon, patrol state and a coordinate line. It also opens the card screen or
 * the location-notice screen when their views are tapped. Every setter except updatePosition posts
 * its view changes with runOnUiThread, so they can be called from background threads. The
 * patrolning flag is cleared by setPatrolState, set from the GPS record by updatePosition, and
 * read by isPatrolling.
 */
package com.zallabex.zmnmodule.eventmap;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.CardExplainActivity;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.XhCardActivity;
import com.zallabex.zmnmodule.bluetooth2.GpsRecord;
import com.zallabex.zmnmodule.manager.session.TrackManager;
import com.zallabex.zmnmodule.sos.DegreeFormatter;

/**
 * 地图上状态面板的显示与控制。
 * 包含电池电量、剩余存储、GPS信号强度、蓝牙连接状态、巡护状态、坐标显示
 */
public class MapStatusPanel {

    private ImageView bluetoothStateIcon;
    private TextView signalText, electricText, memoryText, patrolStateText, connectStateText, gpsLocationText;
    private ImageView explainImage;
    private LinearLayout bluetoothLayout;
    private XHMainActivity activity;
    /**
     * True only after updatePosition saw the lowest status bit set.
     */
    boolean patrolning = false;

    public MapStatusPanel(XHMainActivity activity) {
        this.activity = activity;
        initViews();

    }

    /**
     * All views are looked up by id, so this needs the activity's layout to be set already.
     * clickListener is already non-null here because field initializers run before the constructor
     * body.
     */
    private void initViews() {

        bluetoothStateIcon = activity.findViewById(R.id.iv_bluetooth_state);
        signalText = activity.findViewById(R.id.tv_signal);
        electricText = activity.findViewById(R.id.tv_electric_quantity);
        memoryText = activity.findViewById(R.id.tv_memory);
        patrolStateText = activity.findViewById(R.id.tv_patrol_state);
        connectStateText = activity.findViewById(R.id.tv_connect_state);

        bluetoothLayout = activity.findViewById(R.id.ll_main_map_bluetooth);

        gpsLocationText = activity.findViewById(R.id.tv_location_gps);
        LinearLayout pause_layout = activity.findViewById(R.id.location_explain_layout);
        explainImage = activity.findViewById(R.id.location_explain_img);

        bluetoothLayout.setOnClickListener(clickListener);
        explainImage.setOnClickListener(clickListener);
    }

    // 电池电量
    public void setElectricQuantity(int count) {
        setLevelText(1, electricText, count);
    }

    /**
     * 信号强度
     *
     * @param strength Gps信号强度
     * @param count    显示在强度值斜线后的数值
     * @param isGPS    为false时显示为无信号
     */
    @SuppressLint("ResourceAsColor")
    public void setSignal(final int strength, final int count, final boolean isGPS) {

        activity.runOnUiThread(() -> {

            // Gray is the default and is kept for the no-GPS text.
            int color = activity.getResources().getColor(R.color.gray);
            if (isGPS) {

                String str;
                // Strength 0 is none (gray), 1 low (red), 2 to 4 medium (brown), and 5 or more, or
                // a negative value, strong (green); for example, strength 3 with count 12 shows
                // 信号:中(3/12) in brown.
                if (strength == 0) {
                    str = "无";
                    color = activity.getResources().getColor(R.color.gray);
                } else if (strength == 1) {
                    str = "低";
                    color = activity.getResources().getColor(R.color.red);
                } else if (strength == 2 || strength == 3 || strength == 4) {
                    str = "中";
                    color = activity.getResources().getColor(R.color.color_brown);
                } else {
                    str = "强";
                    color = activity.getResources().getColor(R.color.green);
                }
                signalText.setText("信号:" + str + "(" + strength + "/" + count + ")");
                signalText.setTextColor(color);

            } else {
                signalText.setText("信号:-/-");
                signalText.setTextColor(color);
            }

        });

    }

    // 内存
    public void setMemory(int count) {
        setLevelText(2, memoryText, count);
    }

    // 巡护状态显示
    public void setPatrolState(boolean isLocated) {
        activity.runOnUiThread(() -> {

            // Both states clear the patrol flag and hide the explain icon; a located state shows
            // the red label and the coordinate line, while the other hides the line.
            if (isLocated) {
                patrolStateText.setText("定位中");
                patrolning = false;
                patrolStateText.setTextColor(activity.getResources().getColor(R.color.red));
                explainImage.setVisibility(View.GONE);
                gpsLocationText.setVisibility(View.VISIBLE);
            } else {
                patrolStateText.setText("未开启巡护");
                patrolning = false;
                patrolStateText.setTextColor(activity.getResources().getColor(R.color.black));
                explainImage.setVisibility(View.GONE);
                gpsLocationText.setVisibility(View.GONE);
            }
        });
    }

    // 蓝牙连接状态
    public void setConnectState(int state, String deviceName) {

        activity.runOnUiThread(() -> {

            // State 1 means connected and hides the device name; any other value shows the
            // disconnected icon together with deviceName.
            if (state == 1) {
                bluetoothStateIcon.setBackgroundResource(R.drawable.ic_lianjie);
                connectStateText.setVisibility(View.GONE);
            } else {
                bluetoothStateIcon.setBackgroundResource(R.drawable.ic_weilianjie);
                connectStateText.setVisibility(View.VISIBLE);
                connectStateText.setText(deviceName);
            }
        });
    }

    @SuppressLint("ResourceAsColor")
    public void setLevelText(final int flag, final TextView textView, final int count) {
        activity.runOnUiThread(() -> {
            // 70 to 100 is green, 30 to 69 brown, and anything else, including values above 100 or
            // below 0, red; for example, 50 shows brown.
            if (count >= 70 && count <= 100) {
                textView.setTextColor(activity.getResources().getColor(R.color.green));
            } else if (count >= 30 && count <= 69) {
                textView.setTextColor(activity.getResources().getColor(R.color.color_brown));
            } else {
                textView.setTextColor(activity.getResources().getColor(R.color.red));
            }
            // Flag 1 labels the text as battery; any other flag labels it as remaining storage.
            if (flag == 1) {
                textView.setText("电量:" + count + "%");
            } else {
                textView.setText("剩余存储:" + count + "%");
            }
        });
    }

    // 更新经纬度显示
    public void updatePosition(GpsRecord gpsRecord) {

        // Runs only when the track interval is 1; otherwise the display is left unchanged. Unlike
        // the other setters, it changes views without runOnUiThread, so it must be called on the
        // UI thread.
        if (TrackManager.getInstance().getInterval() == 1) {

            // 取状态值二进制的最低位
            String headingBits = Integer.toBinaryString(gpsRecord.getHeading());

            // The last binary digit is the lowest bit; for example, heading 5 gives 101 and so 1,
            // which selects the patrolling branch. This also holds for negative values, whose
            // binary string has 32 digits.
            String resultHeading = headingBits.substring(headingBits.length() - 1);


            if (resultHeading.equals("1")) {
                gpsLocationText.setText("纬度:" + DegreeFormatter.toDms(gpsRecord.getLatitude()) + ",经度:"
                        + DegreeFormatter.toDms(gpsRecord.getLongitude()));
                patrolStateText.setText("正在巡护");
                patrolning = true;
                explainImage.setVisibility(View.GONE);
                patrolStateText.setTextColor(activity.getResources().getColor(R.color.black));
            } else {
                // Without the bit, the coordinates give way to 定位中... and the explain icon appears
                // so the user can open the location notice.
                gpsLocationText.setText("定位中...");
                patrolStateText.setText("定位中");
                patrolning = false;
                explainImage.setVisibility(View.VISIBLE);
                patrolStateText.setTextColor(activity.getResources().getColor(R.color.red));
            }
        }


    }

    public boolean isPatrolling() {
        return patrolning;
    }

    /**
     * Both ids are checked independently; the explain screen opens only while its icon is visible.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.ll_main_map_bluetooth) {
                Intent intent = new Intent(activity, XhCardActivity.class);
                activity.startActivity(intent);
            }

            if (view.getId() == R.id.location_explain_img) {
                if (explainImage.getVisibility() == View.VISIBLE) {
                    Intent intent = new Intent(activity, CardExplainActivity.class);
                    intent.putExtra("type", "location_notice");
                    activity.startActivity(intent);
                }
            }
        }


    };

}
