// Stand-in for the device's camera app: answers an ACTION_VIDEO_CAPTURE request with a small recorded video file.
package com.belmera.cloud.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

public final class CameraAppStandIn {
    private CameraAppStandIn() {}

    /**
     * Takes the activity's next started intent; when it asks for a video, "records" one (an MP4
     * file-type box and a few bytes of payload in the app's cache, as a camera app saves its
     * recording) and returns RESULT_OK with the file's Uri, as the camera app does. Returns that
     * Uri, or null when the next started intent was not a video capture request.
     */
    public static Uri answerVideoCapture(Activity activity) throws IOException {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivity();
        if (request == null || !MediaStore.ACTION_VIDEO_CAPTURE.equals(request.getAction())) return null;
        File dir = new File(activity.getCacheDir(), "camera");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File video = new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0,
                    'i', 's', 'o', 'm', 'm', 'p', '4', '2', 0, 0, 0, 8, 'f', 'r', 'e', 'e'});
        }
        Uri uri = Uri.fromFile(video);
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }
}
