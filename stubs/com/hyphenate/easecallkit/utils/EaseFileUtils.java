// Stand-in for the call kit's (com.hyphenate.easecallkit) file helper: a file name in the app's files.
package com.hyphenate.easecallkit.utils;

import android.content.Context;

import java.io.File;

public class EaseFileUtils {
    public static String getModelFilePath(Context context, String name) {
        return new File(context.getFilesDir(), name).getPath();
    }
}
