// The start: runs the app in Robolectric (standing in for the device) with every stand-in up, screen by screen.
package com.belmera.cloud.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.belmera.cloud.CoreTestSupport;
import com.belmera.cloud.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Launches SplashActivityNew as the launcher would and follows each screen the app opens. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestEnv.setUp();
        CoreTestSupport.startHost();
        CoreTestSupport.bindComputerManager(); // the device hands bindService the app's own service
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) TestEnv.signIn(ApplicationProvider.getApplicationContext(), user);
        File screens = new File(System.getProperty("test.screens.dir", "target/screens"));
        boolean pixels = "NATIVE".equals(System.getProperty("robolectric.graphicsMode"));
        if (pixels) screens.mkdirs();

        Intent next = ApplicationProvider.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(ApplicationProvider.getApplicationContext().getPackageName());
        // Unlike a device, which keeps showing whatever opens next, this loop stops after six
        // screens, or as soon as a screen starts no other activity within its wait.
        for (int screen = 1; next != null && screen <= 6; screen++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            next = null;
            // Each pass sleeps 250 ms of real time and then advances the main looper's clock by
            // the same 250 ms, so 60 passes give a screen 15 s.
            for (int i = 0; i < 60 && next == null; i++) { // the screen's clock runs with real time (up to 15 s)
                Thread.sleep(250);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                next = Shadows.shadowOf(activity).getNextStartedActivity();
            }
            View root = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) collectTexts(dialog.getWindow().getDecorView(), texts.append(" | dialog:"));
            System.out.println("SCREEN " + screen + ": " + type.getSimpleName() + texts);
            if (pixels) save(root, new File(screens, screen + "-" + type.getSimpleName() + ".png"));
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n    ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void save(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    screenshot: " + file);
    }
}
