/*
 * Builds the settings screen by hand. onCreate applies the saved language, inflates the layout and
 * calls showSettings, which reads a fresh PreferenceConfiguration and adds category headers,
 * toggle rows and choice rows to one container. A toggle writes its boolean as soon as it changes.
 * A choice writes the picked value and closes its dialog. It then rebuilds all rows, or for the
 * language it recreates the activity so that onCreate applies the new locale.
 */
package com.belmera.cloud.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belmera.cloud.R;
import com.belmera.cloud.utils.UiHelper;

import java.util.Arrays;

/**
 * Lists the settings that PreferenceConfiguration reads, by category, and stores each change
 * under the key PreferenceConfiguration reads it from.
 */
public class StreamSettings extends AppCompatActivity {
    /**
     * Values offered for each choice. A stored value missing from a list still shows in its
     * summary, with no item preselected.
     */
    private static final String[] RESOLUTIONS = {"854x480", "1280x720", "1920x1080"};
    private static final String[] FPS_VALUES = {"30", "60"};
    private static final String[] BITRATES = {"5000", "10000", "20000", "40000"};
    /**
     * Parallel to LANGUAGE_NAMES: entry i here is stored and entry i there is shown, so both must
     * keep the same length and order.
     */
    private static final String[] LANGUAGES = {PreferenceConfiguration.DEFAULT_LANGUAGE, "fa", "en"};
    private static final String[] LANGUAGE_NAMES = {"پیش‌فرض دستگاه", "فارسی", "English"};

    private SharedPreferences prefs;
    private ViewGroup container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated with the strings of the chosen
        // language.
        UiHelper.setLocale(this);
        setContentView(R.layout.activity_stream_settings);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        container = findViewById(R.id.stream_settings_container);
        showSettings();
    }

    private void showSettings() {
        // Cleared first, so a rebuild after a choice does not add the rows twice.
        container.removeAllViews();
        PreferenceConfiguration config = PreferenceConfiguration.readPreferences(this);

        addCategory(R.string.category_basic_settings);
        // The resolution is rebuilt into its stored form so it can be found in RESOLUTIONS, e.g.
        // 1920 and 1080 give "1920x1080".
        addChoice(R.string.title_resolution_list, R.string.summary_resolution_list,
                PreferenceConfiguration.RESOLUTION_PREF_STRING, RESOLUTIONS, RESOLUTIONS,
                config.width + "x" + config.height, false);
        addChoice(R.string.title_fps_list, R.string.summary_fps_list,
                PreferenceConfiguration.FPS_PREF_STRING, FPS_VALUES, FPS_VALUES,
                String.valueOf(config.fps), false);
        // Stored as an int because PreferenceConfiguration reads it with getInt, which throws
        // ClassCastException on a string.
        addChoice(R.string.title_seekbar_bitrate, R.string.summary_seekbar_bitrate,
                PreferenceConfiguration.BITRATE_PREF_STRING, BITRATES, BITRATES,
                String.valueOf(config.bitrate), true);

        addCategory(R.string.category_advanced_settings);
        addToggle(R.string.title_enable_hdr, R.string.summary_enable_hdr,
                PreferenceConfiguration.HDR_PREF_STRING, config.enableHdr);
        addToggle(R.string.title_enable_perf_overlay, R.string.summary_enable_perf_overlay,
                PreferenceConfiguration.PERF_OVERLAY_PREF_STRING, config.enablePerfOverlay);

        addCategory(R.string.category_ui_settings);
        addToggle(R.string.title_checkbox_small_icon_mode, R.string.summary_checkbox_small_icon_mode,
                PreferenceConfiguration.SMALL_ICONS_PREF_STRING, config.smallIconMode);
        addChoice(R.string.title_language_list, R.string.summary_language_list,
                PreferenceConfiguration.LANGUAGE_PREF_STRING, LANGUAGES, LANGUAGE_NAMES,
                config.language, false);
    }

    private void addCategory(int titleRes) {
        // Inflated with attachToRoot false so the container's layout params apply, then added
        // explicitly.
        TextView title = (TextView) getLayoutInflater().inflate(R.layout.item_setting_category, container, false);
        title.setText(titleRes);
        container.addView(title);
    }

    private void addToggle(int titleRes, int summaryRes, String key, boolean checked) {
        View item = getLayoutInflater().inflate(R.layout.item_setting_toggle, container, false);
        ((TextView) item.findViewById(R.id.setting_title)).setText(titleRes);
        ((TextView) item.findViewById(R.id.setting_summary)).setText(summaryRes);
        CheckBox checkBox = item.findViewById(R.id.setting_checkbox);
        checkBox.setChecked(checked);
        // Set after setChecked, so the initial state is not written back.
        checkBox.setOnCheckedChangeListener((button, isChecked) ->
                prefs.edit().putBoolean(key, isChecked).apply());
        // A tap anywhere on the row toggles the box, which fires the listener above.
        item.setOnClickListener(v -> checkBox.toggle());
        container.addView(item);
    }

    /**
     * A choice shows its current value in the summary; its button opens a single-choice dialog.
     * Integer settings (the bitrate) are stored as ints, the others as strings.
     */
    private void addChoice(int titleRes, int summaryRes, String key, String[] values, String[] names,
                           String current, boolean storeAsInt) {
        View item = getLayoutInflater().inflate(R.layout.item_setting_selection, container, false);
        // This is -1 when the stored value is not offered, e.g. fps 45. The summary then shows the
        // raw value and the dialog checks no item.
        int checkedIndex = Arrays.asList(values).indexOf(current);
        ((TextView) item.findViewById(R.id.setting_title)).setText(titleRes);
        ((TextView) item.findViewById(R.id.setting_summary)).setText(
                getString(summaryRes, checkedIndex >= 0 ? names[checkedIndex] : current));
        Button button = item.findViewById(R.id.setting_action_button);
        button.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setSingleChoiceItems(names, checkedIndex, (dialog, which) -> {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (storeAsInt) {
                        editor.putInt(key, Integer.parseInt(values[which]));
                    } else {
                        editor.putString(key, values[which]);
                    }
                    // apply writes to disk later but updates the in-memory value at once, so the
                    // rebuild below already reads the new value.
                    editor.apply();
                    dialog.dismiss();
                    // Only the language needs recreate, so that onCreate runs setLocale again;
                    // other keys just rebuild the rows.
                    if (key.equals(PreferenceConfiguration.LANGUAGE_PREF_STRING)) {
                        recreate();
                    } else {
                        showSettings();
                    }
                })
                .show());
        container.addView(item);
    }
}
