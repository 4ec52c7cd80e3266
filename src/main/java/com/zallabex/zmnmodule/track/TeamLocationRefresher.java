/*
 * Shows teammates and cluster points for the visible map area. scheduleRefresh throttles requests
 * and posts run on the handler. run builds the extent string and a zoom level from the map scale,
 * then asks the requestor for positions. The reply comes back as a message to the same handler,
 * where handleResult rebuilds the marker overlay and wires marker taps to a TeammatePopup. stop
 * clears the overlay and drops any pending run.
 */
package com.zallabex.zmnmodule.track;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.common.RunLogger;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.sos.Constants;
import com.zallabex.zmnmodule.sos.TeammatePopup;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.utils.weight.NetworkUtils;

import app.map.overlay.MarkerOverlay;

import app.map.geometry.Envelope;
import app.geometry.crs.CoordinateSystem;
import app.map.geometry.srs.GeometryCursor;

import java.io.IOException;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 获取我的队员的位置并在地图上显示
 * 
 */
public class TeamLocationRefresher implements Runnable {

    /**
     * Created once without locking; the context passed on the first getInstance call is kept, and
     * later contexts are ignored.
     */
    private static TeamLocationRefresher instance;
    private Context context;
    private long lastRequestTime = 0;
    
    /**
     * Must stay in ascending order, because computeZoomScale returns the first entry larger than
     * twice the map scale.
     */
    private long[] zoomScales = {
            50,
            100, 
            500, 
            1000, 
            2500, 
            5000, 
            10000, 
            20000, 
            50000,
            100000, 
            200000, 
            500000,
            1000000,
            2000000,
            3000000,
            5000000,
            10000000, 
            20000000, 
            50000000,
            100000000, 
            200000000, 
            400000000
    };

    /**
     * 获取当前地图比例尺
     */
    private float computeZoomScale() {
        double zoomScale;
        // Example: map scale 3000 gives 6000, and the first larger entry is 10000, so 100 is
        // returned, which zoomLevelFor maps to 16.
        zoomScale = getMapControl().getMapScale() * 2.0;
        for (int i = 0; i < zoomScales.length; i++) {
            if (zoomScale < zoomScales[i]) {
                return (float) zoomScales[i] / 100;
            }
        }
        // Past the last entry, 0 is returned, which zoomLevelFor maps to level 19.
        return 0;
    }

    public void scheduleRefresh() {
        // Drops any pending run first, so a throttled call also cancels a refresh that was already
        // queued.
        handler.removeCallbacks(this);
        long currTime = System.currentTimeMillis();
        // Whole seconds since the last scheduled request, rounded down by integer division,
        // compared against Constants.debugMode.
        long s = (currTime - lastRequestTime) / 1000;
        if (s> Constants.debugMode){
            Log.i("地图平移结束", "请求队友信息");
            lastRequestTime = System.currentTimeMillis();
            // The request time is stamped when the run is posted, and the run fires one second
            // later.
            handler.postDelayed(this, 1000);
        }
        
    }

    public void stop() {
        getMapControl().getGeoMap().clearMarkerOverlay();
        // Removes a queued run as well, so no queued request starts after the overlay is cleared.
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Skips the request when NetworkUtils reports offline or not logged in, and below when no
        // user id is known.
        if (NetworkUtils.getInstance().isOfflineOrNotLogin(context)) {
            return;
        }

        XhUser user = UserSession.getInstance().getUser();

        String token = UserSession.getInstance().getToken();
        String userID = user == null ? "" : user.getUser_id();
        String org = user == null ? "" : user.getOrg_bh();
        if (TextUtils.isEmpty(userID)) {
            return;
        }

        Envelope envelope = getCurrentExtent();
        String coords = envelope.getMinX() + "," + envelope.getMinY() + "," + envelope.getMaxX() + "," + envelope.getMaxY();
        // Extent corners are sent as minX,minY,maxX,maxY in the default coordinate system from
        // getCurrentExtent.
        int zoom = zoomLevelFor(this.computeZoomScale());
        Log.i("zoom", coords + " ," + "zoom :  " + zoom);
        RunLogger.log("extent:  " + coords + " ," + "zoom :  " + zoom);
        // Both outcomes are forwarded to the handler as messages, with what 0 carrying the result
        // text and what 1 marking failure, so overlay work happens in handleMessage.
        ServiceLocator.getInstance().getRequestor().getHlyPosition(token, org, coords, zoom + "", new HttpCallback() {
            @Override
            public void onResponse(String status, String result) {
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "我的队员（聚合数据）获取成功：" + result);
                Message message = new Message();
                message.obj = result;
                message.what = 0;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(String e) {
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "我的队员（聚合数据）获取失败，服务器返回错误：" + e);
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }

            @Override
            public void onActionResponse(String status) throws IOException {
            }

        });
    }

    public static TeamLocationRefresher getInstance(Context context) {
        if (instance == null) {
            instance = new TeamLocationRefresher(context);
        }
        return instance;
    }

    private TeamLocationRefresher(Context context) {
        this.context = context;
    }

    /**
     * 1、加载队友与聚合点数据
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what 0 is processed; a failure message leaves the current markers as they are.
            switch (msg.what) {
                case 0: {
                    handleResult(msg);
                    break;
                }
                case 1: {
                    break;
                }
            }
        }
    };

    /**
     * 1.1、处理返回结果
     * 
     * @param msg
     */
    private void handleResult(Message msg) {
        String result = (String) msg.obj;
        Log.i("result", result);
        if (TextUtils.isEmpty(result)){
            return;
        }
        // Expects a JSON object whose data holds two arrays: aggregation entries with position and
        // num, and person entries with position, id, name and status.
        JSONObject json = (JSONObject)JSON.parseObject(result).get("data");

        JSONArray polymers = json.getJSONArray("aggregation");
        JSONArray locations = json.getJSONArray("person");

        // 聚合点与队友均为空时不处理
        if (polymers.size() == 0 && locations.size() == 0) {
            return;
        }

        // When both arrays are empty the method has already returned and the previous markers stay
        // on the map. Otherwise the overlay is initialised, fetched and fully cleared before it is
        // refilled.
        getMapControl().getGeoMap().initMarkerOverlay();
        MarkerOverlay overlay = getMapControl().getGeoMap().getMarkerOverlay();
        if (overlay == null){
            return;
        }
        overlay.clearMarkers();

        // 1、加入聚合点
        if (polymers.size() > 0) {
            for (int i = 0; i < polymers.size(); i++) {
                JSONObject polymer = (JSONObject) polymers.get(i);
                JSONArray coords = polymer.getJSONArray("position");
                String size = polymer.getString("num");
                double[] p = new double[2];
                p[0] = coords.getDoubleValue(0);
                p[1] = coords.getDoubleValue(1);
                // A cluster marker gets its coordinate pair from position and its label from num.
                overlay.addMarker(new MarkerOverlay.Marker(p, size));
            }
        }

        // 2、加入单个队友
        if (locations.size() > 0) {
            for (int i = 0; i < locations.size(); i++) {
                JSONObject location = (JSONObject) locations.get(i);
                JSONArray coords = location.getJSONArray("position");
                double[] p = new double[2];
                p[0] = coords.getDoubleValue(0);
                p[1] = coords.getDoubleValue(1);
                String teammateId = location.getString("id");
                String name = location.getString("name");
                String status = location.getString("status");

                // A teammate marker takes the id, name and status strings; position holds x then
                // y.
                overlay.addMarker(new MarkerOverlay.Marker(p, teammateId, name, status));
            }
        }

        // 3、监听用户选择事件
        overlay.setListener(new MarkerOverlay.SelectionListener() {
            @Override
            public void onSelect(List<MarkerOverlay.Marker> selected, int selectedIndex) {
                if (selected == null || selected.isEmpty()) {
                    return;
                }
                MarkerOverlay.Marker mark = selected.get(selectedIndex);
                // Only markers whose isIcon flag is set open a popup; other selections are
                // ignored.
                if (!mark.isIcon) {
                    return;
                }
                // The marker's iconPath value is passed to queryTeammate as the teammate id.
                String teammateId = mark.iconPath;
                TeammatePopup popup = new TeammatePopup(context);
                popup.queryTeammate(teammateId, false);
                popup.setRequesting(true);
            }
        });

        
        // Redraws the map so the refilled overlay and the new listener take effect.
        getMapControl().refresh();
    }

    /**
     * 1.2、计算地图范围
     * 
     * @return
     */
    public Envelope getCurrentExtent() {
        MapzoneApplication mainApp = MapzoneApplication.getInstance();
        MapControl mapControl = mainApp.getMapControl();
        Envelope extent = mapControl.getMapTransform().getExtent();
        CoordinateSystem sourceCoordSystem = extent.getCoordinateSystem();
        CoordinateSystem targetCoordSystem = CoordinateSystem.getDefault();
        // 是否需要转换坐标系
        if (sourceCoordSystem.getId() == targetCoordSystem.getId()) {
            // When the coordinate-system ids match, the map's extent is returned as is.
            return extent;
        }
        // 坐标系需要转换
        GeometryCursor transformer = CoordinateSystem.createTransform(sourceCoordSystem, targetCoordSystem);
        // Otherwise the lower-left and upper-right corners are transformed one at a time and
        // written back into the same extent object, which is then tagged with the default
        // coordinate system.
        double[] corner1 = { extent.getMinX(), extent.getMinY() }; // 左下
        transformer.transform(corner1);
        extent.setMinX(corner1[0]);
        extent.setMinY(corner1[1]);
        double[] corner2 = { extent.getMaxX(), extent.getMaxY() }; // 右上
        transformer.transform(corner2);
        extent.setMaxX(corner2[0]);
        extent.setMaxY(corner2[1]);
        // 设置为目标坐标系
        extent.setCoordinateSystem(targetCoordSystem);

        return extent;
    }

    /**
     * 1.2.1、计算缩放比例等级
     * 
     * @param zoomScale
     * @return
     */
    private int zoomLevelFor(double zoomScale) {
        // Larger scale values give smaller levels, and each bound is inclusive, so 100 gives 16
        // and 101 gives 15.
        if (zoomScale <= 10) {
            return 19;
        } else if (zoomScale <= 25) {
            return 18;
        } else if (zoomScale <= 50) {
            return 17;
        } else if (zoomScale <= 100) {
            return 16;
        } else if (zoomScale <= 200) {
            return 15;
        } else if (zoomScale <= 500) {
            return 14;
        } else if (zoomScale <= 1000) {
            return 13;
        } else if (zoomScale <= 2000) {
            return 12;
        } else if (zoomScale <= 5000) {
            return 11;
        } else if (zoomScale <= 10000) {
            return 10;
        } else if (zoomScale <= 20000) {
            return 9;
        } else if (zoomScale <= 30000) {
            return 8;
        } else if (zoomScale <= 50000) {
            return 7;
        } else if (zoomScale <= 100000) {
            return 6;
        } else if (zoomScale <= 200000) {
            return 5;
        } else if (zoomScale <= 500000) {
            return 4;
        } else if (zoomScale <= 1000000) {
            return 3;
        } else if (zoomScale > 1000000) {
            return 2;
        }
        // Reached only when zoomScale is NaN, since every other value meets one of the branches
        // above.
        return 20;
    }

    private MapControl getMapControl() {
        MapzoneApplication mainApp = MapzoneApplication.getInstance();
        return mainApp.getMapControl();
    }
}
