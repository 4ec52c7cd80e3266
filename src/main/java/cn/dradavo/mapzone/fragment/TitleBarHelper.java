package cn.dradavo.mapzone.fragment;

import android.app.Activity;

import cn.dradavo.mapzone.application.MapzoneApplication;

/**
 * The title bar of the screen on top: a page shown inside a screen names itself there. Level 0 is
 * the screen's own title; a page shown inside it (level 1 and deeper) replaces it while it shows.
 */
public class TitleBarHelper {
    public static final TitleBarHelper titleBar = new TitleBarHelper();

    public void setTitle(int level, String title) {
        Activity activity = MapzoneApplication.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }
}
