package com.jaltatia.asm.mgmt.tmcli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Runs the tools through bin/tmcli, as a user would, on the TM home /opt/jaltatia/tm.
 */
final class Launcher {

    /**
     * bin/tmcli and conf/tm resolve against the working directory, so tests must run from the
     * project root.
     */
    static final Path ROOT = Paths.get("").toAbsolutePath();
    /**
     * Shares the tools' own home constant, so the tests and the tools use the same directory.
     */
    static final String HOME = TMClient.tmHome;
    static final String ENROLL_PASSWORD = "enroll-secret";
    private static Process standIn;
    private static Path caFile;

    static final class Result {
        int code;
        String out;
        String err;
        /**
         * Raw stdout; out holds the same bytes decoded as UTF-8.
         */
        byte[] bytes;
    }

    private Launcher() {
    }

    static Result run(Map<String, String> env, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(ROOT.resolve("bin/tmcli").toString()));
        command.addAll(List.of(args));
        // stderr goes to a temp file, so only stdout is read here and a full stderr pipe cannot
        // block the child.
        Path err = Files.createTempFile("tmcli", ".err");
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(err.toFile());
        // These variables are added to the environment inherited from the test JVM.
        builder.environment().putAll(env);
        Process process = builder.start();
        Result result = new Result();
        // stdout is read to the end of the stream before the wait, so output cannot fill the pipe
        // and block the child.
        result.bytes = process.getInputStream().readAllBytes();
        process.waitFor(90, TimeUnit.SECONDS);
        // If the 90-second wait ends first, exitValue throws IllegalThreadStateException and the
        // test fails.
        result.code = process.exitValue();
        result.out = new String(result.bytes, StandardCharsets.UTF_8);
        result.err = Files.readString(err);
        Files.delete(err);
        return result;
    }

    static Result run(String... args) throws Exception {
        return run(Map.of(), args);
    }

    static synchronized void startStandIn() throws Exception {
        if (standIn != null && standIn.isAlive()) {
            return;
        }
        caFile = Files.createTempFile("smgrca", ".pem");
        standIn = new ProcessBuilder(ROOT.resolve("bin/tmcli").toString(),
                "standin.SystemManagerStandIn", caFile.toString(), ENROLL_PASSWORD, "8443")
                .redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        String line;
        // Echoes output until a line contains ready. If the stream ends first, the loop just
        // stops.
        while ((line = reader.readLine()) != null && !line.contains("ready")) {
            System.out.println(line);
        }
        Thread drain = new Thread(() -> reader.lines().forEach(System.out::println));
        drain.setDaemon(true);
        drain.start();
        // A local copy makes the hook destroy this very process even after standIn is replaced.
        Process started = standIn;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
    }

    static synchronized void stopStandIn() throws Exception {
        standIn.destroy();
        // After this wait the process is no longer alive, so the next startStandIn starts a new
        // one.
        standIn.waitFor();
    }

    static void deleteTree(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> walk = Files.walk(path)) {
                // Reverse order deletes children before their directories. A failed delete is
                // ignored.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /**
     * The template TM home, with no upgrade or WildFly tree beside it.
     */
    static void freshHome() throws Exception {
        deleteTree(Paths.get(HOME));
        // Also clears /opt/Jaltatia, so upgrade or configuration files from earlier tests cannot
        // affect the run.
        deleteTree(Paths.get("/opt/Jaltatia"));
        Files.createDirectories(Paths.get(HOME));
        for (String name : new String[] {"trust.properties", "tmcrd.input"}) {
            Files.copy(ROOT.resolve("conf/tm/" + name), Paths.get(HOME, name));
        }
    }

    /**
     * The template TM home, its password set by TMSetup and enrolled by update at the stand-in.
     */
    static Result enrolledHome() throws Exception {
        startStandIn();
        freshHome();
        assertEquals(0, run("TMSetup").code);
        Files.createDirectories(Paths.get(HOME, "truststore"));
        Files.copy(caFile, Paths.get(HOME, "truststore/smgrca"));
        Result result = run("TMClient", "update", "127.0.0.1", ENROLL_PASSWORD, "tmcrd.xml",
                "tmcrd.input", "tmsvccrd.xml");
        // stderr becomes the failure message.
        assertEquals(0, result.code, result.err);
        return result;
    }

    static X509Certificate ca() throws Exception {
        try (InputStream in = new FileInputStream(HOME + "/truststore/smgrca")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * @return The first StorePassword of the file, relative to the home
     */
    static String password(String file) throws IOException {
        Matcher m = Pattern.compile("<StorePassword>([^<]*)<").matcher(read(file));
        // Returns null when the file has no StorePassword.
        return m.find() ? m.group(1) : null;
    }

    static String read(String file) throws IOException {
        return Files.readString(Paths.get(HOME, file));
    }

    static KeyStore store(String file, String type) throws Exception {
        KeyStore store = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(HOME + "/" + file)) {
            // Every store is opened with the inventory's first password.
            store.load(in, password("TMClientInv.xml").toCharArray());
        }
        return store;
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // keytool output becomes the failure message when the exit code is not 0.
        assertEquals(0, process.waitFor(), out);
    }

    /**
     * @param startDate keytool's -startdate, such as -400d for an expired certificate
     * @param options More keytool -genkeypair options, such as an -ext
     * @return A PEM file holding a new self-signed certificate
     */
    static String certFile(String name, String startDate, String... options) throws Exception {
        // Each call gets its own temp directory, so the same name can be used again.
        File dir = Files.createTempDirectory("cert").toFile();
        String store = dir + "/store.p12";
        // The validity is 30 days from startDate. For example, -400d gives a certificate that
        // expired 370 days ago.
        List<String> command = new ArrayList<>(List.of("-genkeypair", "-alias", name, "-keyalg",
                "RSA", "-dname", "CN=" + name, "-startdate", startDate, "-validity", "30",
                "-keystore", store, "-storepass", "secret"));
        command.addAll(List.of(options));
        keytool(command.toArray(new String[0]));
        String pem = dir + "/" + name + ".pem";
        keytool("-exportcert", "-rfc", "-alias", name, "-keystore", store, "-storepass", "secret",
                "-file", pem);
        return pem;
    }

    /**
     * Puts a self-signed key entry in place of the TM_SERVICE identity certificate.
     */
    static void selfSignTmService() throws Exception {
        String pw = password("TMClientInv.xml");
        String store = HOME + "/keystore/tmservice.jks";
        // The old entry is deleted first because -genkeypair fails on an existing alias.
        keytool("-delete", "-alias", "tmservicealias", "-keystore", store, "-storepass", pw);
        keytool("-genkeypair", "-alias", "tmservicealias", "-keyalg", "RSA", "-dname",
                "CN=asm.example.com", "-keystore", store, "-storepass", pw, "-keypass", pw);
    }
}
