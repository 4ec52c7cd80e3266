/*
 * Process-wide map from a string id to a LocationCallback, held by a singleton that is created
 * eagerly. register stores callbacks, and getCallbacks exposes the live map.
 */
package main.com.mapzone_utils_camera.location;

import java.util.HashMap;

/**
 * 回调注册
 */
public class CallbackRegistry {
    private static CallbackRegistry INSTANCE = new CallbackRegistry();

    public static CallbackRegistry getInstance() {
        return INSTANCE;
    }

    private HashMap<String, LocationCallback> callbacks;

    private CallbackRegistry() {
        callbacks = new HashMap<>();
    }


    public HashMap<String, LocationCallback> getCallbacks() {
        // Returns the map itself, not a copy, so changes made by callers affect the registry.
        return callbacks;
    }

    public void register(String id, LocationCallback callback) {
        // Null callbacks are ignored, and a repeated id replaces the earlier callback.
        if (callback == null) return;
        callbacks.put(id, callback);
    }
}
