package com.belmera.cloud.nvstream.http;

import java.security.cert.X509Certificate;
import java.util.Objects;

public class ComputerDetails {
    public enum State {
        ONLINE, OFFLINE, UNKNOWN
    }

    public static class AddressTuple {
        public String address;
        public int port;

        public AddressTuple(String address, int port) {
            if (address == null) {
                throw new IllegalArgumentException("Address cannot be null");
            }
            this.address = address;
            this.port = port;
        }

        @Override
        public int hashCode() {
            return Objects.hash(address, port);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof AddressTuple)) {
                return false;
            }
            AddressTuple that = (AddressTuple) obj;
            return address.equals(that.address) && port == that.port;
        }

        @Override
        public String toString() {
            if (address.indexOf(':') != -1) {
                return "[" + address + "]:" + port;
            }
            return address + ":" + port;
        }
    }

    public String uuid;
    public String name;
    public AddressTuple localAddress;
    public AddressTuple manualAddress;
    public AddressTuple activeAddress;
    public int httpsPort;
    public String macAddress;
    public X509Certificate serverCert;
    public PairingManager.PairState pairState;
    public int runningGameId;
    public State state = State.UNKNOWN;
    public String rawAppList;

    public ComputerDetails() {
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("Name: ").append(name).append("\n");
        str.append("State: ").append(state).append("\n");
        str.append("Active Address: ").append(activeAddress).append("\n");
        str.append("UUID: ").append(uuid).append("\n");
        str.append("Local Address: ").append(localAddress).append("\n");
        str.append("Manual Address: ").append(manualAddress).append("\n");
        str.append("HTTPS Port: ").append(httpsPort).append("\n");
        str.append("MAC Address: ").append(macAddress).append("\n");
        str.append("Pair State: ").append(pairState).append("\n");
        str.append("Running Game ID: ").append(runningGameId).append("\n");
        str.append("Server Certificate: ").append(serverCert != null ? "present" : "none").append("\n");
        return str.toString();
    }
}
