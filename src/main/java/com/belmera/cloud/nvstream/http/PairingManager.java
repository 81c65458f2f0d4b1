package com.belmera.cloud.nvstream.http;

import java.io.IOException;
import java.security.cert.X509Certificate;

import org.xmlpull.v1.XmlPullParserException;

public class PairingManager {
    public enum PairState {
        NOT_PAIRED,
        PAIRED,
        PIN_WRONG,
        FAILED,
        ALREADY_IN_PROGRESS
    }

    // filled by the pairing work
    public static String generatePinString() {
        return null;
    }

    public PairState pair(String serverInfo, String pin) throws IOException, XmlPullParserException {
        return PairState.FAILED;
    }

    public X509Certificate getPairedCert() {
        return null;
    }
}
