package com.draderio.common.data.project;

import com.draderio.core.data.table.ConfigManager;

/**
 * Whether a project is open, as the shortcut menus ask it.
 */
public class ProjectManager {

    private static final ProjectManager instance = new ProjectManager();

    public static ProjectManager getInstance() {
        return instance;
    }

    public boolean hasOpenedProject() {
        return ConfigManager.getInstance().hasOpenProject();
    }
}
