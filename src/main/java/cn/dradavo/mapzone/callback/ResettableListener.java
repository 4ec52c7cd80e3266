/*
 * Listener that can be reset and given a check error record to act on.
 */
package cn.dradavo.mapzone.callback;

import com.draderio.core.data.table.CheckErrorRecord;

public interface ResettableListener {
    void reset();

    void setCallback(CheckErrorRecord recordTile);
}
