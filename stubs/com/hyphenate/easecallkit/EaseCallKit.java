// Stand-in for the call kit (com.hyphenate.easecallkit): the call service is not rebuilt. It keeps
// the app's listener, settings and call screens; an incoming call (onIncomingCall, what the
// service would deliver) goes to the listener and opens the registered call screen.
package com.hyphenate.easecallkit;

import android.content.Context;
import android.content.Intent;

import com.hyphenate.easecallkit.base.EaseCallKitConfig;
import com.hyphenate.easecallkit.base.EaseCallKitListener;
import com.hyphenate.easecallkit.base.EaseCallType;

import org.json.JSONObject;

public class EaseCallKit {
    public enum EaseCallError {
        PROCESS_ERROR, RTC_ERROR, IM_ERROR
    }

    public static final String EXTRA_CALL_TYPE = "type", EXTRA_FROM = "username";
    private static final EaseCallKit instance = new EaseCallKit();
    private Context context;
    private EaseCallKitConfig config;
    private EaseCallKitListener listener;
    private Class<?> videoCallClass, multipleVideoClass;

    public static EaseCallKit getInstance() {
        return instance;
    }

    public boolean init(Context context, EaseCallKitConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
        return true;
    }

    public EaseCallKitConfig getCallKitConfig() {
        return config;
    }

    public void setCallKitListener(EaseCallKitListener listener) {
        this.listener = listener;
    }

    public void registerVideoCallClass(Class<?> videoCallClass) {
        this.videoCallClass = videoCallClass;
    }

    public void registerMultipleVideoClass(Class<?> multipleVideoClass) {
        this.multipleVideoClass = multipleVideoClass;
    }

    /** A call from fromUserId arrives: the listener hears it and the call screen opens. */
    public void onIncomingCall(EaseCallType callType, String fromUserId, JSONObject ext) {
        if (context == null) return;
        if (listener != null) listener.onReceivedCall(callType, fromUserId, ext);
        Class<?> screen = callType == EaseCallType.CONFERENCE_CALL ? multipleVideoClass : videoCallClass;
        if (screen == null) return;
        Intent intent = new Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_CALL_TYPE, callType.ordinal()).putExtra(EXTRA_FROM, fromUserId);
        context.startActivity(intent);
    }
}
