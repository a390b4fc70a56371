/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.tmclient.service;

import com.jaltatia.mgmt.trust.data.TMClientInventory_Entry;
import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCert;
import com.jaltatia.mgmt.trust.data.TMClientInventory_SignerStore;

import java.io.File;

/**
 * A service's key side (its IDCert) and trust side (its SignerStore); a side it lacks is null.
 */
public class TMServiceQuery {

    private final String tmHome;
    private final TMClientInventory_IDCert idCert;
    private final TMClientInventory_SignerStore signerStore;

    TMServiceQuery(String tmHome, TMClientInventory_IDCert idCert,
            TMClientInventory_SignerStore signerStore) {
        this.tmHome = tmHome;
        this.idCert = idCert;
        this.signerStore = signerStore;
    }

    private String path(TMClientInventory_Entry entry) {
        return entry == null ? null : tmHome + File.separator + entry.getStoreLocation()
                + File.separator + entry.getStoreName();
    }

    public String getKeyStorePath() {
        return path(idCert);
    }

    public String getKeyStorePassword() {
        return idCert == null ? null : idCert.getStorePassword();
    }

    public String getKeyAlias() {
        return idCert == null ? null : idCert.getIDCertAliasName();
    }

    public String getTrustStorePath() {
        return path(signerStore);
    }

    public String getTrustStorePassword() {
        return signerStore == null ? null : signerStore.getStorePassword();
    }

    public String getTrustStoreType() {
        return signerStore == null ? null : signerStore.getStoreType();
    }
}
