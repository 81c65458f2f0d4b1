package com.belmera.cloud;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belmera.cloud.stubs.BackendStandIn;
import com.belmera.cloud.stubs.CameraAppStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3 phone login and J4 sign-up through HomePhoneLoginActivity and the six register steps. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String NEW_PHONE = "09350000009";
    /**
     * The six code boxes, in the order the code's digits fill them.
     */
    private static final int[] OTP = {R.id.otp_1, R.id.otp_2, R.id.otp_3, R.id.otp_4, R.id.otp_5, R.id.otp_6};

    private HomePhoneLoginActivity activity;

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
        activity = Robolectric.buildActivity(HomePhoneLoginActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestEnv.tearDown();
    }

    @Test
    public void loginWithSmsCodeStoresCredentialsAndOpensHome() throws Exception {
        JSONObject user = BackendStandIn.user("normal");
        String phone = user.getString("phone");
        type(R.id.phoneInput, phone);
        click(R.id.sendCodeButton);
        TestEnv.await("code boxes", () -> activity.findViewById(R.id.otpInputContainer).isShown());
        // resend waits for the timer
        assertFalse(activity.findViewById(R.id.resendCodeButton).isEnabled());
        // Three minutes of main-looper time let the resend timer run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(activity.findViewById(R.id.resendCodeButton).isEnabled());

        typeCode(BackendStandIn.lastCode(phone));
        click(R.id.verifyButton);
        // The activity finishing marks the switch to PcView, after which the stored credentials
        // are checked.
        TestEnv.await("home", activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PcView.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = TestEnv.securePrefs(activity);
        assertEquals(user.getInt("user_id"), prefs.getInt("user_id", -1));
        assertEquals(user.getString("token"), prefs.getString("auth_token", null));
    }

    @Test
    public void signUpRunsStepsOneToSixAndSignsTheNewUserIn() throws Exception {
        type(R.id.phoneInput, NEW_PHONE);
        click(R.id.sendCodeButton);
        TestEnv.await("step 1", () -> shown() instanceof RegisterStep1Fragment);
        assertEquals(NEW_PHONE, text(R.id.phone_display_text));

        type(R.id.full_name_input, "علی رضایی");
        type(R.id.national_id_input, "0012345678");
        // Tapping the birth-date field opens step 2 to pick the date; confirming there returns to
        // step 1 with the field filled.
        click(R.id.birth_date_input);
        TestEnv.await("step 2", () -> shown() instanceof RegisterStep2Fragment);
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("fa")); // on a Persian device too the date is stored in ASCII digits
        click(R.id.confirmButton);
        // The default locale is restored right after the click so later steps and tests are
        // unaffected.
        Locale.setDefault(device);
        TestEnv.await("step 1 again", () -> shown() instanceof RegisterStep1Fragment);
        // The picked date comes back in spaced "year / month / day" form; the national id typed
        // earlier survives the round trip.
        assertEquals("1378 / 11 / 09", text(R.id.birth_date_input));
        assertEquals("0012345678", text(R.id.national_id_input));
        click(R.id.next_step_button);
        TestEnv.await("step 3", () -> shown() instanceof RegisterStep3Fragment);
        assertTrue(text(R.id.verification_text).contains("علی رضایی هستم ، متولد 1378"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.start_video_button);
        Uri video = CameraAppStandIn.answerVideoCapture(activity);
        assertNotNull(video);
        TestEnv.await("step 4", () -> shown() instanceof RegisterStep4Fragment);
        click(R.id.send_video_button);
        TestEnv.await("step 5", () -> shown() instanceof RegisterStep5Fragment);
        String uploaded = activity.registrationData.getString("video_upload_url");
        // The bytes stored by the backend at the upload URL's path must equal the recorded video
        // file.
        assertArrayEquals(Files.readAllBytes(new File(video.getPath()).toPath()),
                BackendStandIn.file(Uri.parse(uploaded).getPath()));
        assertEquals("کد ملی : 0012345678", text(R.id.national_id_text));

        // Confirming at step 5 sends a fresh code to the new phone; verifying it creates the user
        // and shows step 6.
        click(R.id.confirm_button);
        TestEnv.await("code boxes", () -> activity.findViewById(R.id.otpInputContainer).isShown());
        typeCode(BackendStandIn.lastCode(NEW_PHONE));
        click(R.id.verifyButton);
        TestEnv.await("step 6", () -> shown() instanceof RegisterStep6Fragment);

        JSONObject user = BackendStandIn.user(NEW_PHONE);
        SharedPreferences prefs = TestEnv.securePrefs(activity);
        assertEquals(user.getInt("user_id"), prefs.getInt("user_id", -1));
        assertEquals(user.getString("token"), prefs.getString("auth_token", null));
        // Back is ignored at step 6: the fragment stays and nothing is started.
        activity.onBackPressed();
        TestEnv.await("back ignored", () -> shown() instanceof RegisterStep6Fragment);
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(R.id.finish_button);
        // Finishing the sign-up opens SplashActivityNew and closes this activity.
        assertEquals(SplashActivityNew.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stepOneShowsItsThreeValidationMessages() throws Exception {
        // The phone is seeded and step 1 is opened directly, skipping the code exchange.
        activity.registrationData.putString("phone", NEW_PHONE);
        activity.navigateTo(new RegisterStep1Fragment(), "step1");
        TestEnv.await("step 1", () -> shown() instanceof RegisterStep1Fragment);

        // The checks run in this order: a name in Latin letters fails first, then a 5-digit
        // national id, then the missing birth date.
        type(R.id.full_name_input, "Ali Rezaei");
        type(R.id.national_id_input, "0012345678");
        click(R.id.next_step_button);
        assertEquals("لطفاً نام و نام خانوادگی را فقط با حروف فارسی وارد کنید", text(R.id.fragment_status_text));
        type(R.id.full_name_input, "علی رضایی");
        type(R.id.national_id_input, "12345");
        click(R.id.next_step_button);
        assertEquals("کد ملی باید ۱۰ رقمی باشد", text(R.id.fragment_status_text));
        type(R.id.national_id_input, "0012345678");
        click(R.id.next_step_button);
        assertEquals("تاریخ تولد را انتخاب کنید", text(R.id.fragment_status_text));
        TestEnv.await("still step 1", () -> shown() instanceof RegisterStep1Fragment);
    }

    @Test
    public void emptyPhoneShortCodeAndWrongCodeAreRefusedAndNothingIsStored() throws Exception {
        // With an empty phone field, sending shows an error and the code boxes stay hidden.
        click(R.id.sendCodeButton);
        assertEquals("لطفا شماره موبایل خود را وارد کنید", text(R.id.statusText));
        assertFalse(activity.findViewById(R.id.otpInputContainer).isShown());

        String phone = BackendStandIn.user("normal").getString("phone");
        type(R.id.phoneInput, phone);
        click(R.id.sendCodeButton);
        TestEnv.await("code boxes", () -> activity.findViewById(R.id.otpInputContainer).isShown());
        // "123" fills three boxes and clears the rest, so verification fails locally as
        // incomplete.
        typeCode("123");
        click(R.id.verifyButton);
        assertEquals("لطفا کد ۶ رقمی را کامل وارد کنید", text(R.id.statusText));

        String code = BackendStandIn.lastCode(phone);
        // Only the first digit is changed, so the code always differs: for example "482913"
        // becomes "982913", and a code starting with 9 gets a 0 instead.
        typeCode((code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
        click(R.id.verifyButton);
        TestEnv.await("refusal", () -> "کد وارد شده صحیح نیست".equals(text(R.id.statusText)));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A refused code leaves no user_id in secure prefs.
        assertFalse(TestEnv.securePrefs(activity).contains("user_id"));
    }

    @Test
    public void signUpOfARegisteredPhoneReturnsToLoginMode() throws Exception {
        String phone = BackendStandIn.user("normal").getString("phone");
        String[][] data = {{"phone", phone}, {"name", "علی"}, {"family", "رضایی"}, {"full_name", "علی رضایی"},
                {"national_id", "0012345678"}, {"birth_date", "1378 / 11 / 09"},
                {"video_upload_url", "https://register.example/uploads/selfie-1.mp4"}};
        for (String[] kv : data) activity.registrationData.putString(kv[0], kv[1]);
        // Step 1 and then step 5 are pushed, so the back stack has entries that the refusal must
        // clear.
        activity.navigateTo(new RegisterStep1Fragment(), "step1");
        activity.navigateTo(new RegisterStep5Fragment(), "step5");
        TestEnv.await("step 5", () -> shown() instanceof RegisterStep5Fragment);

        click(R.id.confirm_button);
        // The backend refuses to register a known phone, so the screen returns to login mode with
        // an empty back stack and the phone filled in.
        TestEnv.await("login mode", () -> activity.findViewById(R.id.login_container).isShown());
        assertFalse(activity.findViewById(R.id.register_container).isShown());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("وارد شوید"));
        assertEquals(phone, text(R.id.phoneInput));
        // No code was sent for this phone during the attempt.
        assertNull(BackendStandIn.lastCode(phone));
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.register_container);
    }

    private void click(int id) {
        // Fails when the view has no click listener, since performClick then returns false.
        assertTrue(activity.findViewById(id).performClick());
    }

    private void type(int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void typeCode(String code) {
        // Box i gets the i-th character of the code; boxes beyond its length are cleared, so a
        // short code leaves them empty.
        for (int i = 0; i < OTP.length; i++) type(OTP[i], i < code.length() ? code.substring(i, i + 1) : "");
    }
}
