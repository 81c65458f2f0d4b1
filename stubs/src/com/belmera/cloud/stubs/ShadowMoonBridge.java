// Stand-in for the native streaming core behind MoonBridge's native methods (a Robolectric shadow).
package com.belmera.cloud.stubs;

import com.belmera.cloud.nvstream.jni.MoonBridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Holds a plain TCP session with the host's stream port (system property streamhost.stream.port,
 * 47999) and calls MoonBridge's callbacks as the core would: started once the host names the app it
 * streams ("APP id"), stage failed when the port cannot be reached or no app runs ("NONE"), and
 * terminated with -1 (an unexpected disconnect) when the host closes the session. No video or
 * audio flows.
 */
@Implements(value = MoonBridge.class, isInAndroidSdk = false)
public class ShadowMoonBridge {
    public static final int STAGE_CONTROL_STREAM_START = 9;
    private static Socket session;
    private static boolean stopping;

    /** Replaces MoonBridge's static initializer, so System.loadLibrary never runs. */
    @Implementation
    protected static void __staticInitializer__() {}

    @Resetter
    public static synchronized void reset() {
        stopConnection();
        stopping = false;
    }

    /** The session with the host, null when none is up. */
    public static synchronized Socket session() {
        return session;
    }

    @Implementation
    public static int startConnection(String address, int width, int height, int fps, int bitrateKbps,
                                      boolean enableHdr) {
        Socket s = new Socket();
        BufferedReader in;
        try {
            s.connect(new InetSocketAddress(address, Integer.getInteger("streamhost.stream.port", 47999)), 5000);
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
        } catch (IOException e) {
            closeQuietly(s);
            MoonBridge.bridgeClStageFailed(STAGE_CONTROL_STREAM_START, MoonBridge.ML_PORT_FLAG_UDP_47999, -1);
            return -1;
        }
        String hello;
        try {
            hello = in.readLine();
        } catch (IOException e) {
            hello = null;
        }
        if (hello == null || !hello.startsWith("APP ")) {
            // Reached, but the host streams nothing
            closeQuietly(s);
            MoonBridge.bridgeClStageFailed(STAGE_CONTROL_STREAM_START, 0, MoonBridge.ML_ERROR_UNEXPECTED_EARLY_TERMINATION);
            return MoonBridge.ML_ERROR_UNEXPECTED_EARLY_TERMINATION;
        }
        synchronized (ShadowMoonBridge.class) {
            session = s;
            stopping = false;
        }
        Thread reader = new Thread(() -> readUntilEnd(s, in), "stand-in core session");
        reader.setDaemon(true);
        reader.start();
        MoonBridge.bridgeClConnectionStarted();
        return 0;
    }

    private static void readUntilEnd(Socket s, BufferedReader in) {
        try {
            while (in.readLine() != null) {
                // nothing else is sent on the session
            }
        } catch (IOException ignored) {
        }
        synchronized (ShadowMoonBridge.class) {
            if (stopping || session != s) return;
            session = null;
        }
        closeQuietly(s);
        MoonBridge.bridgeClConnectionTerminated(-1);
    }

    @Implementation
    public static synchronized void stopConnection() {
        if (session != null) {
            stopping = true;
            closeQuietly(session);
            session = null;
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /** The video port is the one to check when no video arrived. */
    @Implementation
    public static int getPortFlagsFromTerminationErrorCode(int errorCode) {
        return errorCode == MoonBridge.ML_ERROR_NO_VIDEO_TRAFFIC ? MoonBridge.ML_PORT_FLAG_UDP_47998 : 0;
    }

    /** Tries each flagged TCP port on the server; UDP ports cannot be told apart without a reply. */
    @Implementation
    public static int testClientConnectivity(String testServer, int referencePort, int testFlags) {
        int failed = 0;
        boolean untested = false;
        for (int i = 0; i < 32; i++) {
            int flag = 1 << i;
            if ((testFlags & flag) == 0) continue;
            String[] port = MoonBridge.stringifyPortFlags(flag, "").split(" ");
            if (port.length < 2 || !port[0].equals("TCP")) {
                untested = true;
                continue;
            }
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(testServer, Integer.parseInt(port[1])), 1000);
            } catch (IOException e) {
                failed |= flag;
            }
        }
        return failed == 0 && untested ? MoonBridge.ML_TEST_RESULT_INCONCLUSIVE : failed;
    }
}
