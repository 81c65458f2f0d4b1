package com.belmera.cloud.preferences;

import android.app.Activity;

public class StreamSettings extends Activity {
    // filled by the stream-settings work
}
