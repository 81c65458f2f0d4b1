package com.belmera.cloud;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belmera.cloud.preferences.PreferenceConfiguration;
import com.belmera.cloud.preferences.StreamSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StreamSettingsTest {
    private StreamSettings screen;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(StreamSettings.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestEnv.tearDown();
    }

    /** The row of the screen whose title is the given string. */
    private View row(int titleRes) {
        ViewGroup list = screen.findViewById(R.id.stream_settings_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.setting_title);
            if (title != null && title.getText().toString().equals(screen.getString(titleRes))) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + screen.getString(titleRes));
    }

    private String summary(int titleRes) {
        return ((TextView) row(titleRes).findViewById(R.id.setting_summary)).getText().toString();
    }

    private void choose(int titleRes, int index) {
        row(titleRes).findViewById(R.id.setting_action_button).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(index, null, choices), index, index);
        shadowOf(screen.getMainLooper()).idle();
    }

    @Test
    public void settingsChangedOnTheScreenAreWhatTheNextStreamReads() {
        assertEquals("اکنون: 1280x720", summary(R.string.title_resolution_list));
        choose(R.string.title_resolution_list, 2);
        choose(R.string.title_seekbar_bitrate, 3);
        ((CheckBox) row(R.string.title_enable_hdr).findViewById(R.id.setting_checkbox)).performClick();
        row(R.string.title_checkbox_small_icon_mode).performClick();

        PreferenceConfiguration config = PreferenceConfiguration.readPreferences(screen);
        assertEquals(1920, config.width);
        assertEquals(1080, config.height);
        assertEquals(40000, config.bitrate);
        assertTrue(config.enableHdr);
        assertTrue(config.smallIconMode);
        assertEquals(60, config.fps);
        assertEquals("اکنون: 1920x1080", summary(R.string.title_resolution_list));
        assertEquals("اکنون: 40000 کیلوبیت بر ثانیه", summary(R.string.title_seekbar_bitrate));
    }

    @Test
    public void chosenLanguageIsAppliedToTheNextScreen() {
        choose(R.string.title_language_list, 1);
        StreamSettings next = Robolectric.buildActivity(StreamSettings.class).setup().get();
        assertEquals("fa", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
