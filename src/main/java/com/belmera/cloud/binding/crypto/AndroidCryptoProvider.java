package com.belmera.cloud.binding.crypto;

import android.content.Context;

import java.security.cert.X509Certificate;

public class AndroidCryptoProvider {
    // filled by the crypto work
    public AndroidCryptoProvider(Context c) {
    }

    public X509Certificate getClientCertificate() {
        return null;
    }
}
