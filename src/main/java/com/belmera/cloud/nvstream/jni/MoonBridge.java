package com.belmera.cloud.nvstream.jni;

/**
 * The bridge to the native streaming core. The core calls the static bridgeCl* methods back on
 * its own threads; they are handed on to the listener set by setupBridge.
 */
public class MoonBridge {
    static {
        System.loadLibrary("moonlight-core");
    }

    // Termination codes the core reports (0 is a normal end)
    public static final int ML_ERROR_NO_VIDEO_TRAFFIC = -100;
    public static final int ML_ERROR_UNEXPECTED_EARLY_TERMINATION = -102;

    // A port test that could not decide
    public static final int ML_TEST_RESULT_INCONCLUSIVE = 0xFFFFFFFF;

    public static final int ML_PORT_FLAG_TCP_47984 = 1;
    public static final int ML_PORT_FLAG_TCP_48010 = 1 << 2;
    public static final int ML_PORT_FLAG_UDP_47998 = 1 << 8;
    public static final int ML_PORT_FLAG_UDP_47999 = 1 << 9;
    public static final int ML_PORT_FLAG_UDP_48000 = 1 << 10;
    public static final int ML_PORT_FLAG_ALL = 0xFFFFFFFF;

    public interface ConnectionListener {
        void connectionStarted();

        void connectionTerminated(int errorCode);

        void stageFailed(int stage, int portFlags, int errorCode);
    }

    private static volatile ConnectionListener connectionListener;

    public static void setupBridge(ConnectionListener listener) {
        connectionListener = listener;
    }

    public static void cleanupBridge() {
        connectionListener = null;
    }

    public static void bridgeClConnectionStarted() {
        ConnectionListener l = connectionListener;
        if (l != null) l.connectionStarted();
    }

    public static void bridgeClConnectionTerminated(int errorCode) {
        ConnectionListener l = connectionListener;
        if (l != null) l.connectionTerminated(errorCode);
    }

    public static void bridgeClStageFailed(int stage, int portFlags, int errorCode) {
        ConnectionListener l = connectionListener;
        if (l != null) l.stageFailed(stage, portFlags, errorCode);
    }

    /**
     * Blocks until the connection is up (connectionStarted called, returns 0) or has failed
     * (stageFailed called, returns the error code).
     */
    public static native int startConnection(String address, int width, int height, int fps, int bitrateKbps,
                                             boolean enableHdr);

    public static native void stopConnection();

    public static native int getPortFlagsFromTerminationErrorCode(int errorCode);

    /** Returns the flags of the ports that could not be reached, 0 when all were. */
    public static native int testClientConnectivity(String testServer, int referencePort, int testFlags);

    /** Names the ports of the flags, e.g. "TCP 47984" and "UDP 48000", joined by the separator. */
    public static String stringifyPortFlags(int portFlags, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            int port = getPortFromPortFlagIndex(i);
            if ((portFlags & (1 << i)) != 0 && port != 0) {
                if (sb.length() > 0) sb.append(separator);
                sb.append(i >= 8 ? "UDP " : "TCP ").append(port);
            }
        }
        return sb.toString();
    }

    /** Bits 0-2 are TCP ports, bits 8-11 UDP ports; 0 for an unused bit. */
    private static int getPortFromPortFlagIndex(int index) {
        switch (index) {
            case 0: return 47984;
            case 1: return 47989;
            case 2: case 11: return 48010;
            case 8: return 47998;
            case 9: return 47999;
            case 10: return 48000;
            default: return 0;
        }
    }
}
