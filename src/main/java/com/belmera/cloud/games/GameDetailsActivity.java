/*
 * Shows one game's poster, categories, HTML description and image gallery, and drives starting,
 * resuming and quitting that game on a remote game host. A start runs as a chain on one background
 * executor: it reads the stored user ID and token, asks the portal for an assigned server, checks
 * the wallet balance, registers the host with the bound ComputerManagerService, pairs and fetches
 * the host's app list when needed, matches the game by name, and then hands the app to
 * ServerHelper.doStart on the UI thread. Quitting first asks the portal which user occupies the
 * server and calls ServerHelper.doQuit only when that check passes. ActiveSessionManager's saved
 * game ID, name and computer UUID decide the button labels and which dialog appears. The fields
 * managerBinder and computerDetails are shared between UI callbacks and executor tasks.
 */
package com.belmera.cloud.games;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.belmera.cloud.ActiveSessionManager;
import com.belmera.cloud.AppConfig;
import com.belmera.cloud.MoonlightGlideModule;
import com.belmera.cloud.R;
import com.belmera.cloud.binding.PlatformBinding;
import com.belmera.cloud.binding.crypto.AndroidCryptoProvider;
import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.NvApp;
import com.belmera.cloud.nvstream.http.NvHTTP;
import com.belmera.cloud.nvstream.http.PairingManager;
import com.belmera.cloud.utils.ServerHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class GameDetailsActivity extends AppCompatActivity {

    private static final String TAG = "GameDetailsActivity";

    /**
     * Read once from the intent extra in onCreate. When it is null the page stays empty, the start
     * handler refuses to act and updateButtonUIFromLocalState shows the load-error state.
     */
    private Game game;
    private ImageView mainGalleryImageView;
    private Button btnStartGame;
    private Button btnEndGame;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. Registering, pairing,
     * starting and quitting all go through it, so the click handlers check it before doing any
     * work.
     */
    private ComputerManagerService.ComputerManagerBinder managerBinder;
    /**
     * The host used by the quit and switch paths and by the "playing" status report. It is filled
     * by fetchComputerDetailsFromServer or checkBalanceAndStart, and cleared on service disconnect
     * or when the portal reports no server. Executor tasks write it and UI callbacks read it.
     */
    private ComputerDetails computerDetails;
    private String computerUuid;

    /**
     * Comes from the intent and is passed through to stopGameSessionBilling when a quit completes.
     */
    private boolean isSpecialUser = false;
    private long lastQuitTimestamp = 0;

    /**
     * True between onResume and onPause. onServiceConnected refreshes the screen only while this
     * is set; otherwise the next onResume does that work.
     */
    private boolean inForeground = false;
    private boolean serviceBound = false;

    /**
     * A single thread runs all tasks one at a time in submission order. A task queued from inside
     * another task, such as pairing, the app-list fetch or launchGame, therefore starts only after
     * the current task returns, which keeps the start chain sequential.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private Dialog processingSpinner; // the latest start's, closed with the screen

    /**
     * Android delivers these callbacks on the main thread. Together with onResume they cover both
     * arrival orders: if the service connects after onResume, this callback refreshes the buttons
     * and fetches the host; if it connects first, onResume does it.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            managerBinder = (ComputerManagerService.ComputerManagerBinder) binder;
            serviceBound = true;
            Log.d(TAG, "Service connected.");

            if (inForeground) {
                updateButtonUIFromLocalState();
                // The host is fetched only when a saved session exists and no host is known yet,
                // because only the end-game and switch-game paths need its address.
                if (ActiveSessionManager.getActiveGameId(GameDetailsActivity.this) != 0) {
                    if (computerDetails == null) {
                        fetchComputerDetailsFromServer();
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            managerBinder = null;
            // Dropping the host means a later end or switch tap first triggers
            // fetchComputerDetailsFromServer before it can continue.
            computerDetails = null;
            serviceBound = false;
            Log.d(TAG, "Service disconnected.");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_details);

        ImageView posterImg = findViewById(R.id.img_game_poster);
        TextView titleText = findViewById(R.id.tv_game_title);
        TextView categoryText = findViewById(R.id.tv_game_category);
        TextView descriptionText = findViewById(R.id.tv_game_description);
        mainGalleryImageView = findViewById(R.id.img_main_gallery_image);
        RecyclerView thumbnailRecyclerView = findViewById(R.id.recycler_view_thumbnails);
        btnStartGame = findViewById(R.id.btn_start_game);
        btnEndGame = findViewById(R.id.btn_end_game);

        // Placeholder state that shows while checking. onResume, which always follows onCreate,
        // replaces it through updateButtonUIFromLocalState.
        btnStartGame.setEnabled(false);
        btnStartGame.setText("در حال بررسی وضعیت . . .");
        btnEndGame.setVisibility(View.GONE);
        btnEndGame.setEnabled(false);

        game = getIntent().getParcelableExtra("extra_game");
        isSpecialUser = getIntent().getBooleanExtra("IS_SPECIAL_USER", false);

        if (game != null) {
            titleText.setText(game.getTitle());

            List<String> categories = game.getCategories();
            if (categories != null && !categories.isEmpty()) {
                // For example, the categories ["Action", "Racing"] become "Action - Racing". A
                // null or empty list hides the view instead.
                String categoryString = TextUtils.join(" - ", categories);
                categoryText.setText(categoryString);
                categoryText.setVisibility(View.VISIBLE);
            } else {
                categoryText.setVisibility(View.GONE);
            }

            // The description is treated as HTML markup, so tags in it are rendered rather than
            // shown as text.
            descriptionText.setText(Html.fromHtml(game.getDescription()));
            // Every Glide load in this file, including the poster, the main gallery image and the
            // thumbnails, uses AUTOMATIC disk caching with a new WeeklyCacheSignature.
            Glide.with(this).load(game.getPosterFullUrl())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .signature(new MoonlightGlideModule.WeeklyCacheSignature())
                    .into(posterImg);

            List<Game.ImageUrlCollection> galleryImageUrlCollections = game.getGalleryImageUrlCollections();
            // The first gallery image fills the main view, and tapping a thumbnail reloads the
            // main view with that image. Without a gallery, the recycler view is never given an
            // adapter or layout manager.
            if (galleryImageUrlCollections != null && !galleryImageUrlCollections.isEmpty()) {
                Game.ImageUrlCollection firstImageCollection = galleryImageUrlCollections.get(0);
                Glide.with(this)
                        .load(firstImageCollection.getFullUrl())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .signature(new MoonlightGlideModule.WeeklyCacheSignature())
                        .into(mainGalleryImageView);

                ThumbnailAdapter adapter = new ThumbnailAdapter(galleryImageUrlCollections, imageCollection -> {
                    Glide.with(GameDetailsActivity.this)
                            .load(imageCollection.getFullUrl())
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .signature(new MoonlightGlideModule.WeeklyCacheSignature())
                            .into(mainGalleryImageView);
                });

                LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
                thumbnailRecyclerView.setLayoutManager(layoutManager);
                thumbnailRecyclerView.setAdapter(adapter);
                // Sets only the start padding to zero and keeps the current top, end and bottom
                // padding.
                thumbnailRecyclerView.setPaddingRelative(0, thumbnailRecyclerView.getPaddingTop(), thumbnailRecyclerView.getPaddingEnd(), thumbnailRecyclerView.getPaddingBottom());
            }
        }

        // Three outcomes are possible. With no saved session the game starts. When the tapped game
        // is the saved one it starts again through the same chain. When a different game is saved,
        // the switch dialog opens, which needs computerDetails.
        btnStartGame.setOnClickListener(v -> {
            // An app ID of 0 counts as a disabled game. Because of this guard, the later ID
            // comparison can never match the value 0 that means "no session".
            if (managerBinder == null || game == null || game.getAppId() == 0) {
                Toast.makeText(GameDetailsActivity.this, "امکان شروع بازی وجود ندارد . بازی غیر فعال است .", Toast.LENGTH_SHORT).show();
                return;
            }

            NvApp appToStart = new NvApp(game.getTitle(), game.getAppId(), false);
            int currentActiveGameId = ActiveSessionManager.getActiveGameId(GameDetailsActivity.this);
            String currentGameName = ActiveSessionManager.getActiveGameName(GameDetailsActivity.this);
            // A game counts as the same one when the IDs match, or when a session exists and its
            // saved name equals this title ignoring case. For example, a saved session with ID 5
            // named "Star Road" matches a game with ID 7 titled "star road".
            boolean isTryingToStartSameGame = (currentActiveGameId == appToStart.getAppId()) || (currentActiveGameId != 0 && currentGameName != null && currentGameName.equalsIgnoreCase(appToStart.getAppName()));

            if (currentActiveGameId == 0) {
                // The shared quitting flag is reset before every start and set to true before
                // every quit. Both start branches clear it so a new launch does not inherit an
                // earlier quit.
                com.belmera.cloud.Game.isQuitting = false;
                initiateGameStartProcess(appToStart);
            } else if (isTryingToStartSameGame) {
                com.belmera.cloud.Game.isQuitting = false;
                initiateGameStartProcess(appToStart);
            } else {
                // The switch dialog needs a known host. The fetch runs asynchronously and the
                // handler returns at once, so the user has to tap again after the fetch finishes.
                if (computerDetails == null) {
                    Toast.makeText(GameDetailsActivity.this, "لطفا صبر کنید ، در حال دریافت اطلاعات سرور . . .", Toast.LENGTH_SHORT).show();
                    if (serviceBound && managerBinder != null) {
                        fetchComputerDetailsFromServer();
                    }
                    return;
                }
                showCustomQuitDialog(appToStart);
            }
        });

        // updateButtonUIFromLocalState makes this button visible only while this game is the saved
        // active one. A tap therefore normally reaches the quit-this-game branch of
        // showCustomQuitDialog.
        btnEndGame.setOnClickListener(v -> {
            if (computerDetails == null) {
                Toast.makeText(GameDetailsActivity.this, "لطفا صبر کنید ، اطلاعات سرور هنوز بارگیری نشده است.", Toast.LENGTH_SHORT).show();
                if (serviceBound && managerBinder != null) {
                    fetchComputerDetailsFromServer();
                }
                return;
            }
            // The host's active address is required because checkPlayerAndQuitGame sends it to the
            // portal as server_ip.
            if (managerBinder == null || game == null || computerDetails.activeAddress == null) {
                Toast.makeText(GameDetailsActivity.this, "اطلاعات سرور برای بستن بازی در دسترس نیست .", Toast.LENGTH_SHORT).show();
                return;
            }
            NvApp appToQuit = new NvApp(game.getTitle(), game.getAppId(), false);
            showCustomQuitDialog(appToQuit);
        });

        Intent bindIntent = new Intent(this, ComputerManagerService.class);
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Recomputes the same-game test from ActiveSessionManager and then builds one of two dialogs.
     * If the target is the saved game, the dialog confirms quitting it. If another game is saved,
     * it offers to quit that game and start the target. With no saved session nothing is shown.
     * The two layout buttons swap roles between these branches.
     */
    private void showCustomQuitDialog(NvApp appToLaunchAfterQuit) {
        if (computerDetails == null) {
            Toast.makeText(this, "اطلاعات سرور موجود نیست . لطفا دوباره تلاش کنید .", Toast.LENGTH_SHORT).show();
            return;
        }

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm_logout);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(true);

        TextView superTitle = dialog.findViewById(R.id.tv_dialog_super_title);
        TextView mainTitle = dialog.findViewById(R.id.tv_dialog_title);
        // The view IDs do not fix the buttons' meanings. In the quit branch this view cancels and
        // the other view quits; in the switch branch this view confirms and the other view
        // cancels.
        Button positiveButton = dialog.findViewById(R.id.btn_dialog_cancel);
        Button negativeButton = dialog.findViewById(R.id.btn_dialog_logout);

        int currentActiveGameId = ActiveSessionManager.getActiveGameId(this);
        String currentGameName = ActiveSessionManager.getActiveGameName(this);
        boolean isTryingToStartSameGame = (currentActiveGameId == appToLaunchAfterQuit.getAppId()) || (currentActiveGameId != 0 && currentGameName != null && currentGameName.equalsIgnoreCase(appToLaunchAfterQuit.getAppName()));
        boolean isGameActive = (currentActiveGameId != 0);
        boolean shouldShowContinue = isGameActive && isTryingToStartSameGame;

        // Quit-this-game branch. Confirming sets the quitting flag and hands the host address to
        // checkPlayerAndQuitGame, which performs the ownership check before any quit.
        if (isGameActive && shouldShowContinue) {
            if (superTitle != null) superTitle.setText("خروج از بازی");
            if (mainTitle != null) mainTitle.setText("آیا از خروج بازی در حال اجرا مطمئن هستید ؟");
            if (positiveButton != null) {
                positiveButton.setText("انصراف");
                positiveButton.setOnClickListener(view -> dialog.dismiss());
            }
            if (negativeButton != null) {
                negativeButton.setText("خروج");
                negativeButton.setOnClickListener(view -> {
                    dialog.dismiss();
                    com.belmera.cloud.Game.isQuitting = true;
                    checkPlayerAndQuitGame(computerDetails.activeAddress.address, appToLaunchAfterQuit);
                });
                negativeButton.setVisibility(View.VISIBLE);
            }
        } else if (isGameActive && !shouldShowContinue) {
            String activeGameName = ActiveSessionManager.getActiveGameName(this);
            // Used as the display name when no name was saved for the running game.
            String currentRunningGameName = activeGameName == null ? "بازی قبلی" : activeGameName;

            String newGameName = appToLaunchAfterQuit.getAppName();

            if (superTitle != null) superTitle.setText("شروع بازی جدید");
            if (mainTitle != null) mainTitle.setText("بازی " + currentRunningGameName + " در حال اجرا است . آیا می‌خواهید آن را بسته و " + newGameName + " را شروع کنید ؟");

            if (positiveButton != null) {
                positiveButton.setText("بله");
                positiveButton.setOnClickListener(view -> {
                    dialog.dismiss();
                    com.belmera.cloud.Game.isQuitting = true;

                    // A dummy NvApp object is created only for the ServerHelper.doQuit method to use its ID.
                    // The actual launch of 'appToLaunchAfterQuit' is handled by the callback.
                    NvApp appToQuitFirst = new NvApp(currentRunningGameName, currentActiveGameId, false);

                    // The completion callback is moved onto the UI thread because
                    // initiateGameStartProcess creates and shows a Dialog. The saved session is
                    // cleared first so the new start sees no active game.
                    ServerHelper.doQuit(this, computerDetails, appToQuitFirst, managerBinder, () -> {
                        runOnUiThread(() -> {
                            ActiveSessionManager.clearActiveSession(this);
                            com.belmera.cloud.Game.isQuitting = false;
                            initiateGameStartProcess(appToLaunchAfterQuit);
                        });
                    });
                });
            }

            if (negativeButton != null) {
                negativeButton.setText("انصراف");
                negativeButton.setOnClickListener(view -> dialog.dismiss());
                negativeButton.setVisibility(View.VISIBLE);
            }
        } else {
            // No saved session means there is nothing to confirm, so the unused dialog is dropped
            // without being shown.
            dialog.dismiss();
            return;
        }
        dialog.show();
    }

    /**
     * Builds the modal progress dialog. Because it is not cancelable, only code can close it:
     * every branch of the start chain, or onDestroy through processingSpinner. If the Lottie view
     * is missing or setup throws, the dark background is put on the root view instead.
     */
    private Dialog createProcessingSpinner() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_loading_animation, null);

        try {
            LottieAnimationView lottieView = view.findViewById(R.id.lottie_animation_view);
            if (lottieView != null) {
                lottieView.setAnimation("handsholding.lottie");
                lottieView.setRepeatCount(LottieDrawable.INFINITE);
                lottieView.playAnimation();

                // Recolors the animation's parent and makes a CardView grandparent transparent
                // with no elevation. A cast failure here is caught below and falls back to the
                // root background.
                View animationContainer = (View) lottieView.getParent();
                if (animationContainer != null) {
                    animationContainer.setBackgroundResource(R.drawable.bg_promo_blue_dark);
                    View cardViewParent = (View) animationContainer.getParent();
                    if (cardViewParent instanceof CardView) {
                        ((CardView) cardViewParent).setCardBackgroundColor(Color.TRANSPARENT);
                        ((CardView) cardViewParent).setCardElevation(0f);
                    }
                }
            } else {
                view.setBackgroundResource(R.drawable.bg_promo_blue_dark);
            }
        } catch (Exception e) {
            view.setBackgroundResource(R.drawable.bg_promo_blue_dark);
        }

        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Entry point of the start chain, called on the UI thread. It shows a spinner, then on the
     * executor reads credentials and asks the portal for a server; checkBalanceAndStart continues
     * on the same thread. Each failure branch, like the final launch, closes the spinnerDialog it
     * was given rather than the shared field.
     */
    private void initiateGameStartProcess(NvApp appToLaunch) {
        Dialog spinnerDialog = createProcessingSpinner();
        processingSpinner = spinnerDialog;
        // Every caller is already on the UI thread, so this shows the spinner immediately, before
        // the network task is queued.
        runOnUiThread(spinnerDialog::show);

        networkExecutor.execute(() -> {
            SharedPreferences prefs = getSecurePrefs();
            if (prefs == null) {
                runOnUiThread(() -> {
                    spinnerDialog.dismiss();
                    Toast.makeText(this, "خطای داخلی در خواندن اطلاعات کاربر", Toast.LENGTH_SHORT).show();
                });
                return;
            }

            // A user ID of -1 or a missing token both mean no stored login, and the chain stops
            // with a message asking the user to sign in.
            int userId = prefs.getInt("user_id", -1);
            String token = prefs.getString("auth_token", null);

            if (userId == -1 || token == null) {
                runOnUiThread(() -> {
                    spinnerDialog.dismiss();
                    Toast.makeText(this, "اطلاعات کاربر یافت نشد . لطفاً دوباره وارد شوید .", Toast.LENGTH_LONG).show();
                });
                return;
            }

            HttpURLConnection connection = null;
            try {
                URL url = new URL("https://portal.example/wp-json/amncloud/v1/get-server-info");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("X-User-ID", String.valueOf(userId));
                connection.setRequestProperty("X-Auth-Token", token);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);

                // The status code is read first, but the body is parsed as JSON for every status.
                // A non-JSON or empty body throws here and ends in the catch below with the
                // network-error toast.
                int responseCode = connection.getResponseCode();
                String response = readResponse(connection);
                JSONObject jsonResponse = new JSONObject(response);

                // optBoolean treats a missing "success" as false, which sends the response to the
                // error branch.
                if (responseCode == HttpURLConnection.HTTP_OK && jsonResponse.optBoolean("success")) {
                    JSONObject serverDetails = jsonResponse.getJSONObject("server");
                    // Runs synchronously on this executor thread. The finally block below closes
                    // this connection only after checkBalanceAndStart has returned, which is after
                    // any follow-up tasks it queues have been submitted.
                    checkBalanceAndStart(userId, token, serverDetails, appToLaunch, spinnerDialog);
                } else {
                    String errorCode = jsonResponse.optString("code", "unknown_error");
                    String errorMessage;
                    // Two known error codes get fixed messages. Any other code uses the portal's
                    // own "message" field, or a generic text when that field is absent.
                    switch (errorCode) {
                        case "all_servers_busy":
                            errorMessage = "ظرفیت تمام سرورها تکمیل است . لطفاً چند دقیقه دیگر دوباره تلاش کنید .";
                            break;
                        case "no_active_servers":
                            errorMessage = "سرورها در حال بروزرسانی هستند . لطفاً بعدا تلاش کنید .";
                            break;
                        default:
                            errorMessage = jsonResponse.optString("message", "خطا در دریافت اطلاعات سرور .");
                            break;
                    }
                    final String finalErrorMessage = errorMessage;
                    runOnUiThread(() -> {
                        spinnerDialog.dismiss();
                        Toast.makeText(this, finalErrorMessage, Toast.LENGTH_LONG).show();
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Error requesting server", e);
                runOnUiThread(() -> {
                    spinnerDialog.dismiss();
                    Toast.makeText(this, "خطای شبکه در ارتباط با سرور .", Toast.LENGTH_LONG).show();
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Reduces a title to lowercase ASCII letters and digits for loose matching. For example, "
     * Star Road 2.EXE " becomes "star road 2.exe", then "star road 2", then "starroad2". Null
     * returns the empty string.
     */
    private String normalizeGameName(String name) {
        if (name == null) {
            return "";
        }
        // The ".exe" suffix is stripped only after lowercasing. Letters outside a-z are removed
        // entirely, so a title made only of non-Latin letters normalizes to "", which turns off
        // the normalized and contains matches.
        return name.toLowerCase().trim().replaceAll("\\.exe$", "").replaceAll("[^a-z0-9]", "");
    }

    /**
     * Runs on the executor thread that initiateGameStartProcess started. It checks the balance
     * against AppConfig's minimum, registers or looks up the host, and then either queues pairing,
     * queues an app-list fetch, or queues launchGame. managerBinder is dereferenced without a
     * check, so if it is null the catch block shows the network-error dialog.
     */
    private void checkBalanceAndStart(int userId, String token, JSONObject serverDetails, NvApp appToLaunch, Dialog spinnerDialog) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://portal.example/wp-json/amncloud/v1/get-wallet-balance");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X-User-ID", String.valueOf(userId));
            connection.setRequestProperty("X-Auth-Token", token);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            int responseCode = connection.getResponseCode();
            String response = readResponse(connection);
            JSONObject jsonResponse = new JSONObject(response);

            // Unlike the server-info call, getBoolean throws when "success" is missing, which
            // lands in the catch as a network error.
            if (responseCode == HttpURLConnection.HTTP_OK && jsonResponse.getBoolean("success")) {
                // A missing balance counts as 0.0. For example, a balance of 5000 against a
                // minimum of 10000 leads to the insufficient-funds dialog.
                double balance = jsonResponse.optDouble("balance", 0.0);
                double requiredBalance = AppConfig.getInstance().getMinimumBalanceToStart();

                if (balance >= requiredBalance) {
                    // A missing "ip" yields the empty string, and that empty string is what gets
                    // hashed into the UUID and used as the address.
                    final String serverIp = serverDetails.optString("ip");
                    final String serverName = serverDetails.optString("name");
                    // Falls back to port 47989 when the portal sends no "port".
                    final int httpPort = serverDetails.optInt("port", 47989);

                    ComputerDetails newComputer = new ComputerDetails();
                    // A name-based UUID derived from the IP's bytes. The same IP always gives the
                    // same UUID, so a host registered on an earlier start is found again by
                    // getComputer.
                    String generatedUuid = UUID.nameUUIDFromBytes(serverIp.getBytes()).toString();

                    ComputerDetails knownComputer = managerBinder.getComputer(generatedUuid);
                    newComputer.uuid = generatedUuid;
                    newComputer.name = serverName;

                    ComputerDetails.AddressTuple addressTuple = new ComputerDetails.AddressTuple(serverIp, httpPort);
                    newComputer.localAddress = addressTuple;
                    newComputer.manualAddress = addressTuple;
                    newComputer.activeAddress = addressTuple;

                    if (knownComputer != null) {
                        newComputer.pairState = knownComputer.pairState;
                        newComputer.serverCert = knownComputer.serverCert;
                        newComputer.httpsPort = knownComputer.httpsPort;
                        newComputer.rawAppList = knownComputer.rawAppList;
                    } else {
                        // An unknown host is registered as NOT_PAIRED, which blocks this executor
                        // thread until addComputerBlocking returns. The UUID is read back from
                        // newComputer afterwards, so any UUID the call writes into that object is
                        // the one used for the lookup.
                        newComputer.pairState = PairingManager.PairState.NOT_PAIRED;
                        try {
                            managerBinder.addComputerBlocking(newComputer);
                            String realUuid = newComputer.uuid;
                            Log.i(TAG, "New computer added/polled, Real UUID is: " + realUuid);
                            knownComputer = managerBinder.getComputer(realUuid);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "addComputerBlocking interrupted", e);
                            // Restores the interrupt flag, which shutdownNow in onDestroy sets,
                            // before reporting the cancellation.
                            Thread.currentThread().interrupt();
                            runOnUiThread(() -> {
                                spinnerDialog.dismiss();
                                Toast.makeText(this, "عملیات افزودن سرور لغو شد", Toast.LENGTH_SHORT).show();
                            });
                            return;
                        }
                    }

                    final ComputerDetails existingDetails = knownComputer;
                    if (existingDetails == null) {
                        Log.e(TAG, "CRITICAL: Computer is null even after addComputerBlocking!");
                        runOnUiThread(() -> {
                            spinnerDialog.dismiss();
                            Toast.makeText(this, "در حال حاضر امکان اتصال به سرور وجود ندارد . لطفاً کمی بعد مجدداً امتحان کنید", Toast.LENGTH_SHORT).show();
                        });
                        return;
                    }

                    // The quit paths and the "playing" status report read this host later.
                    this.computerDetails = existingDetails;
                    this.computerUuid = existingDetails.uuid;

                    final String requestedAppName = appToLaunch.getAppName();

                    // Built here but run later, on the executor thread. It reads
                    // existingDetails.rawAppList when it runs, not when it is built, so an app
                    // list written by the pairing or fetch task queued before it is seen. It
                    // chooses the server's app by exact, then normalized, then contains matching.
                    Runnable launchGame = () -> {
                        String rawAppListXML = existingDetails.rawAppList;
                        NvApp correctAppToLaunch = null;
                        String errorMsg = null;

                        if (rawAppListXML != null && !rawAppListXML.isEmpty()) {
                            Log.d(TAG, "rawAppList found. Searching for game: " + requestedAppName);
                            try {
                                StringReader reader = new StringReader(existingDetails.rawAppList);
                                List<NvApp> appList = NvHTTP.getAppListByReader(reader);

                                NvApp exactMatchApp = null;
                                NvApp normalizedMatchApp = null;
                                NvApp containsMatchApp = null;

                                String normalizedRequestedName = normalizeGameName(requestedAppName);

                                // An exact match ends the loop. Only the first normalized match is
                                // kept, and a contains match is recorded only while no normalized
                                // match has been found. For example, a request for "Star Road 2"
                                // against ["Star Road 2 Demo", "starroad2"] first records the demo
                                // as a contains match, then takes "starroad2" as a normalized
                                // match, and the selection below picks the latter.
                                for (NvApp availableApp : appList) {
                                    String availableAppName = availableApp.getAppName();
                                    if (availableAppName == null || availableAppName.isEmpty()) continue;

                                    if (availableAppName.trim().equalsIgnoreCase(requestedAppName.trim())) {
                                        exactMatchApp = availableApp;
                                        Log.i(TAG, "Game found (Priority 1: Exact Match): " + availableAppName);
                                        break;
                                    }

                                    String normalizedAvailableName = normalizeGameName(availableAppName);
                                    if (normalizedMatchApp == null && !normalizedRequestedName.isEmpty() && normalizedAvailableName.equals(normalizedRequestedName)) {
                                        normalizedMatchApp = availableApp;
                                        Log.i(TAG, "Game found (Priority 2: Normalized Match): " + availableAppName);
                                    }

                                    if (containsMatchApp == null && normalizedMatchApp == null && !normalizedRequestedName.isEmpty() && normalizedAvailableName.contains(normalizedRequestedName)) {
                                        containsMatchApp = availableApp;
                                        Log.i(TAG, "Game found (Priority 3: Contains Match): " + availableAppName);
                                    }
                                }

                                // Applies the priority order exact, then normalized, then
                                // contains, whichever order the matches appeared in the list.
                                NvApp finalMatch = null;
                                if (exactMatchApp != null) {
                                    finalMatch = exactMatchApp;
                                } else if (normalizedMatchApp != null) {
                                    finalMatch = normalizedMatchApp;
                                } else if (containsMatchApp != null) {
                                    finalMatch = containsMatchApp;
                                }

                                if (finalMatch != null) {
                                    // Keeps the requested display name but takes the app ID and
                                    // HDR flag from the server's entry, because the portal's app
                                    // ID may differ from the host's.
                                    correctAppToLaunch = new NvApp(appToLaunch.getAppName(), finalMatch.getAppId(), finalMatch.isHdrSupported());
                                } else {
                                    errorMsg = "بازی '" + requestedAppName + "' روی سرور یافت نشد .";
                                    Log.e(TAG, "Game match failed. Target: " + requestedAppName + " (Normalized: " + normalizedRequestedName + ")");
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error parsing rawAppList", e);
                                errorMsg = "خطا در خواندن لیست بازی‌ های سرور.";
                            }
                        } else {
                            Log.e(TAG, "rawAppList is empty. Cannot find correct App ID.");
                            errorMsg = "لیست بازی‌ های سرور دریافت نشد .";
                        }

                        final NvApp finalAppToLaunch = correctAppToLaunch;
                        final String finalErrorMsg = errorMsg;

                        // On the UI thread the spinner closes, and then the "playing" report is
                        // queued on the executor before doStart is handed this host.
                        runOnUiThread(() -> {
                            spinnerDialog.dismiss();
                            if (finalAppToLaunch != null) {
                                Log.i(TAG, "Starting game with correct AppID: " + finalAppToLaunch.getAppId() + " (Name: " + finalAppToLaunch.getAppName() + ")");
                                updateUserStatus("playing");
                                ServerHelper.doStart(GameDetailsActivity.this, finalAppToLaunch, existingDetails, managerBinder);
                            } else {
                                Log.e(TAG, "Failed to launch game: " + finalErrorMsg);
                                showErrorDialog("خطا در اجرای بازی", finalErrorMsg);
                            }
                        });
                    };

                    // An unpaired host is paired in a separate executor task, which runs after
                    // this method returns and after its balance connection is closed.
                    if (existingDetails.pairState != PairingManager.PairState.PAIRED) {
                        runOnUiThread(() -> {
                            // The pairing toast appears only when the spinner is no longer
                            // visible.
                            if (!spinnerDialog.isShowing()) Toast.makeText(this, "در حال جفت‌سازی با سرور . . .", Toast.LENGTH_SHORT).show();
                        });

                        networkExecutor.execute(() -> {
                            boolean pairSuccess = false;
                            String err = null;

                            try {
                                if (existingDetails.activeAddress == null) throw new IOException("Active address is null");
                                // A stored HTTPS port of 0 is replaced with
                                // NvHTTP.DEFAULT_HTTPS_PORT, and the replacement is written back
                                // onto existingDetails.
                                if (existingDetails.httpsPort == 0) {
                                    existingDetails.httpsPort = NvHTTP.DEFAULT_HTTPS_PORT;
                                    Log.w(TAG, "HTTPS port is 0, defaulting to 47984");
                                }

                                // Pairing needs the client certificate from the platform crypto
                                // provider. If it is missing, the attempt fails through the catch
                                // with an error dialog.
                                AndroidCryptoProvider cryptoProvider = (AndroidCryptoProvider) PlatformBinding.getCryptoProvider(this);
                                if (cryptoProvider == null || cryptoProvider.getClientCertificate() == null) throw new IOException("Crypto Provider not available");

                                NvHTTP httpConn = new NvHTTP(existingDetails.activeAddress, existingDetails.httpsPort, managerBinder.getUniqueId(), existingDetails.serverCert, cryptoProvider);
                                // The PIN is generated locally and passed straight to pair, so the
                                // user never enters it.
                                String pinStr = PairingManager.generatePinString();

                                PairingManager pm = httpConn.getPairingManager();
                                String serverInfo = httpConn.getServerInfo(true);

                                if (serverInfo == null || serverInfo.isEmpty()) throw new IOException("Failed to get server info (XML is null or empty)");

                                PairingManager.PairState pairStateResult = pm.pair(serverInfo, pinStr);

                                // Get the source computer object from the service to ensure we update the correct one.
                                final ComputerDetails sourceComputer = managerBinder.getComputer(existingDetails.uuid);

                                switch (pairStateResult) {
                                    case PAIRED:
                                        pairSuccess = true;
                                        // The certificate and PAIRED state go onto the service's
                                        // own entry for this UUID. existingDetails itself receives
                                        // only the fetched app list.
                                        X509Certificate cert = pm.getPairedCert();

                                        if (sourceComputer != null) {
                                            sourceComputer.serverCert = cert;
                                            sourceComputer.pairState = PairingManager.PairState.PAIRED;
                                            Log.i(TAG, "SSL Certificate saved to ComputerManagerService successfully.");
                                        } else {
                                            Log.e(TAG, "CRITICAL: Failed to find computer in service to save cert!");
                                        }

                                        // The service's state for this host is invalidated only
                                        // after its certificate and pair state have been updated.
                                        managerBinder.invalidateStateForComputer(existingDetails.uuid);
                                        Log.i(TAG, "Pairing successful. Fetching app list . . .");
                                        // A failed or empty app-list fetch does not fail the
                                        // pairing. launchGame then finds no list and shows the
                                        // missing-list error.
                                        try {
                                            String appListXml = httpConn.getAppListRaw();
                                            if (appListXml != null && !appListXml.isEmpty()) {
                                                existingDetails.rawAppList = appListXml;
                                                if (sourceComputer != null) {
                                                    sourceComputer.rawAppList = appListXml;
                                                }
                                                Log.i(TAG, "App list fetched successfully after pairing.");
                                            } else {
                                                Log.e(TAG, "Fetched app list after pair but it was empty.");
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, "Failed to fetch app list after pairing", e);
                                        }
                                        break;

                                    // Each non-PAIRED outcome leaves pairSuccess false and sets a
                                    // message for the error dialog.
                                    case PIN_WRONG: err = "پین نامعتبر است"; break;
                                    case FAILED: err = "همگام سازی ناموفق بود"; break;
                                    case ALREADY_IN_PROGRESS: err = "فرآیند همگام سازی از قبل در حال انجام است"; break;
                                    default: err = "وضعیت نامشخص : " + pairStateResult; break;
                                }

                            } catch (Exception e) {
                                Log.e(TAG, "Exception during doPair", e);
                                err = "خطا در هنگام همگام سازی : " + e.getMessage();
                            }

                            // After a successful pairing, the launch continues inline on this same
                            // executor thread instead of being queued.
                            if (pairSuccess) {
                                launchGame.run();
                            } else {
                                String finalErr = err;
                                runOnUiThread(() -> {
                                    spinnerDialog.dismiss();
                                    Log.e(TAG, "Pairing failed: " + finalErr);
                                    showErrorDialog("همگام سازی ناموفق", finalErr);
                                });
                            }
                        });

                    } else {
                        Log.i(TAG, "Computer is already paired.");
                        // The host is paired but has no cached app list, so the list is fetched
                        // first. launchGame runs whether the fetch succeeds or fails, and reports
                        // an empty list itself.
                        if (existingDetails.rawAppList == null || existingDetails.rawAppList.isEmpty()) {
                            Log.i(TAG, "App list is empty, fetching now . . .");
                            networkExecutor.execute(() -> {
                                try {
                                    AndroidCryptoProvider cryptoProvider = (AndroidCryptoProvider) PlatformBinding.getCryptoProvider(this);
                                    NvHTTP httpConn = new NvHTTP(existingDetails.activeAddress, existingDetails.httpsPort, managerBinder.getUniqueId(), existingDetails.serverCert, cryptoProvider);
                                    String appListXml = httpConn.getAppListRaw();
                                    if (appListXml != null && !appListXml.isEmpty()) {
                                        existingDetails.rawAppList = appListXml;
                                        ComputerDetails managerComputerDetails = managerBinder.getComputer(existingDetails.uuid);
                                        if (managerComputerDetails != null) {
                                            // The list is copied onto the service's entry as well,
                                            // so later starts find it cached.
                                            managerComputerDetails.rawAppList = appListXml;
                                        }
                                        Log.i(TAG, "App list fetched successfully.");
                                    } else {
                                        Log.e(TAG, "Fetched app list but it was empty.");
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to fetch app list for paired computer", e);
                                }
                                launchGame.run();
                            });
                        } else {
                            Log.i(TAG, "App list already cached. Proceeding to launch.");
                            // With a cached list the launch is queued rather than run inline, so
                            // it starts only after this method returns.
                            networkExecutor.execute(launchGame);
                        }
                    }
                } else {
                    // The balance is below the minimum, so the spinner closes and the top-up offer
                    // appears.
                    runOnUiThread(() -> {
                        spinnerDialog.dismiss();
                        showInsufficientFundsDialog();
                    });
                }
            } else {
                // The portal answered but without success. Its message, or a fallback text, goes
                // into the error dialog.
                String errorMessage = jsonResponse.optString("message", "خطا در بررسی موجودی");
                runOnUiThread(() -> {
                    spinnerDialog.dismiss();
                    showErrorDialog("خطا", errorMessage);
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking balance", e);
            runOnUiThread(() -> {
                spinnerDialog.dismiss();
                showErrorDialog("خطای شبکه", "خطای شبکه در بررسی موجودی .");
            });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Before quitting, asks the portal which user occupies the server at serverIp. The game is
     * quit only when that user is this user or nobody (ID 0). For example, with userId 42, a reply
     * of 42 or 0 quits, while 57 shows the "another user is playing" toast. It must be called on
     * the UI thread because of the early toast.
     */
    private void checkPlayerAndQuitGame(String serverIp, NvApp appToQuit) {
        if (serverIp == null || serverIp.isEmpty()) {
            Toast.makeText(this, "اطلاعات سرور برای بستن بازی در دسترس نیست .", Toast.LENGTH_SHORT).show();
            return;
        }

        networkExecutor.execute(() -> {
            SharedPreferences prefs = getSecurePrefs();
            if (prefs == null) {
                runOnUiThread(() -> Toast.makeText(this, "خطای داخلی.", Toast.LENGTH_SHORT).show());
                return;
            }
            int userId = prefs.getInt("user_id", -1);
            String token = prefs.getString("auth_token", null);
            if (userId == -1 || token == null) {
                runOnUiThread(() -> Toast.makeText(this, "اطلاعات کاربر نامعتبر است .", Toast.LENGTH_SHORT).show());
                return;
            }

            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://portal.example/wp-json/amncloud/v1/get-player-on-server");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-User-ID", String.valueOf(userId));
                conn.setRequestProperty("X-Auth-Token", token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                JSONObject jsonInput = new JSONObject();
                // The request body is a JSON object with the single field server_ip.
                jsonInput.put("server_ip", serverIp);

                // try-with-resources closes the request stream before getResponseCode reads the
                // reply.
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = jsonInput.toString().getBytes("utf-8");
                    os.write(input, 0, input.length);
                }

                int responseCode = conn.getResponseCode();
                String response = readResponse(conn);
                JSONObject jsonResponse = new JSONObject(response);

                if (responseCode == HttpURLConnection.HTTP_OK && jsonResponse.optBoolean("success")) {
                    // A missing "user_id" reads as 0, which counts as an empty server and allows
                    // the quit.
                    int playerIdOnServer = jsonResponse.optInt("user_id", 0);
                    if (playerIdOnServer == userId || playerIdOnServer == 0) {
                        runOnUiThread(() -> {
                            // doQuit is started on the UI thread. When it completes, the callback
                            // reports "quit", stops billing for this host, clears the saved
                            // session and refreshes the buttons on the UI thread.
                            ServerHelper.doQuit(GameDetailsActivity.this, computerDetails, appToQuit, managerBinder, () -> {
                                updateUserStatus("quit");
                                if (managerBinder != null && computerDetails != null) {
                                    managerBinder.stopGameSessionBilling(computerDetails.uuid, isSpecialUser, true);
                                }
                                lastQuitTimestamp = System.currentTimeMillis();
                                ActiveSessionManager.clearActiveSession(GameDetailsActivity.this);
                                runOnUiThread(() -> updateButtonUIFromLocalState());
                            });
                        });
                    } else {
                        runOnUiThread(() -> Toast.makeText(this, "کاربر دیگری در حال بازی است . امکان بستن بازی وجود ندارد .", Toast.LENGTH_LONG).show());
                    }
                } else {
                    runOnUiThread(() -> Toast.makeText(this, "خطا در بررسی وضعیت سرور : " + jsonResponse.optString("message", "خطای ناشناخته"), Toast.LENGTH_LONG).show());
                }
            } catch (Exception e) {
                Log.e(TAG, "Error checking player and quitting game", e);
                runOnUiThread(() -> Toast.makeText(this, "خطای شبکه در بستن بازی .", Toast.LENGTH_LONG).show());
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Runs from callbacks posted after network work, so it returns early once the activity is
     * destroyed.
     */
    private void showInsufficientFundsDialog() {
        if (isDestroyed()) return;
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm_logout);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(true);

        TextView superTitle = dialog.findViewById(R.id.tv_dialog_super_title);
        TextView mainTitle = dialog.findViewById(R.id.tv_dialog_title);
        Button positiveButton = dialog.findViewById(R.id.btn_dialog_cancel);
        Button negativeButton = dialog.findViewById(R.id.btn_dialog_logout);

        if (superTitle != null) superTitle.setText("موجودی ناکافی");
        if (mainTitle != null) mainTitle.setText("موجودی کیف پول شما برای شروع بازی کافی نیست . لطفاً ابتدا حساب خود را شارژ کنید .");

        if (positiveButton != null) {
            positiveButton.setText("شارژ حساب");
            // The top-up flow runs asynchronously, so closing the dialog right after the call does
            // not cancel it.
            positiveButton.setOnClickListener(view -> {
                handleIncreaseBalanceClick();
                dialog.dismiss();
            });
        }

        if (negativeButton != null) {
            negativeButton.setText("انصراف");
            negativeButton.setOnClickListener(view -> dialog.dismiss());
            negativeButton.setVisibility(View.VISIBLE);
        }

        dialog.show();
    }

    /**
     * Single-button message dialog that reuses the confirm layout. The same destroyed-activity
     * guard applies because it is also posted from network callbacks.
     */
    private void showErrorDialog(String title, String message) {
        if (isDestroyed()) return;
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm_logout);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(true);

        TextView superTitle = dialog.findViewById(R.id.tv_dialog_super_title);
        TextView mainTitle = dialog.findViewById(R.id.tv_dialog_title);
        Button positiveButton = dialog.findViewById(R.id.btn_dialog_cancel);
        Button negativeButton = dialog.findViewById(R.id.btn_dialog_logout);

        if (superTitle != null) superTitle.setText(title);
        if (mainTitle != null) mainTitle.setText(message);
        if (positiveButton != null) {
            positiveButton.setText("تایید");
            positiveButton.setOnClickListener(view -> dialog.dismiss());
        }
        if (negativeButton != null) {
            // Hiding the second button leaves only the confirmation button.
            negativeButton.setVisibility(View.GONE);
        }
        dialog.show();
    }

    /**
     * Asks the portal for an auto-login token, appends it to the wallet page URL and opens that
     * URL with an ACTION_VIEW intent. If no activity can handle the link, a toast says no browser
     * was found.
     */
    private void handleIncreaseBalanceClick() {
        Log.d(TAG, "Increase Balance clicked. Fetching auto-login token . . .");
        Toast.makeText(this, "در حال انتقال به صفحه شارژ . . .", Toast.LENGTH_SHORT).show();
        networkExecutor.execute(() -> {
            SharedPreferences prefs = getSecurePrefs();
            if (prefs == null) {
                runOnUiThread(() -> Toast.makeText(this, "خطا در دسترسی به اطلاعات کاربر", Toast.LENGTH_SHORT).show());
                return;
            }
            int userId = prefs.getInt("user_id", -1);
            String token = prefs.getString("auth_token", null);
            if (userId == -1 || token == null) {
                runOnUiThread(() -> Toast.makeText(this, "لطفا ابتدا وارد حساب کاربری خود شوید .", Toast.LENGTH_SHORT).show());
                return;
            }

            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://portal.example/wp-json/amncloud/v1/generate-autologin-token");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("X-User-ID", String.valueOf(userId));
                conn.setRequestProperty("X-Auth-Token", token);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                int responseCode = conn.getResponseCode();
                String response = readResponse(conn);

                // A non-200 status shows only the status code. The body is not parsed in that
                // case.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonResponse = new JSONObject(response);
                    // getBoolean and getString throw when their fields are missing, which lands in
                    // the catch as a network error.
                    if (jsonResponse.getBoolean("success")) {
                        String autologinToken = jsonResponse.getString("token");
                        final String autologinUrl = "https://portal.example/panel/wallet/?autologin_token=" + autologinToken;
                        runOnUiThread(() -> {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(autologinUrl));
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(GameDetailsActivity.this, "مرورگری برای باز کردن لینک یافت نشد .", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        String message = jsonResponse.optString("message", "خطا در ساخت لینک ورود");
                        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
                    }
                } else {
                    runOnUiThread(() -> Toast.makeText(this, "خطای سرور : " + responseCode, Toast.LENGTH_LONG).show());
                }
            } catch (Exception e) {
                Log.e(TAG, "Auto-login token API call exception", e);
                runOnUiThread(() -> Toast.makeText(this, "خطای شبکه در دریافت لینک ورود", Toast.LENGTH_LONG).show());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Returns the whole response body as one string, reading the error stream for status 400 and
     * above and the normal stream otherwise. A null stream, an empty body or any read exception
     * returns "", which JSONObject rejects, so callers end up in their own catch.
     */
    private String readResponse(HttpURLConnection conn) {
        StringBuilder sb = new StringBuilder();
        try {
            InputStream stream = conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
            if (stream != null) {
                try (Scanner s = new Scanner(stream, "UTF-8")) {
                    // \A matches only the start of input, so next() returns everything that
                    // remains as a single token.
                    if (s.useDelimiter("\\A").hasNext()) {
                        sb.append(s.next());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading response from connection", e);
        }
        return sb.toString();
    }

    /**
     * Builds the AES-256-GCM master key and opens the encrypted preferences on each call. It
     * returns null on any failure, and every caller treats null as an internal error. All callers
     * invoke it from networkExecutor tasks.
     */
    private SharedPreferences getSecurePrefs() {
        try {
            MasterKey masterKey = new MasterKey.Builder(getApplicationContext())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            return EncryptedSharedPreferences.create(getApplicationContext(), "amnyar_secure_prefs", masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            Log.e(TAG, "Prefs Error", e);
            return null;
        }
    }

    /**
     * Sets the buttons from the saved session alone, with no network access, and must run on the
     * UI thread. There are three states: this game active shows continue plus an end button;
     * another game active shows a start-with-quit label; no session shows a plain start.
     */
    private void updateButtonUIFromLocalState() {
        if (game == null) {
            btnStartGame.setEnabled(false);
            btnStartGame.setText("خطا در بارگذاری");
            btnEndGame.setVisibility(View.GONE);
            btnEndGame.setEnabled(false);
            return;
        }
        final int currentActiveGameId = ActiveSessionManager.getActiveGameId(this);
        final String currentGameName = ActiveSessionManager.getActiveGameName(this);
        // Matches the saved session to this game by ID, or by saved name against the title
        // ignoring case, the same test the click handlers use.
        boolean isPlaying = (currentActiveGameId != 0 && currentActiveGameId == game.getAppId());
        if (!isPlaying && currentActiveGameId != 0 && currentGameName != null && currentGameName.equalsIgnoreCase(game.getTitle())){
            isPlaying = true;
        }
        boolean isAnotherGameActive = (currentActiveGameId != 0);

        // Resets to a baseline first so each branch only has to turn on what it needs.
        btnStartGame.setEnabled(true);
        btnEndGame.setVisibility(View.GONE);
        btnEndGame.setEnabled(false);

        if (isPlaying) {
            btnStartGame.setText("ادامه بازی");
            btnEndGame.setVisibility(View.VISIBLE);
            btnEndGame.setEnabled(true);
            btnEndGame.setText("پایان بازی");
        } else if (isAnotherGameActive) {
            btnStartGame.setText("شروع بازی ( خروج از بازی قبلی )");
        } else {
            btnStartGame.setText("شروع بازی");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
        Log.d(TAG, "onResume called.");
        updateButtonUIFromLocalState();

        // With the service connected, the host fetch happens here. Otherwise the method returns
        // after logging and leaves that work to onServiceConnected.
        if (serviceBound && managerBinder != null) {
            if (ActiveSessionManager.getActiveGameId(this) != 0 && computerDetails == null) {
                Log.d(TAG, "Local session exists but computerDetails is null. Fetching details.");
                fetchComputerDetailsFromServer();
            }
            return;
        }

        Log.d(TAG, "onResume: Waiting for service connection . . .");
    }

    /**
     * Finds the host for the saved session. It first tries the saved computer UUID in the service,
     * which completes synchronously. Otherwise it asks the portal for the assigned server on the
     * executor, derives the same IP-based UUID as the start chain, and registers the host if the
     * service does not know it.
     */
    private void fetchComputerDetailsFromServer() {
        if (managerBinder == null) {
            Log.e(TAG, "fetchComputerDetailsFromServer called, but managerBinder is null!");
            return;
        }

        String myActiveComputerUUID = ActiveSessionManager.getActiveComputerUUID(this);
        // A null or empty saved UUID skips the fast path and goes to the portal.
        if (myActiveComputerUUID != null && !myActiveComputerUUID.isEmpty()) {
            ComputerDetails existingComputer = managerBinder.getComputer(myActiveComputerUUID);
            if (existingComputer != null) {
                Log.d(TAG, "Found computer details in manager using local UUID.");
                this.computerDetails = existingComputer;
                this.computerUuid = myActiveComputerUUID;
                updateButtonUIFromLocalState();
                return;
            }
        }

        Log.d(TAG, "Checking server state and buttons (fetching required details)...");
        networkExecutor.execute(() -> {
            SharedPreferences prefs = getSecurePrefs();
            if (prefs == null) {
                runOnUiThread(this::updateButtonUIFromLocalState);
                return;
            }
            int userId = prefs.getInt("user_id", -1);
            String token = prefs.getString("auth_token", null);
            if (userId == -1 || token == null) {
                runOnUiThread(this::updateButtonUIFromLocalState);
                return;
            }

            HttpURLConnection connection = null;
            try {
                URL url = new URL("https://portal.example/wp-json/amncloud/v1/get-server-info");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("X-User-ID", String.valueOf(userId));
                connection.setRequestProperty("X-Auth-Token", token);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);

                int responseCode = connection.getResponseCode();
                String response = readResponse(connection);
                JSONObject jsonResponse = new JSONObject(response);

                if (responseCode == HttpURLConnection.HTTP_OK && jsonResponse.optBoolean("success")) {
                    JSONObject serverDetails = jsonResponse.getJSONObject("server");
                    final String ip = serverDetails.optString("ip");
                    // Uses the same IP-to-UUID derivation as checkBalanceAndStart, so both paths
                    // find the same registered host.
                    final String uuid = UUID.nameUUIDFromBytes(ip.getBytes()).toString();

                    Log.d(TAG, "User has active session or assigned server. IP: " + ip + ", UUID: " + uuid);

                    ComputerDetails existingDetails = managerBinder.getComputer(uuid);
                    if (existingDetails == null) {
                        Log.d(TAG, "Computer details not found locally , fetching / adding . . .");

                        ComputerDetails newComputer = new ComputerDetails();
                        newComputer.uuid = uuid;
                        newComputer.name = serverDetails.optString("name");
                        int httpPort = serverDetails.optInt("port", 47989);
                        ComputerDetails.AddressTuple addressTuple = new ComputerDetails.AddressTuple(ip, httpPort);
                        newComputer.localAddress = addressTuple;
                        newComputer.manualAddress = addressTuple;
                        newComputer.activeAddress = addressTuple;

                        try {
                            // A false result from addComputerBlocking ends the fetch with a button
                            // refresh only.
                            boolean success = managerBinder.addComputerBlocking(newComputer);
                            if (success) {
                                String realUuid = newComputer.uuid;
                                existingDetails = managerBinder.getComputer(realUuid);
                                Log.d(TAG, "Successfully added/fetched computer details. Real UUID: " + realUuid);
                            } else {
                                Log.e(TAG, "Failed to add/fetch computer details.");
                                runOnUiThread(this::updateButtonUIFromLocalState);
                                return;
                            }
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            runOnUiThread(this::updateButtonUIFromLocalState);
                            return;
                        }
                    }

                    this.computerDetails = existingDetails;
                    this.computerUuid = existingDetails.uuid;

                } else {
                    Log.d(TAG, "User has no active session or available server.");
                    // When the portal reports no server, the host is cleared, so end and switch
                    // taps keep asking for another fetch.
                    this.computerUuid = null;
                    this.computerDetails = null;
                    runOnUiThread(this::updateButtonUIFromLocalState);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error checking server info in onResume", e);
                runOnUiThread(this::updateButtonUIFromLocalState);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        inForeground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        networkExecutor.shutdownNow();
        // A request already on the network still answers; its dialogs are not shown on this screen.
        if (processingSpinner != null) processingSpinner.dismiss();

        // Bound in onCreate, so unbound whether or not the service has connected.
        unbindService(serviceConnection);
        serviceBound = false;
    }

    /**
     * Reports the user's status to the portal without blocking the caller. The report is queued on
     * the executor behind any pending work, and a "playing" report carries the current host's
     * address when one is known.
     */
    private void updateUserStatus(final String status) {
        networkExecutor.execute(() -> {
            SharedPreferences prefs = getSecurePrefs();
            if (prefs == null) return;
            int userId = prefs.getInt("user_id", -1);
            String token = prefs.getString("auth_token", null);
            if (userId == -1 || token == null) return;

            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://portal.example/wp-json/amncloud/v1/user/status");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-User-ID", String.valueOf(userId));
                conn.setRequestProperty("X-Auth-Token", token);
                conn.setDoOutput(true);

                JSONObject jsonInput = new JSONObject();
                jsonInput.put("status", status);

                // computerDetails is read when the task runs, not when it is queued.
                if ("playing".equals(status) && computerDetails != null && computerDetails.activeAddress != null) {
                    jsonInput.put("server_ip", computerDetails.activeAddress.address);
                }

                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = jsonInput.toString().getBytes("utf-8");
                    os.write(input, 0, input.length);
                }
                // Reading the status code is what makes the request complete. The body is never
                // read.
                conn.getResponseCode();
            } catch (Exception e) {
                // Status reporting is best-effort; failures are ignored.
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Shows gallery thumbnails from the list it is given; the adapter keeps a reference to that
     * list rather than a copy. Each tap forwards the tapped item to the listener, which in this
     * activity reloads the main gallery image.
     */
    private static class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ViewHolder> {

        private final List<Game.ImageUrlCollection> imageUrlCollections;
        private final OnThumbnailClickListener listener;

        public interface OnThumbnailClickListener {
            void onThumbnailClick(Game.ImageUrlCollection item);
        }

        public ThumbnailAdapter(List<Game.ImageUrlCollection> imageUrlCollections, OnThumbnailClickListener listener) {
            this.imageUrlCollections = imageUrlCollections;
            this.listener = listener;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnailImageView;
            public ViewHolder(View itemView) {
                super(itemView);
                thumbnailImageView = itemView.findViewById(R.id.img_thumbnail);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game_thumbnail, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The adapter position indexes straight into the list, so the list's size is what
            // getItemCount reports.
            final Game.ImageUrlCollection imageCollection = imageUrlCollections.get(position);
            Glide.with(holder.itemView.getContext())
                    .load(imageCollection.getFullUrl())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .signature(new MoonlightGlideModule.WeeklyCacheSignature())
                    .into(holder.thumbnailImageView);
            // The click listener is set again on every bind, so a recycled view always reports the
            // item it currently shows.
            holder.itemView.setOnClickListener(v -> listener.onThumbnailClick(imageCollection));
        }

        @Override
        public int getItemCount() {
            return imageUrlCollections.size();
        }
    }
}
