package com.belmera.cloud.nvstream.wol;

import com.belmera.cloud.nvstream.http.ComputerDetails;

import java.io.IOException;

public class WakeOnLanSender {
    // filled by the wake-on-LAN work
    public static void sendWolPacket(ComputerDetails computer) throws IOException {
    }
}
