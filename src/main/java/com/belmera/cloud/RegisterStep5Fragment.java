/*
 * Shows the last review step of registration: it reads earlier answers and the uploaded video URL
 * from the host activity's registrationData, previews the locally recorded video in a TextureView,
 * and on confirm posts everything as JSON to the server. The MediaPlayer is built only once the
 * TextureView has a surface. onResume builds it directly when the surface already exists but no
 * player does, and it is released when the surface or the view is destroyed. The network call runs
 * on a worker thread, and every view change it makes is posted back through runOnUiThread, only
 * while getActivity() is not null.
 */
package com.belmera.cloud;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The fragment is its own SurfaceTextureListener, so the video player's lifetime follows the
 * preview surface.
 */
public class RegisterStep5Fragment extends Fragment implements TextureView.SurfaceTextureListener {

    /**
     * Cast from getActivity(). It supplies registrationData and the calls used after the server
     * replies: startTimer, showCodeInput and showLoginMode.
     */
    private HomePhoneLoginActivity hostActivity;
    private TextView nameText, nationalIdText, birthDateText, videoStatusText, statusText;
    private ProgressBar loadingProgress;
    private Button confirmButton, retryButton;
    private TextureView videoPreview;
    private ImageView videoPlaceholder, videoPlayButton;
    /**
     * Null whenever no preview is set up. It is created only in onSurfaceTextureAvailable and
     * released in three places, so every use checks it for null.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Read once from registrationData. A null or empty value keeps confirmation disabled, and the
     * value is checked again when confirm is tapped.
     */
    private String uploadedVideoUrl = null;
    /**
     * Non-null only when registrationData held "video_uri"; the player reads its data from it.
     */
    private Uri localVideoUri = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_step5, container, false);
        hostActivity = (HomePhoneLoginActivity) getActivity();

        // Without the host activity there is no registration data, so the inflated layout is
        // returned with no views bound and no listeners set.
        if (hostActivity == null) return view;

        nameText = view.findViewById(R.id.name_text);
        nationalIdText = view.findViewById(R.id.national_id_text);
        birthDateText = view.findViewById(R.id.birth_date_text);
        videoStatusText = view.findViewById(R.id.video_status_text);
        statusText = view.findViewById(R.id.fragment_status_text);
        loadingProgress = view.findViewById(R.id.loading_progress);
        confirmButton = view.findViewById(R.id.confirm_button);
        retryButton = view.findViewById(R.id.retry_button);
        videoPreview = view.findViewById(R.id.video_preview_step5);
        videoPlaceholder = view.findViewById(R.id.video_placeholder_step5);
        videoPlayButton = view.findViewById(R.id.video_play_button_step5);


                // Entry animation: the form starts at 80% size and fully transparent, then grows
                // to full size over 500 ms. An overshoot tension of 1.1 lets the scale pass
                // slightly beyond 1.0 before it settles.
                View formContainer = view.findViewById(R.id.form_container_step5);
                float startScale = 0.8f;
                formContainer.setScaleX(startScale);
                formContainer.setScaleY(startScale);
                formContainer.setAlpha(0f);

                float endScale = 1.0f;
                formContainer.animate()
                        .scaleX(endScale)
                        .scaleY(endScale)
                        .alpha(1f)
                        .setDuration(500) // مدت زمان انیمیشن (میلی‌ثانیه)
                        .setInterpolator(new OvershootInterpolator(1.1f)) // جلوه افکت (مثلاً کمی زوم اضافه و بعد برگشت)
                                .start();



        // بازیابی URL ویدئو از مرحله قبل
        uploadedVideoUrl = hostActivity.registrationData.getString("video_upload_url");
        String localVideoUriString = hostActivity.registrationData.getString("video_uri");

        // A player is set up only when a local URI exists. Registering the listener defers that
        // setup until the TextureView has a surface for the player to draw on.
        if (localVideoUriString != null) {
            localVideoUri = Uri.parse(localVideoUriString);
            videoPreview.setSurfaceTextureListener(this);
        } else {
            // اگر URI محلی نداریم
            videoPreview.setVisibility(View.GONE);
            videoPlaceholder.setVisibility(View.VISIBLE);
            videoPlayButton.setVisibility(View.GONE);
        }


        // بررسی اینکه آیا URL ویدئو معتبر است
        if (uploadedVideoUrl != null && !uploadedVideoUrl.isEmpty()) {
            videoStatusText.setText("ویدئو با موفقیت آپلود شد");
            videoStatusText.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            videoStatusText.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            // فعال کردن دکمه تایید فقط اگر URL ویدئو وجود داشته باشد
            confirmButton.setEnabled(true);
        } else {
            // اگر URL ویدئو وجود ندارد، خطایی رخ داده
            statusText.setText("خطا : آپلود ویدئو در مرحله قبل ناموفق بود .");
            statusText.setVisibility(View.VISIBLE);
            videoStatusText.setText("ویدئو آپلود نشد");
            videoStatusText.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            videoStatusText.setVisibility(View.VISIBLE);
            // غیرفعال کردن دکمه تایید
            confirmButton.setEnabled(false);
        }
        // نمایش اطلاعات از قبل جمع‌آوری شده
        nameText.setText("نام و نام خانوادگی : " + hostActivity.registrationData.getString("full_name", ""));
        // As on the line above, a missing key falls back to an empty string, so the label appears
        // with no value. The request later sends name and family as separate keys rather than
        // full_name.
        nationalIdText.setText("کد ملی : " + hostActivity.registrationData.getString("national_id", ""));
        birthDateText.setText("تاریخ تولد : " + hostActivity.registrationData.getString("birth_date", ""));

        // Confirm checks the URL again at click time instead of relying only on the button's
        // enabled state.
        confirmButton.setOnClickListener(v -> {
            // بررسی مجدد اینکه URL ویدئو هنوز وجود دارد
            if (uploadedVideoUrl != null && !uploadedVideoUrl.isEmpty()) {
                // ارسال اطلاعات با استفاده از URL ویدئوی آپلود شده
                completeRegistration(uploadedVideoUrl);
            } else {
                statusText.setText("URL ویدئو یافت نشد . لطفاً به مرحله قبل بازگردید.");
                statusText.setVisibility(View.VISIBLE);
            }
        });

        retryButton.setOnClickListener(v -> {
            // With flag 0, every back-stack entry added after the one named "step1" is removed,
            // but that entry itself stays, returning the user to the first step.
            getParentFragmentManager().popBackStack("step1", 0);
        });

        // One listener serves both the preview and the play button. Each tap toggles pause and
        // start, and the icon then shows the opposite action. It does nothing while mediaPlayer is
        // null.
        View.OnClickListener videoPlayClickListener = v -> {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    videoPlayButton.setImageResource(R.drawable.ic_media_play);
                    videoPlayButton.setVisibility(View.VISIBLE);
                } else {
                    mediaPlayer.start();
                    videoPlayButton.setImageResource(R.drawable.ic_media_pause);
                    videoPlayButton.setVisibility(View.VISIBLE);
                }
            }
        };
        videoPreview.setOnClickListener(videoPlayClickListener);
        videoPlayButton.setOnClickListener(videoPlayClickListener);

        return view;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Surface videoSurface = new Surface(surface);
        try {
            // Any earlier player is released first, so a repeat call from onResume never leaves
            // two players attached to the surface.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getContext(), localVideoUri);
            mediaPlayer.setSurface(videoSurface);
            // prepareAsync returns at once. The prepared callback arrives on this thread's looper
            // only after this method returns, so the listeners set below are already in place when
            // it fires.
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnPreparedListener(mp -> {
                // Once the video size is known, the preview is scaled to match. Seeking to 1 ms
                // puts an early frame on the surface, so the paused preview is not blank.
                adjustAspectRatio(mp.getVideoWidth(), mp.getVideoHeight());
                mp.seekTo(1);
                videoPlayButton.setVisibility(View.VISIBLE);
                videoPlayButton.setImageResource(R.drawable.ic_media_play);
                videoPlayButton.setAlpha(0.8f);
            });

            // After playback ends, the player rewinds to the same 1 ms frame and shows the play
            // icon, so the next tap plays from the start.
            mediaPlayer.setOnCompletionListener(mp -> {
                videoPlayButton.setVisibility(View.VISIBLE);
                videoPlayButton.setImageResource(R.drawable.ic_media_play);
                mp.seekTo(1);
            });

            // Returning true marks the error as handled, so the completion listener is not called
            // as well; the preview is swapped for the placeholder.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                android.util.Log.e("RegisterStep5Fragment", "MediaPlayer error: " + what + ", " + extra);
                videoPreview.setVisibility(View.GONE);
                videoPlaceholder.setVisibility(View.VISIBLE);
                videoPlayButton.setVisibility(View.GONE);
                return true;
            });
        } catch (IOException | SecurityException e) {
            // setDataSource can throw IOException for an unreadable URI and SecurityException when
            // access is denied. In either case the placeholder replaces the preview.
            android.util.Log.e("RegisterStep5Fragment", "Error setting up MediaPlayer", e);
            videoPreview.setVisibility(View.GONE);
            videoPlaceholder.setVisibility(View.VISIBLE);
            videoPlayButton.setVisibility(View.GONE);
        } finally {
            videoSurface.release(); // the player keeps its own reference to the surface
        }
    }

    /**
     * Centre-crop scaling: TextureView stretches each frame to the view's bounds, so the axis on
     * which the video is relatively wider is enlarged until the true proportions return, and the
     * overflow is cut off. Example: a 1080×1920 view (0.5625) with a 1920×1080 video (1.778) gets
     * scaleX ≈ 3.16 and scaleY 1, making the frame about 3413 px wide and centred.
     */
    private void adjustAspectRatio(int videoWidth, int videoHeight) {
        int viewWidth = videoPreview.getWidth();
        int viewHeight = videoPreview.getHeight();
        // Zero sizes occur before layout or before the video size is known. Returning early avoids
        // dividing by zero and leaves the current transform unchanged.
        if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0) return;

        float videoAspectRatio = (float) videoWidth / videoHeight;
        float viewAspectRatio = (float) viewWidth / viewHeight;

        float scaleX = 1.0f, scaleY = 1.0f;
        if (videoAspectRatio > viewAspectRatio) { // ویدئو عریض‌تر از ویوست
            scaleX = videoAspectRatio / viewAspectRatio;
        } else { // ویدئو بلندتر از ویوست
            scaleY = viewAspectRatio / videoAspectRatio;
        }

        // Scaling about the view's centre crops the same amount from both sides.
        float pivotX = viewWidth / 2f;
        float pivotY = viewHeight / 2f;
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setScale(scaleX, scaleY, pivotX, pivotY);
        videoPreview.setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        // Reapplies the crop for the new view size. Before preparation the video dimensions read
        // as 0, so adjustAspectRatio returns without changes.
        if (mediaPlayer != null) adjustAspectRatio(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        // With the surface gone the player has nowhere to draw, so it is stopped and released.
        // Returning true lets the TextureView release the SurfaceTexture itself.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {}

    /**
     * true disables both buttons for the whole request and pauses any playback. false re-enables
     * both without rechecking the video URL, which the confirm handler checked before the request
     * started.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            loadingProgress.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            confirmButton.setEnabled(false);
            retryButton.setEnabled(false);
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                videoPlayButton.setVisibility(View.VISIBLE);
                videoPlayButton.setImageResource(R.drawable.ic_media_play);
            }
        } else {
            loadingProgress.setVisibility(View.GONE);
            confirmButton.setEnabled(true);
            retryButton.setEnabled(true);
        }
    }

    /**
     * ارسال اطلاعات نهایی ثبت‌نام به سرور.
     * @param videoUrl URL ویدئوی احراز هویت که قبلاً آپلود شده است.
     */
    private void completeRegistration(String videoUrl) {
        // Buttons are disabled before the thread starts, so a second tap cannot launch a parallel
        // request.
        setLoading(true);
        statusText.setText("در حال ارسال نهایی اطلاعات . . .");
        statusText.setVisibility(View.VISIBLE);

        // Network I/O may not run on the main thread, so the request uses a plain Thread. Each
        // later view update is posted through runOnUiThread and is skipped if the fragment no
        // longer has an activity.
        new Thread(() -> {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL("https://service.example/wp-json/app/v1/request-registration-code");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setDoOutput(true);
                // Connecting and reading may each take up to 15 seconds; a timeout ends in the
                // catch block below.
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);

                String nationalId = hostActivity.registrationData.getString("national_id");
                String generatedEmail = nationalId + "@service.example"; // ساخت ایمیل

                JSONObject postData = new JSONObject();
                // Bundle.getString returns null for a missing key, and JSONObject.put with a null
                // value leaves that key out of the payload rather than sending null.
                postData.put("name", hostActivity.registrationData.getString("name"));
                postData.put("family", hostActivity.registrationData.getString("family"));
                postData.put("email", generatedEmail); // ارسال ایمیل ساخته شده
                postData.put("phone", hostActivity.registrationData.getString("phone"));
                postData.put("national_id", nationalId);
                postData.put("birth_date", hostActivity.registrationData.getString("birth_date"));
                postData.put("birth_year", hostActivity.registrationData.getString("birth_year"));
                postData.put("birth_month", hostActivity.registrationData.getString("birth_month"));
                postData.put("birth_day", hostActivity.registrationData.getString("birth_day"));
                postData.put("verification_video_url", videoUrl); // ارسال URL ویدئوی قبلاً آپلود شده

                // The body is written and the stream closed before getResponseCode, which
                // completes the request.
                OutputStream os = urlConnection.getOutputStream();
                os.write(postData.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                int responseCode = urlConnection.getResponseCode();
                // Bodies for status codes 200–399 come from getInputStream and all others from
                // getErrorStream, which can be null when the server sent no body.
                InputStream inputStream = (responseCode >= 200 && responseCode < 400)
                        ? urlConnection.getInputStream() : urlConnection.getErrorStream();
                String response = "";
                if (inputStream != null) {
                    try (java.util.Scanner scanner = new java.util.Scanner(inputStream, "UTF-8")) {
                        // The \A delimiter matches only at the start of input, so next() returns
                        // the whole body as a single token. An empty body leaves response as "".
                        if (scanner.useDelimiter("\\A").hasNext()) response = scanner.next();
                    }
                }
                // An empty or non-JSON body makes this constructor throw JSONException, which
                // lands in the generic error branch below.
                JSONObject responseJson = new JSONObject(response);
                // Success needs exactly HTTP 200 and "success": true. For example, a 201 with
                // success true still takes the error branch.
                if (responseCode == HttpURLConnection.HTTP_OK && responseJson.optBoolean("success", false)) {
                    if (getActivity() != null) getActivity().runOnUiThread(() -> {
                        setLoading(false);
                        statusText.setText("کد ارسال شد ، در حال انتقال . . .");
                        // On success, control passes to the host activity, which starts its timer
                        // and shows the code-input view.
                        hostActivity.startTimer();
                        hostActivity.showCodeInput(true);
                    });
                } else {
                    // The server's "message" is shown when present; otherwise a fixed error text
                    // is used.
                    String message = responseJson.optString("message", "ثبت \u200cنام با خطا مواجه شد");
                    if (getActivity() != null) getActivity().runOnUiThread(() -> {
                        setLoading(false);
                        statusText.setText(message);
                        statusText.setVisibility(View.VISIBLE);
                        // A 409 Conflict also shows a long toast asking the user to log in, then
                        // switches the host into login mode.
                        if(responseCode == HttpURLConnection.HTTP_CONFLICT) {
                            Toast.makeText(hostActivity, message + "\n" + "لطفاً به جای ثبت\u200c نام ، وارد شوید .", Toast.LENGTH_LONG).show();
                            hostActivity.showLoginMode();
                        }
                    });
                }
            } catch (Exception e) {
                // Network, timeout and JSON failures all end here, and the user sees one generic
                // error text.
                android.util.Log.e("RegisterStep5Fragment", "Registration request error", e);
                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                    setLoading(false);
                    statusText.setText("خطا در ثبت \u200cنام یا ارتباط با سرور");
                    statusText.setVisibility(View.VISIBLE);
                });
            } finally {
                // disconnect runs on every path, including after an exception.
                if (urlConnection != null) urlConnection.disconnect();
            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is paused, and the play icon is shown even if nothing was playing, so the
        // control is visible after returning.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
        if (videoPlayButton != null) {
            videoPlayButton.setVisibility(View.VISIBLE);
            videoPlayButton.setImageResource(R.drawable.ic_media_play);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the TextureView kept its surface, onSurfaceTextureAvailable will not fire again. So
        // if the player was released, setup is called directly with the existing texture.
        if (videoPreview != null && videoPreview.isAvailable() && localVideoUri != null) {
            if (mediaPlayer == null) {
                onSurfaceTextureAvailable(videoPreview.getSurfaceTexture(), videoPreview.getWidth(), videoPreview.getHeight());
            } else if (!mediaPlayer.isPlaying() && videoPlayButton.getVisibility() == View.VISIBLE) {
            } else if (!mediaPlayer.isPlaying()) {
                videoPlayButton.setVisibility(View.VISIBLE);
                videoPlayButton.setImageResource(R.drawable.ic_media_play);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player is released together with the view, so it does not outlive the TextureView it
        // draws to. Nulling it makes later null checks skip it.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
