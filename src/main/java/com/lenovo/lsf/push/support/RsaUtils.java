/*
 * Encrypts a UTF-8 text with an RSA public key, or recovers a text with one. Both go through run,
 * which feeds the data to one PKCS#1 cipher in fixed-size pieces and joins what each call returns.
 * publicKey rebuilds the key from its encoded form, and blockSize gives the modulus length in
 * bytes.
 */
package com.lenovo.lsf.push.support;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with a public key given as unpadded URL-safe Base64 of its X.509 form. Texts longer than a
 * block are coded block by block; the cipher text is unpadded URL-safe Base64.
 */
public class RsaUtils {
	public static String encrypt(String key, String plain) throws Exception {
		RSAPublicKey publicKey = publicKey(key);
		// PKCS#1 v1.5 padding takes at least 11 bytes of every block, so a 1024-bit key (128-byte
		// blocks) carries 117 text bytes per block; a 300-byte text becomes three blocks, 384
		// cipher bytes.
		return Base64Util.encodeUnpadded(run(Cipher.ENCRYPT_MODE, publicKey, plain.getBytes("UTF-8"),
				blockSize(publicKey) - 11));
	}

	public static String decryptByPublicKey(String key, String cipherText) throws Exception {
		RSAPublicKey publicKey = publicKey(key);
		// Cipher text is read in whole modulus-size blocks, and the pieces are joined before UTF-8
		// decoding, so a character split across blocks still comes out whole.
		return new String(run(Cipher.DECRYPT_MODE, publicKey, Base64Util.decodeUnpadded(cipherText),
				blockSize(publicKey)), "UTF-8");
	}

	private static RSAPublicKey publicKey(String key) throws Exception {
		return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64Util.decodeUnpadded(key)));
	}

	private static int blockSize(RSAPublicKey key) {
		return (key.getModulus().bitLength() + 7) / 8;
	}

	private static byte[] run(int mode, Key key, byte[] data, int block) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i += block) {
			out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
		}
		return out.toByteArray();
	}
}
