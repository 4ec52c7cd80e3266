// Stand-in for androidx.core.app.ActivityCompat (AndroidX Core library): runtime permission
// requests through the framework's Activity. Only the members the program calls.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
