/*
 * Fills ref with 256 entries, rounding each unsigned channel value to the nearest multiple of
 * bits, truncated to an int. A result of 0 becomes 1.
 */
package com.syrorio.shelp.util.colormodder;

public class ByteModder extends AbstractModder {
	public byte[] ref;

	public ByteModder(int coldepth){
		super(coldepth);
	}

	@Override
	protected void createArrayReference() {
		ref = new byte[256];
		for(int q = 0; q < 128; q++){
			ref[q] = modSlow((byte)(0x000000FF & q));
		}

		for(int q = 128; q < 256; q++){
			ref[q] = modSlow((byte)(0x000000FF & q));
		}
	}

	/**
	 * Example with coldepth 16 (bits 15.9375): 10 becomes 15 and 0 becomes 1. Values 128 to 255
	 * are stored as negative bytes.
	 */
	private byte modSlow(byte dat){
		if(bits>1f){
			int tmp = (0x000000FF & dat);
			float diff = tmp % bits;
			if(diff <= bits/2){
				tmp -= diff;
			} else {
				tmp += (bits-diff);
			}
			if(tmp>255) tmp = 255;
			if(tmp<0) tmp = 0;
			dat = (byte)(0x000000FF & tmp);
		}
		// algorithem requires non zero.
		if(dat==0) return (byte) 1;
		return dat;
	}
}
