/*
 * Builds and syncs a settings form for a text-area field: a required checkbox, a row count, and
 * default and example text. loadConfigurationFrom fills the widgets from the field and shows null
 * texts as empty. saveConfigurationTo clears the field's validators and then writes back only
 * non-empty texts, the required flag only when ticked, and the row count only when its box holds
 * text. As focus listener on the rows box, the class restores the previous text if the box is left
 * empty. Edits are reported through the change listeners inherited from ConfigUI.
 */
package utils.swing.cui.ui;

import java.awt.GridBagConstraints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import utils.swing.SwingStyleInterface;
import utils.swing.SwingUtil;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.TextAreaField;
import utils.swing.cui.types.fields.TextField;

public class TextAreaConfigUI extends ConfigUI implements FocusListener
{
    /**
     * Text of the rows box when it last gained focus, restored by focusLost if the box is then
     * left empty.
     */
    private String    originalRowsValue = null;

    private JLabel    defaultValueLabel;
    private JLabel    exampleValueLabel;
    private JLabel    rowsLabel;
    private JTextField rowsField;
    private JTextField valueField;
    private JTextField exampleField;
    private JCheckBox requiredBox;

    public TextAreaConfigUI(ResourceBundle bundle, SwingStyleInterface style,
            AbstractField.ChangeListener listener)
    {
        super(bundle, style, listener);
    }

    private void updateEnabled()
    {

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

        // A TextField helper is built only for its component. Going by the (max, min) order used
        // when TextFieldConfigUI calls setLengthConstraints, this caps the rows box at two
        // characters.
        TextField textField = new TextField("", null, 1);
        textField.setLengthConstraints(2, 0);
        this.rowsField = (JTextField) textField.getComponent();
        // Starting row count, shown until a configuration is loaded.
        this.rowsField.setText("5");
        this.rowsField.addFocusListener(this);
        this.rowsField.addKeyListener(this.keyChangeListener);

        this.defaultValueLabel = new JLabel(this.bundle.getString("CUI_TEXT_DEFAULT"));
        this.exampleValueLabel = new JLabel(this.bundle.getString("CUI_TEXT_EXAMPLE"));
        this.rowsLabel = new JLabel(this.bundle.getString("CUI_TEXTAREA_ROWS"));

        SwingUtil.setWidth(this.valueField, 350);
        SwingUtil.setWidth(this.exampleField, 350);
        SwingUtil.setWidth(this.rowsField, 30);

        int Y = 0;
        int X = 0;

        // The required box starts in column 1, spanning two columns, so it lines up above the
        // input column rather than the label column.
        this.rootComponent.add(this.requiredBox, 1, Y, 2, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE);

        X = 0;
        Y++;

        this.rootComponent.add(this.rowsLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.EAST,
                GridBagConstraints.NONE);
        this.rootComponent.add(this.rowsField, X++, Y, 1, 1, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE);

        Y++;
        X = 0;

        this.rootComponent.add(this.defaultValueLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.EAST,
                GridBagConstraints.NONE);
        this.rootComponent.add(this.valueField, X++, Y, 1, 1, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE);

        Y++;
        X = 0;
        this.rootComponent.add(this.exampleValueLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.EAST,
                GridBagConstraints.NONE);
        this.rootComponent.add(this.exampleField, X++, Y, 1, 1, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE);

        updateEnabled();
    }

    @Override
    public void loadConfigurationFrom(CUIField uiType)
    {
        TextAreaField textType = (TextAreaField) uiType;
        String defaultValue = textType.getDefaultValue();
        String exampleValue = textType.getExampleValue();
        int rowCount = textType.getRowCount();
        boolean required = textType.isRequired();

        if (defaultValue == null)
            defaultValue = "";
        if (exampleValue == null)
            exampleValue = "";

        this.valueField.setText(defaultValue);
        this.exampleField.setText(exampleValue);
        this.requiredBox.setSelected(required);
        // The int is turned into text by string concatenation; for example, 5 rows gives "5".
        this.rowsField.setText(rowCount + "");
    }

    @Override
    public void saveConfigurationTo(CUIField type)
    {
        TextAreaField textType = (TextAreaField) type;

        // Validators are cleared before anything is re-applied. When the box is unticked,
        // setRequired is not called at all.
        textType.clearValidators();

        // An empty box skips the setter, so the field keeps whatever default or example it already
        // had rather than receiving an empty string.
        if (this.valueField.getText().length() > 0)
            textType.setDefaultValue(this.valueField.getText());
        if (this.exampleField.getText().length() > 0)
            textType.setExampleValue(this.exampleField.getText());
        if (this.requiredBox.isSelected())
            textType.setRequired(this.requiredBox.isSelected());
        // An empty rows box leaves the row count unchanged; any other text is parsed as a decimal
        // int.
        if (this.rowsField.getText().length() > 0)
            textType.setRowCount(Integer.parseInt(this.rowsField.getText()));
    }

    @Override
    public void focusGained(FocusEvent e)
    {
        // Snapshot taken on entry so an emptied box can be put back on exit.
        this.originalRowsValue = this.rowsField.getText();
    }

    @Override
    public void focusLost(FocusEvent e)
    {
        // Only an empty box is restored; any other text is kept as typed until save parses it.
        if (this.rowsField.getText().length() == 0)
        {
            this.rowsField.setText("" + this.originalRowsValue);
            this.rowsField.repaint();
        }
    }
}
