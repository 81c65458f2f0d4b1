/*
 * Robolectric start-up checks. The package's launcher intent resolves to SplashActivityNew, whose
 * layout holds the logo. Glide.with yields GlideRequests and its loads yield GlideRequest. The
 * sans-serif typeface is the iransansweb.ttf asset font, used by the phone-login screen's texts.
 * TestEnv.tearDown runs after every test.
 */
package com.belmera.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The app starts (launcher, J16 font) and its images go through the registered Glide module (J15). */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @After
    public void tearDown() throws Exception {
        TestEnv.tearDown();
    }

    @Test
    public void launcherIsTheSplashWithItsLayout() {
        Context context = ApplicationProvider.getApplicationContext();
        // Asked of the package manager, so the manifest's launcher entry is what gets checked.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivityNew.class.getName(), launch.getComponent().getClassName());

        SplashActivityNew splash = Robolectric.buildActivity(SplashActivityNew.class, launch).create().get();
        assertNotNull(splash.findViewById(R.id.splash_logo));
    }

    @Test
    public void glideHandsOutTheTypedRequestsOfTheRegisteredModule() {
        Context context = ApplicationProvider.getApplicationContext();
        assertTrue(Glide.with(context) instanceof GlideRequests);
        assertTrue(Glide.with(context).load("https://cloudgames.example/a.png") instanceof GlideRequest);
        // Two signatures built back to back must be equal, since Glide compares keys by equality
        // and unequal ones would miss the cache on every load.
        assertEquals(new MoonlightGlideModule.WeeklyCacheSignature(), new MoonlightGlideModule.WeeklyCacheSignature());
    }

    @Test
    public void screensDrawWithTheAssetFont() {
        // SANS_SERIF differing from DEFAULT shows the family was replaced, before the shadow's
        // description is read.
        assertNotSame(Typeface.DEFAULT, Typeface.SANS_SERIF);
        assertEquals("iransansweb.ttf", Shadows.shadowOf(Typeface.SANS_SERIF).getFontDescription().getFamilyName());
        HomePhoneLoginActivity login = Robolectric.buildActivity(HomePhoneLoginActivity.class).setup().get();
        // Both texts must use the very same Typeface object, not an equal copy.
        for (int id : new int[]{R.id.statusText, R.id.sendCodeButton}) {
            assertSame(Typeface.SANS_SERIF, ((TextView) login.findViewById(id)).getTypeface());
        }
    }
}
