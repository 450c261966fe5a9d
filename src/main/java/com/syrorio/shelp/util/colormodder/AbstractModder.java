package com.syrorio.shelp.util.colormodder;

/**
 * Base class for color depth reducers. Implementations build a lookup
 * array with one entry per 8-bit channel value (0-255), mapping it to the
 * value it is reduced to for the given color depth.
 * @see ShortModder
 * @see ByteModder
 */

abstract public class AbstractModder<T> {
	protected float bits;

	/**
	 * Create a class capable of advanced image color color cahnrges.
	 * @param coldepth Legal values are from 2-255.
	 */
	public AbstractModder(int coldepth){
		// Clamped to 2-255, so bits runs from 1.0 to 127.5; a depth of 4 gives 255/4 = 63.75.
		if(coldepth < 2) coldepth = 2;
		if(coldepth > 255) coldepth = 255;
		this.bits = ((float)255) / ((float)coldepth);
		// Runs before subclass field initializers, so the subclass ref fields must stay without
		// initializers or they would overwrite the table.
		createArrayReference();
	}

	/**
	 * Used internally. Creates an array or arrays used to hold a mapping of color values in a byte, and
	 * what to convert them to. In other words, "this is a reference to what {0,1,2,etc} will appear as to the display"
	 */

	abstract protected void createArrayReference();
}
