/*
 * Shows the verification video recorded earlier in a TextureView, beside a sentence built from the
 * registration name, family name and birth year, and uploads that video to a server. onViewCreated
 * reads the host activity's registrationData. setupVideoPlayer then waits for the texture surface,
 * where a MediaPlayer is built, prepared asynchronously and scaled by adjustAspectRatio. The
 * single mediaPlayer field is shared by the surface callbacks and lifecycle methods, and each path
 * that ends playback releases it and sets it to null. Pressing send runs uploadMedia on a
 * background thread, which posts its result back with runOnUiThread; on success the returned URL
 * is stored and step 5 is opened.
 */
package com.belmera.cloud;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * مرحله چهارم ثبت نام: پخش و ارسال ویدئوی راستی‌آزمایی.
 * از TextureView برای پخش ویدئو استفاده می‌کند.
 */
public class RegisterStep4Fragment extends Fragment implements TextureView.SurfaceTextureListener {

    // UI Declarations
    private TextureView videoPreview;
    private ImageView videoPlayButton;
    private ProgressBar videoLoading;
    private TextView verificationTextPreview;
    private ProgressBar uploadProgress;
    private TextView uploadStatusText;
    private Button sendVideoButton;
    private Button retryButton;
    private Button backButton;

    // Host and Data
    private HomePhoneLoginActivity hostActivity;
    /**
     * Created only in onSurfaceTextureAvailable and released in onSurfaceTextureDestroyed and
     * onDestroyView, so a null value means no surface is bound yet or the surface has gone.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Parsed from registrationData in onViewCreated and used both as the playback source and as
     * the upload source.
     */
    private Uri videoUri;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_step4, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast assumes this fragment is only hosted by HomePhoneLoginActivity; a detached
        // fragment yields null, and then nothing is bound.
        hostActivity = (HomePhoneLoginActivity) getActivity();
        if (hostActivity == null) return;

        bindViews(view);
        setupClickListeners();

        // Missing keys fall back to "..." so the sentence is still shown, with placeholders.
        String name = hostActivity.registrationData.getString("name", "...");
        String family = hostActivity.registrationData.getString("family", "...");
        String birthYear = hostActivity.registrationData.getString("birth_year", "...");
        String verificationText = "من " + name + " " + family + " هستم ، متولد " + birthYear + " و قوانین و مقررات سرویس نمونه را می‌پذیرم";
        verificationTextPreview.setText(verificationText);

        // Without a stored URI there is nothing to play or send, so the fragment shows a toast and
        // pops itself off the back stack.
        String videoUriString = hostActivity.registrationData.getString("video_uri");
        if (videoUriString != null) {
            this.videoUri = Uri.parse(videoUriString);
            setupVideoPlayer();
        } else {
            Toast.makeText(getContext(), "خطا در دریافت ویدئو", Toast.LENGTH_SHORT).show();
            hostActivity.getSupportFragmentManager().popBackStack();
        }
    }

    private void bindViews(@NonNull View view) {
        videoPreview = view.findViewById(R.id.video_preview);
        videoLoading = view.findViewById(R.id.video_loading);
        verificationTextPreview = view.findViewById(R.id.verification_text_preview);
        uploadProgress = view.findViewById(R.id.upload_progress);
        uploadStatusText = view.findViewById(R.id.upload_status_text);
        sendVideoButton = view.findViewById(R.id.send_video_button);
        retryButton = view.findViewById(R.id.retry_button);
        backButton = view.findViewById(R.id.back_button);
        videoPlayButton = view.findViewById(R.id.video_play_button);
    }

    private void setupClickListeners() {
        // The click reads the field when it fires, and uploadMedia returns early if it is null.
        sendVideoButton.setOnClickListener(v -> uploadMedia(videoUri));
        // Flag 0 keeps the named "step3" entry and pops only the entries added after it, so that
        // step becomes visible again.
        retryButton.setOnClickListener(v -> {
            // بازگشت به مرحله سوم
            hostActivity.getSupportFragmentManager().popBackStack("step3", 0);
        });
        backButton.setOnClickListener(v -> {
            // بازگشت به مرحله اول
            hostActivity.getSupportFragmentManager().popBackStack("step1", 0);
        });
        // Listener برای پخش/توقف ویدئو
        View.OnClickListener playPauseListener = v -> {
            // Taps before preparation or after release do nothing, because the player only exists
            // while a surface is bound.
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
        videoPreview.setOnClickListener(playPauseListener);
        videoPlayButton.setOnClickListener(playPauseListener);
    }

    /**
     * راه‌اندازی پخش‌کننده برای یک TextureView.
     */
    private void setupVideoPlayer() {
        // If the surface already exists, registering the listener will not trigger the callback
        // for it, so the callback is invoked directly here.
        videoPreview.setSurfaceTextureListener(this);
        if (videoPreview.isAvailable()) {
            onSurfaceTextureAvailable(videoPreview.getSurfaceTexture(), videoPreview.getWidth(), videoPreview.getHeight());
        }
    }

    // --- پیاده‌سازی متدهای TextureView.SurfaceTextureListener ---

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        Surface videoSurface = new Surface(surface);
        videoLoading.setVisibility(View.VISIBLE);
        try {
            // Drops any earlier player first so only one MediaPlayer owns the surface at a time,
            // for example when onResume rebuilds it.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getContext(), videoUri);
            mediaPlayer.setSurface(videoSurface);
            // Preparation runs off the main thread; the loading spinner stays visible until the
            // prepared or error listener hides it.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(mp -> {
                videoLoading.setVisibility(View.GONE);
                adjustAspectRatio(mp.getVideoWidth(), mp.getVideoHeight());
                // Seeking to 1 ms renders the first frame as a still preview instead of a black
                // view, with playback left paused behind the play icon.
                mp.seekTo(1);
                videoPlayButton.setVisibility(View.VISIBLE);
                videoPlayButton.setImageResource(R.drawable.ic_media_play);
            });
            mediaPlayer.setOnCompletionListener(mp -> {
                videoPlayButton.setVisibility(View.VISIBLE);
                videoPlayButton.setImageResource(R.drawable.ic_media_play);
                mp.seekTo(1);
            });
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e("RegisterStep4Fragment", "MediaPlayer error: " + what + ", " + extra);
                videoLoading.setVisibility(View.GONE);
                uploadStatusText.setText("خطا در پخش ویدئو");
                uploadStatusText.setVisibility(View.VISIBLE);
                return true;
            });
        } catch (IOException | SecurityException e) {
            // Covers an unreadable or inaccessible URI in setDataSource; the player stays
            // unprepared, so play taps start nothing useful.
            Log.e("RegisterStep4Fragment", "Error setting up MediaPlayer", e);
            videoLoading.setVisibility(View.GONE);
            uploadStatusText.setText("خطا در آماده‌سازی ویدئو");
            uploadStatusText.setVisibility(View.VISIBLE);
        } finally {
            videoSurface.release(); // the player keeps its own reference to the surface
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        if (mediaPlayer != null) {
            adjustAspectRatio(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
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
     * TextureView stretches the frame to fill the view, so one axis is scaled back up to restore
     * the video's proportions and crop the overflow around the centre. Example: a 1920x1080 video
     * in a 1080x1080 view gives videoAspect 1.78 and viewAspect 1, so scaleX is 1.78 and the sides
     * are cropped. A 720x1280 video in the same view gives scaleY 1/0.5625 = 1.78 instead.
     */
    private void adjustAspectRatio(int videoWidth, int videoHeight) {
        int viewWidth = videoPreview.getWidth();
        int viewHeight = videoPreview.getHeight();
        // Zero sizes occur before layout or before the video size is known; returning early avoids
        // division by zero and leaves the existing transform.
        if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0) return;
        float videoAspect = (float) videoWidth / (float) videoHeight;
        float viewAspect = (float) viewWidth / (float) viewHeight;
        float scaleX = 1.0f, scaleY = 1.0f;
        if (videoAspect > viewAspect) {
            scaleX = videoAspect / viewAspect;
        } else {
            scaleY = viewAspect / videoAspect;
        }
        float pivotX = viewWidth / 2.0f, pivotY = viewHeight / 2.0f;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, pivotX, pivotY);
        videoPreview.setTransform(matrix);
    }

    /**
     * Disabling all three buttons during an upload stops a second upload and stops navigation away
     * while the background thread is still running.
     */
    private void showLoadingUI(boolean isLoading) {
        uploadProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        uploadStatusText.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        if(isLoading) uploadStatusText.setText("در حال آپلود ویدئو . . .");
        sendVideoButton.setEnabled(!isLoading);
        retryButton.setEnabled(!isLoading);
        backButton.setEnabled(!isLoading);
        // Playback is paused so the video does not keep playing under the progress indicator.
        if (isLoading && mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            videoPlayButton.setVisibility(View.VISIBLE);
            videoPlayButton.setImageResource(R.drawable.ic_media_play);
        }
    }

    /**
     * دریافت بایت‌ها از URI و ارسال آنها به سرور.
     * تمام فرآیند در Thread پس‌زمینه انجام می‌شود.
     */
    private void uploadMedia(Uri uri) {
        // Both the URI and a context are required to open the content stream, so a missing one
        // makes the call a no-op without showing the loading UI.
        if (uri == null || getContext() == null) return;
        showLoadingUI(true);

        new Thread(() -> {
            // The boundary is derived from the current time so that it is unlikely to appear
            // inside the video bytes it delimits.
            String boundary = "===" + System.currentTimeMillis() + "===";
            HttpURLConnection conn = null;

            // Try-with-resources closes the content stream on every path, including the early
            // return and any exception.
            try (InputStream videoInputStream = getContext().getContentResolver().openInputStream(uri)) {
                if (videoInputStream == null) {
                    if (hostActivity != null) hostActivity.runOnUiThread(() -> showError("خطا در دسترسی به فایل ویدئو ."));
                    return;
                }

                conn = (HttpURLConnection) new URL("https://register.example/wp-json/amncloud/v1/upload-selfie").openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // Chunked mode with length 0 uses the default chunk size and streams the body, so
                // the whole video is never buffered in memory.
                conn.setChunkedStreamingMode(0);

                try (DataOutputStream dos = new DataOutputStream(conn.getOutputStream())) {
                    // Writes a single multipart part named "selfie": boundary line, headers, a
                    // blank line, the raw bytes, then a CRLF and the closing boundary that ends
                    // with "--".
                    dos.writeBytes("--" + boundary + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"selfie\"; filename=\"verification.mp4\"" + "\r\n");
                    dos.writeBytes("Content-Type: video/mp4" + "\r\n");
                    dos.writeBytes("\r\n");

                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = videoInputStream.read(buffer)) != -1) {
                        dos.write(buffer, 0, bytesRead);
                    }

                    dos.writeBytes("\r\n");
                    dos.writeBytes("--" + boundary + "--\r\n");
                    dos.flush();
                }

                final int responseCode = conn.getResponseCode();
                // Responses from 200 to 399 are read from the normal stream and all others from
                // the error stream, which can be null; the body is then parsed either way.
                InputStream inputStream = (responseCode >= 200 && responseCode < 400) ? conn.getInputStream() : conn.getErrorStream();
                String responseString = "";
                if (inputStream != null) {
                    try (Scanner s = new Scanner(inputStream, "UTF-8")) {
                        // The "\A" delimiter makes the whole stream one token; an empty body
                        // leaves responseString empty, and the JSONObject constructor then throws
                        // into the generic catch.
                        if (s.useDelimiter("\\A").hasNext()) {
                            responseString = s.next();
                        }
                    }
                }

                final JSONObject json = new JSONObject(responseString);
                final boolean success = json.optBoolean("success", false);

                // The UI update runs on the main thread because the views may only be touched
                // there.
                if (hostActivity != null) {
                    hostActivity.runOnUiThread(() -> {
                        showLoadingUI(false);
                        if (success) {
                            JSONObject data = json.optJSONObject("data");
                            // Success still requires a non-empty data.url; otherwise the specific
                            // error is shown and the flow stays on this step.
                            String videoUrl = (data != null) ? data.optString("url") : null;
                            if (videoUrl != null && !videoUrl.isEmpty()) {
                                hostActivity.registrationData.putString("video_upload_url", videoUrl);
                                // The uploaded URL is saved in the shared registrationData before
                                // moving on, so later steps can read it under "video_upload_url".
                                hostActivity.navigateTo(new RegisterStep5Fragment(), "step5");
                            } else {
                                showError("خطا : URL ویدئو از سرور دریافت نشد");
                            }
                        } else {
                            // The server's own message is shown when it sends one, with a generic
                            // upload error as the fallback.
                            showError(json.optString("message", "خطای ناشناخته در آپلود"));
                        }
                    });
                }

            } catch (Exception e) {
                // Any failure, including I/O and JSON parsing errors, ends up here with the same
                // connection hint shown to the user.
                Log.e("RegisterStep4Fragment", "Media Upload Exception", e);
                if (hostActivity != null) hostActivity.runOnUiThread(() -> showError("خطا در آپلود . اتصال اینترنت را بررسی کنید"));
            } finally {
                // Runs after both success and failure, so the connection is freed whatever the
                // result.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private void showError(String message) {
        // Resetting the loading state first re-enables the buttons, so the user can retry or go
        // back after any error.
        showLoadingUI(false);
        uploadStatusText.setText(message);
        uploadStatusText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops when the fragment is not in the foreground; the play icon is shown so a
        // resume starts from the paused position.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (videoPlayButton != null) {
            videoPlayButton.setVisibility(View.VISIBLE);
            videoPlayButton.setImageResource(R.drawable.ic_media_play);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the surface outlived a released player, the player is rebuilt here, because no new
        // availability callback will arrive for that surface.
        if (videoPreview != null && videoPreview.isAvailable() && videoUri != null) {
            if (mediaPlayer == null) {
                onSurfaceTextureAvailable(videoPreview.getSurfaceTexture(), videoPreview.getWidth(), videoPreview.getHeight());
            } else if (mediaPlayer.isPlaying() || videoPlayButton.getVisibility() != View.VISIBLE) {
                if (!mediaPlayer.isPlaying()) {
                    videoPlayButton.setVisibility(View.VISIBLE);
                    videoPlayButton.setImageResource(R.drawable.ic_media_play);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the player with the view so it does not keep decoding into a surface that no
        // longer belongs to a view.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
