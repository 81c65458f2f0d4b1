package com.belmera.cloud;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.grid.assets.DiskAssetLoader;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.stubs.BackendStandIn;
import com.belmera.cloud.stubs.StreamHostStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6 a special user's own server, J7 the computer grid and its long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class GridTest {
    /**
     * Application context used to resolve strings, read started activities and open shared
     * preferences.
     */
    private Application app;
    private ComputerManagerService.ComputerManagerBinder binder;
    /**
     * Controller of the PcView most recently built by homeOpensAppList, which is reassigned on
     * each call.
     */
    private ActivityController<PcView> homeScreen;

    @Before
    public void setUp() throws Exception {
        // The order matters: the environment is reset, then the host is started, then the service
        // is bound, and the user is signed in last, so any home screen a test builds finds all of
        // them ready.
        TestEnv.setUp();
        CoreTestSupport.startHost();
        app = ApplicationProvider.getApplicationContext();
        binder = CoreTestSupport.bindComputerManager();
        TestEnv.signIn(app, "special");
    }

    @After
    public void tearDown() throws Exception {
        TestEnv.tearDown();
        StreamHostStandIn.start();
    }

    /** Opens the home screen and waits until it starts the app list; returns that intent. */
    private Intent homeOpensAppList(PcView[] home) throws Exception {
        homeScreen = Robolectric.buildActivity(PcView.class).setup();
        // home is a one-slot holder so the caller's lambdas can capture the array while the
        // activity inside it changes on a second call.
        home[0] = homeScreen.get();
        // peek leaves the intent queued; the get on the next line consumes it, so later checks see
        // only activities started afterwards.
        TestEnv.await("the app list to open", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AppView.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The grid, after the home screen's 32 ms update delay has passed. */
    private AbsListView grid(PcView home) {
        // Idling 40 ms runs the update posted 32 ms ahead. Because every grid() call advances the
        // clock, an await that polls grid() also moves time forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        return home.findViewById(R.id.fragmentView);
    }

    /** Long-presses the grid's first computer and picks the menu entry with this text. */
    private void pickFromMenu(PcView home, int textId) throws Exception {
        // The grid fills asynchronously, so this waits for a laid-out child before long-pressing
        // position 0.
        TestEnv.await("the computer in the grid", () -> grid(home).getChildCount() > 0);
        pickFromMenu(grid(home), 0, textId);
    }

    /** Long-presses the list's item and picks the entry with this text from its menu. */
    static void pickFromMenu(AbsListView list, int position, int textId) throws Exception {
        list.getChildAt(position).performLongClick();
        // The long-press handler shows the menu as an AlertDialog, so this waits until that dialog
        // exists and is showing.
        TestEnv.await("the menu", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String text = list.getContext().getString(textId);
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are compared by the String.valueOf of each adapter item against the resolved
            // resource text.
            if (text.equals(String.valueOf(items.getItemAtPosition(i)))) {
                // The item is clicked with both its position and its id set to i.
                items.performItemClick(items.getChildAt(i), i, i);
                // Idling lets the work posted by the click handler run before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when the menu offers no entry with that text for the computer's current state.
        throw new AssertionError("no menu entry " + text);
    }

    private int iconOf(PcView home) {
        ImageView icon = grid(home).getChildAt(0).findViewById(R.id.grid_image);
        // getCreatedFromResId gives the resource id the drawable came from, so tests can compare
        // it with R.drawable values.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void specialUserServerIsAddedPairedWithoutPinAndOpensAppList() throws Exception {
        PcView[] home = new PcView[1];
        Intent appList = homeOpensAppList(home);
        // The first open of the app list carries NewPair=true; together with the missing dialog on
        // the next line, this shows pairing finished without a PIN prompt.
        assertTrue(appList.getBooleanExtra("NewPair", false));
        assertNull(ShadowDialog.getLatestDialog()); // no PIN was shown
        String uuid = appList.getStringExtra("UUID");
        // Pairing is checked on the host side under the service's unique id.
        assertTrue(StreamHostStandIn.isPaired(binder.getUniqueId()));

        // The grid shows the paired server by name; once paired the next start opens the list at once.
        TestEnv.await("the grid item", () -> grid(home[0]).getChildCount() > 0);
        assertEquals(StreamHostStandIn.HOSTNAME, ((TextView) grid(home[0]).getChildAt(0).findViewById(R.id.grid_text)).getText().toString());
        assertEquals(R.drawable.ic_computer, iconOf(home[0]));
        // The slider's action button opens the list of the online, paired server
        TestEnv.await("the slider's button", () -> home[0].findViewById(R.id.btn_slider_action) != null);
        home[0].findViewById(R.id.btn_slider_action).performClick();
        // The button starts the list of the same server, so its UUID equals the first intent's.
        assertEquals(uuid, shadowOf(app).getNextStartedActivity().getStringExtra("UUID"));
        home[0].finish();
        // A second home screen built after finish reuses the stored pairing, so NewPair is false
        // and the UUID is unchanged.
        Intent again = homeOpensAppList(home);
        assertFalse(again.getBooleanExtra("NewPair", true));
        assertEquals(uuid, again.getStringExtra("UUID"));
    }

    @Test
    public void unpairFromMenuLeavesHostUnpairedAndGridLocked() throws Exception {
        PcView[] home = new PcView[1];
        homeOpensAppList(home);
        // Unpairing through the menu shows the success toast, clears the host's pairing and turns
        // the grid icon into the lock drawable.
        pickFromMenu(home[0], R.string.pcview_menu_unpair);
        TestEnv.await("the unpair", () -> app.getString(R.string.unpair_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(StreamHostStandIn.isPaired(binder.getUniqueId()));
        TestEnv.await("the lock icon", () -> grid(home[0]).getChildCount() > 0 && iconOf(home[0]) == R.drawable.ic_lock);

        // On an unpaired computer the menu offers pairing, which again ends in an app-list intent
        // with NewPair=true.
        pickFromMenu(home[0], R.string.pcview_menu_pair_pc);
        TestEnv.await("the app list after pairing", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("NewPair", false));
        assertTrue(StreamHostStandIn.isPaired(binder.getUniqueId()));
    }

    @Test
    public void runningGameIsResumedOrQuitAndAllAppsListedFromTheMenu() throws Exception {
        PcView[] home = new PcView[1];
        String uuid = homeOpensAppList(home).getStringExtra("UUID");
        // App 3 is launched directly on the host, outside the UI, so the grid has to learn of the
        // running game from the service's polling.
        assertTrue(CoreTestSupport.http(binder, binder.getComputer(uuid)).launchApp(3, "1280x720x60"));
        TestEnv.await("the running game in the grid", () -> grid(home[0]).getCount() > 0
                && ((PcView.ComputerObject) grid(home[0]).getItemAtPosition(0)).details.runningGameId == 3);
        pickFromMenu(home[0], R.string.applist_menu_resume);
        // The stream intent is read from the activity's shadow because the menu action starts it
        // from PcView.
        Intent stream = shadowOf(home[0]).getNextStartedActivity();
        assertEquals(Game.class.getName(), stream.getComponent().getClassName());
        assertEquals(3, stream.getIntExtra(Game.EXTRA_APP_ID, 0));
        assertTrue(stream.getBooleanExtra(Game.EXTRA_SPECIAL_USER, false)); // own server: its minutes cost nothing
        // Coins and wallet balance are captured before streaming so that the quit can be checked
        // against these values.
        JSONObject user = BackendStandIn.user("special");
        int coins = user.getInt("coins");
        double balance = user.getDouble("wallet_balance");
        GameTest.leave(GameTest.stream(stream)); // billed (coins only) until the quit

        pickFromMenu(home[0], R.string.pcview_menu_app_list);
        // The app-list entry opens the list with ShowHiddenApps=true.
        assertTrue(shadowOf(home[0]).getNextStartedActivity().getBooleanExtra("ShowHiddenApps", false));

        pickFromMenu(home[0], R.string.applist_menu_quit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait needs both conditions: the host reports no running game, and the stored active
        // game id is cleared.
        TestEnv.await("the host to quit the game and the session to clear", () -> StreamHostStandIn.runningGame() == 0
                && ActiveSessionManager.getActiveGameId(app) == 0);
        // Billing settles at the captured coins plus 10, and the wallet balance must stay exactly
        // equal (delta 0).
        GameTest.assertBillingEndedAt("the begun minute's coins", () -> user.optInt("coins"), coins + 10);
        assertEquals(balance, user.getDouble("wallet_balance"), 0);
    }

    @Test
    public void sliderActionRetriesASetupThatFoundTheServerOffline() throws Exception {
        // The host is stopped before the home screen exists, so its automatic setup fails and
        // shows the failure toast.
        StreamHostStandIn.stop();
        PcView home = Robolectric.buildActivity(PcView.class).setup().get();
        TestEnv.await("the failed setup", () -> "افزودن ناموفق".equals(ShadowToast.getTextOfLatestToast()));
        StreamHostStandIn.start();
        TestEnv.await("the slider's button", () -> home.findViewById(R.id.btn_slider_action) != null);
        // Once the host is back, the slider button retries the setup, and it ends in the app list.
        home.findViewById(R.id.btn_slider_action).performClick();
        TestEnv.await("the app list to open", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(AppView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteFromMenuRemovesComputerBoxArtAndHiddenApps() throws Exception {
        PcView[] home = new PcView[1];
        String uuid = homeOpensAppList(home).getStringExtra("UUID");
        DiskAssetLoader assets = new DiskAssetLoader(app);
        // Three bytes of box art for app 2 and a hidden-apps set keyed by the UUID are seeded, so
        // the delete can be shown to remove both.
        assets.populateCacheWithStream(uuid, 2, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        app.getSharedPreferences("HiddenApps", 0).edit().putStringSet(uuid, Collections.singleton("2")).commit();

        pickFromMenu(home[0], R.string.pcview_menu_details);
        // The details dialog shows the computer's toString as its message.
        assertEquals(binder.getComputer(uuid).toString(), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();

        pickFromMenu(home[0], R.string.pcview_menu_delete_pc);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.delete_pc_msg), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion finishes asynchronously; the grid's adapter reaching zero marks the end.
        TestEnv.await("the grid to empty", () -> grid(home[0]).getAdapter().getCount() == 0);
        assertNull(binder.getComputer(uuid));
        // The box art lives under cacheDir/boxart/<uuid>, and that whole directory must be gone.
        assertFalse(new File(app.getCacheDir(), "boxart/" + uuid).exists());
        assertFalse(app.getSharedPreferences("HiddenApps", 0).contains(uuid));
    }

    @Test
    public void offlineServerTapOpensMenuAndNetworkTestReportsBlockedPorts() throws Exception {
        PcView[] home = new PcView[1];
        String uuid = homeOpensAppList(home).getStringExtra("UUID");
        TestEnv.await("the computer in the grid", () -> grid(home[0]).getChildCount() > 0);
        // Another screen opened and closed, a game started there: the resumed home screen shows the service's state
        homeScreen.pause().stop();
        CoreTestSupport.launchAndPoll(binder, binder.getComputer(uuid), 3);
        homeScreen.restart().start().resume();
        TestEnv.await("the running game in the grid", () -> ((PcView.ComputerObject) grid(home[0]).getItemAtPosition(0)).details.runningGameId == 3);
        StreamHostStandIn.stop();
        // Stopping the host turns the grid icon into the offline drawable.
        TestEnv.await("the offline icon", () -> grid(home[0]).getChildCount() > 0 && iconOf(home[0]) == R.drawable.ic_pc_offline);
        // A plain tap on an offline computer opens the menu instead of the app list.
        grid(home[0]).performItemClick(grid(home[0]).getChildAt(0), 0, 0);
        TestEnv.await("the menu", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // (the network test entry of that menu)
        ShadowDialog.getLatestDialog().dismiss();
        // Wake-on-LAN is sent from the long-press menu and confirmed by the waking toast.
        pickFromMenu(home[0], R.string.pcview_menu_send_wol);
        TestEnv.await("the wake-up", () -> app.getString(R.string.wol_waking_msg).equals(ShadowToast.getTextOfLatestToast()));
        pickFromMenu(home[0], R.string.pcview_menu_test_network);
        String failure = app.getString(R.string.nettest_text_failure);
        // The network test result is a dialog whose message starts with the failure text and, per
        // the next line, names TCP 47989.
        TestEnv.await("the test result", () -> ShadowDialog.getLatestDialog() != null
                && String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).startsWith(failure));
        assertTrue(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).contains("TCP 47989"));
        StreamHostStandIn.start();
        // Restarting the host brings back the online icon without any user action.
        TestEnv.await("the online icon", () -> iconOf(home[0]) == R.drawable.ic_computer);
    }
}
