/*
 * Builds a Swing form for proxy settings, a checkbox plus host, port, username and password
 * fields, and copies values between it and a SimpleGatewayConfig. loadFrom fills the form, saveTo
 * writes it back, and updateEnabled disables the fields and labels whenever the checkbox is off.
 * Key presses in any field and clicks on the checkbox go to the SGChangeListener so the owner can
 * mark the settings as changed.
 */
package com.syrorio.sgateway.config.panels;

import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapCheckBox;
import utils.swing.components.StrippedContentPanel;
import utils.swing.components.documents.IntegerRangeTextDocument;
import utils.swing.cui.types.fields.TextField;
import utils.swing.cui.validators.TextFieldIntegerRangeValidator;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;

public class SGProxyPanel implements ActionListener {
	private GbPanel rootComponent = new GbPanel();
	/**
	 * The form is added into this wrapper during construction, so getRootComponent returns the
	 * finished panel.
	 */
	private StrippedContentPanel contentPanel = new SHStrippedContentPanel(rootComponent,false);
	
	private JWrapCheckBox proxy; 
	private JTextField hostnameField,portField,usernameField,passwordField;
	private JLabel hostnameLabel,portLabel,usernameLabel,passwordLabel;
	private SGChangeListener dirtyListener;
	
	public JPanel getRootComponent() {
		return rootComponent;
	}

	
	/**
	 * With tabs false the content panel starts dark; with tabs true a vertical filler is added
	 * below the form, and the flag also picks the background colours.
	 */
	public SGProxyPanel(SGChangeListener dirtyListener,boolean tabs) {
		this.dirtyListener = dirtyListener;
		contentPanel.setStartDark(!tabs);
		initProxyTab(tabs);
	}

	private void initProxyTab(boolean tabs) {
		GbPanel proxyPanel;
		
		proxy = new JWrapCheckBox(Language.get("USE_HTTPS_IF_NECESSARY"));
		hostnameField = new JTextField();
		
		// The port is limited to whole numbers from 1 to 65535 twice: by a validator on the field
		// and by a document that filters what can be typed.
		TextField tf = new TextField(null, null, 1);
		tf.addValidator(new TextFieldIntegerRangeValidator(1, 65535));
		IntegerRangeTextDocument textDoc = new IntegerRangeTextDocument(1, 65535);
		portField = (JTextField)tf.getComponent();
		portField.setDocument(textDoc);
		
		usernameField = TextField.getTextFieldForType(0, Language.get("OPTIONAL"));
		passwordField = TextField.getTextFieldForType(7, Language.get("OPTIONAL"));
		
		// The listener is a KeyListener, so edits in these fields flag changes; the checkbox is
		// handled separately in actionPerformed.
		hostnameField.addKeyListener(dirtyListener);
		portField.addKeyListener(dirtyListener);
		usernameField.addKeyListener(dirtyListener);
		passwordField.addKeyListener(dirtyListener);
		
		hostnameLabel = new JLabel("   " + Language.get("PROXY") + " ");
		portLabel = new JLabel("   " + Language.get("PORT") + " ");
		usernameLabel = new JLabel("   " + Language.get("USERNAME") + " ");
		passwordLabel = new JLabel("   " + Language.get("PASSWORD") + " ");
		
		proxyPanel = new GbPanel(new ScaledInsets(0,0,3,0));
		
		// Y counts grid rows: the checkbox spans two columns on row 0, host and port share row 1,
		// username is row 2 and password row 3.
		int Y = 0;
		proxyPanel.add(proxy.getRootComponent(), 0, Y++, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		proxyPanel.add(hostnameLabel,0,Y,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
		proxyPanel.add(hostnameField,1,Y,1,1,30,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
		proxyPanel.add(portLabel,2,Y,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
		
		proxyPanel.add(portField,3,Y++,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
		SwingUtil.setWidth(portField, QuaneVikLookAndFeel.scale(70));
		
		proxyPanel.add(usernameLabel,0,Y,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
		proxyPanel.add(usernameField,1,Y++,1,1,30,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
		
		proxyPanel.add(passwordLabel,0,Y,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
		proxyPanel.add(passwordField,1,Y++,1,1,30,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
		contentPanel.addContent(proxyPanel, Language.get("PROXY"));
		
		if(tabs) {
			contentPanel.addVerticalFiller();
		}
		contentPanel.setBackgroundColours(tabs);
		// The checkbox's own panel takes the form's background so it blends in after
		// setBackgroundColours has run.
		proxy.getRootComponent().setBackground(proxyPanel.getBackground());
		proxy.addActionListener(this);
		// Runs once at the end so the fields' enabled state matches the checkbox's initial state.
		updateEnabled();
	}
	
	
	/** 
	 * Stores the current field values into the config
	 */
	public void saveTo(SimpleGatewayConfig config){
		
		// An empty port field stores 0, and "8080 " is trimmed and stored as 8080. A port of only
		// spaces passes the length check but fails to parse; the exception is caught after host,
		// user and password are already written, so the port stays unchanged.
		try{
			if(proxy.isSelected()){
				config.setProxyHost(hostnameField.getText());
				config.setProxyUser(usernameField.getText());
				config.setProxyPass(passwordField.getText());
				
				if(portField.getText().length() > 0){
					config.setProxyPort(Integer.parseInt(portField.getText().trim()));
				}else{
					config.setProxyPort(0);
				}
				
			}else{
				// With the checkbox off, every proxy value is cleared to an empty string or 0.
				config.setProxyHost("");
				config.setProxyPort(0);
				config.setProxyUser("");
				config.setProxyPass("");
			}
			
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
	}
	
	
	public void loadFrom(SimpleGatewayConfig config){
		
		// Any non-null host, including an empty string, ticks the checkbox and loads all four
		// values.
		if(config.getProxyHost() != null){
			proxy.setSelected(true);
			hostnameField.setText(config.getProxyHost());

			portField.setText("" + config.getProxyPort());
			
			usernameField.setText(config.getProxyUser());
			passwordField.setText(config.getProxyPass());
			
		}else{
			
			proxy.setSelected(false);
			
			hostnameField.setText(null);
			portField.setText(null);
			
			usernameField.setText(null);
			passwordField.setText(null);
		}
		
		// Needed here because setSelected does not go through actionPerformed, which is the only
		// other path that refreshes the enabled state.
		updateEnabled();
	}
	
	
	/** 
	 * Enables the proxy fields only while the proxy option is selected
	 */
	public void updateEnabled(){
		
		// The null check covers calls made before initProxyTab has created the checkbox.
		if(proxy != null){
			
			boolean enabled = proxy.isSelected();
			
			hostnameField.setEnabled(enabled);
			hostnameLabel.setEnabled(enabled);
			
			portField.setEnabled(enabled);
			portLabel.setEnabled(enabled);
			
			usernameField.setEnabled(enabled);
			usernameLabel.setEnabled(enabled);
			
			passwordField.setEnabled(enabled);
			passwordLabel.setEnabled(enabled);
		}
	}
	
	
	/**
	 * Always true, since saveTo handles empty or bad port text itself.
	 */
	public boolean canSave(){
		return true;
	}
	
	public void actionPerformed(ActionEvent e) {
		// Only events from the inner checkbox component count; the change is flagged before the
		// fields are re-enabled or disabled.
		if(proxy != null && e.getSource() == proxy.getCheckBoxComponent()) {
			dirtyListener.setDirty(true);
			updateEnabled();
		}
	}
}
