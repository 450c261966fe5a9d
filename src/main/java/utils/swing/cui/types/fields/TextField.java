/*
 * A form field whose subtype number picks both its text component and the content validators and
 * key filters attached to it. fromXML builds a field from a DOM element, with its label, subtype
 * name, default, example, required flag and length bounds, and toXML writes back the child
 * elements. Values go in and out as label/text ResultPairs. setCUIPopulateDialog can wrap the
 * field in a panel with a button that fills it from a dialog; after that, getComponent returns the
 * panel. Key releases reach the superclass's proxyChangeListener and any listeners added here.
 */
package utils.swing.cui.types.fields;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.Document;

import org.w3c.dom.Element;

import utils.xml.XML14Util;
import utils.swing.components.documents.MaxLengthTextDocument;
import utils.swing.components.messagefields.MessageComponent;
import utils.swing.components.messagefields.MessagePasswordTextField;
import utils.swing.components.messagefields.MessageTextField;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.CUIPopulateDialog;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.validators.RequiredValidator;
import utils.swing.cui.validators.TextFieldIntegerRangeValidator;
import utils.swing.cui.validators.TextFieldLengthValidator;
import utils.swing.cui.validators.TextFieldRegexContentValidator;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class TextField extends AbstractField implements ActionListener
{
	/**
	 * Builds a field with no label or listener and keeps only its text component. Key filters
	 * added for the subtype stay on that component, but the validators stay with the discarded
	 * field.
	 */
	public static JTextField getTextFieldForType(int subtype)
	{
		return (JTextField)(new TextField(null,null,subtype).getComponent());
	}
	
	public static JTextField getTextFieldForType(int subtype,String exampleValue)
	{
		TextField textField = new TextField(null,null,subtype);
		textField.setExampleValue(exampleValue);
		return (JTextField)(textField.getComponent());
	}
	
	protected JTextField textField;
	protected JPanel combined;
	private String defaultValue = null;
	private String exampleValue = null;	
	private int min = -1;
	private int max = -1;
	private CUIPopulateDialog poppy;
	private JButton pickingButton;
	private boolean isRequired = false;
	
	public static CUIField fromXML(Element element,AbstractField.ChangeListener cl)
	{
		String label = element.getAttribute("label");
		int subType = 0;
		
		// A DOM getAttribute returns an empty string for an absent attribute, so the length check
		// is what sends a missing subType to 0.
		if (element.getAttribute("subType")!=null && element.getAttribute("subType").length()>0)
			subType = nameToSubType(element.getAttribute("subType"));
		
		TextField type;
		type = new TextField(label,cl,subType);
		type.setDefaultValue(XML14Util.getChildText(element,"Default",null));
		type.setExampleValue(XML14Util.getChildText(element,"Example",null));
		
		// Only the presence of the element counts; its text is ignored.
		if (XML14Util.getChildText(element,"Required",null) != null)
			type.setRequired(true);		
			
		
		Element sizeConstraintsElement = XML14Util.getChildByName(element,"SizeConstraints");
		if (sizeConstraintsElement != null)
		{
			String minString = sizeConstraintsElement.getAttribute("min");
			String maxString = sizeConstraintsElement.getAttribute("max");
			
			int min, max;
			
			try
			{
				// A missing attribute reads as "", which fails to parse and gives -1, meaning no
				// bound.
				min = Integer.parseInt(minString);
			}
			catch (Throwable t)
			{
				t.printStackTrace();

				min = -1;
			}
			
			try
			{
				max = Integer.parseInt(maxString);
			}
			catch (Throwable t)
			{
				t.printStackTrace();

				max = -1;
			}			
			
			// The argument order is max first, then min.
			type.setLengthConstraints(max,min);
		}
		
		return type;
	}	
	
	public TextField(String label,AbstractField.ChangeListener listener)
	{
		this(label,listener,0);
	}
	
	public TextField(String label,AbstractField.ChangeListener listener,int subType)
	{
		this("textfield",subType,label,listener);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// A null result leaves the text untouched and notifies nobody.
		String result = poppy.launchDialog();
		if (result != null)
		{
			textField.setText(result);
			proxyChangeListener.actionPerformed(e);
		}
	}
	
	public String getTextFieldValue()
	{
		return textField.getText();
	}
	
	/**
	 * Puts a button beside the text field that fills it from the dialog (see actionPerformed).
	 */
	public void setCUIPopulateDialog(CUIPopulateDialog dialog,Icon icon)
	{
		// Once this has run, getComponent returns the panel instead of the text field, so call it
		// before the component is placed in a layout.
		poppy = dialog;
		pickingButton = new JButton(icon);
		pickingButton.addActionListener(this);
		combined = new JPanel(new BorderLayout(QuaneVikLookAndFeel.scale(3),0));
		combined.setOpaque(false);
		combined.add(textField,BorderLayout.CENTER);
		combined.add(pickingButton,BorderLayout.EAST);
	}
	
	public JButton getPickingButton()
	{
		return pickingButton;
	}
	
	/**
	 * The listener hears of every key released in the field.
	 */
	public void addChangeListener(KeyListener listener)
	{
		textField.addKeyListener(listener);
	}
	
	public void addChangeListener(AbstractField.ChangeListener listener)
	{
		textField.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				// Only key releases trigger this, so programmatic setText calls report no change.
				listener.changed(TextField.this);
			}
		});
	}
	
	public void setEditable(boolean editable)
	{
		textField.setEditable(editable);
	}
	
	public String getExampleValue()
	{
		return exampleValue;
	}
	
	public String getDefaultValue()
	{
		return defaultValue;
	}
	
	public int getMin()
	{
		return min;
	}
	
	public int getMax()
	{
		return max;
	}
	
	public boolean isRequired()
	{
		return isRequired;
	}
	
	/**
	 * Back to the default value, or empty.
	 */
	public void clearContents()
	{
		// With a null default, this empties the field.
		setDefaultValue(defaultValue);
	}
	
	@Override
	public void toXML(StringBuffer buffer,int tabs)
	{
		if (defaultValue != null)
			buffer.append(XML14Util.getIndent(tabs)).append("<Default>").append(escapeXml(defaultValue)).append("</Default>\n");
		
		if (exampleValue != null)
			buffer.append(XML14Util.getIndent(tabs)).append("<Example>").append(escapeXml(exampleValue)).append("</Example>\n");
		
		// The element is written as "true", though fromXML checks only that it is present.
		if (isRequired)
			buffer.append(XML14Util.getIndent(tabs)).append("<Required>").append(true).append("</Required>\n");
		
		// The element is written when either bound is set; the unset one goes out as -1, which
		// fromXML reads back as -1.
		if (min != -1 || max != -1)
			buffer.append(XML14Util.getIndent(tabs)).append("<SizeConstraints max=\"").append(max).append("\" min=\"").append(min).append("\" />\n");
	}
	
	// Escapes markup characters so user text cannot break the element structure
	private static String escapeXml(String text)
	{
		// "&" must be replaced first. Otherwise the "&" in "&lt;" would be escaped again into
		// "&amp;lt;".
		return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
	}
	
	public ResultPair getReadableFilledOutData(ResourceBundle bundle)
	{
		return new ResultPair(label,textField.getText());
	}
	
	public void setStorableFilledOutData(ResultPair data)
	{
		if (textField instanceof MessageTextField)
			((MessageTextField)textField).setText(data.getValue());
		else textField.setText(data.getValue());
	}
	
	public ResultPair getStorableFilledOutData()
	{
		return new ResultPair(label,textField.getText());
	}
	
	/**
	 * Both spellings map to 4. A null or unknown name gives 0, the plain field.
	 */
	protected static int nameToSubType(String subTypeName)
	{
		if (subTypeName == null)
			return 0;
		
		if (subTypeName.equals("integer"))
			return 1;
		
		if (subTypeName.equals("float"))
			return 2;
		
		if (subTypeName.equals("letter"))
			return 3;
		
		if (subTypeName.equals("alphanumberic") || subTypeName.equals("alphanumeric"))
			return 4;
		
		if (subTypeName.equals("email"))
			return 5;
		
		if (subTypeName.equals("url")) 
			return 6;
		
		if (subTypeName.equals("password")) 
			return 7;
		
		if (subTypeName.equals("port")) 
			return 8;
		
		return 0;
	}
	
	/**
	 * The inverse of nameToSubType. Subtype 0 and unknown numbers give null, and 4 is always
	 * written as "alphanumeric".
	 */
	protected String subTypeToName()
	{
		switch (subType)
		{
			case 0:
				return null;
			case 1:
				return "integer";
			case 2:
				return "float";
			case 3:
				return "letter";
			case 4:
				return "alphanumeric";
			case 5:
				return "email";
			case 6:
				return "url";
			case 7:
				return "password";
			case 8:
				return "port";				
		}
		
		return null;
	}
	
	protected TextField(String id,int subType,String label,AbstractField.ChangeListener listener)
	{
		super(id,subType,label,listener);
		
		// textField is used right after the super call, so it must already exist by the time super
		// returns.
		textField.addKeyListener(proxyChangeListener);
	}
	
	@Override
	protected void initValidatorsForSubType()
	{
		switch (subType)
		{
			case 0:
				break;
			
			case 1:
				// An optional minus and then digits: "-12" passes, "1.5" fails.
				addValidator(new TextFieldRegexContentValidator("^[-]?[\\d]+$"));
				textField.addKeyListener(DigitRestrictedKeyListener.INSTANCE);
				break;
			
			case 2:
				// Trace for "3.14": the greedy \d* takes "3", the lazy optional takes ".", and \d+
				// takes "14". "12" and ".5" pass; "3." fails because at least one digit must end
				// the text.
				addValidator(new TextFieldRegexContentValidator("^[-]?[\\d]*[\\d\\.]??[\\d]+$"));
				textField.addKeyListener(NumberRestrictedKeyListener.INSTANCE);
				break;
			
			case 3:
				addValidator(new TextFieldRegexContentValidator("^[\\p{L}]+$"));
				textField.addKeyListener(LetterRestrictedKeyListener.INSTANCE);
				break;
			
			case 4:
				addValidator(new TextFieldRegexContentValidator("^[\\d\\p{L}]+$"));
				textField.addKeyListener(AlphaNumericRestrictedKeyListener.INSTANCE);
				break;
			
			case 5:
				addValidator(new TextFieldRegexContentValidator("^[a-zA-Z\\d\\._%+-]+@[a-zA-Z\\d.-]+\\.[a-zA-Z]+$"));
				break;
				
			case 6:
				addValidator(new TextFieldRegexContentValidator("^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]$"));				
				break;
				
			// The same integer pattern as subtype 1, plus a range check from 0 to 65535. Subtype 7
			// adds nothing here; its only difference is the password component chosen in
			// initComponent.
			case 8:
				addValidator(new TextFieldRegexContentValidator("^[-]?[\\d]+$"));
				addValidator(new TextFieldIntegerRangeValidator(0,65535));
				textField.addKeyListener(DigitRestrictedKeyListener.INSTANCE);								
				break;
		}
	}
	
	protected void initComponent()
	{
		if (subType == 7)
			textField = new MessagePasswordTextField(null,null);
		else textField = new MessageTextField(null,null);
	}
	
	public JComponent getComponent()
	{
		if (combined != null)
			return combined;
		return textField;
	}
		
	public void setDocument(Document doc)
	{
		textField.setDocument(doc);
	}
	
	public void setExampleValue(String exampleValue)
	{
		// The cast requires the component to implement MessageComponent.
		this.exampleValue = exampleValue;
		
		((MessageComponent)textField).setMessageText(exampleValue);
	}
	
	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
		// A null default clears the field: the two message components use their own clear(), and
		// any other JTextField gets "".
		if (textField instanceof MessageTextField)
		{
			if (defaultValue!=null)
				((MessageTextField)textField).setText(defaultValue);
			else ((MessageTextField)textField).clear();
		}
		else
		if (textField instanceof MessagePasswordTextField)
		{
			if (defaultValue!=null)
				textField.setText(defaultValue);
			else ((MessagePasswordTextField)textField).clear();
		}
		else
		{
			if (defaultValue!=null)
				textField.setText(defaultValue);
			else textField.setText("");
		}
	}
	
	public void setLengthConstraints(int maxCharacters,int minCharacters)	
	{
		max = maxCharacters;
		min = minCharacters;
		
		super.addValidator(new TextFieldLengthValidator(maxCharacters,minCharacters));
		
		// A new document starts empty, so the default value is written again into it.
		if (maxCharacters!=-1)
		{
			textField.setDocument(new MaxLengthTextDocument(maxCharacters));
			setDefaultValue(defaultValue);
		}
	}
	
	static abstract class RestrictedKeyListener extends KeyAdapter
	{
		public abstract boolean allow(char c);
		
		public void keyTyped(KeyEvent event)
		{
			char typedChar = event.getKeyChar();
			
			if (!allow(typedChar))
				event.consume();
		}
	}
	
	static class AlphaNumericRestrictedKeyListener extends RestrictedKeyListener
	{
		static final AlphaNumericRestrictedKeyListener INSTANCE = new AlphaNumericRestrictedKeyListener();
		public boolean allow(char c)
		{
			return Character.isDigit(c) || Character.isLetter(c);
		}
	}
	
	static class DigitRestrictedKeyListener extends RestrictedKeyListener
	{
		static final DigitRestrictedKeyListener INSTANCE = new DigitRestrictedKeyListener();
		public boolean allow(char c)
		{
			return Character.isDigit(c);
		}
	}
	
	static class NumberRestrictedKeyListener extends CharacterRestrictedKeyListener
	{
		static final NumberRestrictedKeyListener INSTANCE = new NumberRestrictedKeyListener();
		
		public NumberRestrictedKeyListener()
		{
			super(getAllNumberFormatChars());
		}
		
		private static String getAllNumberFormatChars()
		{
			// Read once, when INSTANCE is created, from the default locale. For example, US
			// English gives ".,-".
			DecimalFormatSymbols FORMAT_SYMBOLS = new DecimalFormatSymbols(Locale.getDefault());
			String buffer = FORMAT_SYMBOLS.getDecimalSeparator() + "" + 
							FORMAT_SYMBOLS.getGroupingSeparator() + "" +
							FORMAT_SYMBOLS.getMinusSign();
			return buffer;
		}
		
		public boolean allow(char c)
		{
			// Accepts the locale's decimal separator, grouping separator and minus sign, as well
			// as any digit.
			if (super.allow(c) == true)
				return true;
			else return Character.isDigit(c);
		}
	}
	
	static class LetterRestrictedKeyListener extends RestrictedKeyListener
	{
		static final LetterRestrictedKeyListener INSTANCE = new LetterRestrictedKeyListener();
		public boolean allow(char c)
		{
			return Character.isLetter(c);
		}
	}
	
	static class CharacterRestrictedKeyListener extends RestrictedKeyListener
	{
		private final String validCharString;
		
		public CharacterRestrictedKeyListener(String restrictedSet)
		{
			validCharString = restrictedSet;
		}
		
		public boolean allow(char c)
		{
			// indexOf returns -1 when the character is not in the set.
			return validCharString.indexOf(c) != -1;
		}
	}
	
	public void setRequired(boolean isRequired)
	{
		this.isRequired = isRequired;
		// Only true adds a RequiredValidator.
		if (isRequired)
			this.addValidator(new RequiredValidator(isRequired));
	}
}
