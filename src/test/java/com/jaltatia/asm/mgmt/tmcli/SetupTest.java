/*
 * Checks that TMSetup puts one random 32-character password into the CRD input, keeps it on
 * reruns, and prefers the password from an inventory in the upgrade tree. Also checks that
 * TMConfigureWAS writes the store password into its script only when an inventory exists under the
 * /opt/Jaltatia configuration path, and that it rejects bad arguments.
 */
package com.jaltatia.asm.mgmt.tmcli;

import static com.jaltatia.asm.mgmt.tmcli.Launcher.HOME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SetupTest {

    private static final Path INPUT = Paths.get(HOME, "tmcrd.input");

    @Test
    void setupChoosesTheTrustPassword() throws Exception {
        Launcher.enrolledHome();
        String password = Launcher.password("TMClientInv.xml");
        assertTrue(password.matches("[A-Za-z0-9]{32}"), password);
        // A split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches, here 8.
        assertEquals(8, Launcher.read("tmcrd.input").split(password, -1).length - 1);

        // After the input is changed, a rerun writes the inventory's password back, so TMSetup
        // reads it from there.
        Files.writeString(INPUT, Files.readString(INPUT).replace(password, "other"));
        assertEquals(0, Launcher.run("TMSetup").code);
        assertEquals(password, Launcher.password("tmcrd.input"));

        Path upgrade = Paths.get("/opt/Jaltatia/upgrade/" + HOME + "/TMClientInv.xml");
        Files.createDirectories(upgrade.getParent());
        // An inventory in the upgrade tree wins over the current one.
        Files.writeString(upgrade, Launcher.read("TMClientInv.xml").replace(password, "upgraded"));
        assertEquals(0, Launcher.run("TMSetup").code);
        assertEquals("upgraded", Launcher.password("tmcrd.input"));
        // With SMMGMT in place of TM_SERVICE and the first "upgraded" changed to smmgmt, TMSetup
        // picks smmgmt.
        Files.writeString(upgrade, Files.readString(upgrade).replace(">TM_SERVICE<", ">SMMGMT<")
                .replaceFirst("upgraded", "smmgmt"));
        assertEquals(0, Launcher.run("TMSetup").code);
        assertEquals("smmgmt", Launcher.password("tmcrd.input"));

        Files.writeString(INPUT, "not xml");
        // Input that is not XML is reported on stderr.
        assertTrue(Launcher.run("TMSetup").err.contains("Unable to setup password in CRD files!"));
        Launcher.deleteTree(Paths.get("/opt/Jaltatia"));
    }

    @Test
    void configureWasHandsTheMgmtPasswordToWsadmin() throws Exception {
        Launcher.enrolledHome();
        Path wasHome = Paths.get("/opt/Jaltatia/wildfly-10.1.0.Final/standalone/configuration/tm");
        Path log = Files.createTempFile("wsadmin", ".log");
        Map<String, String> env = Map.of("WSADMIN_LOG", log.toString());
        // Without the inventory under wasHome the tool exits with 1 and the log stays empty.
        assertEquals(1, Launcher.run(env, "TMConfigureWAS", "2", "1").code);
        assertEquals("", Files.readString(log));

        Files.createDirectories(wasHome);
        Files.copy(Paths.get(HOME, "TMClientInv.xml"), wasHome.resolve("TMClientInv.xml"));
        Files.delete(log);
        assertEquals(0, Launcher.run(env, "TMConfigureWAS", "2", "1").code);
        String script = Files.readString(log);
        String password = Launcher.password("TMClientInv.xml");
        // The password must appear twice, each time followed by a space.
        assertEquals(2, script.split("-keyStorePassword " + password + " ", -1).length - 1);
        assertTrue(script.contains("AdminConfig.save()"));
        // createWASFile is private, so reflection calls it. The file it makes must be readable and
        // writable by the owner only.
        Method create = TMConfigureWAS.class.getDeclaredMethod("createWASFile");
        create.setAccessible(true);
        File file = (File) create.invoke(new TMConfigureWAS());
        assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(file.toPath()));
        Files.delete(file.toPath());

        // A retry count that is not an integer is reported on stderr.
        assertTrue(Launcher.run("TMConfigureWAS", "x", "1").err
                .contains("Number of retries need to be a integer."));
        Launcher.deleteTree(Paths.get("/opt/Jaltatia"));
    }
}
