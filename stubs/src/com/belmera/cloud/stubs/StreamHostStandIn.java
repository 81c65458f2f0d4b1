// Stand-in for the game PC the app streams from: its HTTP/HTTPS control interface, unattended pairing, apps and stream port.
package com.belmera.cloud.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The streaming host: HTTP on streamhost.http.port (47989) and client-certificate HTTPS on
 * streamhost.https.port (47984) at streamhost.address (127.0.0.1), and the stream port
 * streamhost.stream.port (47999), which tells a connecting client "APP id" while that app runs
 * (and closes when it is quit) or "NONE". It pairs without anyone at the host: the PIN is the one
 * the client sends when pairing starts, unless a test types another with {@link #pinTypedAtHost}.
 */
public final class StreamHostStandIn {
    /** id, title, HDR; titles as the backend's catalogue names its games. */
    static final Object[][] APPS = {
            {1, "Desktop", false},
            {2, "Cyberpunk 2077.exe", true},
            {3, "Forza Horizon 5", true},
            {4, "Red Dead Redemption 2", false},
            {5, "EA SPORTS FC 24", false},
            {6, "Counter-Strike 2", false},
            {7, "Resident Evil 4", true},
            {8, "Hogwarts Legacy", false},
            {9, "Microsoft Flight Simulator 2024", true},
            {10, "Shadow of the Tomb Raider", true},
            {11, "Cyberpunk 2077 Phantom Liberty", true},
    };
    public static final String MAC = "02:42:ac:11:00:02";
    public static final String HOSTNAME = "StreamHost";
    private static final String RUNNING_KEY = "streamhost.standin.running";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static StreamHostStandIn instance;

    private final String uuid = UUID.randomUUID().toString();
    private final PrivateKey hostKey;
    private final X509Certificate hostCert;
    private final Runnable stopper = this::close;
    private HttpServer http;
    private HttpsServer https;
    private ServerSocket streamSocket;
    private ExecutorService pool;

    private final Map<String, X509Certificate> paired = new HashMap<>();
    private Pairing pairing;
    private String pinAtHost;
    private int currentGame;
    private final List<Socket> streams = new ArrayList<>();

    private static class Pairing {
        String uniqueId;
        long startedMs;
        byte[] key;
        X509Certificate clientCert;
        byte[] hostSecret, hostChallenge, clientHash;
    }

    private StreamHostStandIn() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair kp = gen.generateKeyPair();
        X500Name name = new X500Name("CN=" + HOSTNAME);
        long now = System.currentTimeMillis();
        hostCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 3650L * 86400000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        hostKey = kp.getPrivate();
    }

    /** Starts the host unless this class loader's host already runs; a host of another loader is stopped first. */
    public static synchronized void start() {
        try {
            if (instance == null) instance = new StreamHostStandIn();
            Object running = System.getProperties().get(RUNNING_KEY);
            if (running == instance.stopper) return;
            if (running instanceof Runnable) ((Runnable) running).run();
            instance.open();
            System.getProperties().put(RUNNING_KEY, instance.stopper);
        } catch (Exception e) {
            throw new IllegalStateException("Stream host stand-in failed to start", e);
        }
    }

    /** The host goes away (pairings and the running app survive, as on a real PC switched off). */
    public static synchronized void stop() {
        if (instance != null && System.getProperties().get(RUNNING_KEY) == instance.stopper) instance.close();
    }

    /** Forgets pairings, any pairing under way, the PIN typed at the host and the running app. */
    public static synchronized void reset() {
        if (instance == null) return;
        synchronized (instance) {
            instance.paired.clear();
            instance.pairing = null;
            instance.pinAtHost = null;
            instance.quit();
        }
    }

    public static synchronized boolean isPaired(String uniqueId) {
        return instance != null && instance.paired.containsKey(uniqueId);
    }

    /** The id of the app running, 0 for none. */
    public static synchronized int runningGame() {
        return instance != null ? instance.currentGame : 0;
    }

    /** Makes the host use this PIN instead of the client's, as a person typing a wrong one would. */
    public static synchronized void pinTypedAtHost(String pin) {
        instance.pinAtHost = pin;
    }

    public static X509Certificate certificate() {
        return instance.hostCert;
    }

    private void open() throws Exception {
        InetAddress addr = InetAddress.getByName(System.getProperty("streamhost.address", "127.0.0.1"));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "streamhost");
            t.setDaemon(true);
            return t;
        });
        try {
            http = HttpServer.create(new InetSocketAddress(addr, Integer.getInteger("streamhost.http.port", 47989)), 16);
            http.createContext("/", ex -> handle(ex, false));
            http.setExecutor(pool);
            https = HttpsServer.create(new InetSocketAddress(addr, Integer.getInteger("streamhost.https.port", 47984)), 16);
            final SSLContext tls = serverTls();
            https.setHttpsConfigurator(new HttpsConfigurator(tls) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters p = tls.getDefaultSSLParameters();
                    p.setNeedClientAuth(true);
                    params.setSSLParameters(p);
                }
            });
            https.createContext("/", ex -> handle(ex, true));
            https.setExecutor(pool);
            streamSocket = new ServerSocket();
            streamSocket.setReuseAddress(true);
            streamSocket.bind(new InetSocketAddress(addr, Integer.getInteger("streamhost.stream.port", 47999)));
        } catch (Exception e) {
            close();
            throw e;
        }
        http.start();
        https.start();
        pool.execute(this::acceptStreams);
    }

    private void close() {
        System.getProperties().remove(RUNNING_KEY, stopper);
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        try {
            if (streamSocket != null) streamSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Socket s : streams) closeQuietly(s);
            streams.clear();
        }
        pool.shutdownNow();
        try {
            // the port is free only once the thread blocked in accept() has left it
            pool.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        http = null;
        https = null;
        streamSocket = null;
    }

    private SSLContext serverTls() throws Exception {
        X509ExtendedKeyManager km = new X509ExtendedKeyManager() {
            public String[] getClientAliases(String t, Principal[] i) { return null; }
            public String chooseClientAlias(String[] t, Principal[] i, Socket s) { return null; }
            public String[] getServerAliases(String t, Principal[] i) { return new String[]{"host"}; }
            public String chooseServerAlias(String t, Principal[] i, Socket s) { return "host"; }
            public String chooseEngineServerAlias(String t, Principal[] i, SSLEngine e) { return "host"; }
            public X509Certificate[] getCertificateChain(String a) { return new X509Certificate[]{hostCert}; }
            public PrivateKey getPrivateKey(String a) { return hostKey; }
        };
        // Any client certificate completes the handshake; each request is then checked against the paired ones
        X509TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        // The default provider: under Robolectric that is Conscrypt, as on the app's side
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(new KeyManager[]{km}, new TrustManager[]{tm}, RANDOM);
        return ctx;
    }

    private void handle(HttpExchange ex, boolean secure) throws IOException {
        try {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
            String uid = q.get("uniqueid");
            String cmd = ex.getRequestURI().getPath().substring(1);
            byte[] body;
            String type = "application/xml";
            synchronized (this) {
                X509Certificate peer = secure ? (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0] : null;
                if (uid == null) {
                    body = xml(400, "Missing uniqueid", "");
                } else if (secure && !paired.containsValue(peer)) {
                    body = xml(401, "The client is not authorized. Certificate verification failed.", "");
                } else if ("appasset".equals(cmd) && secure) {
                    body = boxArt(parse(q.get("appid")));
                    if (body == null) {
                        ex.sendResponseHeaders(404, -1);
                        return;
                    }
                    type = "image/png";
                } else {
                    body = answer(cmd, q, uid, secure);
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private byte[] answer(String cmd, Map<String, String> q, String uid, boolean secure) throws Exception {
        switch (cmd) {
            case "serverinfo":
                return xml(200, "OK", "<hostname>" + HOSTNAME + "</hostname><uniqueid>" + uuid + "</uniqueid>"
                        + "<HttpsPort>" + https.getAddress().getPort() + "</HttpsPort><ExternalPort>" + http.getAddress().getPort() + "</ExternalPort>"
                        + "<mac>" + MAC + "</mac><state>" + (currentGame != 0 ? "SERVER_BUSY" : "SERVER_FREE") + "</state>"
                        + "<currentgame>" + currentGame + "</currentgame><PairStatus>" + (paired.containsKey(uid) ? 1 : 0) + "</PairStatus>");
            case "pair":
                return pair(q, uid, secure);
            case "unpair":
                paired.remove(uid);
                if (pairing != null && pairing.uniqueId.equals(uid)) pairing = null;
                return xml(200, "OK", "");
        }
        if (!secure) return xml(404, "Over HTTPS only", "");
        switch (cmd) {
            case "applist":
                StringBuilder sb = new StringBuilder();
                for (Object[] app : APPS) {
                    sb.append("<App><IsHdrSupported>").append((Boolean) app[2] ? 1 : 0).append("</IsHdrSupported><AppTitle>")
                            .append(app[1]).append("</AppTitle><ID>").append(app[0]).append("</ID></App>");
                }
                return xml(200, "OK", sb.toString());
            case "launch":
                int id = parse(q.get("appid"));
                if (currentGame != 0) return xml(400, "An app is already running", "<gamesession>0</gamesession>");
                if (title(id) == null) return xml(404, "No such app", "<gamesession>0</gamesession>");
                currentGame = id;
                return xml(200, "OK", "<gamesession>1</gamesession>");
            case "resume":
                return xml(200, "OK", "<resume>" + (currentGame != 0 ? 1 : 0) + "</resume>");
            case "cancel":
                quit();
                return xml(200, "OK", "<cancel>1</cancel>");
            default:
                return xml(404, "Unknown command", "");
        }
    }

    private byte[] pair(Map<String, String> q, String uid, boolean secure) throws Exception {
        String phase = String.valueOf(q.get("phase"));
        if ("getservercert".equals(phase)) {
            if (pairing != null && !pairing.uniqueId.equals(uid) && System.currentTimeMillis() - pairing.startedMs < 60000) {
                return xml(200, "OK", "<paired>0</paired>");
            }
            String pin = pinAtHost != null ? pinAtHost : q.get("pin");
            if (pin == null || q.get("salt") == null || q.get("clientcert") == null) return xml(400, "Missing pairing data", "");
            Pairing p = new Pairing();
            p.uniqueId = uid;
            p.startedMs = System.currentTimeMillis();
            p.key = Arrays.copyOf(sha256(unhex(q.get("salt")), pin.getBytes(StandardCharsets.UTF_8)), 16);
            p.clientCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(unhex(q.get("clientcert"))));
            pairing = p;
            String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(hostCert.getEncoded()) + "\n-----END CERTIFICATE-----\n";
            return xml(200, "OK", "<paired>1</paired><plaincert>" + hex(pem.getBytes(StandardCharsets.US_ASCII)) + "</plaincert>");
        }
        if ("pairchallenge".equals(phase)) return xml(200, "OK", "<paired>" + (secure ? 1 : 0) + "</paired>");
        Pairing p = pairing;
        if (p == null || !p.uniqueId.equals(uid)) return xml(200, "OK", "<paired>0</paired>");
        switch (phase) {
            case "clientchallenge":
                byte[] challenge = aes(p.key, Cipher.DECRYPT_MODE, unhex(q.get("clientchallenge")));
                p.hostSecret = random(16);
                p.hostChallenge = random(16);
                byte[] hash = sha256(challenge, hostCert.getSignature(), p.hostSecret);
                byte[] resp = Arrays.copyOf(hash, 48);
                System.arraycopy(p.hostChallenge, 0, resp, 32, 16);
                return xml(200, "OK", "<paired>1</paired><challengeresponse>" + hex(aes(p.key, Cipher.ENCRYPT_MODE, resp)) + "</challengeresponse>");
            case "serverchallengeresp":
                p.clientHash = aes(p.key, Cipher.DECRYPT_MODE, unhex(q.get("serverchallengeresp")));
                Signature s = Signature.getInstance("SHA256withRSA");
                s.initSign(hostKey);
                s.update(p.hostSecret);
                byte[] sig = s.sign();
                byte[] secret = Arrays.copyOf(p.hostSecret, 16 + sig.length);
                System.arraycopy(sig, 0, secret, 16, sig.length);
                return xml(200, "OK", "<paired>1</paired><pairingsecret>" + hex(secret) + "</pairingsecret>");
            case "clientpairingsecret":
                byte[] data = unhex(q.get("clientpairingsecret"));
                byte[] clientSecret = Arrays.copyOf(data, 16);
                Signature v = Signature.getInstance("SHA256withRSA");
                v.initVerify(p.clientCert.getPublicKey());
                v.update(clientSecret);
                boolean ok = p.clientHash != null && v.verify(Arrays.copyOfRange(data, 16, data.length))
                        && MessageDigest.isEqual(p.clientHash, sha256(p.hostChallenge, p.clientCert.getSignature(), clientSecret));
                pairing = null;
                if (ok) paired.put(uid, p.clientCert);
                return xml(200, "OK", "<paired>" + (ok ? 1 : 0) + "</paired>");
            default:
                return xml(400, "Unknown phase", "");
        }
    }

    private void quit() {
        currentGame = 0;
        for (Socket s : streams) closeQuietly(s);
        streams.clear();
    }

    private void acceptStreams() {
        ServerSocket server = streamSocket;
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                synchronized (this) {
                    s.getOutputStream().write((currentGame != 0 ? "APP " + currentGame : "NONE").concat("\n").getBytes(StandardCharsets.US_ASCII));
                    if (currentGame != 0) streams.add(s);
                    else s.close();
                }
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    private static String title(int id) {
        for (Object[] app : APPS) if ((Integer) app[0] == id) return (String) app[1];
        return null;
    }

    private static byte[] boxArt(int id) throws IOException {
        if (title(id) == null) return null;
        BufferedImage img = new BufferedImage(32, 45, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor(id / 7f, 0.6f, 0.8f);
        for (int x = 0; x < 32; x++) for (int y = 0; y < 45; y++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] xml(int status, String message, String inner) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><root status_code=\"" + status + "\" status_message=\"" + message + "\">"
                + inner + "</root>").getBytes(StandardCharsets.UTF_8);
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static byte[] sha256(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (byte[] p : parts) md.update(p);
        return md.digest();
    }

    private static byte[] aes(byte[] key, int mode, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"));
        return c.doFinal(data);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
