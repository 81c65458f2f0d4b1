/*
 * Links the binding of ComputerManagerService to the PcView screen. On connect it stores the
 * binder on PcView, then runs the rest on PcView's background executor. There it waits for the
 * service, checks that a client certificate can be obtained, and then either starts initial setup
 * or refreshes UI elements, the adapter's server UUID, computer updates and the no-PC layout. On
 * disconnect it clears the binder, the setup flag and the server UUID, and stops updates.
 */
package com.belmera.cloud;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.belmera.cloud.binding.PlatformBinding;
import com.belmera.cloud.binding.crypto.AndroidCryptoProvider;
import com.belmera.cloud.computers.ComputerManagerService;

import java.io.IOException;

class PcViewServiceConnection implements ServiceConnection {
    final PcView pcView;

    PcViewServiceConnection(PcView pcView) { this.pcView = pcView; }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d("PcView", "Service Connected");
        final ComputerManagerService.ComputerManagerBinder localBinder = (ComputerManagerService.ComputerManagerBinder) binder;
        pcView.managerBinder = localBinder;
        // waitForReady and the crypto calls run on the background executor; each view change is
        // posted back through runOnUiThread.
        pcView.backgroundExecutor.execute(() -> {
            localBinder.waitForReady();
            try { // Crypto setup
                AndroidCryptoProvider cryptoProvider = (AndroidCryptoProvider) PlatformBinding.getCryptoProvider(pcView);
                if (cryptoProvider == null) throw new IOException("Crypto Provider null!");
                // The certificate itself is discarded; the call only proves one is available. Any
                // exception shows a setup error on the UI thread and skips everything after it.
                cryptoProvider.getClientCertificate();
            } catch (Exception e) { Log.e("PcView", "Crypto init error", e); pcView.runOnUiThread(() -> pcView.handleSetupError("خطای داخلی")); return; }
            // Setup starts only when no server UUID is known and none is already running, so a
            // reconnect during setup doesn't begin a second one.
            if (pcView.apiServerUuid == null && !pcView.isSetupInProgress) {
                Log.d("PcView", "No known server, attempting initial setup.");
                pcView.attemptInitialSetup();
            } else {
                Log.d("PcView", "Skipping initial setup on service connect. UUID: " + pcView.apiServerUuid + ", InProgress: " + pcView.isSetupInProgress);
                // Still fetch UI elements even if setup skipped
                pcView.fetchUiElements();
                if (pcView.apiServerUuid != null && pcView.gamesAdapter != null) {
                    pcView.runOnUiThread(() -> pcView.gamesAdapter.setServerUuid(pcView.apiServerUuid));
                }
                // Polling starts only with a known server and while the screen is in the
                // foreground.
                if (pcView.apiServerUuid != null && pcView.inForeground) {
                    pcView.startComputerUpdates();
                }
                pcView.runOnUiThread(() -> pcView.updateNoPcLayoutVisibility());
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.w("PcView", "Service disconnected");
        pcView.managerBinder = null;
        pcView.isSetupInProgress = false;
        // With the UUID and setup flag both cleared, the next onServiceConnected takes the
        // initial-setup path again.
        pcView.apiServerUuid = null;
        pcView.stopComputerUpdates(false);
        // Check visibility on UI thread
        pcView.runOnUiThread(() -> pcView.updateNoPcLayoutVisibility());
    }
}
