package com.jaltatia.asm.mgmt.tmcli;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.trustmgmt.TrustMgmtUtil;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.data.SignerCertData;
import com.jaltatia.mgmt.trust.data.TMClientInventory;
import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCert;
import com.jaltatia.mgmt.trust.data.TMClientInventory_SignerStore;
import com.jaltatia.mgmt.trust.data.TMTopologyDetails;
import com.jaltatia.mgmt.trust.data.TSignerStore;
import com.jaltatia.mgmt.trust.tmclient.TMClientCRDProcessor;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequest;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestImpl;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceException;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;
import com.jaltatia.mgmt.trust.util.TMUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Main controller for the tmclient command line tool.
 */

public class TMClient {

    /**
     * Read during class initialisation by loadProperties() through trustProperties, so it must
     * stay declared above trustProperties.
     */
    public static String tmHome = "/opt/jaltatia/tm";
    public static String JBOSS_CLUSTER_TOPOLOGY_CLASS = "com.jaltatia.mgmt.trust.tmclient.topology.jboss.JBossClusterTopology";
    private static String[] serviceIDs = new String[] { "TM_SERVICE", "SAL_AGENT" };
    private static Logger log = AsmLogger.getLogger(TMClient.class);
    /**
     * Loaded once when the class is first used, so edits to trust.properties need a new process to
     * take effect.
     */
    private static Properties trustProperties = loadProperties();

    TMServiceQueryFactory queryFactory = new TMServiceQueryFactory();

    public TMClient() {
        System.setProperty("jaltatia.tm.home.dir", tmHome);
    }

    /**
     * Reads tmHome/trust.properties. If the file is missing or unreadable, the result still holds
     * ejbcaHttpsPort=443, so getEjbcaHttpsPort() has a value either way.
     */
    public static Properties loadProperties() {

        Properties props = new Properties();
        InputStream in = null;

        try {
            in = new FileInputStream(tmHome + "/trust.properties");
            props.load(in);
        } catch (IOException e) {
            System.err.println("Failed to load trust.properties, using default values.");
            props.setProperty("ejbcaHttpsPort", "443");
            return props;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // leave it
                }
            }
        }

        return props;
    }

    /*
     * Port used by the ASM managed ejbca, read from trust.properties. Default is 443
     */
    public static String getEjbcaHttpsPort() {
        // The 443 default also covers a trust.properties that loads but has no ejbcaHttpsPort key.
        return trustProperties.getProperty("ejbcaHttpsPort", "443");

    }

    /*
     * Host of the TM agent that TMRenewUtil calls, read from trust.properties.
     */
    public static String getTMAgentHost() {
        return trustProperties.getProperty("tmAgentHost", "203.0.113.17");
    }

    /**
     * Utity method to create a TMServiceRequest.
     * @return TMServiceRequest Object
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws TMClientLibException
     */
    public static TMServiceRequest getTMServiceRequest() throws ClassNotFoundException,
            InstantiationException, IllegalAccessException, TMClientLibException {
        return getTMServiceRequest(new Properties());
    }

    /**
     * Utity method to create a TMServiceRequest.
     * @param properties Optional properties
     * @return TMServiceRequest Object
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws TMClientLibException
     */
    public static TMServiceRequest getTMServiceRequest(Properties properties)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException,
            TMClientLibException {
        // The topology class is loaded by name at run time, so it must be on the classpath and
        // have a public no-argument constructor.
        Class<?> clusterTopologyClass = Class.forName(JBOSS_CLUSTER_TOPOLOGY_CLASS);
        TMTopologyDetails topologyDetails = (TMTopologyDetails) clusterTopologyClass
                .newInstance();
        // These four keys overwrite any values the caller passed in, and the caller's Properties
        // object is changed in place.
        properties.setProperty("installdir", tmHome);
        properties.setProperty("clusterTopologyDetailsClass", JBOSS_CLUSTER_TOPOLOGY_CLASS);
        // The SCEP port follows trust.properties, for example 443 when the file gives no port.
        properties.setProperty("scepport", getEjbcaHttpsPort());
        properties.setProperty("sceppath", "/ejbca/publicweb/apply/scep/pkiclient.exe");
        TMClientCRDProcessor crdProcessor = TMClientCRDProcessor.createInstance(properties);
        crdProcessor.initialize(topologyDetails, null);
        return TMServiceRequestImpl.createInstance(crdProcessor);
    }

    /**
     * Utility method to create a XML formated request.
     * @return String containing the xml
     */
    public static String getXMLRequest() {
        // Builds an XMLDecoder document that holds no objects, used as the request body for
        // update().
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append("<java version=\"1.0\" class=\"java.beans.XMLDecoder\">");
        builder.append("</java>");
        return builder.toString();
    }

    /**
     * Add a certificate to a signer store.
     * @param signerStoreName Name of the signer store. Use the refName value in inventory.
     * @param certInputFile Full path to the file containing the certificate to add.
     * @throws TMClientLibException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public void addCertificate(String signerStoreName, String certInputFile)
            throws TMClientLibException, ClassNotFoundException, InstantiationException,
            IllegalAccessException {
        /* Get all the signer stores */
        TMServiceRequest tmService = getTMServiceRequest();
        TMServiceRequestEncoderDecoder encoderDecoder = new TMServiceRequestEncoderDecoder();
        encoderDecoder.buildObjectList(tmService.getTSignerStoreList(""));

        /* Find the requested store */
        List<Object> signerStoreList = (List<Object>) encoderDecoder.getObjects();
        TSignerStore signerStore = null;
        // The first store whose refName matches exactly, case-sensitively, is used.
        for (Object obj : signerStoreList) {
            if (obj instanceof TSignerStore) {
                TSignerStore tmpStore = (TSignerStore) obj;
                if (tmpStore.getRefName().equals(signerStoreName)) {
                    signerStore = tmpStore;
                    break;
                }
            }
        }
        if (signerStore == null) {
            System.out.println("Unable to find store matching " + signerStoreName);
            // Exit code 1 means no store was found. Code 2 below means the certificate file could
            // not be read.
            System.exit(1);
        }

        /* Load the certificate */
        byte[] certText = new byte[(int) new File(certInputFile).length()];
        if (loadCertficateFile(certInputFile, certText) != 0) {
            System.out.println("Unable to load " + certInputFile);
            System.exit(2);
        }

        /* Create the new request */
        TMServiceRequestEncoderDecoder requestEncoder = new TMServiceRequestEncoderDecoder();
        SignerCertData certData = new SignerCertData();
        certData.setCertBase64Text(new String(certText));
        /* Use a random string for fingerprint */
        certData.setCAFingerPrint(RandomStringUtils.random(32, "abcdef0123456789".toCharArray()));
        // The store is encoded before the certificate data, and the request carries them in that
        // order.
        requestEncoder.encodeObject(signerStore);
        requestEncoder.encodeObject(certData);
        tmService.addSignerCert(requestEncoder.endEncoding());
    }

    /**
     * Calls th TM service update method.
     * @param scepUrl The new SCEP URL to use
     * @param scepPassword The password to use for the SCEP request
     * @param tmcrd Path, relative to tmHome, of the tmcrd.xml file to be created
     * @param tmcrdInput Path, relative to tmHome, of the tmcrd.input file from the enrollment password page
     * @param tmsvccrd Path, relative to tmHome, of the tmsvccrd.xml file to be created
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws TMClientLibException
     */
    public void update(String scepUrl, String scepPassword, String tmcrd, String tmcrdInput,
            String tmsvccrd) throws ClassNotFoundException, InstantiationException,
            IllegalAccessException, TMClientLibException {
        Properties props = new Properties();
        props.setProperty("scepurl", scepUrl);
        props.setProperty("sceppassword", scepPassword);
        // Each path is relative to tmHome. For example, "tmcrd.xml" becomes
        // "/opt/jaltatia/tm/tmcrd.xml".
        props.setProperty("tmcrd", tmHome + File.separator + tmcrd);
        props.setProperty("tmcrdinput", tmHome + File.separator + tmcrdInput);
        props.setProperty("tmsvccrd", tmHome + File.separator + tmsvccrd);
        TMServiceRequest tmService = getTMServiceRequest(props);
        // The service's reply is printed as is for the caller of the tool.
        System.out.println(tmService.update(getXMLRequest()));
    }

    /**
     * Get the password for the keystore.
     * @param queryIn Service query
     * @return Password
     * @throws com.jaltatia.mgmt.trust.tmclient.service.TMServiceException
     */
    public static String getKSPassword(TMServiceQuery queryIn) throws TMServiceException {
        if (queryIn == null) {
            throw new TMServiceException("Service Query is null");
        }

        return queryIn.getKeyStorePassword();
    }

    /**
     * Get the password for the truststore.
     * @param queryIn Service query
     * @return Password
     * @throws com.jaltatia.mgmt.trust.tmclient.service.TMServiceException
     */
    public static String getTSPassword(TMServiceQuery queryIn) throws TMServiceException {
        if (queryIn == null) {
            throw new TMServiceException("Service Query is null");
        }

        return queryIn.getTrustStorePassword();
    }

    /**
     * Get the encrypted keystore password and send to stdout
     */
    public void getKey() throws Exception {
        /* Get the password */
        String password = getKSPassword(queryFactory.getTMServiceQuery("mgmt"));
        // The password is encrypted as UTF-8 bytes.
        byte[] clearText = password.getBytes("UTF-8");

        /* Encrypt it and write to stdout */
        byte[] encrypted = TrustMgmtUtil.getInstance().crypto(clearText, true);
        // Raw encrypted bytes with no newline, so callers must read stdout as binary.
        System.out.write(encrypted);
    }

    /**
     * Loads the entire certficate file
     * 
     * @param loadFile Full path to the certificate file
     * @param buff Buffer to load the certificate into
     * @return 0 on success, non-zero on errors
     */
    private int loadCertficateFile(String loadFile, byte[] buff) {
        // Returns 1 for a null buffer, 2 for a missing file, 3 for a read error and 0 otherwise.
        // addCertificate only tests for 0.
        if (buff == null) {
            System.out.println("Buffer needs to be initialzed.");
            return 1;
        }

        FileInputStream certStream = null;
        try {
            certStream = new FileInputStream(loadFile);
            int total = 0;
            int count;
            while ((count = certStream.read(buff, total, buff.length - total)) > 0) {
                // load the file
                total += count;
            }
        } catch (FileNotFoundException fne) {
            System.out.println("Unable to locate certificate: " + loadFile);
            return 2;
        } catch (IOException ioe) {
            System.out.println("Failed to read " + loadFile);
            ioe.printStackTrace();
            return 3;
        } finally {
            if (certStream != null) {
                try {
                    certStream.close();
                } catch (IOException e) {
                }
            }
        }
        return 0;
    }

    /**
     * Parse through all the trust stores to remove any expiring certificates.
     * 
     * @throws Exception
     */
    public void removeExpiringTrustedCerts() throws Exception {
        log.info("Checking for expired certificates");
        // Each service in serviceIDs has its own trust store, path, type and password from its
        // query.
        for (String serviceId : serviceIDs) {
            TMServiceQuery query = queryFactory.getTMServiceQuery(serviceId);
            KeyStore trustStore = KeyStore.getInstance(query.getTrustStoreType());
            FileInputStream stream = null;
            FileOutputStream outStream = null;
            try {
                stream = new FileInputStream(new File(query.getTrustStorePath()));
                char[] password = getTSPassword(query).toCharArray();
                trustStore.load(stream, password);
                // A copy of the aliases, as deleting an entry must not disturb the enumeration.
                Enumeration<String> entries = Collections.enumeration(
                        Collections.list(trustStore.aliases()));
                while (entries.hasMoreElements()) {
                    String entry = entries.nextElement();
                    // Each alias is read as an X.509 certificate.
                    X509Certificate cert = (X509Certificate) trustStore.getCertificate(entry);
                    try {
                        cert.checkValidity();
                    } catch (CertificateExpiredException cee) {
                        log.warn(entry + " has expired.  Removing the trusted certificate.");
                        trustStore.deleteEntry(entry);
                    } catch (CertificateNotYetValidException cnee) {
                        // Certificates that are not yet valid are kept. Only expired ones are
                        // deleted.
                        log.warn("Certificate is not valid yet");
                    }
                }
                // The store file is overwritten in place only after the whole store has been
                // loaded and checked. It is rewritten even when nothing was removed.
                outStream = new FileOutputStream(new File(query.getTrustStorePath()));
                trustStore.store(outStream, password);
            } finally {
                if (stream != null) {
                    stream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            }
        }
    }

    /**
     * Convert all the keystores to bcfks format
     */
    public void convertKeystoresToBCFKS() throws Exception {
        List<File> files = new ArrayList<>();
        // Walks every directory under tmHome. The .jks suffix match ignores case.
        try (Stream<Path> walk = Files.walk(Paths.get(tmHome))) {
            walk.filter(p -> !Files.isDirectory(p))
                    .filter(p -> Files.isRegularFile(p))
                    .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".jks"))
                    .forEach(p -> files.add(p.toFile()));
        }

        if (files.size() == 0) {
            log.info("No files need to be converted");
            return;
        }

        TMClientInventory inventory = new TMClientInventory(tmHome);
        // The inventory is loaded once here and saved once after all files are done.
        inventory.Load(true);

        for (File file : files) {
            /* Skip the ASM store files */
            if (file.getName().equals("was_keystore.jks")
                    || file.getName().equals("was_truststore.jks")
                    || file.getName().equals("authorization_keystore.jks")
                    || file.getName().equals("authorization_truststore.jks")) {
                log.info("Skipping " + file.getName());
                continue;
            }

            System.out.println("Converting " + file.getName() + " to BCFKS format.");
            // For example, /opt/jaltatia/tm/x/foo.jks (or foo.JKS) becomes
            // /opt/jaltatia/tm/x/foo.bcfks. The .jks file is left in place.
            String bcfksFile = file.getAbsolutePath().replaceFirst("(?i)\\.jks$", ".bcfks");
            // The BCFIPS provider must be registered, or getInstance throws and the conversion
            // stops.
            KeyStore bcfks = KeyStore.getInstance("BCFKS", "BCFIPS");
            KeyStore jks = KeyStore.getInstance("jks", "SUN");

            /* Open original file */
            TMServiceQueryFactory queryFactory = new TMServiceQueryFactory();
            TMServiceQuery query;
            // Stores with "spirit" in the name use the spiritalias password. All others use the
            // mgmt password.
            if (file.getName().contains("spirit")) {
                query = queryFactory.getTMServiceQuery("spiritalias");
            } else {
                query = queryFactory.getTMServiceQuery("mgmt");
            }
            char[] password = getKSPassword(query).toCharArray();
            FileInputStream jksStream = null;
            try {
                jksStream = new FileInputStream(file.getAbsolutePath());
                jks.load(jksStream, password);
                jksStream.close();
            } finally {
                if (jksStream != null) {
                    jksStream.close();
                }
            }

            /* Copy old store to new */
            bcfks.load(null, null);
            Enumeration<String> entries = jks.aliases();
            while (entries.hasMoreElements()) {
                String entry = entries.nextElement();
                if (jks.isKeyEntry(entry)) {
                    // The same password protects the store and every key entry, in both the old
                    // and the new store.
                    Key key = jks.getKey(entry, password);
                    bcfks.setKeyEntry(entry, key, password, jks.getCertificateChain(entry));
                } else {
                    // Certificate-only entries carry no protection, so null is passed both ways.
                    KeyStore.Entry certEntry = jks.getEntry(entry, null);
                    bcfks.setEntry(entry, certEntry, null);
                }
            }

            /* Save the new keystore */
            FileOutputStream stream = new FileOutputStream(bcfksFile);
            bcfks.store(stream, password);
            stream.close();

            /* Set the file owner to jboss:susers */
            PosixFileAttributeView fileAttributes = Files.getFileAttributeView(
                    Paths.get(bcfksFile), PosixFileAttributeView.class);
            if (fileAttributes == null) {
                System.out.println("Unable to get file permissions for " + bcfksFile);
            }
            UserPrincipalLookupService lookupService = FileSystems.getDefault()
                    .getUserPrincipalLookupService();
            // The jboss user and susers group must exist, or the lookup throws and the conversion
            // stops.
            UserPrincipal user = lookupService.lookupPrincipalByName("jboss");
            GroupPrincipal group = lookupService.lookupPrincipalByGroupName("susers");
            fileAttributes.setOwner(user);
            fileAttributes.setGroup(group);

            /* Update inventory */
            for (Object idCertObj : inventory.getObjectArrayList(new TMClientInventory_IDCert())) {
                TMClientInventory_IDCert idCert = (TMClientInventory_IDCert) idCertObj;
                // Inventory entries are matched by bare file name, so entries with the same name
                // in different directories are all renamed.
                if (file.getName().equals(idCert.getStoreName())) {
                    // For example, foo.jks becomes foo.bcfks and the type becomes BCFKS.
                    idCert.setStoreName(file.getName().replaceFirst("(?i)\\.jks$", ".bcfks"));
                    idCert.setStoreType("BCFKS");
                }
            }
            for (Object signerStoreObj : inventory
                    .getObjectArrayList(new TMClientInventory_SignerStore())) {
                TMClientInventory_SignerStore signerStore = (TMClientInventory_SignerStore) signerStoreObj;
                if (file.getName().equals(signerStore.getStoreName())) {
                    signerStore.setStoreName(file.getName().replaceFirst("(?i)\\.jks$", ".bcfks"));
                    signerStore.setStoreType("BCFKS");
                }
            }
        }

        inventory.Save();
    }

    public void convertKeystoreToJKS(String keystorePath) throws Exception {
        File file = new File(keystorePath);
        if (!file.exists()) {
            System.err.println(keystorePath + " does not exist.");
        }

        System.out.println("Converting " + file.getName() + " to JKS format.");
        // For example, /path/foo.bcfks and /path/foo both become /path/foo.jks. The same password
        // is used for both stores.
        String jksFile = file.getAbsolutePath().replaceFirst("\\.bcfks$", "") + ".jks";
        KeyStore bcfks = KeyStore.getInstance("BCFKS", "BCFIPS");
        KeyStore jks = KeyStore.getInstance("jks", "SUN");

        /* Open original file */
        TMServiceQueryFactory queryFactory = new TMServiceQueryFactory();
        TMServiceQuery query;
        // The password is chosen by file name in the same way as in convertKeystoresToBCFKS.
        if (file.getName().contains("spirit")) {
            query = queryFactory.getTMServiceQuery("spiritalias");
        } else {
            query = queryFactory.getTMServiceQuery("mgmt");
        }
        char[] password = getKSPassword(query).toCharArray();
        FileInputStream bcfksStream = null;
        try {
            bcfksStream = new FileInputStream(file.getAbsolutePath());
            bcfks.load(bcfksStream, password);
            bcfksStream.close();
        } finally {
            if (bcfksStream != null) {
                bcfksStream.close();
            }
        }

        /* Copy old store to new */
        jks.load(null, null);
        Enumeration<String> entries = bcfks.aliases();
        while (entries.hasMoreElements()) {
            String entry = entries.nextElement();
            if (bcfks.isKeyEntry(entry)) {
                Key key = bcfks.getKey(entry, password);
                jks.setKeyEntry(entry, key, password, bcfks.getCertificateChain(entry));
            } else {
                KeyStore.Entry certEntry = bcfks.getEntry(entry, null);
                jks.setEntry(entry, certEntry, null);
            }
        }

        /* Save the new keystore */
        FileOutputStream stream = new FileOutputStream(jksFile);
        jks.store(stream, password);
        stream.close();
    }

    /**
     * Display certificate info.  Cert info is taken from the actual keystore.
     * 
     * @param displayType Short or long format
     * @param serviceId Service to filter on
     */
    public void getCertInfo(String displayType, String serviceId) throws Exception {
        TMServiceQueryFactory queryFactory = new TMServiceQueryFactory();
        TMClientInventory tmClientInventory = new TMClientInventory(tmHome);
        tmClientInventory.Load(false);
        for (Object idCertObj : tmClientInventory
                .getObjectArrayList(new TMClientInventory_IDCert())) {
            TMClientInventory_IDCert idCert = (TMClientInventory_IDCert) idCertObj;
            // "all", in any case, lists every service. Any other value must match the service ID,
            // ignoring case.
            if (!"all".equalsIgnoreCase(serviceId)
                    && !serviceId.equalsIgnoreCase(idCert.getServiceID())) {
                continue;
            }
            /* PEM keystores are no format that we can display the cert */
            if (idCert.getStoreType().contains("PEM")) {
                continue;
            }

            TMServiceQuery query = queryFactory.getTMServiceQuery(idCert.getServiceID());
            char[] password = getKSPassword(query).toCharArray();
            // The store type comes from the inventory, but the path and alias come from the
            // service query.
            KeyStore keyStore = KeyStore.getInstance(idCert.getStoreType());
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(query.getKeyStorePath());
                keyStore.load(stream, password);
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(query.getKeyAlias());
            // For example, an alias name of "spiritalias" is shown as "SPIRIT".
            String serviceIdCN = idCert.getIDCertAliasName().replace("alias", "");
            System.out.println("  " + serviceIdCN.toUpperCase() + ": " + cert.getSubjectDN());
            if ("long".equalsIgnoreCase(displayType)) {
                System.out.println("  Valid From: " + cert.getNotBefore());
                System.out.println("  Valid To: " + cert.getNotAfter());
                System.out.println();
            }
        }
    }

    /*
    *Remove MultipleIDcerts from tmclientinv
    * 
    */
    public void removeMultipleIDCertsfromInv(String tmClientinventoryFile, String serviceId)
            throws Exception {

        TMUtils.removeTMClientInventoryChildElements(tmClientinventoryFile, serviceId);
    }

    /*
     * Update MultipleIDcerts in Inventory
     * @param tmClientinvFile : inventory file to update
     * @param count : numbers of ID certs required
     * @param filterStoreType : store type to filter on
     * 
     */
    public void updateMultipleIDCerts(String tmClientinvFile, String count, String filterStoreType)
            throws Exception {

        // count must be a decimal integer, or parseInt throws NumberFormatException.
        TMUtils.updateTMClientInventoryWithMaxServiceCertCount(tmClientinvFile,
                Integer.parseInt(count), filterStoreType);

    }

    /**
     * Usage: the first argument names a public method, and the rest are passed to it as String
     * parameters.
     */
    public static void main(String[] args) throws TMClientLibException, ClassNotFoundException,
            InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        if (args.length < 1) {
            System.out.println("Incorrect number of arguments");
            System.exit(1);
        }

        int index = 0;
        TMClient tmClient = new TMClient();

        /* Handle getKey separately */
        if ("getKey".equals(args[index])) {
            try {
                tmClient.getKey();
                System.exit(0);
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        }

        // getMethods() also returns overloads and inherited public methods. The first method with
        // a matching name is called.
        Method[] tmMethods = TMClient.class.getMethods();
        for (Method method : tmMethods) {
            if (!method.getName().equals(args[index])) {
                continue;
            }

            /* Trim off first argument and pass to method */
            String[] methodArgs = Arrays.copyOfRange(args, index + 1, args.length);

            /* If this ends up to generic, might need to look at the method.getParameterTypes() */
            try {
                // The argument count must equal the parameter count and every parameter must
                // accept a String. Otherwise invoke throws and the process exits 1.
                method.invoke(tmClient, (Object[]) methodArgs);
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
            // If no method name matches, the loop ends and the process exits normally with no
            // output.
            break;
        }
    }
}
