package main.java.com.mz_map_adjunct;

/**
 * The attachment download setting of app_settings.conf: whether attachments missing on the device
 * may be downloaded, from which service and folder, and the download mode.
 */
public class AdjunctSetting {

    private final boolean allowedDownload;
    private String serviceAddress;
    private final String relativePath;
    private final int mode;

    public AdjunctSetting(boolean allowedDownload, String serviceAddress, String relativePath, int mode) {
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

    public void setServiceAddress(String serviceAddress) {
        this.serviceAddress = serviceAddress;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public int getMode() {
        return mode;
    }
}
