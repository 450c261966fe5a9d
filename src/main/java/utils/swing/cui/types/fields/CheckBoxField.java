/*
 * Shows a form checkbox whose caption sits in its own panel beside the box, instead of in the
 * form's label column. The constructor first lets AbstractField set up the base field, then
 * resolves the optional URL, and only then builds the inner ConfigurableCheckBox, which reads
 * targetURL to choose between a plain caption and a hyperlink. Clicking the caption opens the URL
 * if there is one, and toggles the box otherwise. State is read and written as "true"/"false" text
 * or as localized yes/no text. fromXML rebuilds the field from the URL, Valid and Default elements
 * that toXML writes.
 */
package utils.swing.cui.types.fields;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.swing.browser.Browser;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.validators.CheckBoxValidator;
import utils.swing.layout.GbPanel;
import utils.xml.XML14Util;

public class CheckBoxField extends AbstractField {
			
	public static final String CHECKBOX_TYPE = "checkbox";
	
	/**
	 * When the checkbox is checked, if this is non-null, the user is directed
	 * to this URL when they view the CUI form.
	 */
	private URL targetURL;
	
	/**
	 * What validation option (i.e. checked or unchecked) does the
	 * developer want checked?
	 */
	private Boolean validOption; 
	
	/**
	 * What the default checked/unchecked state should be (null defaults
	 * to unchecked).
	 */
	private Boolean defaultCheckedState = null;

	/**
	 * Reads the outer targetURL, so it must be built after setURL has run; its checkbox reports
	 * changes through the shared proxyChangeListener.
	 */
	public class ConfigurableCheckBox extends GbPanel {
		private JCheckBox checkBox;
		private JLabel jLabel;
		
		public ConfigurableCheckBox(String label, String url) {
			checkBox = new JCheckBox();
			
			checkBox.addChangeListener(proxyChangeListener);
			
			// A url string that could not be turned into a URL leaves targetURL null, so the
			// caption is shown as plain text.
			if (targetURL == null) {
				jLabel = new JLabel(label);
			} else {
				jLabel = new JLabel("<html><font color=#5571A9><a href=\"" + url + "\">" + label + "</a></html>");
			}
			
			jLabel.addMouseListener(new HyperLinkMouseListener());
			
			add(checkBox, 0,0, 1,1, 0,1, GridBagConstraints.CENTER, 0);
			add(jLabel, 1,0, 1,1, 10000,1, GridBagConstraints.CENTER, 2);
		}
		
		public JCheckBox getCheckBox() {
			return checkBox;
		}
		
		public void setChecked(boolean isChecked) {
			checkBox.setSelected(isChecked);
		}
	}

	/**
	 * Create a checkbox form field using the label given (no linking to a URL)
	 * @param label
	 * @param changeListener
	 */
	public CheckBoxField(String label, ChangeListener changeListener) {
		this(label, changeListener, null);
	}

	public void setURL(String url) {
		if (url != null && url.length() > 0) {
			try {
				targetURL = new URL(url);
			} catch (MalformedURLException e) { //only accept valid URLs
				try {
					targetURL = new URL("http://" + url); //helpful to allow for just the domain
				} catch (MalformedURLException e2) {
					e2.printStackTrace();
					
					targetURL = null;
				}
			}
		}
	}
	
	/**
	 * Create a checkbox form field using the label given and a URL to hyperlink this field
	 * @param label
	 * @param changeListener
	 * @param url
	 */
	public CheckBoxField(String label, ChangeListener changeListener, String url) {
		super(CHECKBOX_TYPE, label, changeListener);
				
		initUI(label, url);
	}
	
	/**
	 * Must be called after construction, because it writes straight to compoundComponent; the
	 * stored value is also what toXML writes as Default.
	 */
	public void setDefaultCheckedState(boolean isChecked) {
		defaultCheckedState = new Boolean(isChecked);
		compoundComponent.setChecked(isChecked);
	}
	
	public void setBackground(Color backgroundColor) {
		super.setBackground(backgroundColor);
		
		compoundComponent.checkBox.setBackground(backgroundColor);
		compoundComponent.jLabel.setBackground(backgroundColor);
		compoundComponent.setBackground(backgroundColor);
	}

	/**
	 * Returning false makes AbstractField.initLabel create an empty left-hand label, since the
	 * caption is already shown inside ConfigurableCheckBox.
	 */
	public boolean renderLabel() {
		return false;
	}

	/**
	 * Each element is written only when its value is set, so fromXML reads an absent element back
	 * as null or no URL.
	 */
	public void toXML(StringBuffer buffer, int tabs) {
		if (targetURL != null) {
			buffer.append(XML14Util.getIndent(tabs)).append("<URL>" + XML14Util.escape(targetURL.toString()) + "</URL>\n");
		}
		
		if (validOption != null) {
			buffer.append(XML14Util.getIndent(tabs)).append("<Valid>" + validOption.booleanValue() + "</Valid>\n");			
		}
		
		if (defaultCheckedState != null) {
			buffer.append(XML14Util.getIndent(tabs)).append("<Default>" + defaultCheckedState.booleanValue() + "</Default>\n");			
		}
	}

	@Override
	public ResultPair getReadableFilledOutData(ResourceBundle bundle) {
		if (compoundComponent.checkBox.isSelected()) {
			return new ResultPair(label, bundle.getString("YES"));
		}
		
		return new ResultPair(label,  bundle.getString("NO"));
	}

	@Override
	public ResultPair getStorableFilledOutData() {
		return new ResultPair(label, Boolean.toString(compoundComponent.checkBox.isSelected()));
	}

	/**
	 * Boolean.parseBoolean treats anything other than a case-insensitive "true", including null,
	 * as unchecked.
	 */
	@Override
	public void setStorableFilledOutData(ResultPair data) {
		compoundComponent.checkBox.setSelected(Boolean.parseBoolean(data.getValue()));
	}

	public static CheckBoxField fromXML(Element element, ChangeListener changeListener) {
		String label = element.getAttribute("label");
		
		NodeList urlElement = element.getElementsByTagName("URL");
		
		String url;
		
		// getElementsByTagName also searches nested descendants; only the first URL match is used.
		if (urlElement.getLength() > 0) {
			url = XML14Util.getTextContent(urlElement.item(0));
		} else {
			url = null;
		}
		
		String valid = XML14Util.getChildText(element, "Valid", null);
		
		Boolean validOption = null;
		
		if (valid != null) {
			validOption = new Boolean(Boolean.parseBoolean(valid));
		}
		
		String defaultChecked = XML14Util.getChildText(element, "Default", null);
		
		Boolean defaultCheckedBoolean = null;
		
		if (defaultChecked != null) {
			defaultCheckedBoolean = new Boolean(Boolean.parseBoolean(defaultChecked));
		}
		
		CheckBoxField cField = new CheckBoxField(label,
				changeListener, url);
		
		// A null option adds no validator, so a field without a Valid element accepts both states.
		cField.setValidOption(validOption);
		
		if (defaultCheckedBoolean != null) {
			cField.setDefaultCheckedState(defaultCheckedBoolean);
		}
		
		return cField;
	}

	/**
	 * setURL must run before the ConfigurableCheckBox is built, because its constructor checks
	 * targetURL to decide on the link markup.
	 */
	private void initUI(String label, String url) {
		setURL(url);
		
		compoundComponent = new ConfigurableCheckBox(label, url);
	}
		
	private ConfigurableCheckBox compoundComponent;
	
	@Override
	public JComponent getComponent() {
		return compoundComponent;
	}
	
	class HyperLinkMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (targetURL != null) {
				try {
					Browser.openURL(targetURL);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else {
				// Setting the selection fires the checkbox's change event, so a click on a plain
				// caption notifies the form's listener just as a click on the box would.
				compoundComponent.checkBox.setSelected(!compoundComponent.checkBox.isSelected());
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						compoundComponent.checkBox.repaint();
					}
				});
			}
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {
			if (targetURL != null) {
				JComponent source = (JComponent) e.getSource();			
				source.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		}
		
		@Override
		public void mouseExited(MouseEvent e) {
			if (targetURL != null) {
				JComponent source = (JComponent) e.getSource();			
				source.setCursor(Cursor.getDefaultCursor());
			}
		}
	}

	/**
	 * Each non-null call appends another CheckBoxValidator and leaves any added earlier in the
	 * list.
	 */
	public void setValidOption(Boolean validOption) {
		this.validOption = validOption;
		
		if (validOption != null) {
			addValidator(new CheckBoxValidator(validOption));
		}
	}
	
	public Boolean getValidOption() {
		return validOption;
	}
	
	/**
	 * Deselects all of the options, losing the user's prior entries 
	 */
	public void clearContents() {
		compoundComponent.getCheckBox().setSelected(false);
	}
	
	public boolean isChecked() {
		return compoundComponent.getCheckBox().isSelected();
	}
}
