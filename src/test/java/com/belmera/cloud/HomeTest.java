/*
 * Robolectric tests of PcView's home content for a normal user, driven by BackendStandIn: the
 * slider, ad banners, featured card, game row and category buttons. They also cover logout on bad
 * or missing credentials, and the pending-transaction queue that is sent when the home screen
 * starts. The qualifiers give a tall 360×1000 dp screen, so the row and the grids lay out their
 * items as children that the tests read directly. setUp binds the computer manager but starts no
 * host, so no computer is registered. tap clicks a view, idles the main looper and returns the
 * next started activity, or null when nothing started.
 */
package com.belmera.cloud;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.belmera.cloud.games.AllGamesActivity;
import com.belmera.cloud.games.Game;
import com.belmera.cloud.games.GameDetailsActivity;
import com.belmera.cloud.preferences.StreamSettings;
import com.belmera.cloud.stubs.BackendStandIn;
import com.belmera.cloud.utils.PendingTransactionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class HomeTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
        CoreTestSupport.bindComputerManager();
    }

    @After
    public void tearDown() throws Exception {
        TestEnv.tearDown();
    }

    private PcView startHome() {
        return Robolectric.buildActivity(PcView.class).setup().get();
    }

    /**
     * The slider adapter, the first row child and the visible featured card all arrive
     * asynchronously, so all three are awaited before returning.
     */
    private PcView filledHome() throws Exception {
        PcView home = startHome();
        ViewPager2 slider = home.findViewById(R.id.main_slider);
        RecyclerView row = home.findViewById(R.id.recycler_view_games);
        TestEnv.await("home filled", () -> slider.getAdapter() != null && row.getChildCount() > 0
                && home.findViewById(R.id.featured_game_card).getVisibility() == View.VISIBLE);
        return home;
    }

    private static Intent tap(PcView home, View view) {
        // performClick returns true only when a click listener is set, so tapping an inert view
        // fails the test.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the click started nothing, which several assertions rely on.
        return shadowOf(home).getNextStartedActivity();
    }

    private static List<String> titles(List<Game> games) {
        List<String> titles = new ArrayList<>();
        for (Game g : games) titles.add(g.getTitle());
        return titles;
    }

    @Test
    public void normalUsersHomeFillsFromTheBackend() throws Exception {
        TestEnv.signIn(app, "normal");
        PcView home = filledHome();
        ViewPager2 slider = home.findViewById(R.id.main_slider);
        RecyclerView row = home.findViewById(R.id.recycler_view_games);
        // the normal user (+16, no VIP games) gets a catalogue filtered by the backend; no computer is registered
        assertEquals(List.of("Forza Horizon 5", "EA Sports FC 24", "Microsoft Flight Simulator", "Tomb Raider", "Hogwarts Legacy"), titles(PcView.gameList));
        assertEquals(5, row.getAdapter().getItemCount());
        // With no host, the computer grid's adapter is empty, yet the scrolling content is still
        // shown.
        assertEquals(0, ((AbsListView) home.findViewById(R.id.fragmentView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_content_scrollview).getVisibility());

        // The slider has two pages and advances every 5 seconds; after page 1 it wraps back to
        // page 0.
        assertEquals(2, slider.getAdapter().getItemCount());
        assertEquals(0, slider.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, slider.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, slider.getCurrentItem());
        // ViewPager2 keeps its pages in an inner RecyclerView as its first child, which gives
        // access to page 0's view holder.
        RecyclerView pages = (RecyclerView) slider.getChildAt(0);
        assertEquals("https://portal.example/offers/", tap(home, pages.findViewHolderForAdapterPosition(0).itemView).getDataString());

        assertEquals("https://portal.example/premium-subscription/", tap(home, home.findViewById(R.id.ad_banner_home_1_container)).getDataString());
        assertEquals("https://portal.example/events/", tap(home, home.findViewById(R.id.ad_banner_home_2_container)).getDataString());

        assertEquals("Forza Horizon 5", ((TextView) home.findViewById(R.id.featured_title)).getText().toString());
        Intent featured = tap(home, home.findViewById(R.id.featured_game_card));
        assertEquals(GameDetailsActivity.class.getName(), featured.getComponent().getClassName());
        // The featured card opens details for game id 2, the same game as the featured title.
        assertEquals(2, featured.<Game>getParcelableExtra("extra_game").getId());

        Intent details = tap(home, row.findViewHolderForAdapterPosition(1).itemView);
        assertEquals(GameDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("EA Sports FC 24", details.<Game>getParcelableExtra("extra_game").getTitle());

        assertEquals(DashboardActivity.class.getName(), tap(home, home.findViewById(R.id.profileButton)).getComponent().getClassName());
        assertEquals(DashboardActivity.class.getName(), tap(home, home.findViewById(R.id.manuallyAddPc)).getComponent().getClassName());
        assertEquals("https://cloud-service.example/help/", tap(home, home.findViewById(R.id.helpButton)).getDataString());

        // settings open only once adv_options_enabled is stored
        assertNull(tap(home, home.findViewById(R.id.settingsButton)));
        TestEnv.securePrefs(app).edit().putBoolean("adv_options_enabled", true).commit();
        assertEquals(StreamSettings.class.getName(), tap(home, home.findViewById(R.id.settingsButton)).getComponent().getClassName());

        // a featured id the game list no longer holds gives a toast instead of details
        PcView.gameList.clear();
        assertNull(tap(home, home.findViewById(R.id.featured_game_card)));
        assertEquals("اطلاعات بازی یافت نشد.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoryAllAndNewOpenAllGamesWithJustThoseGames() throws Exception {
        TestEnv.signIn(app, "normal");
        PcView home = filledHome();
        // Parallel arrays: the i-th button must open AllGamesActivity with the i-th header and
        // exactly the i-th title list.
        int[] buttons = {R.id.category_action, R.id.category_open_world, R.id.tv_show_all_new_games, R.id.tv_show_all_games};
        String[] headers = {"اکشن", "جهان باز", "پرطرفدارترین", "همه بازی \u200cها"};
        List<List<String>> shown = List.of(List.of("Tomb Raider"), List.of("Forza Horizon 5"), List.of("Forza Horizon 5", "Hogwarts Legacy"),
                List.of("Forza Horizon 5", "EA Sports FC 24", "Microsoft Flight Simulator", "Tomb Raider", "Hogwarts Legacy"));
        for (int i = 0; i < buttons.length; i++) {
            Intent intent = tap(home, home.findViewById(buttons[i]));
            assertEquals(AllGamesActivity.class.getName(), intent.getComponent().getClassName());
            AllGamesActivity all = Robolectric.buildActivity(AllGamesActivity.class, intent).setup().get();
            assertEquals(headers[i], ((TextView) all.findViewById(R.id.tv_header_title)).getText().toString());
            RecyclerView grid = all.findViewById(R.id.recycler_view_all_games);
            List<String> titles = new ArrayList<>();
            // Only laid-out children are read, and on this tall screen they cover every item.
            for (int k = 0; k < grid.getChildCount(); k++)
                titles.add(((TextView) grid.getChildAt(k).findViewById(R.id.tv_title_grid)).getText().toString());
            assertEquals(shown.get(i), titles);
            // Only the action category, whose single game is id 6, also checks that tapping a grid
            // card opens its details.
            if (i == 0) {
                Intent details = tap(home, grid.getChildAt(0));
                assertEquals(GameDetailsActivity.class.getName(), details.getComponent().getClassName());
                assertEquals(6, details.<Game>getParcelableExtra("extra_game").getId());
            }
        }
    }

    @Test
    public void busyServersGiveTheToastAndTheHomeStillFills() throws Exception {
        // Setting player to 999 on the first server makes the servers count as full, yet the home
        // content still fills.
        BackendStandIn.data().getJSONArray("servers").getJSONObject(0).put("player", 999);
        TestEnv.signIn(app, "normal");
        filledHome();
        TestEnv.await("busy toast", () -> "ظرفیت سرورها تکمیل است".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void authErrorOrMissingCredentialsLogOut() throws Exception {
        // Runs twice: once with a revoked token stored and once with nobody signed in. Both must
        // log out.
        for (boolean signedIn : new boolean[]{true, false}) {
            if (signedIn) {
                TestEnv.signIn(app, "normal");
                TestEnv.securePrefs(app).edit().putString("auth_token", "revoked").commit();
            }
            PcView home = startHome();
            TestEnv.await("logout", () -> shadowOf(home).peekNextStartedActivity() != null);
            Intent login = shadowOf(home).getNextStartedActivity();
            assertEquals(HomePhoneLoginActivity.class.getName(), login.getComponent().getClassName());
            // The login screen is started with FLAG_ACTIVITY_CLEAR_TASK, home finishes, and
            // user_id is removed from secure prefs.
            assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            assertTrue(home.isFinishing());
            assertEquals(-1, TestEnv.securePrefs(app).getInt("user_id", -1));
        }
    }

    private SharedPreferences held() {
        return app.getSharedPreferences("pending_transactions_prefs", 0);
    }

    private JSONArray heldTransactions() {
        try {
            // A missing key reads as "[]", so an empty queue and an absent queue both give length
            // 0.
            return new JSONArray(held().getString("pending_transactions", "[]"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Signs in as normal and queues one DEDUCT_COST with that user's id and token.
     */
    private JSONObject holdDeduction() throws Exception {
        TestEnv.signIn(app, "normal");
        JSONObject user = BackendStandIn.user("normal");
        new PendingTransactionManager(app, String.valueOf(user.getInt("user_id")), user.getString("token"))
                .addTransaction(PendingTransactionManager.TransactionType.DEDUCT_COST);
        return user;
    }

    @Test
    public void heldTransactionIsSentWhenTheHomeStartsAndRemoved() throws Exception {
        JSONObject user = holdDeduction();
        startHome();
        TestEnv.await("transaction sent", () -> heldTransactions().length() == 0);
        // The wallet starts at 150000, and sending the queued deduction takes 2000 from it.
        assertEquals(150000 - 2000, user.getDouble("wallet_balance"), 0);
    }

    @Test
    public void failedTransactionStaysQueuedAndIsRetriedLater() throws Exception {
        JSONObject user = holdDeduction();
        // 1000 is less than the 2000 deduction, so the first attempt fails and the entry stays
        // queued.
        user.put("wallet_balance", 1000);
        startHome();
        // A failed attempt raises retry_count to 1 and leaves the balance unchanged.
        TestEnv.await("first attempt", () -> heldTransactions().optJSONObject(0).optInt("retry_count") == 1);
        assertEquals(1, heldTransactions().length());
        assertEquals(1000, user.getDouble("wallet_balance"), 0);

        // once its backoff has passed (moved back a minute here) and the wallet can pay, the next home start sends it
        JSONArray stored = heldTransactions();
        JSONObject t = stored.getJSONObject(0);
        // last_attempt is moved back 60 000 ms so that the backoff has passed at the next start.
        t.put("last_attempt", t.getLong("last_attempt") - 60_000);
        held().edit().putString("pending_transactions", stored.toString()).commit();
        user.put("wallet_balance", 5000);
        startHome();
        TestEnv.await("retried", () -> heldTransactions().length() == 0);
        // 5000 − 2000 = 3000 once the retry succeeds and the queue empties.
        assertEquals(3000, user.getDouble("wallet_balance"), 0);
    }

    @Test
    public void transactionAddedOrRemovedWhileAPassIsSendingStaysSo() throws Exception {
        JSONObject user = holdDeduction();
        // one more, still waiting out its backoff: the pass keeps it, and it is removed while the pass sends
        JSONArray stored = heldTransactions().put(new JSONObject().put("id", "removed").put("type", "DEDUCT_COST")
                .put("retry_count", 5).put("last_attempt", System.currentTimeMillis()));
        held().edit().putString("pending_transactions", stored.toString()).commit();
        PendingTransactionManager wallet = new PendingTransactionManager(app, String.valueOf(user.getInt("user_id")), user.getString("token"));
        synchronized (BackendStandIn.class) { // the backend answers nothing until this block ends
            wallet.retryPendingTransactions();
            // The 500 ms sleep lets the pass read the queue and block on the held backend before
            // the queue is changed under it.
            Thread.sleep(500);
            wallet.addTransaction(PendingTransactionManager.TransactionType.DEDUCT_COST);
            wallet.removeTransaction("removed");
        }
        // The first deduction lands once the lock is released: 150000 − 2000 = 148000.
        TestEnv.await("the first sent", () -> user.optDouble("wallet_balance") <= 148000);
        wallet.retryPendingTransactions();
        // 146000 means the entry added during the first pass was sent by the second one, and the
        // empty queue shows that the removed entry did not return when the first pass saved its
        // results.
        TestEnv.await("the second sent", () -> user.optDouble("wallet_balance") == 146000 && heldTransactions().length() == 0);
    }
}
