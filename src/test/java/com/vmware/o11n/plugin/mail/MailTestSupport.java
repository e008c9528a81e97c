/*
 * Starts the test mail servers and builds test messages. greenMail() makes a PKCS12 key store with
 * keytool once per JVM and names it as both GreenMail's TLS key store and the JVM trust store. It
 * then returns an extension for all test protocols with one user. message() fills only the fields
 * that a send needs.
 */
package com.vmware.o11n.plugin.mail;

import ch.dunes.mail.sdk.EmailMessage;

import java.nio.file.Files;
import java.nio.file.Path;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The tests' in-process GreenMail, with the user alice / secret, and a self-signed certificate for
 * localhost that the JDK's trust store (and so JSSECACertsTrustManager) trusts.
 */
public final class MailTestSupport {

	private MailTestSupport() {
	}

	/**
	 * Call before the first use of EmailMessage or MailClient, which build their socket factories
	 * once.
	 */
	public static GreenMailExtension greenMail() {
		try {
			// Runs only when no trust store is set, so later calls from other test classes reuse
			// the first store, and a trust store given from outside is left alone.
			if (System.getProperty("javax.net.ssl.trustStore") == null) {
				Path store = Files.createTempDirectory("greenmail").resolve("localhost.p12");
				Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
						"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
						"-keystore", store.toString(), "-storepass", "changeit").inheritIO().start();
				if (keytool.waitFor() != 0)
					throw new IllegalStateException("keytool failed");
				System.setProperty("greenmail.tls.keystore.file", store.toString());
				// The one file holds the private key for GreenMail and the certificate that the
				// JVM trusts, under the same password.
				System.setProperty("javax.net.ssl.trustStore", store.toString());
				System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			}
		} catch (Exception e) {
			// Wrapped as an unchecked exception because the tests call this from static field
			// initializers.
			throw new IllegalStateException(e);
		}
		return new GreenMailExtension(ServerSetupTest.ALL)
				.withConfiguration(GreenMailConfiguration.aConfig().withUser("alice@example.org", "alice", "secret"));
	}

	/**
	 * A message to alice@example.org over the test SMTP port, ready to send.
	 */
	public static EmailMessage message(String from, String subject, String text) throws Exception {
		// No username is set, so this message sends without SMTP login.
		EmailMessage message = new EmailMessage();
		message.setSmtpHost("localhost");
		message.setSmtpPort(ServerSetupTest.SMTP.getPort());
		message.setFromAddress(from);
		message.setToAddress("alice@example.org");
		message.setSubject(subject);
		message.addMimePart(text, "text/plain");
		return message;
	}
}
