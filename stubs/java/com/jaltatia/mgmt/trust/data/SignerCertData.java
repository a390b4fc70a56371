/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.data;

/**
 * A certificate to add to a signer store, as text, and the fingerprint that names it there.
 */
public class SignerCertData {

    private String certBase64Text;
    private String caFingerPrint;

    public String getCertBase64Text() {
        return certBase64Text;
    }

    public void setCertBase64Text(String certBase64Text) {
        this.certBase64Text = certBase64Text;
    }

    public String getCAFingerPrint() {
        return caFingerPrint;
    }

    public void setCAFingerPrint(String caFingerPrint) {
        this.caFingerPrint = caFingerPrint;
    }
}
