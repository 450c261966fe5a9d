/*
 * Same table as ByteModder, but stored in shorts, so entries stay in the range 1 to 255 without
 * masking.
 */
package com.syrorio.shelp.util.colormodder;

public class ShortModder extends AbstractModder {
	public short[] ref;

	public ShortModder(int coldepth){
		super(coldepth);
	}

	@Override
	protected void createArrayReference() {
		ref = new short[256];
		for(int q = 0; q < 256; q++){
			ref[q] = modSlow((short)(0x00FF & q));
		}

	}

	/**
	 * Example with coldepth 16 (bits 15.9375): 100 gives diff 4.375 and rounds down to 95. With
	 * coldepth 255, bits is 1, so only 0 changes, to 1.
	 */
	private short modSlow(short dat){
		if(bits>1f){
			int tmp = 0x00FF & dat;
			float diff = tmp % bits;
			if(diff <= bits/2){
				tmp -= diff;
			} else {
				tmp += (bits-diff);
			}
			if(tmp>255) tmp = 255;
			if(tmp<0) tmp = 0;
			dat = (short)(0x00FF & tmp);
		}
		// algorithm requires non zero.
		if(dat==0) return (short) 1;
		return dat;
	}

	/**
	 * Prints an int color and then its red, green and blue bytes, found by shifting and masking.
	 */
	public static void main(String[] args){
		new ShortModder(255);
		int color = -5601229;
		System.out.println(color);
		System.out.println( (0x000000FF & ((color) >>> 16)));
		System.out.println( (0x000000FF & ((color) >>> 8)));
		System.out.println( (0x000000FF & color));
	}
}
