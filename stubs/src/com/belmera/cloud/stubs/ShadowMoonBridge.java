// Stand-in for the native streaming core behind MoonBridge's native methods (a Robolectric shadow).
package com.belmera.cloud.stubs;

import com.belmera.cloud.nvstream.jni.MoonBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MoonBridge.class, isInAndroidSdk = false)
public class ShadowMoonBridge {
    /** Replaces MoonBridge's static initializer, so System.loadLibrary never runs. */
    @Implementation
    protected static void __staticInitializer__() {}
}
