// Stand-in for the map engine's preference keys.
package app.settings;

public class PreferenceKeys {
    /** Folder the user chose for photos. */
    /** Folder of the attachments (adjuncts). */
    public static final String ADJUNCT_PATH_KEY = "adjunct_path";
    public static final String KEY_CUSTOM_PHOTO_PATH = "custom_photo_path";
}
