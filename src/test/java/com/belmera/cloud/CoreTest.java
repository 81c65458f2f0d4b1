package com.belmera.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.belmera.cloud.binding.PlatformBinding;
import com.belmera.cloud.binding.crypto.AndroidCryptoProvider;
import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.NvApp;
import com.belmera.cloud.nvstream.http.NvHTTP;
import com.belmera.cloud.nvstream.http.PairingManager;
import com.belmera.cloud.nvstream.http.PairingManager.PairState;
import com.belmera.cloud.nvstream.wol.WakeOnLanSender;
import com.belmera.cloud.stubs.StreamHostStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The streaming client core against the host stand-in: adding, pairing, polling, app list, wake-on-LAN. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Defaults to loopback like CoreTestSupport.hostComputer(). It must match that address,
     * because the raw pairing request in the second test is sent to it directly.
     */
    private static final String HOST = System.getProperty("streamhost.address", "127.0.0.1");
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Its PEM client certificate is what the raw pairing request sends, posing as another client.
     */
    private final AndroidCryptoProvider crypto = PlatformBinding.getCryptoProvider(context);
    /**
     * The first test reassigns this through restartService(), so its later assertions use the new
     * service instance.
     */
    private ComputerManagerService.ComputerManagerBinder binder;

    @Before
    public void setUp() {
        // Resetting here keeps pairings and running games from one test out of the next.
        CoreTestSupport.startHost();
        binder = CoreTestSupport.bindComputerManager();
    }

    @After
    public void tearDown() throws Exception {
        // Per CoreTestSupport's comment, this also stops the service bound in setUp.
        TestEnv.tearDown();
        StreamHostStandIn.start();
    }

    /** The service started afresh, reading computers4.db. */
    private static ComputerManagerService.ComputerManagerBinder restartService() {
        // Destroying the service first means the next binder can only know what the service saved.
        // The assertions after a restart therefore test what was stored.
        CoreTestSupport.stopService();
        return CoreTestSupport.bindComputerManager();
    }

    @Test
    public void newComputerIsPairedKeptAndListsItsAppsOverHttps() throws Exception {
        ComputerDetails added = CoreTestSupport.hostComputer();
        assertTrue(binder.addComputerBlocking(added));
        ComputerDetails kept = binder.getComputer(added.uuid);
        assertNotNull(kept);
        assertEquals(ComputerDetails.State.ONLINE, kept.state);
        assertEquals(PairState.NOT_PAIRED, kept.pairState);
        assertEquals(StreamHostStandIn.MAC, kept.macAddress);
        assertEquals((int) Integer.getInteger("streamhost.https.port", 47984), kept.httpsPort);
        assertTrue(binder.getUniqueId().matches("[0-9a-f]{16}"));

        NvHTTP http = CoreTestSupport.http(binder, kept);
        PairingManager pm = http.getPairingManager();
        // pair() runs against freshly fetched server info (the true argument). It must return
        // PAIRED and leave the host's certificate as the paired one.
        assertEquals(PairState.PAIRED, pm.pair(http.getServerInfo(true), PairingManager.generatePinString()));
        assertEquals(StreamHostStandIn.certificate(), pm.getPairedCert());
        assertTrue(StreamHostStandIn.isPaired(binder.getUniqueId()));
        // The certificate is stored on the kept record before polling. Without it the client can't
        // reach the host over HTTPS (the second test shows the IOException), and pairState would
        // not become PAIRED.
        kept.serverCert = pm.getPairedCert();
        // The poll runs on its own thread and is joined, so it has finished before the assertion.
        // launchAndPoll does the same.
        Thread poll = new Thread(() -> binder.invalidateStateForComputer(kept.uuid));
        poll.start();
        poll.join();
        assertEquals(PairState.PAIRED, kept.pairState);

        // A new NvHTTP is built because kept.serverCert has changed since the last one. The app
        // list is fetched as raw XML and then parsed.
        List<NvApp> apps = NvHTTP.getAppListByReader(new StringReader(CoreTestSupport.http(binder, kept).getAppListRaw()));
        assertTrue(apps.stream().anyMatch(a -> a.getAppName().equals("Cyberpunk 2077.exe")));

        // Added again as a new record (as the game screen does), and after the service restarts
        // from computers4.db, the computer keeps its pairing and the host's certificate
        assertTrue(binder.addComputerBlocking(CoreTestSupport.hostComputer()));
        // Adding a second record for the same host must keep the existing object, and with it the
        // pairing.
        assertSame(kept, binder.getComputer(added.uuid));
        assertEquals(PairState.PAIRED, kept.pairState);
        // The certificate must survive the restart, so it was saved with the record.
        binder = restartService();
        assertEquals(StreamHostStandIn.certificate(), binder.getComputer(added.uuid).serverCert);
        // Removal must be saved too: after a second restart the uuid is gone.
        binder.removeComputer(binder.getComputer(added.uuid));
        assertNull(restartService().getComputer(added.uuid));
    }

    /**
     * An unpaired client is refused with 401 even when it has the host's certificate. With no
     * certificate the request fails with an IOException. A wrong PIN and a pairing already in
     * progress are each reported as their own PairState.
     */
    @Test
    public void unpairedClientIsRefusedAndPairingErrorsAreTold() throws Exception {
        ComputerDetails c = CoreTestSupport.hostComputer();
        assertTrue(binder.addComputerBlocking(c));
        // Knowing the host's certificate is not enough: the host wants a paired client certificate
        c.serverCert = StreamHostStandIn.certificate();
        try {
            CoreTestSupport.http(binder, c).getAppListRaw();
            fail("unpaired client got the app list");
        } catch (NvHTTP.HostHttpResponseException e) {
            assertEquals(401, e.getErrorCode());
        }
        c.serverCert = null;
        try {
            CoreTestSupport.http(binder, c).getAppListRaw();
            fail("a host certificate was trusted without pairing");
        } catch (java.io.IOException expected) {
        }

        StreamHostStandIn.pinTypedAtHost("1111");
        NvHTTP http = CoreTestSupport.http(binder, c);
        assertEquals(PairState.PIN_WRONG, http.getPairingManager().pair(http.getServerInfo(true), "2222"));
        assertFalse(StreamHostStandIn.isPaired(binder.getUniqueId()));
        assertEquals(PairState.NOT_PAIRED, http.getPairState());

        // Another client is in the middle of pairing
        StreamHostStandIn.reset();
        // The PEM bytes are written out as one unsigned hex number, the form the raw clientcert
        // parameter takes.
        String cert = new java.math.BigInteger(1, crypto.getPemEncodedClientCertificate()).toString(16);
        // Plain HTTP to the active port, with a unique id different from the binder's, starts the
        // getservercert phase for another client. The client's own pair() then gets
        // ALREADY_IN_PROGRESS.
        new java.net.URL("http://" + HOST + ":" + c.activeAddress.port + "/pair?uniqueid=00000000000000ff&phase=getservercert&salt=00112233445566778899aabbccddeeff&pin=1234&clientcert="
                + cert).openStream().close();
        assertEquals(PairState.ALREADY_IN_PROGRESS, http.getPairingManager().pair(http.getServerInfo(true), "1234"));
    }

    /**
     * The callback queues each polled state. After the host stops, the loop skips ONLINE reports
     * until another state arrives. If nothing comes within 10 seconds, poll returns null, the loop
     * ends and the OFFLINE assertion fails.
     */
    @Test
    public void pollingSeesTheHostOnlineThenOffline() throws Exception {
        ComputerDetails c = CoreTestSupport.hostComputer();
        assertTrue(binder.addComputerBlocking(c));
        LinkedBlockingQueue<ComputerDetails.State> states = new LinkedBlockingQueue<>();
        binder.startPolling(details -> states.add(details.state));
        assertEquals(ComputerDetails.State.ONLINE, states.poll(10, TimeUnit.SECONDS));
        StreamHostStandIn.stop();
        ComputerDetails.State s;
        do {
            s = states.poll(10, TimeUnit.SECONDS);
        } while (s == ComputerDetails.State.ONLINE);
        assertEquals(ComputerDetails.State.OFFLINE, s);
        assertEquals(ComputerDetails.State.OFFLINE, binder.getComputer(c.uuid).state);
        // With the host down, adding it again must return false.
        assertFalse(binder.addComputerBlocking(CoreTestSupport.hostComputer()));
    }

    /**
     * The two App elements list their child tags in different orders. An IsHdrSupported value of 1
     * reads as true and 0 as false.
     */
    @Test
    public void appListGivesEachAppsNameIdAndHdrInAnyTagOrder() throws Exception {
        List<NvApp> apps = NvHTTP.getAppListByReader(new StringReader("<?xml version=\"1.0\"?><root status_code=\"200\">"
                + "<App><IsHdrSupported>1</IsHdrSupported><AppTitle>Cyberpunk 2077.exe</AppTitle><ID>2</ID></App>"
                + "<App><AppTitle>Desktop</AppTitle><ID>17</ID><IsHdrSupported>0</IsHdrSupported></App></root>"));
        assertEquals(2, apps.size());
        assertEquals("Cyberpunk 2077.exe", apps.get(0).getAppName());
        assertEquals(2, apps.get(0).getAppId());
        assertTrue(apps.get(0).isHdrSupported());
        assertEquals("Desktop", apps.get(1).getAppName());
        assertEquals(17, apps.get(1).getAppId());
        assertFalse(apps.get(1).isHdrSupported());
    }

    /**
     * Six 0xFF bytes are followed by the MAC 16 times: 6 + 16 × 6 = 102 bytes. Mixed-case hex in
     * the MAC must give the same bytes.
     */
    @Test
    public void wakeOnLanPacketRepeatsTheMac() {
        byte[] p = WakeOnLanSender.createPacket("00:1a:2B:3c:4d:ff");
        assertEquals(102, p.length);
        assertArrayEquals(new byte[]{-1, -1, -1, -1, -1, -1}, java.util.Arrays.copyOf(p, 6));
        // Offsets 6, 12, … 96 each hold one copy of the MAC.
        for (int i = 6; i < 102; i += 6) {
            assertArrayEquals(new byte[]{0x00, 0x1a, 0x2b, 0x3c, 0x4d, (byte) 0xff}, java.util.Arrays.copyOfRange(p, i, i + 6));
        }
    }
}
