package aes;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements the AES encryption/decryption algorithms for text data.
 *
 */
public class AES
{
	/**
	 * This method encrypt the given text by using given key.
	 * 
	 * The encrypted text is after that returned as a BASE64 encoded string.
	 * 
	 * @param cleartext		text that will be encrypted
	 * @param key			key that will be used for encrypting data (extended or cut to length 16)
	 * @return				encrypted text (as a BASE64 encoded string, if operation succeeded else "null" will be returned
	 */
	public static String encrypt(String cleartext, String key)
	{
		// A null text or key yields null instead of an exception.
		if (cleartext == null || key == null)
		{
			return null;
		}
		
		// getBytes here and new String in decrypt both use the platform default charset, so both
		// sides must share it.
		byte[] rawData = encrypt(cleartext.getBytes(), key);
		
		if (rawData != null)
		{
			// NO_WRAP gives a single line without line breaks, and decrypt decodes with the same
			// flag.
			return Base64.encodeToString(rawData, Base64.NO_WRAP);
		}
	
		return null;
	}
	
	/**
	 * This method encrypt the given data by using given key.
	 * 
	 * The encrypted data will be returned
	 * 
	 * @param clearData		data that will be encrypted
	 * @param key			key that will be used for encrypting data (extended or cut to length 16)
	 * @return				encrypted data, if operation succeeded else "null" will be returned
	 */
	public static byte[] encrypt(byte[] clearData, String key)
	{
		if (clearData == null || key == null)
		{
			return null;
		}
		
		try
		{
			// create a secret key
			SecretKeySpec skeySpec = new SecretKeySpec(getKey(key).getBytes(), "AES");
			
			// create cipher
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			// create vector
			IvParameterSpec ivSpec = new IvParameterSpec(new byte[cipher.getBlockSize()]);
			
			// encrypt
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
			// PKCS5 padding makes the output a whole number of 16-byte blocks: 5 bytes become 16,
			// and 16 bytes become 32.
			return cipher.doFinal(clearData);
		}
		catch (Exception e)
		{
			// failures are reported by returning null
		}
		
		return null;
	}
	
	/**
	 * This method decrypt the given text by using given key.
	 * 
	 * The method assumes that the text is a BASE64 encoded string to decode.
	 * 
	 * The decoded text is after that returned as string.
	 * 
	 * @param encryptedtext		text that will be decrypted
	 * @param key				key that will be used for decrypting data (extended or cut to length 16)
	 * @return					decrypted text, if operation succeeded else "null" will be returned
	 */
	public static String decrypt(String encryptedtext, String key)
	{
		if (encryptedtext == null || key == null)
		{
			return null;
		}
		
		// Malformed Base64 throws IllegalArgumentException here, because only the byte overload
		// catches failures.
		byte[] encryptedData = Base64.decode(encryptedtext, Base64.NO_WRAP);
		byte[] rawData = decrypt(encryptedData, key);

		if (rawData != null)
		{
			return new String(rawData);
		}
		
		return null;
	}
	
	/**
	 * This method decrypt the given data by using given key.
	 *
	 * @param encryptedData		data that will be decrypted
	 * @param key				key that will be used for decrypting data (extended or cut to length 16)
	 * @return					decrypted data, if operation succeeded else "null" will be returned
	 */
	public static byte[] decrypt(byte[] encryptedData, String key)
	{
		if (encryptedData == null || key == null)
		{
			return null;
		}
		
		try
		{
			// create a secret key
			SecretKeySpec skeySpec = new SecretKeySpec(getKey(key).getBytes(), "AES");

			// create cipher
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			
			// create vector
			IvParameterSpec ivSpec = new IvParameterSpec(new byte[cipher.getBlockSize()]);

			// decrypt
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
			// A wrong key or altered data usually fails the padding check and ends in null.
			return cipher.doFinal(encryptedData);
		}
		catch (Exception e)
		{
			// failures are reported by returning null
		}
		
		return null;
	}
	
	/**
	 * This method extend the given key, if the length is smaller than 16 characters.
	 * 
	 * The given key is repeated until the length reach the needed length for the algorithm.
	 * 
	 * @param key		Key that will be used with AES algorithm
	 * @return			Extended key (length 16 characters)
	 */
	private static String getKey(String key)
	{
		// Example: "abc" is repeated to 18 characters and cut to "abcabcabcabcabca". Keys longer
		// than 16 are cut to 16.
		StringBuffer s = new StringBuffer(key);
		
		// an empty key cannot be extended
		if (s.length() < 16 && key.length() > 0)
		{
			while (s.length() < 16)
			{
				s.append(key);
			}
		}
		
		// For an empty key this throws StringIndexOutOfBoundsException, which the callers' catch
		// turns into null.
		s.delete(16, s.length());
		
		return s.toString();
	}
}
