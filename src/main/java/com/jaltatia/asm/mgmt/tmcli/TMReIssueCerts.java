/*
 * Reissues identity certificates after a host rename. main checks three arguments (IP address, old
 * host name, new host name) and then calls reIssueCerts. That method reads the CA certificate from
 * truststore/smgrca and gets the identity certificate list through getIdCerts. For each
 * certificate signed by that CA whose subject names the old host, it sends a new certificate
 * request that reuses that certificate's keystore details. The constructor's system property is
 * set before any of this runs.
 */
package com.jaltatia.asm.mgmt.tmcli;

import com.jaltatia.mgmt.trust.data.IDCertData;
import com.jaltatia.mgmt.trust.data.TMCertificateRequestData;
import com.jaltatia.mgmt.trust.tmclient.IDCert;
import com.jaltatia.mgmt.trust.tmclient.IDCertImpl;
import com.jaltatia.mgmt.trust.tmclient.TMCertificateRequestFactory;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class TMReIssueCerts {

    TMCertificateRequestFactory factory = new TMCertificateRequestFactory();
    /**
     * The path is built from TMClient.tmHome when the instance is created, and getSmgrCA only
     * reads it.
     */
    File smgrca = new File(TMClient.tmHome + "/truststore/smgrca");
    TMClient tmClient = new TMClient();

    public TMReIssueCerts() {
        // Sets jaltatia.tm.home.dir to TMClient.tmHome before any trust request from this instance is
        // made.
        System.setProperty("jaltatia.tm.home.dir", TMClient.tmHome);
    }

    /**
     * Parses the one certificate in smgrca with an X509 CertificateFactory. If the file is missing
     * it prints a hint to stderr and throws a bare Exception, which main turns into exit code 3.
     * The stream is closed in finally even when parsing fails.
     */
    private X509Certificate getSmgrCA() throws Exception {
        if (!smgrca.exists()) {
            System.err.println(smgrca.getAbsolutePath() + " doesn't exist!  " + "initTM must have been executed prior to running this command.");
            throw new Exception();
        }
        FileInputStream fis = null;
        X509Certificate cert = null;
        try {
            fis = new FileInputStream(smgrca);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            cert = (X509Certificate) cf.generateCertificate(fis);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }

        return cert;
    }

    /**
     * Asks TMClient for the identity certificate list as XML and has the decoder parse it. It then
     * takes IDCertData objects one at a time until getObjectOfType returns null, copying each into
     * a new IDCertImpl in the order given. A reply with no entries gives an empty list.
     */
    protected List<IDCert> getIdCerts() throws Exception {

        List<IDCert> idCerts = new ArrayList<IDCert>();
        String xmlString = TMClient.getTMServiceRequest().getIDCertList(TMClient.getXMLRequest());
        TMServiceRequestEncoderDecoder decoder = new TMServiceRequestEncoderDecoder();
        decoder.buildObjectList(xmlString);

        while (true) {
            IDCertData idCertData = (IDCertData) decoder.getObjectOfType(IDCertData.class, true);
            if (idCertData == null) {
                break;
            }

            IDCert idCert = new IDCertImpl();
            idCert.setCertData(idCertData.getIDCertBase64Text());
            idCert.setRefName(idCertData.getRefName());
            idCert.setPurpose(idCertData.getIDCertPurpose());
            idCert.setStoreDetails(idCertData.getStoreDetails());
            idCert.setIDCertAlias(idCertData.getIDCertAlias());
            idCerts.add(idCert);
        }
        return idCerts;
    }

    public void reIssueCerts(String ipAddress, String oldHostName, String newHostName) throws Exception {
        String oldShortName;
        String newShortName;
        String newDomain = "";

        // The limit of 2 splits only at the first dot, so "app1.example.com" gives the short name
        // "app1" and the rest "example.com".
        String hostName[] = oldHostName.split("\\.", 2);
        if (hostName.length != 0) {
            oldShortName = hostName[0];
        } else {
            oldShortName = oldHostName;
        }
        // A new name without a dot leaves newDomain empty, so the sm100 common name built below
        // ends in a bare dot, for example "app2-sm100.".
        hostName = newHostName.split("\\.", 2);
        if (hostName.length == 2) {
            newShortName = hostName[0];
            newDomain = hostName[1];
        } else {
            newShortName = newHostName;
        }
        // The CA and the list are loaded before the loop, so a failure in either stops the method
        // before any request is sent.
        X509Certificate smgrCA = getSmgrCA();
        // Read from the environment and passed into every request unchanged, even when it is unset
        // and therefore null.
        String scepPassword = System.getenv("SCEPPassword");
        List<IDCert> idCerts = getIdCerts();
        for (IDCert idCert : idCerts) {
            if (!idCert.getIDCert().isIssuedBy(smgrCA)) {
                System.out.println("Certificate " + idCert.getIDCertAlias() + " was not signed by System Manager, skipping.");
                continue;
            }
            String commonName = newHostName;
            X509Certificate certData = idCert.getIDCert().getX509CertData();
            // The subject is matched by substring. With old "app1.example.com" and new
            // "app2.example.org", a subject holding "app1-sm100.example.com" fails the first test
            // but passes the second, so the common name becomes "app2-sm100.example.org".
            if (!certData.getSubjectDN().toString().contains(oldHostName)) {
                String oldSm100Name = oldShortName + "-sm100";
                if (certData.getSubjectDN().toString().contains(oldSm100Name)) {
                    commonName = newShortName + "-sm100." + newDomain;
                    System.out.println("Using default common name for security module: " + commonName);
                } else {
                    System.out.println("Certificate " + idCert.getIDCertAlias() + "'s Subject doesn't contain old host name, skipping.");
                    continue;
                }
            }
            System.out.println("Updating hostname in " + idCert.getIDCertAlias() + " certificate.");

            // Each request asks ipAddress, on TMClient's EJBCA HTTPS port, for a 2048-bit RSA key
            // under commonName. It targets the keystore path, type, alias and password that the
            // listed certificate came with.
            TMCertificateRequestData reqData = new TMCertificateRequestData(ipAddress, TMClient.getEjbcaHttpsPort(), scepPassword, commonName, 2048, "RSA");
            reqData.setSubjectProfile("INBOUND_OUTBOUND_TLS");
            String keyStorePath = TMClient.tmHome + File.separator + idCert.getStoreDetails().getStoreLocation() + File.separator + idCert.getStoreDetails().getStoreName();
            reqData.setKeyStoreAbsolutePath(keyStorePath);
            reqData.setKeyStoreType(idCert.getStoreDetails().getStoreType());
            reqData.setKeyStoreAlias(idCert.getIDCertAlias());
            reqData.setKeyStorePassword(idCert.getStoreDetails().getStorePassword());

            factory.getCertificateRequestInstance(reqData).processID_TrustedCACertRequest();
        }
    }

    /**
     * Exit codes: 1 when the argument count is not exactly three, 2 when the address cannot be
     * resolved, and 3 for any exception from reIssueCerts.
     */
    public static void main(String[] args) {
        if (args.length != 3) {
            System.err.println("Not enough arguments!");
            System.exit(1);
        }

        String ipAddress = args[0];

        // Verify the IP address is good
        try {
            // getByName also accepts and resolves host names, so this only rejects values that
            // resolve to nothing.
            InetAddress.getByName(ipAddress);
        } catch (UnknownHostException ex) {
            System.err.println("Invalid IP Address");
            System.exit(2);
        }

        String oldHostName = args[1];
        String newHostName = args[2];
        TMReIssueCerts reissue = new TMReIssueCerts();
        try {
            reissue.reIssueCerts(ipAddress, oldHostName, newHostName);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(3);
        }

    }
}
