/*
 * Shows one checkbox per server feature in a two-column grid below a description, and copies each
 * box to or from the matching flag in ServerConfig. All six boxes report clicks to a single
 * ValidationKeyListener built with this subsection. The layout is built directly with
 * GridBagLayout, and which rows appear depends on the OEM branding flag.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;

import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.ScaledInsets;

public class AdminFeatures extends SubSection
{
	/**
	 * One listener instance is shared by all six boxes as their action listener.
	 */
	ValidationKeyListener checkBoxListener = new ValidationKeyListener(this);
	private JCheckBox remoteAccessBox;
	private JCheckBox remoteSupportBox;
	private JCheckBox presentationBox;
	private JCheckBox mobileAccessBox;
	private JCheckBox remoteWorkBox;
	private JCheckBox toolsBox;
	
	@Override
	protected void initUI()
	{
		// gbl is kept because each component must have its constraints set on the layout before it
		// is added to rootComponent.
		GridBagLayout gbl = new GridBagLayout();
		rootComponent.setLayout(gbl);

		JWrapLabel descriptionLabel = new JWrapLabel("<html>"+Language.get("ADMIN_SERVER_FEATURES_DESC")+"</html>");

		remoteAccessBox = new JCheckBox(Language.get("ADMIN_FEATURE_ACCESS"));
		remoteSupportBox = new JCheckBox(Language.get("ADMIN_FEATURE_SUPPORT"));
		presentationBox = new JCheckBox(Language.get("ADMIN_FEATURE_PRESENTATION"));
		mobileAccessBox = new JCheckBox(Language.get("ADMIN_FEATURE_MOBILE"));
		remoteWorkBox = new JCheckBox(Language.get("ADMIN_FEATURE_RW"));
		toolsBox = new JCheckBox(Language.get("ADMIN_FEATURE_TOOLS"));
		
		remoteAccessBox.addActionListener(checkBoxListener);
		remoteSupportBox.addActionListener(checkBoxListener);
		presentationBox.addActionListener(checkBoxListener);
		mobileAccessBox.addActionListener(checkBoxListener);
		remoteWorkBox.addActionListener(checkBoxListener);
		toolsBox.addActionListener(checkBoxListener);

		// Y advances only after the right-hand column (x=1) is placed, so the boxes pair up per
		// row: support|access, presentation|mobile, remote work|tools.
		int Y = 0;
		gbl.setConstraints(descriptionLabel, new GridBagConstraints(0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 5, 0), 0, 0));
		rootComponent.add(descriptionLabel);

		gbl.setConstraints(remoteSupportBox, new GridBagConstraints(0, Y, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 5, 0), 0, 0));
		rootComponent.add(remoteSupportBox);

		gbl.setConstraints(remoteAccessBox, new GridBagConstraints(1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 5, 0), 0, 0));
		rootComponent.add(remoteAccessBox);

		// When OEM_IS_SH is false the presentation box is left out, leaving column 0 of that row
		// empty while mobile access still sits in column 1.
		if (OemBranding.OEM_IS_SH)
		{
			gbl.setConstraints(presentationBox, new GridBagConstraints(0, Y, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 5, 0), 0, 0));
			rootComponent.add(presentationBox);
		}
		
		gbl.setConstraints(mobileAccessBox, new GridBagConstraints(1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 5, 0), 0, 0));
		rootComponent.add(mobileAccessBox);
		
		gbl.setConstraints(remoteWorkBox, new GridBagConstraints(0, Y, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 5, 0), 0, 0));
		rootComponent.add(remoteWorkBox);
		
		gbl.setConstraints(toolsBox, new GridBagConstraints(1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 5, 0), 0, 0));
		rootComponent.add(toolsBox);
	}

	@Override
	public String getTitle()
	{
		return Language.get("ADMIN_CORE_FEATURES");
	}
	
	@Override
	public void loadFrom(ServerConfig config)
	{
		remoteAccessBox.setSelected(config.enabledRemoteAccess);
		remoteSupportBox.setSelected(config.enabledRemoteSupport);
		// presentationBox is set even when it was never added to the panel, so its flag passes
		// unchanged through saveTo.
		presentationBox.setSelected(config.enabledPresentation);
		mobileAccessBox.setSelected(config.enabledMobileAccess);
		remoteWorkBox.setSelected(config.enabledRemoteWork);
		toolsBox.setSelected(config.enableTools);
	}

	@Override
	public void saveTo(ServerConfig config)
	{
		// Each flag is written only when its box is enabled; a disabled box leaves the config
		// value as it was. Checkboxes start enabled, and nothing in this class disables them.
		if (remoteSupportBox.isEnabled())
			config.enabledRemoteSupport = remoteSupportBox.isSelected();
		if (remoteAccessBox.isEnabled())
			config.enabledRemoteAccess = remoteAccessBox.isSelected();
		if (presentationBox.isEnabled())
			config.enabledPresentation = presentationBox.isSelected();
		if (mobileAccessBox.isEnabled())
			config.enabledMobileAccess = mobileAccessBox.isSelected();
		if (remoteWorkBox.isEnabled())
			config.enabledRemoteWork = remoteWorkBox.isSelected();
		if (toolsBox.isEnabled())
			config.enableTools = toolsBox.isSelected();
	}
}
