/*
 * Package-private constants for the mail plugin: the body-part size ceiling, JavaMail
 * property-name prefixes and timeout key suffixes for plain and secure IMAP and POP3, protocol
 * names, and default timeout values.
 */
package com.vmware.o11n.plugin.mail;

/**
 * Mail Plugin Constants
 * 
 * 
 */
public class MailConstants {
	
	// Maximum limit for Messsage body part size in bytes (10 MB)
	final static int MAX_BODY_PART_LIMIT = 10485760;
	
	/**
	 * Suffixes meant to follow one of the prefixes below, giving keys such as mail.imap.timeout.
	 */
	final static String CONNECTION_TIMEOUT = "connectiontimeout";
	final static String SOCKET_TIMEOUT = "timeout";
	final static String IMAP_PROP = "mail.imap.";
	final static String IMAPS_PROP = "mail.imaps.";
	final static String POP3_PROP = "mail.pop3.";
	final static String POP3S_PROP = "mail.pop3s.";

	final static String IMAP_PROTOCOL = "imap";
	final static String POP3_PROTOCOL = "pop3";

	/**
	 * Kept as strings, which is the value type Properties holds.
	 */
	final static String DEFAULT_CONNECTION_TIMEOUT = "5000";
	final static String DEFAULT_SOCKET_TIMEOUT = "5000";

}
