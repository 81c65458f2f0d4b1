package com.belmera.cloud;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.FileProvider;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.belmera.cloud.games.Game;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Splash activity that decides between forced update, login screen and main screen, and owns the
 * whole APK download and install flow.
 */
public class SplashActivityNew extends AppCompatActivity {
    /**
     * Single thread, so the version check and the three data requests never overlap and run in the
     * order they were submitted.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from the network executor so image preloading never delays the data requests
     * queued there.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set in onCreate; navigateToNextScreen uses it to keep the splash visible for at least 4000
     * ms in total.
     */
    private long startTime;
    /**
     * Overwritten by the dashboard response; any value other than "verified" caps the allowed game
     * age rating at 12 when the game list is filtered.
     */
    private String userAgeVerificationStatus = "pending";
    /**
     * Parsed by getRatingValue into the maximum allowed game rating; kept at this default when the
     * dashboard request fails.
     */
    private String userVerifiedAgeRating = "+12";

    private DownloadManager downloadManager;
    /**
     * Stays 0 until a download is enqueued or restored from prefs, and the progress poll stops at
     * once while it is 0.
     */
    private long downloadID;
    private Dialog updateDialog;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity (the main
     * thread), so the progress poll and navigation run on the UI thread.
     */
    private final Handler progressHandler = new Handler();

    /**
     * Holds the update URL while the user is sent to the unknown-sources settings screen; the
     * permission result then starts the download with it and clears it.
     */
    private String pendingDownloadUrl = null;

    /**
     * Guards downloadProcessed, because the broadcast receiver, the progress poll and
     * startAppDownload can each try to finish the same download.
     */
    private final Object downloadLock = new Object();
    /**
     * True once a download's final result has been handled; reset to false before each new or
     * restored download so its result is acted on exactly once.
     */
    private boolean downloadProcessed = false;
    private boolean isDownloadReceiverRegistered = false;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started; both the update button and installApk launch the settings screen
     * through it.
     */
    private final ActivityResultLauncher<Intent> requestInstallPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> handleInstallPermissionResult());

    private ProgressBar downloadProgressBar;
    private TextView downloadProgressText;

    /**
     * Fires when DownloadManager reports a finished download; processDownloadResult drops any ID
     * that is not the one saved in prefs.
     */
    private final BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 when the extra is missing, which processDownloadResult rejects.
            long completedID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.i("SplashActivity", "Broadcast received for download ID: " + completedID);
            processDownloadResult(completedID);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_new);

        try {
            // Runs on every launch; deleteDatabase returns false when the file does not exist, so
            // a missing database is only logged.
            boolean deleted = deleteDatabase("computers4.db");
            Log.i("SplashActivity", "Attempted to delete computer database 'computers4.db'. Success: " + deleted);
        } catch (Exception e) {
            Log.e("SplashActivity", "Error deleting computer database", e);
        }

        startTime = System.currentTimeMillis();

        ImageView logo = findViewById(R.id.splash_logo);
        // One-second fade of the logo from fully transparent to opaque.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000);
        logo.startAnimation(anim);

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // Starts the launch sequence; everything after this is driven by network callbacks and
        // dialogs.
        checkAppVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a download waits for install permission, the launcher result handles it, so only
        // saved pending installs are checked here; this also runs right after onCreate, retrying
        // an install saved on an earlier launch.
        if (pendingDownloadUrl == null) {
            checkPendingInstall();
        }
    }

    /**
     * Runs when the user comes back from the unknown-sources settings screen, and does nothing
     * below Android O, where that permission does not exist.
     */
    private void handleInstallPermissionResult() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getPackageManager().canRequestPackageInstalls()) {
                Log.i("SplashActivity", "Install permission granted by user.");
                // A non-null URL means the update button triggered the request, so the dialog
                // switches to the progress view and the download starts; otherwise the request
                // came from installApk and the saved APK URI is installed.
                if (pendingDownloadUrl != null) {
                    Log.i("SplashActivity", "Resuming download process after permission grant.");
                    if (updateDialog != null && updateDialog.isShowing()) {
                        updateDialog.findViewById(R.id.ll_progress_container).setVisibility(View.VISIBLE);
                        updateDialog.findViewById(R.id.ll_button_container).setVisibility(View.GONE);
                    }
                    startAppDownload(pendingDownloadUrl);
                    pendingDownloadUrl = null;
                } else {
                    Log.i("SplashActivity", "Checking for pending installation after permission grant.");
                    checkPendingInstall();
                }
            } else {
                Log.w("SplashActivity", "Install permission denied by user.");
                Toast.makeText(this, "برای بروزرسانی نیاز به اجازه نصب است .", Toast.LENGTH_SHORT).show();
                // Clearing the URL and restoring the buttons lets the user tap update again, which
                // asks for permission again.
                pendingDownloadUrl = null;
                if (updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.findViewById(R.id.ll_progress_container).setVisibility(View.GONE);
                    updateDialog.findViewById(R.id.ll_button_container).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Installs an APK whose URI installApk saved while install permission was missing; the key is
     * removed before installing so a later call does not repeat the install.
     */
    private void checkPendingInstall() {
        SharedPreferences updatePrefs = getSharedPreferences("app_update_prefs", MODE_PRIVATE);
        String pendingUriString = updatePrefs.getString("pending_install_uri", null);

        if (pendingUriString != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (getPackageManager().canRequestPackageInstalls()) {
                    Log.i("SplashActivity", "Found pending install URI and permission is granted. Installing . . .");
                    updatePrefs.edit().remove("pending_install_uri").apply();
                    installApk(Uri.parse(pendingUriString));
                } else {
                    // The key is kept so the install can be retried on the next resume or
                    // permission result, and navigateToNextScreen stays blocked meanwhile.
                    Log.w("SplashActivity", "Found pending install URI but permission is still not granted.");
                }
            } else {
                updatePrefs.edit().remove("pending_install_uri").apply();
                installApk(Uri.parse(pendingUriString));
            }
        }
    }

    /**
     * Returns the installed versionName, or "1.0.0" if the package lookup throws.
     */
    private String getLocalVersionName() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            Log.e("SplashActivity", "Error getting local app version", e);
            return "1.0.0";
        }
    }

    /**
     * First network step; starts on the UI thread, so the no-internet dialog can be shown
     * directly, and its retry button runs this method again.
     */
    private void checkAppVersion() {
        if (!isNetworkAvailable()) {
            Log.w("SplashActivity", "No internet connection, showing dialog for version check.");
            showNoInternetDialog(this::checkAppVersion);
            return;
        }

        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // The response is expected as {"success": true, "data": {"version",
                // "download_link"}}; a missing field throws and lands in the catch below.
                URL url = new URL("https://cloudgames.example/wp-json/amncloud/v1/app-info");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                int responseCode = connection.getResponseCode();
                String responseString = readResponse(connection);

                // Every outcome other than an exception without network (a newer version, up to
                // date, success=false, a non-200 code or an empty body) proceeds either to the
                // update dialog or to checkLoginAndFetchData, so a broken version endpoint never
                // blocks startup.
                if (responseCode == HttpURLConnection.HTTP_OK && !responseString.isEmpty()) {
                    JSONObject jsonResponse = new JSONObject(responseString);
                    if (jsonResponse.getBoolean("success")) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        String apiVersion = data.getString("version");
                        final String downloadUrl = data.getString("download_link");
                        String localVersion = getLocalVersionName();

                        if (isUpdateRequired(localVersion, apiVersion)) {
                            Log.i("SplashActivity", "Update required. Local: " + localVersion + ", API: " + apiVersion);
                            // The dialog is created on the UI thread; no login check follows, so
                            // the user stays on the update dialog.
                            runOnUiThread(() -> showUpdateDialog(downloadUrl));
                        } else {
                            Log.i("SplashActivity", "App is up to date. Local: " + localVersion + ", API: " + apiVersion);
                            checkLoginAndFetchData();
                        }
                    } else {
                        Log.e("SplashActivity", "API call successful but success=false");
                        checkLoginAndFetchData();
                    }
                } else {
                    Log.e("SplashActivity", "Failed to fetch app info. Response code: " + responseCode);
                    checkLoginAndFetchData();
                }
            } catch (Exception e) {
                Log.e("SplashActivity", "Check App Version Exception", e);
                // A failure with no connection offers a retry; a failure with a connection skips
                // the version check and goes on.
                if (!isNetworkAvailable()) {
                    runOnUiThread(() -> showNoInternetDialog(this::checkAppVersion));
                } else {
                    checkLoginAndFetchData();
                }
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Compares dot-separated numeric versions part by part, treating missing parts as 0; for
     * example local "1.2" and remote "1.10" give [1,2] against [1,10], and 10 > 2 returns true,
     * while "1.0" against "1.0.0" compares 1=1, 0=0, 0=0 and returns false.
     */
    private boolean isUpdateRequired(String local, String remote) {
        // Empty or missing version strings never force an update.
        if (local == null || remote == null || local.isEmpty() || remote.isEmpty()) return false;
        if (local.equals(remote)) return false;
        try {
            String[] localParts = local.split("\\.");
            String[] remoteParts = remote.split("\\.");
            int length = Math.max(localParts.length, remoteParts.length);
            for (int i = 0; i < length; i++) {
                int localPart = i < localParts.length ? Integer.parseInt(localParts[i].trim()) : 0;
                int remotePart = i < remoteParts.length ? Integer.parseInt(remoteParts[i].trim()) : 0;
                if (remotePart > localPart) return true;
                if (remotePart < localPart) return false;
            }
        } catch (Exception e) {
            Log.e("SplashActivity", "Error comparing versions", e);
            return false;
        }
        return false;
    }

    /**
     * Runs on the network executor after the version check; a stored user_id decides between
     * loading data and going to the login screen, and unreadable secure prefs count as not logged
     * in.
     */
    private void checkLoginAndFetchData() {
        SharedPreferences securePrefs = getSecurePrefs();
        int userId = securePrefs != null ? securePrefs.getInt("user_id", -1) : -1;

        if (userId != -1) {
            fetchInitialData();
        } else {
            runOnUiThread(() -> navigateToNextScreen(false));
        }
    }

/**
 * Three requests run in order on the network executor: dashboard settings, active-session sync and
 * the game list, each sending the stored user ID and auth token as headers. Every path ends on the
 * UI thread either in navigateToNextScreen(true) or in the no-internet dialog, whose retry reruns
 * this whole method. Before the executor, it may be running on a background thread, hence
 * runOnUiThread for the dialog.
 */
private void fetchInitialData() {
    if (!isNetworkAvailable()) {
        Log.w("SplashActivity", "No internet connection, showing dialog.");
        runOnUiThread(() -> showNoInternetDialog(this::fetchInitialData));
        return;
    }

    // Queued behind the current version-check task, so it starts only after that task returns.
    networkExecutor.execute(() -> {
        SharedPreferences securePrefs = getSecurePrefs();
        // Missing prefs or credentials still navigate with hasCredentials true, so the main screen
        // opens without any data loaded.
        if (securePrefs == null) {
            Log.e("SplashActivity", "Secure prefs are null. Cannot fetch data.");
            runOnUiThread(() -> navigateToNextScreen(true));
            return;
        }

        int userId = securePrefs.getInt("user_id", -1);
        String authToken = securePrefs.getString("auth_token", null);

        if (userId == -1 || authToken == null) {
            Log.e("SplashActivity", "User credentials not found. Cannot fetch data.");
            runOnUiThread(() -> navigateToNextScreen(true));
            return;
        }

        // Fetch dashboard data
        try {
            // The dashboard response updates the age verification fields used by the game filter
            // and stores the two advanced-settings flags in secure prefs; a non-200 code or
            // success=false leaves both unchanged and carries on.
            URL url = new URL("https://cloudgames.example/wp-json/amncloud/v1/dashboard");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X-User-ID", String.valueOf(userId));
            connection.setRequestProperty("X-Auth-Token", authToken);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            int responseCode = connection.getResponseCode();
            String responseString = readResponse(connection);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject jsonResponse = new JSONObject(responseString);
                if (jsonResponse.getBoolean("success")) {
                    JSONObject data = jsonResponse.getJSONObject("data");

                    // optString keeps the defaults when the keys are absent, so an incomplete
                    // response is handled like an unverified user with a "+12" rating.
                    userAgeVerificationStatus = data.optString("age_verification_status", "pending");
                    userVerifiedAgeRating = data.optString("verified_age_rating", "+12");
                    Log.d("SplashActivity", "Fetched user age rating: " + userVerifiedAgeRating);

                    JSONObject advancedSettings = data.optJSONObject("advanced_settings");
                    boolean advOptionsEnabled = false;
                    boolean showSpecialGames = false;

                    if (advancedSettings != null) {
                        advOptionsEnabled = advancedSettings.optBoolean("advanced_options_enabled", false);
                        showSpecialGames = advancedSettings.optBoolean("show_special_games", false);
                    }

                    // Both flags are written even when advanced_settings is missing, which resets
                    // them to false.
                    securePrefs.edit()
                            .putBoolean("adv_options_enabled", advOptionsEnabled)
                            .putBoolean("show_special_games", showSpecialGames)
                            .apply();
                    Log.d("SplashActivity", "Fetched and saved advanced_options_enabled: " + advOptionsEnabled + ", show_special_games: " + showSpecialGames);
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            Log.e("SplashActivity", "Fetch Dashboard Data Exception", e);
            // Only a lost connection stops the sequence; other failures such as bad JSON fall
            // through to the session sync.
            if (!isNetworkAvailable()) {
                runOnUiThread(() -> showNoInternetDialog(this::fetchInitialData));
                return;
            }
        }

        HttpURLConnection connection = null;
        try {
            // Syncs local game-session state with the server: only a successful response whose
            // source is "user_session" keeps it.
            URL url = new URL("https://cloudgames.example/wp-json/amncloud/v1/get-server-info");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X-User-ID", String.valueOf(userId));
            connection.setRequestProperty("X-Auth-Token", authToken);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            int responseCode = connection.getResponseCode();
            String responseString = readResponse(connection);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject jsonResponse = new JSONObject(responseString);
                if (jsonResponse.optBoolean("success")) {
                    String source = jsonResponse.optString("source");
                    // optString returns an empty string when source is absent, so equals cannot
                    // throw here and a missing source clears the session.
                    if (source.equals("user_session")) {
                        Log.i("SplashActivity", "Server reports active game session. Local state preserved.");
                    } else {
                        Log.i("SplashActivity", "Server reports NO active game session (source: " + source + "). Clearing stale local state.");
                        ActiveSessionManager.clearActiveSession(this);
                    }
                } else {
                    Log.w("SplashActivity", "Server API returned error. Clearing stale local state.");
                    ActiveSessionManager.clearActiveSession(this);
                }
            } else {
                // A non-200 code, success=false and any exception all clear the local session, so
                // a session the server cannot confirm is never kept.
                Log.w("SplashActivity", "Server API network error. Clearing stale local state.");
                ActiveSessionManager.clearActiveSession(this);
            }
        } catch (Exception e) {
            Log.e("SplashActivity", "Session Sync Exception", e);
            ActiveSessionManager.clearActiveSession(this);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The connection variable is reused for the games request, so it is reset first to avoid
        // disconnecting the previous request twice in the finally below.
        connection = null;
        try {
            URL url = new URL("https://cloudgames.example/wp-json/amncloud/v1/games");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X-User-ID", String.valueOf(userId));
            connection.setRequestProperty("X-Auth-Token", authToken);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            int responseCode = connection.getResponseCode();
            String responseString = readResponse(connection);

            // Expects a bare JSON array of game objects; each element builds a Game, and any bad
            // element throws and aborts the whole list update.
            if (responseCode == HttpURLConnection.HTTP_OK && !responseString.isEmpty()) {
                JSONArray jsonArray = new JSONArray(responseString);
                List<Game> allGames = new ArrayList<>();
                List<String> posterUrls = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject gameJson = jsonArray.getJSONObject(i);
                    Game game = new Game(gameJson);
                    allGames.add(game);
                    if (game.getPosterImageUrl() != null && !game.getPosterImageUrl().isEmpty()) {
                        posterUrls.add(game.getPosterImageUrl());
                    }
                }

                // Poster URLs are collected before filtering, so images of games hidden below are
                // preloaded too.
                preloadImages(posterUrls);

                List<Game> finalGames;
                // Streams need Android N or later; on older devices every game is kept with no age
                // or VIP filtering.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    int userMaxAge = getRatingValue(userVerifiedAgeRating);
                    // Unverified users are capped at 12 whatever rating the server reported.
                    if (!"verified".equals(userAgeVerificationStatus)) {
                        userMaxAge = 12;
                    }
                    final int finalUserMaxAge = userMaxAge;
                    // Reads back the flag stored by the dashboard step, or the value kept from an
                    // earlier launch if that step failed.
                    final boolean finalShowSpecialGames = securePrefs.getBoolean("show_special_games", false);

                    // VIP games ignore age rating and depend only on the special-games flag; other
                    // games pass when their parsed rating does not exceed the cap. For a verified
                    // "+16" user, a "+18" game is dropped and a "+12" one is kept; an unparsable
                    // rating counts as 0 and always passes.
                    finalGames = allGames.stream()
                            .filter(game -> {
                                if (game.isVip()) {
                                    return finalShowSpecialGames;
                                } else {
                                    return getRatingValue(game.getAgeRating()) <= finalUserMaxAge;
                                }
                            })
                            .collect(Collectors.toCollection(ArrayList::new));
                } else {
                    finalGames = new ArrayList<>(allGames);
                }

                // Replaces the contents of the shared static list read by PcView; when this
                // request fails the list keeps whatever it held before.
                PcView.gameList.clear();
                PcView.gameList.addAll(finalGames);
                Log.i("SplashActivity", "Successfully fetched and cached " + finalGames.size() + " games.");

            } else {
                Log.e("SplashActivity", "Failed to fetch games. Response code: " + responseCode);
            }
        } catch (Exception e) {
            Log.e("SplashActivity", "Fetch Games Exception", e);
            // As with the dashboard, only a lost connection aborts; otherwise navigation goes
            // ahead with whatever games were cached.
            if (!isNetworkAvailable()) {
                runOnUiThread(() -> showNoInternetDialog(this::fetchInitialData));
                return;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // A final connectivity check decides between opening the main screen and offering a retry
        // of the whole sequence.
        if (isNetworkAvailable()) {
            runOnUiThread(() -> navigateToNextScreen(true));
        } else {
            runOnUiThread(() -> showNoInternetDialog(this::fetchInitialData));
        }
    });
}

    /**
     * Shows a non-cancelable retry/exit dialog; it returns silently if the activity is already
     * finishing or destroyed, since a dialog cannot be shown then.
     */
    private void showNoInternetDialog(Runnable retryAction) {
        if (isFinishing() || isDestroyed()) return;

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_no_internet);
        dialog.setCancelable(false);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        AppCompatButton btnRetry = dialog.findViewById(R.id.btn_dialog_retry);
        AppCompatButton btnExit = dialog.findViewById(R.id.btn_dialog_exit);

        // Null checks let the dialog still appear if the layout lacks a button, though the dialog
        // then cannot be closed through it.
        if (btnRetry != null) {
            btnRetry.setOnClickListener(v -> {
                dialog.dismiss();
                if (retryAction != null) {
                    retryAction.run();
                }
            });
        }

        if (btnExit != null) {
            btnExit.setOnClickListener(v -> {
                dialog.dismiss();
                // Closes this activity and every activity below it in the same task.
                finishAffinity();
            });
        }

        // show() can throw if the window is no longer valid; the error is logged and the flow
        // stops there.
        try {
            dialog.show();
        } catch (Exception e) {
            Log.e("SplashActivity", "Error showing No Internet Dialog", e);
        }
    }

    /**
     * Builds the forced-update dialog; it cannot be cancelled, so the user must update or exit.
     * Before wiring the buttons it restores the state of a download saved in prefs: it reattaches
     * the progress view to a download still running, installs one that already succeeded, or
     * discards a failed or unknown one.
     */
    private void showUpdateDialog(final String downloadUrl) {
        if (isFinishing() || isDestroyed()) return;

        updateDialog = new Dialog(this);
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateDialog.setContentView(R.layout.dialog_force_update);
        updateDialog.setCancelable(false);
        updateDialog.setCanceledOnTouchOutside(false);

        if (updateDialog.getWindow() != null) {
            updateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            updateDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        AppCompatButton btnUpdate = updateDialog.findViewById(R.id.btn_dialog_update);
        AppCompatButton btnExit = updateDialog.findViewById(R.id.btn_dialog_exit_update);
        LinearLayout llProgressContainer = updateDialog.findViewById(R.id.ll_progress_container);
        LinearLayout llButtonContainer = updateDialog.findViewById(R.id.ll_button_container);
        // Kept in fields so the progress poll can update them after this method returns.
        downloadProgressBar = updateDialog.findViewById(R.id.pb_download);
        downloadProgressText = updateDialog.findViewById(R.id.tv_progress_percent);

        SharedPreferences updatePrefs = getSharedPreferences("app_update_prefs", MODE_PRIVATE);
        long savedDownloadID = updatePrefs.getLong("download_id", -1);

        // A saved ID means an earlier launch or attempt enqueued a download; downloadProcessed is
        // reset so its result is handled again for this dialog.
        if (savedDownloadID != -1 && downloadManager != null) {
            synchronized (downloadLock) {
                downloadProcessed = false;
            }

            DownloadManager.Query query = new DownloadManager.Query().setFilterById(savedDownloadID);
            Cursor cursor = null;
            try {
                cursor = downloadManager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // A missing status column counts as failed, which discards the saved download.
                    int status = statusIndex != -1 ? cursor.getInt(statusIndex) : DownloadManager.STATUS_FAILED;

                    // Running, pending and paused downloads are adopted as the current download;
                    // the receiver and the poll are attached so completion is handled as for a new
                    // one.
                    if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
                        Log.i("SplashActivity", "Download already in progress . Resuming UI . . .");
                        downloadID = savedDownloadID;
                        llProgressContainer.setVisibility(View.VISIBLE);
                        llButtonContainer.setVisibility(View.GONE);
                        btnUpdate.setText("در حال دانلود . . .");
                        registerDownloadReceiver();
                        updateDownloadProgress();

                    } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // The download_id key is left in place here, so a later launch finding the
                        // same successful download tries to install again.
                        Log.i("SplashActivity", "Found completed download . Triggering install . . .");
                        String downloadingFilename = updatePrefs.getString("downloading_filename", null);
                        if (downloadingFilename != null) {
                            installDownloadedFile(downloadingFilename);
                        } else {
                            Log.e("SplashActivity", "Download complete but filename not found in prefs.");
                            updatePrefs.edit().remove("download_id").apply();
                        }
                    } else {
                        // Failed downloads are removed from DownloadManager too, so the update
                        // button starts from a clean state.
                        Log.w("SplashActivity", "Found failed download ID. Removing it.");
                        updatePrefs.edit().remove("download_id").apply();
                        updatePrefs.edit().remove("downloading_filename").apply();
                        downloadManager.remove(savedDownloadID);
                    }
                } else {
                    // An ID that DownloadManager no longer knows is dropped from prefs only.
                    Log.w("SplashActivity", "Found stale download ID. Removing it.");
                    updatePrefs.edit().remove("download_id").apply();
                    updatePrefs.edit().remove("downloading_filename").apply();
                }
            } catch (Exception e) {
                Log.e("SplashActivity", "Error querying DownloadManager", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        btnUpdate.setOnClickListener(v -> {
            // From Android O, installing APKs needs the per-app unknown-sources permission;
            // without it the URL is parked and the settings screen opened, and
            // handleInstallPermissionResult continues from there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!getPackageManager().canRequestPackageInstalls()) {
                    Log.w("SplashActivity", "Permission not granted . Requesting using ActivityResultLauncher . . .");
                    Toast.makeText(SplashActivityNew.this, "لطفا اجازه نصب برنامه \u200cهای ناشناس را فعال کنید", Toast.LENGTH_LONG).show();
                    pendingDownloadUrl = downloadUrl;
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                    requestInstallPermissionLauncher.launch(intent);
                    return;
                }
            }

            Log.i("SplashActivity", "Starting app download.");
            llProgressContainer.setVisibility(View.VISIBLE);
            llButtonContainer.setVisibility(View.GONE);
            // With permission present, the buttons are swapped for the progress view before the
            // download starts.
            startAppDownload(downloadUrl);
        });

        // Exiting closes the whole task, so the outdated app cannot be used.
        btnExit.setOnClickListener(v -> {
            updateDialog.dismiss();
            finishAffinity();
        });

        try {
            updateDialog.show();
        } catch (Exception e) {
            Log.e("SplashActivity", "Error showing Update Dialog", e);
        }
    }
    /**
     * Enqueues the APK download into the app's external Downloads folder, saves its ID and
     * filename to prefs so it can be restored or installed later, then attaches the completion
     * receiver and the progress poll.
     */
    private void startAppDownload(String downloadUrl) {
        if (downloadManager == null) {
            Log.e("SplashActivity", "DownloadManager is null");
            return;
        }

        // A fresh download must be processed once, whatever happened to the previous one.
        synchronized (downloadLock) {
            downloadProcessed = false;
        }

        Uri resourceUri = Uri.parse(downloadUrl);
        // The last path segment excludes any query string; for example a link whose path ends in
        // "app-2.apk" keeps that name, while one with no ".apk" segment uses the fixed fallback
        // name.
        String filename = resourceUri.getLastPathSegment();
        if (filename == null || !filename.endsWith(".apk")) {
            filename = "BaziCloud_Update.apk";
        }

        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
        // An old file of that name is removed first, so installDownloadedFile, which looks the
        // file up by the stored name, does not pick up a leftover from an earlier attempt.
        if (file.exists()) {
            Log.i("SplashActivity", "Deleting existing update file.");
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(resourceUri);
        request.setTitle("در حال دانلود بروزرسانی بازی کلود");
        request.setDescription(filename);
        // The system notification stays visible during the download and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, filename);
        request.setMimeType("application/vnd.android.package-archive");

        downloadID = downloadManager.enqueue(request);

        SharedPreferences updatePrefs = getSharedPreferences("app_update_prefs", MODE_PRIVATE);
        // Both values are saved together so processDownloadResult and showUpdateDialog can match
        // the ID and find the file after the activity is recreated.
        updatePrefs.edit()
                .putLong("download_id", downloadID)
                .putString("downloading_filename", filename)
                .apply();
        Log.i("SplashActivity", "Enqueued new download with ID: " + downloadID + " and filename: " + filename);

        registerDownloadReceiver();

        // An immediate check covers a download that already reached a final state; normally it is
        // still pending and the call only logs.
        processDownloadResult(downloadID);

        // Starts the 250 ms poll that drives the progress bar and also calls processDownloadResult
        // when the download ends.
        updateDownloadProgress();
    }

    /**
     * The flag keeps the receiver from being registered twice when both showUpdateDialog and
     * startAppDownload attach it.
     */
    private void registerDownloadReceiver() {
        if (isDownloadReceiverRegistered) return;

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13 (TIRAMISU) registerReceiver needs an explicit export flag; older
        // versions use the overload without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(onDownloadComplete, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(onDownloadComplete, filter);
        }
        isDownloadReceiverRegistered = true;
        Log.d("SplashActivity", "Registered onDownloadComplete receiver.");
    }

    private void unregisterDownloadReceiver() {
        if (isDownloadReceiverRegistered) {
            // The flag is cleared only when unregistering succeeds; an exception is logged and the
            // flag stays true.
            try {
                unregisterReceiver(onDownloadComplete);
                isDownloadReceiverRegistered = false;
                Log.d("SplashActivity", "Unregistered onDownloadComplete receiver.");
            } catch (Exception e) {
                Log.e("SplashActivity", "Error unregistering receiver", e);
            }
        }
    }

    /**
     * Single place where a download's final result is acted on, called from the receiver, the
     * progress poll and startAppDownload; only the ID saved in prefs is handled, and under
     * downloadLock at most once.
     */
    private void processDownloadResult(long downloadId) {
        SharedPreferences updatePrefs = getSharedPreferences("app_update_prefs", MODE_PRIVATE);
        long savedDownloadID = updatePrefs.getLong("download_id", -1);

        // Rejects broadcasts for other downloads, the -1 default, and calls made after the saved
        // ID was already removed.
        if (downloadId != savedDownloadID || downloadId == -1) {
            return;
        }

        // The lock spans the query and the processing, so two callers cannot both see
        // downloadProcessed as false and install twice.
        synchronized (downloadLock) {
            if (downloadProcessed) {
                Log.d("SplashActivity", "Download " + downloadId + " already processed.");
                return;
            }

            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            Cursor cursor = null;
            try {
                // Recovers the service if the field was never set.
                if (downloadManager == null) {
                    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                }
                cursor = downloadManager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = statusIndex != -1 ? cursor.getInt(statusIndex) : DownloadManager.STATUS_FAILED;

                    // Only successful and failed states are final; pending, running and paused
                    // leave everything in place for a later call.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        Log.i("SplashActivity", "Processing download " + downloadId + " result (Status: " + status + ").");

                        // Every final path marks the download processed, detaches the receiver,
                        // stops the poll and removes the saved ID, so no other caller can act on
                        // it again.
                        downloadProcessed = true;
                        unregisterDownloadReceiver();
                        progressHandler.removeCallbacksAndMessages(null);
                        updatePrefs.edit().remove("download_id").apply();

                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            Log.i("SplashActivity", "Download successful.");
                            // The filename is read and then removed, so a later launch will not
                            // try to install this file again.
                            String filename = updatePrefs.getString("downloading_filename", null);
                            updatePrefs.edit().remove("downloading_filename").apply();
                            if (filename != null) {
                                installDownloadedFile(filename);
                            } else {
                                Log.e("SplashActivity", "Download complete but filename not found in prefs.");
                                showDownloadErrorUI("دانلود با خطا مواجه شد (فایل یافت نشد) .");
                            }
                        } else {
                            // The reason code is logged only; the user sees a generic error and
                            // can tap update again.
                            int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                            int reason = reasonIndex != -1 ? cursor.getInt(reasonIndex) : 0;
                            Log.e("SplashActivity", "Download failed with status: " + status + ", Reason: " + reason);
                            showDownloadErrorUI("دانلود با خطا مواجه شد . لطفا دوباره تلاش کنید .");
                            updatePrefs.edit().remove("downloading_filename").apply();
                        }
                    } else {
                        Log.i("SplashActivity", "Download " + downloadId + " is still in progress (Status: " + status + ").");
                    }
                } else {
                    // An ID DownloadManager no longer knows is treated as a failure and cleaned up
                    // in the same way.
                    Log.e("SplashActivity", "DownloadManager query returned no results for ID: " + downloadId);
                    downloadProcessed = true;
                    unregisterDownloadReceiver();
                    progressHandler.removeCallbacksAndMessages(null);
                    updatePrefs.edit().remove("download_id").apply();
                    updatePrefs.edit().remove("downloading_filename").apply();
                    showDownloadErrorUI("خطا در یافتن فایل دانلود شده.");
                }
            } catch (Exception e) {
                // Any exception, including one from building the install URI, ends the download
                // with an error message instead of leaving it half processed.
                Log.e("SplashActivity", "Error in processDownloadResult", e);
                downloadProcessed = true;
                unregisterDownloadReceiver();
                progressHandler.removeCallbacksAndMessages(null);
                updatePrefs.edit().remove("download_id").apply();
                updatePrefs.edit().remove("downloading_filename").apply();
                showDownloadErrorUI("خطا در پردازش فایل دانلود شده .");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Turns the stored filename into a content URI through FileProvider and hands it to
     * installApk; a missing file shows the download error.
     */
    private void installDownloadedFile(String filename) {
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
        if (!file.exists()) {
            Log.e("SplashActivity", "APK file not found at path: " + file.getAbsolutePath());
            showDownloadErrorUI("خطا : فایل دانلود شده یافت نشد .");
            return;
        }

        // The authority must match a FileProvider declared for this app with a path covering this
        // folder, or getUriForFile throws.
        Uri apkUri = FileProvider.getUriForFile(SplashActivityNew.this, "com.belmera.cloud.unofficial.provider", file);
        Log.i("SplashActivity", "APK file URI created: " + apkUri.toString());
        installApk(apkUri);
    }

    /**
     * Safe to call from any thread: the toast and view changes are posted to the UI thread, and
     * the buttons come back so the user can retry.
     */
    private void showDownloadErrorUI(final String message) {
        runOnUiThread(() -> {
            Toast.makeText(SplashActivityNew.this, message, Toast.LENGTH_LONG).show();
            if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.findViewById(R.id.ll_progress_container).setVisibility(View.GONE);
                updateDialog.findViewById(R.id.ll_button_container).setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Starts the system installer for the APK, or, when install permission is missing on Android
     * O+, saves the URI as pending_install_uri and opens the permission settings;
     * checkPendingInstall later resumes from that key.
     */
    private void installApk(Uri apkUri) {
        try {
            if (apkUri == null) {
                Log.e("SplashActivity", "apkUri is null, cannot install.");
                showDownloadErrorUI("خطا در یافتن فایل دانلود شده .");
                return;
            }

            SharedPreferences updatePrefs = getSharedPreferences("app_update_prefs", MODE_PRIVATE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!getPackageManager().canRequestPackageInstalls()) {
                    Log.w("SplashActivity", "Permission not granted. Saving pending install and launching ActivityResultLauncher.");
                    // The saved key also makes navigateToNextScreen cancel navigation, so the
                    // splash stays until the install is attempted.
                    updatePrefs.edit().putString("pending_install_uri", apkUri.toString()).apply();
                    Toast.makeText(this, "لطفا اجازه نصب را فعال کنید .", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                    requestInstallPermissionLauncher.launch(intent);
                    return;
                }
            }

            Log.i("SplashActivity", "Install permission granted. Proceeding with installation.");
            // Cleared before launching so neither onResume nor navigation treats this install as
            // still pending.
            updatePrefs.edit().remove("pending_install_uri").apply();

            // The update dialog is closed only once the installer is really started.
            if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.dismiss();
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, and NEW_TASK starts it in
            // its own task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } catch (Exception e) {
            Log.e("SplashActivity", "Error starting install intent", e);
            Toast.makeText(SplashActivityNew.this, "خطا در اجرای نصب . لطفا فایل را دستی از پوشه Downloads نصب کنید .", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Polls DownloadManager every 250 ms on the main handler, updating the bar and percentage
     * until the download ends, then hands the result to processDownloadResult. Each stop path
     * calls removeCallbacksAndMessages(null), which also drops any other callbacks posted to this
     * handler.
     */
    private void updateDownloadProgress() {
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                // No service or no download yet (ID 0) means there is nothing to poll.
                if (downloadManager == null || downloadID == 0) {
                    progressHandler.removeCallbacksAndMessages(null);
                    return;
                }

                // Stops once another path has processed the download, so the poll does not keep
                // running after install or error.
                synchronized (downloadLock) {
                    if (downloadProcessed) {
                        progressHandler.removeCallbacksAndMessages(null);
                        return;
                    }
                }

                DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadID);
                Cursor cursor = null;
                try {
                    cursor = downloadManager.query(query);
                } catch (Exception e) {
                    Log.e("SplashActivity", "DownloadManager query failed", e);
                    progressHandler.removeCallbacksAndMessages(null);
                    return;
                }

                if (cursor != null && cursor.moveToFirst()) {
                    int bytesDownloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    int bytesTotalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                    // -1 stands for a missing column; an unknown total size (-1) skips the
                    // percentage but keeps polling.
                    long downloadedBytes = bytesDownloadedIndex != -1 ? cursor.getLong(bytesDownloadedIndex) : -1;
                    long totalBytes = bytesTotalIndex != -1 ? cursor.getLong(bytesTotalIndex) : -1;
                    int status = statusIndex != -1 ? cursor.getInt(statusIndex) : -1;

                    // The bar is set to 100% just before the result is processed, in case the last
                    // poll missed the final bytes.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            if (downloadProgressBar != null) downloadProgressBar.setProgress(100);
                            if (downloadProgressText != null) downloadProgressText.setText("100%");
                        }
                        processDownloadResult(downloadID);

                    } else if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PAUSED) {
                        if (totalBytes > 0) {
                            // Bytes are multiplied by 100 in long arithmetic before dividing; for
                            // example 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000
                            // = 25.
                            int progress = (int) ((downloadedBytes * 100) / totalBytes);
                            if (downloadProgressBar != null) downloadProgressBar.setProgress(progress);
                            if (downloadProgressText != null) downloadProgressText.setText(progress + "%");
                        }
                        progressHandler.postDelayed(this, 250);

                    } else if (status == DownloadManager.STATUS_PENDING) {
                        // Pending downloads have no byte counts yet, so the poll only repeats; any
                        // other status, such as an unreadable one, ends the loop without
                        // rescheduling.
                        progressHandler.postDelayed(this, 250);
                    }

                } else {
                    // An empty cursor means DownloadManager no longer knows the ID, so polling
                    // stops.
                    Log.w("SplashActivity", "updateDownloadProgress: Cursor was empty for ID " + downloadID);
                    progressHandler.removeCallbacksAndMessages(null);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the receiver and stops the poll; an active download keeps running in
        // DownloadManager and is picked up again by showUpdateDialog on a later launch.
        unregisterDownloadReceiver();
        progressHandler.removeCallbacksAndMessages(null);
        // shutdown lets already queued tasks finish but rejects new ones.
        networkExecutor.shutdown();
        backgroundExecutor.shutdown();
    }

    /**
     * Opens the main screen (PcView) when hasCredentials is true, otherwise the phone login
     * screen, then finishes the splash.
     */
    private void navigateToNextScreen(boolean hasCredentials) {
        long elapsedTime = System.currentTimeMillis() - startTime;
        // Pads the splash to at least 4000 ms: after 1500 ms the delay is 2500 ms, and after 5000
        // ms it is -1000, which Math.max turns into 0.
        long delay = 4000L - elapsedTime;

        new Handler().postDelayed(() -> {
            SharedPreferences updatePrefs = getSharedPreferences("app_update_prefs", MODE_PRIVATE);
            // Checked when the delay ends rather than now, so an install that became pending in
            // the meantime still keeps the user here.
            if (updatePrefs.getString("pending_install_uri", null) != null) {
                Log.i("SplashActivity", "Navigation cancelled, pending install detected.");
                return;
            }

            Intent intent;
            if (hasCredentials) {
                intent = new Intent(this, PcView.class);
            } else {
                intent = new Intent(this, HomePhoneLoginActivity.class);
            }
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }, Math.max(0, delay));
    }

    /**
     * Warms Glide's disk cache with poster images on the background executor so the main screen
     * can show them sooner; empty or null lists do nothing.
     */
    private void preloadImages(final List<String> urls) {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        backgroundExecutor.execute(() -> {
            for (String imageUrl : urls) {
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    // The application context ties the requests to the app rather than to this
                    // short-lived activity.
                    Glide.with(getApplicationContext())
                            .load(imageUrl)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .preload();
                }
            }
            Log.d("SplashActivity", "Preloading " + urls.size() + " images initiated.");
        });
    }

    /**
     * Turns a rating like "+18" into 18 by dropping "+" and trimming; null, empty or non-numeric
     * values such as "PG" give 0.
     */
    private int getRatingValue(String ratingString) {
        if (ratingString == null || ratingString.isEmpty()) {
            return 0;
        }
        try {
            String cleanedString = ratingString.replace("+", "").trim();
            return Integer.parseInt(cleanedString);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True only when an active network exists and reports itself as connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return false;
    }

    /**
     * Opens the encrypted preferences holding user_id, auth_token and the dashboard flags,
     * building an AES-256-GCM master key on every call; any failure returns null, which callers
     * treat as no stored login.
     */
    private SharedPreferences getSecurePrefs() {
        try {
            MasterKey masterKey = new MasterKey.Builder(getApplicationContext())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            return EncryptedSharedPreferences.create(
                    getApplicationContext(),
                    "amnyar_secure_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            Log.e("SplashActivity", "Failed to create secure shared preferences", e);
            return null;
        }
    }

    /**
     * Reads the whole body as one UTF-8 string, using the error stream for codes 400 and above so
     * error bodies are returned instead of throwing; a missing stream or empty body gives "".
     */
    private String readResponse(HttpURLConnection connection) throws IOException {
        StringBuilder responseString = new StringBuilder();
        InputStream inputStream = null;
        try {
            int responseCode = connection.getResponseCode();
            // getResponseCode returns the cached code, as callers have already requested it.
            if (responseCode >= 200 && responseCode < 400) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }
            if (inputStream != null) {
                try (Scanner scanner = new Scanner(inputStream, "UTF-8")) {
                    // The "\A" delimiter matches only at the start of input, so next() returns the
                    // entire remaining stream as a single token.
                    if (scanner.useDelimiter("\\A").hasNext()) {
                        responseString.append(scanner.next());
                    }
                }
            }
        } finally {
            // Closing errors are ignored because the body has already been read.
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return responseString.toString();
    }
}
