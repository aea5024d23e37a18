package com.talrarex.util.extension.P0010;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the stored database passwords with DES; the encrypted text is Base64 (the
 * callers store it with the prefix "enc_").
 */
public class DesEncrypter
{
	/**
	 * The DES key of the stored passwords (8 bytes).
	 */
	public static final byte[] rawKey = "P0010key".getBytes( StandardCharsets.US_ASCII );

	private final SecretKeySpec key;

	public DesEncrypter( SecretKeySpec key )
	{
		this.key = key;
	}

	public String encrypt( String text )
	{
		try
		{
			Cipher cipher = Cipher.getInstance( "DES/ECB/PKCS5Padding" );
			cipher.init( Cipher.ENCRYPT_MODE, key );
			return Base64.getEncoder().encodeToString( cipher.doFinal( text.getBytes( StandardCharsets.UTF_8 ) ) );
		}
		catch( Exception e )
		{
			throw new IllegalStateException( "Cannot encrypt", e );
		}
	}

	public String decrypt( String encrypted )
	{
		try
		{
			Cipher cipher = Cipher.getInstance( "DES/ECB/PKCS5Padding" );
			cipher.init( Cipher.DECRYPT_MODE, key );
			return new String( cipher.doFinal( Base64.getDecoder().decode( encrypted ) ), StandardCharsets.UTF_8 );
		}
		catch( Exception e )
		{
			throw new IllegalStateException( "Cannot decrypt", e );
		}
	}
}
