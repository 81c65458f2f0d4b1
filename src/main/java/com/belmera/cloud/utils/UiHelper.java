package com.belmera.cloud.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;

import com.belmera.cloud.R;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.preferences.PreferenceConfiguration;

import java.util.Locale;

public class UiHelper {
    /** Applies the stream settings' language ("default" follows the device); call before setContentView. */
    public static void setLocale(Activity activity) {
        String language = PreferenceConfiguration.readPreferences(activity).language;
        Locale locale = PreferenceConfiguration.DEFAULT_LANGUAGE.equals(language)
                ? Resources.getSystem().getConfiguration().getLocales().get(0)
                : new Locale(language);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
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

    /** The stream here decodes no video, so no decoder crash is ever recorded to tell the user of. */
    public static void showDecoderCrashDialog(Activity activity) {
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
