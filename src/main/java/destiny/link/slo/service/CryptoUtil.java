/*
 * Encrypts UTF-8 text with AES and returns it as Base64. The AES key is derived from a key string
 * of any length, so callers never size keys themselves.
 */
package destiny.link.slo.service;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the authentication parameters sent to the SLO server.
 */
public class CryptoUtil {

	/**
	 * AES(ECB, PKCS5Padding)로 암호화한다. 키는 key의 SHA-256 다이제스트 앞 16바이트.
	 * 
	 * @param text 평문 (UTF-8)
	 * @param key 암호화 키 (API 키 또는 토큰)
	 * @return Base64로 인코딩된 암호문
	 * @throws Exception
	 */
	public static String encrypt(String text, String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// Taking 16 of the 32 SHA-256 bytes always gives a valid AES-128 key, whatever the length
		// of key.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
		
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
	}
}
