package com.belmera.cloud.utils;

import android.app.Activity;

import com.belmera.cloud.nvstream.http.ComputerDetails;

public class ShortcutHelper {
    // filled by the computer-grid work
    public ShortcutHelper(Activity context) {
    }

    public void disableComputerShortcut(ComputerDetails computer, String reason) {
    }
}
