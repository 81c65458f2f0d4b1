/*
 * ShortcutManager exists only from API 25 (N_MR1); on older devices the field stays null and
 * disabling a computer's shortcut does nothing. The reason string is the message the launcher
 * shows for the disabled shortcut.
 */
package com.belmera.cloud.utils;

import android.app.Activity;
import android.content.pm.ShortcutManager;
import android.os.Build;

import com.belmera.cloud.nvstream.http.ComputerDetails;

import java.util.Collections;

/** The launcher shortcuts of computers, whose shortcut ids are the computers' uuids. */
public class ShortcutHelper {
    private final ShortcutManager shortcutManager;

    public ShortcutHelper(Activity context) {
        shortcutManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ? context.getSystemService(ShortcutManager.class) : null;
    }

    public void disableComputerShortcut(ComputerDetails computer, String reason) {
        if (shortcutManager != null) {
            shortcutManager.disableShortcuts(Collections.singletonList(computer.uuid), reason);
        }
    }
}
