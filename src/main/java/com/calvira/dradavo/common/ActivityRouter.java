/*
 * Maps page IDs to activity classes in one eagerly created shared router. It starts the registered
 * activity for a given ID with startActivityForResult, passing the bundle as extras.
 */
package com.calvira.dradavo.common;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class ActivityRouter {
	public static ActivityRouter getInstance() {
		return instance;
	}

	private static ActivityRouter instance = new ActivityRouter();

	private HashMap<String, Class<?>> activities = new HashMap<>();

	private boolean routingDisabled = false;

	private ActivityRouter() {
	}

	public void init(Application application) {
	}

	public void startActivity(Activity origin, String activityLocation, Bundle bundle, int requestCode) {
		if (!routingDisabled) {
			// An ID never passed to registerActivity yields null, and the call then does nothing.
			Class<?> activity = getActivityClass(activityLocation);
			if (activity != null) {
				Intent intent = new Intent(origin, activity);
				intent.putExtras(bundle);
				origin.startActivityForResult(intent, requestCode);
			}
		}
	}

	public Class<?> getActivityClass(String activityLocation) {
		return activities.get(activityLocation);
	}

	public void registerActivity(String pageID, Class<?> clz) {
		// A second registration under the same ID replaces the earlier class.
		activities.put(pageID, clz);
	}

}
