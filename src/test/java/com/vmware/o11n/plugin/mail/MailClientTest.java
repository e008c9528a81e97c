/*
 * Reads alice's GreenMail mailbox through MailClient and the ReceivedMessage, MessageMultiPart and
 * MessageBodyPart objects it returns, over plain IMAP and over POP3 with SSL. Before each test,
 * deliver() sends three messages with EmailMessage, so the inbox holds them by 1-based number: 1
 * is Report from bob with carol on Cc, 2 is Lunch from dave, and 3 is Files from bob with the
 * data.bin attachment. The tests pass these numbers as strings. A client must be connected before
 * folder calls and must have a folder open before message calls, as refusesCallsOutOfOrder checks.
 */
package com.vmware.o11n.plugin.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.mail.sdk.EmailMessage;
import ch.dunes.model.fileattachment.MimeAttachment;

import com.icegreen.greenmail.junit5.GreenMailExtension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.MessagingException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class MailClientTest {

	@RegisterExtension
	static GreenMailExtension greenMail = MailTestSupport.greenMail();

	/**
	 * Holds zero bytes, 0xff and a CR LF pair, which any text handling on the way would alter, so
	 * the round trip checks that every byte is kept.
	 */
	private static final byte[] ATTACHMENT = { 0, 1, 2, (byte) 0xff, 'z', '\r', '\n', 0 };

	@BeforeEach
	void deliver() throws Exception {
		// Carol's copy goes to her own mailbox, so alice's inbox still counts three.
		EmailMessage report = MailTestSupport.message("bob@example.org", "Report", "quarterly numbers");
		report.setCcAddress("carol@example.org");
		report.sendMessage();
		MailTestSupport.message("dave@example.org", "Lunch", "noon today").sendMessage();
		EmailMessage files = MailTestSupport.message("bob@example.org", "Files", "see attached");
		MimeAttachment attachment = new MimeAttachment();
		attachment.setName("data.bin");
		attachment.setMimeType("application/octet-stream");
		attachment.setContent(ATTACHMENT);
		files.addMimePart(attachment, null);
		files.sendMessage();
	}

	/**
	 * Protocol and SSL are set before connect, which logs in as the user that MailTestSupport
	 * configures.
	 */
	private MailClient connect(String protocol, boolean ssl, int port) throws Exception {
		MailClient client = new MailClient();
		client.setProtocol(protocol);
		if (ssl)
			client.enableSSL();
		client.connect("localhost", port, "alice", "secret");
		return client;
	}

	private MailClient inbox() throws Exception {
		MailClient client = connect("imap", false, greenMail.getImap().getPort());
		client.openFolder("INBOX");
		return client;
	}

	/**
	 * Keeps the subjects in the order the client returns them, so the list assertions also check
	 * ordering.
	 */
	private static List<String> subjects(List<ReceivedMessage> messages) throws MessagingException {
		List<String> subjects = new ArrayList<>();
		for (ReceivedMessage message : messages)
			subjects.add(message.getSubject());
		return subjects;
	}

	@Test
	void connectsAndOpensFolders() throws Exception {
		// Upper-case protocol names are accepted, and the IMAP default folder is the root, whose
		// full name is empty.
		MailClient imap = connect("IMAP", false, greenMail.getImap().getPort());
		assertEquals("", imap.getDefaultFolder());
		imap.openDefaultFolder();
		assertTrue(imap.getSubFolders().contains("INBOX"));
		assertNotNull(imap.getSubscribedSubFolders());
		assertNotNull(imap.getUserNamespaces("alice"));
		imap.openFolder("INBOX");
		assertEquals(3, imap.getMessageCount());
		imap.closeFolder();
		imap.close();

		MailClient pop3s = connect("pop3", true, greenMail.getPop3s().getPort());
		pop3s.openDefaultFolder();
		// POP3 knows no folder but INBOX.
		assertEquals(Arrays.asList("INBOX"), pop3s.getSubFolders());
		pop3s.openFolder("INBOX");
		assertEquals(3, pop3s.getMessageCount());
		pop3s.close();
		// A closed client can connect again with the same settings.
		pop3s.connect("localhost", greenMail.getPop3s().getPort(), "alice", "secret");
		pop3s.close();
		// the certificate names localhost alone
		assertThrows(MessagingException.class, () -> pop3s.connect("127.0.0.1", greenMail.getPop3s().getPort(), "alice", "secret"));
	}

	@Test
	void refusesCallsOutOfOrder() throws Exception {
		MailClient client = new MailClient();
		// Before connect, setting a protocol and any folder call are refused; after connect,
		// message calls and closeFolder still need an open folder.
		assertThrows(MailException.class, () -> client.setProtocol("smtp"));
		assertThrows(MailException.class, client::getDefaultFolder);
		assertThrows(MailException.class, () -> client.openFolder("INBOX"));
		client.connect("localhost", greenMail.getImap().getPort(), "alice", "secret");
		assertThrows(MailException.class, client::getMessages);
		assertThrows(MailException.class, client::closeFolder);
	}

	@Test
	void eachClientHasItsOwnSessionProperties() throws Exception {
		// Another client has already made a session with default properties; if the new client
		// reused that session, its SSL property would be lost and the connect below would succeed.
		inbox().close();
		MailClient client = new MailClient();
		client.setSessionProperty("mail.imap.ssl.enable", "true");
		// SSL against the plain IMAP port fails only if this client's property is in its session
		assertThrows(MessagingException.class, () -> client.connect("localhost", greenMail.getImap().getPort(), "alice", "secret"));
	}

	@Test
	void readsMessages() throws Exception {
		MailClient client = inbox();
		assertEquals(3, client.getMessageCount());
		assertEquals(3, client.getNewMessageSize());
		assertEquals(Arrays.asList("Report", "Lunch", "Files"), subjects(client.getMessages()));
		// Both bounds are included: 2 to 3 gives the second and third messages.
		assertEquals(Arrays.asList("Lunch", "Files"), subjects(client.getMessagesBetween("2", "3")));

		ReceivedMessage report = client.getMessage("1");
		assertEquals(1, report.getId());
		// The check uses contains because an address entry may carry a personal name, while
		// Reply-To holds the bare address.
		assertTrue(report.getFrom().get(0).contains("bob@example.org"));
		assertTrue(report.getTo().get(0).contains("alice@example.org"));
		assertTrue(report.getCc().get(0).contains("carol@example.org"));
		assertTrue(report.getBcc().isEmpty());
		assertEquals(Arrays.asList("bob@example.org"), report.getReplyTo());
		assertEquals("Report", report.getSubject());
		assertEquals("Report", report.getHeader("Subject"));
		// Even a message with one text part arrives as multipart/mixed, followed by parameters
		// such as the boundary.
		assertTrue(report.getContentType().startsWith("multipart/mixed"));
		assertEquals("INBOX", report.getFolder());
		assertNotNull(report.getSentDate());
		assertNotNull(report.getReceivedDate());
		assertTrue(report.getContent().contains("quarterly numbers"));
		client.close();
	}

	@Test
	void searchesMessages() throws Exception {
		MailClient client = inbox();
		assertEquals(Arrays.asList("Report", "Files"), subjects(client.searchFromAddress("bob@example.org")));
		assertEquals(Arrays.asList("Report"), subjects(client.searchRecipientAddress("carol@example.org")));
		assertEquals(Arrays.asList("Lunch"), subjects(client.searchBodyMessage("noon")));
		assertEquals(Arrays.asList("Files"), subjects(client.searchSubjectMessage("Files")));
		// the server marks recent only what arrives while the folder is open
		MailTestSupport.message("erin@example.org", "Late", "arrives while open").sendMessage();
		assertEquals(Arrays.asList("Late"), subjects(client.getRecentMessages()));
		// Reading the content marks message 2 as seen, so Lunch drops out of the unseen list.
		client.getMessage("2").getContent();
		assertEquals(Arrays.asList("Report", "Files", "Late"), subjects(client.getUnseenMessages()));
		assertTrue(client.getDeletedMessages().isEmpty());
		// Deleting only sets the flag, so the message stays listed and counted.
		client.deleteMessage("3");
		assertEquals(Arrays.asList("Files"), subjects(client.getDeletedMessages()));
		client.close();
	}

	@Test
	void deletesMessages() throws Exception {
		MailClient client = inbox();
		client.deleteMessage("1");
		client.deleteMessages(Arrays.asList("2"));
		// Still three, because flagged messages stay until they are expunged.
		assertEquals(3, client.getMessageCount());
		client.enableImapCompatibilityMode();
		// Expunging returns the two flagged messages, each marked as expunged, and renumbers what
		// is left, so Files becomes message 1.
		List<ReceivedMessage> expunged = client.expungeMessages();
		assertEquals(2, expunged.size());
		assertTrue(expunged.get(0).isExpunged());
		client.disableImapCompatibilityMode();
		assertEquals(Arrays.asList("Files"), subjects(client.getMessages()));
		// This delete only sets the flag, but closing the folder removes the message, so the
		// reopened inbox is empty.
		client.getMessage("1").delete();
		client.closeFolder();
		client.openFolder("INBOX");
		assertEquals(0, client.getMessageCount());
		client.close();
	}

	@Test
	void readsPartsAndAttachments() throws Exception {
		MailClient client = inbox();
		ReceivedMessage files = client.getMessage("3");
		assertTrue(files.isContentMultiPart());
		MessageMultiPart parts = files.getMultiPartContent();
		// The text part from message() is at index 0 and the attachment at index 1.
		assertEquals(2, parts.getPartsCount());
		assertFalse(parts.getBodyPart(0).isAttachment());
		assertEquals("see attached", parts.getBodyPart(0).getContent());
		MessageBodyPart part = parts.getBodyPart(1);
		assertTrue(part.isAttachment());
		assertEquals("attachment", part.getDisposition().toLowerCase());
		assertEquals("data.bin", part.getFileName());
		assertTrue(part.getContentType().toLowerCase().startsWith("application/octet-stream"));
		assertTrue(part.getSize() > 0);
		// Reading the content twice gives the same result, as does the second getAsMimeAttachment
		// below, so a read does not use up the part.
		assertEquals(part.getContent(), part.getContent());
		MimeAttachment attachment = part.getAsMimeAttachment();
		assertEquals("data.bin", attachment.getName());
		assertArrayEquals(ATTACHMENT, attachment.getContent());
		assertArrayEquals(ATTACHMENT, part.getAsMimeAttachment().getContent());
		// Index 2 is past the two parts and raises MessagingException.
		assertThrows(MessagingException.class, () -> parts.getBodyPart(2));
		// Message 2 has only a text part, which has no parts of its own and so gives null.
		assertNull(client.getMessage("2").getMultiPartContent().getBodyPart(0).getMultiPartContent());
		client.close();
	}

	@Test
	void limitsPartSizeAndReparsesInCompatibilityMode() throws Exception {
		MailClient client = inbox();
		// A limit of 0 makes extracting the 8-byte attachment fail with IOException.
		client.setMaxBodyPartSize(0);
		MessageBodyPart part = client.getMessage("3").getMultiPartContent().getBodyPart(1);
		assertThrows(IOException.class, part::getAsMimeAttachment);
		// A limit of 4096 leaves room for the attachment; with compatibility mode on, a newly
		// fetched message 3 still gives its subject and its exact bytes.
		client.setMaxBodyPartSize(4096);
		client.enableImapCompatibilityMode();
		ReceivedMessage files = client.getMessage("3");
		assertEquals("Files", files.getSubject());
		assertArrayEquals(ATTACHMENT, files.getMultiPartContent().getBodyPart(1).getAsMimeAttachment().getContent());
		client.close();
	}
}
