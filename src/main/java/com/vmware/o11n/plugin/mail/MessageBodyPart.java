package com.vmware.o11n.plugin.mail;

import ch.dunes.model.fileattachment.MimeAttachment;

import com.sun.mail.util.BASE64DecoderStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object representation of the Message body part
 * This part may also contain multiple sub parts
 *
 */
public class MessageBodyPart extends MessagePart {
	
	private static final Logger log = LoggerFactory.getLogger(MessageBodyPart.class);
	private BodyPart bodyPart;
	
	public MessageBodyPart(BodyPart bodyPart) {
		this.bodyPart = bodyPart;
	}
	
	public String getContentType() throws MessagingException {
		return bodyPart.getContentType();
	}
	
	public String getDisposition() throws MessagingException {
		return bodyPart.getDisposition();
	}
	
	public String getFileName() throws MessagingException {
		return bodyPart.getFileName();
	}
	
	public int getSize() throws MessagingException {
		return bodyPart.getSize();
	}

	/**
	 * Compared case-insensitively; a null disposition gives false.
	 */
	public boolean isAttachment() throws MessagingException {
		return "attachment".equalsIgnoreCase(getDisposition());
	}
	
	/**
	 * Get the BodyPart as a MimeAttachment
	 * This is useful if the attachment needs to be e.g. sent via email
	 * @return MimeAttachment
	 * @throws IOException
	 * @throws MessagingException
	 */
	public MimeAttachment getAsMimeAttachment() throws IOException, MessagingException {
		// Handles three content shapes: text is encoded with the platform default charset, a
		// base64 decoder stream is drained, and anything else is read from the body part's own
		// input stream.
		MimeAttachment attachment = new MimeAttachment();
		Object content = getRawContent();
		if (content instanceof String) {
			attachment.setContent(((String) content).getBytes());
		} else if (content instanceof BASE64DecoderStream) {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			MailUtils.fillOutputStream((BASE64DecoderStream) content, outputStream);
			// The drained stream is dropped, so the next call fetches the content again.
			this.content = null;
			attachment.setContent(outputStream.toByteArray());
		} else {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try (InputStream input = bodyPart.getInputStream()) {
				MailUtils.fillOutputStream(input, output);
			}
			attachment.setContent(output.toByteArray());
		}
		attachment.setName(getFileName());
		attachment.setMimeType(getContentType());
		return attachment;
	}

	/**
	 * Refuses parts above MailClient.maxBodyPartLimit before loading anything, so an oversized
	 * part fails with IOException instead of being buffered in memory. The content is then fetched
	 * once and cached, and synchronized so that concurrent callers share that one fetch.
	 */
	@Override
	protected synchronized Object getRawContent() throws IOException, MessagingException {
		int size = getSize();
		if (size > MailClient.maxBodyPartLimit) {
			log.warn("Content of '" + getFileName() + "' size: " + size + " exceeds MAX allowed size: " + MailClient.maxBodyPartLimit);
			throw new IOException("Content of '" + getFileName() + "' is too large! (" + size + " > MAX allowed size: " + MailClient.maxBodyPartLimit + ")");
		}
		if (content == null) {
			content = bodyPart.getContent();
		}
		return content;
	}

}
