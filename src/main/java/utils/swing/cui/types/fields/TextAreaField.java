/*
 * Wraps a message-style text area in a scroll pane and offers it as a form field whose filled-out
 * value is the raw text, used both for display and for storage. fromXML builds the field from
 * Default, Example, Required and RowCount children, and toXML writes the same children back, so
 * the two round-trip. Example text is shown through the text area's message text, while the
 * default value is put in as real text. The validator list inherited from the base field gets a
 * required check when the field is marked required.
 */
package utils.swing.cui.types.fields;

import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Element;

import utils.swing.components.messagefields.MessageTextArea;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.validators.RequiredValidator;
import utils.xml.XML14Util;

/**
 * A page containing a text area.
 */
public class TextAreaField extends AbstractField
{
	public static final String TEXTAREAFIELD_TYPE = "textarea";
	public static final int DEFAULT_ROWS = 5;

	/**
	 * The text area.
	 */
	private MessageTextArea textArea;
	/**
	 * textArea and pane have no initializer, so values assigned to them while the superclass
	 * constructor runs are kept rather than reset.
	 */
	private JScrollPane pane;
    private String exampleValue;
    private String defaultValue;
    private boolean isRequired = false;

    
	public String getExampleValue() {
		return exampleValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public int getRowCount() {
		return rowCount;
	}

	/**
	 * Starts at five rows; toXML writes this value even when it was never changed.
	 */
	private int rowCount = DEFAULT_ROWS;

	public TextAreaField(String label, ChangeListener changeListener)
	{
		super(TEXTAREAFIELD_TYPE, label, changeListener);
		// Relies on initComponent having already created textArea by the time super returns.
		textArea.addKeyListener(proxyChangeListener);
	}

	protected void initComponent()
	{
		// The JTextArea to type in.
		textArea = new MessageTextArea(null, null);
		textArea.setTabSize(3);
		pane = new JScrollPane(textArea);
	}

	/**
	 * Get the filled out data as a ResultPair
	 * 
	 * @param bundle
	 *            The bundle for translations
	 * @return The data as a ResultPair instance.
	 */
	public ResultPair getReadableFilledOutData(final ResourceBundle bundle)
	{
		return new ResultPair(label, textArea.getText());
	}

	/**
	 * Get the filled out data as a ResultPair
	 * 
	 * @return The filled out data.
	 */
	public ResultPair getStorableFilledOutData()
	{
		return new ResultPair(label, textArea.getText());
	}

	/**
	 * Set the filled out data as a ResultPair
	 * 
	 * @param data
	 *            The saved data as a ResultPair instance.
	 */
	public void setStorableFilledOutData(final ResultPair data)
	{
		textArea.setText(data.getValue());
	}

	public void setRowCount(int count)
	{
		this.rowCount = count;
		// Only the stored count is written out; the text area's rows are updated here, not in
		// initComponent.
		textArea.setRows(rowCount);
	}
	/**
	 * Get the component for this page.
	 * 
	 * @return The root component
	 */
	public JComponent getComponent()
	{
		return pane;
	}

	public JTextArea getTextArea() {
		return textArea;
	}

	public void setExampleValue(String exampleValue) 
	{
		this.exampleValue = exampleValue;
		textArea.setMessageText(exampleValue);
	}

	public void setDefaultValue(String defaultValue) 
	{
		this.defaultValue = defaultValue;
		// A null default empties the area instead of leaving earlier text behind.
		if (defaultValue != null)
		{
			textArea.setText(defaultValue);
		}
		else
		{
			textArea.clear();
		}
	}

	public static CUIField fromXML(Element element, ChangeListener cl) 
	{
        String label = element.getAttribute("label");
		TextAreaField type = new TextAreaField(label, cl);
		type.setDefaultValue(XML14Util.getChildText(element, "Default", null));
		type.setExampleValue(XML14Util.getChildText(element, "Example", null));
		// Any non-null Required text turns the flag on, whatever it says; toXML only ever writes
		// true.
		if (XML14Util.getChildText(element, "Required", null) != null)
		{
			type.setRequired(true);
		}
		String rowString = XML14Util.getChildText(element, "RowCount", null);
		// A missing or empty RowCount keeps the current count, for example five; non-numeric text
		// makes parseInt throw.
		if (rowString != null && rowString.length() > 0){
			type.setRowCount(Integer.parseInt(rowString));
		}

		return type;
	}

	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
		// A RequiredValidator is added only when the flag is true.
		if (isRequired) {
			addValidator(new RequiredValidator(isRequired));
		}
	}

	@Override
	public void toXML(StringBuffer buffer, int tabs) 
	{
		// Default and Example are left out when null, so fromXML reads them back as null.
		if (defaultValue != null) {
			buffer.append(XML14Util.getIndent(tabs)).append("<Default>" + XML14Util.escape(defaultValue) + "</Default>\n");
		}
		if (exampleValue != null) {
			buffer.append(XML14Util.getIndent(tabs)).append("<Example>" + XML14Util.escape(exampleValue) + "</Example>\n");
		}
		if (isRequired) {
			buffer.append(XML14Util.getIndent(tabs)).append("<Required>" + Boolean.toString(true) + "</Required>\n");
		}
		buffer.append(XML14Util.getIndent(tabs)).append("<RowCount>" + rowCount + "</RowCount>\n");
	}

	@Override
	public void clearContents() 
	{
		textArea.clear();		
	}
}
