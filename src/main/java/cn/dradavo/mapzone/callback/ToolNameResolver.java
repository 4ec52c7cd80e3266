/*
 * Maps a tool name to another name and applies a record-based tool with a confirm flag.
 */
package cn.dradavo.mapzone.callback;

import com.draderio.core.data.table.CheckErrorRecord;

public interface ToolNameResolver {
    String resolveName(String toolName);
    boolean applyTool(CheckErrorRecord tool, boolean confirm);
}
