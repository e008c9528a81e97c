package com.vmware.o11n.plugin.mail;

import com.vmware.o11n.security.JSSECACertsTrustManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.mail.search.BodyTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.RecipientStringTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;
import javax.mail.util.SharedByteArrayInputStream;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *
 * Mail client API for Orchestrator Plugin
 * 
 * The mail client reads messages over the IMAP or POP3 protocol.
 * 
 * You can set connection timeout and socket timeout
 * You can enable SSL connection by calling enableSSL before connect.
 * 
 * 
 * 
 * </p>
 */
public class MailClient {

	// Log object for logging messages
	private final static Logger log = LoggerFactory.getLogger(MailClient.class);

	// SSL socket factory for ssl connections, backed by the JSSE CA certificates trust manager.
	static private SSLSocketFactory socketFactory = getSocketFactory();

	/*
	 * Max body part size limit in bytes
	 * Default is 10Mb
	 */
	static long maxBodyPartLimit = MailConstants.MAX_BODY_PART_LIMIT;
	
	/**
	 * Holds "imap" or "pop3", always lower case after setProtocol. connect adds the "s" for SSL.
	 */
	private String protocol = "imap";
	/**
	 * Timeouts are JavaMail millisecond strings, so "5000" means 5 seconds.
	 */
	private String conectionTimeout = MailConstants.DEFAULT_CONNECTION_TIMEOUT;
	private String socketTimeout = MailConstants.DEFAULT_SOCKET_TIMEOUT;
	private boolean sslEnabled = false;
	/**
	 * Holds timeouts, caller-supplied keys and the SSL socket factory objects. All of them go into
	 * the session created by connect.
	 */
	private Properties connectionProps = new Properties();
	private Session session = null;
	private Store store = null;
	private Folder folder;
	private boolean imapCompatibilityMode = false;

	/**
	 * Constructor. Sets default values to:
	 * connectionTimeout and socketTimeout to: 5000
	 */
	public MailClient() {
		setConnectionTimeout(conectionTimeout);
		setSocketTimeout(socketTimeout);
		// The factory is registered for imaps and pop3s whether or not SSL is enabled. It takes
		// effect only when connect picks one of those protocols.
		initSocketFactory();
	}

	/**
	 *  Enable SSL for the mail server connection. By default SSL is not enabled.
	 */
	public void enableSSL() {
		this.sslEnabled = true;
	}
	
	/**
	 * Set the mail timeout connection
	 * @param timeout
	 */
	public void setConnectionTimeout(String timeout) {
		// The key is set for all four protocol names because the one actually used is only known
		// in connect.
		connectionProps.setProperty("mail.imap.connectiontimeout", timeout);
		connectionProps.setProperty("mail.imaps.connectiontimeout", timeout);
		connectionProps.setProperty("mail.pop3.connectiontimeout", timeout);
		connectionProps.setProperty("mail.pop3s.connectiontimeout", timeout);
	}

	/**
	 * Set the mail socket timeout
	 * @param timeout
	 * 
	 */
	public void setSocketTimeout(String timeout) {
		// This is the read timeout on an open socket, separate from the connect timeout above.
		connectionProps.setProperty("mail.imap.timeout", timeout);
		connectionProps.setProperty("mail.imaps.timeout", timeout);
		connectionProps.setProperty("mail.pop3.timeout", timeout);
		connectionProps.setProperty("mail.pop3s.timeout", timeout);
	};
	
	/**
	 * Set arbitrary connection properties. For example:
	 * connectionProps.setProperty("mail.imaps.partialfetch", "false");
	 * 
	 * @param key
	 * @param value
	 */
	public void setSessionProperty(String key, String value)
	{
		connectionProps.setProperty(key, value);
	}
	
	/**
	 * Get Session property value by key
	 * 
	 * @param key
	 * @return the property value
	 */
	public String getSessionProperty(String key)  {
		return connectionProps.getProperty(key);
	}
	
	/**
	 * Set mail protocol to use: imap or pop3.
	 * Default is imap
	 * @param protocol
	 */
	public void setProtocol(String protocol) throws MailException {
		// Only the plain names are accepted. The SSL variants are chosen by enableSSL, so "imaps"
		// is rejected here.
		if (protocol.equalsIgnoreCase("imap") || protocol.equalsIgnoreCase("pop3"))
			this.protocol = protocol.toLowerCase();
		else {
			log.warn("Unsupported mail protocol: {}", protocol);
			throw new MailException("Unsupported protocol: " + protocol);
		}
	}
	
	/**
	 * Connect to the mail server
	 * @param host
	 * @param port
	 * @param username
	 * @param password
	 * @throws Exception 
	 */
	public void connect(String host, int port, String username, String password) throws Exception {
		session = Session.getInstance(connectionProps, null);
		// Appending "s" selects the imaps or pop3s store, which uses the SSL factory registered in
		// the constructor.
		store = session.getStore(sslEnabled ? protocol + "s" : protocol);
		store.connect(host, port, username, password);
	}
	
	/**
	 * Set the maximum message body part size.
	 * @param newSize new body part size in megabytes.
	 */
	public void setMaxBodyPartSize(int newSize) {
		// The size in bytes
		maxBodyPartLimit = newSize * 1024L * 1024;		
	}
	
	/**
	 * Enable IMAP Compatibility mode, which re-parses IMAP messages from their raw content.
	 */
	public void enableImapCompatibilityMode() {
		// This mode only affects folders reached over imap or imaps. POP3 messages are never
		// re-parsed.
		this.imapCompatibilityMode = true;
	}
	
	/**
	 * Disable IMAP Compatibility mode. 
	 */
	public void disableImapCompatibilityMode() {
		this.imapCompatibilityMode = false;
	}
	
	
	/**
	 *  Close the store (Disconnect from the mail server)
	 *  @throws Exception
	 */
	public void close() throws Exception {
		// Only the store is closed here. An open folder is not closed first, so pending deletions
		// are not expunged by this call.
		verifyConnected();
		store.close();
	}
	
	/**
	 * Get default folder
	 * @return the full name of the default folder
	 * @throws MailException 
	 */
	public String getDefaultFolder() throws MessagingException, MailException {
		verifyConnected();
		return store.getDefaultFolder().getFullName();
	}
	
	/**
	 * Get subfolders of opened folder
	 * @return the full names of the subfolders
	 * @throws Exception 
	 */
	public List<String> getSubFolders() throws Exception {
		verifyOpenedFolder();
		Folder[] folders = this.folder.list();
		return getConvertedFolders(folders);
	}

	/**
	 * Get subfolders of opened folder and subscribed.
	 * @return the full names of the subscribed subfolders
	 * @throws MessagingException 
	 * @throws MailException 
	 */
	public List<String> getSubscribedSubFolders() throws MailException, MessagingException {
		verifyOpenedFolder();
		Folder[] folders = folder.listSubscribed();
		return getConvertedFolders(folders);
	}
	
	private List<String> getConvertedFolders(Folder[] folders) {
		List<String> subFolderNames = new ArrayList<>(folders.length);
		for(Folder folder: folders) 
		{
			subFolderNames.add(folder.getFullName());
		}
		return subFolderNames;
	}

	/**
	 * Get user namespaces 
	 * @param userName
	 * @return the full names of the namespace folders
	 * @throws MessagingException 
	 * @throws MailException 
	 */
	public List<String> getUserNamespaces(String userName) throws MessagingException, MailException {
		verifyConnected();
		Folder[] folders = store.getUserNamespaces(userName);
		List<String> folderNames = new ArrayList<String>();
		for(Folder folder: folders)
		{
			folderNames.add(folder.getFullName());
		}
		return folderNames;	
	}
	

	
	/**
	 * Set the delete flag on message
	 * @param msgNumber
	 * @throws MessagingException 
	 * @throws MailException 
	 */
	public void deleteMessage(String msgNumber) throws MessagingException, MailException {
		verifyOpenedFolder();
		// Message numbers are 1-based. A non-numeric string throws NumberFormatException before
		// the server is contacted.
		Message msg = folder.getMessage(Integer.parseInt(msgNumber));
		// This only marks the message. It is removed by expungeMessages or closeFolder.
		msg.setFlag(Flags.Flag.DELETED, true);
	}

	/**
	 * Set the delete flag on messages. Messages are specified by their message numbers.
	 * Does not physically delete the messages.
	 * 
	 * @param msgNumbers
	 * @throws MessagingException 
	 */
	public void deleteMessages(List<String> msgNumbers) throws MessagingException {
		// A null or empty list does nothing.
		if (msgNumbers != null && msgNumbers.size() > 0) {
			int size = msgNumbers.size();
			int[] numbers = new int[size];
			for (int i = 0; i < size; i++) 
				numbers[i] = Integer.parseInt(msgNumbers.get(i));
			Message[] messagesToDel = folder.getMessages(numbers);
			for (Message msg: messagesToDel) {
				msg.setFlag(Flags.Flag.DELETED, true);
			}
		}
	}

	/**
	 * Physically expunges deleted messages.
	 * 
	 * @throws MessagingException
	 * @throws MailException
	 */
	public List<ReceivedMessage> expungeMessages() throws MessagingException, MailException {
		verifyOpenedFolder();
		// Returns the messages that were removed. Their numbers no longer refer to messages in the
		// folder.
		Message[] expunged = folder.expunge();
		return getConvertedMessages(expunged);
	}

	/**
	 * Set default folder and open it to perform further operations.
	 * @throws Exception 
	 */
	public void openDefaultFolder() throws Exception {
		verifyConnected();
		folder = store.getDefaultFolder();
		if(folder == null)
			throw new Exception("There is no default folder");
		if((folder.getType() & Folder.HOLDS_MESSAGES) == 0)
			return;
		try {
			// Read/write is tried first. If that fails, the folder is opened read-only, and later
			// flag changes or expunges on it can fail.
			folder.open(Folder.READ_WRITE);
		} catch (MessagingException ex ) {
			// If read-only
			log.warn("Not allowed to open folder in read/write mode!");
			folder.open(Folder.READ_ONLY);
		}
	}
	
	/**
	 * Open mail folder that already exists. if does not exists throws exception
	 * 
	 * @throws Exception 
	 */
	public void openFolder(String folderName) throws Exception {
		verifyConnected();
		folder = store.getFolder(folderName);
		if(folder == null)
			throw new Exception("Invalid folder: " + folderName);
		try {
			folder.open(Folder.READ_WRITE);
		} catch (MessagingException ex ) {
			// If read-only
			log.warn("Not allowed to open folder '{}' in read/write mode!", folderName);
			folder.open(Folder.READ_ONLY);
		} 
	}

	
	/**
	 * Close the opened folder. Expunge deleted messages.
	 * 
	 * @throws MailException
	 * @throws MessagingException
	 */
	public void closeFolder() throws MailException, MessagingException  {
		verifyOpenedFolder();
		// true expunges every message marked deleted as the folder closes.
		folder.close(true);
	}
	
	
	/**
	 * Get total message count for opened folder 
	 * 
	 * @return the message count
	 * @throws MailException
	 * @throws MessagingException
	 */
	public int getMessageCount() throws MailException, MessagingException {
		verifyOpenedFolder();
		return folder.getMessageCount();
	}
	
	/**
	 * Get count of new messages in the opened folder;
	 * @return size
	 * @throws MessagingException 
	 * @throws MailException 
	 */
	public int getNewMessageSize() throws MailException, MessagingException {
		verifyOpenedFolder();
		// Despite the name, this returns a count of messages, not a size.
		return folder.getNewMessageCount();
	};

	/**
	 * Get unread messages(not marked Seen).
	 * @return the unseen messages
	 * @throws MessagingException 
	 * @throws MailException 
	 */
	public List<ReceivedMessage> getUnseenMessages() throws MessagingException, MailException {
		Flags flag = new Flags(Flags.Flag.SEEN);
		// false selects messages whose SEEN flag is not set.
		return getFlagedMessages(flag, false);
	}
	
	/**
	 * Get recent messages(marked Recent) 
	 * @return the recent messages
	 * @throws MessagingException 
	 * @throws MailException 
	 */
	public List<ReceivedMessage> getRecentMessages() throws MessagingException, MailException {
		Flags flag = new Flags(Flags.Flag.RECENT);
		return getFlagedMessages(flag, true);
	}
	
	/**
	 * Get deleted messages(marked Deleted) 
	 * @return the deleted messages
	 * @throws MessagingException 
	 * @throws MailException 
	 */
	public List<ReceivedMessage> getDeletedMessages() throws MessagingException, MailException {
		Flags flag = new Flags(Flags.Flag.DELETED);
		return getFlagedMessages(flag, true);
	}

	/**
	 * Get message which matches the from pattern.
	 * 
	 * @param pattern part of the from address to match
	 * @throws MailException 
	 */
	public List<ReceivedMessage> searchFromAddress(String pattern) throws MessagingException, MailException {
		FromStringTerm fromTerm = new FromStringTerm(pattern);
		return getTermedMessages(fromTerm);
	}

	/**
	 * Get messages which matches the recepient address(TO, CC or BCC header
	 * field is matched)
	 * 
	 * @param pattern
	 * @throws MailException 
	 */
	public List<ReceivedMessage> searchRecipientAddress(String pattern) throws MessagingException, MailException {
		RecipientStringTerm toTerm = new RecipientStringTerm(Message.RecipientType.TO, pattern);
		RecipientStringTerm ccTerm = new RecipientStringTerm(Message.RecipientType.CC, pattern);
		RecipientStringTerm bccTerm = new RecipientStringTerm(Message.RecipientType.BCC, pattern);
		// A message matches if the pattern appears in any of its TO, CC or BCC addresses.
		OrTerm recipientTerm = new OrTerm(new SearchTerm[] { toTerm, ccTerm, bccTerm });
		return getTermedMessages(recipientTerm);
	}
	
	/**
	 * Search messages that which  contain given pattern in their body
	 * @param pattern
	 * @throws MessagingException 
	 * @throws MailException 
	 */
	public List<ReceivedMessage> searchBodyMessage(String pattern) throws MessagingException, MailException {
		SearchTerm bodyTerm = new BodyTerm(pattern);
		return getTermedMessages(bodyTerm);
	}
	
	/**
	 * Searches messages by their subject
	 * @param pattern
	 * @throws Exception 
	 */
	public List<ReceivedMessage> searchSubjectMessage(String pattern) throws Exception {
		SearchTerm bodyTerm = new SubjectTerm(pattern);
		return getTermedMessages(bodyTerm);
	}
	

	/**
	 * Get message instance number 
	 * @param msgNumber
	 * @return the message, or null if there is none
	 * @throws Exception 
	 */
	public ReceivedMessage getMessage(String msgNumber) throws Exception {
		verifyOpenedFolder();
		Message msg = folder.getMessage(Integer.parseInt(msgNumber));
		ReceivedMessage receivedMessage = null;
		if(msg != null) 
			receivedMessage = getConvertedMessages(new Message[] { msg }).get(0);
		return receivedMessage;
	}

	/**
	 * Returns a list of messages with message numbers between start and end.
	 * 
	 * @param startMsgNumber Start message number
	 * @param endMsgNumber End message number
	 * @return List of ReceivedMessage instances
	 * @throws NumberFormatException
	 * @throws MessagingException
	 * @throws MailException
	 */
	public List<ReceivedMessage> getMessagesBetween(String startMsgNumber, String endMsgNumber) throws NumberFormatException, MessagingException, MailException {
		verifyOpenedFolder();
		// Both bounds are 1-based and inclusive. For example, "3" and "5" return messages 3, 4 and
		// 5.
		Message[] messages =  folder.getMessages(Integer.parseInt(startMsgNumber), Integer.parseInt(endMsgNumber));
		// Envelope, content info, flags and the X-Mailer header are fetched in one batch before
		// conversion instead of one message at a time.
		FetchProfile fp = createFetchProfileAll();
		folder.fetch(messages, fp);
		return getConvertedMessages(messages);
	}
	
	/**
	 * Gets the messages from an open folder. This may be partially fetched
	 * 
	 * @return Mail messages
	 * @throws MessagingException 
	 * @throws MailException 
	 */
	public List<ReceivedMessage> getMessages() throws MessagingException, MailException	 {
		verifyOpenedFolder();
		Message[] messages =  folder.getMessages();
		FetchProfile fp = createFetchProfileAll();
		folder.fetch(messages, fp);
		return getConvertedMessages(messages);
	}

	/*
	 * Helper method for fetching all information available
	 * 
	 * @return Fully loaded fetch profile
	 */
	private FetchProfile createFetchProfileAll() {
		FetchProfile fp = new FetchProfile();
		fp.add(FetchProfile.Item.ENVELOPE);
		fp.add(FetchProfile.Item.CONTENT_INFO);
		fp.add(FetchProfile.Item.FLAGS);
		fp.add("X-Mailer");
		return fp;
	}
	

	
	// Register the socket factory for the imaps and pop3s protocols

	private void initSocketFactory() {
		// setup SSL socket factory with JSSE trust manager
		if(socketFactory != null) {
			connectionProps.put("mail.imaps.ssl.socketFactory", socketFactory);
			connectionProps.put("mail.pop3s.ssl.socketFactory", socketFactory);
		}
		connectionProps.setProperty("mail.imaps.ssl.checkserveridentity", "true");
		connectionProps.setProperty("mail.pop3s.ssl.checkserveridentity", "true");
	}

	private static SSLSocketFactory getSocketFactory(){
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			TrustManager tm[] = {new JSSECACertsTrustManager()};
			sc.init(null, tm, new SecureRandom());
			return sc.getSocketFactory();
		} catch (Exception ex) {
			log.error("Unable to create SSL socket factory: ", ex);
		}
		return null;
	}
	
	// Search messages whose given flags are set or not set

	private List<ReceivedMessage> getFlagedMessages(Flags flags, boolean set) throws MailException, MessagingException {
		FlagTerm flagTerm = new FlagTerm(flags, set);
		return getTermedMessages(flagTerm);
	}
	
	/*
	 * Do search according the given search term and convert messages
	 */

	private List<ReceivedMessage> getTermedMessages(SearchTerm searchTerm) throws MailException, MessagingException {
		verifyOpenedFolder();
		Message[] messages = folder.search(searchTerm);
		return getConvertedMessages(messages);
	}

	// Does convertion of javax.mail.Message to ReceivedMessage type 
	
	private List<ReceivedMessage> getConvertedMessages(Message[] messages) throws MailException {
		List<ReceivedMessage> result = new ArrayList<>(messages.length);
		for (Message msg : messages) {
			// Only protocols containing "imap" are re-parsed, which covers imap and imaps. Expunged
			// messages can no longer be read, so they are left as they are.
			if(imapCompatibilityMode && StringUtils.contains(protocol, "imap") && !msg.isExpunged())
				msg = processImapIncompatibleMessage(msg);
			result.add(new ReceivedMessage(msg));
		}
		return result;
	}

	// Re-parses a message from its raw content into a MimeMessage
	private Message processImapIncompatibleMessage(Message message) throws MailException {
		ByteArrayOutputStream bos = null;
		SharedByteArrayInputStream bis = null;
		MimeMessage imapComaptibleMessage = null;
		try {
			bos = new ByteArrayOutputStream();
			// The whole raw message is held in memory twice, in the stream and in its byte array
			// copy. A 4 MB message briefly needs about 8 MB.
			message.writeTo(bos);
			// SharedByteArrayInputStream lets the new MimeMessage read parts straight from this
			// buffer.
			bis = new SharedByteArrayInputStream(bos.toByteArray());
			imapComaptibleMessage = new MimeMessage(session, bis);
		} catch (IOException e) {
			throw new MailException("Could not process the message in IMAP compatible mode!", e);
		} catch (MessagingException e) {
			throw new MailException("Could not process the message in IMAP compatible mode!", e);
		} finally {
			// Closing byte-array streams leaves their data readable, so the new message can still
			// reach its content.
			IOUtils.closeQuietly(bos);
			IOUtils.closeQuietly(bis);
		}
		return imapComaptibleMessage;
	}

	// Verify if the folder is open.
	
	private void verifyOpenedFolder() throws MailException {
		// folder is null only until a folder has been opened. Every folder operation checks this
		// first.
		if (folder == null) {
			log.warn("There is no an opened folder!");
			throw new MailException("There is no an opened folder!");
		} 
	}
	/**
	 * store is set only by connect, so every store operation needs a prior connect.
	 */
	private void verifyConnected() throws MailException {
		if(store == null) 
			throw new MailException("Client is not connected");
	}
	
	

}
