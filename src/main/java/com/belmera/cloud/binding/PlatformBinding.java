/*
 * Hands out a new AndroidCryptoProvider for the given context on each call, with no instance
 * cached.
 */
package com.belmera.cloud.binding;

import android.content.Context;

import com.belmera.cloud.binding.crypto.AndroidCryptoProvider;

public class PlatformBinding {
    public static AndroidCryptoProvider getCryptoProvider(Context c) {
        return new AndroidCryptoProvider(c);
    }
}
