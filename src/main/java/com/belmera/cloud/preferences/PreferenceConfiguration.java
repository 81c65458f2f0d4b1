/*
 * Turns the stored stream settings into a snapshot of plain fields; each readPreferences call
 * builds a new object, so values changed afterwards appear only in the next read. Missing keys
 * fall back to the defaults below.
 */
package com.belmera.cloud.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The stream settings that the streaming session and the computer grid read, kept in the app's
 * default shared preferences. StreamSettings writes them under the same keys.
 */
public class PreferenceConfiguration {
    static final String RESOLUTION_PREF_STRING = "list_resolution";
    static final String FPS_PREF_STRING = "list_fps";
    static final String BITRATE_PREF_STRING = "seekbar_bitrate_kbps";
    static final String HDR_PREF_STRING = "checkbox_enable_hdr";
    static final String PERF_OVERLAY_PREF_STRING = "checkbox_enable_perf_overlay";
    static final String SMALL_ICONS_PREF_STRING = "checkbox_small_icon_mode";
    static final String LANGUAGE_PREF_STRING = "list_languages";

    static final String DEFAULT_RESOLUTION = "1280x720";
    static final String DEFAULT_FPS = "60";
    /**
     * Equals the 10000 entry of the bitrate choices in StreamSettings, so the default shows as a
     * selected item there.
     */
    static final int DEFAULT_BITRATE = 10000;
    /**
     * Public because StreamSettings and UiHelper compare the stored language against it.
     */
    public static final String DEFAULT_LANGUAGE = "default";

    public int width, height, fps;
    public int bitrate;
    public boolean enableHdr;
    public boolean enablePerfOverlay;
    public boolean smallIconMode;
    public String language;

    public static PreferenceConfiguration readPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        PreferenceConfiguration config = new PreferenceConfiguration();

        // Stored as width and height joined by x: "1920x1080" splits into width 1920 and height
        // 1080. A value without a number on each side of the x throws here or in parseInt.
        String[] resolution = prefs.getString(RESOLUTION_PREF_STRING, DEFAULT_RESOLUTION).split("x");
        config.width = Integer.parseInt(resolution[0]);
        config.height = Integer.parseInt(resolution[1]);
        // The frame rate is kept as a string and parsed, while the bitrate below is kept as an
        // int.
        config.fps = Integer.parseInt(prefs.getString(FPS_PREF_STRING, DEFAULT_FPS));
        config.bitrate = prefs.getInt(BITRATE_PREF_STRING, DEFAULT_BITRATE);
        config.enableHdr = prefs.getBoolean(HDR_PREF_STRING, false);
        config.enablePerfOverlay = prefs.getBoolean(PERF_OVERLAY_PREF_STRING, false);
        config.smallIconMode = prefs.getBoolean(SMALL_ICONS_PREF_STRING, false);
        config.language = prefs.getString(LANGUAGE_PREF_STRING, DEFAULT_LANGUAGE);
        return config;
    }
}
