/*
 * Final registration screen: its finish button restarts the app at SplashActivityNew and closes
 * the host activity. While this step is resumed, the host's back navigation stays locked.
 */
package com.belmera.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class RegisterStep6Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_step6, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final HomePhoneLoginActivity hostActivity = (HomePhoneLoginActivity) getActivity();
        // Without a host activity, the finish button is left with no listener.
        if (hostActivity == null) return;

        Button finishButton = view.findViewById(R.id.finish_button);
        finishButton.setOnClickListener(v -> {
            // راه اندازی مجدد برنامه از صفحه اسپلش
            Intent intent = new Intent(hostActivity, SplashActivityNew.class);
            // CLEAR_TOP removes any activities above an existing splash instance in the task, and
            // finish() then closes the registration activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            hostActivity.finish();
        });
    }
    @Override
    public void onResume() {
        // The lock is set in onResume and cleared in onPause, so it holds only while this step is
        // in front.
        super.onResume();
        // قفل کردن دکمه بازگشت در این مرحله
        ((HomePhoneLoginActivity) getActivity()).setBackNavigationLocked(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // باز کردن قفل دکمه بازگشت هنگام خروج از این مرحله
        if (getActivity() != null) {
            ((HomePhoneLoginActivity) getActivity()).setBackNavigationLocked(false);
        }
    }
}
