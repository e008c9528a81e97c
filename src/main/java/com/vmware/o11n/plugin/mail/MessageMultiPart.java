package com.vmware.o11n.plugin.mail;

import javax.mail.MessagingException;
import javax.mail.Multipart;

/**
 * Object representation of a message multipart
 * This part can contain multiple message body parts
 *
 */
public class MessageMultiPart {

	private Multipart multiPart;

	public MessageMultiPart(Multipart multiPart) {
		this.multiPart = multiPart;
	}

	/**
	 * Get the number of parts in this multipart
	 * @return int the number of parts in this multipart
	 * @throws MessagingException
	 */
	public int getPartsCount() throws MessagingException {
		return multiPart.getCount();
	}

	/**
	 * Get the specific body part based on its index
	 * @param index int the index of the sought body part
	 * @return MessageBodyPart object representation
	 * @throws MessagingException if an index out of bounds for this operation
	 */
	public MessageBodyPart getBodyPart(int index) throws MessagingException {
		// Valid indexes run from 0 to count - 1. With 3 parts, index 3 fails with "Max allowed
		// index: 2", and an empty multipart reports -1.
		int maxIndex = multiPart.getCount();
		if ((index >= 0) && (index < maxIndex)) {
			return new MessageBodyPart(multiPart.getBodyPart(index));
		} else {
			throw new MessagingException("Invalid index provided! Max allowed index: " + (maxIndex - 1));
		}
	}
}
