/*
 * Builds the panel shown once a session is over: a centred, wrapping message naming the technician
 * above a row of save-transcript, reconnect and close buttons. The constructor sets the outer
 * border and calls initGraphics, which creates the components and registers this object on each
 * button. actionPerformed then turns each click into the matching FinishListener call.
 * setTechnicianName needs the label that initGraphics creates, and the constructor guarantees it
 * exists.
 */
package com.syrorio.sdesktop.util.ui;

import com.syrorio.shelp.common.Language;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class FinishedPanel
implements ActionListener {

	private GbPanel rootComponent = new GbPanel();

	private JButton closeButton;
	private JButton saveButton;

	private JButton reconnectButton;

	private JWrapLabel finishedLabel;
	private String technicianName;
	private FinishListener listener;

	public Component getRootComponent() {
		return rootComponent;
	}

    public interface FinishListener {
    	void saveTranscript();
    	void reconnect();
    	void finish();
    }

	public FinishedPanel(FinishListener listener) {
		this.listener = listener;

		this.rootComponent.setBorder(SHBorderFactory.createEmptyBorder(10, 5, 10, 5));

		initGraphics();
	}

	public void setTechnicianName(String name) {
		this.technicianName = name;
		finishedLabel.setText("<html>" + Language.get("NO_LONGER_CONNECTED_SH", technicianName));
	}

	public void initGraphics() {
		closeButton = new JButton(Language.get("CLOSE"), ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"));
		saveButton = new JButton(Language.get("CHAT_TRANSCRIPT"), ImageLoader.getImageIcon("images/svg/computing/download.svg,16"));

		this.reconnectButton = new JButton(Language.get("DISCONNECTED_RECONNECT"), ImageLoader.getImageIcon("images/svg/arrows/refresh.svg,16"));

		closeButton.addActionListener(this);
		saveButton.addActionListener(this);
		reconnectButton.addActionListener(this);

		// Gives all three buttons the size of the widest, so the row stays even whatever the
		// lengths of the translated labels.
		SwingUtil.setSizesToWidest(new JComponent[]{closeButton, saveButton, reconnectButton});

		finishedLabel = new JWrapLabel();
		finishedLabel.setFont(SHStyle.mediumFont);
		finishedLabel.setHorizontalAlignment(SwingConstants.CENTER);

		SHButtonUI.makeButtonBlue(closeButton);

		// The label sits at row 0 and spans all three columns; the post-increment of Y then puts
		// the buttons on row 1, and X++ places them in columns 0, 1 and 2.
		int X,Y;
		X = Y = 0;

		rootComponent.add(finishedLabel,
				X,Y++,3,1,1,0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH);

		// The buttons carry a vertical weight of 1 and the label a weight of 0, so spare height
		// goes to the button row.
		rootComponent.add(saveButton,
				X++,Y,1,1,0,1,
				GridBagConstraints.WEST,GridBagConstraints.NONE,
				new ScaledInsets(0,0,0,3));

		rootComponent.add(reconnectButton,
				X++,Y,1,1,0,1,
				GridBagConstraints.CENTER,GridBagConstraints.NONE);

		rootComponent.add(closeButton,
				X++,Y,1,1,0,1,
				GridBagConstraints.EAST,GridBagConstraints.NONE);
	}

	/**
	 * Matches on the source object, so clicks from anything other than the three buttons are
	 * ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == closeButton) {
			listener.finish();
		} else if(e.getSource() == saveButton) {
			listener.saveTranscript();
		} else if(e.getSource() == reconnectButton) {
			listener.reconnect();
		}
	}

	public void setBackground(Color color) {
		rootComponent.setBackground(color);
	}

}
