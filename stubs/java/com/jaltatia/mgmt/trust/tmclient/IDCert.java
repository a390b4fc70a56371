/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCert;

import java.io.Serializable;
import java.security.cert.CertificateException;

/**
 * An identity certificate of a service; it travels to the TM agent over RMI.
 */
public interface IDCert extends Serializable {

    void setCertData(String base64Text);

    CertData getIDCert() throws CertificateException;

    void setRefName(String refName);

    void setPurpose(String purpose);

    void setStoreDetails(TMClientInventory_IDCert storeDetails);

    TMClientInventory_IDCert getStoreDetails();

    void setIDCertAlias(String alias);

    String getIDCertAlias();
}
