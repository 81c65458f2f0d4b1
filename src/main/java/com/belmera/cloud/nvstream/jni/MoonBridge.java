package com.belmera.cloud.nvstream.jni;

public class MoonBridge {
    // filled by the streaming-core work
    public static String stringifyPortFlags(int portFlags, String separator) {
        return "";
    }
}
