/*
 * Holds three server-tunable pricing numbers: cost per minute, coins per minute and the minimum
 * balance to start. They live in one lazily created shared instance. updateFromJSON overwrites
 * them from a JSON object and the getters read them back. The built-in defaults stay in force
 * until an update arrives, and also for any key the JSON lacks.
 */
package com.belmera.cloud;

import android.util.Log;

import org.json.JSONObject;

/**
 * Singleton class to hold the application's dynamic configuration values.
 */
public class AppConfig {
    private static AppConfig instance;

    // Default values
    private int costPerMinute = 5000;
    private int coinsPerMinute = 20;
    private int minimumBalanceToStart = 10000;

    private AppConfig() {
        // Private constructor to prevent instantiation
    }

    /**
     * synchronized so that two threads racing on first use get the same instance.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public void updateFromJSON(JSONObject postData) {
        // A null object leaves all three values exactly as they were.
        if (postData == null) {
            Log.w("AppConfig", "updateFromJSON called with null data. Using default values.");
            return;
        }
        // Missing keys keep the current values
        this.costPerMinute = postData.optInt("cost_per_minute", this.costPerMinute);
        this.coinsPerMinute = postData.optInt("coins_per_minute", this.coinsPerMinute);
        this.minimumBalanceToStart = postData.optInt("minimum_balance_to_start", this.minimumBalanceToStart);

        Log.i("AppConfig", "AppConfig updated: Cost=" + costPerMinute + ", Coins=" + coinsPerMinute + ", MinBalance=" + minimumBalanceToStart);
    }

    public int getCostPerMinute() { return costPerMinute; }
    public int getCoinsPerMinute() { return coinsPerMinute; }
    public int getMinimumBalanceToStart() { return minimumBalanceToStart; }
}
