/*
 * Wakes a sleeping host by building the magic packet from its MAC string and sending it over one
 * broadcast-enabled UDP socket. The packet goes to the limited broadcast address and to each known
 * address of the host, on every port in the list. An exception is thrown only when no single send
 * succeeded.
 */
package com.belmera.cloud.nvstream.wol;

import com.belmera.cloud.nvstream.http.ComputerDetails;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Set;

/** Wakes a sleeping host with a magic packet: six 0xFF bytes, then its MAC sixteen times. */
public class WakeOnLanSender {
    /**
     * Each target gets one packet per port, six in all.
     */
    private static final int[] PORTS = {9, 47998, 47999, 48000, 48002, 48010};

    public static void sendWolPacket(ComputerDetails computer) throws IOException {
        byte[] payload = createPacket(computer.macAddress);
        // The LinkedHashSet drops repeated addresses and keeps broadcast first in send order.
        Set<String> targets = new LinkedHashSet<>();
        targets.add("255.255.255.255");
        for (ComputerDetails.AddressTuple a : new ComputerDetails.AddressTuple[]{computer.localAddress, computer.manualAddress, computer.activeAddress}) {
            if (a != null) targets.add(a.address);
        }
        IOException lastError = null;
        boolean sent = false;
        try (DatagramSocket sock = new DatagramSocket()) {
            sock.setBroadcast(true);
            for (String target : targets) {
                for (int port : PORTS) {
                    try {
                        // A name that cannot be resolved throws UnknownHostException, an
                        // IOException, which is caught below like a failed send.
                        sock.send(new DatagramPacket(payload, payload.length, InetAddress.getByName(target), port));
                        sent = true;
                    } catch (IOException e) {
                        lastError = e;
                    }
                }
            }
        }
        // Earlier errors are dropped; only the last one is rethrown.
        if (!sent) throw lastError != null ? lastError : new IOException("No address to wake");
    }

    public static byte[] createPacket(String macAddress) {
        // Accepts ':' or '-' between the six hex groups; any other count of groups is rejected.
        String[] parts = macAddress.split("[:-]");
        if (parts.length != 6) throw new IllegalArgumentException("Bad MAC address: " + macAddress);
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(parts[i], 16);
        // Six sync bytes plus sixteen copies of the 6-byte MAC gives 102 bytes.
        byte[] packet = new byte[6 + 16 * 6];
        for (int i = 0; i < 6; i++) packet[i] = (byte) 0xFF;
        // The MAC is copied at offsets 6, 12, …, 96, which makes sixteen copies.
        for (int i = 6; i < packet.length; i += 6) System.arraycopy(mac, 0, packet, i, 6);
        return packet;
    }
}
