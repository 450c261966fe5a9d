/*
 * Lets a user insert ${variable} placeholders into a set of text components. Focus listeners on
 * those components enable the combo box and Insert button once any of them gains focus. They also
 * remember which component last lost focus, which is the one focused before the button was
 * clicked. The button then splices the chosen variable in at that component's caret and calls
 * notifyChange, which subclasses implement.
 */
package com.syrorio.shelp.proxy.logging.targets.notifytech;

import com.syrorio.shelp.common.Language;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import utils.loggingframework.events.LogEvent;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.SHComboBox;
import utils.swing.layout.GbPanelWrapper;

public abstract class VariablePanel implements ActionListener,FocusListener{

	public JPanel rootComponent = new ColorPropagatingPanel();
	private JLabel variablesLabel = new JLabel();
	private JComboBox variablesBox = new SHComboBox();
	private JButton insertButton = new JButton();

	private JTextComponent[] content;
	
	/**
	 * Registers itself on each component before building the UI; the selector stays disabled until
	 * one of them gains focus.
	 */
	public VariablePanel(JTextComponent[] content){
		this.content = content;
		for(JComponent c : content)
			c.addFocusListener(this);
		initUI();
	}
	

	/**
	 * Together these record which content component last lost focus and is the target for the next
	 * insertion.
	 */
	boolean contentWasLastFocused = true;
	JTextComponent lastFocusedContent = null;
	public void focusGained(FocusEvent e) {
		variablesBox.setEnabled(true);
		insertButton.setEnabled(true);
	}

	/**
	 * Runs when focus moves away, for example to the Insert button, so lastFocusedContent ends up
	 * naming the field the insertion targets.
	 */
	public void focusLost(FocusEvent e) {
		boolean isContent = false;
		lastFocusedContent = null;
		for(JTextComponent c : content){
			if(e.getSource() == c){
				lastFocusedContent = c;
				isContent = true;
				break;
			}
		}
		if(isContent){
			contentWasLastFocused = true;
		} else {
			contentWasLastFocused = false;
		}
		
	}
	
	public void initUI(){
		variablesLabel.setText(Language.get("TARGET_UI_EMAIL_VARIABLES"));
		insertButton.setText(Language.get("TARGET_UI_EMAIL_INSERT"));
		
		GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent,new Insets(3,3,3,3));
		wrapper.add(variablesLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
		wrapper.add(variablesBox, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		wrapper.add(insertButton, 2, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		
		insertButton.addActionListener(this);
		variablesBox.setEnabled(false);
		insertButton.setEnabled(false);
	}

	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == insertButton){
			// Wraps the string form of the chosen item in ${}.
			String selectedVariable = "${"+ variablesBox.getSelectedItem() + "}";
			if(contentWasLastFocused){
				if(lastFocusedContent instanceof JTextArea){
					((JTextArea)lastFocusedContent).insert(selectedVariable, lastFocusedContent.getCaretPosition());
					// A text area inserts in place and then takes focus back.
					lastFocusedContent.requestFocusInWindow();
					
				}else if(lastFocusedContent instanceof JTextField){
					// A text field is rebuilt around the caret: text "Alert on " with caret 9 and
					// variable machineName gives "Alert on ${machineName}", and the caret moves to
					// 23, just past the insert.
					int pos = lastFocusedContent.getCaretPosition();
					lastFocusedContent.setText(lastFocusedContent.getText().substring(0, pos) + selectedVariable + lastFocusedContent.getText().substring(pos));
					lastFocusedContent.setCaretPosition(pos + selectedVariable.length());
				}
				notifyChange();
				
			}
		}
	}

	protected abstract void notifyChange(); 
	


	public void setVariables(LogEvent.LogEventVariable[] commonVariables) {
		// The first variable is preselected whenever the array is not empty.
		variablesBox.setModel(new DefaultComboBoxModel(commonVariables));
		if(commonVariables.length > 0)
			variablesBox.setSelectedIndex(0);
	}


}
