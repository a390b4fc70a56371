/*
 * Drives the inventory commands of TMClient, and also TMUpgrade and BCKeyTool, against an enrolled
 * TM home. The tests cover listing ID certificates, setting and removing MaxServiceCertCount,
 * pruning expired trusted certificates, converting stores between JKS and BCFKS, writing the
 * encrypted store password, and merging truststores from an upgrade tree. Some tests edit
 * TMClientInv.xml with regex replacements before a command runs, to change a store's type or file.
 * Tests that create /opt/Jaltatia delete it at the end, and enrolledHome clears it too.
 */
package com.jaltatia.asm.mgmt.tmcli;

import static com.jaltatia.asm.mgmt.tmcli.Launcher.HOME;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.asm.trustmgmt.TrustMgmtUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class InventoryTest {

    /**
     * Copies the inventory and three truststores under /opt/Jaltatia/upgrade followed by the
     * absolute HOME path. Paths.get collapses the double slash left by the concatenation.
     */
    private static void copyUpgradeTree() throws Exception {
        Path upgrade = Paths.get("/opt/Jaltatia/upgrade/" + HOME);
        Files.createDirectories(upgrade);
        for (String name : new String[] {"TMClientInv.xml", "truststore/jboss_trust.jks",
            "truststore/spirit_trust.jks", "truststore/websphere_trust.jks"}) {
            // The parent directory is created first because Files.copy fails when truststore/ does
            // not yet exist in the upgrade tree.
            Files.createDirectories(upgrade.resolve(name).getParent());
            Files.copy(Paths.get(HOME, name), upgrade.resolve(name));
        }
    }

    @Test
    void getCertInfoListsTheIdCertsOfTheKeystores() throws Exception {
        Launcher.enrolledHome();
        // short prints one line per ID certificate: the store name in upper case, then the
        // subject.
        Launcher.Result all = Launcher.run("TMClient", "getCertInfo", "short", "all");
        assertEquals("  TMSERVICE: CN=asm.example.com\n  MGMT: CN=asm.example.com\n"
                + "  SPIRIT: CN=asm-sm100.example.com\n", all.out);
        // long adds the Valid From and Valid To lines and keeps only the named store.
        Launcher.Result mgmt = Launcher.run("TMClient", "getCertInfo", "long", "mgmt");
        assertTrue(mgmt.out.startsWith("  MGMT: CN=asm.example.com\n  Valid From: "));
        assertTrue(mgmt.out.contains("  Valid To: "));
        assertFalse(mgmt.out.contains("SPIRIT"));

        Path inventory = Paths.get(HOME, "TMClientInv.xml");
        // Changing the first JKS store type to PEM removes TMSERVICE from the listing. That store
        // is the first inventory entry, and a PEM store is not listed.
        Files.writeString(inventory, Files.readString(inventory)
                .replaceFirst("<StoreType>JKS<", "<StoreType>PEM<"));
        assertFalse(Launcher.run("TMClient", "getCertInfo", "short", "all").out.contains("TMSERVICE"));
    }

    @Test
    void maxServiceCertCountIsSetAndRemoved() throws Exception {
        Launcher.enrolledHome();
        String file = HOME + "/TMClientInv.xml";
        // The JKS stores get MaxServiceCertCount 4. A split into 4 pieces means three entries
        // carry the value.
        assertEquals(0, Launcher.run("TMClient", "updateMultipleIDCerts", file, "4", "JKS").code);
        assertEquals(4, Launcher.read("TMClientInv.xml").split("<MaxServiceCertCount>4<").length);
        // Removing the value from MGMT leaves two entries, so the split gives 3 pieces.
        assertEquals(0, Launcher.run("TMClient", "removeMultipleIDCertsfromInv", file, "MGMT").code);
        assertEquals(3, Launcher.read("TMClientInv.xml").split("<MaxServiceCertCount>").length);
        // A count that is not a number exits with 1.
        assertEquals(1, Launcher.run("TMClient", "updateMultipleIDCerts", file, "four", "JKS").code);
    }

    @Test
    void removeExpiringTrustedCertsKeepsValidAndFutureOnes() throws Exception {
        Launcher.enrolledHome();
        // Launcher.store opens every store with this inventory password, so the PKCS12 copy uses
        // the same password for source and destination.
        String password = Launcher.password("TMClientInv.xml");
        Launcher.keytool("-importkeystore", "-srckeystore", HOME + "/truststore/tmservice_trust.jks",
                "-srcstorepass", password, "-destkeystore", HOME + "/truststore/tmservice_trust.p12",
                "-deststoretype", "PKCS12", "-deststorepass", password);
        Path inventory = Paths.get(HOME, "TMClientInv.xml");
        // Points the tmservice_trust entry at the .p12 file and sets its type to PKCS12. Group 1
        // keeps the text between the file name and StoreType.
        Files.writeString(inventory, Files.readString(inventory).replaceFirst(
                "tmservice_trust.jks<(.*\\s*)<StoreType>JKS", "tmservice_trust.p12<$1<StoreType>PKCS12"));
        // certFile gives each certificate 30 days of validity. -400d therefore expired 370 days
        // ago, +100d is not yet valid, and -1d is current.
        for (String[] cert : new String[][] {{"expired", "-400d"}, {"future", "+100d"},
            {"valid", "-1d"}, {"expired2", "-400d"}}) {
            assertEquals(0, Launcher.run("TMClient", "addCertificate", "TM_SERVICE_TRUST",
                    Launcher.certFile(cert[0], cert[1])).code);
        }
        assertEquals(0, Launcher.run("TMClient", "addCertificate", "SAL_AGENT_TRUST",
                Launcher.certFile("expired", "-400d")).code);

        assertEquals(0, Launcher.run("TMClient", "removeExpiringTrustedCerts").code);
        KeyStore service = Launcher.store("truststore/tmservice_trust.p12", "PKCS12");
        // Four were added and the two expired ones are gone, so a size of 3 means one entry was
        // there before the additions.
        assertEquals(3, service.size());
        for (String alias : Collections.list(service.aliases())) {
            assertFalse(((X509Certificate) service.getCertificate(alias)).getSubjectX500Principal()
                    .getName().startsWith("CN=expired"));
        }
        // The expired certificate sent to SAL_AGENT_TRUST leaves spirit_trust.jks with a single
        // entry after pruning.
        assertEquals(1, Launcher.store("truststore/spirit_trust.jks", "JKS").size());
    }

    @Test
    void keystoresConvertToBcfksAndBack() throws Exception {
        Launcher.enrolledHome();
        // An empty was_keystore.jks must be skipped, so no .bcfks file appears for it.
        Files.createFile(Paths.get(HOME, "keystore/was_keystore.jks"));
        // copy.JKS checks that an upper-case extension is converted too, while the source stays a
        // readable JKS.
        Files.copy(Paths.get(HOME, "keystore/mgmt.jks"), Paths.get(HOME, "keystore/copy.JKS"));
        assertEquals(0, Launcher.run("TMClient", "convertKeystoresToBCFKS").code);
        assertTrue(Launcher.store("keystore/copy.JKS", "JKS").isKeyEntry("mgmt"));
        assertTrue(Files.exists(Paths.get(HOME, "keystore/copy.bcfks")));
        assertFalse(Files.exists(Paths.get(HOME, "keystore/was_keystore.bcfks")));
        Path spirit = Paths.get(HOME, "keystore/spirit.bcfks");
        // The converted file must be owned by user jboss and group susers.
        PosixFileAttributes attributes = Files.readAttributes(spirit, PosixFileAttributes.class);
        assertEquals("jboss", attributes.owner().getName());
        assertEquals("susers", attributes.group().getName());
        // The inventory is rewritten to .bcfks names with no JKS types left, and getCertInfo must
        // still read the converted stores.
        String inventory = Launcher.read("TMClientInv.xml");
        assertTrue(inventory.contains("<StoreName>jboss_trust.bcfks<"));
        assertFalse(inventory.contains("<StoreType>JKS<"));
        assertTrue(Launcher.run("TMClient", "getCertInfo", "short", "all").out
                .contains("  SPIRIT: CN=asm-sm100.example.com"));

        // BCKeyTool -list prints the store type and one line per alias, and -v prints Alias name
        // and Entry type blocks. A missing file prints nothing on stdout and an error on stderr.
        Launcher.Result list = Launcher.run("BCKeyTool", "-list", "-keystore", spirit.toString());
        assertTrue(list.out.contains("Keystore type: BCFKS"));
        assertTrue(list.out.contains("spiritalias, "));
        Launcher.Result verbose = Launcher.run("BCKeyTool", "-list", "-v", "-keystore",
                HOME + "/truststore/mgmt_trust.bcfks");
        assertTrue(verbose.out.contains("Alias name: smgrca\n"));
        assertTrue(verbose.out.contains("Entry type: trustedCertEntry"));
        Launcher.Result missing = Launcher.run("BCKeyTool", "-list", "-keystore", HOME + "/none.bcfks");
        assertEquals("", missing.out);
        assertTrue(missing.err.contains("Unable to open keystore"));

        // Deleting the JKS first shows that convertKeystoreToJKS recreates it from the .bcfks
        // file.
        Files.delete(Paths.get(HOME, "keystore/mgmt.jks"));
        assertEquals(0, Launcher.run("TMClient", "convertKeystoreToJKS", HOME + "/keystore/mgmt.bcfks").code);
        assertTrue(Launcher.store("keystore/mgmt.jks", "JKS").isKeyEntry("mgmt"));
    }

    @Test
    void getKeyWritesTheEncryptedMgmtPassword() throws Exception {
        Launcher.enrolledHome();
        // getKey writes raw encrypted bytes, so the check uses result.bytes rather than the
        // decoded text.
        Launcher.Result result = Launcher.run("TMClient", "getKey");
        assertEquals(0, result.code);
        // TrustMgmtUtil reads its key file from this property's directory, so it must point at
        // HOME before decrypting. Decryption must then give the inventory password in UTF-8.
        System.setProperty("jaltatia.tm.home.dir", HOME);
        assertArrayEquals(Launcher.password("TMClientInv.xml").getBytes(StandardCharsets.UTF_8),
                TrustMgmtUtil.getInstance().crypto(result.bytes, false));
    }

    @Test
    void upgradeMergesTheOldTruststores() throws Exception {
        Launcher.enrolledHome();
        // With no upgrade tree, TMUpgrade still exits with 0 and only warns on stderr.
        Launcher.Result nothing = Launcher.run("TMUpgrade");
        assertEquals(0, nothing.code);
        assertTrue(nothing.err.contains("No mgmt jboss truststore to upgrade from"));

        // These certificates are added before the copy, so the upgrade tree's truststores hold
        // them: two current ones and one expired ("gone").
        Launcher.run("TMClient", "addCertificate", "MGMT_JBOSS_TRUST", Launcher.certFile("old", "-1d"));
        Launcher.run("TMClient", "addCertificate", "SAL_AGENT_TRUST", Launcher.certFile("gone", "-400d"));
        Launcher.run("TMClient", "addCertificate", "WEBSPHERE_TRUST", Launcher.certFile("was", "-1d"));
        copyUpgradeTree();
        // The live inventory and three truststores are removed, and update then recreates them as
        // a fresh enrollment.
        Files.delete(Paths.get(HOME, "TMClientInv.xml"));
        Files.delete(Paths.get(HOME, "truststore/jboss_trust.jks"));
        Files.delete(Paths.get(HOME, "truststore/spirit_trust.jks"));
        Files.delete(Paths.get(HOME, "truststore/websphere_trust.jks"));
        assertEquals(0, Launcher.run("TMClient", "update", "127.0.0.1", Launcher.ENROLL_PASSWORD,
                "tmcrd.xml", "tmcrd.input", "tmsvccrd.xml").code);

        assertEquals(0, Launcher.run("TMUpgrade").code);
        // After the merge, jboss_trust holds smgrca and one more entry, and spirit_trust holds one
        // entry.
        KeyStore jboss = Launcher.store("truststore/jboss_trust.jks", "JKS");
        assertEquals(2, jboss.size());
        assertEquals(Launcher.ca(), jboss.getCertificate("smgrca"));
        assertEquals(1, Launcher.store("truststore/spirit_trust.jks", "JKS").size());
        // websphere_trust has one entry until upgradeWebsphereCerts runs, here in the test JVM and
        // not through bin/tmcli, and that call brings it to two.
        assertEquals(1, Launcher.store("truststore/websphere_trust.jks", "JKS").size());
        new TMUpgrade().upgradeWebsphereCerts();
        assertEquals(2, Launcher.store("truststore/websphere_trust.jks", "JKS").size());
        Launcher.deleteTree(Paths.get("/opt/Jaltatia"));
    }
}
