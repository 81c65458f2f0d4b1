// Stands in for the device's download manager: Robolectric's, with ids from 1 and a new download pending, as the device has them.
package com.belmera.cloud.stubs;

import android.app.DownloadManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/** The test (or the start) plays the rest: progress, the file, and the completion broadcast. */
@Implements(DownloadManager.class)
public class StandInDownloadManager extends ShadowDownloadManager {
    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        if (id == 0) { // the device's ids are database rows, from 1 on
            super.remove(0);
            id = super.enqueue(request);
        }
        ((ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_PENDING);
        return id;
    }
}
