/*
 * Computes the SHA-1 digest of a file's whole contents, read into memory at once, and returns it
 * as lowercase hex with two digits per byte, so byte 0x0a becomes "0a".
 */
package com.talrarex.PZ.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Suma kontrolna pliku.
 */
public class ChecksumUtils
{
	/** SHA-1 zawartosci pliku jako 40 znakow szesnastkowych. */
	public static String getFileSHA1Checksum(String path) throws NoSuchAlgorithmException, IOException
	{
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(Paths.get(path)));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest)
		{
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
