/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.TMCertificateRequestData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Enrolls an identity certificate: a new key pair, a PKCS#10 request POSTed to the CA's SCEP path,
 * and the key with the returned chain written into the keystore.
 */
public class TMCertificateRequest {

    static final String SCEP_PATH = "/ejbca/publicweb/apply/scep/pkiclient.exe";

    private final TMCertificateRequestData data;

    TMCertificateRequest(TMCertificateRequestData data) {
        this.data = data;
    }

    /**
     * @return The new certificate followed by the CA's
     */
    public X509Certificate[] processID_TrustedCACertRequest() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(data.getKeyAlgorithm());
        generator.initialize(data.getKeySize());
        KeyPair pair = generator.generateKeyPair();
        byte[] request = new JcaPKCS10CertificationRequestBuilder(
                new X500Name("CN=" + data.getCommonName()), pair.getPublic())
                .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword,
                        new DERPrintableString(data.getPassword()))
                .build(new JcaContentSignerBuilder("SHA256with" + data.getKeyAlgorithm())
                        .build(pair.getPrivate()))
                .getEncoded();

        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + data.getIpAddress()
                + ":" + data.getPort() + SCEP_PATH).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        X509Certificate[] chain;
        try (InputStream in = connection.getInputStream()) {
            chain = CertificateFactory.getInstance("X.509").generateCertificates(in)
                    .toArray(new X509Certificate[0]);
        }

        File storeFile = new File(data.getKeyStoreAbsolutePath());
        char[] password = data.getKeyStorePassword().toCharArray();
        KeyStore store = loadStore(storeFile, data.getKeyStoreType(), password);
        store.setKeyEntry(data.getKeyStoreAlias(), pair.getPrivate(), password, chain);
        saveStore(store, storeFile, password);
        return chain;
    }

    /**
     * @return The store in the file, or a new empty one when the file does not exist
     */
    static KeyStore loadStore(File file, String type, char[] password)
            throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(type);
        if (!file.exists()) {
            store.load(null, null);
            return store;
        }
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        return store;
    }

    static void saveStore(KeyStore store, File file, char[] password)
            throws IOException, GeneralSecurityException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, password);
        }
    }
}
