/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.IDCertData;
import com.jaltatia.mgmt.trust.data.SignerCertData;
import com.jaltatia.mgmt.trust.data.TMCertificateRequestData;
import com.jaltatia.mgmt.trust.data.TMClientInventory;
import com.jaltatia.mgmt.trust.data.TMClientInventory_Entry;
import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCert;
import com.jaltatia.mgmt.trust.data.TMClientInventory_SignerStore;
import com.jaltatia.mgmt.trust.data.TSignerStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Serves the TM service's requests on the TM home (installdir) of the CRD processor's settings.
 */
public class TMServiceRequestImpl implements TMServiceRequest {

    private final TMClientCRDProcessor crdProcessor;

    private TMServiceRequestImpl(TMClientCRDProcessor crdProcessor) {
        this.crdProcessor = crdProcessor;
    }

    public static TMServiceRequest createInstance(TMClientCRDProcessor crdProcessor) {
        return new TMServiceRequestImpl(crdProcessor);
    }

    private String home() {
        return crdProcessor.getProperty("installdir");
    }

    private File storeFile(TMClientInventory_Entry entry) {
        return new File(home(), entry.getStoreLocation() + File.separator + entry.getStoreName());
    }

    private TMClientInventory loadInventory() throws Exception {
        TMClientInventory inventory = new TMClientInventory(home());
        inventory.Load(false);
        return inventory;
    }

    @Override
    public String getTSignerStoreList(String filter) throws TMClientLibException {
        try {
            TMServiceRequestEncoderDecoder encoder = new TMServiceRequestEncoderDecoder();
            for (Object store : loadInventory()
                    .getObjectArrayList(new TMClientInventory_SignerStore())) {
                if (((TMClientInventory_SignerStore) store).getServiceID().contains(filter)) {
                    encoder.encodeObject(new TSignerStore((TMClientInventory_SignerStore) store));
                }
            }
            return encoder.endEncoding();
        } catch (Exception e) {
            throw new TMClientLibException("Unable to list the signer stores", e);
        }
    }

    @Override
    public void addSignerCert(String xml) throws TMClientLibException {
        TMServiceRequestEncoderDecoder decoder = new TMServiceRequestEncoderDecoder();
        decoder.buildObjectList(xml);
        TSignerStore store = (TSignerStore) decoder.getObjectOfType(TSignerStore.class, true);
        SignerCertData certData = (SignerCertData) decoder.getObjectOfType(SignerCertData.class,
                true);
        try {
            String base64 = certData.getCertBase64Text()
                    .replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
            File file = storeFile(store);
            char[] password = store.getStorePassword().toCharArray();
            KeyStore keyStore = TMCertificateRequest.loadStore(file, store.getStoreType(), password);
            keyStore.setCertificateEntry(certData.getCAFingerPrint(), cert);
            TMCertificateRequest.saveStore(keyStore, file, password);
        } catch (Exception e) {
            throw new TMClientLibException("Unable to add the certificate to " + store.getRefName(), e);
        }
    }

    @Override
    public String getIDCertList(String xml) throws TMClientLibException {
        try {
            TMServiceRequestEncoderDecoder encoder = new TMServiceRequestEncoderDecoder();
            for (Object object : loadInventory().getObjectArrayList(new TMClientInventory_IDCert())) {
                TMClientInventory_IDCert entry = (TMClientInventory_IDCert) object;
                KeyStore keyStore = TMCertificateRequest.loadStore(storeFile(entry),
                        entry.getStoreType(), entry.getStorePassword().toCharArray());
                IDCertData data = new IDCertData();
                data.setIDCertBase64Text(Base64.getEncoder().encodeToString(
                        keyStore.getCertificate(entry.getIDCertAliasName()).getEncoded()));
                data.setRefName(entry.getRefName());
                data.setIDCertAlias(entry.getIDCertAliasName());
                data.setStoreDetails(entry);
                encoder.encodeObject(data);
            }
            return encoder.endEncoding();
        } catch (Exception e) {
            throw new TMClientLibException("Unable to list the ID certificates", e);
        }
    }

    /**
     * Enrolls the ID certs of tmcrdinput, adds the CA certificate to its signer stores and writes
     * tmcrd, tmsvccrd (the TM_SERVICE entries) and the inventory.
     */
    @Override
    public String update(String xml) throws TMClientLibException {
        try {
            TMClientInventory input = new TMClientInventory(
                    new File(crdProcessor.getProperty("tmcrdinput")));
            input.Load(false);
            X509Certificate caCert = null;
            int enrolled = 0;
            for (Object object : input.getObjectArrayList(new TMClientInventory_IDCert())) {
                TMClientInventory_IDCert entry = (TMClientInventory_IDCert) object;
                TMCertificateRequestData data = new TMCertificateRequestData(
                        crdProcessor.getProperty("scepurl"), crdProcessor.getProperty("scepport"),
                        crdProcessor.getProperty("sceppassword"), entry.getCommonName(), 2048, "RSA");
                data.setKeyStoreAbsolutePath(storeFile(entry).getPath());
                data.setKeyStoreType(entry.getStoreType());
                data.setKeyStoreAlias(entry.getIDCertAliasName());
                data.setKeyStorePassword(entry.getStorePassword());
                X509Certificate[] chain = new TMCertificateRequest(data)
                        .processID_TrustedCACertRequest();
                caCert = chain[chain.length - 1];
                enrolled++;
            }
            int stores = 0;
            for (Object object : input.getObjectArrayList(new TMClientInventory_SignerStore())) {
                if (caCert == null) {
                    break;
                }
                TMClientInventory_SignerStore entry = (TMClientInventory_SignerStore) object;
                char[] password = entry.getStorePassword().toCharArray();
                KeyStore keyStore = TMCertificateRequest.loadStore(storeFile(entry),
                        entry.getStoreType(), password);
                keyStore.setCertificateEntry("smgrca", caCert);
                TMCertificateRequest.saveStore(keyStore, storeFile(entry), password);
                stores++;
            }

            TMClientInventory tmcrd = new TMClientInventory(new File(crdProcessor.getProperty("tmcrd")));
            TMClientInventory tmsvccrd = new TMClientInventory(
                    new File(crdProcessor.getProperty("tmsvccrd")));
            TMClientInventory inventory = new TMClientInventory(home());
            for (Object object : input.getEntries()) {
                boolean service = "TM_SERVICE".equals(((TMClientInventory_Entry) object).getServiceID());
                (service ? tmsvccrd : tmcrd).getEntries().add(object);
                inventory.getEntries().add(object);
            }
            tmcrd.Save();
            tmsvccrd.Save();
            inventory.Save();
            return "Enrolled " + enrolled + " ID certificates and updated " + stores
                    + " signer stores.";
        } catch (Exception e) {
            throw new TMClientLibException("Update failed", e);
        }
    }
}
