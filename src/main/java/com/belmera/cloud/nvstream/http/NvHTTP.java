package com.belmera.cloud.nvstream.http;

import com.belmera.cloud.binding.crypto.AndroidCryptoProvider;

import java.io.IOException;
import java.io.Reader;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class NvHTTP {
    // filled by the host-connection work
    public NvHTTP(ComputerDetails.AddressTuple address, int httpsPort, String uniqueId,
                  X509Certificate serverCert, AndroidCryptoProvider cryptoProvider) throws IOException {
    }

    public String getServerInfo(boolean likelyOnline) throws IOException, XmlPullParserException {
        return null;
    }

    public PairingManager.PairState getPairState() throws IOException, XmlPullParserException {
        return PairingManager.PairState.NOT_PAIRED;
    }

    public PairingManager getPairingManager() {
        return null;
    }

    public String getAppListRaw() throws IOException {
        return null;
    }

    public static List<NvApp> getAppListByReader(Reader r) throws XmlPullParserException, IOException {
        return Collections.emptyList();
    }

    public void unpair() throws IOException {
    }
}
