package com.belmera.cloud.nvstream.http;

/** An app the host offers, as its app list names it. */
public class NvApp {
    private final String appName;
    private final int appId;
    private final boolean hdrSupported;

    public NvApp(String appName, int appId, boolean hdrSupported) {
        this.appName = appName;
        this.appId = appId;
        this.hdrSupported = hdrSupported;
    }

    public String getAppName() {
        return appName;
    }

    public int getAppId() {
        return appId;
    }

    public boolean isHdrSupported() {
        return hdrSupported;
    }
}
