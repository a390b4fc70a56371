/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.tmclient;

/**
 * The TM service's requests; each takes and answers an XMLEncoder document.
 */
public interface TMServiceRequest {

    String getTSignerStoreList(String filter) throws TMClientLibException;

    void addSignerCert(String xml) throws TMClientLibException;

    String getIDCertList(String xml) throws TMClientLibException;

    String update(String xml) throws TMClientLibException;
}
