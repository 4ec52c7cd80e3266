package com.zallabex.zmnmodule.eventmap;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.calvira.dradavo.common.NumberParser;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.manager.session.TrackManager;
import com.zallabex.zmnmodule.utils.weight.UserInfoHelper;

import java.util.List;

import app.geometry.GeoPoint;
import app.track.TrackDataBase;
import app.track.TrackRecord;

/**
 * The map page opened from another screen (intent extra PAGE_FOR_MAP): a track, an event, the
 * way to an event, or the drawing of an event's shape. While it is shown the tab bar is hidden;
 * the source page is kept in MapPageStore so that the page comes back when the main page is
 * opened again.
 */
public class EventMapHelper {
    private XHMainActivity activity;
    private final FragmentTabHost tabHost;
    private final FrameLayout tabContent;
    private final FrameLayout centerContent;
    private final LinearLayout eventDetailLayout;
    private final ImageView startTrackImage;
    private boolean shown;
    private int tabContentVisibility = View.GONE;

    public EventMapHelper(XHMainActivity activity, FragmentTabHost tabHost, FrameLayout tabContent,
                          FrameLayout centerContent, LinearLayout eventDetailLayout, ImageView startTrackImage) {
        this.activity = activity;
        this.tabHost = tabHost;
        this.tabContent = tabContent;
        this.centerContent = centerContent;
        this.eventDetailLayout = eventDetailLayout;
        this.startTrackImage = startTrackImage;
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Shows the page the intent names. An unknown page type leaves the main page as it is.
     */
    public void showFromIntent(Intent intent, TextView titleView) {
        String pageType = intent.getStringExtra("PAGE_FOR_MAP");
        double[] target = null;
        if ("PAGE_FROM_TRACK".equals(pageType)) {
            titleView.setText("轨迹详情");
            target = firstPointOfTrack(intent.getStringExtra("TRACK_NAME"));
        } else if ("PAGE_FROM_BUSINESS".equals(pageType) || "PAGE_FROM_BUSINESS_NAVIGATION".equals(pageType)) {
            BusinessContentBean content = intent.getParcelableExtra("BUSINESS_CONTENT");
            titleView.setText("PAGE_FROM_BUSINESS".equals(pageType) ? "事件位置" : "事件导航");
            if (content != null && content.getGpsX() > 0 && content.getGpsY() > 0) {
                target = new double[]{content.getGpsX(), content.getGpsY()};
            }
            eventDetailLayout.setVisibility(View.VISIBLE);
        } else if ("PAGE_FROM_BUSINESS_EVENT_EDITOR".equals(pageType)) {
            titleView.setText("图形编辑");
            activity.setSketchTypeAndValue(intent.getStringExtra("EVENT_EDITOR_TYPE"), intent.getStringExtra("jsonData"));
        } else {
            return;
        }
        // Navigation pages are not restored: their source cleared the store before opening them.
        if (!"PAGE_FROM_BUSINESS_NAVIGATION".equals(pageType)) {
            MapPageStore.getInstance(activity).saveIntent(intent);
        }
        tabHost.setVisibility(View.GONE);
        if (!shown) {
            tabContentVisibility = tabContent.getVisibility();
        }
        tabContent.setVisibility(View.GONE);
        centerContent.setVisibility(View.VISIBLE);
        startTrackImage.setVisibility(View.GONE);
        if (target != null) {
            activity.getMapControl().centerOn(target[0], target[1]);
            activity.getMapControl().refreshMap();
        }
        shown = true;
    }

    /**
     * Back to the main page: the tabs and the content shown under them come back, and the source
     * page is forgotten.
     */
    public void hide(View functionTitle) {
        functionTitle.setVisibility(View.GONE);
        eventDetailLayout.setVisibility(View.GONE);
        tabHost.setVisibility(View.VISIBLE);
        tabContent.setVisibility(tabContentVisibility);
        centerContent.setVisibility(tabContentVisibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        startTrackImage.setVisibility(View.VISIBLE);
        MapPageStore.getInstance(activity).clear();
        shown = false;
    }

    /** The scale the map keeps when a patrol start centres it on the current position. */
    public double getMapScale() {
        return activity.getMapControl().getMapScale();
    }

    /**
     * The server's layer version (-1: not told) against the one of the map data on this device:
     * newer data is downloaded, after asking when the device already holds some.
     */
    public void checkLayerLimit(int remoteVersion) {
        if (remoteVersion < 0) {
            return;
        }
        XhUser user = UserSession.getInstance().getUser();
        int localVersion = user == null ? -1 : NumberParser.parseIntOr(user.getLayer_version(), -1);
        if (remoteVersion > localVersion) {
            UserInfoHelper.checkAndUpdateData(activity, localVersion >= 0, remoteVersion);
        }
    }

    public void release() {
        shown = false;
        activity = null;
    }

    private double[] firstPointOfTrack(String trackName) {
        TrackDataBase db = TrackManager.getInstance().getDatabase();
        XhUser user = UserSession.getInstance().getUser();
        if (db == null || user == null || TextUtils.isEmpty(trackName)) {
            return null;
        }
        for (TrackRecord track : db.getTracksByUser(user.getUser_phone_num())) {
            if (trackName.equals(track.getTrackName())) {
                List<GeoPoint> points = db.getTrackLatLngs(track.getTrackCreateTime());
                return points.isEmpty() ? null : new double[]{points.get(0).getX(), points.get(0).getY()};
            }
        }
        return null;
    }
}
