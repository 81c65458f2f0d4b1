/*
 * Keeps a list of streaming hosts backed by a SQLite table, polls each on its own daemon thread
 * while a listener is registered, and bills running game sessions minute by minute. onCreate loads
 * the stored rows on a background thread and releases the ready latch when done, and binder
 * methods that need the list wait on it first. Each poll tries the host's addresses in turn,
 * merges the answer into the kept ComputerDetails and writes the row only when it changed. Billing
 * sessions are timed on the main looper and do their network work on one single-thread executor.
 */
package com.belmera.cloud.computers;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.belmera.cloud.AppConfig;
import com.belmera.cloud.binding.PlatformBinding;
import com.belmera.cloud.binding.crypto.AndroidCryptoProvider;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.NvHTTP;
import com.belmera.cloud.nvstream.http.PairingManager;
import com.belmera.cloud.utils.PendingTransactionManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Keeps the known streaming hosts (in computers4.db), polls each on its own thread while a
 * listener wants updates, and adds new hosts by asking them who they are.
 */
public class ComputerManagerService extends Service {
    private static final String TAG = "ComputerManagerService";
    private static final String DB_NAME = "computers4.db";
    /**
     * Pause after each poll, so a host is asked roughly every 1.5 s plus the time the request
     * itself takes.
     */
    private static final int POLL_INTERVAL_MS = 1500;

    private final ComputerManagerBinder binder = new ComputerManagerBinder();
    /**
     * Guarded by synchronizing on the list itself; every read and change of it here holds that
     * lock.
     */
    private final List<PollingTuple> tuples = new ArrayList<>();
    /**
     * Threads already told to stop but not yet joined; waitForPollingStopped drains it.
     */
    private final List<Thread> stoppingThreads = new ArrayList<>();
    /**
     * Last row written per uuid, which lets save skip writes that would store identical values. It
     * starts empty, so the first save of each computer after loading always writes.
     */
    private final Map<String, ContentValues> savedRows = new HashMap<>();
    /**
     * Counted down exactly once, in a finally block, so waiters are released even when loading
     * throws.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Volatile because polling threads read it while binder calls set and clear it.
     */
    private volatile ComputerManagerListener listener;
    private SQLiteDatabase db;
    private String uniqueId;
    private AndroidCryptoProvider crypto;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crypto and the unique id are set synchronously here, before the service can be bound, so
        // getUniqueId needs no wait.
        crypto = PlatformBinding.getCryptoProvider(this);
        uniqueId = loadUniqueId();
        billingExecutor.execute(this::prepareBilling); // get-game-config's prices before a details screen reads them
        // Opening the database and reading rows run off the main thread; the latch tells binder
        // callers when the list is complete.
        new Thread(() -> {
            try {
                loadComputers();
            } catch (RuntimeException e) {
                Log.e(TAG, "Loading computers failed", e);
            } finally {
                ready.countDown();
            }
        }, "ComputerManager load").start();
    }

    @Override
    public void onDestroy() {
        // Threads are stopped and joined before the database closes, so no poll writes to a closed
        // database.
        binder.stopPolling();
        binder.waitForPollingStopped();
        if (db != null) db.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private String loadUniqueId() {
        SharedPreferences prefs = getSharedPreferences("ComputerManager", MODE_PRIVATE);
        String id = prefs.getString("uniqueid", null);
        if (id == null) {
            // %016x zero-pads to exactly 16 lowercase hex digits and prints negatives as their
            // two's-complement bits; for example, 255 gives 00000000000000ff and -1 gives
            // ffffffffffffffff. apply() writes in the background while the new id is returned at
            // once.
            id = String.format(Locale.ROOT, "%016x", new SecureRandom().nextLong());
            prefs.edit().putString("uniqueid", id).apply();
        }
        return id;
    }

    private void loadComputers() {
        db = openOrCreateDatabase(DB_NAME, MODE_PRIVATE, null);
        // Created on first run; UUID is the primary key, so there is one row per host.
        db.execSQL("CREATE TABLE IF NOT EXISTS Computers (UUID TEXT PRIMARY KEY, ComputerName TEXT, "
                + "LocalAddress TEXT, ManualAddress TEXT, MacAddress TEXT, HttpsPort INTEGER, ServerCert TEXT)");
        try (Cursor c = db.rawQuery("SELECT UUID, ComputerName, LocalAddress, ManualAddress, MacAddress, HttpsPort, ServerCert FROM Computers", null)) {
            while (c.moveToNext()) {
                ComputerDetails d = new ComputerDetails();
                d.uuid = c.getString(0);
                d.name = c.getString(1);
                d.localAddress = ComputerDetails.AddressTuple.parse(c.getString(2));
                d.manualAddress = ComputerDetails.AddressTuple.parse(c.getString(3));
                d.macAddress = c.getString(4);
                d.httpsPort = c.getInt(5);
                try {
                    // An unreadable stored certificate leaves serverCert null, which makes apply
                    // report the host as not paired.
                    if (c.getString(6) != null) d.serverCert = AndroidCryptoProvider.parseCertificate(c.getString(6).getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    Log.w(TAG, "Stored certificate of " + d.uuid + " unreadable", e);
                }
                synchronized (tuples) {
                    // Loaded hosts get no polling thread until startPolling runs.
                    tuples.add(new PollingTuple(d, null));
                }
            }
        }
    }

    /**
     * Only name, addresses, MAC, port and certificate are stored. State, running game and pair
     * state are not, so a change in those alone never causes a write.
     */
    private void save(ComputerDetails d) {
        ContentValues v = new ContentValues();
        v.put("UUID", d.uuid);
        v.put("ComputerName", d.name);
        v.put("LocalAddress", d.localAddress != null ? d.localAddress.toString() : null);
        v.put("ManualAddress", d.manualAddress != null ? d.manualAddress.toString() : null);
        v.put("MacAddress", d.macAddress);
        v.put("HttpsPort", d.httpsPort);
        try {
            // If encoding fails, the ServerCert key is left out of the row and only a warning is
            // logged.
            v.put("ServerCert", d.serverCert != null ? AndroidCryptoProvider.toPem(d.serverCert) : null);
        } catch (Exception e) {
            Log.w(TAG, "Certificate of " + d.uuid + " not encodable", e);
        }
        synchronized (savedRows) {
            // The check and the write happen under one lock, so two threads saving the same uuid
            // cannot both pass the check. removeComputer uses the same lock.
            if (v.equals(savedRows.get(d.uuid))) return;
            db.insertWithOnConflict("Computers", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            savedRows.put(d.uuid, v);
        }
    }

    /**
     * Returns the first tuple whose uuid equals the argument; a null uuid never matches, so
     * find(null) is null. It takes the tuples lock, which callers may already hold because the
     * lock is reentrant.
     */
    private PollingTuple find(String uuid) {
        synchronized (tuples) {
            for (PollingTuple t : tuples) {
                if (t.computer.uuid != null && t.computer.uuid.equals(uuid)) return t;
            }
        }
        return null;
    }

    /** Asks the host at each of the computer's addresses for its server info; null if none answers. */
    private ComputerDetails fetch(ComputerDetails c) {
        // The LinkedHashSet drops repeated addresses while keeping the order active, manual,
        // local, so the address that last worked is tried first.
        Set<ComputerDetails.AddressTuple> addresses = new LinkedHashSet<>();
        for (ComputerDetails.AddressTuple a : new ComputerDetails.AddressTuple[]{c.activeAddress, c.manualAddress, c.localAddress}) {
            if (a != null) addresses.add(a);
        }
        // The first address that answers decides the result, and the rest are not tried. Any
        // exception at one address is logged at debug level and the next address is tried.
        for (ComputerDetails.AddressTuple a : addresses) {
            try {
                String info = new NvHTTP(a, c.httpsPort, uniqueId, c.serverCert, crypto).getServerInfo(true);
                ComputerDetails p = new ComputerDetails();
                p.state = ComputerDetails.State.ONLINE;
                p.activeAddress = a;
                p.uuid = NvHTTP.getXmlString(info, "uniqueid");
                p.name = NvHTTP.getXmlString(info, "hostname");
                p.macAddress = NvHTTP.getXmlString(info, "mac");
                // A missing or non-numeric field becomes 0 through parseInt, and apply treats port
                // 0 as no news.
                p.httpsPort = parseInt(NvHTTP.getXmlString(info, "HttpsPort"));
                p.runningGameId = parseInt(NvHTTP.getXmlString(info, "currentgame"));
                p.pairState = NvHTTP.getPairState(info);
                return p;
            } catch (Exception e) {
                Log.d(TAG, "No answer at " + a + ": " + e);
            }
        }
        return null;
    }

    /**
     * Null or non-numeric text gives 0; for example, "47989" gives 47989 and "abc" gives 0.
     */
    private static int parseInt(String s) {
        try {
            return s != null ? Integer.parseInt(s) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Puts what a poll found onto the kept details. */
    private static void apply(ComputerDetails target, ComputerDetails polled) {
        // A silent host only goes OFFLINE; name, addresses, port and pairing stay as they were.
        if (polled == null) {
            target.state = ComputerDetails.State.OFFLINE;
            return;
        }
        target.state = ComputerDetails.State.ONLINE;
        target.activeAddress = polled.activeAddress;
        // An empty name or MAC, or port 0, never overwrites a known value; for example, a reply
        // with port 0 leaves a stored 47984 in place. activeAddress and runningGameId are always
        // replaced.
        if (polled.name != null && !polled.name.isEmpty()) target.name = polled.name;
        if (polled.macAddress != null && !polled.macAddress.isEmpty()) target.macAddress = polled.macAddress;
        if (polled.httpsPort != 0) target.httpsPort = polled.httpsPort;
        target.runningGameId = polled.runningGameId;
        // Paired only while the host says so and we hold its certificate to talk to it
        target.pairState = polled.pairState == PairingManager.PairState.PAIRED && target.serverCert != null
                ? PairingManager.PairState.PAIRED : PairingManager.PairState.NOT_PAIRED;
    }

    private void poll(PollingTuple t) {
        // networkLock keeps this poll and addComputerBlocking on the same tuple from interleaving
        // their fetch, apply and save.
        synchronized (t.networkLock) {
            ComputerDetails polled = fetch(t.computer);
            apply(t.computer, polled);
            if (polled != null) {
                t.lastSuccessfulPollMs = System.currentTimeMillis();
                // Saves only while this tuple is still in the list, so a poll racing
                // removeComputer does not write the deleted row back.
                if (find(t.computer.uuid) == t) save(t.computer);
            }
        }
        // Read once into a local because the volatile field may be cleared between the check and
        // the call. The listener is told even after a failed poll, and then sees OFFLINE.
        ComputerManagerListener l = listener;
        if (l != null) l.notifyComputerUpdated(new ComputerDetails(t.computer));
    }

    private void startPollingThread(final PollingTuple t) {
        Thread thread = new Thread(() -> {
            // Each thread runs only while it is the tuple's current thread, so nulling or
            // replacing t.thread ends the loop after the current poll.
            while (t.thread == Thread.currentThread()) {
                poll(t);
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Polling " + t.computer.uuid);
        // Daemon, so a leftover polling thread does not keep the process alive.
        thread.setDaemon(true);
        // Assigned before start; otherwise the loop's first identity check could see null and exit
        // at once.
        t.thread = thread;
        thread.start();
    }

    private void stopPollingThread(PollingTuple t) {
        if (t.thread != null) {
            synchronized (stoppingThreads) {
                // Recorded before the interrupt so waitForPollingStopped can join it. The
                // interrupt ends any sleep, and the loop then finds t.thread no longer matches.
                stoppingThreads.add(t.thread);
            }
            t.thread.interrupt();
            t.thread = null;
        }
    }

    public class ComputerManagerBinder extends Binder {
        /**
         * Polls the host once; on an answer details.uuid becomes the host's own uuid and the computer
         * is kept (a known one keeping its pairing and certificate). False when the host is silent.
         */
        public boolean addComputerBlocking(ComputerDetails details) throws InterruptedException {
            // Waiting for the load keeps find from missing a stored host and adding it a second
            // time.
            waitForReady();
            ComputerDetails polled = fetch(details);
            // Thread.interrupted also clears the flag; an interrupt during fetch abandons the add
            // before anything is stored.
            if (Thread.interrupted()) throw new InterruptedException();
            if (polled == null || polled.uuid == null || polled.uuid.isEmpty()) {
                details.state = ComputerDetails.State.OFFLINE;
                return false;
            }
            details.uuid = polled.uuid;
            PollingTuple t;
            synchronized (tuples) {
                t = find(polled.uuid);
                if (t == null) {
                    t = new PollingTuple(details, null);
                    tuples.add(t);
                } else {
                    // Only the caller's non-null name and addresses replace the kept values.
                    if (details.name != null) t.computer.name = details.name;
                    if (details.manualAddress != null) t.computer.manualAddress = details.manualAddress;
                    if (details.localAddress != null) t.computer.localAddress = details.localAddress;
                }
            }
            synchronized (t.networkLock) {
                apply(t.computer, polled);
                t.lastSuccessfulPollMs = System.currentTimeMillis();
                save(t.computer);
            }
            // When the host was already known, the caller's object is not the kept one, so it is
            // updated too and shows the same state.
            if (t.computer != details) apply(details, polled);
            // A thread is started only while someone listens and none is running yet.
            if (listener != null && t.thread == null) startPollingThread(t);
            return true;
        }

        /** The service's own record (changes to it are kept by the next poll), or null. */
        public ComputerDetails getComputer(String uuid) {
            waitForReady();
            PollingTuple t = find(uuid);
            // Returns the live record shared with polling threads, not a snapshot.
            return t != null ? t.computer : null;
        }

        /** This client's id towards hosts: 16 hex digits, made once and kept. */
        public String getUniqueId() {
            return uniqueId;
        }

        public void removeComputer(ComputerDetails computer) {
            waitForReady();
            PollingTuple t = find(computer.uuid);
            if (t == null) return;
            // Removed from the list before the row is deleted, so a concurrent poll fails its find
            // check and does not save the row again.
            synchronized (tuples) {
                tuples.remove(t);
            }
            // The thread is only interrupted here, not joined.
            stopPollingThread(t);
            synchronized (savedRows) {
                db.delete("Computers", "UUID = ?", new String[]{computer.uuid});
                savedRows.remove(computer.uuid);
            }
        }

        /** Polls the computer now (callers are off the main thread), keeps what changed and tells the listener. */
        public void invalidateStateForComputer(String uuid) {
            PollingTuple t = find(uuid);
            // Runs the network poll on the caller's thread; an unknown uuid does nothing.
            if (t != null) poll(t);
        }

        public void startPolling(ComputerManagerListener listener) {
            waitForReady();
            // Set before threads start, so the first poll of each host already reaches the
            // listener.
            ComputerManagerService.this.listener = listener;
            synchronized (tuples) {
                for (PollingTuple t : tuples) {
                    // Tuples that already have a thread keep it, so repeated calls do not double
                    // the threads.
                    if (t.thread == null) startPollingThread(t);
                }
            }
        }

        public void stopPolling() {
            // Cleared first, so polls still in flight do not notify. Threads are interrupted but
            // not joined.
            listener = null;
            synchronized (tuples) {
                for (PollingTuple t : tuples) stopPollingThread(t);
            }
        }

        public void waitForPollingStopped() {
            while (true) {
                Thread t;
                synchronized (stoppingThreads) {
                    // Threads are taken one at a time and joined outside the lock, so
                    // stopPollingThread may add more meanwhile. The loop ends once the list is
                    // empty.
                    if (stoppingThreads.isEmpty()) return;
                    t = stoppingThreads.remove(0);
                }
                try {
                    t.join();
                } catch (InterruptedException e) {
                    // On interrupt the flag is restored, and any threads still listed stay
                    // unjoined.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        public void waitForReady() {
            try {
                ready.await();
            } catch (InterruptedException e) {
                // An interrupt ends the wait early with the flag restored, so the caller may go on
                // before loading has finished.
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Bills the stream on the computer once a minute until stopGameSessionBilling; a billing
         * already running for it goes on as it is (a resumed stream). isSpecialUser: the user plays
         * on their own server (get-server-info's source user_meta), whose minutes cost nothing; coins
         * are earned all the same.
         */
        public void startGameSessionBilling(String uuid, boolean isSpecialUser) {
            synchronized (billingSessions) {
                // A null uuid, or a session already running for it, leaves everything unchanged.
                if (uuid == null || billingSessions.containsKey(uuid)) return;
                BillingSession session = new BillingSession(isSpecialUser);
                billingSessions.put(uuid, session);
                // Credentials and prices are refreshed on the executor. The first charge comes one
                // interval later, 60 s after the start.
                billingExecutor.execute(ComputerManagerService.this::prepareBilling);
                billingHandler.postDelayed(session, BILLING_INTERVAL_MS);
            }
        }

        /**
         * Stops the billing of the computer's stream. sendFinalDeduction also bills the minute
         * begun since the last charge (the user ended the game); otherwise it is not billed.
         */
        public void stopGameSessionBilling(String uuid, boolean isSpecialUser, boolean sendFinalDeduction) {
            BillingSession session;
            synchronized (billingSessions) {
                session = billingSessions.remove(uuid);
            }
            if (session == null) return;
            // Cancels the pending timer run; a minute already queued on the executor still
            // executes.
            billingHandler.removeCallbacks(session);
            // lastCharge holds the uptime of the start or of the last charge, so any time elapsed
            // since then qualifies. The final minute uses the isSpecialUser passed here, not the
            // session's.
            if (sendFinalDeduction && SystemClock.uptimeMillis() > session.lastCharge) {
                billingExecutor.execute(() -> billMinute(isSpecialUser));
            }
        }
    }

    // --- Billing of game sessions: per minute through PendingTransactionManager ---
    private static final long BILLING_INTERVAL_MS = 60_000;
    /**
     * Runs BillingSession timers on the main thread, where they only queue work.
     */
    private final Handler billingHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread handles all billing network work, so prepareBilling and billMinute run in
     * submission order. For example, the refresh queued by startGameSessionBilling runs before
     * that session's first minute.
     */
    private final ExecutorService billingExecutor = Executors.newSingleThreadExecutor();
    private final Map<String, BillingSession> billingSessions = new HashMap<>();
    private PendingTransactionManager pendingTransactions;

    private class BillingSession implements Runnable {
        final boolean isSpecialUser;
        /**
         * Uptime at creation, then at each charge; stopGameSessionBilling compares against it.
         */
        long lastCharge = SystemClock.uptimeMillis();

        BillingSession(boolean isSpecialUser) {
            this.isSpecialUser = isSpecialUser;
        }

        @Override
        public void run() {
            // Records the charge, queues the minute and schedules itself again, repeating every 60
            // s until removeCallbacks.
            lastCharge = SystemClock.uptimeMillis();
            billingExecutor.execute(() -> billMinute(isSpecialUser));
            billingHandler.postDelayed(this, BILLING_INTERVAL_MS);
        }
    }

    /** On the billing thread, at creation and each billing start: the user's credentials, and the prices from get-game-config. */
    private void prepareBilling() {
        try {
            MasterKey masterKey = new MasterKey.Builder(getApplicationContext())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            SharedPreferences prefs = EncryptedSharedPreferences.create(getApplicationContext(), "amnyar_secure_prefs", masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            int userId = prefs.getInt("user_id", -1);
            String token = prefs.getString("auth_token", null);
            // Without stored credentials this returns early and leaves pendingTransactions as it
            // was, null on first run, so billMinute then does nothing.
            if (userId == -1 || token == null) return;
            // A new manager on each call, replacing the previous one.
            pendingTransactions = new PendingTransactionManager(this, String.valueOf(userId), token);

            HttpURLConnection conn = (HttpURLConnection) new URL("https://portal.example/wp-json/app/v1/get-game-config").openConnection();
            conn.setRequestProperty("X-User-ID", String.valueOf(userId));
            conn.setRequestProperty("X-Auth-Token", token);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try (Scanner s = new Scanner(conn.getInputStream(), "UTF-8")) {
                // The \A delimiter makes the whole body one token, which is read as a single JSON
                // object. The config changes only when success is true.
                JSONObject response = new JSONObject(s.useDelimiter("\\A").next());
                if (response.optBoolean("success")) AppConfig.getInstance().updateFromJSON(response.optJSONObject("data"));
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            // Any failure, including an HTTP error status surfacing from getInputStream, is only
            // logged; a manager created earlier in this call stays in use.
            Log.e("ComputerManagerService", "Billing set-up: " + e);
        }
    }

    /** On the billing thread: one minute's cost (none on a special user's own server) and coins. */
    private void billMinute(boolean isSpecialUser) {
        // No manager yet means no credentials were found, and the minute is dropped.
        if (pendingTransactions == null) return;
        AppConfig config = AppConfig.getInstance();
        // For example, a special user with cost 5 and coins 1 queues only ADD_COIN, while any
        // other user queues both.
        if (!isSpecialUser && config.getCostPerMinute() > 0) {
            pendingTransactions.addTransaction(PendingTransactionManager.TransactionType.DEDUCT_COST);
        }
        if (config.getCoinsPerMinute() > 0) {
            pendingTransactions.addTransaction(PendingTransactionManager.TransactionType.ADD_COIN);
        }
        pendingTransactions.retryPendingTransactions();
    }
}
