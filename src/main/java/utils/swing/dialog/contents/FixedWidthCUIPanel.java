package utils.swing.dialog.contents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import utils.swing.cui.layouts.CUIHorizontalPanel;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.panels.DialogHandler;

/**
 * Dialog content made of CUI fields, one per row. The dialog's OK button is enabled while every
 * field is valid and the valid listener, if any, agrees. Fields may report their changes to this
 * panel as their change listener.
 */
public class FixedWidthCUIPanel extends FixedWidthPanel implements AbstractField.ChangeListener
{
    private final ScaledInsets panelInsets = new ScaledInsets(3, 3, 3, 3);
    private CUIHorizontalPanel panel;
    private CUIField[] fields = new CUIField[0];
    private IsValidListener validListener;

    public FixedWidthCUIPanel()
    {
        super(new BorderLayout());
    }

    /**
     * The insets around each field; set the fields' own insets before setFields.
     */
    public Insets getPanelInsets()
    {
        return panelInsets;
    }

    public void setFields(CUIField[] fields)
    {
        this.fields = fields;
        panel = new CUIHorizontalPanel(panelInsets, false);
        panel.addAll(fields);
        removeAll();
        add(panel.getRootComponent(), BorderLayout.CENTER);
        for (CUIField field : fields)
            watch(field.getComponent());
        revalidate();
        updateOk();
    }

    private void watch(JComponent c)
    {
        if (c == null)
            return;
        c.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyReleased(KeyEvent e)
            {
                updateOk();
            }
        });
        if (c instanceof AbstractButton)
            ((AbstractButton) c).addActionListener(e -> updateOk());
        if (c instanceof JComboBox)
            ((JComboBox<?>) c).addActionListener(e -> updateOk());
    }

    @Override
    public void changed(AbstractField source)
    {
        updateOk();
    }

    private void updateOk()
    {
        // Later, so the field has taken the change first.
        SwingUtilities.invokeLater(() -> {
            if (dialogHandler != null)
                dialogHandler.setOkEnabled(isInputValid());
        });
    }

    public void setValidListener(IsValidListener validListener)
    {
        this.validListener = validListener;
        updateOk();
    }

    /**
     * Whether the fields (and the valid listener) accept what was entered. Named apart from
     * Component's isValid, the layout validity that invalidation passes up by.
     */
    public boolean isInputValid()
    {
        return (panel == null || panel.isValid()) && (validListener == null || validListener.isValid());
    }

    @Override
    public void validate()
    {
        synchronized (getTreeLock())
        {
            doLayout();
            for (Component c : getComponents())
                c.validate();
        }
    }

    /**
     * One result per field, in order; fields without a value (labels) give an empty one.
     */
    public ResultPair[] getResults(ResourceBundle bundle)
    {
        ResultPair[] results = new ResultPair[fields.length];
        for (int i = 0; i < fields.length; i++)
        {
            ResultPair result = fields[i].getReadableFilledOutData(bundle);
            results[i] = result != null ? result : new ResultPair(fields[i].getLabel(), "");
        }
        return results;
    }

    /**
     * @param skipEmpty leave out fields without a value (labels), so the ones after move up
     */
    public ResultPair[] getResults(ResourceBundle bundle, boolean skipEmpty)
    {
        if (!skipEmpty)
            return getResults(bundle);
        return panel == null ? new ResultPair[0] : panel.getFilledOutResults(bundle);
    }

    @Override
    public void setDialogHandler(DialogHandler handler)
    {
        super.setDialogHandler(handler);
        updateOk();
    }
}
