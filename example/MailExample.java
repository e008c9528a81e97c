// Stand-in for the orchestration server, which hands EmailMessage and MailClient to workflow
// scripts: this does a script's calls, to send a message and list the mailbox back.

import ch.dunes.mail.sdk.EmailMessage;
import ch.dunes.model.fileattachment.MimeAttachment;

import com.vmware.o11n.plugin.mail.MailClient;
import com.vmware.o11n.plugin.mail.MessageBodyPart;
import com.vmware.o11n.plugin.mail.MessageMultiPart;
import com.vmware.o11n.plugin.mail.ReceivedMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MailExample {

	public static void main(String[] args) {
		// Eight arguments are required and a ninth, the file to attach, is optional; a short list
		// exits with status 2, and any later failure exits with status 1.
		if (args.length < 8) {
			System.err.println("Arguments: smtpHost smtpPort sender recipient imap|pop3 storePort user password [file]");
			System.exit(2);
		}
		try {
			EmailMessage message = new EmailMessage();
			message.setSmtpHost(args[0]);
			message.setSmtpPort(Integer.parseInt(args[1]));
			message.setFromAddress(args[2]);
			message.setToAddress(args[3]);
			// The same user and password serve both the SMTP login here and the mailbox login at
			// connect below.
			message.setUsername(args[6]);
			message.setPassword(args[7]);
			message.setSubject("Mail plug-in example");
			message.addMimePart("Sent by the mail plug-in example.", "text/plain");
			if (args.length > 8) {
				File file = new File(args[8]);
				MimeAttachment attachment = new MimeAttachment();
				attachment.setName(file.getName());
				// probeContentType returns null when it cannot determine the type, hence the
				// fallback to application/octet-stream.
				String type = Files.probeContentType(file.toPath());
				attachment.setMimeType(type == null ? "application/octet-stream" : type);
				// The whole file is read into memory as the attachment's bytes.
				attachment.setContent(Files.readAllBytes(file.toPath()));
				message.addMimePart(attachment, null);
			}
			message.sendMessage();
			System.out.println("Sent to " + args[3]);

			// The mailbox is reached on the SMTP host, args[0], with args[4] as protocol and
			// args[5] as port; connect must come before openFolder, and openFolder before
			// getMessages.
			MailClient client = new MailClient();
			client.setProtocol(args[4]);
			client.connect(args[0], Integer.parseInt(args[5]), args[6], args[7]);
			client.openFolder("INBOX");
			for (ReceivedMessage received : client.getMessages()) {
				List<String> files = new ArrayList<>();
				MessageMultiPart parts = received.getMultiPartContent();
				// The null check lets a message whose content has no parts print an empty file
				// list instead of failing.
				for (int i = 0; parts != null && i < parts.getPartsCount(); i++) {
					MessageBodyPart part = parts.getBodyPart(i);
					if (part.isAttachment())
						files.add(part.getFileName());
				}
				System.out.println(received.getId() + "  " + received.getFrom() + "  " + received.getSubject() + "  " + files);
			}
			client.closeFolder();
			client.close();
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
			System.exit(1);
		}
	}
}
