/*
 * Loads a font from the app's assets and uses reflection to put it into a static default field of
 * Typeface, so later uses of that default get it.
 */
package com.belmera.cloud;

import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public final class FontOverride {
    private FontOverride() {
    }

    // Replaces one of Typeface's static defaults (e.g. "SANS_SERIF") with a font from assets.
    public static void setDefaultFont(String staticTypefaceFieldName, String assetName) {
        try {
            Typeface typeface = Typeface.createFromAsset(App.getContext().getAssets(), assetName);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            // On any failure the error is logged and the default stays as it was.
            Log.e("FontOverride", "Cannot set font " + assetName + " as " + staticTypefaceFieldName, e);
        }
    }
}
