/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.data;

/**
 * An IDCert element of the inventory: the keystore and alias of a service's identity certificate.
 */
public class TMClientInventory_IDCert extends TMClientInventory_Entry {

    public String getIDCertAliasName() {
        return get("IDCertAliasName");
    }

    public void setIDCertAliasName(String value) {
        set("IDCertAliasName", value);
    }

    public String getCommonName() {
        return get("CommonName");
    }

    public void setCommonName(String value) {
        set("CommonName", value);
    }

    public String getMaxServiceCertCount() {
        return get("MaxServiceCertCount");
    }

    public void setMaxServiceCertCount(String value) {
        set("MaxServiceCertCount", value);
    }
}
