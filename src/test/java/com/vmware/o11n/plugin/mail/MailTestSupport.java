package com.vmware.o11n.plugin.mail;

import ch.dunes.mail.sdk.EmailMessage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The tests' in-process GreenMail, with the user alice / secret, whose self-signed certificate
 * the JDK's trust store (and so JSSECACertsTrustManager) trusts.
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
			if (System.getProperty("javax.net.ssl.trustStore") == null) {
				Path store = Files.createTempFile("greenmail", ".p12");
				try (InputStream in = MailTestSupport.class.getResourceAsStream("/greenmail.p12")) {
					Files.copy(in, store, StandardCopyOption.REPLACE_EXISTING);
				}
				System.setProperty("javax.net.ssl.trustStore", store.toString());
				System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
				System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return new GreenMailExtension(ServerSetupTest.ALL)
				.withConfiguration(GreenMailConfiguration.aConfig().withUser("alice@example.org", "alice", "secret"));
	}

	/**
	 * A message to alice@example.org over the test SMTP port, ready to send.
	 */
	public static EmailMessage message(String from, String subject, String text) throws Exception {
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
