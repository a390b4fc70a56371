/*
 * Runs TMClient and BCKeyTool with no arguments and checks that each exits with 1 and prints its
 * usage text: TMClient on stdout, BCKeyTool on stderr.
 */
package com.jaltatia.asm.mgmt.tmcli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LauncherTest {

    @Test
    void toolsWithoutArgumentsPrintTheirUsage() throws Exception {
        Launcher.Result client = Launcher.run("TMClient");
        assertEquals(1, client.code);
        assertTrue(client.out.contains("Incorrect number of arguments"));

        Launcher.Result keyTool = Launcher.run("BCKeyTool");
        assertEquals(1, keyTool.code);
        assertTrue(keyTool.err.contains("-list [-v] [-keystore <keystore>]"));
    }
}
