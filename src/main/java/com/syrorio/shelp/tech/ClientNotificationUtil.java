package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.GenericVariableUtil;
import com.syrorio.shelp.proxy.common.Notification;

public class ClientNotificationUtil {

	/**
	 * Modifies the notification in place, overwriting both title and message.
	 */
	public static void localiseNotification(Notification n){
		
		// substitutes variables and translates the title and message
		n.title=GenericVariableUtil.parseAndTranslateString(n.title);
		n.message=GenericVariableUtil.parseAndTranslateString(n.message);
	}
	
}
