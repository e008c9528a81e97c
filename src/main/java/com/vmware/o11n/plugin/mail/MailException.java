/*
 * Checked exception for mail plugin failures, built with no detail, with a message, or with a
 * message and its cause.
 */
package com.vmware.o11n.plugin.mail;

/**
 * Exception for Mail plugin
 * 
 */

public class MailException extends Exception {

	private static final long serialVersionUID = 1L;

	public MailException() {
		super();
	}

	public MailException(String message) {
		super(message);
	}

	public MailException(String message, Throwable cause) {
		super(message, cause);
	}
}
