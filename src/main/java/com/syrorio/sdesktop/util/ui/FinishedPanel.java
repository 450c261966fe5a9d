/*
 * Shows an end-of-session panel with a wrapped, centred message and a row of buttons, and forwards
 * each button press to a FinishListener. The constructor builds all components, so
 * setTechnicianName can be called any time afterwards to fill the message in with the given name.
 */
package com.syrorio.sdesktop.util.ui;

import com.syrorio.shelp.common.Language;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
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
import utils.swing.layout.GbPanel;

public class FinishedPanel implements ActionListener {

	private GbPanel rootComponent = new GbPanel();
	private JButton closeButton;
	private JButton saveButton;
	private JButton reconnectButton;
	private JWrapLabel finishedLabel;
	private String technicianName;

	static public interface FinishListener {
		public void finish();
		public void saveTranscript();
		public void reconnect();
	}
	private FinishListener listener;

	public Component getRootComponent() {
		return rootComponent;
	}

	public FinishedPanel(FinishListener listener){
		this.listener = listener;
		rootComponent.setBorder(SHBorderFactory.createEmptyBorder(10,5,10,5));
		initGraphics();
	}

	public void setTechnicianName(String name){

		this.technicianName = name;
		// The leading <html> makes the label render the localized text as HTML, with the name
		// substituted into the NO_LONGER_CONNECTED_SH string.
		finishedLabel.setText("<html>"+Language.get("NO_LONGER_CONNECTED_SH",new Object[]{technicianName})+".");

	}

	public void initGraphics(){

		closeButton = new JButton(Language.get("FINISH"));
		saveButton = new JButton(Language.get("CHAT_TRANSCRIPT"));
		reconnectButton = new JButton(Language.get("DISCONNECTED_RECONNECT"));

		closeButton.addActionListener(this);
		saveButton.addActionListener(this);
		reconnectButton.addActionListener(this);

		// Gives the three buttons the size of the widest one.
		SwingUtil.setSizesToWidest(new JComponent[] { closeButton, saveButton, reconnectButton });

		finishedLabel = new JWrapLabel();
		finishedLabel.setFont(SHStyle.mediumFont);
		finishedLabel.setHorizontalAlignment(SwingConstants.CENTER);

		SHButtonUI.makeButtonBlue(closeButton);


		int X = 0, Y = 0;
		// With this flag false the reconnect button is created and wired but not added, and the
		// label spans two columns instead of three.
		boolean showReconnectButton = false;
		rootComponent.add(finishedLabel, X, Y++, showReconnectButton?3:2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		// X advances with each button, so the buttons fill row 1 from left to right: save at
		// column 0 anchored west, then close after it anchored east.
		rootComponent.add(saveButton, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 3));
		if (showReconnectButton){
			rootComponent.add(reconnectButton, X++, Y, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
		}
		rootComponent.add(closeButton, X++, Y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
	}

	public void actionPerformed(ActionEvent evt) {
		// Compares the event source against each button to pick which listener method to call.
		if (evt.getSource() == closeButton) {
			listener.finish();
		}
		else if (evt.getSource() == saveButton) {
			listener.saveTranscript();
		}
		else if (evt.getSource() == reconnectButton) {
			listener.reconnect();
		}
	}
	
	public void setBackground(Color color){
		
		rootComponent.setBackground(color);		
		
	}

}
