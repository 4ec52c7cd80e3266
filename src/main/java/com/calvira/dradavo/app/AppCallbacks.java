package com.calvira.dradavo.app;

import android.content.Context;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import com.calvira.dradavo.gps.RequestPool;

/**
 * What the Application offers the base screens: the stack of open screens, the back key, the
 * switch between foreground and background, the location pool and leaving the app.
 */
public interface AppCallbacks {

    void addToStack(Object object);

    void removeFromStack(Object object);

    void onAppSwitched();

    boolean onKeyBack(FragmentActivity activity, KeyEvent event);

    RequestPool getRequestPool();

    void exitApp(Context context);
}
