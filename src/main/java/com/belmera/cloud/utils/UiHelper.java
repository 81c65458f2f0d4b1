package com.belmera.cloud.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;

import com.belmera.cloud.R;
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

    /** Marks the content root as the activity's own layout (the GL probe surface is tagged false) and lays it out under the system bars. */
    public static void notifyNewRootView(Activity activity) {
        View root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        root.setTag(true);
        root.requestApplyInsets();
    }

    /** Adds the status bar's height to the view's top padding. */
    public static void applyStatusBarPadding(View view) {
        int id = view.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? view.getResources().getDimensionPixelSize(id) : 0;
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height, view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * Tells the user once about each decoder crash recorded by the stream: prefs "DecoderTombstone",
     * "CrashCount" (raised by the stream) against "LastNotifiedCrashCount".
     */
    public static void showDecoderCrashDialog(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("DecoderTombstone", Activity.MODE_PRIVATE);
        int crashCount = prefs.getInt("CrashCount", 0);
        if (crashCount <= prefs.getInt("LastNotifiedCrashCount", 0)) return;
        prefs.edit().putInt("LastNotifiedCrashCount", crashCount).apply();
        Dialog.displayDialog(activity, activity.getString(R.string.title_decoding_error),
                activity.getString(R.string.message_decoding_error), false);
    }

    public static void displayQuitConfirmationDialog(Activity parent, Runnable onYes, Runnable onNo) {
        showYesNo(parent, null, parent.getString(R.string.applist_quit_confirmation), onYes, onNo);
    }

    public static void displayDeletePcConfirmationDialog(Activity parent, ComputerDetails computer,
                                                         Runnable onYes, Runnable onNo) {
        showYesNo(parent, computer.name, parent.getString(R.string.delete_pc_msg), onYes, onNo);
    }

    private static void showYesNo(Activity parent, String title, String message, Runnable onYes, Runnable onNo) {
        new AlertDialog.Builder(parent)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, (dialog, which) -> { if (onYes != null) onYes.run(); })
                .setNegativeButton(R.string.no, (dialog, which) -> { if (onNo != null) onNo.run(); })
                .show();
    }
}
