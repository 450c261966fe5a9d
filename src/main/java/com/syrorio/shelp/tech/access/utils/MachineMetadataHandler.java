/*
 * Saves favourite strings under metadata_fav in TechProperties by appending them to a Message,
 * turning that into bytes and then Base64 text, and reverses those steps on read. The static
 * favourites field is replaced on save and reset to empty when nothing is stored or decoding
 * fails.
 */
package com.syrorio.shelp.tech.access.utils;

import com.syrorio.shelp.common.properties.TechProperties;

import java.util.ArrayList;

import valriza.message.Message;
import utils.message.MessageUtils;
import valriza.string.encoding.Base64;

public class MachineMetadataHandler {

	private static ArrayList<String> favourites = null;
	
	public static void setFavourites(ArrayList<String> newFavourites) {
		// The list is copied, so later changes to the caller's list do not alter what was saved.
		favourites = new ArrayList<String>(newFavourites);
		Message msg = new Message();
		for(String favourite : favourites) {
			msg.append(favourite);
		}
		TechProperties.INSTANCE.setPropAndSave("metadata_fav", Base64.INSTANCE.byteArrayToBase64(MessageUtils.messageToBytes(msg)));
	}
	
	public static ArrayList<String> getFavourites() {
		String base64String = TechProperties.INSTANCE.getProp("metadata_fav", null);
		if (base64String == null) {
			favourites = new ArrayList<>();
			return favourites;
		}
		
		try {
			Message msg = MessageUtils.bytesToMessage(Base64.INSTANCE.base64ToByteArray(base64String));
			ArrayList<String> savedFavourites = new ArrayList<String>();
			// Entries come back in the order they were appended on save.
			for(int i=0;i<msg.length();i++) {
				savedFavourites.add(msg.getAsString(i));
			}
			return savedFavourites;
		} catch(Throwable t) {
			t.printStackTrace();
			favourites = new ArrayList<>();
			return favourites;
		}
	}
}
