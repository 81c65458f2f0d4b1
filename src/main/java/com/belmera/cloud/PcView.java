/*
 * Serves as the home screen: it binds to a computer-manager service, asks a web API which
 * streaming server this user should use, registers that server with the service and pairs with it
 * when needed, and separately loads the home-screen content (game row, main slider, two banners, a
 * featured game) from a second endpoint. Network and service calls run on two single-thread
 * executors, and every view change is posted to the main thread through runOnUiThread or
 * main-looper handlers. Setup is guarded by isSetupInProgress so only one attempt runs at a time,
 * and it is cleared on every exit path before another attempt can start. Once a server UUID is
 * known, polling updates for that server only are buffered in pendingUpdateMap, flushed into the
 * grid adapter, and a coalesced notifyDataSetChanged redraws the grid.
 */
package com.belmera.cloud;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import androidx.viewpager2.widget.ViewPager2;

import com.belmera.cloud.binding.PlatformBinding;
import com.belmera.cloud.binding.crypto.AndroidCryptoProvider;
import com.belmera.cloud.computers.ComputerManagerListener;
import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.games.AllGamesActivity;
import com.belmera.cloud.games.Game;
import com.belmera.cloud.games.GameDetailsActivity;
import com.belmera.cloud.games.GamesSliderAdapter;
import com.belmera.cloud.games.MainSliderAdapter;
import com.belmera.cloud.grid.PcGridAdapter;
import com.belmera.cloud.grid.assets.DiskAssetLoader;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.NvApp;
import com.belmera.cloud.nvstream.http.NvHTTP;
import com.belmera.cloud.nvstream.http.PairingManager;
import com.belmera.cloud.nvstream.wol.WakeOnLanSender;
import com.belmera.cloud.preferences.GlPreferences;
import com.belmera.cloud.preferences.PreferenceConfiguration;
import com.belmera.cloud.preferences.StreamSettings;
import com.belmera.cloud.ui.AdapterFragmentCallbacks;
import com.belmera.cloud.utils.Dialog;
import com.belmera.cloud.utils.PendingTransactionManager;
import com.belmera.cloud.utils.ServerHelper;
import com.belmera.cloud.utils.ShortcutHelper;
import com.belmera.cloud.utils.UiHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;

public class PcView extends Activity implements
        AdapterFragmentCallbacks, MainSliderAdapter.OnSliderItemClickListener {

    /**
     * Decode settings shared by the banners, the featured icon and preloadImages: automatic disk
     * caching, no fade animation, RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888) and no
     * hardware bitmaps. Preload and display use the same options and the same signature, so Glide
     * builds the same cache key and a preloaded image can be served from cache when it is shown.
     */
    private static final RequestOptions GLIDE_COMMON_OPTS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .dontAnimate()
            .format(DecodeFormat.PREFER_RGB_565)
            .disallowHardwareConfig();

    /**
     * Static, so one list serves every instance of this activity and the screens it opens; a new
     * instance sees the previous contents until its own fetch replaces them. The games adapter
     * holds this same list object, which is why it is cleared and refilled in place rather than
     * reassigned.
     */
    public static ArrayList<Game> gameList = new ArrayList<>();
    /**
     * Recreated by every initializeViews call, so after a configuration change it points at the
     * new adapter attached to the new RecyclerView.
     */
    GamesSliderAdapter gamesAdapter;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d("PcView", "Service Connected");
            managerBinder = (ComputerManagerService.ComputerManagerBinder) binder;

            if (!completeOnCreateCalled) {
                return;
            }
            if (isSetupInProgress) {
                Log.d("PcView", "Service connected, but setup is already in progress.");
                return;
            }
            attemptInitialSetup();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.w("PcView", "Service Disconnected");
            managerBinder = null;
            isSetupInProgress = false;
            apiServerUuid = null;
            if (pcGridAdapter != null && !pcGridAdapter.isEmpty()) {
                pcGridAdapter.clear();
                pcGridAdapter.notifyDataSetChanged();
            }
            updateNoPcLayoutVisibility();
        }
    };
    /**
     * The connection passed to bindService in completeOnCreate and to unbindService in onDestroy.
     */
    private final ServiceConnection pcViewServiceConnection = new PcViewServiceConnection(this);
    private ProgressBar loadingIndicator;
    private TextView statusTextView;
    private Button retryButton;
    private View initial_loading_container, main_content_scrollview, banner_error_container;
    private TextView initial_status_text;
    private RecyclerView gamesRecyclerView;
    private TextView tvShowAllGames, tvShowAllNewGames;
    private ImageView adBannerHome1, adBannerHome2;
    private View adBannerHome1Container, adBannerHome2Container;
    private RelativeLayout featuredGameCard;
    private ImageView featuredIcon;
    private TextView featuredTitle, featuredCategories;
    /**
     * Null until the service is bound and again after onDestroy; every method that calls the
     * service checks it first.
     */
    ComputerManagerService.ComputerManagerBinder managerBinder;
    private CircleImageView profileButton;
    private ViewPager2 mainSlider;
    /**
     * Drives only the slider auto-advance, so removing its callbacks cannot cancel grid refreshes
     * posted on mainHandler.
     */
    private final Handler sliderHandler = new Handler(Looper.getMainLooper());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PcGridAdapter pcGridAdapter;
    /**
     * True while adapterUpdateRunnable is queued; it lets any number of updateComputer calls
     * within one main-loop pass cost a single notifyDataSetChanged.
     */
    private boolean adapterUpdateScheduled = false;
    private final Runnable adapterUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Reset before redrawing, so an update that arrives while this runs schedules a fresh
            // pass instead of being lost.
            adapterUpdateScheduled = false;
            if (pcGridAdapter != null) pcGridAdapter.notifyDataSetChanged();
            updateNoPcLayoutVisibility();
        }
    };
    /**
     * Latest pending details per server UUID; a later update for the same UUID overwrites the
     * earlier one, so only the newest state is applied when the flush runs on the main thread.
     */
    private final ConcurrentHashMap<String, ComputerDetails> pendingUpdateMap = new ConcurrentHashMap<>();

    private final Runnable flushUpdatesRunnable = new Runnable() {
        @Override
        public void run() {
            if (!pendingUpdateMap.isEmpty()) {
                // A ConcurrentHashMap key set may be iterated while entries are removed or added;
                // remove returns null for a key already taken, which the null check skips.
                for (String uuid : pendingUpdateMap.keySet()) {
                    ComputerDetails details = pendingUpdateMap.remove(uuid);
                    if (details != null) updateComputer(details);
                }
            }
        }
    };
    /**
     * Volatile because it is set and cleared from both the main thread and the background
     * executor.
     */
    volatile boolean isSetupInProgress = false;
    /**
     * UUID of the server returned by the API and registered with the service; null means no such
     * server. It filters polling updates, grid updates and grid clicks.
     */
    String apiServerUuid = null;
    /**
     * True only when the server-info response had source "user_meta"; only then is a server
     * registered and paired. The flag is forwarded to the game details, app list and stream
     * screens.
     */
    private boolean isSpecialUser = false;
    private boolean completeOnCreateCalled;
    boolean inForeground;
    /**
     * Tracks whether this activity started polling, so start and stop calls pair up and repeated
     * starts are ignored.
     */
    private boolean runningPolling = false;
    /**
     * Set before stopPolling so notifications that arrive before polling actually ends are dropped
     * instead of queued.
     */
    private boolean freezeUpdates = false;
    /**
     * One thread runs setup, pairing, unpairing, Wake-on-LAN, state refresh and image preload
     * strictly in submission order, at minimum priority so it does not compete with the UI thread.
     */
    final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PcView-Background");
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    /**
     * Kept apart from backgroundExecutor because fetchUiElements is called from inside the setup
     * task; on the same single thread it would wait until registration and pairing had finished.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PcView-Network");
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    private ShortcutHelper shortcutHelper;
    /**
     * Advances one page and wraps: with 4 pages and current page 3, next is 4, which is not below
     * 4, so it goes to 0. It does not repost itself; the next tick is posted by the onPageSelected
     * callback that setupMainSlider registers.
     */
    private final Runnable sliderRunnable = new Runnable() {
        @Override
        public void run() {
            if (mainSlider == null || mainSlider.getAdapter() == null) return;
            int nextItem = mainSlider.getCurrentItem() + 1;
            if (nextItem >= mainSlider.getAdapter().getItemCount()) {
                nextItem = 0;
            }
            mainSlider.setCurrentItem(nextItem, true);
        }
    };

    /**
     * Runs the whole startup flow: guard against re-entry, show the loading screen, then on
     * backgroundExecutor check the network, read stored credentials, call the server-info
     * endpoint, classify the reply, start the home-content fetch, and for special users with a
     * valid server register it and either open its app list or pair with it. Every branch ends by
     * clearing isSetupInProgress, either directly, through handleSetupError or logoutUser, or at
     * the end of doPair.
     */
    final void attemptInitialSetup() {
        if (isSetupInProgress) {
            Log.d("PcView", "Setup already in progress, skipping attempt.");
            return;
        }
        // Fails before the flag is set, so a later retry is not blocked.
        if (managerBinder == null) {
            Log.e("PcView", "Attempting setup but managerBinder is null!");
            handleSetupError("سرویس هنوز آماده نیست");
            return;
        }
        // Set on the calling thread before the task is queued, so a second call made before the
        // task starts is rejected at the check above.
        isSetupInProgress = true;
        runOnUiThread(() -> showLoadingUI("در حال اتصال به سرویس ابری . . ."));
        backgroundExecutor.execute(() -> {
            // Checked inside the task because the system call is made off the main thread; the
            // flag is cleared here and again by handleSetupError.
            if (!isNetworkAvailable()) {
                Log.w("PcView", "Network unavailable during setup attempt.");
                runOnUiThread(() -> {
                    try {
                        handleSetupError(getString(R.string.error_no_internet));
                    } catch (Resources.NotFoundException e) {
                        handleSetupError("لطفا اتصال اینترنت خود را بررسی کنید !");
                    }
                });
                isSetupInProgress = false;
                return;
            }
            // Null means the encrypted store could not be opened. getSecurePrefs has already shown
            // a toast in that case, and the main content comes back.
            SharedPreferences prefs = getSecurePrefs();
            if (prefs == null) {
                isSetupInProgress = false;
                updateNoPcLayoutVisibility();
                return;
            }
            // -1 and null are the "not stored" defaults; either one missing counts as not logged
            // in, and logoutUser clears the flag and leaves the screen.
            int userId = prefs.getInt("user_id", -1);
            String authToken = prefs.getString("auth_token", null);
            if (userId == -1 || authToken == null) {
                Log.e("PcView", "Credentials not found.");
                runOnUiThread(() -> handleSetupError("اطلاعات ورود نامعتبر"));
                logoutUser();
                return;
            }
            String apiUrl = "https://cloud-service.example/wp-json/amncloud/v1/get-server-info";
            // Defaults used when the reply omits a field: the server name and port fall back to
            // these values, while a missing IP leaves serverIp null and marks the reply invalid.
            String serverIp = null, serverName = "CloudServer", responseSource = "";
            int httpPort = 47989;
            boolean isServerInfoValid = false;
            // Non-null only for the two "busy" error codes; such replies are not treated as errors
            // and end with a toast over the normal home screen.
            String finalBusyMessage = null;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(apiUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("X-User-ID", String.valueOf(userId));
                conn.setRequestProperty("X-Auth-Token", authToken);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // getResponseCode comes first so readResponse can pick the body or the error
                // stream for the same status.
                int responseCode = conn.getResponseCode();
                String response = readResponse(conn);
                // A 200 with an empty body does not enter this branch; it reaches the final else
                // and reports a communication error carrying code 200.
                if (responseCode == HttpURLConnection.HTTP_OK && !response.isEmpty()) {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.optBoolean("success", false)) {
                        JSONObject serverData = jsonResponse.optJSONObject("server");
                        if (serverData != null) {
                            serverIp = serverData.optString("ip", null);
                            serverName = serverData.optString("name", "CloudServer");
                            httpPort = serverData.optInt("port", 47989);
                            responseSource = jsonResponse.optString("source");
                            // Decided on every successful reply, so the same user can switch
                            // between the special and the normal path from one launch to the next.
                            if ("user_meta".equals(responseSource)) isSpecialUser = true;
                            else isSpecialUser = false;
                            // A blank or missing IP leaves isServerInfoValid false, so after the
                            // error the flow still falls through to the normal-user branch below.
                            if (serverIp != null && !serverIp.trim().isEmpty()) isServerInfoValid = true;
                            else runOnUiThread(() -> handleSetupError("IP نامعتبر"));
                        } else runOnUiThread(() -> handleSetupError("پاسخ نامعتبر(s)"));
                    } else {
                        String errorCode = jsonResponse.optString("code");
                        // Both codes mean "no server to give", so the home screen loads without a
                        // server and the API's own message is shown instead of an error.
                        if ("all_servers_busy".equals(errorCode) || "no_active_servers".equals(errorCode)) {
                            Log.w("PcView", "All servers are busy or no servers active. Loading UI without a server.");
                            isServerInfoValid = false;
                            finalBusyMessage = jsonResponse.optString("message", "سرورها در دسترس نیستند");
                        } else {
                            handleApiErrorResponse(jsonResponse);
                        }
                    }
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    runOnUiThread(() -> handleSetupError("خطای احراز هویت"));
                    logoutUser();
                } else {
                    // Other statuses still try to read a JSON body; for example a 503 whose body
                    // has code "all_servers_busy" is handled like the busy case above instead of
                    // as an error.
                    String errorMsg = "خطای ارتباط (" + responseCode + ")";
                    if (response != null && !response.isEmpty()) {
                        try {
                            JSONObject errorJson = new JSONObject(response);
                            String errorCode = errorJson.optString("code");
                            if ("all_servers_busy".equals(errorCode) || "no_active_servers".equals(errorCode)) {
                                isServerInfoValid = false;
                                finalBusyMessage = errorJson.optString("message", "ظرفیت سرورها تکمیل است");
                            } else {
                                errorMsg = errorJson.optString("message", errorMsg);
                                String finalErrorMsg = errorMsg;
                                runOnUiThread(() -> handleSetupError(finalErrorMsg));
                            }
                        } catch (Exception e) {
                            Log.e("PcView", "Failed to parse error response", e);
                            String finalErrorMsg1 = errorMsg;
                            runOnUiThread(() -> handleSetupError(finalErrorMsg1));
                        }
                    } else {
                        String finalErrorMsg2 = errorMsg;
                        runOnUiThread(() -> handleSetupError(finalErrorMsg2));
                    }
                }
            } catch (Exception e) {
                Log.e("PcView", "API Ex", e);
                runOnUiThread(() -> handleSetupError("خطای شبکه"));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Runs after every outcome that gets this far, success or error, so the home content
            // loads even when no server is available.
            fetchUiElements();
            if (isServerInfoValid && isSpecialUser) {
                try {
                    // Empties the grid first so only the server about to be added will appear in
                    // it.
                    runOnUiThread(() -> {
                        if (pcGridAdapter != null) {
                            pcGridAdapter.clear();
                            pcGridAdapter.notifyDataSetChanged();
                        }
                        updateNoPcLayoutVisibility();
                    });
                    // The API address is used both as the manual and the local address of the new
                    // record.
                    ComputerDetails.AddressTuple addr = new ComputerDetails.AddressTuple(serverIp, httpPort);
                    ComputerDetails computer = new ComputerDetails();
                    computer.manualAddress = addr;
                    computer.localAddress = addr;
                    computer.name = serverName;
                    Log.d("PcView", "Adding: " + computer.name);
                    // Its boolean result and the following lookup, done with computer.uuid as it
                    // stands after the call, decide the path; a false result or a null lookup each
                    // end with an error message and the flag cleared.
                    boolean added = managerBinder.addComputerBlocking(computer);
                    if (added) {
                        ComputerDetails newDetails = managerBinder.getComputer(computer.uuid);
                        if (newDetails != null) {
                            apiServerUuid = newDetails.uuid;
                            // The games row is told which server its items should launch on.
                            if (gamesAdapter != null) runOnUiThread(() -> gamesAdapter.setServerUuid(apiServerUuid));
                            Log.i("PcView", "Added/Found: " + newDetails.name + ", Pair: " + newDetails.pairState);
                            runOnUiThread(() -> updateNoPcLayoutVisibility());
                            if ("user_meta".equals(responseSource)) {
                                if (newDetails.pairState == PairingManager.PairState.PAIRED) {
                                    Log.i("PcView", "Paired. Navigating for special user...");
                                    runOnUiThread(() -> {
                                        if (statusTextView != null) statusTextView.setText("در حال ورود . . .");
                                        doAppList(newDetails, false, false);
                                    });
                                    isSetupInProgress = false;
                                    // Polling starts only after the flag is cleared, since
                                    // refreshUiState and other callers skip work while setup is in
                                    // progress.
                                    runOnUiThread(this::startComputerUpdates); // on the thread that pauses it
                                } else {
                                    Log.i("PcView", "Pairing needed for special user...");
                                    runOnUiThread(() -> {
                                        if (statusTextView != null) statusTextView.setText("در حال آماده‌سازی . . .");
                                    });
                                    // doPair queues its work on this same single-thread executor,
                                    // so it runs after the current task returns; isSetupInProgress
                                    // stays true until pairing finishes.
                                    doPair(newDetails);
                                }
                            } else {
                                isSetupInProgress = false;
                                runOnUiThread(this::startComputerUpdates);
                            }
                        } else {
                            runOnUiThread(() -> handleSetupError("خطا : جزئیات سرور"));
                            isSetupInProgress = false;
                        }
                    } else {
                        runOnUiThread(() -> handleSetupError("افزودن ناموفق"));
                        isSetupInProgress = false;
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> handleSetupError("خطا پردازش"));
                    Log.e("PcView", "Add/Pair Err", e);
                    isSetupInProgress = false;
                }
            } else {
                // Reached by normal users, busy replies and every error above; the stored UUID is
                // dropped so grid clicks and polling ignore any earlier server.
                Log.d("PcView", "Normal user or no server available. Loading main UI only.");
                apiServerUuid = null;
                isSetupInProgress = false;
                // Skips UI work when the activity is already finishing, for example after
                // logoutUser was queued.
                if (!isFinishing()) {
                    if (finalBusyMessage != null) {
                        String finalBusyMsg = finalBusyMessage;
                        runOnUiThread(() -> Toast.makeText(PcView.this, finalBusyMsg, Toast.LENGTH_LONG).show());
                    }
                    runOnUiThread(() -> updateNoPcLayoutVisibility());
                }
            }
        });
    }

    /**
     * Loads the home content from the ui-elements endpoint. Credentials are read on the calling
     * thread; the request and parsing run on networkExecutor, and results reach the views through
     * two main-thread posts, one for the game list and one for slider, banners and featured card.
     */
    final void fetchUiElements() {
        Log.d("PcView", "Fetching UI elements.");
        SharedPreferences prefs = getSecurePrefs();
        if (prefs == null) return;
        int userId = prefs.getInt("user_id", -1);
        String authToken = prefs.getString("auth_token", null);
        // Without credentials nothing is fetched and the current content stays as it is.
        if (userId == -1 || authToken == null) return;

        networkExecutor.execute(() -> {
            try {
                URL url = new URL("https://cloud-service.example/wp-json/amncloud/v1/ui-elements");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("X-User-ID", String.valueOf(userId));
                conn.setRequestProperty("X-Auth-Token", authToken);
                conn.setConnectTimeout(15000);
                // A longer read timeout than setup's 15 seconds, since this reply carries the
                // whole home content.
                conn.setReadTimeout(20000);
                int responseCode = conn.getResponseCode();
                String response = readResponse(conn);

                // A non-200 status is dropped without a message; the previous content stays on
                // screen.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonResponse = new JSONObject(response);
                    // "success", "data", "main_slider" and "ad_banners" are required: a missing
                    // one throws, the catch below only logs it, and nothing after that point is
                    // applied. A game list already posted still takes effect.
                    if (jsonResponse.getBoolean("success")) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        JSONArray newGamesArray = data.optJSONArray("games");

                        if (newGamesArray != null) {
                            // gameList is static and shared with the adapter and later screens. It
                            // is replaced only when the response contains "games", on the main
                            // thread where the adapter reads it. A malformed entry is logged and
                            // skipped, and the rest still load.
                            ArrayList<Game> newGames = new ArrayList<>();
                            for (int i = 0; i < newGamesArray.length(); i++) {
                                try {
                                    newGames.add(new Game(newGamesArray.getJSONObject(i)));
                                } catch (Exception e) {
                                    Log.e("PcView", "Error parsing game at index " + i, e);
                                }
                            }
                            runOnUiThread(() -> {
                                gameList.clear();
                                gameList.addAll(newGames);
                                if (gamesAdapter != null) gamesAdapter.notifyDataSetChanged();
                            });
                        }

                        JSONArray sliderArray = data.getJSONArray("main_slider");
                        ArrayList<SliderItem> sliderItems = new ArrayList<>();
                        List<String> imageUrlsToPreload = new ArrayList<>();
                        for (int i = 0; i < sliderArray.length(); i++) {
                            JSONObject item = sliderArray.getJSONObject(i);
                            SliderItem sliderItem = new SliderItem();
                            sliderItem.image = new Game.ImageUrlCollection(item.optJSONObject("image"));
                            sliderItem.link = item.optString("link");
                            sliderItems.add(sliderItem);
                            if (sliderItem.image != null) {
                                imageUrlsToPreload.add(sliderItem.image.getOptimalUrl());
                            }
                        }
                        // Starts caching slider images before the slider adapter asks for them;
                        // the work is queued on backgroundExecutor, so it waits for any running
                        // setup task.
                        preloadImages(imageUrlsToPreload);

                        JSONObject adBanners = data.getJSONObject("ad_banners");
                        JSONObject banner1Data = adBanners.optJSONObject("home_1");
                        JSONObject banner2Data = adBanners.optJSONObject("home_2");
                        // Each banner is optional; a missing entry gives a null URL, and that
                        // banner is left unchanged below.
                        Game.ImageUrlCollection imageCollection1 = banner1Data != null ? new Game.ImageUrlCollection(banner1Data.optJSONObject("image")) : null;
                        String imageUrl1 = imageCollection1 != null ? imageCollection1.getOptimalUrl() : null;
                        final String link1 = banner1Data != null ? banner1Data.optString("link") : null;
                        Game.ImageUrlCollection imageCollection2 = banner2Data != null ? new Game.ImageUrlCollection(banner2Data.optJSONObject("image")) : null;
                        String imageUrl2 = imageCollection2 != null ? imageCollection2.getOptimalUrl() : null;
                        final String link2 = banner2Data != null ? banner2Data.optString("link") : null;

                        JSONObject featuredGameJson = data.optJSONObject("featured_game");

                        // Final locals so the UI lambda can capture them; an id of 0 (missing
                        // entry or missing "id") hides the featured card.
                        final int featuredGameId;
                        final String featuredTitle;
                        final String featuredCategories;
                        final String featuredIconUrl;

                        if (featuredGameJson != null) {
                            featuredGameId = featuredGameJson.optInt("id", 0);
                            featuredTitle = featuredGameJson.optString("title");
                            featuredCategories = featuredGameJson.optString("categories_formatted");
                            Game.ImageUrlCollection iconCollection = featuredGameJson.optJSONObject("icon") != null ?
                                    new Game.ImageUrlCollection(featuredGameJson.optJSONObject("icon")) : null;
                            featuredIconUrl = iconCollection != null ? iconCollection.getOptimalUrl() : null;
                        } else {
                            featuredGameId = 0;
                            featuredTitle = null;
                            featuredCategories = null;
                            featuredIconUrl = null;
                        }

                        runOnUiThread(() -> {
                            // An empty slider list leaves the current slider adapter in place.
                            setupMainSlider(sliderItems);

                            if (adBannerHome1 != null && imageUrl1 != null && !imageUrl1.isEmpty()) {
                                // The click listener is installed only when an image is loaded,
                                // and the link is checked again at click time so an empty link
                                // does nothing.
                                Glide.with(PcView.this).load(imageUrl1).apply(GLIDE_COMMON_OPTS).signature(new MoonlightGlideModule.WeeklyCacheSignature()).into(adBannerHome1);
                                adBannerHome1Container.setOnClickListener(v -> {
                                    if (link1 != null && !link1.isEmpty()) {
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link1)));
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(PcView.this, "مرورگری برای باز کردن لینک یافت نشد.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                            if (adBannerHome2 != null && imageUrl2 != null && !imageUrl2.isEmpty()) {
                                Glide.with(PcView.this).load(imageUrl2).apply(GLIDE_COMMON_OPTS).signature(new MoonlightGlideModule.WeeklyCacheSignature()).into(adBannerHome2);
                                adBannerHome2Container.setOnClickListener(v -> {
                                    if (link2 != null && !link2.isEmpty()) {
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link2)));
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(PcView.this, "مرورگری برای باز کردن لینک یافت نشد.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }

                            if (featuredGameId != 0 && featuredGameCard != null) {
                                featuredGameCard.setVisibility(View.VISIBLE);
                                // The String locals shadow the TextView fields of the same names,
                                // so the fields are reached through this, which inside the lambda
                                // is the activity.
                                if (featuredTitle != null) this.featuredTitle.setText(featuredTitle);
                                if (featuredCategories != null && !featuredCategories.isEmpty()) this.featuredCategories.setText(featuredCategories);
                                else this.featuredCategories.setText("");
                                if (featuredIconUrl != null) {
                                    Glide.with(PcView.this).load(featuredIconUrl).apply(GLIDE_COMMON_OPTS).signature(new MoonlightGlideModule.WeeklyCacheSignature()).into(featuredIcon);
                                }
                                featuredGameCard.setOnClickListener(v -> {
                                    // The game is looked up in gameList when the card is clicked,
                                    // not when it is bound, so a list refreshed later is still
                                    // searched; an id absent from the list gives a toast.
                                    Game game = null;
                                    for (Game g : gameList) {
                                        if (g.getId() == featuredGameId) {
                                            game = g;
                                            break;
                                        }
                                    }
                                    if (game != null) {
                                        Intent intent = new Intent(PcView.this, GameDetailsActivity.class);
                                        intent.putExtra("extra_game", game);
                                        intent.putExtra("IS_SPECIAL_USER", isSpecialUser);
                                        startActivity(intent);
                                    } else {
                                        Log.w("PcView", "Featured game clicked but not found in gameList (ID: " + featuredGameId + ")");
                                        Toast.makeText(PcView.this, "اطلاعات بازی یافت نشد.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (featuredGameCard != null) {
                                featuredGameCard.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                // Reached only when no exception was thrown earlier in the try block.
                conn.disconnect();
            } catch (Exception e) {
                Log.e("PcView", "Fetch UI Elements Exception", e);
            }
        });
    }

    /**
     * Hands the stored credentials to PendingTransactionManager; without a logged-in user it only
     * logs and returns.
     */
    private void retryPendingTransactions() {
        Log.d("PcView", "Checking for pending transactions to retry.");
        SharedPreferences prefs = getSecurePrefs();
        if (prefs == null) return;
        int userId = prefs.getInt("user_id", -1);
        String authToken = prefs.getString("auth_token", null);
        if (userId == -1 || authToken == null) {
            Log.w("PcView", "Cannot retry pending transactions, user not logged in.");
            return;
        }
        PendingTransactionManager manager = new PendingTransactionManager(this, String.valueOf(userId), authToken);
        manager.retryPendingTransactions();
    }

    /**
     * Reads the whole body as UTF-8: 2xx and 3xx statuses read the input stream, anything else the
     * error stream, so a 404 still returns the server's JSON error. The "\A" delimiter makes the
     * scanner return the entire stream as one token. A missing or empty stream gives an empty
     * string, never null.
     */
    private String readResponse(HttpURLConnection conn) throws IOException {
        StringBuilder responseBuilder = new StringBuilder();
        InputStream is = null;
        try {
            int responseCode = conn.getResponseCode();
            is = (responseCode >= 200 && responseCode < 400) ? conn.getInputStream() : conn.getErrorStream();
            if (is != null) {
                try (Scanner s = new Scanner(is, "UTF-8")) {
                    s.useDelimiter("\\A");
                    if (s.hasNext()) responseBuilder.append(s.next());
                }
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException closeEx) { /* ignore */ }
            }
        }
        return responseBuilder.toString();
    }

    /**
     * Builds the toast text from the reply's "message": most codes get an error prefix, while the
     * two busy codes show the server's message as it is. Safe to call off the main thread because
     * handleSetupError posts its own UI work.
     */
    private void handleApiErrorResponse(JSONObject response) {
        String serverMessage = response.optString("message", "خطای سرور");
        String errorCode = response.optString("code");
        Log.w("PcView", "API Error: Code=" + errorCode + ", Msg=" + serverMessage);
        String finalToastMsg = "خطا: " + serverMessage;
        if ("no_active_servers".equals(errorCode) || "all_servers_busy".equals(errorCode)) {
            finalToastMsg = serverMessage;
        }
        String finalToastMsgUI = finalToastMsg;
        runOnUiThread(() -> handleSetupError(finalToastMsgUI));
    }

    /**
     * Shows the full-screen loading panel with the given message and hides the main content; it
     * posts itself, so any thread may call it.
     */
    private void showLoadingUI(String message) {
        runOnUiThread(() -> {
            if (initial_loading_container != null) {
                initial_loading_container.setVisibility(View.VISIBLE);
            }
            if (initial_status_text != null) {
                initial_status_text.setText(message);
            }
            if (main_content_scrollview != null) {
                main_content_scrollview.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Ends a setup attempt: the flag is cleared at once on the caller's thread, then the message
     * is shown and the main content replaces the loading panel. The error banner is hidden, so
     * errors surface only as toasts.
     */
    final void handleSetupError(String message) {
        isSetupInProgress = false;
        runOnUiThread(() -> {
            Toast.makeText(PcView.this, message, Toast.LENGTH_LONG).show();
            if (initial_loading_container != null) {
                initial_loading_container.setVisibility(View.GONE);
            }
            if (main_content_scrollview != null) {
                main_content_scrollview.setVisibility(View.VISIBLE);
            }
            if (mainSlider != null) {
                mainSlider.setVisibility(View.VISIBLE);
            }
            if (banner_error_container != null) {
                banner_error_container.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Static so every instance shares one opened encrypted store; volatile so the double-checked
     * lock below publishes a fully created instance to other threads.
     */
    private static volatile SharedPreferences securePrefsInstance;

    /**
     * Returns the encrypted preferences, creating them once under a class lock. When creation
     * fails the field stays null, a toast is posted and null is returned, so the next call tries
     * again.
     */
    private SharedPreferences getSecurePrefs() {
        if (securePrefsInstance != null) return securePrefsInstance;
        synchronized (PcView.class) {
            if (securePrefsInstance == null) {
                try {
                    // Built from the application context, so the static field never holds this
                    // activity.
                    MasterKey masterKey = new MasterKey.Builder(getApplicationContext()).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
                    securePrefsInstance = EncryptedSharedPreferences.create(getApplicationContext(), "amnyar_secure_prefs", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                } catch (Exception e) {
                    Log.e("PcView", "Prefs Error", e);
                    runOnUiThread(() -> Toast.makeText(PcView.this, "خطای ذخیره ‌سازی", Toast.LENGTH_LONG).show());
                }
            }
            return securePrefsInstance;
        }
    }

    /**
     * Runs entirely on the main thread: clears every stored value, not only the credentials, then
     * starts the login screen in a new task with the old task cleared and finishes this activity.
     */
    private void logoutUser() {
        runOnUiThread(() -> {
            isSetupInProgress = false;
            SharedPreferences prefs = getSecurePrefs();
            if (prefs != null) {
                prefs.edit().clear().apply();
            }
            Intent intent = new Intent(PcView.this, HomePhoneLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }

    /**
     * Counts a network as available while it is still connecting, so a later request may still
     * fail and is handled by its own error path.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnectedOrConnecting();
        }
        return false;
    }

    /**
     * Only does work after completeOnCreate; before that the GL probe screen is still showing. The
     * layout is inflated again, while pcGridAdapter and its entries are kept.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (completeOnCreateCalled) {
            Log.d("PcView", "Re-initializing views after configuration change");
            initializeViews();
            updateNoPcLayoutVisibility();
            // The new views are filled again: the games row's server, then slider, banners and featured card.
            if (apiServerUuid != null) gamesAdapter.setServerUuid(apiServerUuid);
            fetchUiElements();
        }
    }

    /**
     * Opens the full games screen with the whole list and the category string as extras.
     */
    private void showGamesByCategory(String category) {
        Intent intent = new Intent(PcView.this, AllGamesActivity.class);
        intent.putParcelableArrayListExtra("extra_games_list", gameList);
        intent.putExtra("extra_category", category);
        startActivity(intent);
    }

    /**
     * Like showGamesByCategory, with a fixed key string in place of a category name.
     */
    private void showNewGames() {
        Intent intent = new Intent(PcView.this, AllGamesActivity.class);
        intent.putParcelableArrayListExtra("extra_games_list", gameList);
        intent.putExtra("extra_category", "FILTER_KEY_NEW_GAMES");
        startActivity(intent);
    }

    /**
     * Inflates the layout and rebinds every view field and listener; it runs again on each
     * configuration change, so no listener may rely on an earlier view. The games adapter is new
     * each time, while the grid adapter is reused.
     */
    private void initializeViews() {
        setContentView(R.layout.activity_pc_view);
        UiHelper.notifyNewRootView(this);

        initial_loading_container = findViewById(R.id.initial_loading_container);
        initial_status_text = findViewById(R.id.initial_status_text);
        main_content_scrollview = findViewById(R.id.main_content_scrollview);
        banner_error_container = findViewById(R.id.banner_error_container);
        View manuallyAddPc = findViewById(R.id.manuallyAddPc);
        profileButton = findViewById(R.id.profileButton);
        mainSlider = findViewById(R.id.main_slider);
        loadingIndicator = findViewById(R.id.loadingIndicator);
        statusTextView = findViewById(R.id.statusTextView);
        retryButton = findViewById(R.id.retry_button);

        gamesRecyclerView = findViewById(R.id.recycler_view_games);
        tvShowAllGames = findViewById(R.id.tv_show_all_games);
        tvShowAllNewGames = findViewById(R.id.tv_show_all_new_games);
        adBannerHome1 = findViewById(R.id.ad_banner_home_1);
        adBannerHome2 = findViewById(R.id.ad_banner_home_2);
        adBannerHome1Container = findViewById(R.id.ad_banner_home_1_container);
        adBannerHome2Container = findViewById(R.id.ad_banner_home_2_container);
        featuredGameCard = findViewById(R.id.featured_game_card);
        featuredIcon = findViewById(R.id.featured_icon);
        featuredTitle = findViewById(R.id.featured_title);
        featuredCategories = findViewById(R.id.featured_categories);
        ImageButton settingsButton = findViewById(R.id.settingsButton);
        ImageButton helpButton = findViewById(R.id.helpButton);

        // Category click listeners
        findViewById(R.id.category_action).setOnClickListener(v -> showGamesByCategory("اکشن"));
        findViewById(R.id.category_adventure).setOnClickListener(v -> showGamesByCategory("ماجراجویی"));
        findViewById(R.id.category_horror).setOnClickListener(v -> showGamesByCategory("ترسناک"));
        findViewById(R.id.category_open_world).setOnClickListener(v -> showGamesByCategory("جهان باز"));
        findViewById(R.id.category_simulation).setOnClickListener(v -> showGamesByCategory("شبیه ‌سازی"));
        findViewById(R.id.category_racing).setOnClickListener(v -> showGamesByCategory("مسابقه‌ای"));
        findViewById(R.id.category_rpg).setOnClickListener(v -> showGamesByCategory("نقش‌ آفرینی"));
        findViewById(R.id.category_sports).setOnClickListener(v -> showGamesByCategory("ورزشی"));


        if (retryButton != null) {
            // The retry button restarts the whole setup flow; attemptInitialSetup ignores the
            // click while an attempt is still running.
            retryButton.setOnClickListener(v -> {
                Log.d("PcView", "Retry button clicked");
                showLoadingUI("در حال اتصال مجدد . . .");
                attemptInitialSetup();
            });
        }
        if (settingsButton != null) {
            // The settings screen opens only when "adv_options_enabled" is true in the encrypted
            // store; otherwise the click only logs.
            settingsButton.setOnClickListener(v -> {
                SharedPreferences prefs = getSecurePrefs();
                boolean advancedOptionsEnabled = false;
                if (prefs != null) {
                    advancedOptionsEnabled = prefs.getBoolean("adv_options_enabled", false);
                }

                if (advancedOptionsEnabled) {
                    Intent intent = new Intent(PcView.this, StreamSettings.class);
                    startActivity(intent);
                } else {
                    Log.d("PcView", "Advanced settings are disabled by admin.");
                }
            });
        }
        if (helpButton != null) {
            helpButton.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cloud-service.example/help/"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "خطا: مرورگری یافت نشد.", Toast.LENGTH_SHORT).show();
                }
            });
        }


        // Both the add button and the profile image open the same dashboard screen.
        if (manuallyAddPc != null) {
            manuallyAddPc.setOnClickListener(v -> {
                Intent intent = new Intent(PcView.this, DashboardActivity.class);
                startActivity(intent);
            });
        }
        if (profileButton != null) {
            profileButton.setOnClickListener(v -> {
                Intent intent = new Intent(PcView.this, DashboardActivity.class);
                startActivity(intent);
            });
        }

        // Horizontal row bound to the shared static gameList.
        gamesRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        gamesAdapter = new GamesSliderAdapter(this, gameList);
        gamesRecyclerView.setAdapter(gamesAdapter);

        gamesRecyclerView.setHasFixedSize(true);
        gamesRecyclerView.setNestedScrollingEnabled(false);
        gamesRecyclerView.setItemAnimator(null);
        // Keeps 6 off-screen item views on low-RAM devices and 12 otherwise.
        gamesRecyclerView.setItemViewCacheSize((getSystemService(Context.ACTIVITY_SERVICE) != null && ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice()) ? 6 : 12);

        if (mainSlider != null) {
            // Keeps 1 neighbouring page alive on low-RAM devices and 3 otherwise.
            mainSlider.setOffscreenPageLimit((getSystemService(Context.ACTIVITY_SERVICE) != null && ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice()) ? 1 : 3);
            // ViewPager2 hosts its pages in an internal RecyclerView as its first child; the
            // instanceof check keeps this a no-op if that child is something else.
            View innerView = mainSlider.getChildAt(0);
            if (innerView instanceof RecyclerView) {
                RecyclerView innerRecyclerView = (RecyclerView) innerView;
                innerRecyclerView.setItemAnimator(null);
                innerRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
        }

        View.OnClickListener showAllListener = v -> {
            Intent intent = new Intent(PcView.this, AllGamesActivity.class);
            intent.putParcelableArrayListExtra("extra_games_list", gameList);
            startActivity(intent);
        };
        tvShowAllGames.setOnClickListener(showAllListener);
        tvShowAllNewGames.setOnClickListener(v -> showNewGames());

        // Normally already created by completeOnCreate; the check keeps the same adapter, and its
        // entries, across re-inflations.
        if (pcGridAdapter == null) {
            pcGridAdapter = new PcGridAdapter(PcView.this, PreferenceConfiguration.readPreferences(PcView.this));
        }
        // Attaches the grid adapter and its click and context-menu handling to the grid view in
        // this layout.
        receiveAbsListView(findViewById(R.id.fragmentView));
    }

    /**
     * Installs a new slider adapter for the items and restarts the 5-second auto-advance. Each
     * page change, manual or automatic, cancels the pending tick and schedules another 5 seconds
     * later.
     */
    private void setupMainSlider(ArrayList<SliderItem> items) {
        if (mainSlider == null || items == null || items.isEmpty()) return;
        mainSlider.setAdapter(new MainSliderAdapter(PcView.this, items, PcView.this, isSpecialUser));

        sliderHandler.removeCallbacks(sliderRunnable);
        sliderHandler.postDelayed(sliderRunnable, 5000);

        mainSlider.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                sliderHandler.removeCallbacks(sliderRunnable);
                sliderHandler.postDelayed(sliderRunnable, 5000);
            }
        });
    }

    /**
     * Needs the GPU renderer name before the main UI is built. The value is cached with the build
     * fingerprint, so it is read again only after a system update; otherwise a throwaway
     * GLSurfaceView reads it on the GL thread and then calls completeOnCreate on the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.setLocale(this);
        inForeground = true;
        GlPreferences glPrefs = GlPreferences.readPreferences(this);
        if (glPrefs.savedFingerprint.equals(Build.FINGERPRINT) && !glPrefs.glRenderer.isEmpty()) {
            LimeLog.info("Cached GL Renderer: " + glPrefs.glRenderer);
            completeOnCreate();
            return;
        }
        GLSurfaceView surfaceView = new GLSurfaceView(this);
        surfaceView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // Runs on the GL thread; the preferences are written before the main thread is
                // asked to continue.
                glPrefs.glRenderer = gl.glGetString(GL10.GL_RENDERER);
                glPrefs.savedFingerprint = Build.FINGERPRINT;
                glPrefs.writePreferences();
                LimeLog.info("Fetched GL Renderer: " + glPrefs.glRenderer);
                runOnUiThread(PcView.this::completeOnCreate);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }
        });
        setContentView(surfaceView);
        if (findViewById(android.R.id.content) != null) {
            findViewById(android.R.id.content).setTag(false);
        }
    }

    /**
     * Idempotent. The service is bound last, so the views exist before the connection callback
     * starts setup.
     */
    private void completeOnCreate() {
        if (completeOnCreateCalled) {
            return;
        }
        completeOnCreateCalled = true;
        shortcutHelper = new ShortcutHelper(this);
        if (pcGridAdapter == null) {
            pcGridAdapter = new PcGridAdapter(PcView.this, PreferenceConfiguration.readPreferences(PcView.this));
        }
        initializeViews();
        retryPendingTransactions();

        Intent intent = new Intent(this, ComputerManagerService.class);
        bindService(intent, pcViewServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Starts polling only when the binder exists, polling is not already running and the activity
     * is in the foreground. Updates for any server other than apiServerUuid are dropped, so
     * nothing is buffered while that UUID is null.
     */
    final void startComputerUpdates() {
        Log.d("PcView", "startComputerUpdates called. API Server UUID: " + apiServerUuid);
        if (managerBinder != null && !runningPolling && inForeground) {
            freezeUpdates = false;
            managerBinder.startPolling(new ComputerManagerListener() {
                @Override
                public void notifyComputerUpdated(final ComputerDetails details) {
                    if (!freezeUpdates) {
                        if (details != null && apiServerUuid != null && apiServerUuid.equals(details.uuid)) {
                            pendingUpdateMap.put(details.uuid, details);
                            // Debounce: each update cancels the pending flush and schedules a new
                            // one 32 ms later. Updates at 0, 10 and 20 ms give one flush at 52 ms,
                            // applying the newest details per UUID.
                            mainHandler.removeCallbacks(flushUpdatesRunnable);
                            mainHandler.postDelayed(flushUpdatesRunnable, 32);
                        }
                    }
                }
            });
            runningPolling = true;
            Log.i("PcView", "Polling started.");
        } else {
            Log.w("PcView", "Polling not started.");
        }
    }

    /**
     * Stops polling started by this activity; with wait true it also calls waitForPollingStopped
     * before clearing runningPolling. Every call in this class passes false.
     */
    final void stopComputerUpdates(boolean wait) {
        Log.d("PcView", "stopComputerUpdates called (wait=" + wait + ")");
        if (managerBinder != null && runningPolling) {
            freezeUpdates = true;
            managerBinder.stopPolling();
            if (wait) {
                Log.d("PcView", "Waiting for polling to stop . . .");
                managerBinder.waitForPollingStopped();
                Log.d("PcView", "Polling stopped.");
            }
            runningPolling = false;
        }
    }

    /**
     * After shutdown, tasks already queued still run, and any further execute call on these
     * executors throws RejectedExecutionException. Posted callbacks are removed before the binder
     * is dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        backgroundExecutor.shutdown();
        networkExecutor.shutdown();
        sliderHandler.removeCallbacks(sliderRunnable);
        mainHandler.removeCallbacks(adapterUpdateRunnable);
        mainHandler.removeCallbacks(flushUpdatesRunnable);
        pendingUpdateMap.clear();
        if (managerBinder != null) {
            try {
                stopComputerUpdates(false);
                unbindService(pcViewServiceConnection);
            } catch (Exception e) {
            }
            managerBinder = null;
        }
        isSetupInProgress = false;
        apiServerUuid = null;
    }

    /**
     * Redraws the games row, refreshes the grid from the service, restarts polling when a server
     * is known, and resumes the slider timer that onPause removed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
        UiHelper.showDecoderCrashDialog(this);

        Log.d("PcView", "onResume: Checking state.");
        if (gamesAdapter != null && gamesRecyclerView != null && gamesRecyclerView.isAttachedToWindow()) {
            gamesRecyclerView.post(() -> gamesAdapter.notifyDataSetChanged());
        }

        refreshUiState();
        if (managerBinder != null && apiServerUuid != null && !runningPolling) {
            startComputerUpdates();
        }
        sliderHandler.postDelayed(sliderRunnable, 5000);
    }

    /**
     * Rebuilds the grid from the service's record for apiServerUuid. It does nothing while setup
     * runs, since setup owns the grid then, and empties the grid when no server is known or the
     * service no longer has it.
     */
    private void refreshUiState() {
        if (isSetupInProgress) {
            Log.d("PcView", "Setup is in progress, refreshUiState doing nothing now.");
            return;
        }
        if (managerBinder == null) {
            Log.w("PcView", "refreshUiState called but binder is null.");
            updateNoPcLayoutVisibility();
            return;
        }
        if (apiServerUuid != null) {
            Log.d("PcView", "Refreshing UI state for " + apiServerUuid);
            backgroundExecutor.execute(() -> {
                // The lookup runs on backgroundExecutor; the grid is only touched inside the
                // runOnUiThread block.
                ComputerDetails details = managerBinder.getComputer(apiServerUuid);
                runOnUiThread(() -> {
                    if (details != null) {
                        Log.d("PcView", "Current state is " + details.state + ", PairState: " + details.pairState);
                        updateComputer(new ComputerDetails(details)); // a copy: polling changes the service's record in place
                    } else {
                        Log.w("PcView", "Could not get computer details for " + apiServerUuid + " on refresh.");
                        if (pcGridAdapter != null) {
                            pcGridAdapter.clear();
                            pcGridAdapter.notifyDataSetChanged();
                        }
                    }
                    updateNoPcLayoutVisibility();
                });
            });
        } else {
            Log.d("PcView", "No API server UUID known, ensuring empty/error state.");
            if (pcGridAdapter != null) {
                pcGridAdapter.clear();
                pcGridAdapter.notifyDataSetChanged();
            }
            updateNoPcLayoutVisibility();
        }
    }

    /**
     * Stops polling and drops every posted slider, redraw and flush callback; updates still in
     * pendingUpdateMap stay there until a later flush.
     */
    @Override
    protected void onPause() {
        super.onPause();
        inForeground = false;
        Log.d("PcView", "onPause: Stopping updates.");
        stopComputerUpdates(false);
        sliderHandler.removeCallbacks(sliderRunnable);
        mainHandler.removeCallbacks(adapterUpdateRunnable);
        mainHandler.removeCallbacks(flushUpdatesRunnable);
    }

    @Override
    protected void onStop() {
        // Closes this app's dialogs when the screen is no longer visible.
        super.onStop();
        Dialog.closeDialogs();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            Glide.get(this).trimMemory(level);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            Glide.get(this).clearMemory();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        stopComputerUpdates(false);
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The position is checked against the current count because the grid may have changed
        // since the long press.
        if (info == null || pcGridAdapter == null || info.position >= pcGridAdapter.getCount()) {
            return;
        }
        ComputerObject computerObj = (ComputerObject) pcGridAdapter.getItem(info.position);
        if (computerObj == null || computerObj.details == null) return;
        menu.clearHeader();
        String headerTitleBase = "لیست بازی ها";
        try {
            headerTitleBase = getString(R.string.activity_title_game_list);
        } catch (Resources.NotFoundException e) {
        }
        headerTitleBase += " - ";
        // Any state other than ONLINE or OFFLINE, UNKNOWN included, gets the "unknown" header
        // text.
        switch (computerObj.details.state) {
            case ONLINE:
                headerTitleBase += getString(R.string.pcview_menu_header_online);
                break;
            case OFFLINE:
                menu.setHeaderIcon(R.drawable.ic_pc_offline);
                headerTitleBase += getString(R.string.pcview_menu_header_offline);
                break;
            default:
                headerTitleBase += getString(R.string.pcview_menu_header_unknown);
                break;
        }
        menu.setHeaderTitle(headerTitleBase);
        if (computerObj.details.state == ComputerDetails.State.OFFLINE || computerObj.details.state == ComputerDetails.State.UNKNOWN) {
            if (computerObj.details.macAddress != null && !computerObj.details.macAddress.isEmpty())
                menu.add(0, 4, 1, R.string.pcview_menu_send_wol);
        } else {
            if (computerObj.details.pairState != PairingManager.PairState.PAIRED) {
                menu.add(0, 2, 1, R.string.pcview_menu_pair_pc);
            } else {
                if (computerObj.details.runningGameId != 0) {
                    menu.add(0, 6, 1, R.string.applist_menu_resume);
                    menu.add(0, 7, 2, R.string.applist_menu_quit);
                }
                menu.add(0, 9, 4, R.string.pcview_menu_app_list);
                try {
                    menu.add(0, 3, 5, R.string.pcview_menu_unpair);
                } catch (Resources.NotFoundException e) {
                    Log.w("PcView", "pcview_menu_unpair missing");
                }
            }
        }
        menu.add(0, 10, 6, R.string.pcview_menu_test_network);
        menu.add(0, 5, 7, R.string.pcview_menu_delete_pc);
        menu.add(0, 8, 8, R.string.pcview_menu_details);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        Log.d("PcView", "onContextMenuClosed: Starting updates.");
        startComputerUpdates();
    }

    /**
     * Pairs with the server using a freshly generated PIN, without showing it to the user. Failed
     * preconditions end the setup attempt at once; otherwise the work runs on backgroundExecutor
     * and the result is applied on the main thread. Success opens the app list as a new pairing,
     * clears the setup flag and starts polling; every failure goes through handleSetupError.
     */
    private void doPair(ComputerDetails details) {
        if (details == null || details.activeAddress == null || details.state == ComputerDetails.State.OFFLINE || managerBinder == null) {
            runOnUiThread(() -> Toast.makeText(PcView.this, "شرایط همگام سازی نامناسب", Toast.LENGTH_SHORT).show());
            handleSetupError("شرایط لازم برای همگام سازی مهیا نیست");
            return;
        }
        backgroundExecutor.execute(() -> {
            boolean paired = false;
            String message = null;
            try {
                AndroidCryptoProvider cc = (AndroidCryptoProvider) PlatformBinding.getCryptoProvider(PcView.this);
                if (cc == null || cc.getClientCertificate() == null) {
                    throw new IOException("Crypto N/A");
                }
                // Connects to the server's current address and HTTPS port with the service's
                // client id, the certificate stored for the server and this device's crypto
                // provider.
                NvHTTP httpConn = new NvHTTP(ServerHelper.getCurrentAddressFromComputer(details), details.httpsPort, managerBinder.getUniqueId(), details.serverCert, cc);
                final String pinStr = PairingManager.generatePinString();
                Log.i("PcView", "Attempting pairing (Dialog hidden) . . .");
                PairingManager pm = httpConn.getPairingManager();
                String serverInfo = httpConn.getServerInfo(true);
                if (serverInfo == null || serverInfo.isEmpty())
                    throw new IOException("No XML");
                PairingManager.PairState pairState = pm.pair(serverInfo, pinStr);
                switch (pairState) {
                    case PAIRED:
                        paired = true;
                        // The certificate is written into the service's record for the server, and
                        // its state is invalidated so the next poll sees the new pair state.
                        ComputerDetails cd = managerBinder.getComputer(details.uuid);
                        if (cd != null) cd.serverCert = pm.getPairedCert();
                        managerBinder.invalidateStateForComputer(details.uuid);
                        Log.i("PcView", "Pair OK");
                        break;
                    case PIN_WRONG:
                        message = getString(R.string.pair_incorrect_pin);
                        break;
                    case FAILED:
                        // A failure while a game is running gets its own message.
                        message = getString(details.runningGameId != 0 ? R.string.pair_pc_ingame : R.string.pair_fail);
                        break;
                    case ALREADY_IN_PROGRESS:
                        message = getString(R.string.pair_already_in_progress);
                        break;
                    default:
                        message = "State: " + pairState;
                        break;
                }
            } catch (Exception e) {
                Log.e("PcView", "doPair Err", e);
                message = "خطا: " + e.getMessage();
            } finally {
                // Runs on every outcome, so dialogs are closed before the result is shown.
                runOnUiThread(Dialog::closeDialogs);
            }
            final boolean finalPaired = paired;
            final String finalMessage = message;
            runOnUiThread(() -> {
                if (finalPaired) {
                    Log.i("PcView", "Pairing successful, navigating . . .");
                    if (statusTextView != null)
                        statusTextView.setText("همگام سازی موفق");
                    doAppList(details, true, false);
                    isSetupInProgress = false;
                    startComputerUpdates();
                } else {
                    if (finalMessage != null)
                        handleSetupError("همگام سازی ناموفق : " + finalMessage);
                    else handleSetupError("همگام سازی ناموفق");
                }
            });
        });
    }

    /**
     * Sends the magic packet for any state except ONLINE, and only when a MAC address is known;
     * the result is shown as a toast.
     */
    private void doWakeOnLan(ComputerDetails details) {
        if (details == null || details.state == ComputerDetails.State.ONLINE || details.macAddress == null || details.macAddress.isEmpty()) {
            Toast.makeText(PcView.this, "Cannot send WOL", Toast.LENGTH_SHORT).show();
            return;
        }
        backgroundExecutor.execute(() -> {
            String message;
            try {
                WakeOnLanSender.sendWolPacket(details);
                message = getString(R.string.wol_waking_msg);
            } catch (Exception e) {
                message = getString(R.string.wol_fail);
                Log.e("PcView", "WOL Err", e);
            }
            final String fMsg = message;
            runOnUiThread(() -> Toast.makeText(PcView.this, fMsg, Toast.LENGTH_LONG).show());
        });
    }

    /**
     * Unpairs only when the server reports PAIRED and counts it a success only when it reports
     * NOT_PAIRED afterwards; the service's state for the server is invalidated only on success.
     */
    private void doUnpair(ComputerDetails details) {
        if (details == null || details.activeAddress == null || details.state == ComputerDetails.State.OFFLINE || managerBinder == null) {
            Toast.makeText(PcView.this, "Cannot unpair", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Toast.makeText(PcView.this, getString(R.string.unpairing), Toast.LENGTH_SHORT).show();
        } catch (Resources.NotFoundException e) {
            Toast.makeText(PcView.this, "Unpairing . . .", Toast.LENGTH_SHORT).show();
        }
        backgroundExecutor.execute(() -> {
            String message;
            try {
                AndroidCryptoProvider cc = (AndroidCryptoProvider) PlatformBinding.getCryptoProvider(PcView.this);
                if (cc == null) throw new IOException("No Crypto");
                NvHTTP httpConn = new NvHTTP(ServerHelper.getCurrentAddressFromComputer(details), details.httpsPort, managerBinder.getUniqueId(), details.serverCert, cc);
                if (httpConn.getPairState() == PairingManager.PairState.PAIRED) {
                    httpConn.unpair();
                    if (httpConn.getPairState() == PairingManager.PairState.NOT_PAIRED) {
                        message = getString(R.string.unpair_success);
                        managerBinder.invalidateStateForComputer(details.uuid);
                    } else
                        message = getString(R.string.unpair_fail);
                } else message = getString(R.string.unpair_error);
            } catch (Exception e) {
                message = "Error: " + e.getMessage();
                Log.e("PcView", "Unpair Err", e);
            }
            final String fMsg = message;
            runOnUiThread(() -> Toast.makeText(PcView.this, fMsg, Toast.LENGTH_LONG).show());
        });
    }

    /**
     * Opens the app list for the server unless it is OFFLINE or the service is unbound; the extras
     * carry the title, the server UUID, whether it was just paired, whether hidden apps are shown,
     * and the special-user flag.
     */
    private void doAppList(ComputerDetails details, boolean newPair, boolean showHiddenGames) {
        if (details == null || details.state == ComputerDetails.State.OFFLINE || managerBinder == null) {
            Toast.makeText(PcView.this, "Cannot open app list", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i = new Intent(this, AppView.class);
        String title = "لیست بازی ها";
        try {
            title = getString(R.string.activity_title_game_list);
        } catch (Resources.NotFoundException e) {
        }
        i.putExtra("Name", title);
        i.putExtra("UUID", details.uuid);
        i.putExtra("NewPair", newPair);
        i.putExtra("ShowHiddenApps", showHiddenGames);
        i.putExtra("IS_SPECIAL_USER", isSpecialUser);
        startActivity(i);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        // Items without list info belong to other menus and go to the default handling.
        if (menuInfo == null) return super.onContextItemSelected(item);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info == null || pcGridAdapter == null || info.position >= pcGridAdapter.getCount())
            return false;

        ComputerObject computerObj = (ComputerObject) pcGridAdapter.getItem(info.position);
        if (computerObj == null || computerObj.details == null) return false;

        switch (item.getItemId()) {
            case 2:
                doPair(computerObj.details);
                return true;
            case 5:
                // Deletion is skipped under automated UI exercisers.
                if (ActivityManager.isUserAMonkey()) return true;
                UiHelper.displayDeletePcConfirmationDialog(this, computerObj.details, () -> {
                    if (managerBinder == null) return;
                    removeComputer(computerObj.details);
                }, null);
                return true;
            case 3:
                doUnpair(computerObj.details);
                return true;
            case 4:
                doWakeOnLan(computerObj.details);
                return true;
            case 6:
                if (managerBinder == null) return true;
                getIntent().putExtra("IS_SPECIAL_USER", isSpecialUser); // doStart hands the parent's flag to the stream
                ServerHelper.doStart(PcView.this, new NvApp("app", computerObj.details.runningGameId, false), computerObj.details, managerBinder);
                return true;
            case 7:
                if (managerBinder == null) return true;
                UiHelper.displayQuitConfirmationDialog(this, () -> {
                    // The callback given to doQuit stops the session billing for this server and
                    // clears the stored active session.
                    ServerHelper.doQuit(PcView.this, computerObj.details, new NvApp("app", 0, false), managerBinder, () -> {
                        if (managerBinder != null) managerBinder.stopGameSessionBilling(computerObj.details.uuid, isSpecialUser, true);
                        ActiveSessionManager.clearActiveSession(PcView.this);
                    });
                }, null);
                return true;
            case 9:
                doAppList(computerObj.details, false, true);
                return true;
            case 8:
                Dialog.displayDialog(this, getString(R.string.title_details), computerObj.details.toString(), false);
                return true;
            case 10:
                ServerHelper.doNetworkTest(this);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Removes a server from the service, the pending-update buffer, the cached assets and the
     * hidden-apps list, then from the grid on the main thread. Clearing apiServerUuid first makes
     * polling and grid clicks ignore the server straight away.
     */
    private void removeComputer(ComputerDetails details) {
        if (details == null || details.uuid == null || managerBinder == null) return;
        if (details.uuid.equals(apiServerUuid)) apiServerUuid = null;
        managerBinder.removeComputer(details);
        pendingUpdateMap.remove(details.uuid);
        new DiskAssetLoader(this).deleteAssetsForComputer(details.uuid);
        getSharedPreferences("HiddenApps", MODE_PRIVATE).edit().remove(details.uuid).apply();
        runOnUiThread(() -> {
            if (pcGridAdapter == null) return;
            // Locks the adapter while scanning and removing so the index loop works on a stable
            // list; the shortcut is disabled before the entry is removed, and any error there is
            // ignored.
            synchronized (pcGridAdapter) {
                for (int i = 0; i < pcGridAdapter.getCount(); i++) {
                    ComputerObject co = (ComputerObject) pcGridAdapter.getItem(i);
                    if (co != null && co.details != null && details.uuid.equals(co.details.uuid)) {
                        try {
                            shortcutHelper.disableComputerShortcut(details, getString(R.string.scut_deleted_pc));
                        } catch (Exception ignored) {
                        }
                        pcGridAdapter.removeComputer(co);
                        pcGridAdapter.notifyDataSetChanged();
                        updateNoPcLayoutVisibility();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Merges one server's details into the grid. Only apiServerUuid is accepted when it is set;
     * when it is null any UUID gets through. An existing entry is replaced only when state, pair
     * state, running game or name differ, so a change in any other field, for example only the
     * address, causes no redraw. A new UUID adds an entry. Either change ends in one coalesced
     * redraw.
     */
    private void updateComputer(ComputerDetails details) {
        if (details == null || details.uuid == null || pcGridAdapter == null) return;
        if (apiServerUuid != null && !apiServerUuid.equals(details.uuid)) return;
        boolean found = false;
        ComputerObject existingComputer = null;
        for (int i = 0; i < pcGridAdapter.getCount(); i++) {
            ComputerObject obj = (ComputerObject) pcGridAdapter.getItem(i);
            if (obj != null && obj.details != null && details.uuid.equals(obj.details.uuid)) {
                existingComputer = obj;
                found = true;
                break;
            }
        }
        if (found) {
            if (existingComputer.details.state != details.state || existingComputer.details.pairState != details.pairState || existingComputer.details.runningGameId != details.runningGameId || (existingComputer.details.name == null ? details.name != null : !existingComputer.details.name.equals(details.name))) {
                existingComputer.details = details;
            } else {
                return;
            }
        } else {
            pcGridAdapter.addComputer(new ComputerObject(details));
        }
        scheduleAdapterUpdate();
    }

    /**
     * Hides the loading panel and error banner and shows the main content and slider whenever the
     * grid adapter exists, whether or not the grid holds any entry.
     */
    final void updateNoPcLayoutVisibility() {
        runOnUiThread(() -> {
            if (pcGridAdapter == null) return;
            if (initial_loading_container != null)
                initial_loading_container.setVisibility(View.GONE);
            if (main_content_scrollview != null)
                main_content_scrollview.setVisibility(View.VISIBLE);
            if (mainSlider != null)
                mainSlider.setVisibility(View.VISIBLE);
            if (banner_error_container != null)
                banner_error_container.setVisibility(View.GONE);
        });
    }

    /**
     * Posts at most one redraw per main-loop pass; later calls return while one is pending.
     */
    private void scheduleAdapterUpdate() {
        if (adapterUpdateScheduled) return;
        adapterUpdateScheduled = true;
        mainHandler.post(adapterUpdateRunnable);
    }

    /**
     * Layout id handed to the fragment that hosts the grid.
     */
    @Override
    public int getAdapterFragmentLayoutId() {
        return R.layout.pc_grid_view;
    }

    /**
     * Connects the grid view to this activity. Only the API server's entry reacts to a tap:
     * unknown or offline opens the context menu, unpaired starts pairing, and paired opens the app
     * list.
     */
    @Override
    public void receiveAbsListView(AbsListView listView) {
        if (pcGridAdapter == null) {
            return;
        }
        listView.setAdapter(pcGridAdapter);
        listView.setOnItemClickListener((parent, view, pos, id) -> {
            if (pcGridAdapter == null || pos >= pcGridAdapter.getCount()) return;
            ComputerObject computerObj = (ComputerObject) pcGridAdapter.getItem(pos);
            if (computerObj == null || computerObj.details == null) return;
            if (apiServerUuid != null && apiServerUuid.equals(computerObj.details.uuid)) {
                if (computerObj.details.state == ComputerDetails.State.UNKNOWN || computerObj.details.state == ComputerDetails.State.OFFLINE) {
                    openContextMenu(view);
                } else if (computerObj.details.pairState != PairingManager.PairState.PAIRED) {
                    doPair(computerObj.details);
                } else {
                    doAppList(computerObj.details, false, false);
                }
            } else {
                Log.w("PcView", "Click ignored for non-API item.");
            }
        });
        UiHelper.applyStatusBarPadding(listView);
        registerForContextMenu(listView);
    }

    /**
     * A non-empty link opens in a browser. An empty link does something only for special users: it
     * opens the app list when the server is online and paired, and otherwise restarts setup.
     */
    @Override
    public void onSliderItemClick(String link) {
        if (link != null && !link.isEmpty()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(PcView.this, "مرورگری برای باز کردن لینک یافت نشد.", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (isSpecialUser) {
                ComputerDetails computer = managerBinder != null && apiServerUuid != null ? managerBinder.getComputer(apiServerUuid) : null;
                if (computer != null && computer.state == ComputerDetails.State.ONLINE && computer.pairState == PairingManager.PairState.PAIRED) {
                    doAppList(computer, false, false);
                } else {
                    Log.d("PcView", "Special user clicked slider button in error/offline state. Retrying setup.");
                    Toast.makeText(PcView.this, "در حال تلاش مجدد برای اتصال . . .", Toast.LENGTH_SHORT).show();
                    attemptInitialSetup();
                }
            }
        }
    }

    /**
     * Queues background preloading of image URLs into Glide's cache through the application
     * context, so the work does not keep this activity alive. Nothing is queued without a network.
     */
    private void preloadImages(List<String> imageUrls) {
        if (imageUrls == null || imageUrls.isEmpty() || !isNetworkAvailable()) {
            return;
        }
        backgroundExecutor.execute(() -> {
            Context appContext = getApplicationContext();
            if (appContext == null) return;
            for (String url : imageUrls) {
                if (url != null && !url.isEmpty()) {
                    Glide.with(appContext)
                            .load(url)
                            .apply(GLIDE_COMMON_OPTS)
                            .signature(new MoonlightGlideModule.WeeklyCacheSignature())
                            .preload();
                }
            }
            Log.d("PcView", "Preloading " + imageUrls.size() + " images initiated.");
        });
    }

    /**
     * Plain holder for one slider page: its image URLs and the link opened when it is tapped.
     */
    public static class SliderItem {
        public Game.ImageUrlCollection image;
        public String link;
    }

    /**
     * Grid entry for one server. The constructor rejects null, and updateComputer later replaces
     * details in place with a newer record for the same UUID.
     */
    public static class ComputerObject {
        public ComputerDetails details;

        public ComputerObject(ComputerDetails details) {
            if (details == null) throw new IllegalArgumentException();
            this.details = details;
        }

        @Override
        public String toString() {
            return (details != null && details.name != null) ? details.name : "Unknown Computer";
        }
    }
}
