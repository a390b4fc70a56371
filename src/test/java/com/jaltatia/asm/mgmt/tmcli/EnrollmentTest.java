package com.jaltatia.asm.mgmt.tmcli;

import static com.jaltatia.asm.mgmt.tmcli.Launcher.HOME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EnrollmentTest {

    @Test
    void updateEnrollsEachIdCertAndWritesTheCrdFiles() throws Exception {
        // enrolledHome has already asserted exit code 0, so this line only checks the counts that
        // update reports.
        Launcher.Result result = Launcher.enrolledHome();
        assertTrue(result.out.contains("Enrolled 3 ID certificates and updated 5 signer stores."));
        X509Certificate ca = Launcher.ca();
        // Each row holds the keystore file stem, the key alias and the expected subject CN. The
        // spirit certificate uses the -sm100 host.
        String[][] keys = {{"tmservice", "tmservicealias", "asm.example.com"},
            {"mgmt", "mgmt", "asm.example.com"}, {"spirit", "spiritalias", "asm-sm100.example.com"}};
        for (String[] key : keys) {
            KeyStore store = Launcher.store("keystore/" + key[0] + ".jks", "JKS");
            assertTrue(store.isKeyEntry(key[1]));
            X509Certificate cert = (X509Certificate) store.getCertificate(key[1]);
            cert.verify(ca.getPublicKey());
            assertEquals("CN=" + key[2], cert.getSubjectX500Principal().getName());
        }
        assertEquals(ca, Launcher.store("truststore/jboss_trust.jks", "JKS").getCertificate("smgrca"));
        // Each CRD file must hold only its own service: TM_SERVICE in tmsvccrd.xml and MGMT in
        // tmcrd.xml.
        assertTrue(Launcher.read("tmsvccrd.xml").contains("<ServiceID>TM_SERVICE<"));
        assertFalse(Launcher.read("tmsvccrd.xml").contains("<ServiceID>MGMT<"));
        assertTrue(Launcher.read("tmcrd.xml").contains("<ServiceID>MGMT<"));
        assertFalse(Launcher.read("tmcrd.xml").contains("<ServiceID>TM_SERVICE<"));
        // Splitting on <IDCert> gives one more piece than there are tags, so equal lengths mean
        // the inventory holds as many IDCert entries as tmcrd.input.
        assertEquals(Launcher.read("tmcrd.input").split("<IDCert>").length,
                Launcher.read("TMClientInv.xml").split("<IDCert>").length);

        // A wrong enrollment password must make update exit with 1.
        assertEquals(1, Launcher.run("TMClient", "update", "127.0.0.1", "wrong", "tmcrd.xml",
                "tmcrd.input", "tmsvccrd.xml").code);
    }

    @Test
    void addCertificateAddsToTheNamedSignerStore() throws Exception {
        Launcher.enrolledHome();
        // A start date of -1d with certFile's 30-day validity makes a certificate that is current
        // now.
        assertEquals(0, Launcher.run("TMClient", "addCertificate", "MGMT_TRUST",
                Launcher.certFile("added", "-1d")).code);
        KeyStore store = Launcher.store("truststore/mgmt_trust.jks", "JKS");
        // Two entries: the smgrca entry from enrollment plus the added certificate.
        assertEquals(2, store.size());
        // One name plus 250 more gives 251 DNS names, which makes a large certificate that must
        // still import.
        StringBuilder names = new StringBuilder("san=dns:a.example.com");
        for (int i = 0; i < 250; i++) {
            names.append(",dns:host").append(i).append(".example.com");
        }
        assertEquals(0, Launcher.run("TMClient", "addCertificate", "MGMT_TRUST",
                Launcher.certFile("large", "-1d", "-ext", names.toString())).code);
        assertEquals(3, Launcher.store("truststore/mgmt_trust.jks", "JKS").size());

        // An unknown store name exits with 1 and prints the message below. A PEM path that does
        // not exist exits with 2.
        Launcher.Result unknown = Launcher.run("TMClient", "addCertificate", "NOPE",
                Launcher.certFile("other", "-1d"));
        assertEquals(1, unknown.code);
        assertTrue(unknown.out.contains("Unable to find store matching NOPE"));
        assertEquals(2, Launcher.run("TMClient", "addCertificate", "MGMT_TRUST", "/no/such.pem").code);
    }

    @Test
    void reIssueCertsRenamesTheHostInSystemManagerCerts() throws Exception {
        Launcher.enrolledHome();
        // The self-signed tmservicealias entry is what produces the skip message checked below.
        Launcher.selfSignTmService();
        // The enroll password reaches TMReIssueCerts only through the SCEPPassword environment
        // variable.
        Map<String, String> env = Map.of("SCEPPassword", Launcher.ENROLL_PASSWORD);
        Launcher.Result result = Launcher.run(env, "TMReIssueCerts", "127.0.0.1",
                "asm.example.com", "asm2.example.com");
        assertEquals(0, result.code, result.err);
        assertTrue(result.out.contains("Certificate tmservicealias was not signed by System Manager, skipping."));
        // From the new host asm2.example.com the tool derives asm2-sm100.example.com for the
        // spirit certificate.
        assertTrue(result.out.contains("Using default common name for security module: asm2-sm100.example.com"));
        assertEquals("CN=asm2.example.com", ((X509Certificate) Launcher.store("keystore/mgmt.jks", "JKS")
                .getCertificate("mgmt")).getSubjectX500Principal().getName());
        assertEquals("CN=asm2-sm100.example.com", ((X509Certificate) Launcher
                .store("keystore/spirit.jks", "JKS").getCertificate("spiritalias"))
                .getSubjectX500Principal().getName());

        // An old host that no subject contains makes the tool skip each certificate; this line
        // checks the mgmt case.
        result = Launcher.run(env, "TMReIssueCerts", "127.0.0.1", "other.example.com", "x.example.com");
        assertTrue(result.out.contains("Certificate mgmt's Subject doesn't contain old host name, skipping."));

        // Without truststore/smgrca the tool exits with 3.
        Files.delete(Paths.get(HOME, "truststore/smgrca"));
        assertEquals(3, Launcher.run(env, "TMReIssueCerts", "127.0.0.1", "a", "b").code);
    }
}
