package com.jaltatia.asm.mgmt.tmcli;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceException;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * This class will create a jython script file and run wsadmin.sh to update WebSphere
 */

public class TMConfigureWAS {

    private static Logger log = AsmLogger.getLogger(TMConfigureWAS.class);
    TMServiceQueryFactory queryFactory = new TMServiceQueryFactory();
    /**
     * This tmHome is separate from TMClient.tmHome and is the one published to jaltatia.tm.home.dir.
     */
    private String tmHome = "/opt/Jaltatia/wildfly-10.1.0.Final/standalone/configuration/tm";

    /**
     * Default constructor
     *
     */
    public TMConfigureWAS() throws UnknownHostException {
        System.setProperty("jaltatia.tm.home.dir", tmHome);
    }

    /**
     * Retrieve the MGMT keystore password for the WebSphere keystores
     *
     * @return queryResult Returns CharArray of the Keystore password, empty if the query failed
     */
    private char[] getQueryResult() {
        try {
            // The password comes from the MGMT service query, which TMClient.getKey requests as
            // "mgmt".
            TMServiceQuery query = queryFactory.getTMServiceQuery("MGMT");
            String queryResult = TMClient.getKSPassword(query);
            if (queryResult != null) {
                return queryResult.toCharArray();
            }
        } catch (TMServiceException se) {
            log.error("TM Query failed!", se);
        }
        // An empty password is returned on a failed query or a null result, and createWASFile
        // then writes no script.
        return "".toCharArray();
    }

    /**
     * Create Temporary file to populate with generated queryResult and WebSphere commands
     *
     * @return File Returns temp File created
     * @exception IOException
     */
    private File createWASFile() throws IOException {
        // Write contents to a tmp file
        File tmpFile = Files.createTempFile(Paths.get("/var/tmp/"), ".was", ".sh").toFile();
        // The ".was" prefix makes this a hidden file under /var/tmp, readable by its owner alone.
        // It is removed at JVM exit, including exit through System.exit.
        tmpFile.deleteOnExit();
        log.fine("WebSphere tmpFile = " + tmpFile);
        char[] queryResult = getQueryResult();
        if (queryResult.length == 0) {
            throw new IOException("No MGMT keystore password to configure WebSphere with");
        }

        FileOutputStream out = null;
        PrintWriter writer = null;
        try {
            out = new FileOutputStream(tmpFile);
            writer = new PrintWriter(out);

            // Define variables for Cell and Node configuration
            String cellName = "Node01Cell";
            String nodeName = "Node01";
            String configLocation = "/opt/IBM/WebSphere/AppServer/profiles/AppSrv01/config/cells/"
                    + cellName + "/nodes/" + nodeName;

            // Write to file in the Format required by WebSphere
            writer.println();
            // The same password is written for both the key store and the trust store.
            writer.printf(
                    "AdminTask.modifyKeyStore('[-keyStoreName NodeDefaultKeyStore -scopeName (cell):%s:(node):%s "
                            + "-keyStoreDescription \"Default key store\" "
                            + "-keyStoreLocation %s/key.jks -keyStorePassword %s -keyStoreType JKS -keyStoreInitAtStartup false "
                            + "-keyStoreReadOnly false ]')\n\n",
                    cellName, nodeName, configLocation, String.valueOf(queryResult));
            writer.println();
            writer.printf(
                    "AdminTask.modifyKeyStore('[-keyStoreName NodeDefaultTrustStore -scopeName (cell):%s:(node):%s "
                            + "-keyStoreDescription \"Default trust store\" "
                            + "-keyStoreLocation %s/trust.jks -keyStorePassword %s -keyStoreType JKS -keyStoreInitAtStartup false "
                            + "-keyStoreReadOnly false ]')\n\n",
                    cellName, nodeName, configLocation, String.valueOf(queryResult));
            // Without AdminConfig.save() the wsadmin changes are not kept.
            writer.println("AdminConfig.save()\n");

        } finally {
            if (writer != null) {
                writer.close();
            }
            if (out != null) {
                out.close();
            }
        }

        // Overwrite queryResult Array when no longer needed
        for (int i = 0, length = queryResult.length; i < length; i++) {
            queryResult[i] = 0;
        }

        return tmpFile;
    }

    /**
     * Run wsadmin.sh to update the Keystore and Truststore configuration, retrying on failure
     *
     * @throws IOException
     */
    public void update(int maxTries, int sleepDelay) throws IOException {
        File tmpFile = createWASFile();
        Process p = null;

        try {
            String[] cmds = {
                "/opt/IBM/WebSphere/AppServer/profiles/AppSrv01/bin/wsadmin.sh", "-lang", "jython",
                "-f", tmpFile.getAbsolutePath()
            };

            // When maxTries is 0 or less, wsadmin is never run and the process exits 1.
            for (int i = 0; i < maxTries; i++) {
                // wsadmin output is never read, so it is discarded instead of filling a pipe.
                p = new ProcessBuilder(cmds).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                try {
                    p.waitFor();
                } catch (InterruptedException e) {
                    p.destroy();
                }
                // Only exit code 0 counts as success. The script file is reused unchanged on every
                // try.
                if (p.exitValue() == 0) {
                    log.fine("WebSphere configured successfully");
                    return;
                }
                log.warn("Unable to configure WebSphere.  Trying again in "
                        + sleepDelay
                        + " seconds.");
                log.fine("Exit code for wsadmin failure = " + p.exitValue());

                // sleepDelay is in seconds. For example, 10 gives a 10000 ms pause, which also
                // follows the last failed try before exiting.
                Thread.sleep(sleepDelay * 1000);
            }
            // Exit 1 means every try failed. Exit 2 below means an exception was thrown.
            System.exit(1);
        } catch (Exception e) {
            log.error("Unable to configure WebSphere", e);
            System.exit(2);
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            throw new IllegalArgumentException("Usage: TMConfigureWAS <number of retries> <wait time>");
        }

        // These defaults never take effect: each is either replaced by the parsed argument or an
        // exception is thrown.
        int maxTries = 5;
        int sleepDelay = 10;
        try {
            maxTries = Integer.parseInt(args[0]);
        } catch (NumberFormatException ne) {
            throw new IllegalArgumentException("Number of retries need to be a integer.");
        }

        try {
            sleepDelay = Integer.parseInt(args[1]);
        } catch (NumberFormatException ne) {
            throw new IllegalArgumentException("Wait time need to be a integer.");
        }

        new TMConfigureWAS().update(maxTries, sleepDelay);
        System.exit(0);
    }

}
