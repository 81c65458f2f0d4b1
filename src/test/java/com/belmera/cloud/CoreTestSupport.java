package com.belmera.cloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import androidx.test.core.app.ApplicationProvider;

import com.belmera.cloud.binding.PlatformBinding;
import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.NvHTTP;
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
     * otherwise connects with a null binder); the binder is returned ready. TestEnv.tearDown() stops it.
     */
    public static ComputerManagerService.ComputerManagerBinder bindComputerManager() {
        Application app = ApplicationProvider.getApplicationContext();
        service = Robolectric.buildService(ComputerManagerService.class).create();
        ComputerManagerService.ComputerManagerBinder binder = (ComputerManagerService.ComputerManagerBinder) service.get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ComputerManagerService.class), binder);
        binder.waitForReady();
        return binder;
    }

    /** A computer at the host stand-in's address, not added yet. */
    public static ComputerDetails hostComputer() {
        ComputerDetails c = new ComputerDetails();
        c.manualAddress = c.localAddress = new ComputerDetails.AddressTuple(System.getProperty("streamhost.address", "127.0.0.1"),
                Integer.getInteger("streamhost.http.port", 47989));
        return c;
    }

    /** The host's interface for a computer the service keeps, opened as the app opens it. */
    public static NvHTTP http(ComputerManagerService.ComputerManagerBinder binder, ComputerDetails c) {
        return new NvHTTP(c.activeAddress, c.httpsPort, binder.getUniqueId(), c.serverCert,
                PlatformBinding.getCryptoProvider(ApplicationProvider.getApplicationContext()));
    }

    /** Launches the app on the host, then has the service poll the computer off the main thread, as the app's callers do. */
    public static void launchAndPoll(ComputerManagerService.ComputerManagerBinder binder, ComputerDetails c, int appId) throws Exception {
        assertTrue(http(binder, c).launchApp(appId, "1280x720x60"));
        Thread poll = new Thread(() -> binder.invalidateStateForComputer(c.uuid));
        poll.start();
        poll.join();
    }

    /** Stops polling and destroys the service made by bindComputerManager(). */
    public static void stopService() {
        if (service != null) service.destroy();
        service = null;
    }
}
