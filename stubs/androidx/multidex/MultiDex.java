// Stand-in for androidx.multidex.MultiDex (AndroidX MultiDex library): on API 21 and above the
// platform loads every dex file itself, so installing has nothing to do.
package androidx.multidex;

import android.content.Context;

public class MultiDex {
    public static void install(Context context) {
    }
}
