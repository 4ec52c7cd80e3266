package com.mz_upgradeas.tools;

import com.calvira.dradavo.common.AppSettings;
import com.mz_upgradeas.upgrade.DataUpgrader;

import java.io.File;

/**
 * Applies a data configuration upgrade package to the current project (the folder of the
 * project file, or the config folder when no project was opened yet).
 */
public class DataConfigUpgrader {
    /**
     * Unpacks zipPath under descPath's parent and applies it; the zip is deleted after a success
     * when deleteZip. Returns DataUpgrader's result.
     */
    public static int upgrade(String descPath, String zipPath, boolean deleteZip) {
        AppSettings settings = AppSettings.getInstance();
        String xmlPath = settings.getXmlPath();
        String configDir = xmlPath.isEmpty() ? settings.getConfigDir() : new File(xmlPath).getParent();
        int result = new DataUpgrader().upgrade(zipPath, new File(descPath).getParent(), configDir,
                configDir + "/backup", null);
        if (result == 0 && deleteZip) {
            new File(zipPath).delete();
        }
        return result;
    }
}
