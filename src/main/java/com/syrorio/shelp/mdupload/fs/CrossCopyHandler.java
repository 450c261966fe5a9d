/*
 * Single-method callback that takes a text and a progress sink and returns a string.
 */
package com.syrorio.shelp.mdupload.fs;

public interface CrossCopyHandler {
	
	public String crossCopy ( String text, FSProgress progress );
	
}
