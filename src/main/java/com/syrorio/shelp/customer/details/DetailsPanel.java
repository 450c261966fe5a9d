/*
 * Builds the form where a customer enters requested details and, when required, a queue password,
 * then hands the filled-out pairs to a DetailsListener. The constructor adds the given fields to a
 * CUIHorizontalPanel, with the password field after them, and prefills text fields from default
 * pairs matched by label. It also wires key and change listeners. Each field change re-checks the
 * panel's validity to enable or disable the submit button, and Enter in a text field submits only
 * while that button is enabled. On submit the trailing password pair is split off from the detail
 * pairs.
 */
package com.syrorio.shelp.customer.details;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import utils.swing.cui.layouts.CUIHorizontalPanel;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;

public class DetailsPanel extends JPanel implements ActionListener, KeyListener {
	JButton bok;
	DetailsListener listener;	
	
	JTextField focusField = null;
	ResourceBundle lang;
	
	CUIHorizontalPanel panel;
	TextField passwordField;
	
	public DetailsPanel(ResourceBundle lang, DetailsListener listener, CUIField[] fields, boolean passwordRequired, ResultPair[] defaultValues, String defaultQueuePassword) {
		this.lang = lang;
		this.listener = listener;				
		
		panel = new CUIHorizontalPanel(new Insets(3, 10, 3, 3), true);		
		if(fields != null) {
			panel.addAll(fields);
		}
		// The password field is added after all given fields, so its pair comes last in the
		// submitted results, and actionPerformed relies on that position.
		if(passwordRequired) {
			passwordField = new TextField(lang.getString("DETAILS_PASSWORD_LABEL"), null);
			panel.add(passwordField);
			if(defaultQueuePassword != null)
				passwordField.setDefaultValue(defaultQueuePassword);
			passwordField.getComponent().addKeyListener(this);
		}
		// This listener keeps the submit button's enabled state in step with the panel's validity
		// as fields change.
		panel.setChangeListener(changeListener);
		if(fields != null) {
			for(int i = 0; i < fields.length; i++) {			
				if(fields[i] instanceof TextField) {
					((TextField)fields[i]).getComponent().addKeyListener(this);
					// Defaults are matched to the field label ignoring case, and getDefaultValue
					// returns an empty string when nothing matches, so unmatched text fields get
					// an empty default.
					String defaultValue = getDefaultValue(fields[i].getLabel(), defaultValues);
					if(defaultValue != null)
						((TextField)fields[i]).setDefaultValue(defaultValue);
				}
				if(fields[i] instanceof AbstractField) {
					((AbstractField)fields[i]).setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
				}
			}
		}
		
		bok = new JButton(lang.getString("SUBMIT_SECURE"), ImageLoader.getImageIcon("images/svg/general/lock.svg,16"));

		
		SHButtonUI.makeButtonBlue(bok);
		
		setLayout(new BorderLayout());		
		
		panel.getRootComponent().setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10), SHStyle.ROUNDRECTBORDER));
		
		JLabel disc = new JLabel(lang.getString("INPUT_DETAILS_PLEASE"), SwingConstants.CENTER);
		disc.setBorder(SHBorderFactory.createEmptyBorder(20, 0, 0, 0));
		add("North", disc);
		JScrollPane sp = new JScrollPane(panel.getRootComponent()); 
		sp.setBorder(SHBorderFactory.createEmptyBorder());
		add("Center", sp);
		
		JPanel buttons = new JPanel();
		add("South", buttons);
		buttons.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 15));
		buttons.add(bok);
		 
		bok.addActionListener(this);
		// Sets the button's initial state from the prefilled values before any edit happens.
		bok.setEnabled(panel.isValid());
	}
	
	AbstractField.ChangeListener changeListener = new AbstractField.ChangeListener() {
		@Override
		public void changed(AbstractField source) {
			if(panel.isValid()) 
				bok.setEnabled(true);
			else
				bok.setEnabled(false);
		}
	};

	/**
	 * Searches the pairs in order and returns the value of the first one whose key equals labelKey
	 * ignoring case, so key "email" matches label "Email". With null pairs or no match it returns
	 * an empty string.
	 */
	private String getDefaultValue(String labelKey, ResultPair[] defaultValues) {
		if(defaultValues == null) return "";
		for(int i = 0; i < defaultValues.length; i++) {
			String key = defaultValues[i].getKey();
			String value = defaultValues[i].getValue();
			if(key.equalsIgnoreCase(labelKey)) {
				return value;
			}
		}
		return "";
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();		
		actionPerformed(o);		
	}
	
	/**
	 * Shared by the button click and by the Enter key, which passes bok directly.
	 */
	private void actionPerformed(Object o) {
		if(o == bok) {
			ResultPair[] filledOutResults = panel.getFilledOutResults(lang);
			String password = null;			
			// With a password field, its entry is the last pair. For three pairs, the first two go
			// to the listener as details and the third's value becomes the password.
			if(passwordField != null) {
				ResultPair[] newResults = new ResultPair[filledOutResults.length-1];
				System.arraycopy(filledOutResults, 0, newResults, 0, newResults.length);
				password = filledOutResults[filledOutResults.length-1].getValue();
				filledOutResults = newResults;
			}
			listener.detailsAccepted(filledOutResults, password);		
		}	
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Enter submits only while the button is enabled, so it cannot get past the validity check
		// that disables the button.
		if(e.getKeyCode() == KeyEvent.VK_ENTER) {
			if(bok.isEnabled())
				actionPerformed(bok);
		}		
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	public JComponent getFocusComponent() {
		return focusField;
	}

	@Override
	public void grabFocus() {
	}
}
