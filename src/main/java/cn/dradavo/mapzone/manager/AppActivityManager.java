package cn.dradavo.mapzone.manager;

import android.app.Activity;

import cn.dradavo.mapzone.application.MapzoneApplication;

/**
 * Closes the program's screens when it exits: every activity on the application's stack, and the
 * one that asks.
 */
public class AppActivityManager {
    private static final AppActivityManager INSTANCE = new AppActivityManager();

    public static AppActivityManager getInstance() {
        return INSTANCE;
    }

    public void finishAll(Activity current) {
        for (Object item : MapzoneApplication.getInstance().getActivityStack()) {
            if (item instanceof Activity) {
                ((Activity) item).finish();
            }
        }
        current.finish();
    }
}
