/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.TMCertificateRequestData;

public class TMCertificateRequestFactory {

    public TMCertificateRequest getCertificateRequestInstance(TMCertificateRequestData data) {
        return new TMCertificateRequest(data);
    }
}
