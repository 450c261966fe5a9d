/*
 * Modal dialog that asks for a title and a message, both prefilled with given defaults. The
 * constructor builds the form, puts focus on OK and shows the dialog. After it is hidden,
 * getReturnTitle and getReturnMessage hold the edited texts if OK was chosen, or null after
 * Cancel. keyPressed maps Enter to OK and Escape to Cancel through the same handler as the
 * buttons.
 */
package com.syrorio.sdesktop.client.gui.tools;

import com.syrorio.SafeResourceBundle;
import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;

import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class BlankMonitorGlassDialog extends ScaledGlassDialog implements ActionListener, KeyListener {

	private JTextField titleField = new JTextField();
	private JTextArea messageArea = new JTextArea();
	private JPanel main = new JPanel();
	private GbPanel panel = new GbPanel();

	private JButton bok;
	private JButton bcancel;
	/**
	 * Both stay null until OK is chosen; Cancel resets them to null.
	 */
	private String returnTitle, returnMessage;

	/**
	 * Standalone preview: loads a test resource bundle, opens an empty 550 by 330 frame and shows
	 * the dialog over it with the default texts.
	 */
	public static void main(String[] args) throws IOException {
		SafeResourceBundle.loadTestBundle();
		JFrame frame = new QuaneVikFrame();
		frame.setSize(550, 330);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);

		new BlankMonitorGlassDialog(frame, Language.get("BLANK_DISPLAY_DEFAULT_TITLE"), Language.get("BLANK_DISPLAY_DEFAULT_MESSAGE"));
	}

	public BlankMonitorGlassDialog(RootPaneContainer frame, String defaultTitle, String defaultMessage) {
		super(frame, 350, 230, true, true, false);
		setModal(true);
		// Order matters: initUI creates bok, which initFocus needs, and both must run before
		// setVisible shows the dialog.
		initUI(defaultTitle, defaultMessage);
		initFocus();
		setVisible(true);
	}

	private void initFocus() {
		setFocusComponent(bok);
	}

	private void initUI(String title, String message) {
		bok = new JButton(Language.get("BLANK_SCREEN_OK"), ImageLoader.getImageIcon("images/svg/arrows/right-moving.svg,16"));
		SHButtonUI.makeButtonBlue(bok);
		bcancel = new JButton(Language.get("CANCEL"), ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"));

		JLabel titleLabel = new JLabel(Language.get("TITLE"));
		JLabel messageLabel = new JLabel(Language.get("MESSAGE"));
		// The html prefix makes the label render the description as HTML, so it can span several
		// lines.
		JLabel descLabel = new JLabel("<html>"+Language.get("BLANK_DISPLAY_DIALOG_DESC"));

		messageArea.setText(message);
		titleField.setText(title);

		GbPanel buttonsPanel = new GbPanel();
		// Cancel and OK sit side by side at equal width, anchored to the right edge by the
		// constraints below.
		JPanel buttonWrapperPanel = new JPanel(new GridLayout(1, 2, 20, 20));
		buttonWrapperPanel.add(bcancel);
		buttonWrapperPanel.add(bok);
		buttonsPanel.add(buttonWrapperPanel, 0, 0, 1, 1, 100, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 7, 7, 7));

		bok.addActionListener(this);
		bcancel.addActionListener(this);

		JScrollPane sp = new JScrollPane(messageArea);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		messageArea.setBackground(Color.white);
		// Uses the title field's font so both inputs look alike.
		messageArea.setFont(titleField.getFont());

		// Labels go in column 0, right-aligned and without extra space. Column 1 fields take the
		// spare width, and the message area also takes the spare height.
		panel.add(titleLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3));
		panel.add(messageLabel, 0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3));

		panel.add(titleField, 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3));
		panel.add(sp, 1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3));

		RoundBorderPanel rbp = new RoundBorderPanel();
		rbp.setLayout(new GridLayout(1,1));
		rbp.add(panel);
		
		panel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		
		getContentPane().add(main);
		main.setLayout(new BorderLayout());
		main.add(descLabel, BorderLayout.NORTH);
		main.add(rbp, BorderLayout.CENTER);
		main.add(buttonsPanel, BorderLayout.SOUTH);

		descLabel.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		setTitle(Language.get("BLANK_SCREEN_DIALOG_TITLE"));
	}

	public String getReturnTitle() {
		return returnTitle;
	}

	public String getReturnMessage() {
		return returnMessage;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		actionPerformed(o);
	}

	/**
	 * Shared by the buttons and the keys. OK captures the current texts and Cancel clears them.
	 * Any other source leaves the previous values, and every call hides the dialog.
	 */
	public void actionPerformed(Object o) {
		if (o == bok) {
			returnMessage = messageArea.getText();
			returnTitle = titleField.getText();
		} else if (o == bcancel) {
			returnMessage = null;
			returnTitle = null;
		}

		setVisible(false);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Enter acts as OK and Escape as Cancel; other keys are ignored.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			actionPerformed(bok);
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			actionPerformed(bcancel);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}
}
