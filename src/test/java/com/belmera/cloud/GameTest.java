package com.belmera.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.games.GameDetailsActivity;
import com.belmera.cloud.stubs.BackendStandIn;
import com.belmera.cloud.stubs.ShadowMoonBridge;
import com.belmera.cloud.stubs.StreamHostStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/** Starting, switching and ending a game from its details screen; the stream and its billing (J9, J10, J11). */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Bound in setUp. Tests read, and in one case edit, the computers the service keeps through
     * it.
     */
    private ComputerManagerService.ComputerManagerBinder binder;

    @Before
    public void setUp() throws Exception {
        binder = setUpStreaming(app, "normal");
    }

    @After
    public void tearDown() throws Exception {
        TestEnv.tearDown();
    }

    /** Backend and host stand-ins fresh, the user signed in, and the app's service handed to every bindService. */
    static ComputerManagerService.ComputerManagerBinder setUpStreaming(Application app, String user) throws Exception {
        TestEnv.setUp();
        CoreTestSupport.startHost();
        ShadowMoonBridge.reset();
        Game.isQuitting = false;
        TestEnv.signIn(app, user);
        return CoreTestSupport.bindComputerManager();
    }

    static ActivityController<GameDetailsActivity> details(Application app, String title) throws Exception {
        return details(app, title, false);
    }

    /**
     * The JSON says app_id 1001, yet the streams below run host ids 2, 3 and 11 to 13. The host
     * app is picked by title from the host's app list.
     */
    static ActivityController<GameDetailsActivity> details(Application app, String title, boolean special) throws Exception {
        JSONArray gallery = new JSONArray();
        // Two gallery images, which the thumbnail list must show as two items.
        for (int i = 1; i <= 2; i++) gallery.put(new JSONObject().put("full", "https://portal.example/img/shot" + i + "-full.png"));
        com.belmera.cloud.games.Game game = new com.belmera.cloud.games.Game(new JSONObject().put("title", title).put("app_id", 1001)
                .put("description", "<b>" + title + "</b> روی سرور ابری").put("categories", new JSONArray().put("اکشن").put("جهان باز"))
                .put("gallery_image_urls", gallery));
        return Robolectric.buildActivity(GameDetailsActivity.class, new Intent(app, GameDetailsActivity.class)
                .putExtra("extra_game", game).putExtra("IS_SPECIAL_USER", special)).setup();
    }

    /**
     * Pulls started intents off the queue until one has action what, or a component class name
     * ending in what. Intents that don't match are lost. For example, ".Game" matches the stream
     * activity and Intent.ACTION_VIEW matches a browser page.
     */
    static Intent awaitStarted(Activity from, String what) throws Exception {
        // A one-element array lets the lambda pass the intent back out.
        Intent[] started = new Intent[1];
        TestEnv.await(what, () -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && (what.equals(i.getAction()) || i.getComponent() != null && i.getComponent().getClassName().endsWith(what))) started[0] = i;
            return started[0] != null;
        });
        return started[0];
    }

    /** Taps start on the details screen and brings up the stream it opens. */
    static ActivityController<Game> startStream(GameDetailsActivity details) throws Exception {
        details.findViewById(R.id.btn_start_game).performClick();
        return stream(awaitStarted(details, ".Game"));
    }

    /** Brings up the stream that the intent opens. */
    static ActivityController<Game> stream(Intent intent) throws Exception {
        ActivityController<Game> game = Robolectric.buildActivity(Game.class, intent).setup();
        // The stream counts as up only once the bridge shadow has a session and an active game id
        // is saved.
        TestEnv.await("stream up", () -> ShadowMoonBridge.session() != null && ActiveSessionManager.getActiveGameId(game.get()) != 0);
        return game;
    }

    /** After an end or quit: the begun minute was billed (the counter reached its final value), and nothing after it. */
    static void assertBillingEndedAt(String what, java.util.function.DoubleSupplier counter, double last) throws Exception {
        // First waits for the final value, then moves the looper three minutes on and gives other
        // threads half a second. Any later charge would change the counter and break the exact
        // comparison.
        TestEnv.await(what, () -> counter.getAsDouble() == last);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Thread.sleep(500);
        assertEquals(last, counter.getAsDouble(), 0);
    }

    static Dialog awaitDialog(String superTitle) throws Exception {
        // The latest dialog is matched by its super-title text, because a spinner may be the
        // latest dialog while the wanted one is still on its way.
        TestEnv.await("dialog " + superTitle, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView title = d != null ? d.findViewById(R.id.tv_dialog_super_title) : null;
            return title != null && superTitle.equals(title.getText().toString());
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static double balance() {
        return BackendStandIn.user("normal").optDouble("wallet_balance");
    }

    /**
     * Player of the first pool server. The start test expects it to become 101 once the stream
     * takes the server.
     */
    private static int poolServerPlayer() {
        return BackendStandIn.data().optJSONArray("servers").optJSONObject(0).optInt("player");
    }

    /**
     * onBackPressed comes first and then the lifecycle ends. As the tests show, this leaves the
     * game running on the host.
     */
    static void leave(ActivityController<Game> game) {
        game.get().onBackPressed();
        game.pause().stop().destroy();
    }

    @Test
    public void startStreamsTheGameSavesTheSessionAndBillsEachMinute() throws Exception {
        double balance = balance();
        int coins = BackendStandIn.user("normal").getInt("coins");
        // The stream reads these settings: its overlay text must begin with 1920x1080, and the
        // overlay is turned on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("list_resolution", "1920x1080")
                .putBoolean("checkbox_enable_perf_overlay", true).commit();
        GameDetailsActivity details = details(app, "Cyberpunk 2077").get();
        assertEquals("اکشن - جهان باز", text(details, R.id.tv_game_category));
        assertEquals("Cyberpunk 2077 روی سرور ابری", text(details, R.id.tv_game_description));
        assertEquals(2, ((RecyclerView) details.findViewById(R.id.recycler_view_thumbnails)).getAdapter().getItemCount());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)); // metered
        // the stream is opened with the stream settings; its two notices on their own lines, both readable
        Game stream = startStream(details).get();
        // The notice must sit on its own line, its top at or below the performance overlay's
        // bottom.
        assertTrue(text(stream, R.id.performanceOverlay).startsWith("1920x1080  60 FPS  10.0 Mbps"));
        assertEquals(app.getString(R.string.conn_metered), text(stream, R.id.notificationOverlay));
        assertTrue(stream.findViewById(R.id.notificationOverlay).getTop() >= stream.findViewById(R.id.performanceOverlay).getBottom());

        assertEquals(2, StreamHostStandIn.runningGame()); // "Cyberpunk 2077.exe" on the host
        assertEquals(2, ActiveSessionManager.getActiveGameId(app));
        assertEquals("Cyberpunk 2077", ActiveSessionManager.getActiveGameName(app));
        assertNotNull(binder.getComputer(ActiveSessionManager.getActiveComputerUUID(app)));
        // Taking the pool server happens in the background, so the test waits for it. Starting
        // charges nothing.
        TestEnv.await("pool server taken", () -> poolServerPlayer() == 101);
        assertEquals(balance, balance(), 0);

        // Moving the looper one minute on bills one minute: 2000 off the wallet and 10 coins
        // added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        TestEnv.await("a minute billed", () -> balance() == balance - 2000 && BackendStandIn.user("normal").optInt("coins") == coins + 10);
    }

    /**
     * Billing counts begun minutes and carries over a leave and a resume. 30 s plus 50 s crosses
     * one minute, so 2000 is charged. Ending bills the second begun minute, so the wallet ends at
     * balance − 4000.
     */
    @Test
    public void leftGameIsContinuedThenEndedOnTheHostWithItsBillingAndSession() throws Exception {
        double balance = balance();
        ActivityController<GameDetailsActivity> details = details(app, "Cyberpunk 2077");
        ActivityController<Game> game = startStream(details.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        leave(game);
        assertEquals(2, StreamHostStandIn.runningGame()); // back leaves it running
        // Resuming the details screen switches the start button to its continue label.
        details.pause().resume();
        assertEquals("ادامه بازی", ((Button) details.get().findViewById(R.id.btn_start_game)).getText().toString());

        game = startStream(details.get()); // resumed; its billing goes on from the first start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        TestEnv.await("one minute billed", () -> balance() == balance - 2000);
        leave(game);
        details.pause().resume();

        // Ending asks for confirmation first. The dialog's btn_dialog_logout button is the one
        // that confirms.
        details.get().findViewById(R.id.btn_end_game).performClick();
        awaitDialog("خروج از بازی").findViewById(R.id.btn_dialog_logout).performClick();
        TestEnv.await("game ended", () -> StreamHostStandIn.runningGame() == 0 && ActiveSessionManager.getActiveGameId(app) == 0);
        assertEquals("شروع بازی", ((Button) details.get().findViewById(R.id.btn_start_game)).getText().toString());
        assertBillingEndedAt("the begun minute billed", GameTest::balance, balance - 4000);
    }

    @Test
    public void minutesOnTheUsersOwnServerEarnCoinsButCostNothing() throws Exception {
        // Replaces the normal user that setUp signed in.
        TestEnv.signIn(app, "special");
        JSONObject user = BackendStandIn.user("special");
        double balance = user.getDouble("wallet_balance");
        int coins = user.getInt("coins");
        // Started with IS_SPECIAL_USER true. After a minute the coins rise by 10 while the wallet
        // stays the same.
        startStream(details(app, "Forza Horizon 5", true).get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        TestEnv.await("coins earned", () -> user.optInt("coins") == coins + 10);
        assertEquals(balance, user.getDouble("wallet_balance"), 0);
    }

    @Test
    public void tooLittleBalanceOffersTheWalletPageInsteadOfStarting() throws Exception {
        // get-game-config's minimum above AppConfig's default holds from the first start of a run
        BackendStandIn.data().getJSONObject("game_config").put("minimum_balance_to_start", 12000);
        BackendStandIn.user("normal").put("wallet_balance", 11000);
        // The service is created again and the test waits until AppConfig reports 12000, so the
        // check uses the raised minimum. The balance of 11000 falls short of it.
        CoreTestSupport.stopService();
        CoreTestSupport.bindComputerManager(); // created as the home screen creates it
        TestEnv.await("the prices", () -> AppConfig.getInstance().getMinimumBalanceToStart() == 12000);
        GameDetailsActivity details = details(app, "Cyberpunk 2077").get();
        details.findViewById(R.id.btn_start_game).performClick();
        // The cancel-id button in the low-balance dialog leads to the wallet page. Nothing is
        // launched on the host, and no Game activity starts.
        awaitDialog("موجودی ناکافی").findViewById(R.id.btn_dialog_cancel).performClick();

        Intent page = awaitStarted(details, Intent.ACTION_VIEW);
        assertEquals("https://portal.example/panel/wallet/?autologin_token=" + BackendStandIn.user("normal").getString("autologin_token"),
                page.getDataString());
        assertEquals(0, StreamHostStandIn.runningGame());
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void screenLeftWhileTheStartIsAskedClosesItsSpinnerAndShowsNothingMore() throws Exception {
        BackendStandIn.user("normal").put("wallet_balance", 0); // the answer: too little balance
        ActivityController<GameDetailsActivity> details = details(app, "Cyberpunk 2077");
        // The held lock keeps the balance check waiting while the spinner shows and the screen is
        // destroyed. Destroying the screen must close the spinner.
        synchronized (BackendStandIn.class) { // the backend answers nothing until this block ends
            details.get().findViewById(R.id.btn_start_game).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog spinner = ShadowDialog.getLatestDialog();
            assertTrue(spinner.isShowing());
            details.pause().stop().destroy(); // e.g. a rotation
            assertTrue(!spinner.isShowing());
        }
        // Once the answer gets through, no dialog with a super title may appear. The latest dialog
        // must still lack that view.
        TestEnv.awaitAppThreads();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_super_title));
    }

    /**
     * A game left running on the host gives the next game's details the quit-previous label.
     * Confirming with the dialog's cancel-id button quits the old game before the Game intent
     * fires with app id 3.
     */
    @Test
    public void anotherGameRunningIsQuitOnTheHostBeforeTheNewOneStarts() throws Exception {
        leave(startStream(details(app, "Cyberpunk 2077").get()));
        GameDetailsActivity details = details(app, "Forza Horizon 5").get();
        assertEquals("شروع بازی ( خروج از بازی قبلی )", ((Button) details.findViewById(R.id.btn_start_game)).getText().toString());

        details.findViewById(R.id.btn_start_game).performClick();
        awaitDialog("شروع بازی جدید").findViewById(R.id.btn_dialog_cancel).performClick();
        Intent next = awaitStarted(details, ".Game");
        assertEquals(0, StreamHostStandIn.runningGame()); // quit, and the new one not launched yet
        assertEquals(3, next.getIntExtra(Game.EXTRA_APP_ID, 0));

        // Building the stream launches the new app. The host and the saved session must both
        // switch to 3.
        Robolectric.buildActivity(Game.class, next).setup();
        TestEnv.await("new game streams", () -> StreamHostStandIn.runningGame() == 3 && ActiveSessionManager.getActiveGameId(app) == 3);
    }

    @Test
    public void hostAppIsMatchedByExactThenNormalizedThenContainedName() throws Exception {
        ActivityController<GameDetailsActivity> first = details(app, "Cyberpunk 2077");
        first.get().findViewById(R.id.btn_start_game).performClick();
        String uuid = awaitStarted(first.get(), ".Game").getStringExtra(Game.EXTRA_PC_UUID);
        // Replacing rawAppList on the record the first start picked makes the later starts match
        // against these three entries. Both "Cyberpunk 2077" and the normalized "Cyberpunk-2077"
        // differ from the original title only by case, a hyphen or ".exe", yet they get 13 and 12.
        // "Phantom Liberty" is only contained in entry 11, and "Half-Life" matches nothing, which
        // brings up an error dialog naming it.
        binder.getComputer(uuid).rawAppList = "<root status_code=\"200\">"
                + "<App><AppTitle>Cyberpunk 2077 Phantom Liberty</AppTitle><ID>11</ID></App>"
                + "<App><AppTitle>CYBERPUNK 2077.exe</AppTitle><ID>12</ID></App>"
                + "<App><AppTitle>cyberpunk 2077</AppTitle><ID>13</ID></App></root>";

        String[][] cases = {{"Cyberpunk 2077", "13"}, {"Cyberpunk-2077", "12"}, {"Phantom Liberty", "11"}};
        for (String[] c : cases) {
            GameDetailsActivity details = details(app, c[0]).get();
            details.findViewById(R.id.btn_start_game).performClick();
            assertEquals(c[0], Integer.parseInt(c[1]), awaitStarted(details, ".Game").getIntExtra(Game.EXTRA_APP_ID, 0));
        }
        details(app, "Half-Life").get().findViewById(R.id.btn_start_game).performClick();
        assertTrue(((TextView) awaitDialog("خطا در اجرای بازی").findViewById(R.id.tv_dialog_title)).getText().toString().contains("Half-Life"));
    }
}
