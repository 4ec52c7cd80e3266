package cn.dradavo.mapzone.wiget;

/**
 * An extra entry of the general settings list, one that a configuration adds
 * (APPConfiguration's extraPreferences).
 */
public class PreferenceItem {
}
