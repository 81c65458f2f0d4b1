/*
 * Shows a signed-in user's account dashboard: profile, coin and wallet balances, remaining play
 * minutes derived from the wallet and a per-minute cost, an optional banner, and a two-column grid
 * of shortcut actions. A user id and auth token are read from encrypted shared preferences and
 * sent as headers on every request. The requests run on a four-thread pool and post their results
 * back with runOnUiThread. The dashboard and game-config requests run in sequence on one worker so
 * the minute count can combine both answers, while the banner request runs on its own. Logout
 * clears the stored preferences and restarts at the phone login screen, and onDestroy shuts the
 * pool down.
 */
package com.belmera.cloud;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.belmera.cloud.games.Game.ImageUrlCollection;
import com.belmera.cloud.preferences.StreamSettings;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity {

    /**
     * Each view lookup can return null when the layout lacks that id, so every use below is
     * null-checked; these references are rebound whenever initializeViewsAndData runs again.
     */
    private TextView tvUsername, tvPhone, tvCoinsValue, tvWalletValue, tvSubscriptionDays, tvAppVersion;
    private CircleImageView imgAvatar;
    private Button btnBuySubscription, btnLogout;
    private ImageButton btnBack, btnSettings;
    /**
     * Gates the settings button. It stays false until a dashboard response carries an
     * advanced_settings object, and it keeps its last value across re-initialization because
     * nothing resets it.
     */
    private boolean advancedOptionsEnabled = false;
    private RecyclerView recyclerViewActions;
    /**
     * Shared by reference with the adapter, so populateActionItems must fill it before the adapter
     * is created; clearing it first keeps repeated setup from duplicating the four entries.
     */
    private final List<DashboardActionItem> actionItems = new ArrayList<>();
    private DashboardActionAdapter actionAdapter;

    private View mainContentScrollView; // To control visibility during loading
    private View walletContainer;
    /**
     * Both updateUi and showError hide this and show the scroll view, so every path that ends a
     * dashboard load, success or failure, reveals the content.
     */
    private View loadingContainer;

    /**
     * Four workers let the banner, dashboard and auto-login requests run at the same time; after
     * onDestroy calls shutdown, no new work is accepted but tasks already submitted still run.
     */
    private final ExecutorService networkExecutor = Executors.newFixedThreadPool(4);

    /**
     * Banner image, its fallback text and the clickable container around them; fetchUiElements
     * decides which of the first two is visible.
     */
    private ImageView adBannerDashboard;
    private TextView adBannerDashboardPlaceholder;
    private View adBannerDashboardContainer; // For visibility management

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup lives in one method so that onConfigurationChanged can run it again.
        initializeViewsAndData();
    }

    private void initializeViewsAndData() {
        // Setting the layout again replaces every view, which is why all references are looked up
        // afresh right after and every listener is attached again.
        setContentView(R.layout.dashboard_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        imgAvatar = findViewById(R.id.img_avatar);
        tvUsername = findViewById(R.id.tv_username);
        tvPhone = findViewById(R.id.tv_phone);
        tvCoinsValue = findViewById(R.id.tv_coins_value);
        tvWalletValue = findViewById(R.id.tv_wallet_value);
        tvSubscriptionDays = findViewById(R.id.tv_subscription_days);
        btnBuySubscription = findViewById(R.id.btn_buy_subscription);
        recyclerViewActions = findViewById(R.id.dashboard_action_recycler_view);
        tvAppVersion = findViewById(R.id.tv_app_version);
        btnLogout = findViewById(R.id.btn_logout);
        btnSettings = findViewById(R.id.btn_settings);
        btnBack = findViewById(R.id.btn_back);
        adBannerDashboard = findViewById(R.id.ad_banner_dashboard);
        adBannerDashboardPlaceholder = findViewById(R.id.ad_banner_dashboard_placeholder);
        adBannerDashboardContainer = findViewById(R.id.ad_banner_dashboard_container);

        walletContainer = findViewById(R.id.wallet_container);
        loadingContainer = findViewById(R.id.loading_container);
        mainContentScrollView = findViewById(R.id.main_content_scrollview);

        // The toolbar becomes the action bar but shows neither a title nor an up arrow; navigation
        // goes through the custom back button instead.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        if (btnBack != null) {
            btnBack.setOnClickListener(v -> onBackPressed());
        }
        if (btnSettings != null) {
            // The click is always handled here; it opens the stream settings screen only when the
            // last dashboard response enabled advanced options, and otherwise it only logs.
            btnSettings.setOnClickListener(v -> {
                if (advancedOptionsEnabled) {
                    Intent intent = new Intent(DashboardActivity.this, StreamSettings.class);
                    startActivity(intent);
                } else {
                    Log.d("DashboardActivity", "Advanced settings are disabled by admin.");
                }
            });
        }
        if (btnLogout != null) {
            btnLogout.setOnClickListener(v -> showLogoutConfirmation());
        }

        // The grid does not depend on any response, so it is filled before the requests below are
        // started.
        setupRecyclerView();
        setClickListeners();

        // These start asynchronous requests, so the loading container stays up until updateUi or
        // showError runs on the UI thread.
        fetchDashboardAndConfigData();
        fetchUiElements();
        setAppVersionText();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("DashboardActivity", "Configuration changed, re-initializing views and data.");
        // Rebuilds the layout and fires every request again, so each configuration change costs
        // new dashboard, config and banner calls.
        initializeViewsAndData();
    }

    /**
     * Loads the banner from the ui-elements endpoint. Missing prefs or credentials make it return
     * without any message, unlike the dashboard fetch. No connect or read timeout is set here, so
     * the connection's defaults apply.
     */
    private void fetchUiElements() {
        Log.d("DashboardActivity", "Fetching UI elements.");
        SharedPreferences prefs = getSecurePrefs();
        if (prefs == null) return;

        int userId = prefs.getInt("user_id", -1);
        String authToken = prefs.getString("auth_token", null);

        if (userId == -1 || authToken == null) {
            return;
        }

        networkExecutor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://portal.example/wp-json/app/v1/ui-elements");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("X-User-ID", String.valueOf(userId));
                conn.setRequestProperty("X-Auth-Token", authToken);

                int responseCode = conn.getResponseCode();
                // readResponse picks the error stream for codes 400 and up, so a failed call
                // yields its error body or an empty string rather than throwing.
                String responseString = readResponse(conn, responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JSONObject responseJson = new JSONObject(responseString);
                    // getBoolean and getJSONObject throw when a key is missing; the catch below
                    // logs that and leaves the banner views as the layout set them.
                    if (responseJson.getBoolean("success")) {
                        JSONObject data = responseJson.getJSONObject("data");
                        ImageUrlCollection adBannerUrl = null;
                        String adBannerLink = null;
                        JSONObject banners = data.getJSONObject("ad_banners");
                        // Only the profile_1 entry is used; when it is absent, both URL and link
                        // stay null and the UI branch shows the placeholder.
                        JSONObject profileBanner = banners.optJSONObject("profile_1");

                        if (profileBanner != null) {
                            adBannerUrl = new ImageUrlCollection(profileBanner.optJSONObject("image"));
                            adBannerLink = profileBanner.optString("link");
                        }

                        // Values captured by the UI lambda must be effectively final, hence these
                        // copies.
                        final String finalBannerUrl = adBannerUrl != null ? adBannerUrl.getOptimalUrl() : null;
                        final String finalBannerLink = adBannerLink;

                        runOnUiThread(() -> {
                            if (isDestroyed()) return; // Glide refuses a destroyed activity
                            if (adBannerDashboardContainer != null) {
                                // The container is shown for any successful response, so either
                                // the image or the placeholder text becomes visible inside it.
                                adBannerDashboardContainer.setVisibility(View.VISIBLE);
                            }
                            if (adBannerDashboard != null && finalBannerUrl != null && !finalBannerUrl.isEmpty()) {
                                adBannerDashboard.setVisibility(View.VISIBLE);
                                if (adBannerDashboardPlaceholder != null) adBannerDashboardPlaceholder.setVisibility(View.GONE);
                                
                                // RoundedCorners takes its radius in pixels, so the visible
                                // rounding varies with screen density.
                                RequestOptions imageOptions = new RequestOptions()
                                    .transform(new RoundedCorners(30));
                                
                                // Disk and memory caching are both off, so the banner is
                                // downloaded again on every fetch, including after each
                                // configuration change.
                                Glide.with(DashboardActivity.this)
                                    .load(finalBannerUrl)
                                    .apply(imageOptions)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)
                                    .into(adBannerDashboard);
                                    
                                // The click listener is attached only in the image branch, and an
                                // empty or missing link makes taps do nothing.
                                adBannerDashboardContainer.setOnClickListener(v -> {
                                    if (finalBannerLink != null && !finalBannerLink.isEmpty()) {
                                        try {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalBannerLink));
                                            startActivity(browserIntent);
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(DashboardActivity.this, "مرورگری برای باز کردن لینک یافت نشد.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                if (adBannerDashboard != null) adBannerDashboard.setVisibility(View.GONE);
                                if (adBannerDashboardPlaceholder != null) adBannerDashboardPlaceholder.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Log.e("DashboardActivity", "Fetch UI Elements Exception", e);
            } finally {
                // Runs after success, parse failure or network failure alike and releases the
                // connection.
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Loads the dashboard and then the game config on one worker thread, and passes both to
     * updateUi. The dashboard call is required: any failure reports an error and stops before the
     * config call. The config call is optional: if it fails, costPerMinute stays 0 and the
     * remaining-minutes figure falls back to zero.
     */
    private void fetchDashboardAndConfigData() {
        Log.d("DashboardActivity", "Fetching dashboard and config data.");
        SharedPreferences prefs = getSecurePrefs();
        // Missing prefs or credentials end the load through showError, which also reveals the
        // content area so the screen is not left on the loading view.
        if (prefs == null) {
            showError("خطای داخلی در خواندن اطلاعات ورود");
            return;
        }

        int userId = prefs.getInt("user_id", -1);
        String authToken = prefs.getString("auth_token", null);

        if (userId == -1 || authToken == null) {
            showError("اطلاعات ورود نامعتبر");
            return;
        }

        networkExecutor.execute(() -> {
            JSONObject dashboardData = null;
            int costPerMinute = 0;

            // 1. Fetch dashboard data
            try {
                URL url = new URL("https://portal.example/wp-json/app/v1/dashboard");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("X-User-ID", String.valueOf(userId));
                conn.setRequestProperty("X-Auth-Token", authToken);
                // Both timeouts are 15 seconds; a timeout surfaces as an exception and takes the
                // network-error branch below.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                int responseCode = conn.getResponseCode();
                final String responseString = readResponse(conn, responseCode);
                conn.disconnect();

                // An HTTP 200 with an empty body is treated like a server error, and the message
                // shows the code, here 200.
                if (responseCode == HttpURLConnection.HTTP_OK && !responseString.isEmpty()) {
                    JSONObject responseJson = new JSONObject(responseString);
                    // optBoolean defaults to false, so a body without success is handled as a
                    // failure and shows the server's message or a generic one.
                    if (responseJson.optBoolean("success", false)) {
                        dashboardData = responseJson.optJSONObject("data");
                    } else {
                         String message = responseJson.optString("message", "خطای نامشخص از سرور");
                         runOnUiThread(() -> showError("خطا: " + message));
                         return;
                    }
                } else {
                    runOnUiThread(() -> showError("خطای سرور در دریافت داشبورد: " + responseCode));
                    return;
                }
            } catch (Exception e) {
                Log.e("DashboardActivity", "Dashboard API Call Exception", e);
                runOnUiThread(() -> showError("خطای شبکه در دریافت اطلاعات داشبورد"));
                return;
            }

            // 2. Fetch game config (for cost_per_minute)
            try {
                URL url = new URL("https://portal.example/wp-json/app/v1/get-game-config");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("X-User-ID", String.valueOf(userId));
                conn.setRequestProperty("X-Auth-Token", authToken);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                int responseCode = conn.getResponseCode();
                final String responseString = readResponse(conn, responseCode);
                conn.disconnect();

                if (responseCode == HttpURLConnection.HTTP_OK && !responseString.isEmpty()) {
                     JSONObject responseJson = new JSONObject(responseString);
                     if (responseJson.optBoolean("success", false)) {
                         JSONObject configData = responseJson.optJSONObject("data");
                         if (configData != null) {
                             // A missing cost defaults to 0, which updateUi treats as unknown and
                             // turns into zero minutes.
                             costPerMinute = configData.optInt("cost_per_minute", 0);
                         }
                     } else {
                         Log.w("DashboardActivity", "Could not get game config: " + responseJson.optString("message"));
                     }
                } else {
                    Log.w("DashboardActivity", "Server error on getting game config: " + responseCode);
                }
            } catch (Exception e) {
                Log.e("DashboardActivity", "Game Config API Call Exception", e);
            }

            final int finalCostPerMinute = costPerMinute;
            final JSONObject finalDashboardData = dashboardData;
            // A success response without a "data" object reaches updateUi's error branch.
            runOnUiThread(() -> updateUi(finalDashboardData, finalCostPerMinute));
        });
    }

    /**
     * Fills the views from the dashboard JSON, and the opt getters supply defaults for missing
     * fields. An exception anywhere in the block shows an error, and for any non-null data the
     * loading view is hidden afterwards.
     */
    private void updateUi(JSONObject data, int costPerMinute) {
        if (data == null) {
            showError("اطلاعاتی برای نمایش وجود ندارد");
            return;
        }
        try {
            JSONObject advancedSettings = data.optJSONObject("advanced_settings");
            if (advancedSettings != null) {
                advancedOptionsEnabled = advancedSettings.optBoolean("advanced_options_enabled", false);
                Log.d("DashboardActivity", "Received advanced_options_enabled: " + advancedOptionsEnabled);
            }

            if (tvUsername != null) {
                tvUsername.setText(data.optString("username", "کاربر"));
            }
            if (tvPhone != null) {
                tvPhone.setText(data.optString("phone", "-"));
            }
            if (tvCoinsValue != null) {
                int coins = data.optInt("coins", 0);
                // Locale.US keeps grouping commas and Western digits whatever the device locale:
                // 1234567 coins is formatted as 1,234,567 followed by the suffix.
                tvCoinsValue.setText(String.format(Locale.US, "%,d سکه", coins));
            }
            if (tvWalletValue != null) {
                double walletBalance = data.optDouble("wallet_balance", 0.0);
                // %,.0f rounds to a whole number with grouping, so a balance of 15000.6 becomes
                // 15,001.
                String fullWalletText = String.format(Locale.US, "%,.0f تومان", walletBalance);
                SpannableStringBuilder walletSpan = new SpannableStringBuilder(fullWalletText);
                int firstSpaceIndex = fullWalletText.indexOf(' ');
                // The number is everything before the first space, so the green span covers the
                // digits only; the index check skips the span when no space is found.
                if (firstSpaceIndex > 0) {
                    walletSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.wallet_green)), 0, firstSpaceIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tvWalletValue.setText(walletSpan);
            }
            if (tvSubscriptionDays != null) {
                // Read again here so this block does not depend on the wallet view existing.
                double walletBalance = data.optDouble("wallet_balance", 0.0);
                String remainingMinutesStr = "۰";

                // Minutes are computed only when both values are positive; otherwise the preset
                // zero string is kept, which also avoids dividing by zero.
                if (costPerMinute > 0 && walletBalance > 0) {
                    // The cast truncates: a balance of 25000 at 300 per minute gives 83.33, shown
                    // as 83, and 1,250,000 at 500 gives 2,500.
                    int remainingMinutes = (int) (walletBalance / costPerMinute);
                    remainingMinutesStr = String.format(Locale.US, "%,d", remainingMinutes);
                }

                String finalText = "مانده " + remainingMinutesStr + " دقیقه";
                SpannableStringBuilder daysSpan = new SpannableStringBuilder(finalText);

                int start = 6; // "مانده " is 6 characters
                // end moves with the formatted length, so the red span covers exactly the number;
                // for 2,500 it spans positions 6 to 11.
                int end = start + remainingMinutesStr.length();

                if (start < end && end <= finalText.length()) {
                    daysSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.light_red)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tvSubscriptionDays.setText(daysSpan);
            }
            if (imgAvatar != null) {
                // The avatar URL chosen by ImageUrlCollection is loaded without caching, and the
                // profile drawable shows while loading and when the load fails.
                ImageUrlCollection avatarUrls = new ImageUrlCollection(data.optJSONObject("avatar_urls"));
                Glide.with(this)
                        .load(avatarUrls.getOptimalUrl())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .placeholder(R.drawable.profile)
                        .error(R.drawable.profile)
                        .into(imgAvatar);
            }
            Log.d("DashboardActivity", "UI Updated with dashboard and config data.");
        } catch (Exception e) {
            Log.e("DashboardActivity", "Error updating UI", e);
            showError("خطا در بروزرسانی صفحه");
        }
        if (loadingContainer != null) loadingContainer.setVisibility(View.GONE);
        if (mainContentScrollView != null) mainContentScrollView.setVisibility(View.VISIBLE);
    }

    private void setupRecyclerView() {
        if (recyclerViewActions == null) {
            Log.e("DashboardActivity", "RecyclerView not found!");
            return;
        }
        // Two columns, so the four actions form a two-by-two grid.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerViewActions.setLayoutManager(layoutManager);
        // Must come before the adapter is built, because the adapter keeps a reference to
        // actionItems and reads it on every bind.
        populateActionItems();
        // Each tap passes the item's ActionType back to onActionItemClicked through this method
        // reference.
        actionAdapter = new DashboardActionAdapter(actionItems, this::onActionItemClicked);
        recyclerViewActions.setAdapter(actionAdapter);
    }

    /**
     * Insertion order sets grid position: the first row holds balance and FAQ, the second holds
     * support and the LOGOUT-typed entry.
     */
    private void populateActionItems() {
        actionItems.clear();
        actionItems.add(new DashboardActionItem(R.drawable.coins_icon, R.string.action_increase_balance, ActionType.INCREASE_BALANCE));
        actionItems.add(new DashboardActionItem(R.drawable.q_icon, R.string.action_faq, ActionType.FAQ));
        actionItems.add(new DashboardActionItem(R.drawable.support_icon, R.string.action_support_chat, ActionType.SUPPORT_CHAT));
        actionItems.add(new DashboardActionItem(R.drawable.help_icon, R.string.action_logout, ActionType.LOGOUT));
    }

    /**
     * Routes a grid tap by action type. Only INCREASE_BALANCE needs a network call, and the others
     * open fixed pages in a browser. The LOGOUT type opens the help page here, matching its label
     * in the adapter, so signing out happens only through the logout button.
     */
    private void onActionItemClicked(ActionType actionType) {
        Log.d("DashboardActivity", "Action clicked: " + actionType);
        switch (actionType) {
            case INCREASE_BALANCE:
                handleIncreaseBalanceClick();
                break;
            case FAQ:
                openUrlInBrowser("https://portal.example/faq/");
                break;
            case SUPPORT_CHAT:
                openUrlInBrowser("https://portal.example/contact/");
                break;
            case LOGOUT:
                openUrlInBrowser("https://portal.example/help/");
                break;
            default:
                Toast.makeText(this, "دستور نامشخص", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * ACTION_VIEW lets the system choose a handler; when none exists, startActivity throws
     * ActivityNotFoundException and a toast is shown instead.
     */
    private void openUrlInBrowser(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(DashboardActivity.this, "مرورگری برای باز کردن لینک یافت نشد.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reached from both the grid item and the wallet card. It requests an auto-login token and
     * opens the wallet page with that token in its autologin_token query parameter.
     */
    private void handleIncreaseBalanceClick() {
        Log.d("DashboardActivity", "Increase Balance clicked. Fetching auto-login token...");
        // The toast appears at once, before any network work, as feedback while the request runs.
        Toast.makeText(DashboardActivity.this, "در حال انتقال به صفحه شارژ . . .", Toast.LENGTH_SHORT).show();

        networkExecutor.execute(() -> {
            // Prefs are read on the worker thread here, so getSecurePrefs posts its own toast to
            // the UI thread on failure, and the checks below do the same.
            SharedPreferences prefs = getSecurePrefs();
            if (prefs == null) {
                runOnUiThread(() -> Toast.makeText(DashboardActivity.this, "خطا در دسترسی به اطلاعات کاربر", Toast.LENGTH_SHORT).show());
                return;
            }
            int userId = prefs.getInt("user_id", -1);
            String authToken = prefs.getString("auth_token", null);

            if (userId == -1 || authToken == null) {
                runOnUiThread(() -> Toast.makeText(DashboardActivity.this, "لطفا ابتدا وارد حساب کاربری خود شوید.", Toast.LENGTH_SHORT).show());
                return;
            }

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL("https://portal.example/wp-json/app/v1/generate-autologin-token");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("X-User-ID", String.valueOf(userId));
                urlConnection.setRequestProperty("X-Auth-Token", authToken);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);

                int responseCode = urlConnection.getResponseCode();
                final String responseString = readResponse(urlConnection, responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JSONObject responseJson = new JSONObject(responseString);
                    // getBoolean and getString throw on missing keys; that lands in the catch and
                    // shows the network error message.
                    if (responseJson.getBoolean("success")) {
                        String token = responseJson.getString("token");
                        String finalUrl = "https://portal.example/panel/wallet/?autologin_token=" + token;
                        runOnUiThread(() -> {
                            try {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                                startActivity(browserIntent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(DashboardActivity.this, "مرورگری برای باز کردن لینک یافت نشد.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        String message = responseJson.optString("message", "خطا در ساخت لینک ورود");
                        // showError logs the message, shows it as a long toast and also runs the
                        // end-of-loading visibility changes.
                        runOnUiThread(() -> showError(message));
                    }
                } else {
                    runOnUiThread(() -> showError("خطای سرور: " + responseCode));
                }
            } catch (Exception e) {
                Log.e("DashboardActivity", "Auto-login token API call exception", e);
                runOnUiThread(() -> showError("خطای شبکه در دریافت لینک ورود"));
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        });
    }

    /**
     * The subscription button opens a fixed page, while the wallet card reuses the auto-login flow
     * of the balance action.
     */
    private void setClickListeners() {
        if (btnBuySubscription != null) {
            btnBuySubscription.setOnClickListener(v -> openUrlInBrowser("https://portal.example/premium-subscription/"));
        }
        if (walletContainer != null) {
            walletContainer.setOnClickListener(v -> handleIncreaseBalanceClick());
        }
    }

    /**
     * Builds a title-less dialog from a custom layout; the transparent window background lets the
     * layout's own shape show through. Each view is null-checked because the ids come from a
     * separate layout.
     */
    private void showLogoutConfirmation() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm_logout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(true);
        TextView tvDialogTitle = dialog.findViewById(R.id.tv_dialog_title);
        Button btnDialogConfirm = dialog.findViewById(R.id.btn_dialog_logout);
        Button btnDialogCancel = dialog.findViewById(R.id.btn_dialog_cancel);
        if (tvDialogTitle != null) tvDialogTitle.setText("آیا مطمئن هستید؟");
        if (btnDialogConfirm != null) btnDialogConfirm.setText("خروج");
        if (btnDialogCancel != null) btnDialogCancel.setText("انصراف");
        if (btnDialogConfirm != null) {
            btnDialogConfirm.setOnClickListener(v -> {
                // The dialog is dismissed first, before logoutUser finishes this activity.
                dialog.dismiss();
                logoutUser();
            });
        }
        if (btnDialogCancel != null) {
            btnDialogCancel.setOnClickListener(v -> dialog.dismiss());
        }
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Home is the action bar's up button id; it is routed to back navigation even though the
        // up arrow is hidden.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Only delegates to the default back handling.
        super.onBackPressed();
    }

    /**
     * Reads the whole body as one UTF-8 string. Codes of 400 and above read the error stream, and
     * all others read the input stream; a null stream or an empty body gives an empty string. The
     * \A delimiter matches only the start of input, so next() returns everything as one token.
     */
    private String readResponse(HttpURLConnection conn, int responseCode) throws IOException {
        InputStream responseStream = null;
        String responseString = "";
        try {
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                responseStream = conn.getErrorStream();
            } else {
                responseStream = conn.getInputStream();
            }

            if (responseStream != null) {
                try (Scanner s = new Scanner(responseStream, "UTF-8")) {
                    if (s.useDelimiter("\\A").hasNext()) {
                        responseString = s.next();
                    }
                }
            }
        } finally {
            if (responseStream != null) {
                // Also closes the stream when the Scanner was never created or failed partway.
                responseStream.close();
            }
        }
        return responseString;
    }

    /**
     * Builds an AES-256-GCM master key and opens the encrypted prefs file on every call. Any
     * failure is logged and reported with a toast posted to the UI thread, which covers callers on
     * worker threads. The failure is returned as null, and each caller checks for it.
     */
    private SharedPreferences getSecurePrefs() {
        try {
            MasterKey masterKey = new MasterKey.Builder(getApplicationContext()).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            return EncryptedSharedPreferences.create(
                    getApplicationContext(),
                    "amnyar_secure_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            Log.e("DashboardActivity", "Prefs Error", e);
            runOnUiThread(() -> Toast.makeText(this, "خطای ذخیره\u200cسازی", Toast.LENGTH_LONG).show());
            return null;
        }
    }

    /**
     * clear removes every stored key, including the user id and token that each request reads, and
     * apply writes asynchronously. The flags plus finishAffinity leave the login screen as the
     * only activity in a new task. runOnUiThread runs the block at once when called from the UI
     * thread, as it is from the dialog button.
     */
    private void logoutUser() {
        runOnUiThread(() -> {
            SharedPreferences prefs = getSecurePrefs();
            if (prefs != null) {
                prefs.edit().clear().apply();
            }
            Intent intent = new Intent(DashboardActivity.this, HomePhoneLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finishAffinity();
        });
    }

    /**
     * Must run on the UI thread because it shows a toast and changes visibility, so worker code
     * reaches it through runOnUiThread. It ends the loading state the same way updateUi does, so
     * the screen never stays on the loading view after an error.
     */
    private void showError(String message) {
        Log.e("DashboardActivity", "Dashboard Error: " + message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        if (loadingContainer != null) loadingContainer.setVisibility(View.GONE);
        if (mainContentScrollView != null) mainContentScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * versionName fills the formatted version string resource; if the package lookup fails, the
     * label is set to empty.
     */
    private void setAppVersionText() {
        if (tvAppVersion != null) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                tvAppVersion.setText(getString(R.string.app_version_text, version));
            } catch (Exception e) {
                Log.e("DashboardActivity", "Could not get package info", e);
                tvAppVersion.setText("");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (networkExecutor != null) {
            // shutdown lets submitted requests finish, so their runOnUiThread callbacks can still
            // arrive after this point.
            networkExecutor.shutdown();
        }
    }

    /**
     * Binds the fixed action list to grid cells without changing it, and forwards taps through
     * OnActionClickListener to the activity.
     */
    private static class DashboardActionAdapter extends RecyclerView.Adapter<DashboardActionAdapter.ViewHolder> {

        interface OnActionClickListener {
            void onActionClick(ActionType actionType);
        }

        private final List<DashboardActionItem> items;
        private final OnActionClickListener listener;

        DashboardActionAdapter(List<DashboardActionItem> items, OnActionClickListener listener) {
            this.items = items;
            this.listener = listener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_dashboard, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            DashboardActionItem item = items.get(position);
            holder.icon.setImageResource(item.iconResId);
            
            // The LOGOUT action item is shown as the app guide entry
            if (item.actionType == ActionType.LOGOUT) {
                holder.text.setText("راهنما اپلیکیشن");
            } else {
                holder.text.setText(item.textResId);
            }
            
            // Text size is forced to 12sp in code, overriding whatever the item layout sets.
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // The lambda captures this item, so a recycled holder always reports the action of the
            // position it was last bound to.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onActionClick(item.actionType);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView text;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.item_dashboard_icon);
                text = itemView.findViewById(R.id.item_dashboard_text);
            }
        }
    }

    /**
     * Immutable triple of drawable id, string id and action type; textResId is not used for the
     * LOGOUT type, whose label the adapter sets directly.
     */
    private static class DashboardActionItem {
        final int iconResId;
        final int textResId;
        final ActionType actionType;

        DashboardActionItem(int iconResId, int textResId, ActionType actionType) {
            this.iconResId = iconResId;
            this.textResId = textResId;
            this.actionType = actionType;
        }
    }

    /**
     * One constant per grid cell, and the switch in onActionItemClicked has a case for each of the
     * four.
     */
    private enum ActionType {
        INCREASE_BALANCE,
        FAQ,
        SUPPORT_CHAT,
        LOGOUT
    }
}
