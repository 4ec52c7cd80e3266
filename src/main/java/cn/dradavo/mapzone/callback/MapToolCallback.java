/*
 * Callback for map tool actions. It has two text validators returning a boolean, a run step taking
 * a check error record and table, and command dispatch with a record.
 */
package cn.dradavo.mapzone.callback;

import android.content.Context;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.TableInfo;

public interface MapToolCallback {

    boolean validateTriple(Context ctx, String first, String second, String third);

    boolean validateInput(Context ctx, String input, String fieldName);

    boolean runWithItems(Context ctx, String name, CheckErrorRecord record, TableInfo table);

    void dispatchCommand(String command, CheckErrorRecord ctx);
}
