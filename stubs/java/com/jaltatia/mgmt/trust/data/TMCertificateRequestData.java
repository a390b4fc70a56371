/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.data;

/**
 * What an enrollment asks for: the CA's address, the challenge password, the common name and key,
 * and the keystore entry that receives the new key and certificate.
 */
public class TMCertificateRequestData {

    private final String ipAddress;
    private final String port;
    private final String password;
    private final String commonName;
    private final int keySize;
    private final String keyAlgorithm;
    private String subjectProfile;
    private String keyStoreAbsolutePath;
    private String keyStoreType;
    private String keyStoreAlias;
    private String keyStorePassword;

    public TMCertificateRequestData(String ipAddress, String port, String password,
            String commonName, int keySize, String keyAlgorithm) {
        this.ipAddress = ipAddress;
        this.port = port;
        this.password = password;
        this.commonName = commonName;
        this.keySize = keySize;
        this.keyAlgorithm = keyAlgorithm;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getPort() {
        return port;
    }

    public String getPassword() {
        return password;
    }

    public String getCommonName() {
        return commonName;
    }

    public int getKeySize() {
        return keySize;
    }

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public void setSubjectProfile(String subjectProfile) {
        this.subjectProfile = subjectProfile;
    }

    public String getKeyStoreAbsolutePath() {
        return keyStoreAbsolutePath;
    }

    public void setKeyStoreAbsolutePath(String keyStoreAbsolutePath) {
        this.keyStoreAbsolutePath = keyStoreAbsolutePath;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public String getKeyStoreAlias() {
        return keyStoreAlias;
    }

    public void setKeyStoreAlias(String keyStoreAlias) {
        this.keyStoreAlias = keyStoreAlias;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }
}
