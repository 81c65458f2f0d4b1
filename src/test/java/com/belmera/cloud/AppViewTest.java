/*
 * Robolectric tests of AppView against a running host. setUp starts the host, binds the computer
 * manager and adds the host computer. It then pairs with a fresh pin and puts the paired
 * certificate on the manager's copy of the computer. open starts AppView with the extras it reads
 * and waits until the list shows rows, and names reads app names from the adapter. The tests check
 * that the list matches the host's app list, cover box art and tap-to-launch, hidden apps, and the
 * resume and quit of a running game.
 */
package com.belmera.cloud;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.test.core.app.ApplicationProvider;

import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.NvApp;
import com.belmera.cloud.nvstream.http.NvHTTP;
import com.belmera.cloud.nvstream.http.PairingManager;
import com.belmera.cloud.stubs.BackendStandIn;
import com.belmera.cloud.stubs.StreamHostStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14 a computer's app list. */
@RunWith(RobolectricTestRunner.class)
public class AppViewTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private ComputerManagerService.ComputerManagerBinder binder;
    private ComputerDetails computer;

    /** A computer added and paired as PcView leaves it. */
    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
        CoreTestSupport.startHost();
        binder = CoreTestSupport.bindComputerManager();
        ComputerDetails c = CoreTestSupport.hostComputer();
        assertTrue(binder.addComputerBlocking(c));
        // Re-read by uuid, so the certificate set below lands on the instance the manager holds.
        computer = binder.getComputer(c.uuid);
        NvHTTP http = http();
        PairingManager pm = http.getPairingManager();
        assertEquals(PairingManager.PairState.PAIRED, pm.pair(http.getServerInfo(true), PairingManager.generatePinString()));
        computer.serverCert = pm.getPairedCert();
    }

    @After
    public void tearDown() throws Exception {
        TestEnv.tearDown();
    }

    private NvHTTP http() {
        return CoreTestSupport.http(binder, computer);
    }

    private AppView open(boolean showHiddenApps) throws Exception {
        Intent intent = new Intent(app, AppView.class).putExtra("Name", "PC").putExtra("UUID", computer.uuid)
                .putExtra("NewPair", false).putExtra("ShowHiddenApps", showHiddenApps);
        AppView view = Robolectric.buildActivity(AppView.class, intent).setup().get();
        // The list fills asynchronously from the host, so opening polls until at least one row
        // view exists.
        TestEnv.await("the app list", () -> list(view).getChildCount() > 0);
        return view;
    }

    private static AbsListView list(AppView view) {
        return view.findViewById(R.id.fragmentView);
    }

    private static List<String> names(AppView view) {
        List<String> names = new ArrayList<>();
        // Uses adapter items rather than row views, so apps scrolled out of view are counted too.
        for (int i = 0; i < list(view).getAdapter().getCount(); i++) names.add(((NvApp) list(view).getAdapter().getItem(i)).getAppName());
        return names;
    }

    private static int position(AppView view, String name) {
        // Returns -1 when the name is absent. The same index is used for adapter items and row
        // views, which match while the first row shows item 0.
        return names(view).indexOf(name);
    }

    @Test
    public void listsTheHostsAppsWithBoxArtAndTapStartsTheGame() throws Exception {
        AppView view = open(false);
        List<String> hostApps = new ArrayList<>();
        // The expected list is the host's raw app list parsed the same way, so both names and
        // order are compared.
        for (NvApp a : NvHTTP.getAppListByReader(new StringReader(http().getAppListRaw()))) hostApps.add(a.getAppName());
        assertEquals(hostApps, names(view));
        int cyberpunk = position(view, "Cyberpunk 2077.exe");
        int id = ((NvApp) list(view).getAdapter().getItem(cyberpunk)).getAppId();
        // Box art loads asynchronously. Once a bitmap is drawn, the file must exist at
        // cacheDir/boxart/<computer uuid>/<app id>.png.
        TestEnv.await("the box art", () -> ((ImageView) list(view).getChildAt(cyberpunk).findViewById(R.id.grid_image)).getDrawable() instanceof BitmapDrawable);
        assertTrue(new File(app.getCacheDir(), "boxart/" + computer.uuid + "/" + id + ".png").isFile());

        // A tap on the row, given its view, its position and the app id as the row id.
        list(view).performItemClick(list(view).getChildAt(cyberpunk), cyberpunk, id);
        // peek leaves the intent queued, so getNextStartedActivity below returns the same one.
        TestEnv.await("the stream to start", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent stream = shadowOf(app).getNextStartedActivity();
        assertEquals(Game.class.getName(), stream.getComponent().getClassName());
        assertEquals(id, stream.getIntExtra(Game.EXTRA_APP_ID, 0));
    }

    @Test
    public void hiddenAppsAreListedOnlyWithShowHiddenApps() throws Exception {
        // Hidden apps are stored per computer uuid as a set of app id strings. Id 2 is Cyberpunk
        // 2077.exe, as the next assertion shows.
        app.getSharedPreferences("HiddenApps", 0).edit().putStringSet(computer.uuid, Collections.singleton("2")).commit();
        AppView view = open(false);
        assertFalse(names(view).contains("Cyberpunk 2077.exe"));

        // Hidden from its menu, an app leaves the list and joins the computer's hidden set
        int forza = position(view, "Forza Horizon 5");
        GridTest.pickFromMenu(list(view), forza, R.string.applist_menu_hide_app);
        assertFalse(names(view).contains("Forza Horizon 5"));
        // The set grows from {2} to {2, 3}: Forza Horizon 5 has id 3, and the earlier entry is
        // kept.
        assertEquals(new HashSet<>(Arrays.asList("2", "3")), app.getSharedPreferences("HiddenApps", 0).getStringSet(computer.uuid, null));

        // A new AppView opened with ShowHiddenApps true lists both hidden apps again.
        assertTrue(names(open(true)).containsAll(Arrays.asList("Cyberpunk 2077.exe", "Forza Horizon 5")));
    }

    @Test
    public void runningAppCanBeResumedOrQuit() throws Exception {
        TestEnv.signIn(app, "normal");
        // The balance is read before the game is launched, as the base for the final billing
        // check.
        double balance = BackendStandIn.user("normal").getDouble("wallet_balance");
        // A game is started on the host before AppView opens, so the menu for Forza Horizon 5
        // offers resume and quit.
        CoreTestSupport.launchAndPoll(binder, computer, 3);
        AppView view = open(false);
        int forza = position(view, "Forza Horizon 5");

        GridTest.pickFromMenu(list(view), forza, R.string.applist_menu_resume);
        TestEnv.await("the stream to resume", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent stream = shadowOf(app).getNextStartedActivity();
        assertEquals(Game.class.getName(), stream.getComponent().getClassName());
        GameTest.leave(GameTest.stream(stream)); // billed until the quit

        GridTest.pickFromMenu(list(view), forza, R.string.applist_menu_quit);
        // Quitting first asks for confirmation, and the positive button confirms it.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.applist_quit_confirmation), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for both ends: the host runs no game and the app holds no active game id.
        TestEnv.await("the host to quit the app and the session to clear", () -> StreamHostStandIn.runningGame() == 0
                && ActiveSessionManager.getActiveGameId(app) == 0);
        GameTest.assertBillingEndedAt("the begun minute billed", () -> BackendStandIn.user("normal").optDouble("wallet_balance"), balance - 2000);
    }
}
