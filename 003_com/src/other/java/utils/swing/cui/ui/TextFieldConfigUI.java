/*
 * Builds and drives a Swing panel for editing a text field's settings: default and example text, a
 * required flag, a validation kind picked from a combo box, and optional minimum and maximum
 * character counts. initUI must run first, because it creates every widget that the other methods
 * read. loadConfigurationFrom copies a TextField's settings into the widgets, and
 * saveConfigurationTo writes them back. The inherited change listeners report edits, while this
 * class also listens to the two limit checkboxes so each limit row is enabled only while its box
 * is ticked.
 */
package utils.swing.cui.ui;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import utils.swing.SwingStyleInterface;
import utils.swing.SwingUtil;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.ComboBoxField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class TextFieldConfigUI extends ConfigUI implements ActionListener
{
    private JLabel defaultValueLabel;
    private JLabel exampleValueLabel;

    /**
     * These widgets are created in initUI, not in the constructor, so they stay null until initUI
     * has run.
     */
    private JTextField valueField;
    private JTextField exampleField;
    private JCheckBox minCharBox;
    private JTextField minCharField;
    private JCheckBox maxCharBox;
    private JTextField maxCharField;
    private JLabel minLabel;
    private JLabel maxLabel;
    private JLabel minCharacters;
    private JLabel maxCharacters;
    private JComboBox validationBox;
    private JCheckBox requiredBox;

    public TextFieldConfigUI(ResourceBundle b , SwingStyleInterface style, AbstractField.ChangeListener listener)
    {
        super(b,style, listener);
    }

    /**
     * Each limit row, made of its label, number field and trailing text, follows its own checkbox.
     * It is called at the end of initUI, after loading, and whenever either box is clicked.
     */
    private void updateEnabled()
    {
        boolean enabled = minCharBox.isSelected();

        minLabel.setEnabled(enabled);
        minCharacters.setEnabled(enabled);
        minCharField.setEnabled(enabled);

        enabled = maxCharBox.isSelected();

        maxLabel.setEnabled(enabled);
        maxCharacters.setEnabled(enabled);
        maxCharField.setEnabled(enabled);
    }

    public void initUI()
    {
        int X;
        int Y;

        requiredBox = new JCheckBox(bundle.getString("CUI_VALIDATION_REQUIRED"));
        requiredBox.addActionListener(actionChangeListener);

        valueField = new JTextField();
        valueField.addKeyListener(keyChangeListener);

        exampleField = new JTextField();
        exampleField.addKeyListener(keyChangeListener);

        // The "SEPARATOR" entries sit at indices 1, 5 and 8, so the selectable indices are 0, 2,
        // 3, 4, 6, 7 and 9. Both switch statements below depend on these positions, so adding or
        // reordering entries means updating both.
        String[] validationOptions = new String[]
            { bundle.getString("CUI_VALIDATION_ANY"),
              "SEPARATOR",
              bundle.getString("CUI_VALIDATION_NUMBER"),
              bundle.getString("CUI_VALIDATION_CHARACTERS"),
              bundle.getString("CUI_VALIDATION_ALPHANUMERIC"),
              "SEPARATOR",
              bundle.getString("CUI_VALIDATION_EMAIL"),
              bundle.getString("CUI_VALIDATION_WEBADDRESS"),
              "SEPARATOR",
              bundle.getString("CUI_VALIDATION_PASSWORD") };

        JLabel validationLabel = new JLabel(bundle.getString("CUI_VALIDATION_TEXT"));    
        ComboBoxField comboBoxType = new ComboBoxField("", null, validationOptions);
        // The cast assumes ComboBoxField builds a JComboBox as its component.
        validationBox = (JComboBox) comboBoxType.getComponent();

        defaultValueLabel = new JLabel(bundle.getString("CUI_TEXT_DEFAULT"));
        exampleValueLabel = new JLabel(bundle.getString("CUI_TEXT_EXAMPLE"));

        maxCharBox = new JCheckBox();
        minCharBox = new JCheckBox();

        minCharField = new JTextField();
        maxCharField = new JTextField();

        minLabel = new JLabel(bundle.getString("CUI_TEXT_MIN"));
        maxLabel = new JLabel(bundle.getString("CUI_TEXT_MAX"));

        minCharacters = new JLabel(bundle.getString("CUI_TEXT_CHARACTERS") + ".");
        maxCharacters = new JLabel(bundle.getString("CUI_TEXT_CHARACTERS") + ".");

        validationBox.addActionListener(actionChangeListener);

        minCharBox.addActionListener(actionChangeListener);
        maxCharBox.addActionListener(actionChangeListener);

        minCharField.addKeyListener(keyChangeListener);
        maxCharField.addKeyListener(keyChangeListener);

        SwingUtil.setWidth(valueField, QuaneVikLookAndFeel.scale(150));
        SwingUtil.setWidth(exampleField, QuaneVikLookAndFeel.scale(150));
        SwingUtil.setWidth(validationBox, QuaneVikLookAndFeel.scale(150));
        SwingUtil.setWidth(maxCharField, QuaneVikLookAndFeel.scale(30));
        SwingUtil.setWidth(minCharField, QuaneVikLookAndFeel.scale(30));

        // These boxes also carry actionChangeListener; this extra registration only drives the
        // enabling of the limit rows.
        minCharBox.addActionListener(this);
        maxCharBox.addActionListener(this);

        // Row 0 holds the validation choice and the required box, which spans two columns. Rows 1
        // and 2 pair the default and example text with the minimum and maximum limit controls. X++
        // moves each added widget one column to the right.
        Y = 0;
        X = 0;
        
        rootComponent.add(validationLabel, 0, 0, 1, 1, 0, 1, GridBagConstraints.EAST, 0);
        rootComponent.add(validationBox, 1, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 0);

        rootComponent.add(requiredBox, 2, 0, 2, 1, 0, 1, GridBagConstraints.WEST, 0,
                                    new ScaledInsets(3, 30, 3, 3));    

        Y++;
        X = 0;

        rootComponent.add(defaultValueLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.EAST, 0);
        rootComponent.add(valueField, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, 0);

        rootComponent.add(minCharBox, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, 0,
                                    new ScaledInsets(3, 30, 3, 3));

        rootComponent.add(minLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, 0,
                                    new ScaledInsets(3, 0, 3, 3));

        rootComponent.add(minCharField, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, 0);
        rootComponent.add(minCharacters, X++, Y, 1, 1, 100, 1, GridBagConstraints.WEST, 0);

        Y++;
        X = 0;

        rootComponent.add(exampleValueLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.EAST, 0);
        rootComponent.add(exampleField, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, 0);

        rootComponent.add(maxCharBox, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, 0,
                                    new ScaledInsets(3, 30, 3, 3));

        rootComponent.add(maxLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, 0,
                                    new ScaledInsets(3, 0, 3, 3));

        rootComponent.add(maxCharField, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, 0);
        rootComponent.add(maxCharacters, X++, Y, 1, 1, 100, 1, GridBagConstraints.WEST, 0);

        // Both limit boxes start unticked, so this disables their rows until the user ticks them.
        updateEnabled();
    }

    public void loadConfigurationFrom(CUIField uiType)
    {
        // Passing anything other than a TextField throws ClassCastException.
        TextField textType = (TextField)uiType;

        String defaultValue = textType.getDefaultValue();
        String exampleValue = textType.getExampleValue();
        boolean required = textType.isRequired();

        // A null value becomes an empty string, so a field with no default shows a blank box.
        if (defaultValue == null)
            defaultValue = "";

        if (exampleValue == null)
            exampleValue = "";
        
        valueField.setText(defaultValue);
        exampleField.setText(exampleValue);
        requiredBox.setSelected(required);

        // Sub types map to combo box indices, skipping the separator entries
        switch (textType.getSubType())
        {
            // Sub type 2, and any value outside the listed cases, matches nothing and leaves the
            // current selection unchanged.
            case 0:
                validationBox.setSelectedIndex(0);
                break;
            case 1:
                validationBox.setSelectedIndex(2);
                break;
            case 3:
                validationBox.setSelectedIndex(3);
                break;
            case 4:
                validationBox.setSelectedIndex(4);
                break;
            case 5:
                validationBox.setSelectedIndex(6);
                break;
            case 6:
                validationBox.setSelectedIndex(7);
                break;
            case 7:
                validationBox.setSelectedIndex(9);
                break;
        }

        // A limit of -1 means no limit. When a box is unticked, its number field keeps whatever
        // text it already had.
        if (textType.getMin() != -1)
        {
            minCharBox.setSelected(true);
            minCharField.setText ("" + textType.getMin());
        }
        else
        {
            minCharBox.setSelected(false);
        }

        if (textType.getMax() != -1)
        {
            maxCharBox.setSelected(true);
            maxCharField.setText ("" + textType.getMax());
        }        
        else
        {
            maxCharBox.setSelected(false);
        }

        // setSelected does not fire action events, so the limit rows must be synced here by hand.
        updateEnabled();
    }

    public void saveConfigurationTo(CUIField type)
    {
        TextField textType = (TextField)type;

        textType.clearValidators();

        // An empty box is skipped, so it leaves the TextField's earlier default or example value
        // in place rather than clearing it.
        if (valueField.getText().length() > 0)
            textType.setDefaultValue(valueField.getText());

        if (exampleField.getText().length() > 0)
            textType.setExampleValue(exampleField.getText());

        // -1 stands for "no limit", the same marker loadConfigurationFrom reads.
        int min = -1;
        int max = -1;

        if (minCharBox.isSelected())
        {
            // A ticked limit whose field is empty or not numeric is treated as no limit.
            min = parseLimit(minCharField.getText());
        }

        if (maxCharBox.isSelected())
        {
            max = parseLimit(maxCharField.getText());
        }

        // Note the argument order, max before min. For example, min ticked with "3" and max
        // unticked gives setLengthConstraints(-1, 3). The call is skipped when both limits are -1.
        if (max != -1 || min != -1)
            textType.setLengthConstraints(max, min);

        // setRequired is called only when the box is ticked, so unticking it never calls
        // setRequired(false).
        if (requiredBox.isSelected())
            textType.setRequired(requiredBox.isSelected());

        // This is the inverse of the mapping in loadConfigurationFrom. A separator index (1, 5, 8)
        // or -1 for no selection matches no case, so the sub type is left as it was.
        switch (validationBox.getSelectedIndex())
        {
            case 0:
                textType.setSubType(0);
                break;
            case 2:
                textType.setSubType(1);
                break;
            case 3:
                textType.setSubType(3);
                break;
            case 4:
                textType.setSubType(4);
                break;        
            case 6:
                textType.setSubType(5);
                break;
            case 7:
                textType.setSubType(6);
                break;        
            case 9:
                textType.setSubType(7);
                break;        
        }
    }

    /**
     * "12" gives 12, while "", "abc" or " 12" give -1. A negative entry such as "-5" parses to -5
     * and is passed on unchanged.
     */
    private static int parseLimit(String text)
    {
        try
        {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    public void actionPerformed(ActionEvent e) 
    {
        // The inherited listener also receives these clicks; this handler only refreshes which
        // limit rows are enabled.
        if (e.getSource() == maxCharBox || e.getSource() == minCharBox)
        {
            updateEnabled();
        }
    }

}
