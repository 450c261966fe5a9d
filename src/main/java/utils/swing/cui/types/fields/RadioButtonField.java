package utils.swing.cui.types.fields;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.swing.cui.types.ResultPair;
import utils.swing.cui.validators.RadioButtonsValidator;
import utils.swing.layout.GbPanel;
import utils.xml.XML14Util;

/**
 * A page containing radio buttons.
 */
public class RadioButtonField extends AbstractField
{
    /**
     * Type name passed to the superclass for every radio button field.
     */
    public static final String RADIOBUTTON_TYPE = "radiobutton";
    /**
     * The root component.
     */
    private GbPanel rootComponent = new GbPanel();

    /**
     * The choices.
     */
    private String[] options;

    /**
     * The buttons.
     */
    private JRadioButton[] buttons;

    /**
     * The valid indexes.
     */
    private int[] validIndices = null;

    /**
     * The index of the default value.
     */
    private int defaultIndex = -1;

    /**
     * Get choices as array
     */
    public String[] getChoices()
    {
        // Returns the field's own array, not a copy; editing it does not relabel buttons that
        // already exist.
        return options;
    }

    /**
     * Get valid indices as array
     */
    public int[] getValidIndicesArray()
    {
        // Null until setValidOptions is called; fromXML always sets it, possibly to an empty
        // array.
        return validIndices;
    }

    /**
     * Sets the background.
     *
     * @param backgroundColor The color
     */
    @Override
    public void setBackground(final Color backgroundColor)
    {
        super.setBackground(backgroundColor);

        rootComponent.setBackground(backgroundColor);

        // Only the buttons that exist now are recoloured; buttons rebuilt later by setOptions do
        // not get this colour.
        for (int i = 0; i < buttons.length; i++)
        {
            buttons[i].setBackground(backgroundColor);
        }
    }



    /**
     * Write the options of this field to the StringBuffer.
     *
     * @param buffer The buffer to write to
     * @param tabs The indentation level
     */
    public void toXML(StringBuffer buffer, int tabs)
    {
        // The valid attribute is written as "true" or "false", which fromXML reads back with
        // Boolean.parseBoolean.
        for (int i = 0; i < options.length; i++)
        {
            // write each option
            final boolean valid = isValidIndex(validIndices, i);
            buffer.append(XML14Util.getIndent(tabs));
            buffer.append("<Option valid=\"" + Boolean.toString(valid) + "\">" + XML14Util.escape(options[i]) + "</Option>\n");
        }
    }

    /**
     * Get the filled out data as a ResultPair
     *
     * @param bundle The bundle for translations
     * @return The data as a ResultPair instance or null for none.
     */
    @Override
    public ResultPair getReadableFilledOutData(ResourceBundle bundle)
    {
        // The readable form is the selected button's text; null when no button is selected.
        for (int i = 0; i < buttons.length; i++)
        {
            if (buttons[i].isSelected())
            {
                return new ResultPair(label, buttons[i].getText());
            }
        }

        return null;
    }

    /**
     * Set the filled out data as a ResultPair
     *
     * @param data The saved data as a ResultPair instance.
     */
    public void setStorableFilledOutData(final ResultPair data)
    {
        // The stored value must be a decimal index within the current buttons. Other text throws
        // NumberFormatException, and an index out of range throws ArrayIndexOutOfBoundsException.
        buttons[Integer.parseInt(data.getValue())].setSelected(true);
    }

    /**
     * Get the filled out data as a ResultPair
     *
     * @return The filled out data.
     */
    @Override
    public ResultPair getStorableFilledOutData()
    {
        // The storable form is the selected position as a string, e.g. "2" for the third option,
        // which setStorableFilledOutData parses back.
        for (int i = 0; i < buttons.length; i++)
        {
            if (buttons[i].isSelected())
            {
                return new ResultPair(label, Integer.toString(i));
            }
        }

        return null;
    }

    /**
     * Constructs the page from its XML element.
     */
    public static RadioButtonField fromXML(Element element, AbstractField.ChangeListener cl) 
    {
        String label = element.getAttribute("label");

        // getElementsByTagName returns every Option descendant in document order, not only direct
        // children.
        NodeList elementsByTagName = element.getElementsByTagName("Option");

        String[] options = new String[elementsByTagName.getLength()];
        ArrayList listOfValidIntegers = new ArrayList();

        for (int i = 0; i < elementsByTagName.getLength(); i++) 
        {
            Element choiceElement = (Element) elementsByTagName.item(i);
            options[i] = XML14Util.getTextContent(choiceElement);

            // A missing attribute reads as an empty string and so counts as false. Only "true", in
            // any letter case, marks an option valid: Options A valid="true", B, C valid="TRUE"
            // give {0, 2}.
            if (Boolean.parseBoolean(choiceElement.getAttribute("valid")))
            {
            	listOfValidIntegers.add(new Integer(i));
            }
        }

        int[] validIndices = new int[listOfValidIntegers.size()];

        for (int i = 0; i < listOfValidIntegers.size(); i++)
		{
			validIndices[i] = ((Integer) listOfValidIntegers.get(i)).intValue();
		}
        
        RadioButtonField type = new RadioButtonField(label, cl, options);
        type.setValidOptions(validIndices);

        return type;
    }
    
    public RadioButtonField(String label, ChangeListener changeListener) 
    {
        // Starts with no buttons until setOptions is called.
        this(label, changeListener, new String[0]);
    }
    
    /**
     * Constructs the page.
     *
     * @param label The question the user should answer
     * @param options The choices
     */
    public RadioButtonField(String label, ChangeListener changeListener, String[] options) 
    {
    	super(RADIOBUTTON_TYPE, label, changeListener);
        this.options = options;
        
        initUI();
    }

    public void setOptions(String[] options) 
    {
        this.options = options;
        // The old buttons are removed before rebuilding so they do not stay in the panel.
        // validIndices and defaultIndex are kept unchanged.
        rootComponent.removeAll();
        initUI();
    }

    /**
     * Set valid options
     *
     * @param validIndices The valid option indices
     */
    public void setValidOptions(final int[] validIndices)
    {
        this.validIndices = validIndices;
        this.addValidator(new RadioButtonsValidator(validIndices));
    }

    /**
     * Set the default option
     *
     * @param index The default option index
     */
    public void setDefaultIndex(final int index)
    {
        // The index must lie within the buttons; it is remembered so clearContents returns to it.
        this.defaultIndex = index;
        buttons[index].setSelected(true);
    }

    /**
     * Initialize the UI.
     */
    private void initUI()
    {
    	// A fresh group for each build keeps the selection exclusive among the current buttons
    	// only.
    	final ButtonGroup group = new ButtonGroup();

        buttons = new JRadioButton[options.length];
        
        for (int i = 0; i < options.length; i++) 
        {
            final JRadioButton button = new JRadioButton(options[i]);
            // Each button records its position in the options under "INDEX".
            button.putClientProperty("INDEX", new Integer(i));
            button.addActionListener(proxyChangeListener);
            buttons[i] = button;
            // Column 0, row i, so the options are stacked vertically in the given order.
            rootComponent.add(button, 0, i, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            group.add(button);
        }
    }

    /**
     * Get the component for this page.
     *
     * @return The root component
     */
    public JComponent getComponent() 
    {
        return rootComponent;
    }



	@Override
	public void clearContents() 
	{
		// Without a default the first option is selected, so at least one option is required here.
		if (defaultIndex == -1)
		{
			buttons[0].setSelected(true);
		}
		else
		{
			buttons[defaultIndex].setSelected(true);
		}
	}
}
