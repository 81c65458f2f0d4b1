package com.belmera.cloud.preferences;

import android.content.Context;

public class PreferenceConfiguration {
    // filled by the stream-settings work
    public static PreferenceConfiguration readPreferences(Context context) {
        return new PreferenceConfiguration();
    }
}
