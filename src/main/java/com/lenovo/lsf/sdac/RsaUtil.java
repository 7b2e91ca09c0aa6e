/*
 * Encrypts a UTF-8 text with a Base64 X.509 RSA public key under PKCS#1 v1.5 padding, with one
 * cipher call per block, and returns the joined blocks as Base64. Cipher failures reach the caller
 * as IOException.
 */
package com.lenovo.lsf.sdac;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/** RSA with a Base64 X.509 public key, block by block; the cipher text is Base64 without line breaks. */
class RsaUtil {
	static String encrypt(String key, String plain) throws IOException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException {
		RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// Each block takes the modulus length in bytes minus the 11 padding bytes: a 2048-bit key
		// gives 256 - 11 = 245 text bytes, so a 500-byte text needs three blocks and yields 768
		// cipher bytes.
		int block = (publicKey.getModulus().bitLength() + 7) / 8 - 11;
		byte[] data = plain.getBytes("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			for (int i = 0; i < data.length; i += block) {
				out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
			}
		} catch (GeneralSecurityException e) {
			throw new IOException("RSA encryption failed", e);
		}
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
