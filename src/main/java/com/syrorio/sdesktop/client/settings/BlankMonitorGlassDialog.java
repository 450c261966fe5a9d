/*
 * Shows a modal dialog where the user edits the title and message shown on a blanked screen. The
 * constructor builds the layout from the given defaults and shows the dialog; the caller then
 * reads getReturnTitle and getReturnMessage. OK copies the field texts into those results, Cancel
 * sets both to null, and either one hides the dialog.
 */
package com.syrorio.sdesktop.client.settings;

import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;

import utils.swing.components.debug.SHDebugTextArea;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.layout.GbPanel;

public class BlankMonitorGlassDialog extends ScaledGlassDialog implements ActionListener, KeyListener {
	
	private final JTextField titleField = new JTextField();
	private final JTextArea messageArea = new SHDebugTextArea();
	private final JPanel main = new JPanel();
	private final GbPanel panel = new GbPanel();
	private JButton bok;
	private JButton bcancel;

	/**
	 * Both stay null unless OK is chosen, so closing the dialog any other way reads the same as
	 * cancelling.
	 */
	private String returnTitle;
	private String returnMessage;

	public BlankMonitorGlassDialog(RootPaneContainer frame,String defaultTitle,String defaultMessage,String okButtonText) {
		super(frame, 550, 260, true, true, false);
		setModal(true);
		initUI(defaultTitle,defaultMessage);
		initFocus();
		
		if (okButtonText!=null) {
			bok.setText(okButtonText);
		}

		// Shown last, after the layout and focus are set up, because the caller reads the results
		// right after construction.
		setVisible(true);
	}
	
	private void initFocus() {
		setFocusComponent(bok);
	}

	private void initUI(String title,String message) {
		bok = new JButton(Language.get("BLANK_SCREEN_OK"));
		SHButtonUI.makeButtonBlue(bok);
		
		bcancel = new JButton(Language.get("CANCEL"));
		JLabel titleLabel = new JLabel(Language.get("TITLE"));
		JLabel messageLabel = new JLabel(Language.get("MESSAGE"));
		// The html prefix lets the label wrap its long description over several lines.
		JLabel descLabel = new JLabel("<html>" + Language.get("BLANK_DISPLAY_DIALOG_DESC"));
		
		messageArea.setBorder(BorderFactory.createCompoundBorder(messageArea.getBorder(), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		messageArea.setText(message);
		titleField.setText(title);
		
		GbPanel buttonsPanel = new GbPanel();
		JPanel buttonWrapperPanel = new JPanel(new GridLayout(1,2, QuaneVikLookAndFeel.scale(20), QuaneVikLookAndFeel.scale(20)));
		
		buttonWrapperPanel.add(bcancel);
		buttonWrapperPanel.add(bok);

		buttonsPanel.add(buttonWrapperPanel,0,0,1,1,100,1,GridBagConstraints.EAST,GridBagConstraints.NONE,
				new ScaledInsets(7,7,7,7));
		
		bok.addActionListener(this);
		bcancel.addActionListener(this);

		// With horizontal scrolling turned off, long message lines wrap to the width instead of
		// scrolling sideways.
		JScrollPane pane =  new JScrollPane(messageArea);
		pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		// The message area uses the title field's font so both inputs look the same.
		messageArea.setFont(titleField.getFont());
		
		panel.add(titleLabel,0,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new ScaledInsets(3,3,3,3));
		panel.add(messageLabel,0,1,1,1,0,0,GridBagConstraints.NORTHEAST,GridBagConstraints.NONE,new ScaledInsets(3,3,3,3));
		panel.add(titleField,1,0,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new ScaledInsets(3,3,3,3));
		panel.add(pane,1,1,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new ScaledInsets(3,3,3,3));
		
		JPanel borderPanel = new JPanel();
		borderPanel.setLayout(new GridLayout(1,1));
		borderPanel.add(panel);
		
		getContentPane().add(main);
		main.setLayout(new BorderLayout());
		main.setBorder(SHBorderFactory.createEmptyBorder(10,10,10,10));
		main.add(descLabel,BorderLayout.NORTH);
		main.add(borderPanel,BorderLayout.CENTER);
		main.add(buttonsPanel,BorderLayout.SOUTH);
		descLabel.setBorder(SHBorderFactory.createEmptyBorder(5,5,5,5));
		
		setTitle(Language.get("BLANK_SCREEN_DIALOG_TITLE"));
	}
	public String getReturnTitle() {
		return returnTitle;
	}
	
	public String getReturnMessage() {
		return returnMessage;
	}
	
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		actionPerformed(o);
	}

	public void actionPerformed(Object o) {
		// Any other source leaves the results as they were but still hides the dialog.
		if (o == bok) {
			returnMessage = messageArea.getText();
			returnTitle = titleField.getText();
		} else if (o == bcancel) {
			returnMessage = null;
			returnTitle = null;
		}					

		this.setVisible(false);
	}

	@Override
	public void keyPressed(KeyEvent e) { }

	@Override
	public void keyReleased(KeyEvent e) {
		// Enter acts as OK and Escape as Cancel, going through the same path as the buttons.
		if (e.getKeyCode()==KeyEvent.VK_ENTER) {
			actionPerformed(bok);
		} else if (e.getKeyCode()==KeyEvent.VK_ESCAPE) {
			actionPerformed(bcancel);
		}			
	}

	@Override
	public void keyTyped(KeyEvent e) { }
}
