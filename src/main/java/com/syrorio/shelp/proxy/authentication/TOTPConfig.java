/*
 * Sizes for TOTP codes, secrets and scratch codes. Only the digit count and window size are set by
 * the constructor; the rest are fixed defaults.
 */
package com.syrorio.shelp.proxy.authentication;

public class TOTPConfig {
	
    public static final int DEFAULT_CODE_DIGITS      = 6;
    public static final int DEFAULT_WINDOW_SIZE      = 10;
    
    /**
     * Overwrites the field initializers, so the initial values of codeDigits and windowSize never
     * take effect.
     */
    public TOTPConfig( int codeLength, int windowSize ) {
    	this.codeDigits = codeLength;
    	this.windowSize = windowSize;
    }

    /** Number of digits in OTP key */
    private int codeDigits                           = 6;
    
    private int windowSize                           = 10;

    /** Length in octets of a scratch code. */
    private int scratchCodeLengthBytes               = 4;
    
    private int scratchCodeCount                     = 5;

    private int secretBits                           = 80;
    
    public int getKeyModulus() {
    	return (int)Math.pow(10, codeDigits);
    }
    
    public int getBytesPerScratchCode() {
    	return scratchCodeLengthBytes;
    }
    
    /**
     * Two decimal digits per scratch-code byte: 4 bytes give 10^8, so scratch codes are 8 digits.
     */
    public int getScratchCodeModulus() {
    	return (int)Math.pow(10, scratchCodeLengthBytes * 2);
    }
    
    public int getScratchCodeCount() {
    	return scratchCodeCount;
    }
    
    public int getWindowSize() {
    	return windowSize;
    }
    
    public int getSecretSizeBits() {
    	return secretBits;
    }
    
    /**
     * Integer division: the default 80 bits give 10 bytes.
     */
    public int getSecretSizeBytes() {
    	return (secretBits / 8);
    }
    
    public int getCodeDigitLength() {
    	return codeDigits;
    }
};
