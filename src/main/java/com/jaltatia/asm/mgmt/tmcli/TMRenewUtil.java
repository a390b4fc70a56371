/*
 * Renews every identity certificate signed by the local CA through a remote TM agent, with main
 * limiting the run to 30 seconds. The constructor sets the TM home and the process-wide
 * javax.net.ssl key and trust store properties from the "mgmt" service query before the task runs.
 * call() reads the CA certificate, decodes the identity certificate list from TMClient, and looks
 * up the agent over JNDI after a JAAS login. It then asks the agent to renew each CA-signed
 * certificate for ipAddress. main turns the outcome into the process exit code.
 */
package com.jaltatia.asm.mgmt.tmcli;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.data.IDCertData;
import com.jaltatia.mgmt.trust.tmagent.TMAgentListener;
import com.jaltatia.mgmt.trust.tmclient.IDCert;
import com.jaltatia.mgmt.trust.tmclient.IDCertImpl;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceException;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;
import com.jaltatia.security.iam.jaas.SimpleCallbackHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class TMRenewUtil implements Callable<Boolean> {

    private static Logger log = AsmLogger.getLogger(TMRenewUtil.class);
    /**
     * Fixed TM home, used both for the system property and for the smgrca path.
     */
    private String tmHome = "/opt/jaltatia/tm";
    private String ipAddress = "";

    public TMRenewUtil(String ipAddress) throws TMServiceException {
        System.setProperty("jaltatia.tm.home.dir", tmHome);
        TMServiceQueryFactory factory = new TMServiceQueryFactory();
        TMServiceQuery query = factory.getTMServiceQuery("mgmt");
        // These are JVM-wide properties, so they must be in place before anything in this process
        // builds the default SSL context.
        System.setProperty("javax.net.ssl.keyStorePassword", TMClient.getKSPassword(query));
        System.setProperty("javax.net.ssl.keyStore", query.getKeyStorePath());
        System.setProperty("javax.net.ssl.trustStore", query.getTrustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", TMClient.getTSPassword(query));
        this.ipAddress = ipAddress;
    }

    /**
     * Builds a JNP naming context for TMClient's agent host on port 1399 and logs in through the
     * JAAS "client-login" entry as "admin". Only after the login does it look up the remote
     * listener bean. Failure at any step throws, and call() reports it as false.
     */
    private TMAgentListener getTMAgent() throws LoginException, NamingException {
        String host = TMClient.getTMAgentHost();
        Hashtable env = new Hashtable();
        env.put("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
        env.put("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
        env.put("java.naming.provider.url", "jnp://" + host + ":1399");
        InitialContext ic = new InitialContext(env);

        SimpleCallbackHandler sch = new SimpleCallbackHandler();
        sch.setUsername("admin");
        LoginContext loginContext = new LoginContext("client-login", sch);
        loginContext.login();
        return (TMAgentListener) ic.lookup("tm-console/TMAgentListenerImpl/remote");
    }

    @Override
    public Boolean call() throws Exception {
        // Only an exception makes this false. A renewCert call that returns false prints a message
        // but still yields true, and so exit code 0.
        boolean renewStatus = true;
        try {
            X509Certificate smgrCA = getSmgrCA();

            List<IDCert> idCerts = new ArrayList<IDCert>();
            String xmlString = TMClient.getTMServiceRequest().getIDCertList(TMClient.getXMLRequest());
            TMServiceRequestEncoderDecoder decoder = new TMServiceRequestEncoderDecoder();
            decoder.buildObjectList(xmlString);

            // Same decoding loop as in TMReIssueCerts.getIdCerts: objects are taken until
            // getObjectOfType returns null.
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
            // The agent is looked up only once, after the whole list is built, and then shared by
            // every renewal.
            TMAgentListener agent = getTMAgent();

            for (IDCert idCert : idCerts) {
                // Certificates that the local CA did not sign are skipped without touching the
                // agent.
                if (!idCert.getIDCert().isIssuedBy(smgrCA)) {
                    System.out.println("Certificate " + idCert.getIDCertAlias() + " was not signed by System Manager, skipping.");
                    continue;
                }
                log.info("Trying to renew  " + idCert.getIDCertAlias());
                if (agent.renewCert(idCert, ipAddress)) {
                    System.out.println("Certificate " + idCert.getIDCertAlias() + " has been renewed.");
                } else {
                    System.out.println("Failed to renew certificate " + idCert.getIDCertAlias());
                }
            }
            return Boolean.valueOf(renewStatus);
        } catch (Exception ex) {
            System.out.println("Unable to renew certificates at this time.");
            log.error("Failed to renew certificates", ex);
            renewStatus = false;
        }
        return Boolean.valueOf(renewStatus);
    }

    /**
     * Unlike the version in TMReIssueCerts, a missing file here calls System.exit(2) from the
     * worker thread, which ends the JVM before main can read the Future.
     */
    private X509Certificate getSmgrCA() throws IOException, CertificateException {
        X509Certificate cert = null;
        log.info("Retrieving SMGR CA certificate");
        File smgrca = new File(tmHome + "/truststore/smgrca");
        if (!smgrca.exists()) {
            System.err.println(smgrca.getAbsolutePath() + " doesn't exist!  " + "initTM must have been executed prior to running this command.");
            System.exit(2);
        }
        FileInputStream fis = null;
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

    public static void main(String args[]) throws Exception, NamingException {
        // Exactly one argument is required; any other count throws before any system property is
        // set.
        if (args.length != 1) {
            throw new IllegalArgumentException("IP Address required!");
        }

        String ipAddress = args[0];
        int returnValue = 0;
        TMRenewUtil tmRenewCallable = new TMRenewUtil(ipAddress);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Boolean> submit = executor.submit(tmRenewCallable);
        try {
            // Caps the whole renewal at 30 seconds, and on timeout the task is interrupted and the
            // exit code is 1. A false return from call() also exits with 1.
            if (!submit.get(30, TimeUnit.SECONDS)) {
                returnValue = 1;
            }
        } catch (TimeoutException ex) {
            log.error("Timeout while renewing certificates", ex);
            System.out.println("Unable to renew certificates at this time.");
            // cancel(true) interrupts the worker, and shutdownNow interrupts it again. Then
            // System.exit ends the JVM whether or not the worker has stopped.
            submit.cancel(true);
            returnValue = 1;
        }
        executor.shutdownNow();
        System.exit(returnValue);

    }
}
