// Stand-in for the orchestration server's SDK class of the same name (the server is not here).
package ch.dunes.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the secrets kept in plug-in configuration files: AES-GCM under this
 * stand-in's own key, written as Base64 text (a random IV, then the cipher text and its tag).
 * Text that this class did not encrypt fails to decrypt.
 */
public final class EncryptHelper {

	private static final int IV_LENGTH = 12;

	private EncryptHelper() {
	}

	public static String encrypt(String text) throws IOException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot encrypt", e);
		}
	}

	public static String decrypt(String text) throws GeneralSecurityException {
		byte[] data = Base64.getDecoder().decode(text);
		if (data.length <= IV_LENGTH)
			throw new GeneralSecurityException("Not an encrypted value");
		byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH)).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		byte[] key = MessageDigest.getInstance("SHA-256").digest("mail plug-in configuration".getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
