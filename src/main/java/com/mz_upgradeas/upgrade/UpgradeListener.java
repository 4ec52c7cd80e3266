package com.mz_upgradeas.upgrade;

/**
 * Told when a data configuration upgrade of a project has run; result is DataUpgrader's code.
 */
public interface UpgradeListener {
    void onUpgradeFinished(String zdbName, String zdbFolder, int result, int fromVersion);
}
