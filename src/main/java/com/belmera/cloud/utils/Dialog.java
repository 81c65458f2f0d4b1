/*
 * Keeps every alert dialog shown by displayDialog in a static list, so closeDialogs can dismiss
 * whichever are still showing. displayDialog builds and shows a non-cancelable OK dialog on the UI
 * thread. Its dismiss listener removes it from the list and, when asked to, finishes the activity.
 * The list is guarded by its own lock.
 */
package com.belmera.cloud.utils;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class Dialog {
    private static final List<AlertDialog> openDialogs = new ArrayList<>();

    public static void closeDialogs() {
        synchronized (openDialogs) {
            // A copy is walked, so the list can change while dialogs are dismissed.
            for (AlertDialog d : new ArrayList<>(openDialogs)) {
                if (d.isShowing()) {
                    d.dismiss();
                }
            }
            openDialogs.clear();
        }
    }

    public static void displayDialog(final Activity activity, String title, String message, final boolean endAfterDismiss) {
        activity.runOnUiThread(() -> {
            // No dialog is shown for an activity that is already finishing.
            if (activity.isFinishing()) {
                return;
            }
            final AlertDialog alert = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                    .create();
            alert.setOnDismissListener(dialog -> {
                synchronized (openDialogs) {
                    openDialogs.remove(alert);
                }
                if (endAfterDismiss) {
                    activity.finish();
                }
            });
            synchronized (openDialogs) {
                openDialogs.add(alert);
            }
            alert.show();
        });
    }
}
