/*
 * Replaces a notification's title and message in place with versions translated through the
 * current Language bundle.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.GenericVariableUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.common.Notification;

public class ClientNotificationUtil {

	public static void localiseNotification(Notification n) {
		n.title = GenericVariableUtil.parseAndTranslateString(n.title, Language.getBundle());
		n.message = GenericVariableUtil.parseAndTranslateString(n.message, Language.getBundle());
	}

}
