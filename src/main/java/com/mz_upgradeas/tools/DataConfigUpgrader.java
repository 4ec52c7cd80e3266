package com.mz_upgradeas.tools;

import com.calvira.dradavo.common.AppSettings;
import com.mz_upgradeas.upgrade.DataUpgrader;

import java.io.File;

/**
 * Applies a data configuration upgrade package to the current project.
 */
public class DataConfigUpgrader {
    /**
     * Unpacks zipPath under descPath's parent and applies it; the zip is deleted after a success
     * when deleteZip. Returns DataUpgrader's result.
     */
    public static int upgrade(String descPath, String zipPath, boolean deleteZip) {
        String configDir = projectDir();
        int result = new DataUpgrader().upgrade(zipPath, new File(descPath).getParent(), configDir,
                configDir + "/backup", null);
        if (result == 0 && deleteZip) {
            new File(zipPath).delete();
        }
        return result;
    }

    /** The folder of the project file, or the config folder when no project was opened yet. */
    public static String projectDir() {
        String xmlPath = AppSettings.getInstance().getXmlPath();
        return xmlPath.isEmpty() ? AppSettings.getInstance().getConfigDir() : new File(xmlPath).getParent();
    }
}
