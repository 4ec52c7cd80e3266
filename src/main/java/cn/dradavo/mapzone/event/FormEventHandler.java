package cn.dradavo.mapzone.event;

import android.content.Context;

import com.draderio.core.data.table.CheckErrorRecord;

/**
 * A layer's own handling of its form events, cached by the application under the layer id
 * (MapzoneApplication.getCachedLayer). Each method returns true when it changed the record, so that
 * the form reloads its values.
 */
public interface FormEventHandler {
    boolean onFieldChanged(Context context, String fieldName, String value, CheckErrorRecord record, FormCallback callback);

    /** true stops the change. */
    boolean onFieldChanging(Context context, String fieldName, String value, CheckErrorRecord record, FormCallback callback);

    boolean onAction(Context context, String fieldName, String action, CheckErrorRecord record, FormCallback callback);

    /** true when the handler takes the action over. */
    boolean beforeAction(Context context, String fieldName, String action, CheckErrorRecord record, FormCallback callback);
}
