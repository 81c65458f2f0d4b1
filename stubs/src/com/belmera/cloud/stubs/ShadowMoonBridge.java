// Stand-in for the native streaming core behind MoonBridge's native methods (a Robolectric shadow).
package com.belmera.cloud.stubs;

import com.belmera.cloud.nvstream.jni.MoonBridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Holds a plain TCP session with the host's stream port (48010, or the system property
 * streamhost.stream.port) and calls MoonBridge's callbacks as the core would: started once the session is
 * up, stage failed when the port cannot be reached, terminated with the host's code when the host
 * ends the session. No video or audio flows.
 */
@Implements(value = MoonBridge.class, isInAndroidSdk = false)
public class ShadowMoonBridge {
    public static final int STAGE_RTSP_HANDSHAKE = 5;
    public static final String STREAM_PORT_PROPERTY = "streamhost.stream.port";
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
        try {
            s.connect(new InetSocketAddress(address, Integer.getInteger(STREAM_PORT_PROPERTY, 48010)), 5000);
            OutputStream out = s.getOutputStream();
            out.write(String.format("START %dx%d %d %d %s\n", width, height, fps, bitrateKbps, enableHdr ? "hdr" : "sdr")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            try { s.close(); } catch (IOException ignored) {}
            MoonBridge.bridgeClStageFailed(STAGE_RTSP_HANDSHAKE, MoonBridge.ML_PORT_FLAG_TCP_48010, -1);
            return -1;
        }
        synchronized (ShadowMoonBridge.class) {
            session = s;
            stopping = false;
        }
        Thread reader = new Thread(() -> readUntilEnd(s), "stand-in core session");
        reader.setDaemon(true);
        reader.start();
        MoonBridge.bridgeClConnectionStarted();
        return 0;
    }

    /** A line "END code" from the host is its termination code; a dropped session is -1. */
    private static void readUntilEnd(Socket s) {
        int code = -1;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("END ")) {
                    code = Integer.parseInt(line.substring(4).trim());
                    break;
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        synchronized (ShadowMoonBridge.class) {
            if (stopping || session != s) return;
            session = null;
        }
        try { s.close(); } catch (IOException ignored) {}
        MoonBridge.bridgeClConnectionTerminated(code);
    }

    @Implementation
    public static synchronized void stopConnection() {
        if (session != null) {
            stopping = true;
            try { session.close(); } catch (IOException ignored) {}
            session = null;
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
