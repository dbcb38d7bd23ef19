/*
 * Static crypto helpers used to build a password-based AES key: an 8-byte random salt, a fixed
 * iteration count, PBKDF2 with HMAC-SHA1 producing 256 bits, plus HMAC-SHA256 and AES in CBC mode
 * with PKCS7 padding. encryptData returns the IV the cipher chose along with the ciphertext.
 * decryptData needs that same IV and the same key to recover the data.
 */
package com.intuit.spc.authorization.internal;

import java.security.AlgorithmParameters;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtility
{
	public static class EncryptionResult
	{
		public byte[] initializationVector;
		public byte[] encrypedData;
	}
	
	public static byte[] getRandomSalt()
	{
		SecureRandom secureRandom = new SecureRandom();
		// A new SecureRandom and a new salt are made on each call, so two keys derived from the
		// same password differ.
		byte[] salt = new byte[8];
		secureRandom.nextBytes(salt);
		return salt;
	}
	
	public static int secureKeyIterationCount()
	{
		return 10000;
	}
	
	public static SecretKey generateAesKeyForPassword(char[] pass, byte[] salt, int iterationCount) throws Exception {
	    // 256 is the key length in bits, so the derived key is 32 bytes and gives AES-256.
	    KeySpec keySpec = new PBEKeySpec(pass, salt, iterationCount, 256);
	    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
	    SecretKey secretKey = factory.generateSecret(keySpec);
	    // Re-wrapping the derived bytes as an "AES" key lets both Cipher and Mac accept the same
	    // key.
	    SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");
	    return secretKeySpec;
	}
	
	public static byte[] calculateHmacWithKey(SecretKey key, byte[] data) throws Exception
	{
		Mac hmac = Mac.getInstance("HmacSHA256");
		hmac.init(key);
		return hmac.doFinal(data);
	}
	
	public static EncryptionResult encryptData(byte[] data, SecretKey key) throws Exception
	{
		Cipher encryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
    	encryptCipher.init(Cipher.ENCRYPT_MODE, key);
    	// the cipher generates a random IV, which must be kept for decryption
    	AlgorithmParameters params = encryptCipher.getParameters();
    	byte[] iv = params.getParameterSpec(IvParameterSpec.class).getIV();

    	EncryptionResult r = new EncryptionResult();
    	r.initializationVector = iv;
    	// PKCS7 padding rounds the output up to the next multiple of 16 bytes. For example, 20
    	// bytes become 32, and 32 bytes become 48.
    	r.encrypedData = encryptCipher.doFinal(data);
    	return r;
	}
	
	public static byte[] decryptData(byte[] encryptedData, SecretKey key, byte[] iv) throws Exception
	{
		Cipher decryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
    	decryptCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
    	// With a wrong key, doFinal usually fails its padding check and throws.
    	return decryptCipher.doFinal(encryptedData);
	}
}
