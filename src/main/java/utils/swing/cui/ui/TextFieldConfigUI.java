/*
 * Builds and syncs a settings form for a single-line text field: a validation kind chosen from a
 * combo, a required flag, default and example text, and optional minimum and maximum character
 * limits, each gated by its own checkbox. loadConfigurationFrom maps the field's sub type to a
 * combo index and turns a limit of -1 into an unticked box. saveConfigurationTo does the reverse
 * after clearing the field's validators. The class listens to the two limit boxes so that toggling
 * one enables or disables its label, field and suffix. updateEnabled also runs after init and
 * after load. All widgets also report edits through the change listeners inherited from ConfigUI.
 */
package utils.swing.cui.ui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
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

public class TextFieldConfigUI extends ConfigUI implements ActionListener
{
    private JLabel                    defaultValueLabel;
    private JLabel                    exampleValueLabel;
    private JTextField valueField;
    private JTextField exampleField;
    private JCheckBox                 minCharBox;
    private JTextField minCharField;
    private JCheckBox                 maxCharBox;
    private JTextField maxCharField;
    private JLabel                    minLabel;
    private JLabel                    maxLabel;
    private JLabel                    minCharacters;
    private JLabel                    maxCharacters;
    private JComboBox                 validationBox;

    private JCheckBox                 requiredBox;

    public TextFieldConfigUI(ResourceBundle bundle, SwingStyleInterface style,
            AbstractField.ChangeListener listener)
    {
        super(bundle, style, listener);
    }

    /**
     * For each limit, the label, the number field and the "characters" suffix follow the tick
     * state of its checkbox.
     */
    private void updateEnabled()
    {
        boolean enabled = this.minCharBox.isSelected();
        this.minLabel.setEnabled(enabled);
        this.minCharacters.setEnabled(enabled);
        this.minCharField.setEnabled(enabled);

        enabled = this.maxCharBox.isSelected();
        this.maxLabel.setEnabled(enabled);
        this.maxCharacters.setEnabled(enabled);
        this.maxCharField.setEnabled(enabled);
    }

    @Override
    public void initUI()
    {
        this.requiredBox = new JCheckBox(this.bundle.getString("CUI_VALIDATION_REQUIRED"));
        this.requiredBox.addActionListener(this.actionChangeListener);

        this.valueField = new JTextField();
        this.valueField.addKeyListener(this.keyChangeListener);
        this.exampleField = new JTextField();
        this.exampleField.addKeyListener(this.keyChangeListener);

        // The combo indices are: 0 any, 1 separator, 2 number, 3 characters, 4 alphanumeric, 5
        // separator, 6 email, 7 web address, 8 separator, 9 password. Load and save map sub types
        // only to the indices 0, 2, 3, 4, 6, 7 and 9.
        String[] validationOptions = { this.bundle.getString("CUI_VALIDATION_ANY"), "SEPARATOR",
                this.bundle.getString("CUI_VALIDATION_NUMBER"),
                this.bundle.getString("CUI_VALIDATION_CHARACTERS"),
                this.bundle.getString("CUI_VALIDATION_ALPHANUMERIC"), "SEPARATOR",
                this.bundle.getString("CUI_VALIDATION_EMAIL"),
                this.bundle.getString("CUI_VALIDATION_WEBADDRESS"), "SEPARATOR",
                this.bundle.getString("CUI_VALIDATION_PASSWORD") };

        JLabel validationLabel = new JLabel(this.bundle.getString("CUI_VALIDATION_TEXT"));
        // A ComboBoxField helper builds the combo from the options, and only its component is
        // kept.
        ComboBoxField comboBoxType = new ComboBoxField("", null, validationOptions);
        this.validationBox = (JComboBox) comboBoxType.getComponent();

        this.defaultValueLabel = new JLabel(this.bundle.getString("CUI_TEXT_DEFAULT"));
        this.exampleValueLabel = new JLabel(this.bundle.getString("CUI_TEXT_EXAMPLE"));

        this.maxCharBox = new JCheckBox();
        this.minCharBox = new JCheckBox();
        this.minCharField = new JTextField();
        this.maxCharField = new JTextField();
        this.minLabel = new JLabel(this.bundle.getString("CUI_TEXT_MIN"));
        this.maxLabel = new JLabel(this.bundle.getString("CUI_TEXT_MAX"));
        this.minCharacters = new JLabel(this.bundle.getString("CUI_TEXT_CHARACTERS") + ".");
        this.maxCharacters = new JLabel(this.bundle.getString("CUI_TEXT_CHARACTERS") + ".");

        this.validationBox.addActionListener(this.actionChangeListener);

        this.minCharBox.addActionListener(this.actionChangeListener);
        this.maxCharBox.addActionListener(this.actionChangeListener);

        this.minCharField.addKeyListener(this.keyChangeListener);
        this.maxCharField.addKeyListener(this.keyChangeListener);

        SwingUtil.setWidth(this.valueField, 150);
        SwingUtil.setWidth(this.exampleField, 150);
        SwingUtil.setWidth(this.validationBox, 150);
        SwingUtil.setWidth(this.maxCharField, 30);
        SwingUtil.setWidth(this.minCharField, 30);

        // Each limit box now has two action listeners. The inherited one reports a change, and
        // this class refreshes the enabled state.
        this.minCharBox.addActionListener(this);
        this.maxCharBox.addActionListener(this);

        int Y = 0;
        int X = 0;

        this.rootComponent.add(validationLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.EAST,
                GridBagConstraints.NONE);
        this.rootComponent.add(this.validationBox, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE);
        // The required box follows the combo in row 0 with a 30-pixel left inset, which separates
        // it from the validation controls.
        this.rootComponent.add(this.requiredBox, X++, Y, 2, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(3, 30, 3, 3));

        Y++;
        X = 0;

        this.rootComponent.add(this.defaultValueLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.EAST,
                GridBagConstraints.NONE);
        this.rootComponent.add(this.valueField, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE);
        // The minimum-limit controls share row 1 with the default value, and the maximum-limit
        // controls share row 2 with the example value.
        this.rootComponent.add(this.minCharBox, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(3, 30, 3, 3));
        this.rootComponent.add(this.minLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(3, 0, 3, 3));
        this.rootComponent.add(this.minCharField, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE);
        this.rootComponent.add(this.minCharacters, X++, Y, 1, 1, 100, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE);

        Y++;
        X = 0;
        this.rootComponent.add(this.exampleValueLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.EAST,
                GridBagConstraints.NONE);
        this.rootComponent.add(this.exampleField, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE);
        this.rootComponent.add(this.maxCharBox, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(3, 30, 3, 3));
        this.rootComponent.add(this.maxLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(3, 0, 3, 3));
        this.rootComponent.add(this.maxCharField, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE);
        this.rootComponent.add(this.maxCharacters, X++, Y, 1, 1, 100, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE);

        // Runs once after building, so both limit rows start disabled while their boxes are
        // unticked.
        updateEnabled();
    }

    @Override
    public void loadConfigurationFrom(CUIField uiType)
    {
        TextField textType = (TextField) uiType;
        String defaultValue = textType.getDefaultValue();
        String exampleValue = textType.getExampleValue();
        boolean required = textType.isRequired();

        if (defaultValue == null)
            defaultValue = "";
        if (exampleValue == null)
            exampleValue = "";

        this.valueField.setText(defaultValue);
        this.exampleField.setText(exampleValue);
        this.requiredBox.setSelected(required);

        // Sub types map onto the combo entries, skipping the separator rows
        switch (textType.getSubType())
        {
            // Sub type 2 and any other unlisted value match no case, so the combo keeps its
            // current selection.
            case 0:
                this.validationBox.setSelectedIndex(0);
                break;
            case 1:
                this.validationBox.setSelectedIndex(2);
                break;
            case 3:
                this.validationBox.setSelectedIndex(3);
                break;
            case 4:
                this.validationBox.setSelectedIndex(4);
                break;
            case 5:
                this.validationBox.setSelectedIndex(6);
                break;
            case 6:
                this.validationBox.setSelectedIndex(7);
                break;
            case 7:
                this.validationBox.setSelectedIndex(9);
                break;
        }

        // -1 means no limit. When unset, the box is unticked, but the number field keeps whatever
        // text it had before.
        if (textType.getMin() != -1)
        {
            this.minCharBox.setSelected(true);
            this.minCharField.setText("" + textType.getMin());
        }
        else
        {
            this.minCharBox.setSelected(false);
        }

        if (textType.getMax() != -1)
        {
            this.maxCharBox.setSelected(true);
            this.maxCharField.setText("" + textType.getMax());
        }
        else
        {
            this.maxCharBox.setSelected(false);
        }

        // Called explicitly because setSelected on a JCheckBox fires no action event, so
        // actionPerformed does not run for loaded values.
        updateEnabled();
    }

    @Override
    public void saveConfigurationTo(CUIField type)
    {
        TextField textType = (TextField) type;

        // Validators are cleared first. After that, the length limits and the required flag are
        // applied only when present or ticked.
        textType.clearValidators();

        if (this.valueField.getText().length() > 0)
            textType.setDefaultValue(this.valueField.getText());
        if (this.exampleField.getText().length() > 0)
            textType.setExampleValue(this.exampleField.getText());

        // -1 stands for no limit, the same value load reads back from getMin and getMax.
        int min = -1;
        if (this.minCharBox.isSelected())
        {
            // A ticked limit whose field is empty or not numeric is treated as no limit.
            min = parseLimit(this.minCharField.getText());
        }

        int max = -1;
        if (this.maxCharBox.isSelected())
        {
            max = parseLimit(this.maxCharField.getText());
        }

        // Constraints are set only when at least one limit is active, and max is passed first. For
        // example, min ticked with "3" and max unticked gives setLengthConstraints(-1, 3).
        if (max != -1 || min != -1)
        {
            textType.setLengthConstraints(max, min);
        }

        if (this.requiredBox.isSelected())
            textType.setRequired(this.requiredBox.isSelected());

        // Inverse of the mapping in load. The separator indices 1, 5 and 8, and -1 when nothing is
        // selected, match no case, so no setSubType call is made.
        switch (this.validationBox.getSelectedIndex())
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
     * Parses a limit box's text. For example, "12" gives 12, while "" or "abc" throw
     * NumberFormatException and yield -1, the no-limit value.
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

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Sources are compared by identity, so only the two limit boxes refresh the enabled state.
        if (e.getSource() == this.maxCharBox || e.getSource() == this.minCharBox)
            updateEnabled();
    }
}
