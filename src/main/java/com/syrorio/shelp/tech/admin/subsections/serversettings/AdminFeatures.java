/*
 * Shows one checkbox per server feature and copies each box to and from its flag in ServerConfig.
 * Every checkbox sends its clicks to a ValidationKeyListener built around this section, so
 * toggling a feature goes through that listener. The presentation checkbox is laid out only when
 * OEM_IS_SH is set, but it is still loaded and saved like the others.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;

import utils.swing.components.JWrapLabel;

public class AdminFeatures extends SubSection implements
		ValidationKeyListener.ValidationInterface {
	/**
	 * Built when the field is initialised, with this as its ValidationInterface, so it already
	 * exists when initUI attaches it to the boxes.
	 */
	ValidationKeyListener checkBoxListener = new ValidationKeyListener(this);

	private JCheckBox remoteAccessBox;
	private JCheckBox remoteSupportBox;
	private JCheckBox presentationBox;
	private JCheckBox mobileAccessBox;

	protected void initUI() {
		GridBagLayout gbl = new GridBagLayout();
		rootComponent.setLayout(gbl);
		
		JWrapLabel descriptionLabel = new JWrapLabel("<html>" + Language.get(
				"ADMIN_SERVER_FEATURES_DESC") + "</html>");
		
		remoteAccessBox = new JCheckBox(Language.get("ADMIN_FEATURE_ACCESS"));
		remoteSupportBox = new JCheckBox(Language.get("ADMIN_FEATURE_SUPPORT"));
		presentationBox = new JCheckBox(Language.get("ADMIN_FEATURE_PRESENTATION"));
		mobileAccessBox = new JCheckBox(Language.get("ADMIN_FEATURE_MOBILE"));
		remoteAccessBox.addActionListener(checkBoxListener);
		remoteSupportBox.addActionListener(checkBoxListener);
		presentationBox.addActionListener(checkBoxListener);
		mobileAccessBox.addActionListener(checkBoxListener);
		
		int Y = 0;
		// Row 0 holds the description across both columns. Row 1 puts support on the left and
		// access on the right. Row 2 has presentation on the left when it is shown, and mobile on
		// the right.
		gbl.setConstraints(descriptionLabel, new GridBagConstraints(0, Y++, 2, 1, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		rootComponent.add(descriptionLabel);
		
		gbl.setConstraints(remoteSupportBox, new GridBagConstraints(0, Y, 1, 1, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		rootComponent.add(remoteSupportBox);
		
		gbl.setConstraints(remoteAccessBox, new GridBagConstraints(1, Y++, 1, 1, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		rootComponent.add(remoteAccessBox);

		// Without this flag the left cell of row 2 stays empty, and presentationBox is never added
		// to the panel.
		if (OemBranding.OEM_IS_SH) {
			gbl.setConstraints(presentationBox, new GridBagConstraints(0, Y, 1, 1, 1, 1,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
			rootComponent.add(presentationBox);
		}
			
		gbl.setConstraints(mobileAccessBox, new GridBagConstraints(1, Y++, 1, 1, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		rootComponent.add(mobileAccessBox);
	}

	public String getTitle() {
		return Language.get("ADMIN_CORE_FEATURES");
	}

	public void loadFrom(ServerConfig config) {
		remoteAccessBox.setSelected(config.enabledRemoteAccess);
		remoteSupportBox.setSelected(config.enabledRemoteSupport);
		presentationBox.setSelected(config.enabledPresentation);
		mobileAccessBox.setSelected(config.enabledMobileAccess);
	}

	public void saveTo(ServerConfig config) {
		// A flag is written only when its box is enabled, so a disabled box leaves the stored
		// value unchanged.
		if (remoteSupportBox.isEnabled()) {
			config.enabledRemoteSupport = remoteSupportBox.isSelected();
		}
		if (remoteAccessBox.isEnabled())
			config.enabledRemoteAccess = remoteAccessBox.isSelected();
			
		if (presentationBox.isEnabled())
			config.enabledPresentation = presentationBox.isSelected();
		
		if (mobileAccessBox.isEnabled())
			config.enabledMobileAccess = mobileAccessBox.isSelected();
		
}

	/**
	 * Does nothing, so no checkbox is enabled or disabled in response to another.
	 */
	public void checkEnabled() {
	}

}
