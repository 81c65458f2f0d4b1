package com.belmera.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belmera.cloud.binding.PlatformBinding;
import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.NvHTTP;
import com.belmera.cloud.nvstream.jni.MoonBridge;
import com.belmera.cloud.preferences.PreferenceConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

/**
 * The streaming activity (the catalogue model is com.belmera.cloud.games.Game). It launches or
 * resumes the app on the host, brings the stream up through MoonBridge, saves the active session
 * and starts its billing once the stream is up. Back stops only the stream: the game keeps running
 * on the host, so starting it again resumes it.
 */
public class Game extends Activity implements MoonBridge.ConnectionListener {
    public static final String EXTRA_HOST = "Host";
    public static final String EXTRA_PORT = "Port";
    public static final String EXTRA_HTTPS_PORT = "HttpsPort";
    public static final String EXTRA_APP_NAME = "AppName";
    public static final String EXTRA_APP_ID = "AppId";
    public static final String EXTRA_APP_HDR = "HDR";
    public static final String EXTRA_UNIQUEID = "UniqueId";
    public static final String EXTRA_PC_UUID = "UUID";
    public static final String EXTRA_PC_NAME = "PcName";
    public static final String EXTRA_SERVER_CERT = "ServerCert";
    public static final String EXTRA_SPECIAL_USER = "IS_SPECIAL_USER";

    /**
     * True while the game is being quit on the host (set by the details screen before a quit, and
     * by ConnectionTerminatedTask on a remote quit). A stream that closes then also ends the local
     * session and its billing.
     */
    public static boolean isQuitting;

    public Dialog spinner;
    public final ControllerHandler controllerHandler = new ControllerHandler();
    public boolean displayedFailureDialog;

    private PreferenceConfiguration prefConfig;
    private SurfaceView streamView;
    private ComputerManagerService.ComputerManagerBinder managerBinder;
    private boolean serviceBound, connecting;

    private String host, appName, pcUuid, uniqueId;
    private int port, httpsPort, appId;
    private boolean appHdr, isSpecialUser;
    private byte[] serverCertBytes;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            managerBinder = (ComputerManagerService.ComputerManagerBinder) binder;
            if (!connecting && !isFinishing()) {
                connecting = true;
                new Thread(Game.this::startStream).start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            managerBinder = null;
        }
    };

    /** No gamepad input is read or sent to the host, so stopping has nothing to release. */
    public static class ControllerHandler {
        public void stop() {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_game);
        streamView = findViewById(R.id.surfaceView);

        Intent intent = getIntent();
        host = intent.getStringExtra(EXTRA_HOST);
        port = intent.getIntExtra(EXTRA_PORT, 47989);
        httpsPort = intent.getIntExtra(EXTRA_HTTPS_PORT, 0);
        appName = intent.getStringExtra(EXTRA_APP_NAME);
        appId = intent.getIntExtra(EXTRA_APP_ID, 0);
        appHdr = intent.getBooleanExtra(EXTRA_APP_HDR, false);
        uniqueId = intent.getStringExtra(EXTRA_UNIQUEID);
        pcUuid = intent.getStringExtra(EXTRA_PC_UUID);
        serverCertBytes = intent.getByteArrayExtra(EXTRA_SERVER_CERT);
        isSpecialUser = intent.getBooleanExtra(EXTRA_SPECIAL_USER, false);

        prefConfig = PreferenceConfiguration.readPreferences(this);
        if (prefConfig.enablePerfOverlay) {
            TextView perfOverlay = findViewById(R.id.performanceOverlay);
            perfOverlay.setText(String.format(Locale.US, "%dx%d  %d FPS  %.1f Mbps%s", prefConfig.width, prefConfig.height,
                    prefConfig.fps, prefConfig.bitrate / 1000f, prefConfig.enableHdr && appHdr ? "  HDR" : ""));
            perfOverlay.setVisibility(View.VISIBLE);
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && cm.isActiveNetworkMetered()) {
            TextView notificationOverlay = findViewById(R.id.notificationOverlay);
            notificationOverlay.setText(R.string.conn_metered);
            notificationOverlay.setVisibility(View.VISIBLE);
        }

        spinner = ProgressDialog.show(this, getString(R.string.conn_establishing_title),
                getString(R.string.applist_connect_msg) + "\n" + appName, true, true, d -> finish());

        MoonBridge.setupBridge(this);
        serviceBound = bindService(new Intent(this, ComputerManagerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /** Runs off the UI thread: launch or resume on the host, then start the stream. */
    private void startStream() {
        try {
            X509Certificate serverCert = serverCertBytes == null ? null : (X509Certificate)
                    CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(serverCertBytes));
            NvHTTP http = new NvHTTP(new ComputerDetails.AddressTuple(host, port), httpsPort, uniqueId, serverCert,
                    PlatformBinding.getCryptoProvider(this));
            String mode = prefConfig.width + "x" + prefConfig.height + "x" + prefConfig.fps;
            // The same app still running on the host is resumed; otherwise it is launched.
            String currentGame = NvHTTP.getXmlString(http.getServerInfo(true), "currentgame");
            boolean started = String.valueOf(appId).equals(currentGame) ? http.resumeApp(mode) : http.launchApp(appId, mode);
            if (!started) throw new IOException("The host did not start " + appName);
        } catch (Exception e) {
            LimeLog.severe("Launch failed: " + e);
            runOnUiThread(() -> {
                if (spinner != null) {
                    spinner.dismiss();
                    spinner = null;
                }
                com.belmera.cloud.utils.Dialog.displayDialog(this, getString(R.string.conn_error_title), getString(R.string.conn_error_msg), true);
            });
            return;
        }
        if (isFinishing()) return;
        int err = MoonBridge.startConnection(host, prefConfig.width, prefConfig.height, prefConfig.fps,
                prefConfig.bitrate, prefConfig.enableHdr && appHdr);
        if (err != 0) LimeLog.severe("Connection failed to start: " + err);
    }

    @Override
    public void connectionStarted() {
        runOnUiThread(() -> {
            if (spinner != null) {
                spinner.dismiss();
                spinner = null;
            }
            setInputGrabState(true);
            isQuitting = false;
            ActiveSessionManager.saveActiveSession(this, appId, appName, pcUuid);
            if (managerBinder != null) managerBinder.startGameSessionBilling(pcUuid, isSpecialUser);
        });
    }

    @Override
    public void connectionTerminated(int errorCode) {
        onConnectionEnded(errorCode, MoonBridge.getPortFlagsFromTerminationErrorCode(errorCode));
    }

    @Override
    public void stageFailed(int stage, int portFlags, int errorCode) {
        LimeLog.severe("Connection stage " + stage + " failed: " + errorCode);
        onConnectionEnded(errorCode, portFlags);
    }

    private void onConnectionEnded(int errorCode, int portFlags) {
        // The ports that failed are tested against the host to tell a blocking network apart
        int portTestResult = portFlags != 0 ? MoonBridge.testClientConnectivity(host, port, portFlags)
                : MoonBridge.ML_TEST_RESULT_INCONCLUSIVE;
        runOnUiThread(new ConnectionTerminatedTask(this, errorCode, portTestResult, portFlags));
    }

    public void setInputGrabState(boolean grab) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (grab) streamView.requestPointerCapture();
            else streamView.releasePointerCapture();
        }
    }

    public void stopConnection() {
        if (connecting) {
            connecting = false;
            MoonBridge.stopConnection();
        }
    }

    @Override
    public void onBackPressed() {
        // Only the stream ends here; the game stays up on the host and the session stays saved.
        setInputGrabState(false);
        stopConnection();
        finish();
    }

    @Override
    protected void onDestroy() {
        MoonBridge.cleanupBridge();
        stopConnection();
        if (spinner != null) {
            spinner.dismiss();
            spinner = null;
        }
        // The game was quit on the host: the session and its billing end with the stream
        if (isQuitting) {
            if (managerBinder != null) managerBinder.stopGameSessionBilling(pcUuid, isSpecialUser, false);
            ActiveSessionManager.clearActiveSession(this);
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }
}
