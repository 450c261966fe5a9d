package com.syrorio.utils.keyhandling;

/**
 * A Windows language (LCID) with the language's name and the location it is for.
 */
public class Language {
	/** The LCID as "0x" and four hex digits, e.g. "0x0409". */
	public final String id;
	public final String languageName;
	/** Empty when the language is not for a particular location. */
	public final String location;

	public Language(String id, String languageName, String location) {
		this.id = id;
		this.languageName = languageName;
		this.location = location;
	}
}
