package cn.dradavo.mapzone.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Where the forms of the open project were loaded from, and their names, kept in the settings so
 * that they outlive the import.
 */
public class FormPathStore {
    private static FormPathStore instance;
    private final SharedPreferences preferences;

    private FormPathStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("FORM_PATH", Context.MODE_PRIVATE);
    }

    public static synchronized FormPathStore getInstance(Context context) {
        if (instance == null) {
            instance = new FormPathStore(context);
        }
        return instance;
    }

    public void setFormPath(String path, String[] formNames) {
        preferences.edit().putString("path", path).putString("names", TextUtils.join("\n", formNames)).apply();
    }
}
