/*
 * Wraps the edit form that the parent MultiServerPanel builds for one configuration in a panel,
 * with a Done button underneath. Pressing Done hands control back to the parent's main view. The
 * parent receives this object as the ServerEditInterface, so the form can enable or disable Done
 * through setEnabled.
 */
package com.syrorio.shelp.tech.admin.multiserver;

import com.syrorio.shelp.common.Language;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Multi-server editing panel, which contains a MultiServerPanel editing a specific instance of ServerConfiguration, and a back button
 *
 * @param <T> Type of ServerConfiguration this panel will be paired to modify
 */
@SuppressWarnings("WeakerAccess")
public class MultiServerEditPanel<T extends MultiServerPanel.ServerConfiguration> implements ActionListener, ServerEditInterface {
	private final GbPanel rootComponent = new GbPanel();
	private final JButton doneButton = new JButton(Language.get("DONE"), ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,16"));
	@Override
	public void setEnabled(boolean enabled) {
		// Only the Done button is toggled; the edit form itself stays as it is.
		doneButton.setEnabled(enabled);
	}

	private final MultiServerPanel<T> parent;

	/**
	 * Passing this to getEditPanel lets the form call setEnabled later. Row 0 holds the form,
	 * which takes all extra width and fills its cell. Row 1 holds Done, anchored left, at its own
	 * size, with a 3-pixel gap above it.
	 */
	public MultiServerEditPanel(MultiServerPanel<T> parent, T configuration) {
		this.parent = parent;
		JPanel editPanel = parent.getEditPanel(configuration, this);
		rootComponent.add(editPanel, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		rootComponent.add(doneButton, 0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0));
		rootComponent.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		editPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		rootComponent.repaint();
		doneButton.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Done does nothing more than ask the parent to switch back to its main view.
		parent.switchToMainView();
	}

	/**
	 * The panel is exposed here because this class is not itself a component; callers add this
	 * panel to their container.
	 */
	public GbPanel getRootComponent() {
		return rootComponent;
	}
}
