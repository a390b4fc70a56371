/*
 * Stand-in for System Manager, which cannot be had here: its enrollment CA on
 * 127.0.0.1:<port>/ejbca/publicweb/apply/scep/pkiclient.exe and its TM agent on jnp://127.0.0.1:1399.
 * Arguments: the file to write the CA certificate to (PEM), the enrollment password, the port.
 */
package standin;

import com.jaltatia.mgmt.trust.tmagent.TMAgentListener;
import com.jaltatia.mgmt.trust.tmclient.IDCert;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

public class SystemManagerStandIn {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
    private static PrivateKey caKey;
    private static X509Certificate caCert;
    private static String enrollPassword;
    /** Held so that the exported agent stays reachable. */
    private static TMAgentListener agent;

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: SystemManagerStandIn <CA certificate file> <enrollment password> <port>");
            System.exit(1);
        }
        enrollPassword = args[1];
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        caKey = pair.getPrivate();
        X500Name caName = new X500Name("CN=System Manager Stand-in CA");
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caName,
                BigInteger.valueOf(serial.getAndIncrement()), new Date(System.currentTimeMillis() - DAY),
                new Date(System.currentTimeMillis() + 3650 * DAY), caName, pair.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        caCert = sign(builder);
        File caFile = new File(args[0]);
        caFile.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(caFile.toPath(), pem(caCert).getBytes(StandardCharsets.US_ASCII));

        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[2])), 0);
        server.createContext("/ejbca/publicweb/apply/scep/pkiclient.exe",
                SystemManagerStandIn::enroll);
        server.start();

        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        System.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
        NamingBeanImpl naming = new NamingBeanImpl();
        naming.start();
        Main jnp = new Main();
        jnp.setNamingInfo(naming);
        jnp.setPort(1399);
        jnp.setBindAddress("127.0.0.1");
        jnp.setRmiBindAddress("127.0.0.1");
        jnp.setRmiPort(0);
        jnp.start();
        agent = new TMAgentListener() {
            @Override
            public boolean renewCert(IDCert idCert, String ipAddress) throws RemoteException {
                try {
                    return idCert.getIDCert().isIssuedBy(caCert);
                } catch (Exception e) {
                    throw new RemoteException("Unreadable certificate", e);
                }
            }
        };
        Object stub = UnicastRemoteObject.exportObject(agent, 0);
        new InitialContext().createSubcontext("tm-console").createSubcontext("TMAgentListenerImpl")
                .bind("remote", stub);
        System.out.println("System Manager stand-in ready");
    }

    /**
     * Signs a PKCS#10 request whose challenge password is the enrollment password, else answers 403.
     */
    private static void enroll(HttpExchange exchange) {
        try (exchange) {
            // Reads the whole request body as one DER-encoded PKCS#10 request and answers with PEM
            // text or a bare 403, whatever the HTTP method or query string; SCEP instead carries
            // each request in a PKCS#7 enveloped and signed message, chosen by an operation query
            // parameter, and answers with a PKCS#7 message that reports a refused request as a
            // failure status rather than an HTTP error.
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(
                    exchange.getRequestBody().readAllBytes());
            Attribute[] attributes = request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
            ASN1Encodable given = attributes.length == 0 ? null : attributes[0].getAttrValues().getObjectAt(0);
            if (given == null || !enrollPassword.equals(given.toString())) {
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                    new X500Name(caCert.getSubjectX500Principal().getName()),
                    BigInteger.valueOf(serial.getAndIncrement()), new Date(System.currentTimeMillis() - DAY),
                    new Date(System.currentTimeMillis() + 365 * DAY), request.getSubject(),
                    request.getSubjectPublicKeyInfo());
            byte[] body = (pem(sign(builder)) + pem(caCert)).getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
    }

    private static String pem(X509Certificate cert) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }
}
