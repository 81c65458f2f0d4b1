package com.belmera.cloud.nvstream.http;

import com.belmera.cloud.binding.crypto.AndroidCryptoProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Pairs this client with a host using a PIN both sides know. Client and host each prove, by a
 * challenge answered with a hash of their certificate's signature and a secret, encrypted with an
 * AES key derived from a salt and the PIN, that they hold the PIN; then each reveals its secret
 * signed with its own key so the other can check it against the certificate exchanged first.
 */
public class PairingManager {
    public enum PairState { NOT_PAIRED, PAIRED, PIN_WRONG, FAILED, ALREADY_IN_PROGRESS }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final NvHTTP http;
    private final AndroidCryptoProvider crypto;
    private X509Certificate pairedCert;

    PairingManager(NvHTTP http, AndroidCryptoProvider crypto) {
        this.http = http;
        this.crypto = crypto;
    }

    public static String generatePinString() {
        return String.format(Locale.ROOT, "%04d", RANDOM.nextInt(10000));
    }

    /** The host's certificate once pair() returned PAIRED. */
    public X509Certificate getPairedCert() {
        return pairedCert;
    }

    public PairState pair(String serverInfo, String pin) throws IOException, XmlPullParserException {
        try {
            byte[] salt = random(16);
            byte[] aesKey = Arrays.copyOf(sha256(salt, pin.getBytes(StandardCharsets.UTF_8)), 16);
            X509Certificate clientCert = crypto.getClientCertificate();

            // 1. Our salt and certificate (and, as the host pairs unattended, the PIN) for its certificate
            String r = http.pairRequest(false, "phase=getservercert&salt=" + hex(salt)
                    + "&clientcert=" + hex(crypto.getPemEncodedClientCertificate()) + "&pin=" + pin);
            String plainCert = NvHTTP.getXmlString(r, "plaincert");
            if (plainCert == null || plainCert.isEmpty()) {
                return "1".equals(NvHTTP.getXmlString(r, "paired")) ? PairState.FAILED : PairState.ALREADY_IN_PROGRESS;
            }
            X509Certificate hostCert = AndroidCryptoProvider.parseCertificate(unhex(plainCert));

            // 2. Our challenge; the host answers with its hash over it and a challenge of its own
            byte[] challenge = random(16);
            r = http.pairRequest(false, "phase=clientchallenge&clientchallenge=" + hex(aes(aesKey, Cipher.ENCRYPT_MODE, challenge)));
            byte[] answer = aes(aesKey, Cipher.DECRYPT_MODE, unhexField(r, "challengeresponse"));
            if (answer.length != 48) return cancel(PairState.FAILED);
            byte[] hostHash = Arrays.copyOf(answer, 32);
            byte[] hostChallenge = Arrays.copyOfRange(answer, 32, 48);

            // 3. Our hash over the host's challenge; the host reveals its secret, signed
            byte[] clientSecret = random(16);
            byte[] clientHash = sha256(hostChallenge, clientCert.getSignature(), clientSecret);
            r = http.pairRequest(false, "phase=serverchallengeresp&serverchallengeresp=" + hex(aes(aesKey, Cipher.ENCRYPT_MODE, clientHash)));
            byte[] hostSecretAndSig = unhexField(r, "pairingsecret");
            if (hostSecretAndSig.length <= 16) return cancel(PairState.FAILED);
            byte[] hostSecret = Arrays.copyOf(hostSecretAndSig, 16);
            byte[] hostSig = Arrays.copyOfRange(hostSecretAndSig, 16, hostSecretAndSig.length);
            if (!AndroidCryptoProvider.verifySignature(hostSecret, hostSig, hostCert)) return cancel(PairState.FAILED);
            // A host that decrypted our challenge with another PIN answered with a hash we can't match
            if (!MessageDigest.isEqual(hostHash, sha256(challenge, hostCert.getSignature(), hostSecret))) {
                return cancel(PairState.PIN_WRONG);
            }

            // 4. Our secret, signed; the host checks it against our hash and certificate
            byte[] secretAndSig = concat(clientSecret, crypto.signData(clientSecret));
            r = http.pairRequest(false, "phase=clientpairingsecret&clientpairingsecret=" + hex(secretAndSig));
            if (!"1".equals(NvHTTP.getXmlString(r, "paired"))) return cancel(PairState.FAILED);

            // 5. Over HTTPS, each side now trusting only the other's certificate
            http.serverCert = hostCert;
            r = http.pairRequest(true, "phase=pairchallenge");
            if (!"1".equals(NvHTTP.getXmlString(r, "paired"))) return cancel(PairState.FAILED);
            pairedCert = hostCert;
            return PairState.PAIRED;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return cancel(PairState.FAILED);
        }
    }

    private PairState cancel(PairState result) throws IOException {
        http.unpair();
        return result;
    }

    private byte[] unhexField(String xml, String tag) throws IOException {
        String s = NvHTTP.getXmlString(xml, tag);
        if (s == null) throw new IOException("Pairing answer lacks " + tag);
        return unhex(s);
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] sha256(byte[]... parts) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (byte[] p : parts) md.update(p);
        return md.digest();
    }

    static byte[] aes(byte[] key, int mode, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"));
        return c.doFinal(data);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return sb.toString();
    }

    static byte[] unhex(String s) {
        if (s.length() % 2 != 0) throw new IllegalArgumentException("Odd hex length");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
