/*
 * Carries trusted certificates from a previous install into the current truststores during an
 * upgrade. getOldTrustStore finds the old store for a service ID through the TMClientInventory
 * under upgradeDir. Each upgrade method loads the current store for the same service ID through a
 * TMServiceQuery. mergeTruststores adds the aliases that store lacks, and the file is rewritten
 * only when something was added. main upgrades MGMT_JBOSS and then SAL_AGENT, then asks TMClient
 * to remove expiring trusted certificates.
 */
package com.jaltatia.asm.mgmt.tmcli;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.data.TMClientInventory;
import com.jaltatia.mgmt.trust.data.TMClientInventory_SignerStore;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceException;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

public class TMUpgrade {

    private static Logger log = AsmLogger.getLogger(TMUpgrade.class);
    /**
     * Also set as jaltatia.tm.home.dir in the constructor, so service queries resolve the current
     * install while upgradeDir points at the old one.
     */
    private String tmHome = "/opt/jaltatia/tm";
    /**
     * For example, "/opt/Jaltatia/upgrade//opt/jaltatia/tm", because tmHome already begins with a slash.
     */
    private String upgradeDir = "/opt/Jaltatia/upgrade/" + tmHome;

    public TMUpgrade() {
        System.setProperty("jaltatia.tm.home.dir", tmHome);
    }

    /**
     * Takes the first signer store whose service ID contains serviceID as a substring, so
     * "MGMT_JBOSS" also matches any longer ID containing it. The store file at
     * upgradeDir/location/name is loaded with the type and password recorded in the old inventory.
     * A missing inventory, no matching entry or a missing store file all end in
     * FileNotFoundException, which callers treat as nothing to upgrade.
     */
    private KeyStore getOldTrustStore(String serviceID) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
        TMClientInventory tmInventory = new TMClientInventory(upgradeDir);
        // Obligatory exists check
        if (!tmInventory.doesInventoryExist()) {
            throw new FileNotFoundException("Upgrade TMClientInv.xml does not exist");
        }
        tmInventory.Load(false);
        // Now we iterate through the list of stores until we find the one.

        for (Object object : tmInventory.getObjectArrayList(new TMClientInventory_SignerStore())) {
            TMClientInventory_SignerStore invStore = (TMClientInventory_SignerStore) object;

            if (invStore.getServiceID().contains(serviceID)) {
                KeyStore jks = KeyStore.getInstance(invStore.getStoreType());
                FileInputStream fis = new FileInputStream(new File(upgradeDir
                        + "/" + invStore.getStoreLocation()
                        + "/" + invStore.getStoreName()));
                try {
                    char[] passwd = invStore.getStorePassword().toCharArray();
                    jks.load(fis, passwd);
                } finally {
                    fis.close();
                }
                return jks;
            }
        }
        throw new FileNotFoundException();
    }

    /**
     * Only adds and never overwrites: an alias already in newStore keeps its certificate even if
     * it differs. With old aliases {a, b} and new {b, c}, only a is added, the method returns true
     * and newStore ends as {a, b, c}. getCertificate on a key entry gives its first certificate,
     * so such entries arrive as trusted certificate entries.
     */
    private boolean mergeTruststores(KeyStore oldStore, KeyStore newStore) throws KeyStoreException {
        boolean trustChanged = false;
        for (Enumeration<String> aliases = oldStore.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            if (newStore.containsAlias(alias)) {
                log.info("Truststore already contains alias " + alias);
            } else {
                log.info("Adding " + alias + " cert to new trustsed keystore.");
                newStore.setCertificateEntry(alias, oldStore.getCertificate(alias));
                trustChanged = true;
            }
        }
        return trustChanged;
    }

    /**
     * Returns quietly when there is no old store. Any error while loading or saving the current
     * store propagates to main.
     */
    public void upgradeMgmtCerts() throws KeyStoreException, TMServiceException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore oldKeystore;
        try {
            oldKeystore = getOldTrustStore("MGMT_JBOSS");
        } catch (FileNotFoundException ex) {
            // This was not an Mgmt based install
            log.info("No mgmt jboss truststore to upgrade from, exiting...");
            return;
        }
        TMServiceQueryFactory factory = new TMServiceQueryFactory();
        TMServiceQuery serviceQuery = factory.getTMServiceQuery("MGMT_JBOSS");

        File trustStoreFile = new File(serviceQuery.getTrustStorePath());
        FileInputStream fis = null;
        KeyStore newKeystore;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(trustStoreFile);
            char[] passwd = TMClient.getTSPassword(serviceQuery).toCharArray();
            newKeystore = KeyStore.getInstance(serviceQuery.getTrustStoreType());
            // The current store is opened with the type and truststore password that the service
            // query reports, and the same password is used again on save.
            newKeystore.load(fis, passwd);

            // Do the cert merger
            boolean trustChanged = mergeTruststores(oldKeystore, newKeystore);

            if (trustChanged) {
                // We've made changes let's write them out.
                log.info("Saving merged management truststore");

                // Opening the output truncates the truststore file, so this happens only after the
                // merge has fully succeeded in memory.
                fos = new FileOutputStream(trustStoreFile);
                newKeystore.store(fos, passwd);
            }
        } finally {

            // Both streams are closed whether or not the load, merge or save succeeded.
            if (fos != null) {
                fos.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Same flow as upgradeMgmtCerts for the "WEBSPHERE" service ID. The truststore password is
     * fetched from TMClient once for loading and again for saving.
     */
    public void upgradeWebsphereCerts() throws KeyStoreException, TMServiceException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore oldKeystore;
        try {
            oldKeystore = getOldTrustStore("WEBSPHERE");
        } catch (FileNotFoundException ex) {
            log.info("No WebSphere truststore to upgrade from, exiting...");
            return;
        }
        TMServiceQueryFactory factory = new TMServiceQueryFactory();
        TMServiceQuery serviceQuery = factory.getTMServiceQuery("WEBSPHERE");

        File trustStoreFile = new File(serviceQuery.getTrustStorePath());
        FileInputStream fis = null;
        KeyStore newKeystore;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(trustStoreFile);
            newKeystore = KeyStore.getInstance(serviceQuery.getTrustStoreType());
            newKeystore.load(fis, TMClient.getTSPassword(serviceQuery).toCharArray());

            // Do the cert merger
            boolean trustChanged = mergeTruststores(oldKeystore, newKeystore);

            if (trustChanged) {
                // We've made changes let's write them out.
                log.info("Saving merged WebSphere truststore");

                fos = new FileOutputStream(trustStoreFile);
                newKeystore.store(fos, TMClient.getTSPassword(serviceQuery).toCharArray());
            }
        } finally {

            if (fos != null) {
                fos.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Same flow as upgradeMgmtCerts for the "SAL_AGENT" service ID.
     */
    public void upgradeSpiritCerts() throws KeyStoreException, TMServiceException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore oldKeystore;
        try {
            oldKeystore = getOldTrustStore("SAL_AGENT");
        } catch (FileNotFoundException ex) {
            log.info("No Spirit truststore to upgrade from, exiting...");
            return;
        }
        TMServiceQueryFactory factory = new TMServiceQueryFactory();
        TMServiceQuery serviceQuery = factory.getTMServiceQuery("SAL_AGENT");

        File trustStoreFile = new File(serviceQuery.getTrustStorePath());
        FileInputStream fis = null;
        KeyStore newKeystore;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(trustStoreFile);
            char[] passwd = TMClient.getTSPassword(serviceQuery).toCharArray();
            newKeystore = KeyStore.getInstance(serviceQuery.getTrustStoreType());
            newKeystore.load(fis, passwd);

            // Do the cert merger
            boolean trustChanged = mergeTruststores(oldKeystore, newKeystore);

            if (trustChanged) {
                // We've made changes let's write them out.
                log.info("Saving merged spirit truststore");

                fos = new FileOutputStream(trustStoreFile);
                newKeystore.store(fos, passwd);
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * An exception from either upgrade method ends main before the cleanup runs. A failure in
     * removeExpiringTrustedCerts is only logged as a warning.
     */
    public static void main(String[] args) throws Exception {
        TMUpgrade tmUpgrade = new TMUpgrade();
        log.info("Upgrading Management Certificates");
        tmUpgrade.upgradeMgmtCerts();
        log.info("Upgrading Spririt Certificates");
        tmUpgrade.upgradeSpiritCerts();
        TMClient tmClient = new TMClient();
        try {
            tmClient.removeExpiringTrustedCerts();
        } catch (Exception ex) {
            log.warn("Failed to remove expired certificates.", ex);
        }
    }
}
