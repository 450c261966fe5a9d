/*
 * Base for each authentication provider form. It holds the grid panel, the shared validation
 * listener, the provider object and the save listener. Subclasses continue initUI from the row
 * index it returns, supply testConnection and the validation callbacks, and use load and save to
 * move values between widgets and the provider. When validateListener reports a change,
 * contentChanged rechecks enablement and, unless loading is true, saves and tells the save
 * listener.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians.authentication;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.authentication.AuthenticationProvider;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.AdminSection;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminAuthenticationServices;

import java.awt.GridBagConstraints;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.layout.GbPanel;

public abstract class AuthenticationProviderUI<T extends AuthenticationProvider> implements ValidationKeyListener.ValidationInterface {
	protected GbPanel rootComponent = new ColorPropagatingGBPanel(SubSection.DEFAULT_INSETS);
	protected ValidationKeyListener validateListener = new ValidationKeyListener(this);
	protected AdminSection.RequestSaveListener saveListener;
	protected JCheckBox enableBox;
	protected JButton testConnectionButton;
	protected final AdminAuthenticationServices servicesPanel;
	protected final T provider; 
	protected boolean loading = false;
	public AuthenticationProviderUI(AdminAuthenticationServices servicesPanel, T provider, AdminSection.RequestSaveListener saveListener) {
		this.servicesPanel = servicesPanel;
		this.provider = provider;
		this.saveListener = saveListener;
	}

	protected int initUI() {
		enableBox = new JCheckBox(Language.get("ENABLE_AUTH_S"));
		// The enable box has two listeners: one repaints the services list, and the validation
		// listener triggers contentChanged and therefore a save.
		enableBox.addActionListener(e->{
			toggleEnabled();
		});
		enableBox.addActionListener(validateListener);
		int row = 0;
		// The enable box sits in column 1 of row 0, so the row index returned to subclasses is 1.
		rootComponent.add(enableBox, 1, row++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);

		testConnectionButton = new JButton(Language.get("LDAP_TEST_CONNECTION"));
		// The button is created here but not placed; subclasses place it with addTestButton.
		testConnectionButton.addActionListener(e->{
			testConnection();
		});
		return row;
	}
	protected abstract void testConnection();
	protected void addTestButton(int x) {
		// The test button always goes on row 0, in the column the caller gives.
		rootComponent.add(testConnectionButton, x, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
	}
	protected void toggleEnabled() {
		servicesPanel.repaintList();
	}
	public JPanel getRootComponent() {
		return rootComponent;
	}
	protected void load() {
		enableBox.setSelected(provider.isEnabled());
	}
	protected void save() {
		provider.setEnabled(enableBox.isSelected());
	}
	@Override
	public void contentChanged(boolean isValid) {
		checkEnabled();
		// The isValid argument is ignored. When loading is true, changes only recheck enablement
		// and are neither written to the provider nor saved.
		if (!loading) {
			save();
			saveListener.forceSave();
			saveListener.authenticationServicesChanged();
		}
	}

}
