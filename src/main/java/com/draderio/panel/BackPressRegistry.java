package com.draderio.panel;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.value.format.ValueFormat;
import com.lorvetec.common.dialog.DateSelectDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The panels open on the screen, the newest first to hear the back key. While unregistered the
 * screen handles back itself.
 */
public class BackPressRegistry {
    private static final List<BackPressHandler> handlers = new ArrayList<>();
    private static boolean enabled = true;

    public static synchronized void register(BackPressHandler handler) {
        handlers.remove(handler);
        handlers.add(handler);
    }

    /**
     * Removes a panel that has closed, so it no longer hears the back key.
     */
    public static synchronized void unregister(BackPressHandler handler) {
        handlers.remove(handler);
    }

    /**
     * Panels hear the back key again.
     */
    public static synchronized void register() {
        enabled = true;
    }

    /**
     * The screen handles the back key, not its panels.
     */
    public static synchronized void unregister() {
        enabled = false;
    }

    /**
     * @return the newest panel, or null when none is open or panels are unregistered
     */
    public static synchronized BackPressHandler getCurrentHandler() {
        if (!enabled || handlers.isEmpty()) {
            return null;
        }
        return handlers.get(handlers.size() - 1);
    }

    public static synchronized void clear() {
        handlers.clear();
        enabled = true;
    }

    public static void reset() {
        clear();
    }

    public static void release() {
        clear();
    }

    /**
     * Shows the date picker of a date, time or date-and-time field over the view's screen, titled
     * with the hint when there is one. The picked date goes to the listener in the field's stored
     * form (validate), and the picker's closing asks it with the last picked text (canClose).
     */
    public static void showPanel(TextView view, FieldInfo field, String value, final PanelListener listener, String hint) {
        ValueFormat format = field.getValueFormat();
        String pattern = format == ValueFormat.UniValueFormatDate ? "yyyy-MM-dd"
                : format == ValueFormat.UniValueFormatTime ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss";
        final SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        final String[] text = {value == null ? "" : value};
        DateSelectDialog dialog = new DateSelectDialog(view.getContext(), field.fieldName, 0);
        if (!TextUtils.isEmpty(hint)) {
            dialog.setTitleText(hint);
            dialog.setTitleVisibility(View.VISIBLE);
        }
        dialog.setListener(new DateSelectDialog.DateSelectListener() {
            @Override
            public boolean onDateSelected(String key, Date start, Date end) {
                return false;
            }

            @Override
            public boolean onDateConfirmed(String key, Date start, Date end) {
                text[0] = dateFormat.format(start);
                listener.validate(text[0], text[0]);
                return false;
            }
        });
        dialog.setOnDismissListener(d -> listener.canClose(null, text[0]));
        dialog.show();
    }
}
