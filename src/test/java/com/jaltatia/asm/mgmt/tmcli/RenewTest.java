/*
 * Runs TMRenewUtil twice through Launcher with the address 127.0.0.1. After
 * Launcher.enrolledHome() and Launcher.selfSignTmService(), it expects exit code 0, a skip for
 * tmservicealias and renewals of mgmt and spiritalias. After Launcher.stopStandIn(), it expects
 * exit code 1 and the failure message.
 */
package com.jaltatia.asm.mgmt.tmcli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RenewTest {

    @Test
    void renewAsksTheTmAgentForEachSystemManagerCert() throws Exception {
        Launcher.enrolledHome();
        Launcher.selfSignTmService();
        Launcher.Result result = Launcher.run("TMRenewUtil", "127.0.0.1");
        // Passing result.err as the assertion message shows the tool's error output when the exit
        // code is not 0.
        assertEquals(0, result.code, result.err);
        assertTrue(result.out.contains("Certificate tmservicealias was not signed by System Manager, skipping."));
        assertTrue(result.out.contains("Certificate mgmt has been renewed."));
        assertTrue(result.out.contains("Certificate spiritalias has been renewed."));

        Launcher.stopStandIn();
        result = Launcher.run("TMRenewUtil", "127.0.0.1");
        assertEquals(1, result.code);
        assertTrue(result.out.contains("Unable to renew certificates at this time."));
    }
}
