/*
 * Base type that gives chat classes a public chat name.
 */
package com.syrorio.shelp.common.chat;

public abstract class AbstractChat {
	
	public String chatName;

}
