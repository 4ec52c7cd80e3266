package com.calvira.dradavo.mode;

/**
 * The attachment download setting of app_settings.conf: whether attachments may be downloaded,
 * from which service and folder, and the download mode.
 */
public class ModeConfig {
    private final boolean allowedDownload;
    private final String serviceAddress;
    private final String relativePath;
    private final int mode;

    public ModeConfig(boolean allowedDownload, String serviceAddress, String relativePath, int mode) {
        this.allowedDownload = allowedDownload;
        this.serviceAddress = serviceAddress;
        this.relativePath = relativePath;
        this.mode = mode;
    }

    public boolean isAllowedDownload() {
        return allowedDownload;
    }

    public String getServiceAddress() {
        return serviceAddress;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public int getMode() {
        return mode;
    }
}
