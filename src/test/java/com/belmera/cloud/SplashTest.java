package com.belmera.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.belmera.cloud.games.Game;
import com.belmera.cloud.stubs.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * The application context, shared by the tests for preferences, system services and
     * broadcasts.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
    }

    @After
    public void tearDown() throws Exception {
        TestEnv.tearDown();
    }

    /** Runs the splash until it starts the next screen (its 4 s minimum included) and returns that screen's class. */
    private String nextScreen(Activity splash) throws InterruptedException {
        // Each poll advances the main looper by four seconds of virtual time, so the splash's
        // minimum display time passes before a started activity can be seen.
        TestEnv.await("the next screen", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        // Unlike the peek above, this takes the intent off the queue.
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Game here is the imported catalogue model, since a single-type import shadows the
        // streaming activity of the same package.
        for (Game g : PcView.gameList) titles.add(g.getTitle());
        return titles;
    }

    @Test
    public void newerVersionIsDownloadedAndInstalledThroughTheFileProvider() throws Exception {
        // Higher than both versions that sameOrOlderVersionGoesOnToLogin expects to be treated as
        // not newer, so the update dialog appears.
        BackendStandIn.data().getJSONObject("app_info").put("version", "1.0.1");
        Activity splash = Robolectric.buildActivity(SplashActivityNew.class).setup().get();
        TestEnv.await("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Without the install permission the settings page is asked for first.
        dialog.findViewById(R.id.btn_dialog_update).performClick();
        Intent ask = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        // Delivering the settings result with the permission now granted lets the splash go on and
        // enqueue the download.
        shadowOf(splash).receiveResult(ask, Activity.RESULT_OK, null);

        SharedPreferences update = context.getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE);
        // The stored download id is the only handle the test has to find the request in the shadow
        // DownloadManager.
        long id = update.getLong("download_id", -1);
        assertEquals("bazicloud-1.0.1.apk", update.getString("downloading_filename", null));
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));

        // The device downloads the file the backend links to, reporting progress, then completion.
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(100);
        request.setBytesSoFar(40);
        // Idling lets the splash's progress polling read 40 of 100 bytes, shown as "40%".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("40%", ((TextView) dialog.findViewById(R.id.tv_progress_percent)).getText().toString());
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            File target = new File(request.getDestination().getPath());
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), in.readAllBytes());
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries the recorded id, which ties it to this update's download.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        Intent install = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri apk = install.getData();
        assertEquals("com.belmera.cloud.unofficial.provider", apk.getAuthority());
        assertEquals("bazicloud-1.0.1.apk", apk.getLastPathSegment());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(!dialog.isShowing());

        // Started again with the finished download still recorded (its broadcast came while the app was
        // gone): the install is offered again over the update dialog, which stays for a cancelled install.
        update.edit().putLong("download_id", id).putString("downloading_filename", "bazicloud-1.0.1.apk").commit();
        Activity again = Robolectric.buildActivity(SplashActivityNew.class).setup().get();
        // Waits for a dialog other than the first, created by the new splash instance.
        TestEnv.await("the update dialog again", () -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals(Intent.ACTION_VIEW, shadowOf(again).getNextStartedActivity().getAction());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The exit button of the update dialog ends the app rather than continuing without
        // updating.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_exit_update).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void signedInUserGetsHisFlagsAndAgeFilteredGamesThenTheHomeScreen() throws Exception {
        // The user's advanced_options_enabled flag is expected to reach the secure preferences as
        // adv_options_enabled.
        BackendStandIn.user("normal").put("advanced_options_enabled", true);
        TestEnv.signIn(context, "normal");
        // A session kept on the device that the backend knows nothing of is stale.
        ActiveSessionManager.saveActiveSession(context, 1001, "Cyberpunk 2077", "some-uuid");

        Activity splash = Robolectric.buildActivity(SplashActivityNew.class).setup().get();
        // A signed-in user goes to the home screen, not the login screen.
        assertEquals(PcView.class.getName(), nextScreen(splash));
        // Verified for +16, no special games: neither +18 nor VIP titles.
        assertEquals(Arrays.asList("Forza Horizon 5", "EA Sports FC 24", "Microsoft Flight Simulator", "Tomb Raider", "Hogwarts Legacy"), titles());
        assertTrue(TestEnv.securePrefs(context).getBoolean("adv_options_enabled", false));
        assertTrue(!TestEnv.securePrefs(context).getBoolean("show_special_games", true));
        // The saved session is stale here, so the splash is expected to clear it.
        assertNull(ActiveSessionManager.getActiveComputerUUID(context));
    }

    @Test
    public void unverifiedUserIsCappedAt12ButSeesVipGamesAndASessionTheBackendKnowsIsKept() throws Exception {
        // A pending verification caps the user at +12, whatever verified rating is stored.
        BackendStandIn.user("normal").put("age_verification_status", "pending").put("verified_age_rating", "+18")
                .put("show_special_games", true);
        // Sets the first server's player field; per the test's name, this is what makes the
        // backend know the saved session.
        BackendStandIn.data().getJSONArray("servers").getJSONObject(0).put("player", 101);
        TestEnv.signIn(context, "normal");
        ActiveSessionManager.saveActiveSession(context, 1002, "Forza Horizon 5", "pool-uuid");

        nextScreen(Robolectric.buildActivity(SplashActivityNew.class).setup().get());
        // Red Dead Redemption 2 is VIP and +18: shown with show_special_games whatever the age cap
        assertEquals(Arrays.asList("Forza Horizon 5", "EA Sports FC 24", "Microsoft Flight Simulator", "Hogwarts Legacy", "Red Dead Redemption 2"), titles());
        // Unlike the stale case, the session survives the splash.
        assertEquals("pool-uuid", ActiveSessionManager.getActiveComputerUUID(context));
    }

    @Test
    public void sameOrOlderVersionGoesOnToLogin() throws Exception {
        // The version doubles as the assertion message, so a failure names the case.
        for (String version : new String[]{"1.0.0", "0.10"}) {
            BackendStandIn.data().getJSONObject("app_info").put("version", version);
            Activity splash = Robolectric.buildActivity(SplashActivityNew.class).setup().get();
            assertEquals(version, HomePhoneLoginActivity.class.getName(), nextScreen(splash));
            // No update dialog may appear for a version that is not newer.
            assertNull(version, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void withoutNetworkTheDialogRetries() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored before retrying.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the splash show its retry dialog instead of contacting the
        // backend.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity splash = Robolectric.buildActivity(SplashActivityNew.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back, retrying proceeds; no user is signed in, so the login screen
        // follows.
        dialog.findViewById(R.id.btn_dialog_retry).performClick();
        assertEquals(HomePhoneLoginActivity.class.getName(), nextScreen(splash));
    }
}
