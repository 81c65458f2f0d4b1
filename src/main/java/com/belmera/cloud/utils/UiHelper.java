package com.belmera.cloud.utils;

import android.app.Activity;
import android.view.View;

import com.belmera.cloud.nvstream.http.ComputerDetails;

public class UiHelper {
    // filled by the UI work
    public static void setLocale(Activity activity) {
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
