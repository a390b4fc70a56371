/*
 * Lists the entries of a BCFKS keystore as a command-line tool. main creates the tool, whose
 * constructor sets the jaltatia.tm.home.dir system property from TMClient.tmHome, then run parses
 * the arguments and performs the chosen action. Parsing -keystore loads the store at once, with a
 * password fetched through a TM service query chosen from the path, so the keystore field is
 * filled before printCerts reads it. Listing prints a short summary per alias ending in a SHA1
 * fingerprint, or with -v full details for each certificate. Bad or incomplete arguments print
 * usage and exit with status 1.
 */
package com.jaltatia.asm.mgmt.tmcli;

import com.jaltatia.mgmt.trust.tmclient.service.TMServiceException;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class BCKeyTool {

	private boolean verbose = false;
	private String keystorePath = null;
	/**
	 * Filled by loadKeyStore during argument parsing and read later by printCerts.
	 */
	private KeyStore keystore = null;

	private static enum Action {
		NONE, LIST
	};
	private Action action = Action.NONE;
	
	/**
	 * Tag numbers match the integer that getSubjectAlternativeNames puts first in each entry, so a
	 * tag can be mapped to a printable label.
	 */
	private enum SubjectAltName {

		OTHERNAME(0, "OtherName"), RFC822NAME(1, "RFC822Name"), DNSNAME(2, "DNSName"), X400ADDRESS(3, "X400Adress"), DIRECTORYNAME(
				4, "DIRName"), EDIPARTYNAME(5, "EDIPartyName"), URI(6, "URI"), IPADDRESS(7, "IPAddress"), REGISTEDID(8,
				"RegistEDID");

		private int value;

		private String displayName;

		SubjectAltName(int num, String displayName) {
			this.value = num;
			this.displayName = displayName;
		}

		public int getValue() {
			return value;
		}

		public String toString() {
			// The trailing "=" lets callers print a label and its value together, as in
			// DNSName=host.
			return displayName + "=";
		}
	};

	public BCKeyTool() {
		// Set here, before parseArgs can trigger the password lookup in loadKeyStore.
		System.setProperty("jaltatia.tm.home.dir", TMClient.tmHome);
	}

	private void usage() {
		System.err.println("Bouncy Castle Key and Certificate Management Tool\n");
		System.err.println("Commands:\n");
		System.err.println(" -list [-v] [-keystore <keystore>]");
		System.err.println();
		// Exits with status 1 even when reached through -help.
		System.exit(1);
	}

	public void parseArgs(String[] args) {
		int i = 0;
		String arg;

		if (args.length == 0) {
			usage();
		}

		// Parsing stops at the first argument without a leading dash, so later arguments are
		// ignored. Unrecognised options are skipped without a message.
		while (i < args.length && args[i].startsWith("-")) {
			arg = args[i++];

			// -v
			if ("-v".equals(arg)) {
				this.verbose = true;
				continue;
			}

			// -list
			if ("-list".equals(arg)) {
				action = Action.LIST;
				continue;
			}

			// -keystore
			if ("-keystore".equals(arg)) {
				if (i < args.length) {
					keystorePath = args[i++];
					// The store loads as soon as its path is read, so -v and -list may come before
					// or after -keystore.
					loadKeyStore();
				} else {
					// The path stays null here, so a later -list check ends in usage.
					System.err.println("-keystore requires a filename");
				}
				continue;
			}

			if ("-help".equals(arg)) {
				usage();
			}
		}

		if (action == Action.NONE) {
			usage();
		}

		if (action == Action.LIST) {
			if (keystorePath == null) {
				usage();
			}
		}
	}

	private void loadKeyStore() {
		try {
			keystore = KeyStore.getInstance("BCFKS");
		} catch (KeyStoreException e) {
			System.err.println("BCFKS store type is unsupported");
		}
		FileInputStream is = null;
		try {
			is = new FileInputStream(this.keystorePath);
			// Any load or password failure below ends the program with status 1.
			keystore.load(is, getKeyPass());
		} catch (NoSuchAlgorithmException | CertificateException | IOException | TMServiceException e) {
			System.err.println("Unable to open keystore: " + this.keystorePath);
			System.exit(1);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// ignore;
				}
			}
		}
	}

	private String getCertFingerprint(Certificate cert, String algorithm) {
		String hex;
		try {
			// Digests the DER encoding of the certificate; the hex string is lower case at this
			// point.
			hex = Hex.encodeHexString(MessageDigest.getInstance(algorithm).digest(cert.getEncoded()));
		} catch (NoSuchAlgorithmException | CertificateEncodingException e) {
			return "Error calculating fingerprint";
		}
		StringBuffer sb = new StringBuffer(hex);
		// Inserts colons from the right so that earlier indexes do not shift, and stops before
		// index 0 so no leading colon appears. For "a1b2c3", x=4 gives "a1b2:c3", x=2 gives
		// "a1:b2:c3", and the final result is "A1:B2:C3".
		for (int x = sb.length() - 2; x > 0; x = x - 2) {
			sb.insert(x, ":");
		}

		return sb.toString().toUpperCase();
	}

	private void printX509Cert(X509Certificate x509Cert) {
		System.out.println("Owner: " + x509Cert.getSubjectX500Principal());
		System.out.println("Issuer: " + x509Cert.getIssuerX500Principal());
		try {
			// Returns null when the certificate has no subject alternative name extension, in
			// which case the whole line is omitted.
			if (x509Cert.getSubjectAlternativeNames() != null) {
				System.out.print("SubjectAltName: ");
				for (List<?> altName : x509Cert.getSubjectAlternativeNames()) {
					int tag = (Integer) altName.get(0);
					// A tag that matches no enum value prints nothing for that entry.
					for (SubjectAltName san : SubjectAltName.values()) {
						if (san.getValue() == tag) {
							System.out.print(san + altName.get(1).toString() + " ");
						}
					}
				}
				System.out.println();
			}
		} catch (CertificateParsingException e) {
			// A parse failure only prints a stack trace; the remaining fields are still printed.
			e.printStackTrace();
		}
		System.out.println("Serial number: " + x509Cert.getSerialNumber());
		System.out.println("Valid from: " + x509Cert.getNotBefore() + " until: " + x509Cert.getNotAfter());
		System.out.println("Certificate fingerprints:");
		System.out.println("\tMD5: " + getCertFingerprint(x509Cert, "MD5"));
		System.out.println("\tSHA1: " + getCertFingerprint(x509Cert, "SHA1"));
		System.out.println("\tSHA256: " + getCertFingerprint(x509Cert, "SHA256"));
		System.out.println("\tSignature algorithm name: " + x509Cert.getSigAlgName());
		System.out.println("\tVersion: " + x509Cert.getVersion());
	}

	private void printCerts() throws KeyStoreException {
		System.out.println();
		System.out.println("Keystore type: " + keystore.getType());
		System.out.println("Keystore provider: " + keystore.getProvider().getName() + "\n");
		// The entry count appears only in the short listing.
		if (!verbose) {
			if (keystore.size() == 1) {
				System.out.println("Your keystore contains 1 entry" + "\n");
			} else {
				System.out.println("Your keystore contains " + keystore.size() + " entries" + "\n");
			}
		}
		SimpleDateFormat df = null;
		for (Enumeration<String> aliases = keystore.aliases(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			df = new SimpleDateFormat("MMM dd, yyyy");
			if (verbose) {
				System.out.println("Alias name: " + alias);
				System.out.println("Creation date: " + df.format(keystore.getCreationDate(alias)));
				if (keystore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
					System.out.println("Entry type: PrivateKeyEntry");
				} else if (keystore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {
					System.out.println("Entry type: trustedCertEntry");
				}

			}
			// The standard KeyStore API returns a chain only for key entries, so trusted
			// certificate entries take the else branch.
			Certificate[] certChain = keystore.getCertificateChain(alias);
			if (certChain != null) { // cert chain
				if (verbose) {
					System.out.println("Certificate chain length: " + certChain.length);
				}

				for (int i = 0; i < certChain.length; i++) {					
					if (verbose) {
						System.out.println("Certificate[" + (i + 1) + "]:");
						if (certChain[i] instanceof X509Certificate) {
							printX509Cert((X509Certificate) certChain[i]);
						}
					} else {
						Certificate c = certChain[i];
						System.out.print(alias + ", " + df.format(keystore.getCreationDate(alias)) + ",");

						if (keystore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
							System.out.println(" PrivateKeyEntry,");
						}
						System.out.println("Certificate fingerprint (SHA1): " + getCertFingerprint(c, "SHA1"));
						// The short listing shows only the first certificate of each chain.
						break;
					}
				}
			} else { // cert
				Certificate c = keystore.getCertificate(alias);
				if (verbose) {
					if (c instanceof X509Certificate) {
						printX509Cert((X509Certificate) c);
					}
				} else {
					// The raw Date is printed on its own line before the formatted summary.
					System.out.println(keystore.getCreationDate(alias));
					System.out.print(alias + ", " + df.format(keystore.getCreationDate(alias)) + ", ");
					
					if (keystore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {
						System.out.println("trustedCertEntry,");
					}
					System.out.println("Certificate fingerprint (SHA1): " + getCertFingerprint(c, "SHA1"));
				}
			}
		}
	}

	private char[] getKeyPass() throws TMServiceException {
		TMServiceQueryFactory factory = new TMServiceQueryFactory();
		TMServiceQuery sq = factory.getTMServiceQuery("mgmt");
		// Paths containing "spirit" use the spiritalias query instead of mgmt, and the null check
		// keeps this safe to call before a path is set.
		if (this.keystorePath != null && this.keystorePath.contains("spirit")) {
			sq = factory.getTMServiceQuery("spiritalias");
		}

		return TMClient.getKSPassword(sq).toCharArray();
	}

	private void performAction() throws KeyStoreException {
		switch (action) {
		case LIST:
			printCerts();
			break;
		// Does nothing, because parseArgs has already exited when no action was given.
		case NONE:
		default:
			;
		}
	}

	public void run(String[] args) throws KeyStoreException {
		// Parsing must come first, since it sets the action and loads the keystore that
		// performAction reads.
		parseArgs(args);
		performAction();
	}

	public static void main(String[] args) throws Exception {

		BCKeyTool tool = new BCKeyTool();
		tool.run(args);

	}
}
