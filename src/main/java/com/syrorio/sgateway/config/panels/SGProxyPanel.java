/*
 * Builds a Swing panel for the gateway's proxy settings: a checkbox plus host, port, user and
 * password fields laid out in a grid. loadFrom fills the fields from a SimpleGatewayConfig, and
 * saveTo writes them back. updateEnabled disables the fields and their labels whenever the
 * checkbox is clear. Key presses in any field, and toggles of the checkbox, mark the settings
 * dirty through the shared change listener.
 */
package com.syrorio.sgateway.config.panels;

import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapCheckBox;
import utils.swing.components.documents.IntegerRangeTextDocument;
import utils.swing.cui.types.fields.TextField;
import utils.swing.cui.validators.TextFieldIntegerRangeValidator;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

/**
 * Not a component itself; callers embed getRootComponent or getStrippedContentPanel.
 */
public class SGProxyPanel implements ActionListener	{
	private GbPanel rootComponent = new GbPanel();
	private StrippedContentPanel contentPanel = new StrippedContentPanel(rootComponent, false);
	private JWrapCheckBox proxy;
	private JTextField hostnameField;
	private JTextField portField;
	private JTextField usernameField;
	private JTextField passwordField;
	private JLabel hostnameLabel;
	private JLabel portLabel;
	private JLabel usernameLabel;
	private JLabel passwordLabel;
	private SGChangeListener dirtyListener;

	public JPanel getRootComponent()	{ return rootComponent; }
	public StrippedContentPanel getStrippedContentPanel()	{ return contentPanel; }
	public SGProxyPanel(SGChangeListener dirtyListener, boolean useTabs) {
		this.dirtyListener = dirtyListener;
		// Without tabs the content starts dark, and no vertical filler is added below.
		contentPanel.setStartDark(!useTabs);

		initProxyTab(useTabs);
	}



	private void initProxyTab(boolean useTabs)	{
		proxy = new JWrapCheckBox(Language.get("USE_HTTPS_IF_NECESSARY"));
		hostnameField = new JTextField(); 
		// Port input is limited to integers 1–65535, both by the validator on the wrapper and by
		// the range document set on the field.
		TextField tf = new TextField(null, null, 1);
		tf.addValidator(new TextFieldIntegerRangeValidator(1, 65535));
		IntegerRangeTextDocument textDoc = new IntegerRangeTextDocument(1, 65535);
		portField = (JTextField) tf.getComponent();
		portField.setDocument(textDoc);
		usernameField = TextField.getTextFieldForType(0, Language.get("OPTIONAL"));
		passwordField = TextField.getTextFieldForType(7, Language.get("OPTIONAL"));
		// The change listener is registered as a KeyListener, so any keystroke in these fields
		// reaches it.
		hostnameField.addKeyListener(dirtyListener); portField.addKeyListener(dirtyListener);
		usernameField.addKeyListener(dirtyListener); passwordField.addKeyListener(dirtyListener);

		hostnameLabel = new JLabel("   "+Language.get("PROXY")+" ");
		portLabel = new JLabel("   "+Language.get("PORT")+" ");
		usernameLabel = new JLabel("   "+Language.get("USERNAME")+" ");
		passwordLabel = new JLabel("   "+Language.get("PASSWORD")+" ");

		// Y counts grid rows: the checkbox fills row 0 across two columns, host and port share row
		// 1, then username and password follow. Y++ on the last cell of each row moves to the next
		// row.
		int Y=0;
		GbPanel proxyPanel = new GbPanel(new ScaledInsets(0, 0, 3, 0));
		proxyPanel.add(proxy.getRootComponent(), 0, Y++, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		proxyPanel.add(hostnameLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		proxyPanel.add(hostnameField, 1, Y, 1, 1, 30, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		proxyPanel.add(portLabel, 2, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		proxyPanel.add(portField, 3, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE); SwingUtil.setWidth(portField, 70);
		proxyPanel.add(usernameLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		proxyPanel.add(usernameField, 1, Y++, 1, 1, 30, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		proxyPanel.add(passwordLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		proxyPanel.add(passwordField, 1, Y++, 1, 1, 30, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		contentPanel.addContent(proxyPanel, Language.get("PROXY"));
		if (useTabs) contentPanel.addVerticalFiller();
		contentPanel.setBackgroundColours(useTabs);
		// Copied after setBackgroundColours, so the checkbox matches the panel colour that was
		// just applied.
		proxy.getRootComponent().setBackground(proxyPanel.getBackground());
		proxy.addActionListener(this);
		// Applies the checkbox's starting state to the fields.
		updateEnabled();
	}

	/**
	 * A NumberFormatException from the port is printed only; host, user and password have already
	 * been written by then.
	 */
	public void saveTo(SimpleGatewayConfig config)	{
		try {
			if (proxy.isSelected()) {
				config.setProxyHost(hostnameField.getText());
				config.setProxyUser(usernameField.getText());
				config.setProxyPass(passwordField.getText());
				if (portField.getText().length() > 0) {
					config.setProxyPort(Integer.parseInt(portField.getText().trim()));
				} else {
					// An empty port field is stored as 0.
					config.setProxyPort(0);
				}
			} else {
				// Clearing the checkbox blanks every proxy setting, with 0 for the port.
				config.setProxyHost("");
				config.setProxyPort(0);
				config.setProxyUser("");
				config.setProxyPass("");
			}
		} catch (NumberFormatException e)	{
			e.printStackTrace();
		}
	}
	public void loadFrom(SimpleGatewayConfig config)	{
		// The checkbox is ticked for any non-null host, including an empty one.
		if(config.getProxyHost()!=null) {	
			this.proxy.setSelected(true);
			this.hostnameField.setText(config.getProxyHost());
			// A stored port of 0 is shown as "0".
			this.portField.setText(""+config.getProxyPort());
			this.usernameField.setText(config.getProxyUser());
			this.passwordField.setText(config.getProxyPass());
		} else {
			this.proxy.setSelected(false);
			this.hostnameField.setText(null);
			this.portField.setText(null);
			this.usernameField.setText(null);
			this.passwordField.setText(null);
		}
		// Re-syncs the fields' enabled state with the checkbox state just loaded.
		updateEnabled();
	}
	
	public void updateEnabled()		{
		// Guards calls made before initProxyTab has built the components.
		if (proxy != null) {
			boolean b = proxy.isSelected();
			hostnameField.setEnabled(b); hostnameLabel.setEnabled(b);
			portField.setEnabled(b); portLabel.setEnabled(b);
			usernameField.setEnabled(b); usernameLabel.setEnabled(b);
			passwordField.setEnabled(b); passwordLabel.setEnabled(b);
		}
	}

	/**
	 * Always true; no field values are checked here.
	 */
	public boolean canSave() {
		return true;
	}

	public void actionPerformed(ActionEvent e)	{
		// Only events from the inner checkbox count: a toggle marks the settings dirty and then
		// refreshes which fields are enabled.
		if (proxy != null && e.getSource() == proxy.getCheckBoxComponent())	{
			dirtyListener.setDirty(true);
			updateEnabled();
		}
	}
}
