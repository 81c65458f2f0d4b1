package com.belmera.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import androidx.test.core.app.ApplicationProvider;

import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.stubs.StreamHostStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The computer manager as the app binds it, and the streaming host stand-in, for tests. */
public final class CoreTestSupport {
    private static ServiceController<ComputerManagerService> service;

    private CoreTestSupport() {}

    /** Starts (once) and resets the host stand-in. */
    public static void startHost() {
        StreamHostStandIn.start();
        StreamHostStandIn.reset();
    }

    /**
     * Creates ComputerManagerService and makes the app's bindService hand out its binder (Robolectric
     * otherwise connects with a null binder); the binder is returned ready. Call stopService() after.
     */
    public static ComputerManagerService.ComputerManagerBinder bindComputerManager() {
        Application app = ApplicationProvider.getApplicationContext();
        service = Robolectric.buildService(ComputerManagerService.class).create();
        ComputerManagerService.ComputerManagerBinder binder = (ComputerManagerService.ComputerManagerBinder) service.get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ComputerManagerService.class), binder);
        binder.waitForReady();
        return binder;
    }

    /** Stops polling and destroys the service made by bindComputerManager(). */
    public static void stopService() {
        if (service != null) service.destroy();
        service = null;
    }
}
