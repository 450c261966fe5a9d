/*
 * A log event whose display name is the localized text under key EVENT_TOOL_RUN.
 */
package com.syrorio.shelp.proxy.logging.toolbox;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.logging.QuaneVikLogEvent;

public class ToolboxItemRunEvent extends QuaneVikLogEvent
{
	@Override
	public String getDisplayName()
	{
		return Language.get("EVENT_TOOL_RUN");
	}
}
