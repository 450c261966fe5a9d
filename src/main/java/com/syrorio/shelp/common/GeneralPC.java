package com.syrorio.shelp.common;

import com.syrorio.sdesktop.interfaces.MSG;

/**
 * The protocol constant classes a message's numbers are looked up in when it is printed for
 * debugging.
 */
public interface GeneralPC
{
	public static final Class[] REFS = { PC.class, MSG.class };
}
