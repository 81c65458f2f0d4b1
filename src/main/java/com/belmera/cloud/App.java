package com.belmera.cloud;

import android.app.Application;

public class App extends Application {

    // A static variable to hold the singleton instance of the application.
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before any activity is created.
        FontOverride.setDefaultFont("SANS_SERIF", "iransansweb.ttf");
    }

    /**
     * Set in the constructor, so getContext() is non-null even before onCreate runs.
     */
    public App() {
        // Assign the instance to this object.
        instance = this;
    }

    // Public static method to get the application context from anywhere.
    public static App getContext() {
        return instance;
    }
}
