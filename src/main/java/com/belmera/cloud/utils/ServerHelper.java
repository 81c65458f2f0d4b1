/*
 * Host actions shared by the screens: choose which of a computer's addresses to use, start the
 * stream activity with host, app, client id and certificate in its intent, quit a running app, and
 * test whether the stream ports are reachable. Quit and the network test run on a new thread and
 * hand their results back through runOnUiThread, so callers return at once. doStart and doQuit use
 * the same address choice.
 */
package com.belmera.cloud.utils;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.belmera.cloud.Game;
import com.belmera.cloud.R;
import com.belmera.cloud.binding.PlatformBinding;
import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.NvApp;
import com.belmera.cloud.nvstream.http.NvHTTP;
import com.belmera.cloud.nvstream.jni.MoonBridge;

import java.security.cert.CertificateEncodingException;

public class ServerHelper {
    public static ComputerDetails.AddressTuple getCurrentAddressFromComputer(ComputerDetails computer) {
        // The order of preference is the active address, then the manual one, then the local one.
        // Null comes back only when all three are null.
        if (computer.activeAddress != null) return computer.activeAddress;
        return computer.manualAddress != null ? computer.manualAddress : computer.localAddress;
    }

    /** Opens the stream of the app on the computer; the parent's special-user flag goes along. */
    public static void doStart(Activity parent, NvApp app, ComputerDetails computer,
                               ComputerManagerService.ComputerManagerBinder managerBinder) {
        ComputerDetails.AddressTuple address = getCurrentAddressFromComputer(computer);
        Intent intent = new Intent(parent, Game.class);
        intent.putExtra(Game.EXTRA_HOST, address.address);
        intent.putExtra(Game.EXTRA_PORT, address.port);
        intent.putExtra(Game.EXTRA_HTTPS_PORT, computer.httpsPort);
        intent.putExtra(Game.EXTRA_APP_NAME, app.getAppName());
        intent.putExtra(Game.EXTRA_APP_ID, app.getAppId());
        intent.putExtra(Game.EXTRA_APP_HDR, app.isHdrSupported());
        intent.putExtra(Game.EXTRA_UNIQUEID, managerBinder.getUniqueId());
        intent.putExtra(Game.EXTRA_PC_UUID, computer.uuid);
        // Read from the intent that started parent; false when that extra is absent.
        intent.putExtra(Game.EXTRA_SPECIAL_USER, parent.getIntent().getBooleanExtra(Game.EXTRA_SPECIAL_USER, false));
        try {
            // The certificate is added only when known. If encoding fails, the trace is printed
            // and the stream starts without it.
            if (computer.serverCert != null) {
                intent.putExtra(Game.EXTRA_SERVER_CERT, computer.serverCert.getEncoded());
            }
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        parent.startActivity(intent);
    }

    /**
     * Quits the app on the host off the UI thread, toasts the outcome, then runs onComplete (if
     * any) on the UI thread whatever the outcome.
     */
    public static void doQuit(Activity parent, ComputerDetails computer, NvApp app,
                              ComputerManagerService.ComputerManagerBinder managerBinder, Runnable onComplete) {
        // Shown at once on the caller's thread, before any network work.
        Toast.makeText(parent, parent.getString(R.string.applist_quit_app) + " " + app.getAppName() + " . . .", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String message;
            try {
                // A new NvHTTP for each quit, built with the same address, client id and
                // certificate the stream was started with.
                NvHTTP httpConn = new NvHTTP(getCurrentAddressFromComputer(computer), computer.httpsPort,
                        managerBinder.getUniqueId(), computer.serverCert, PlatformBinding.getCryptoProvider(parent));
                message = parent.getString(httpConn.quitApp() ? R.string.applist_quit_success : R.string.applist_quit_fail) + " " + app.getAppName();
            } catch (Exception e) {
                // Any exception, from building the connection or from the request, is toasted as a
                // failure instead of escaping the thread.
                message = parent.getString(R.string.applist_quit_fail) + " " + app.getAppName();
            }
            final String toastMessage = message;
            parent.runOnUiThread(() -> {
                Toast.makeText(parent, toastMessage, Toast.LENGTH_LONG).show();
                if (onComplete != null) onComplete.run();
            });
        }).start();
    }

    /** The server the network test checks the stream's ports against: system property conntest.server, else the streaming host. */
    static final String CONNECTION_TEST_SERVER = System.getProperty("conntest.server", "streamhost.example");
    static final int CONNECTION_TEST_REFERENCE_PORT = 47989; // the host's HTTP port

    public static void doNetworkTest(final Activity parent) {
        // The waiting dialog passes endAfterDismiss false, so closing it leaves the activity open.
        Dialog.displayDialog(parent, parent.getString(R.string.nettest_title_waiting), parent.getString(R.string.nettest_text_waiting), false);
        new Thread(() -> {
            // 0 means every port passed. Any other value except the inconclusive marker is read as
            // port flags and listed one per line.
            int ret = MoonBridge.testClientConnectivity(CONNECTION_TEST_SERVER, CONNECTION_TEST_REFERENCE_PORT, MoonBridge.ML_PORT_FLAG_ALL);
            String message;
            if (ret == MoonBridge.ML_TEST_RESULT_INCONCLUSIVE) {
                message = parent.getString(R.string.nettest_text_inconclusive);
            } else if (ret == 0) {
                message = parent.getString(R.string.nettest_text_success);
            } else {
                message = parent.getString(R.string.nettest_text_failure) + "\n\n" + MoonBridge.stringifyPortFlags(ret, "\n");
            }
            // Posted, so the waiting dialog is already shown when it is closed.
            parent.runOnUiThread(Dialog::closeDialogs);
            // displayDialog posts its own work to the UI thread after the close above. The result
            // dialog is therefore shown after the waiting one is dismissed, and is not itself
            // closed.
            Dialog.displayDialog(parent, parent.getString(R.string.nettest_title_done), message, false);
        }).start();
    }
}
