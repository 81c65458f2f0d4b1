package com.belmera.cloud;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.test.core.app.ApplicationProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.belmera.cloud.preferences.StreamSettings;
import com.belmera.cloud.stubs.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Set by open(). text, assertSpan, nextUrl and clickAction read from it, so they can only be
     * used after open().
     */
    private DashboardActivity activity;

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
    }

    @After
    public void tearDown() throws Exception {
        TestEnv.tearDown();
    }

    /**
     * setup() takes the activity through create, start and resume. The content is then awaited,
     * because the scroll view is only checked for visibility after setup returns.
     */
    private DashboardActivity open() throws Exception {
        activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TestEnv.await("dashboard content", () ->
                activity.findViewById(R.id.main_content_scrollview).getVisibility() == View.VISIBLE);
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The one colour span on the text of view id: its colour resource must cover exactly the given part. */
    private void assertSpan(int id, String part, int colorRes) {
        CharSequence text = ((TextView) activity.findViewById(id)).getText();
        ForegroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class);
        // Exactly one ForegroundColorSpan is allowed. For the wallet label, for example, it must
        // cover only "150,000" and not the currency word after it.
        assertEquals(1, spans.length);
        Spanned spanned = (Spanned) text;
        assertEquals(part, text.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString());
        assertEquals(ContextCompat.getColor(activity, colorRes), spans[0].getForegroundColor());
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks the result of the
     * latest click. If nothing was started, next is null and the call throws.
     */
    private String nextUrl() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        return next.getDataString();
    }

    /**
     * The decor view is measured and laid out at 1080×1920 so the RecyclerView lays out its rows.
     * Only then does findViewHolderForAdapterPosition have holders to return.
     */
    private void clickAction(int position) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        RecyclerView actions = activity.findViewById(R.id.dashboard_action_recycler_view);
        actions.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void dashboardIsFilledFromTheBackend() throws Exception {
        TestEnv.signIn(app(), "normal");
        open();
        assertEquals("کاربر عادی", text(R.id.tv_username));
        assertEquals("09120000001", text(R.id.tv_phone));
        assertEquals("12,345 سکه", text(R.id.tv_coins_value));
        assertEquals("150,000 تومان", text(R.id.tv_wallet_value));
        assertSpan(R.id.tv_wallet_value, "150,000", R.color.wallet_green);
        // 150000 / cost_per_minute 2000
        assertEquals("مانده 75 دقیقه", text(R.id.tv_subscription_days));
        // The minutes label colours only the number, 75, light red, while the wallet label uses
        // wallet_green.
        assertSpan(R.id.tv_subscription_days, "75", R.color.light_red);
        assertEquals("نسخه 1.0", text(R.id.tv_app_version));

        View banner = activity.findViewById(R.id.ad_banner_dashboard_container);
        // The banner only appears later, so the test waits for it. Once it is visible, the
        // placeholder must be GONE.
        TestEnv.await("profile banner", () -> banner.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.ad_banner_dashboard_placeholder).getVisibility());
        banner.performClick();
        assertEquals("https://portal.example/invite/", nextUrl());

        // Positions 1 to 3 each open their own portal page. Position 0, the wallet action, is
        // tested separately because it waits for the backend.
        clickAction(1);
        assertEquals("https://portal.example/faq/", nextUrl());
        clickAction(2);
        assertEquals("https://portal.example/contact/", nextUrl());
        clickAction(3);
        assertEquals("https://portal.example/help/", nextUrl());
        activity.findViewById(R.id.btn_buy_subscription).performClick();
        assertEquals("https://portal.example/premium-subscription/", nextUrl());

        // this user's dashboard says advanced_options_enabled is false
        activity.findViewById(R.id.btn_settings).performClick();
        // A null here means the settings click started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsOpenWhenTheDashboardEnablesAdvancedOptions() throws Exception {
        TestEnv.signIn(app(), "special");
        open();
        activity.findViewById(R.id.btn_settings).performClick();
        assertEquals(StreamSettings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void increaseBalanceOpensTheWalletWithAnAutologinToken() throws Exception {
        TestEnv.signIn(app(), "normal");
        open();
        clickAction(0);
        TestEnv.await("wallet page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        String token = BackendStandIn.user("normal").getString("autologin_token");
        assertEquals("https://portal.example/panel/wallet/?autologin_token=" + token, nextUrl());
    }

    @Test
    public void logoutAsksThenWipesCredentialsAndOpensLogin() throws Exception {
        TestEnv.signIn(app(), "normal");
        open();
        // Logout first opens a dialog. Only the dialog's own button clears user_id and auth_token
        // and opens the login screen.
        activity.findViewById(R.id.btn_logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_dialog_logout).performClick();
        TestEnv.await("login screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomePhoneLoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(TestEnv.securePrefs(activity).contains("user_id"));
        assertFalse(TestEnv.securePrefs(activity).contains("auth_token"));
    }

    @Test
    public void failedDashboardRequestShowsItsErrorAndTheContent() throws Exception {
        // The user id is stored with a token the backend rejects, so the dashboard request fails
        // with 401. The toast must carry that code, and the loading view is still hidden.
        TestEnv.securePrefs(app()).edit().putInt("user_id", 101).putString("auth_token", "stale").commit();
        open();
        assertEquals("خطای سرور در دریافت داشبورد: 401", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_container).getVisibility());
    }

    @Test
    public void leavingBeforeTheBannerArrivesIsNoCrash() throws Exception {
        TestEnv.signIn(app(), "normal");
        // While this block holds the BackendStandIn class lock, every backend answer waits. The
        // activity is destroyed before any response comes back.
        synchronized (BackendStandIn.class) { // the backend answers nothing until this block ends
            Robolectric.buildActivity(DashboardActivity.class).setup().pause().stop().destroy();
        }
        // Lets the app's threads finish and then drains the main looper, so late callbacks run
        // against the destroyed screen. The test passes if none of them throws.
        TestEnv.awaitAppThreads();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Context app() {
        return ApplicationProvider.getApplicationContext();
    }
}
