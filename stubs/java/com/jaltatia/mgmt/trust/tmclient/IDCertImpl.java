/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCert;

import java.security.cert.CertificateException;

public class IDCertImpl implements IDCert {

    private String certData;
    private String refName;
    private String purpose;
    private TMClientInventory_IDCert storeDetails;
    private String alias;

    @Override
    public void setCertData(String base64Text) {
        this.certData = base64Text;
    }

    @Override
    public CertData getIDCert() throws CertificateException {
        return new CertData(certData);
    }

    @Override
    public void setRefName(String refName) {
        this.refName = refName;
    }

    @Override
    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    @Override
    public void setStoreDetails(TMClientInventory_IDCert storeDetails) {
        this.storeDetails = storeDetails;
    }

    @Override
    public TMClientInventory_IDCert getStoreDetails() {
        return storeDetails;
    }

    @Override
    public void setIDCertAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getIDCertAlias() {
        return alias;
    }
}
