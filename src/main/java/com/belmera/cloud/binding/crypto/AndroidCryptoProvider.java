/*
 * Supplies this client's RSA key and certificate, and offers static helpers to sign, verify,
 * PEM-encode, parse and generate certificates. The getters call load(), which reads two files once
 * and creates both on first use. signData and getPemEncodedClientCertificate go through those
 * getters, so any of them may create the files. A failure to create or read the identity surfaces
 * as IllegalStateException.
 */
package com.belmera.cloud.binding.crypto;

import android.content.Context;
import android.util.Base64;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

/**
 * The client's identity towards streaming hosts: an RSA key pair and a self-signed certificate,
 * made on first use and kept in the app's files directory (client.crt as PEM, client.key as PKCS#8).
 */
public class AndroidCryptoProvider {
    /**
     * Static, so every instance shares it and two providers over the same files cannot both
     * generate and write an identity at the same moment.
     */
    private static final Object LOCK = new Object();

    private final File certFile;
    private final File keyFile;
    /**
     * Null until load() succeeds, and load assigns key before cert. A non-null cert therefore
     * means key is set too.
     */
    private X509Certificate cert;
    private PrivateKey key;

    public AndroidCryptoProvider(Context context) {
        File dir = context.getFilesDir();
        certFile = new File(dir, "client.crt");
        keyFile = new File(dir, "client.key");
    }

    public X509Certificate getClientCertificate() {
        load();
        return cert;
    }

    public PrivateKey getClientPrivateKey() {
        load();
        return key;
    }

    /**
     * Encoding errors become unchecked, like load() failures, so callers see no checked exception.
     */
    public byte[] getPemEncodedClientCertificate() {
        try {
            return toPem(getClientCertificate()).getBytes(StandardCharsets.US_ASCII);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** SHA256withRSA signature of data with the client key. */
    public byte[] signData(byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(getClientPrivateKey());
        s.update(data);
        return s.sign();
    }

    /**
     * Any GeneralSecurityException, such as a key unfit for SHA256withRSA, yields false rather
     * than an error. A false result therefore does not tell a bad signature apart from an unusable
     * certificate.
     */
    public static boolean verifySignature(byte[] data, byte[] signature, X509Certificate cert) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(cert.getPublicKey());
            s.update(data);
            return s.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Base64.DEFAULT wraps lines and ends with a newline, so the END marker lands on its own line
     * and parseCertificate can read the result back.
     */
    public static String toPem(X509Certificate cert) throws GeneralSecurityException {
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT)
                + "-----END CERTIFICATE-----\n";
    }

    /** Reads a PEM or DER certificate. */
    public static X509Certificate parseCertificate(byte[] data) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
    }

    /** A fresh key pair with a self-signed certificate for the given common name. */
    public static KeyStore.PrivateKeyEntry generateIdentity(String commonName) throws GeneralSecurityException {
        // The key is 2048-bit RSA, and the certificate is self-signed, with subject and issuer
        // both CN=commonName.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        X500Name subject = new X500Name("CN=" + commonName);
        long now = System.currentTimeMillis();
        try {
            // Validity starts one day back, so a peer whose clock lags by less than a day still
            // accepts the certificate. It runs 20*365 days ahead, which is 630,720,000,000 ms; the
            // 20L keeps that product in long arithmetic. The serial is a random non-negative
            // number below 2^64.
            X509Certificate c = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                    subject, new BigInteger(64, new SecureRandom()), new Date(now - 86400000L),
                    new Date(now + 20L * 365 * 86400000L), subject, pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            return new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{c});
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            // Signer creation failures are rethrown as GeneralSecurityException, so callers handle
            // one checked type.
            throw new GeneralSecurityException(e);
        }
    }

    private void load() {
        // Unsynchronized fast path: once cert is set, no later call touches the files.
        if (cert != null) return;
        synchronized (LOCK) {
            try {
                // If either file is missing, both are regenerated, so a lone leftover key or
                // certificate is overwritten and the pair always matches.
                if (!certFile.exists() || !keyFile.exists()) {
                    KeyStore.PrivateKeyEntry id = generateIdentity("Belmera Cloud Client");
                    write(keyFile, id.getPrivateKey().getEncoded());
                    write(certFile, toPem((X509Certificate) id.getCertificate()).getBytes(StandardCharsets.US_ASCII));
                }
                // Both values are read back from disk even right after writing, so the fields hold
                // exactly the stored bytes. The key is decoded as PKCS#8 because getEncoded on an
                // RSA private key produces that format.
                key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(read(keyFile)));
                cert = parseCertificate(read(certFile));
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("Client certificate unavailable", e);
            }
        }
    }

    private static void write(File f, byte[] data) throws IOException {
        // Overwrites any existing file in full.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    private static byte[] read(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 4096
            // bytes is appended in order.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
