package com.vmware.o11n.plugin.mail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Multipart;

/**
 * An abstract representation of any message part
 * This represents any part of the message that has a content
 * 
 */
public abstract class MessagePart {
	/**
	 * Raw content, cached on first fetch and shared with subclasses' getRawContent.
	 */
	protected Object content;
	
	/**
	 * Multipart content is rendered as its MIME text and streams are drained, both decoded with
	 * the platform default charset.
	 */
	public String getContent() throws IOException, MessagingException {
		if (content == null) {
			content = getRawContent();
		}
		if (content instanceof String) {
			return (String) content;
		} else if (content instanceof Multipart) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			((Multipart) content).writeTo(output);
			return output.toString();
		} else if (content instanceof InputStream) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			MailUtils.fillOutputStream(((InputStream) content), output);
			// A drained stream is dropped, so the next call fetches the content again.
			content = null;
			return output.toString();
		}
		return content.toString();
	}
	
	protected abstract Object getRawContent() throws IOException, MessagingException;
	
	public boolean isContentMultiPart() throws IOException, MessagingException {
		return getRawContent() instanceof Multipart;
	}
	
	public MessageMultiPart getMultiPartContent() throws IOException, MessagingException {
		// Returns null rather than an empty wrapper when the content is not multipart.
		if (isContentMultiPart()) {
			return new MessageMultiPart((Multipart) getRawContent());
		}
		return null;
	}

}
