/*
 * Decodes a Base64 string and DES-decrypts it with a key built from the key string's bytes,
 * returning the plaintext in the platform default charset.
 */
package net.alnetro.linkus.sdk.onboard;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class DesDecryptor extends PacketHandler{
	public static String decrypt(String src, String key){

		byte[] input;
		String crypted2;
		try {
			input = Base64.decode(src, Base64.DEFAULT);
			SecureRandom sr = new SecureRandom();
			DESKeySpec dks = new DESKeySpec(key.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher desCipher = Cipher.getInstance("DES");
			desCipher.init(Cipher.DECRYPT_MODE, securekey, sr);
			byte[] clearText = desCipher.doFinal(input);
			crypted2 = new String(clearText);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as bad Base64, a key shorter than 8 bytes or bad padding, is
			// printed and returned as null.
			crypted2 = null;
		}

		return crypted2;
	}

}
