/*
 * Holds one streaming host's identity, addresses and last polled state as public mutable fields
 * that callers read and write directly. The nested address tuple is immutable and round-trips
 * through toString and parse. The copy constructor produces a shallow snapshot: the tuples and the
 * certificate are shared references, not duplicated.
 */
package com.belmera.cloud.nvstream.http;

import java.security.cert.X509Certificate;

/** A streaming host as the client knows it: its addresses, identity and last polled state. */
public class ComputerDetails {
    public enum State { ONLINE, OFFLINE, UNKNOWN }

    /**
     * The fields are final and equals and hashCode both use address and port, so a tuple can serve
     * as a set or map key.
     */
    public static class AddressTuple {
        public final String address;
        public final int port;

        public AddressTuple(String address, int port) {
            this.address = address;
            this.port = port;
        }

        /** address:port, read back by {@link #parse}. */
        @Override
        public String toString() {
            return address + ":" + port;
        }

        /**
         * Null or empty input gives null rather than a tuple. The split is at the last colon, so
         * an IPv6 form such as "fe80::1:47989" yields address "fe80::1" and port 47989.
         */
        public static AddressTuple parse(String s) {
            if (s == null || s.isEmpty()) return null;
            int i = s.lastIndexOf(':');
            return new AddressTuple(s.substring(0, i), Integer.parseInt(s.substring(i + 1)));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof AddressTuple && ((AddressTuple) o).port == port && address.equals(((AddressTuple) o).address);
        }

        @Override
        public int hashCode() {
            return address.hashCode() * 31 + port;
        }
    }

    public String uuid;
    public String name;
    public AddressTuple localAddress;
    public AddressTuple manualAddress;
    public AddressTuple activeAddress;
    /**
     * A value of 0 makes NvHTTP use its DEFAULT_HTTPS_PORT.
     */
    public int httpsPort;
    public String macAddress;
    public X509Certificate serverCert;

    /**
     * A new instance stays UNKNOWN and NOT_PAIRED until a poll fills it in.
     */
    public State state = State.UNKNOWN;
    public PairingManager.PairState pairState = PairingManager.PairState.NOT_PAIRED;
    public int runningGameId;
    public String rawAppList;

    public ComputerDetails() {
    }

    /** A snapshot, so listeners can tell an update from the state they last saw. */
    public ComputerDetails(ComputerDetails o) {
        // Each field is assigned as-is, so later changes to the original's fields do not reach the
        // snapshot.
        uuid = o.uuid;
        name = o.name;
        localAddress = o.localAddress;
        manualAddress = o.manualAddress;
        activeAddress = o.activeAddress;
        httpsPort = o.httpsPort;
        macAddress = o.macAddress;
        serverCert = o.serverCert;
        state = o.state;
        pairState = o.pairState;
        runningGameId = o.runningGameId;
        rawAppList = o.rawAppList;
    }

    @Override
    public String toString() {
        // Only the presence of the certificate is printed, never its contents.
        return "Name: " + name + "\n"
                + "State: " + state + "\n"
                + "Active Address: " + activeAddress + "\n"
                + "UUID: " + uuid + "\n"
                + "Local Address: " + localAddress + "\n"
                + "Manual Address: " + manualAddress + "\n"
                + "HTTPS Port: " + httpsPort + "\n"
                + "MAC Address: " + macAddress + "\n"
                + "Pair State: " + pairState + "\n"
                + "Running Game ID: " + runningGameId + "\n"
                + "Server Certificate: " + (serverCert != null ? "present" : "none") + "\n";
    }
}
