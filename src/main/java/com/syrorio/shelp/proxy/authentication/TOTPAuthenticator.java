/*
 * Creates and checks time-based one-time codes. createCredentials fills one random buffer, encodes
 * its leading bytes as the secret, derives a validation code from them and turns the remaining
 * bytes into scratch codes. checkCode decodes a secret, turns a millisecond timestamp into a
 * 30-second step and accepts a code that any step in the configured window produces. Both paths
 * compute codes with calculateCode over HMAC-SHA1, with sizes and moduli taken from TOTPConfig.
 */
package com.syrorio.shelp.proxy.authentication;

import bcutil.BCUtil;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;

import utils.string.Base32;

public class TOTPAuthenticator {

	private final TOTPConfig config;
	private static final int TIME_STEP_SIZE_MS               = 30 * 1000;
	private static final int	BASE32			= 0;
	private static final int	BASE64			= 1;
	/**
	 * Selects Base32 both for encoding new secrets and for decoding checked ones; the two must
	 * agree, or stored secrets fail to verify.
	 */
	private static final int KEY_REPRESETATION       = BASE32;
	private static final String HMAC_HASH_FUNCTION           = "HmacSHA1";
	private static final int SCRATCH_CODE_INVALID            = -1;
	
	public TOTPAuthenticator( TOTPConfig totpConfig ) {
		this.config = totpConfig;
	}
	
	/**
	 * Encodes the step counter as 8 big-endian bytes and HMACs it with the key. It then takes 4
	 * bytes starting at the offset given by the low 4 bits of the last hash byte, clears the sign
	 * bit and reduces the result modulo 10^digits. Example: a truncated value of 0x50EF7F19 =
	 * 1357872921 with 6 digits gives 872921.
	 */
	private int calculateCode( byte[] key, long tm ) throws Exception {
		// Allocating an array of bytes to represent the specified instant of time.
		byte[] data = new byte[8];
		long value = tm;
		
		for( int i = 8; i-- > 0; ) {
			data[i] = (byte)value;
			value >>>= 8;
		}
		
		try {
			SecretKeySpec signKey = new SecretKeySpec(key, HMAC_HASH_FUNCTION);
			Mac mac = Mac.getInstance(HMAC_HASH_FUNCTION);
			mac.init(signKey);
			byte[] hash = mac.doFinal(data);
			
			int offset = hash[hash.length - 1] & 0xF;
			long truncatedHash = 0;
			
			for( int i = 0; i < 4; ++i ) {
				truncatedHash <<= 8;
				truncatedHash |= ( hash[offset+i] & 0xFF);
			}
			
			truncatedHash &= 0x7FFFFFFF;
			truncatedHash %= config.getKeyModulus(); // constrain by the key modulus
			
			return (int)truncatedHash;
		} catch (Exception ex) {
			throw new Exception("Error calculating the authenticator code", ex);
		}
	}
	
	/**
	 * Integer division of milliseconds by 30000, so 90000 ms is step 3.
	 */
	private long getTimeWindowFromTime( long time ) {
		return time / TIME_STEP_SIZE_MS;
	}
	
	public boolean checkCode( String secret, long code, long timestamp ) {
		
		byte[] decodedKey = this.decodeSecret( secret );
		final long timeWindow = getTimeWindowFromTime( timestamp );
		
		// The window is split around the current step with integer division: size 10 checks steps
		// -4 to +5, and size 3 checks -1 to +1. Any exception ends the search with false.
		for( int i = -( ( config.getWindowSize() - 1 ) / 2 ); i <= (config.getWindowSize() / 2); ++i) {
			try {
				long hash = calculateCode( decodedKey, timeWindow + i );
				if( hash == code ) {
					return true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns null when decoding fails, which makes calculateCode throw and checkCode return
	 * false.
	 */
	private byte[] decodeSecret ( String secret ) {
		
		byte[] decoded;
		
		try {	
			switch (KEY_REPRESETATION) 
			{
				case BASE32: decoded = Base32.decode( secret ); return decoded;
				case BASE64: decoded = Base64.decode( secret ); return decoded;
				default: throw new IllegalArgumentException("Unknown key representation type.");
			} 
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static class TOTPRequest {
		public String username;
		public String hostname;
		public String key;
		public int digits;
		public String issuer;
	}
	
	/**
	 * Holds the encoded secret, the validation code and the scratch codes; only the secret has a
	 * public getter.
	 */
	public static class TOTPKey {
		String key;
		int validationCode;
		List<Integer> scratchCodes;
		
		TOTPKey( String key, int validationCode, List<Integer> scratchCodes) {
			this.key = key;
			this.validationCode = validationCode;
			this.scratchCodes = scratchCodes;
		}
		
		public String getSecret() {
			return this.key;
		}
		
		public void debugSetSecret( String key ) {
			this.key = key;
		}
	}
		
	/**
	 * With the defaults the buffer is 10 + 5 × 4 = 30 bytes. Bytes 0–9 become the secret and bytes
	 * 10–29 supply the scratch codes, so the two never share bytes.
	 */
	public TOTPKey createCredentials() throws Exception {

		byte[] buffer = new byte[config.getSecretSizeBytes() + (config.getScratchCodeCount() * config.getBytesPerScratchCode())];
		BCUtil.getSecureRandom().nextBytes(buffer);
		
		byte[] secretKey = new byte[config.getSecretSizeBytes()];
		System.arraycopy(buffer, 0, secretKey, 0, Math.min(buffer.length, config.getSecretSizeBytes() ) );
		
		String generatedKey = this.calculateSecretKey( secretKey );
		
		int validationCode = this.calculateValidationCode( secretKey );
		
		List<Integer> scratchCodes = this.calculateScratchCodes( buffer );
		
		return new TOTPKey( generatedKey, validationCode, scratchCodes );
	}
	
	/**
	 * Copies [from, to) and zero-pads when to runs past the end of the array; from greater than to
	 * is rejected.
	 */
	private static byte[] copyOfRange(byte[] original, int from, int to) {
		int newLength = to - from;
		if (newLength < 0) throw new IllegalArgumentException(from + " > " + to);
		byte[] copy = new byte[newLength];
		System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
		return copy;
	}
	
	private List<Integer> calculateScratchCodes( byte[] buffer ) {
		
		List<Integer> scratchCodes = new ArrayList<Integer>();
		
		while( scratchCodes.size() < config.getScratchCodeCount() ) {
			// Slice n starts after the secret at n × bytesPerScratchCode, so with the defaults
			// code 0 uses bytes 10–13 and code 4 uses bytes 26–29.
			byte[] scratchCodeBuffer = copyOfRange( buffer, 
					config.getSecretSizeBytes() + config.getBytesPerScratchCode() * scratchCodes.size(), // start at the next byte in the buffer
					config.getSecretSizeBytes() + config.getBytesPerScratchCode() * scratchCodes.size() + config.getBytesPerScratchCode() // terminate with the offset of the next scratch code
					);
			
			int scratchCode = this.calculateScratchCode( scratchCodeBuffer );
			
			if( scratchCode != SCRATCH_CODE_INVALID ) {
				scratchCodes.add( scratchCode );
			}
			else {
				// A slice that gives too small a value is replaced with a freshly drawn code, so
				// the list always reaches the configured count.
				scratchCodes.add( this.generateScratchCode() );
			}
		}
		
		return scratchCodes;
	}
	
	private int calculateScratchCode( byte[] scratchCodeBuffer ) {
		int scratchCode = 0;
        if (scratchCodeBuffer.length < this.config.getBytesPerScratchCode()) {
            throw new IllegalArgumentException(String.format("The provided random byte buffer is too small: %d.", scratchCodeBuffer.length));
        }
        for( int i = 0; i < config.getBytesPerScratchCode(); ++i ) {
            // Accumulate the buffer bytes big-endian
            scratchCode = (scratchCode << 8) + (scratchCodeBuffer[i] & 0xff);
        }

        // Bytes are read big-endian, the sign bit is cleared and the value is reduced modulo 10^8
        // with the defaults. Example: hex 12 34 56 78 is 305419896, which modulo 10^8 gives
        // 5419896; that is below 10^7, so it is invalid.
        scratchCode = (scratchCode & 0x7FFFFFFF) % this.config.getScratchCodeModulus();

        if (this.validateScratchCode(scratchCode)) {
            return scratchCode;
        }

        return SCRATCH_CODE_INVALID;		
	}
	
	/**
	 * Valid means at least a tenth of the modulus, so with the defaults every accepted code has
	 * exactly 8 digits.
	 */
	private boolean validateScratchCode( int scratchCode ) {
		return scratchCode >= ( this.config.getScratchCodeModulus() / 10 );
	}
	
	/**
	 * Redraws random bytes until calculateScratchCode accepts one.
	 */
	private int generateScratchCode() {
		int scratchCode;
		while( true ) {
			byte[] scratchCodeBuffer = new byte[this.config.getBytesPerScratchCode()];
			BCUtil.getSecureRandom().nextBytes(scratchCodeBuffer);
			scratchCode = this.calculateScratchCode(scratchCodeBuffer);
			if (scratchCode != SCRATCH_CODE_INVALID) return scratchCode;
		}
	}
	
	private int calculateValidationCode( byte[] secretKey ) throws Exception {
		return this.calculateCode(secretKey, 0);
	}
	
	private String calculateSecretKey( byte[] secretKey ) {
		switch (KEY_REPRESETATION) {
			case BASE32:
				return Base32.encode(secretKey);
			case BASE64:
				return new String( Base64.encode(secretKey) );
			default:
				throw new IllegalArgumentException("Unknown key representation type.");
		}
	}
};
