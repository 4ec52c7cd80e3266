/*
 * Query callback that sets a shared one-element flag to true when a count(*) row is above zero, so
 * a loop of per-table queries can stop early.
 */
package cn.dradavo.mapzone.fragment;

import android.database.Cursor;

import com.draderio.mapzone.data.provider.CursorCallback;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;

class UnsentRecordCallback implements CursorCallback {
    final boolean[] hasUnuploaded;

    UnsentRecordCallback(boolean[] hasUnuploaded) {
        this.hasUnuploaded = hasUnuploaded;
    }

    @Override
    public void onCursor(Cursor c) {

    }

    @Override
    public void onRecordCursor(UniNativeDBCursor cursor) {
        if (cursor.isEmpty()) {
            return;
        }
        while (cursor.moveToNext()) {
            String count = cursor.getString(0);
            // The count is read as text and parsed; "0" leaves the flag unchanged.
            int numCount = Integer.parseInt(count);

            if (numCount > 0) {
                hasUnuploaded[0] = true;
            }

        }
    }
}
