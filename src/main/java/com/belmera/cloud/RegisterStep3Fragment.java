package com.belmera.cloud;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Identity step: records a short video with the camera app, stores its URI and moves on to step 4.
 */
public class RegisterStep3Fragment extends Fragment {

    private HomePhoneLoginActivity hostActivity;
    private TextView verificationText;

    // Launcher 1: For requesting camera permission
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        if (isGranted) {
                            // If permission is granted, launch the video recorder
                            launchVideoRecorder();
                        } else {
                            // If permission is denied, inform the user.
                            Toast.makeText(getContext(), "برای احراز هویت، دسترسی به دوربین ضروری است.", Toast.LENGTH_LONG).show();
                        }
                    }
            );

    // Launcher 2: For launching the video recorder intent and getting the result
    private final ActivityResultLauncher<Intent> recordVideoLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // This block handles the result when the video recording is finished.
                        // The camera app will return a result code of RESULT_OK (-1).
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            Uri videoUri = result.getData().getData();
                            if (videoUri != null) {
                                // Video was recorded. URI is now in 'videoUri'.
                                Log.d("RegisterStep3Fragment", "Video captured: " + videoUri.toString());

                                // The URI is kept as a string so it fits in the registrationData
                                // Bundle.
                                hostActivity.registrationData.putString("video_uri", String.valueOf(videoUri));
                                hostActivity.navigateTo(new RegisterStep4Fragment(), "step4");
                            }
                        }
                    }
            );

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_step3, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hostActivity = (HomePhoneLoginActivity) getActivity();
        if (hostActivity == null) return;
        verificationText = view.findViewById(R.id.verification_text);
        Button startVideoButton = view.findViewById(R.id.start_video_button);
        Button backButton = view.findViewById(R.id.back_button);
        // "..." appears for any part that earlier steps did not store. birth_year comes from the
        // step 2 result.
        String personName = "من " + hostActivity.registrationData.getString("name", "...") +
                " " + hostActivity.registrationData.getString("family", "...") +
                " هستم ، متولد "+ hostActivity.registrationData.getString("birth_year", "...")+
                " و قوانین و مقررات بازی کلود را می\u200cپذیرم";

        verificationText.setText(personName);
        startVideoButton.setOnClickListener(v -> checkCameraPermissionAndLaunch());

        backButton.setOnClickListener(v -> hostActivity.getSupportFragmentManager().popBackStack());
    }

    private void checkCameraPermissionAndLaunch() {
        // getContext() is null once the fragment is detached.
        if (getContext() == null) return;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Permission is already granted
            launchVideoRecorder();
        } else {
            // Permission is not granted, request it
            requestPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void launchVideoRecorder() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // Set a duration limit in seconds (e.g., 15 seconds).
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0); // 0 for low quality/low res
        // You can suggest which camera to use. 1 is the front camera.
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        // These two front-camera keys are not MediaStore constants and only take effect in camera
        // apps that read them.
        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);

        // We launch the intent using our launcher. The result will be handled by 'recordVideoLauncher'.
        try {
            // launch throws when no app can handle ACTION_VIDEO_CAPTURE. The broad catch turns
            // that into a toast.
            recordVideoLauncher.launch(intent);
        } catch (Exception e) {
            // Handle potential crash if no camera app is found
            Toast.makeText(getContext(), "امکان باز کردن دوربین برای ضبط ویدئو وجود ندارد", Toast.LENGTH_SHORT).show();
        }
    }
}
