/*
 * Edits two mobile push notification flags of a ServerConfig: whether notifications are sent and
 * whether they include extra details. initUI stacks a description, the two checkboxes and a small
 * footer in rootComponent, and loadFrom and saveTo copy the flags between the config and the
 * boxes. checkEnabled ties the details box to the main box; it runs after the build and after each
 * load, so the boxes start out consistent.
 */
package com.syrorio.shelp.tech.admin.subsections.sessions;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanelWrapper;

public class AdminPushNotifications extends SubSection
{
	 private JCheckBox pushNotificationsBox, extraDetailsBox;
	

	@Override
	protected void initUI()
	{
		GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);
		
		JLabel desc = new JWrapLabel("<html>" + Language.get("PN_DESC") + "</html>");
		JLabel footer = new JWrapLabel("<html>" + Language.get("PN_FOOTER") + "</html>");
		footer.setFont(SHStyle.smallerFont);
		footer.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		

		pushNotificationsBox = new JCheckBox(Language.get("PN_BOX"));
		// Toggling the main box reports to the inherited validateListener.
		pushNotificationsBox.addActionListener(validateListener);
				
		extraDetailsBox = new JCheckBox(Language.get("PN_BOX2")); 
		
		
		int Y = 0;
		wrapper.add(desc, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 10, 0));		
		wrapper.add(pushNotificationsBox, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 5, 0));		
		// A left inset of 20 indents the details box under the main box that enables it.
		wrapper.add(extraDetailsBox, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 20, 10, 0));		
		wrapper.add(footer, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 10, 0));

		checkEnabled();
	}

	@Override
	public void checkEnabled()
	{
		// The main box follows the root panel's enabled state, while the details box depends only
		// on whether the main box is ticked: ticked leaves details enabled, clear disables it.
		boolean enabled = rootComponent.isEnabled();
		pushNotificationsBox.setEnabled(enabled);
		extraDetailsBox.setEnabled(pushNotificationsBox.isSelected());
	}

	@Override
	public String getTitle()
	{
		return Language.get("PN_T");
	}

	@Override
	public void loadFrom(ServerConfig config)
	{
		pushNotificationsBox.setSelected(config.mobileSendPushNotifications);
		extraDetailsBox.setSelected(config.mobilePushNotificationsIncludeDetails);
		// Re-run so the details box's enabled state matches the flag just loaded.
		checkEnabled();
	}

	@Override
	public void saveTo(ServerConfig config)
	{
		config.mobileSendPushNotifications = pushNotificationsBox.isSelected();
		// The details flag is saved as it stands, even while its box is disabled.
		config.mobilePushNotificationsIncludeDetails = extraDetailsBox.isSelected();		
	}

}
