/*
 * 平台替身：代替厂商平台的 com.lornelor.util.Encryption。
 * Stand-in for the maker's platform: digests as lower-case hex text.
 */
package com.lornelor.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public enum Encryption
{
	/** 32位小写十六进制MD5 */
	MD5,
	/** 32位MD5的中间16位（第8到24位） */
	MD5_16BIT;

	public String encode(byte[] data)
	{
		String hex = md5Hex(data);
		return this == MD5_16BIT ? hex.substring(8, 24) : hex;
	}

	private static String md5Hex(byte[] data)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for(byte b : digest)
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			return sb.toString();
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
