/*
 * Notified of a toggle, with a flag telling whether it finished.
 */
package cn.dradavo.mapzone.callback;

public interface ToggleListener {
    void onToggle(boolean finished);
}
