/*
 * Builds a URL for each host command, reads the reply whole as UTF-8 text, and checks the root
 * element's status_code before callers pick out fields with getXmlString or parse apps with
 * getAppListByReader. Each HTTPS connection gets a fresh TLS context. Its key manager presents the
 * client certificate and key from crypto, and its trust manager accepts only the certificate held
 * in serverCert. PairingManager sets serverCert during pairing, so HTTPS requests fail while it is
 * null. The https flag is chosen per call: serverinfo falls back to HTTP, while applist, launch,
 * resume, cancel and box art always use HTTPS.
 */
package com.belmera.cloud.nvstream.http;

import android.util.Xml;

import com.belmera.cloud.binding.crypto.AndroidCryptoProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The host's HTTP(S) interface. Every request names this client by its unique id; over HTTPS the
 * client certificate authenticates it and only the paired host certificate is trusted.
 */
public class NvHTTP {
    /**
     * Used when the host's recorded HTTPS port is 0.
     */
    public static final int DEFAULT_HTTPS_PORT = 47984;
    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 20000;

    /** The host's answer carried a status_code other than 200. */
    public static class HostHttpResponseException extends IOException {
        /**
         * Parsed from the root's status_code attribute by verifyResponseStatus.
         */
        private final int errorCode;

        public HostHttpResponseException(int errorCode, String message) {
            super("Host returned " + errorCode + ": " + message);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Its port serves plain HTTP requests only; HTTPS requests use httpsPort.
     */
    public final ComputerDetails.AddressTuple address;
    private final int httpsPort;
    private final String uniqueId;
    private final AndroidCryptoProvider crypto;
    private final PairingManager pairingManager;
    /**
     * Package-private so PairingManager can set it before its HTTPS phase. It is read when each
     * connection is opened, so a change applies from the next request.
     */
    X509Certificate serverCert;

    public NvHTTP(ComputerDetails.AddressTuple address, int httpsPort, String uniqueId, X509Certificate serverCert, AndroidCryptoProvider crypto) {
        this.address = address;
        this.httpsPort = httpsPort != 0 ? httpsPort : DEFAULT_HTTPS_PORT;
        this.uniqueId = uniqueId;
        this.serverCert = serverCert;
        this.crypto = crypto;
        // The manager keeps this instance and sends its pairing phases through pairRequest.
        this.pairingManager = new PairingManager(this, crypto);
    }

    public PairingManager getPairingManager() {
        return pairingManager;
    }

    /**
     * serverinfo over HTTPS when a host certificate is pinned (falling back to HTTP), else HTTP.
     * Every caller passes likelyOnline true; it changes nothing.
     */
    public String getServerInfo(boolean likelyOnline) throws IOException, XmlPullParserException {
        if (serverCert != null) {
            try {
                // Any IOException is caught here, including HostHttpResponseException.
                return verifyResponseStatus(request(true, "serverinfo", null));
            } catch (IOException e) {
                // Unpaired meanwhile, or the host's certificate changed: ask over HTTP instead
            }
        }
        return verifyResponseStatus(request(false, "serverinfo", null));
    }

    public PairingManager.PairState getPairState() throws IOException, XmlPullParserException {
        return getPairState(getServerInfo(true));
    }

    public static PairingManager.PairState getPairState(String serverInfo) throws IOException {
        // Only a PairStatus of exactly "1" counts as paired; an absent, empty or any other value
        // gives NOT_PAIRED.
        return "1".equals(getXmlString(serverInfo, "PairStatus")) ? PairingManager.PairState.PAIRED : PairingManager.PairState.NOT_PAIRED;
    }

    public String getAppListRaw() throws IOException {
        // Always sent over HTTPS, so it fails unless a host certificate is pinned.
        return verifyResponseStatus(request(true, "applist", null));
    }

    /** The apps of an app list that getAppListRaw has already checked. */
    public static List<NvApp> getAppListByReader(Reader r) throws XmlPullParserException, IOException {
        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(r);
        List<NvApp> apps = new LinkedList<>();
        // tag holds the name of the element currently open, and the other three hold the values of
        // the App being read.
        String tag = null, title = null, id = null, hdr = null;
        for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
            if (type == XmlPullParser.START_TAG) {
                tag = xpp.getName();
                // Each new App clears the previous app's values so none carry over.
                if ("App".equals(tag)) title = id = hdr = null;
            } else if (type == XmlPullParser.TEXT && tag != null) {
                if ("AppTitle".equals(tag)) title = xpp.getText().trim();
                else if ("ID".equals(tag)) id = xpp.getText().trim();
                else if ("IsHdrSupported".equals(tag)) hdr = xpp.getText().trim();
            } else if (type == XmlPullParser.END_TAG) {
                // An App is added only when both title and ID were seen; a missing IsHdrSupported
                // means false, and a non-numeric ID makes parseInt throw. For example, an App with
                // AppTitle "Desktop" and ID 5 gives an NvApp with hdrSupported false.
                if ("App".equals(xpp.getName()) && title != null && id != null) {
                    apps.add(new NvApp(title, Integer.parseInt(id), "1".equals(hdr)));
                }
                // Clearing the tag stops whitespace text between elements from overwriting the
                // last field read.
                tag = null;
            }
        }
        return apps;
    }

    /** The app's box art (a PNG) over HTTPS; the caller closes the stream. */
    public InputStream getBoxArt(NvApp app) throws IOException {
        // The status check is skipped here, and the connection is not disconnected; both are left
        // to the stream's user.
        HttpURLConnection c = open(true, "appasset", "appid=" + app.getAppId() + "&AssetType=2&AssetIdx=0");
        return c.getInputStream();
    }

    /** Starts the app on the host; mode is WIDTHxHEIGHTxFPS. */
    public boolean launchApp(int appId, String mode) throws IOException {
        String xml = verifyResponseStatus(request(true, "launch", "appid=" + appId + "&mode=" + mode));
        String session = getXmlString(xml, "gamesession");
        // An absent gamesession, or one equal to "0", means the launch did not start a session.
        return session != null && !"0".equals(session);
    }

    public boolean resumeApp(String mode) throws IOException {
        String xml = verifyResponseStatus(request(true, "resume", "mode=" + mode));
        String resume = getXmlString(xml, "resume");
        return resume != null && !"0".equals(resume);
    }

    public boolean quitApp() throws IOException {
        String xml = verifyResponseStatus(request(true, "cancel", null));
        String cancel = getXmlString(xml, "cancel");
        return cancel != null && !"0".equals(cancel);
    }

    public void unpair() throws IOException {
        // Sent over HTTP with no status check, so it works even without a pinned certificate.
        request(false, "unpair", null);
    }

    /** A pairing phase; the answer's status is checked. */
    String pairRequest(boolean https, String query) throws IOException {
        return verifyResponseStatus(request(https, "pair", query));
    }

    /** The text of the first tagName element ("" when empty, null when absent), e.g. serverinfo's uniqueid or PairStatus. */
    public static String getXmlString(String xml, String tagName) throws IOException {
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(new StringReader(xml));
            String tag = null;
            for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
                if (type == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                    if (tag.equals(tagName) && xpp.isEmptyElementTag()) return "";
                } else if (type == XmlPullParser.TEXT && tagName.equals(tag)) {
                    return xpp.getText().trim();
                } else if (type == XmlPullParser.END_TAG) {
                    if (tagName.equals(xpp.getName())) return "";
                    tag = null;
                }
            }
            return null;
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    /**
     * Only the root element's attributes are read. A missing status_code passes; for example, a
     * root with status_code="401" throws a HostHttpResponseException with errorCode 401.
     */
    private static String verifyResponseStatus(String xml) throws IOException {
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(new StringReader(xml));
            while (xpp.next() != XmlPullParser.START_TAG) { /* to the root element */ }
            String code = xpp.getAttributeValue(null, "status_code");
            if (code != null && !"200".equals(code)) {
                throw new HostHttpResponseException(Integer.parseInt(code), xpp.getAttributeValue(null, "status_message"));
            }
            return xml;
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    private String request(boolean https, String command, String query) throws IOException {
        // An HTTP error status surfaces as an IOException from getInputStream, before any XML is
        // checked.
        HttpURLConnection c = open(https, command, query);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            // Runs on success and on failure, so no connection is left open after a request.
            c.disconnect();
        }
    }

    private HttpURLConnection open(boolean https, String command, String query) throws IOException {
        // IPv6 literals need brackets in a URL, e.g. "fe80::1" becomes "[fe80::1]".
        String host = address.address.contains(":") ? "[" + address.address + "]" : address.address;
        // Every URL carries the client's uniqueid and a fresh random uuid, so no two request URLs
        // are alike; the command's own query follows.
        URL url = new URL((https ? "https://" : "http://") + host + ":" + (https ? httpsPort : address.port) + "/" + command
                + "?uniqueid=" + uniqueId + "&uuid=" + UUID.randomUUID() + (query != null ? "&" + query : ""));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        if (https) {
            HttpsURLConnection hc = (HttpsURLConnection) c;
            // A new factory per connection picks up the current serverCert.
            hc.setSSLSocketFactory(sslSocketFactory());
            // Trust is pinned to the one paired certificate, which names no host
            hc.setHostnameVerifier((hostname, session) -> true);
        }
        c.setConnectTimeout(CONNECT_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        c.setUseCaches(false);
        // Asks the host to close the connection after each reply.
        c.setRequestProperty("Connection", "close");
        return c;
    }

    private SSLSocketFactory sslSocketFactory() throws IOException {
        // Captured once, so this connection keeps the certificate it started with even if
        // serverCert changes.
        final X509Certificate pinned = serverCert;
        X509TrustManager trust = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("No client is trusted");
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Only the leaf certificate chain[0] is compared, by equals, with the pinned one;
                // a null pin rejects every host.
                if (pinned == null || chain == null || chain.length == 0 || !pinned.equals(chain[0])) {
                    throw new CertificateException("Host certificate is not the paired one");
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        // Offers the single alias "client" whatever the key type or issuers, and returns crypto's
        // certificate and key for any alias. The server-side methods return null because this
        // context only acts as a client.
        X509ExtendedKeyManager keys = new X509ExtendedKeyManager() {
            public String[] getClientAliases(String keyType, Principal[] issuers) { return new String[]{"client"}; }
            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) { return "client"; }
            public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) { return "client"; }
            public String[] getServerAliases(String keyType, Principal[] issuers) { return null; }
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) { return null; }
            public X509Certificate[] getCertificateChain(String alias) { return new X509Certificate[]{crypto.getClientCertificate()}; }
            public PrivateKey getPrivateKey(String alias) { return crypto.getClientPrivateKey(); }
        };
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(new KeyManager[]{keys}, new TrustManager[]{trust}, new SecureRandom());
            return ctx.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
