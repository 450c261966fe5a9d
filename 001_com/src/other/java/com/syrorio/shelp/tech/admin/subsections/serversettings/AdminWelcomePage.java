/*
 * Edits one server setting: whether the default page redirects to the welcome page. Combo index 0
 * maps to true and index 1 to false, both when loading and when saving. Each selection change goes
 * to a ValidationKeyListener bound to this subsection.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanelWrapper;

public class AdminWelcomePage extends SubSection {

	private JComboBox welcomeBox;

	/**
	 * Notified on every combo selection change through its action listener registration below.
	 */
	ValidationKeyListener checkBoxListener = new ValidationKeyListener(this);
	@Override
	protected void initUI() {

		JLabel welcomeLabel = new JLabel(Language.get("ADMIN_WELCOME_SHOW"));
		welcomeBox = new JComboBox<>(new String[]{Language.get("ADMIN_WELCOME_SHOW_WELCOME"),
				Language.get("ADMIN_WELCOME_SHOW_CUSTOMER")});
		welcomeBox.addActionListener(checkBoxListener);

		GbPanelWrapper welcomeWrapper = new GbPanelWrapper(rootComponent, new ScaledInsets(1, 3, 3, 3));
		welcomeWrapper.add(welcomeLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		welcomeWrapper.add(welcomeBox, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, 
				GridBagConstraints.NONE, DEFAULT_INSETS);

	}
	@Override
	public String getTitle() {
		return Language.get("ADMIN_SERVER_WELCOME");
	}
	@Override
	public void loadFrom(ServerConfig config) {
		// Index 0 is the welcome option and index 1 the customer option, following the order of
		// the combo's items.
		if (config.redirectDefaultToWelcomePage) welcomeBox.setSelectedIndex(0);
		else welcomeBox.setSelectedIndex(1);
	}
	@Override
	public void saveTo(ServerConfig config) {
		// Any selection other than index 0 saves false.
		if (welcomeBox.getSelectedIndex() == 0) config.redirectDefaultToWelcomePage = true;
		else config.redirectDefaultToWelcomePage = false;
	}
	

}
