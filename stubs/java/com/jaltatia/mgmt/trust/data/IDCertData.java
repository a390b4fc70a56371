/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.data;

/**
 * An identity certificate (base64) with its alias and the inventory entry of its keystore.
 */
public class IDCertData {

    private String idCertBase64Text;
    private String refName;
    private String idCertPurpose;
    private String idCertAlias;
    private TMClientInventory_IDCert storeDetails;

    public String getIDCertBase64Text() {
        return idCertBase64Text;
    }

    public void setIDCertBase64Text(String idCertBase64Text) {
        this.idCertBase64Text = idCertBase64Text;
    }

    public String getRefName() {
        return refName;
    }

    public void setRefName(String refName) {
        this.refName = refName;
    }

    public String getIDCertPurpose() {
        return idCertPurpose;
    }

    public void setIDCertPurpose(String idCertPurpose) {
        this.idCertPurpose = idCertPurpose;
    }

    public String getIDCertAlias() {
        return idCertAlias;
    }

    public void setIDCertAlias(String idCertAlias) {
        this.idCertAlias = idCertAlias;
    }

    public TMClientInventory_IDCert getStoreDetails() {
        return storeDetails;
    }

    public void setStoreDetails(TMClientInventory_IDCert storeDetails) {
        this.storeDetails = storeDetails;
    }
}
