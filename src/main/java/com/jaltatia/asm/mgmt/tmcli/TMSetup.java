package com.jaltatia.asm.mgmt.tmcli;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceException;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;
import com.jaltatia.mgmt.trust.util.PasswordGenerator;

import java.io.File;

/**
 * Chooses the trust keystore password (migrated, existing or new) and writes it through
 * configure_crd.py.
 */
public class TMSetup {

    private static Logger log = AsmLogger.getLogger(TMSetup.class);
    /**
     * tmHome is appended to the upgrade root, so "/opt/jaltatia/tm" gives
     * "/opt/Jaltatia/upgrade//opt/jaltatia/tm".
     */
    private static String UPGRADE_PATH = "/opt/Jaltatia/upgrade/" + TMClient.tmHome;
    File upgradeInvFile = new File(UPGRADE_PATH + "/TMClientInv.xml");
    File invFile = new File(TMClient.tmHome + "/TMClientInv.xml");
    private char[] keystorepw = null;
    Runtime runtime = Runtime.getRuntime();

    public TMSetup() {
        System.setProperty("jaltatia.tm.home.dir", TMClient.tmHome);
    }

    /**
     * An inventory under the upgrade path takes priority over a local one in setupTrust.
     */
    private boolean isUpgrade() {
        return upgradeInvFile.exists();
    }

    private char[] getExistingPassword() throws TMServiceException {
        TMServiceQueryFactory factory = new TMServiceQueryFactory();
        TMServiceQuery query = factory.getTMServiceQuery("tm_service");
        return TMClient.getKSPassword(query).toCharArray();
    }

    /**
     * Temporarily points the home property at the upgrade tree so the factory reads the old
     * inventory, and falls back to "smmgmt". If both lookups throw, the property stays on the
     * upgrade path.
     */
    private char[] getUpgradePassword() throws TMServiceException {
        TMServiceQuery query;

        System.setProperty("jaltatia.tm.home.dir", UPGRADE_PATH);
        TMServiceQueryFactory factory = new TMServiceQueryFactory();
        try {
            query = factory.getTMServiceQuery("tm_service");
        } catch (TMServiceException ex) {
            query = factory.getTMServiceQuery("smmgmt");
        }
        char[] password = TMClient.getKSPassword(query).toCharArray();
        // restore the regular TM home directory
        System.setProperty("jaltatia.tm.home.dir", TMClient.tmHome);

        return password;
    }

    public void setupTrust() throws Exception {
        // if upgrade we need to migrate old password from the upgrade path
        if (isUpgrade()) {
            log.info("This is an upgrade");
            keystorepw = getUpgradePassword();
        } else {
            if (invFile.exists()) {
                // we're initialized so we need to use the existing
                // password and avoid upgrade parsing
                log.info("Trust already established");
                keystorepw = getExistingPassword();
            } else {
                // we're setting up trust from scratch so we need to generate our own
                log.info("Initial trust setup");
                // Generates a 32-character password, only when no inventory exists in either
                // place.
                keystorepw = new PasswordGenerator().generatePassword(32).toCharArray();
            }
        }

        // The password travels as a command-line argument.
        String[] cmds = {"/usr/bin/python", "/opt/util/bin/tm/configure_crd.py", "password", "--set", String.valueOf(keystorepw)};
        Process p = runtime.exec(cmds);
        // waitFor must come first, because exitValue throws while the process is still running.
        p.waitFor();
        // A non-zero exit is logged and ends the process with exit code 1.
        if (p.exitValue() != 0) {
            log.error("Unable to setup password in CRD files!");
            System.exit(1);
        }
    }

    public static void main(String[] args) throws Exception {
        TMSetup tmsetup = new TMSetup();
        tmsetup.setupTrust();
    }
}
