/*
 * Signs a user in with a phone number and a one-time code, or starts sign-up for an unknown phone.
 * Two containers swap visibility: the login one holds the phone field, six code boxes, a resend
 * timer and status text, and the register one holds the sign-up fragments that navigateTo pushes.
 * Requests run on plain threads against JSON endpoints and hand their results to the UI thread. A
 * verified code's user id and token are saved to encrypted preferences, and registrationCode tells
 * verification, resend and back whether the code belongs to sign-up.
 */
package com.belmera.cloud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Phone login with a one-time code. An unknown phone starts the sign-up steps
 * (RegisterStep1Fragment..RegisterStep6Fragment) in register_container; the code that step 5 asks
 * for is typed into the same boxes and, once verified, signs the new user in and shows step 6.
 */
public class HomePhoneLoginActivity extends AppCompatActivity {

    private static final String TAG = "HomePhoneLoginActivity";
    /**
     * Base of the JSON endpoints; post appends the endpoint name to it.
     */
    private static final String API_BASE = "https://service.example/wp-json/app/v1/";
    /**
     * 120000 ms is two minutes before resend is enabled.
     */
    private static final long RESEND_WAIT_MS = 120000L;

    // داده‌های جمع‌آوری شده در مراحل ثبت نام
    public Bundle registrationData = new Bundle();

    /**
     * The flow steps swap loginContainer and registerContainer. The code boxes live in
     * loginContainer, so sign-up shows them by hiding registerContainer.
     */
    private View loginContainer, registerContainer, otpInputContainer;
    private EditText phoneInput;
    /**
     * verifyCode joins these boxes and accepts only a six-character code.
     */
    private final EditText[] otpBoxes = new EditText[6];
    private Button sendCodeButton, verifyButton, resendCodeButton;
    private TextView timerText, statusText;
    private CountDownTimer countDownTimer;
    /**
     * While true, back does nothing; it is set through setBackNavigationLocked.
     */
    private boolean backNavigationLocked = false;
    // true while the code in the boxes was sent by the sign-up (step 5)
    private boolean registrationCode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_phone_login);

        loginContainer = findViewById(R.id.login_container);
        registerContainer = findViewById(R.id.register_container);
        otpInputContainer = findViewById(R.id.otpInputContainer);
        phoneInput = findViewById(R.id.phoneInput);
        sendCodeButton = findViewById(R.id.sendCodeButton);
        verifyButton = findViewById(R.id.verifyButton);
        resendCodeButton = findViewById(R.id.resendCodeButton);
        timerText = findViewById(R.id.timerText);
        statusText = findViewById(R.id.statusText);
        int[] otpIds = {R.id.otp_1, R.id.otp_2, R.id.otp_3, R.id.otp_4, R.id.otp_5, R.id.otp_6};
        for (int i = 0; i < otpIds.length; i++) {
            otpBoxes[i] = findViewById(otpIds[i]);
            // Index of the box that takes focus next. For the last box it is past the array, so
            // its listener moves nothing.
            final int next = i + 1;
            // پس از وارد کردن هر رقم، فوکوس به خانه بعدی می‌رود
            otpBoxes[i].addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    // Focus moves only when the box holds exactly one character, so clearing a box
                    // or pasting several characters leaves focus in place.
                    if (s.length() == 1 && next < otpBoxes.length) otpBoxes[next].requestFocus();
                }
            });
        }

        sendCodeButton.setOnClickListener(v -> requestLoginCode());
        resendCodeButton.setOnClickListener(v -> {
            // A sign-up code never calls the login endpoint here; swapping containers brings back
            // the step 5 screen, and registrationCode stays true.
            if (registrationCode) {
                // کد ثبت نام دوباره از مرحله پنجم درخواست می‌شود
                loginContainer.setVisibility(View.GONE);
                registerContainer.setVisibility(View.VISIBLE);
            } else {
                requestLoginCode();
            }
        });
        verifyButton.setOnClickListener(v -> verifyCode());
        showCodeInput(false);
    }

    /**
     * Each step goes on the back stack under its tag, so back pops one step at a time.
     */
    public void navigateTo(Fragment fragment, String tag) {
        loginContainer.setVisibility(View.GONE);
        registerContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.register_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public void showLoginMode() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so no sign-up step stays on
        // the stack.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        registerContainer.setVisibility(View.GONE);
        loginContainer.setVisibility(View.VISIBLE);
        registrationCode = false;
        showCodeInput(false);
        // The phone entered before sign-up goes back into the field; it is null if sign-up never
        // started.
        String phone = registrationData.getString("phone");
        if (phone != null) phoneInput.setText(phone);
    }

    public void showCodeInput(boolean show) {
        // A visible register container marks a request from a sign-up step; the flag then routes
        // verification, resend and back.
        if (show && registerContainer.getVisibility() == View.VISIBLE) {
            // کد از طرف مراحل ثبت نام درخواست شده است
            registrationCode = true;
            registerContainer.setVisibility(View.GONE);
            loginContainer.setVisibility(View.VISIBLE);
        }
        int visibility = show ? View.VISIBLE : View.GONE;
        otpInputContainer.setVisibility(visibility);
        verifyButton.setVisibility(visibility);
        timerText.setVisibility(visibility);
        resendCodeButton.setVisibility(visibility);
        phoneInput.setEnabled(!show);
        sendCodeButton.setVisibility(show ? View.GONE : View.VISIBLE);
        if (show) {
            // The boxes are cleared each time the input is shown, so digits from an earlier code
            // do not carry over.
            for (EditText box : otpBoxes) box.setText("");
            otpBoxes[0].requestFocus();
        } else if (countDownTimer != null) {
            // Hiding the input also stops the countdown, so it no longer updates the hidden timer
            // text.
            countDownTimer.cancel();
        }
    }

    public void startTimer() {
        // A running countdown is cancelled first, so two timers never write the text.
        if (countDownTimer != null) countDownTimer.cancel();
        resendCodeButton.setEnabled(false);
        countDownTimer = new CountDownTimer(RESEND_WAIT_MS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left as minutes and seconds: 95000 ms gives 95 s, shown as
                // 01:35.
                long seconds = millisUntilFinished / 1000;
                timerText.setText(String.format("ارسال مجدد کد تا %02d:%02d", seconds / 60, seconds % 60));
            }

            @Override
            public void onFinish() {
                timerText.setText("کد را دریافت نکردید؟");
                resendCodeButton.setEnabled(true);
            }
        }.start();
    }

    public void setBackNavigationLocked(boolean locked) {
        backNavigationLocked = locked;
    }

    @Override
    public void onBackPressed() {
        // Checks run in this order: a lock blocks everything; the sign-up code screen returns to
        // step 5; deeper steps pop one; with only step1 left, the login screen comes back; with an
        // empty stack the default back runs.
        if (backNavigationLocked) return;
        FragmentManager fm = getSupportFragmentManager();
        if (registrationCode && loginContainer.getVisibility() == View.VISIBLE) {
            // بازگشت از وارد کردن کد ثبت نام به مرحله پنجم
            loginContainer.setVisibility(View.GONE);
            registerContainer.setVisibility(View.VISIBLE);
        } else if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        } else if (fm.getBackStackEntryCount() == 1) {
            showLoginMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled so that no tick or finish touches the views after the activity is gone.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    private void requestLoginCode() {
        // The phone is trimmed; an empty phone stops here with a prompt and sends no request.
        final String phone = phoneInput.getText().toString().trim();
        if (phone.isEmpty()) {
            statusText.setText("لطفا شماره موبایل خود را وارد کنید");
            return;
        }
        sendCodeButton.setEnabled(false);
        resendCodeButton.setEnabled(false);
        statusText.setText("در حال ارسال کد . . .");

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("phone", phone);
                HttpURLConnection connection = post("request-login-code", body);
                // Status and body are read before disconnect; readResponse picks the stream by
                // this status.
                final int responseCode = connection.getResponseCode();
                final JSONObject json = new JSONObject(readResponse(connection));
                connection.disconnect();
                runOnUiThread(() -> {
                    sendCodeButton.setEnabled(true);
                    // Success needs both HTTP 200 and a true success flag; the message shown falls
                    // back to a default text.
                    if (responseCode == HttpURLConnection.HTTP_OK && json.optBoolean("success", false)) {
                        statusText.setText(json.optString("message", "کد تایید ارسال شد"));
                        showCodeInput(true);
                        startTimer();
                    } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND && "user_not_found".equals(json.optString("code"))) {
                        // شماره ناشناخته است: ثبت نام آغاز می‌شود
                        Log.i(TAG, "Unknown phone, starting registration");
                        statusText.setText("");
                        // Kept for the later steps, for showLoginMode to refill the field, and for
                        // verifying the sign-up code.
                        registrationData.putString("phone", phone);
                        navigateTo(new RegisterStep1Fragment(), "step1");
                    } else {
                        // On any other reply resend becomes usable again; the send button was
                        // already re-enabled above.
                        resendCodeButton.setEnabled(true);
                        statusText.setText(json.optString("message", "ارسال کد با خطا مواجه شد"));
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Request login code error", e);
                runOnUiThread(() -> {
                    sendCodeButton.setEnabled(true);
                    resendCodeButton.setEnabled(true);
                    statusText.setText("خطا در ارتباط با سرور . اتصال اینترنت را بررسی کنید");
                });
            }
        }).start();
    }

    private void verifyCode() {
        StringBuilder codeBuilder = new StringBuilder();
        // Empty boxes add nothing: boxes 1, 2, empty, 4, 5, 6 join to "12456", five characters,
        // which is refused.
        for (EditText box : otpBoxes) codeBuilder.append(box.getText().toString().trim());
        final String code = codeBuilder.toString();
        if (code.length() != otpBoxes.length) {
            statusText.setText("لطفا کد ۶ رقمی را کامل وارد کنید");
            return;
        }
        // Captured before the thread starts, since registrationCode can change while the request
        // runs.
        final boolean forRegistration = registrationCode;
        final String phone = forRegistration
                ? registrationData.getString("phone", "") : phoneInput.getText().toString().trim();
        verifyButton.setEnabled(false);
        statusText.setText("در حال بررسی کد . . .");

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("phone", phone);
                body.put("code", code);
                HttpURLConnection connection = post("verify-code", body);
                final int responseCode = connection.getResponseCode();
                final JSONObject json = new JSONObject(readResponse(connection));
                connection.disconnect();
                // Verification needs HTTP 200, a true success flag, and both user_id and
                // auth_token in the reply.
                final boolean verified = responseCode == HttpURLConnection.HTTP_OK && json.optBoolean("success", false)
                        && json.has("user_id") && json.has("auth_token");
                // The getters run only when verified is true, so both fields exist. Saving happens
                // on this worker thread because commit writes synchronously.
                final boolean stored = verified && saveCredentials(json.getInt("user_id"), json.getString("auth_token"));
                runOnUiThread(() -> {
                    verifyButton.setEnabled(true);
                    if (!verified) {
                        statusText.setText(json.optString("message", "کد وارد شده صحیح نیست"));
                    } else if (!stored) {
                        statusText.setText("خطای ذخیره\u200cسازی");
                    } else if (forRegistration) {
                        Log.i(TAG, "Registration verified, user signed in");
                        // The countdown and the sign-up flag end here; navigateTo then hides the
                        // login container and pushes step 6.
                        if (countDownTimer != null) countDownTimer.cancel();
                        registrationCode = false;
                        navigateTo(new RegisterStep6Fragment(), "step6");
                    } else {
                        Log.i(TAG, "Login verified, opening home");
                        startActivity(new Intent(HomePhoneLoginActivity.this, PcView.class));
                        // Finished so that back from the home screen does not return to login.
                        finish();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Verify code error", e);
                runOnUiThread(() -> {
                    verifyButton.setEnabled(true);
                    statusText.setText("خطا در ارتباط با سرور . اتصال اینترنت را بررسی کنید");
                });
            }
        }).start();
    }

    private boolean saveCredentials(int userId, String authToken) {
        SharedPreferences prefs = getSecurePrefs();
        if (prefs == null) return false;
        // commit reports whether the write succeeded. A store that cannot be opened also gives
        // false, and the caller shows a storage error.
        return prefs.edit().putInt("user_id", userId).putString("auth_token", authToken).commit();
    }

    private SharedPreferences getSecurePrefs() {
        try {
            // Builds the master key and opens the encrypted preferences on every call; any failure
            // gives null.
            MasterKey masterKey = new MasterKey.Builder(getApplicationContext())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            return EncryptedSharedPreferences.create(
                    getApplicationContext(),
                    "amnyar_secure_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            Log.e(TAG, "Failed to create secure shared preferences", e);
            return null;
        }
    }

    /**
     * Sends the JSON body as UTF-8 with 15-second connect and read timeouts and returns the open
     * connection; the caller reads the reply and disconnects.
     */
    private HttpURLConnection post(String endpoint, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(API_BASE + endpoint).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (OutputStream os = connection.getOutputStream()) {
            os.write(body.toString().getBytes("UTF-8"));
        }
        return connection;
    }

    private String readResponse(HttpURLConnection connection) throws Exception {
        int responseCode = connection.getResponseCode();
        // Codes 200 to 399 are read from the input stream and others from the error stream, so
        // error replies still yield their JSON message.
        InputStream inputStream = (responseCode >= 200 && responseCode < 400)
                ? connection.getInputStream() : connection.getErrorStream();
        // A missing or empty body becomes "{}", which parses to an empty object, so the opt
        // lookups fall back to their defaults.
        if (inputStream == null) return "{}";
        try (Scanner scanner = new Scanner(inputStream, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so the next token is the whole
            // body.
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "{}";
        }
    }
}
