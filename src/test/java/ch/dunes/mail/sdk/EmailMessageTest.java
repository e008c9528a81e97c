/*
 * Sends EmailMessage objects to the in-process GreenMail server and checks what arrives. The tests
 * cover the recipients and headers of a text plus HTML message, the refusal of incomplete messages
 * before anything is sent, SMTP over SSL with login and host-name checking, and a binary
 * attachment that must come back byte for byte. Each test starts from MailTestSupport.message, a
 * ready message to alice, changes what it tests, calls sendMessage and then reads
 * greenMail.getReceivedMessages(). The delivery counts asserted assume that each test starts with
 * no stored messages.
 */
package ch.dunes.mail.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.vso.sdk.api.PluginExecutionException;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.vmware.o11n.plugin.mail.MailTestSupport;

import java.util.Random;
import java.util.function.Consumer;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class EmailMessageTest {

	/**
	 * Static, so MailTestSupport.greenMail() sets up the certificate and trust store at class
	 * load, before any test builds an EmailMessage.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = MailTestSupport.greenMail();

	@Test
	void sendsTextAndHtmlToEveryRecipient() throws Exception {
		EmailMessage message = MailTestSupport.message("bob@example.org", "Status", "All good");
		// Replacing the To address drops alice: two To recipients, one Cc and one Bcc give the
		// four deliveries counted below.
		message.setToAddress("alice@example.org, erin@example.org");
		message.setCcAddress("carol@example.org");
		message.setBccAddress("dan@example.org");
		message.setFromName("Bob Sender");
		message.addMimePart("<b>All good</b>", "text/html");
		message.sendMessage();

		assertEquals(4, greenMail.getReceivedMessages().length);
		// each recipient's mailbox is made by its first delivery
		for (String recipient : new String[] { "erin", "carol", "dan" })
			assertEquals(recipient + "@example.org", greenMail.getUserManager().getUserByEmail(recipient + "@example.org").getEmail());
		// Every delivered copy carries the same headers, so the first stands for all.
		MimeMessage received = greenMail.getReceivedMessages()[0];
		assertEquals("Status", received.getSubject());
		InternetAddress from = (InternetAddress) received.getFrom()[0];
		assertEquals("bob@example.org", from.getAddress());
		assertEquals("Bob Sender", from.getPersonal());
		// No Reply-To is set, yet the sender's address is expected there.
		assertEquals("bob@example.org", ((InternetAddress) received.getReplyTo()[0]).getAddress());
		assertEquals(2, received.getRecipients(Message.RecipientType.TO).length);
		assertEquals("carol@example.org", ((InternetAddress) received.getRecipients(Message.RecipientType.CC)[0]).getAddress());
		// The Bcc recipient got a copy, but the header naming it must not travel with the message.
		assertNull(received.getHeader("Bcc"));
		// Parts keep the order of addMimePart: the text from message() sits at index 0 and the
		// HTML added here at index 1.
		MimeMultipart parts = (MimeMultipart) received.getContent();
		assertTrue(parts.getBodyPart(0).isMimeType("text/plain"));
		assertEquals("All good", parts.getBodyPart(0).getContent());
		assertTrue(parts.getBodyPart(1).isMimeType("text/html"));
		assertEquals("<b>All good</b>", parts.getBodyPart(1).getContent());
	}

	@Test
	void refusesMessageWithoutMandatoryField() throws Exception {
		assertMissing("toAddress", m -> m.setToAddress(null));
		assertMissing("smtpHost", m -> m.setSmtpHost(null));
		assertMissing("subject", m -> m.setSubject(null));
		assertMissing("fromAddress", m -> m.setFromAddress(null));
		// All four mandatory fields are set but no part is added, and the SMTP port is never set,
		// yet the content error is the one reported.
		EmailMessage noContent = new EmailMessage();
		noContent.setToAddress("alice@example.org");
		noContent.setSmtpHost("localhost");
		noContent.setSubject("Status");
		noContent.setFromAddress("bob@example.org");
		assertEquals("No content in mail", assertThrows(PluginExecutionException.class, noContent::sendMessage).getMessage());
		// None of the five refusals may reach the server.
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	private void assertMissing(String field, Consumer<EmailMessage> unset) throws Exception {
		EmailMessage message = MailTestSupport.message("bob@example.org", "Status", "x");
		unset.accept(message);
		assertEquals("missing mandatory field '" + field + "'",
				assertThrows(PluginExecutionException.class, message::sendMessage).getMessage());
	}

	@Test
	void sendsOverSslWithLogin() throws Exception {
		EmailMessage message = MailTestSupport.message("bob@example.org", "Secure", "over SSL");
		// The SMTPS port expects TLS from the first byte, which setUseSsl(true) supplies.
		message.setSmtpPort(greenMail.getSmtps().getPort());
		message.setUseSsl(true);
		message.setUsername("alice");
		message.setPassword("wrong");
		// a refused login shows that the credentials turn on SMTP AUTH
		assertTrue(assertThrows(PluginExecutionException.class, message::sendMessage).getMessage().contains("535"));
		message.setPassword("secret");
		message.sendMessage();
		assertEquals("Secure", greenMail.getReceivedMessages()[0].getSubject());
		// the certificate names localhost alone, so the same server reached by its address is refused
		message.setSmtpHost("127.0.0.1");
		assertThrows(PluginExecutionException.class, message::sendMessage);
		// The count stays at one: the host-name refusal happens before any delivery.
		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	@Test
	void sendsAttachmentUnchanged() throws Exception {
		byte[] bytes = new byte[5000];
		// A fixed seed makes the 5000 bytes the same on every run, and random bytes cover all byte
		// values, which any text encoding on the way would damage.
		new Random(7).nextBytes(bytes);
		MimeAttachment attachment = new MimeAttachment();
		attachment.setName("report.pdf");
		attachment.setMimeType("application/pdf");
		attachment.setContent(bytes);
		EmailMessage message = MailTestSupport.message("bob@example.org", "Report", "attached");
		message.addMimePart(attachment, null);
		message.sendMessage();

		// Index 1, because the text part from message() comes first.
		BodyPart part = ((MimeMultipart) greenMail.getReceivedMessages()[0].getContent()).getBodyPart(1);
		assertEquals("report.pdf", part.getFileName());
		assertTrue(part.isMimeType("application/pdf"));
		assertEquals("base64", part.getHeader("Content-Transfer-Encoding")[0].toLowerCase());
		assertArrayEquals(bytes, part.getInputStream().readAllBytes());
	}
}
