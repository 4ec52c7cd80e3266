// Stand-in for androidx.core.view.GravityCompat (AndroidX Core library): the framework's
// relative gravity constants.
package androidx.core.view;

import android.view.Gravity;

public class GravityCompat {
    public static final int START = Gravity.START;
}
