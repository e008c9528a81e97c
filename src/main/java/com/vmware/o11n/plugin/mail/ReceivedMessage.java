package com.vmware.o11n.plugin.mail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Object representation of e-mail message that has been received
 * 
 */

public class ReceivedMessage extends MessagePart {
	
	private Message message;
	/**
	 * Built on the first getHeaders call and reused afterwards.
	 */
	private Hashtable<String, String> headers;
	
	public ReceivedMessage(Message message) {
		this.message = message;
	}

	/**
	 * @return the 'from' addresses of the message
	 * @throws MessagingException
	 */
	public List<String> getFrom() throws MessagingException {
		Address[] addresses = message.getFrom();
		return getConvertedAddresses(addresses);
	}

	/**
	 * @return the 'to' addresses of the message
	 * @throws MessagingException
	 */
	public List<String> getTo() throws MessagingException {
		Address[] addresses = message.getRecipients(Message.RecipientType.TO);
		return getConvertedAddresses(addresses);
	}

	/**
	 * @return the 'cc' addresses of the message
	 * @throws MessagingException
	 */
	public List<String> getCc() throws MessagingException {
		Address[] addresses = message.getRecipients(Message.RecipientType.CC);
		return getConvertedAddresses(addresses);
	}

	/**
	 * @return the 'bcc' addresses of the message
	 * @throws MessagingException
	 */
	public List<String> getBcc() throws MessagingException {
		Address[] addresses = message.getRecipients(Message.RecipientType.BCC);
		return getConvertedAddresses(addresses);
	}

	/**
	 * @return the 'reply-to' addresses of the message
	 * @throws MessagingException
	 */
	public List<String> getReplyTo() throws MessagingException {
		Address[] addresses = message.getReplyTo();
		return getConvertedAddresses(addresses);
	}

	/**
	 * @return the subject of the message
	 * @throws MessagingException
	 */
	public String getSubject() throws MessagingException {
		return message.getSubject();
	}
	
	/**
	 * @return the unique ID within its designated email folder
	 */
	public int getId() {
		// This is the JavaMail message number, a position in the folder that can change when the
		// folder is expunged.
		return message.getMessageNumber();
	}

	/**
	 * @return the headers of the message
	 * @throws MessagingException
	 */
	public synchronized Hashtable<String, String> getHeaders() throws MessagingException {
		if (headers != null) {
			return headers;
		}
		// One value per name: a repeated header such as Received keeps only its last value. Keys
		// are case-sensitive, so getHeader needs the exact spelling.
		headers = new Hashtable<String, String>();
		Enumeration<Header> headersEnum = message.getAllHeaders();
		while (headersEnum.hasMoreElements()) {
			Header header = headersEnum.nextElement();
			headers.put(header.getName(), header.getValue());
		}
		return headers;
	}
	
	/**
	 * @param key
	 * @return the specific header value
	 * @throws MessagingException
	 */
	public String getHeader(String key) throws MessagingException {
		return getHeaders().get(key);
	}

	/**
	 * Flag the message for deletion
	 * @throws MessagingException
	 */
	public void delete() throws MessagingException {
		// Only sets the DELETED flag; the message remains until the folder is expunged or closed
		// with expunge.
		message.setFlag(Flags.Flag.DELETED, true);
	}
	
	/**
	 * @return a String representation of the content type of the message
	 * @throws MessagingException
	 */
	public String getContentType() throws MessagingException {
		return message.getContentType();
	}
	
	/**
	 * Get the fully qualified path of the folder in which this message is
	 * located 
	 * @return
	 * @throws MessagingException
	 */
	public String getFolder() throws MessagingException {
		return message.getFolder().getFullName();
	}

	/**
	 * @return The date the message was received
	 * @throws MessagingException
	 */
	public Date getReceivedDate() throws MessagingException {
		return message.getReceivedDate();
	}

	/**
	 * @return The date the message was sent
	 * @throws MessagingException
	 */
	public Date getSentDate() throws MessagingException {
		return message.getSentDate();
	}

	/**
	 * Flag indicating if the message has been deleted (expunged)
	 * @return true if the message has been deleted from the folder
	 */
	public boolean isExpunged() {
		return message.isExpunged();
	}
	
	
	/**
	 * Fetched once from the message and cached in content.
	 */
	@Override
	protected Object getRawContent() throws IOException, MessagingException {
		if (content == null) {
			content = message.getContent();
		}
		return content;
	}
	
	private List<String> getConvertedAddresses(Address[] addresses) {
		// Null and empty address arrays both yield an immutable empty list, so callers never get
		// null.
		if ((addresses != null) && (addresses.length > 0)) {
			List<String> addrList = new ArrayList<String>(addresses.length);
			for (Address address : addresses) {
				addrList.add(address.toString());
			}
			return addrList;
		}
		return Collections.emptyList();
	}	
	
}
