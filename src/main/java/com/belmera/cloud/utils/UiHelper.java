package com.belmera.cloud.utils;

import android.app.Activity;
import android.view.View;

import com.belmera.cloud.nvstream.http.ComputerDetails;

public class UiHelper {
    // filled by the UI work
    public static void setLocale(Activity activity) {
        // The stream settings' language; "default" follows the device. Call before setContentView.
        String language = com.belmera.cloud.preferences.PreferenceConfiguration.readPreferences(activity).language;
        java.util.Locale locale = com.belmera.cloud.preferences.PreferenceConfiguration.DEFAULT_LANGUAGE.equals(language)
                ? android.content.res.Resources.getSystem().getConfiguration().getLocales().get(0)
                : new java.util.Locale(language);
        android.content.res.Configuration config = new android.content.res.Configuration(activity.getResources().getConfiguration());
        config.setLocale(locale);
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    public static void notifyNewRootView(Activity activity) {
    }

    public static void applyStatusBarPadding(View view) {
    }

    public static void showDecoderCrashDialog(Activity activity) {
    }

    public static void displayQuitConfirmationDialog(Activity parent, Runnable onYes, Runnable onNo) {
    }

    public static void displayDeletePcConfirmationDialog(Activity parent, ComputerDetails computer,
                                                         Runnable onYes, Runnable onNo) {
    }
}
