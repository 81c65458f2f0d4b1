/*
 * Stores one active game session (game ID, game name, computer UUID and a resting flag) in a
 * private SharedPreferences file, so it outlasts the process. Every method is static and takes a
 * Context, and all of them reach the same file through getPrefs. saveActiveSession always resets
 * the resting flag to false, setRestingState changes only that flag, and clearActiveSession
 * removes all four keys. When nothing is stored, the readers return 0 or null.
 */
package com.belmera.cloud;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class ActiveSessionManager {

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("ActiveGameSessionPrefs", Context.MODE_PRIVATE);
    }

    public static void saveActiveSession(Context context, int gameId, String gameName, String computerUuid) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("ActiveGameId", gameId);
        editor.putString("ActiveGameName", gameName);
        editor.putString("ActiveComputerUUID", computerUuid);
        editor.putBoolean("IsResting", false);
        // apply makes the values visible to readers in this process at once but writes them to
        // disk asynchronously.
        editor.apply();
    }

    public static void clearActiveSession(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove("ActiveGameId");
        editor.remove("ActiveGameName");
        editor.remove("ActiveComputerUUID");
        editor.remove("IsResting");
        editor.apply();
    }

    public static void setRestingState(Context context, boolean isResting) {
        getPrefs(context).edit().putBoolean("IsResting", isResting).apply();
    }

    public static int getActiveGameId(Context context) {
        // The fallback is 0, so "no session" reads the same as a stored game ID of 0.
        return getPrefs(context).getInt("ActiveGameId", 0);
    }

    public static String getActiveGameName(Context context) {
        return getPrefs(context).getString("ActiveGameName", null);
    }

    public static String getActiveComputerUUID(Context context) {
        return getPrefs(context).getString("ActiveComputerUUID", null);
    }
}
