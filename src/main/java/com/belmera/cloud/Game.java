package com.belmera.cloud;

import android.app.Activity;
import android.app.Dialog;

/**
 * The streaming activity (the catalogue model is com.belmera.cloud.games.Game).
 */
public class Game extends Activity {
    // filled by the streaming-session work
    public static boolean isQuitting;

    public Dialog spinner;
    public ControllerHandler controllerHandler = new ControllerHandler();
    public boolean displayedFailureDialog;

    public void setInputGrabState(boolean grab) {
    }

    public void stopConnection() {
    }

    public static class ControllerHandler {
        public void stop() {
        }
    }
}
