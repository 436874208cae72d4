/*
 * AES helpers. encrypt and decrypt share crypt and differ only in cipher mode, and getKey returns
 * the built-in key as UTF-8 bytes.
 */
package com.evrovan.speech.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES（ECB，PKCS5填充），密钥是库自己的常量
 */
public class EncryptUtil
{
	private static final String KEY = "evrovanSpeechKit";

	public static byte[] getKey()
	{
		return KEY.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] encrypt(byte[] data, byte[] key) throws GeneralSecurityException
	{
		return crypt(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decrypt(byte[] data, byte[] key) throws GeneralSecurityException
	{
		return crypt(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] crypt(int mode, byte[] data, byte[] key) throws GeneralSecurityException
	{
		// A new Cipher is created for each call, so calls share no cipher state. init throws when
		// the key is not 16, 24 or 32 bytes long.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		// Output is padded to whole 16-byte blocks, so 20 input bytes encrypt to 32. On decrypt,
		// input of a bad length or with invalid padding throws.
		return cipher.doFinal(data);
	}
}
