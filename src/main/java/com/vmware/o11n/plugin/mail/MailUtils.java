/*
 * Stateless helpers for the mail plugin; the only one here copies an input stream to an output
 * stream.
 */
package com.vmware.o11n.plugin.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class for Mail plugin
 * 
 */
public final class MailUtils {
	
	private static final int READ_BUFFER = 10240;
	
	private MailUtils() {
	}
	
	/**
	 * Copies in 10240-byte chunks until read returns -1, writing only len bytes per read; neither
	 * stream is flushed or closed, so the caller owns both.
	 */
	public static void fillOutputStream(InputStream input, OutputStream out) throws IOException {
		byte[] buff = new byte[READ_BUFFER];
		int len = input.read(buff);
		while (len != -1) {
			out.write(buff, 0, len);
			len = input.read(buff);
		}
	}

}
