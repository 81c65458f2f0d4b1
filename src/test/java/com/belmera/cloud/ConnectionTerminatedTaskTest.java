/*
 * Robolectric tests of the dialog Game shows when a stream ends. setUp prepares streaming for user
 * normal and starts a stream of Cyberpunk 2077. terminatedBy reports an end code through the
 * MoonBridge callback and returns the text of the conn_terminated_title dialog. The tests cover a
 * known code with its own message and port hint, and an unknown code shown in hex. They also run a
 * task directly with port flags, and check a quit made at the host, after which the session ends
 * and nothing more is billed.
 */
package com.belmera.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.jni.MoonBridge;
import com.belmera.cloud.stubs.BackendStandIn;
import com.belmera.cloud.stubs.ShadowMoonBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** How an ended stream is told to the user: message per error code, ports to check, remote quit (J10). */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTerminatedTaskTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private ComputerManagerService.ComputerManagerBinder binder;
    private ActivityController<Game> game;

    @Before
    public void setUp() throws Exception {
        binder = GameTest.setUpStreaming(app, "normal");
        game = GameTest.startStream(GameTest.details(app, "Cyberpunk 2077").get());
    }

    @After
    public void tearDown() throws Exception {
        TestEnv.tearDown();
    }

    /** The core reports the stream's end as it would; returns the dialog's message. */
    private String terminatedBy(int errorCode) throws Exception {
        // Called as the native core would call it when the connection ends.
        MoonBridge.bridgeClConnectionTerminated(errorCode);
        return ((TextView) GameTest.awaitDialog(app.getString(R.string.conn_terminated_title)).findViewById(R.id.tv_dialog_title))
                .getText().toString();
    }

    @Test
    public void knownCodeHasItsOwnMessageAndNamesThePortsToCheck() throws Exception {
        assertEquals(app.getString(R.string.no_video_received_error) + "\n\n" + app.getString(R.string.check_ports_msg) + "\nUDP 47998",
                terminatedBy(MoonBridge.ML_ERROR_NO_VIDEO_TRAFFIC));
        // After the end, the MoonBridge session is cleared and Game does not count as quitting.
        assertNull(ShadowMoonBridge.session());
        assertFalse(Game.isQuitting);
    }

    @Test
    public void codeBeyondAThousandIsShownInHex() throws Exception {
        // -1001 as an unsigned 32-bit value is 0xfffffc17, the digits expected after the prefix.
        assertEquals(app.getString(R.string.conn_terminated_msg) + "\n\n" + app.getString(R.string.error_code_prefix) + " fffffc17",
                terminatedBy(-1001));
    }

    @Test
    public void blockedPortsAreNamedWhateverTheCode() {
        game.get().displayedFailureDialog = false;
        // Run directly on the test thread with code 1000. The dialog shows the blocked-ports text
        // and names each of the three ports in the last argument, one per line.
        new ConnectionTerminatedTask(game.get(), 1000, MoonBridge.ML_PORT_FLAG_TCP_48010,
                MoonBridge.ML_PORT_FLAG_TCP_47984 | MoonBridge.ML_PORT_FLAG_TCP_48010 | MoonBridge.ML_PORT_FLAG_UDP_48000).run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.nettest_text_blocked) + "\n\n" + app.getString(R.string.check_ports_msg)
                + "\nTCP 47984\nTCP 48010\nUDP 48000", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
    }

    @Test
    public void gameQuitAtTheHostEndsTheSessionAndItsBilling() throws Exception {
        ComputerDetails pc = binder.getComputer(ActiveSessionManager.getActiveComputerUUID(app));
        double balance = BackendStandIn.user("normal").optDouble("wallet_balance");
        // Quits the game from the host's side through a paired connection. The stream then reports
        // its end with a message ending in -1, and Game marks itself quitting.
        assertTrue(CoreTestSupport.http(binder, pc).quitApp());

        String message = ((TextView) GameTest.awaitDialog(app.getString(R.string.conn_terminated_title))
                .findViewById(R.id.tv_dialog_title)).getText().toString();
        assertTrue(message, message.endsWith(" -1"));
        assertTrue(Game.isQuitting);
        // Cancel closes the dialog and finishes the stream screen; the lifecycle is then driven to
        // destroy.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_cancel).performClick();
        TestEnv.await("stream screen closed", () -> game.get().isFinishing());
        game.pause().stop().destroy();
        // Destroying the screen has cleared the active game id.
        assertEquals(0, ActiveSessionManager.getActiveGameId(app));
        // Two minutes of main-looper time let any scheduled billing run, and the sleep gives
        // background threads time; the balance must still be unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Thread.sleep(500);
        assertEquals(balance, BackendStandIn.user("normal").optDouble("wallet_balance"), 0);
    }
}
