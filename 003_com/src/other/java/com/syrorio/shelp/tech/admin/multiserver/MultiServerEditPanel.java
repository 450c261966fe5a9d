/*
 * Wraps the subclass's edit panel for one configuration together with a Done button, stacked
 * vertically on a darker background. The wrapper passes itself to getEditPanel as the
 * ServerEditInterface, so the edit panel can switch Done on and off. Pressing Done returns the
 * parent to its list view, which refreshes the row summaries and requests a save.
 */
package com.syrorio.shelp.tech.admin.multiserver;

import com.syrorio.shelp.common.Language;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class MultiServerEditPanel<T extends MultiServerPanel.ServerConfiguration> implements ActionListener, ServerEditInterface {
	private final MultiServerPanel<T> parent;
	private final GbPanel rootComponent = new GbPanel();
	private final JButton doneButton = new JButton(Language.get("DONE"), ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,16"));
 
	/**
	 * Only the Done button is affected; the edit panel's own controls keep whatever state they
	 * had.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		doneButton.setEnabled(enabled);
	}

	public MultiServerEditPanel(MultiServerPanel<T> parent, T configuration) {
		this.parent = parent;
		JPanel editPanel = parent.getEditPanel(configuration, this);
		
		rootComponent.add(editPanel, 0,0,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		rootComponent.add(doneButton, 0,1,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new ScaledInsets(3,0,0,0));
		rootComponent.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		editPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		rootComponent.repaint();
		doneButton.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		parent.switchToMainView();
	}

	public GbPanel getRootComponent() {
		return rootComponent;
	}
}
