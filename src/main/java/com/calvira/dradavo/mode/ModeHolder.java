package com.calvira.dradavo.mode;

/**
 * The working modes read from app_settings.conf at start: the download mode, the service address
 * and path of the district service, the district data versions and the GNSS auto-fix distance.
 * The embedded mode and the keeping of login data are off in this app.
 */
public class ModeHolder {
    private static final ModeHolder instance = new ModeHolder();

    private ModeConfig modeConfig;
    private float gnssAutoFixDistance;
    private String serviceIp;
    private String serviceId;
    private String servicePath;
    private int offlineDistrictVersion = 1;
    private int downloadDistrictVersion = 1;
    private boolean embeddedMode;
    private boolean enabled;
    private boolean storeLoginInfo;

    public static ModeHolder getInstance() {
        return instance;
    }

    public void setModeConfig(ModeConfig modeConfig) {
        this.modeConfig = modeConfig;
    }

    public ModeConfig getModeConfig() {
        return modeConfig;
    }

    /**
     * The download mode of the configuration, 0 while none was read.
     */
    public int getMode() {
        return modeConfig == null ? 0 : modeConfig.getMode();
    }

    public void setGnssAutoFixDistance(float gnssAutoFixDistance) {
        this.gnssAutoFixDistance = gnssAutoFixDistance;
    }

    public float getGnssAutoFixDistance() {
        return gnssAutoFixDistance;
    }

    public void setServiceIp(String serviceIp) {
        this.serviceIp = serviceIp;
    }

    public String getServiceIp() {
        return serviceIp;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServicePath(String servicePath) {
        this.servicePath = servicePath;
    }

    public String getServicePath() {
        return servicePath;
    }

    public void setOfflineDistrictVersion(int offlineDistrictVersion) {
        this.offlineDistrictVersion = offlineDistrictVersion;
    }

    public int getOfflineDistrictVersion() {
        return offlineDistrictVersion;
    }

    public void setDownloadDistrictVersion(int downloadDistrictVersion) {
        this.downloadDistrictVersion = downloadDistrictVersion;
    }

    public int getDownloadDistrictVersion() {
        return downloadDistrictVersion;
    }

    public boolean isEmbeddedMode() {
        return embeddedMode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isStoreLoginInfo() {
        return storeLoginInfo;
    }
}
