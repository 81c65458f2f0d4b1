package com.belmera.cloud;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class HomePhoneLoginActivity extends AppCompatActivity {
    // filled by the phone-login work
    public Bundle registrationData = new Bundle();

    public void navigateTo(Fragment fragment, String tag) {
    }

    public void showLoginMode() {
    }

    public void showCodeInput(boolean show) {
    }

    public void startTimer() {
    }

    public void setBackNavigationLocked(boolean locked) {
    }
}
