package cn.dradavo.mapzone.fragment.toolhandler;

/**
 * Holds the project's ToolHandler; without one the selection tool bar keeps its default rules.
 */
public class ToolHandlerManager {
    private static final ToolHandlerManager instance = new ToolHandlerManager();
    private ToolHandler handler;

    public static ToolHandlerManager getInstance() {
        return instance;
    }

    public ToolHandler getHandler() {
        return handler;
    }
}
