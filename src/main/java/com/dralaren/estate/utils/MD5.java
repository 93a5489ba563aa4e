/*
 * Hashes a string to a fixed 32-character lower-case hex text, which FilesTool uses as cache file
 * names.
 */
package com.dralaren.estate.utils;

import java.security.MessageDigest;

/**
 * MD5 of a string, used to name cached files.
 */
public class MD5 {

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of s.
	 */
	public static String MD5Encode(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				// & 0xff turns a negative byte such as -1 into 255, printed ff; %02x pads 10 to
				// 0a.
				sb.append(String.format("%02x", digest[i] & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
