/*
 * Edits the option list of a radio-button field as a reorderable list in which each entry carries
 * a checkbox marking whether its position is a valid choice. loadConfigurationFrom wraps each
 * choice in a CheckedItem and ticks it from the field's valid-index array. saveConfigurationTo
 * writes the texts back in list order, and the ticked positions become the new valid-index array.
 * Clicking the checkbox strip of a row toggles its tick, and add, delete or move goes through
 * listChanged. Both paths call notifyOfChange. initUI must run before load or save, because it
 * creates the list editor they use.
 */
package utils.swing.cui.ui;

import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.RootPaneContainer;

import utils.swing.SwingStyleInterface;
import utils.swing.SwingUtil;
import utils.swing.components.checklist.CheckListRenderer;
import utils.swing.components.listui.AbstractListUI;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.RadioButtonField;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;

public class RadioButtonsConfigUI extends ConfigUI
{
    /**
     * Created in initUI and null before it; load and save both go through it.
     */
    private ComboOptionsUI          cOptionsUI;

    public RadioButtonsConfigUI(ResourceBundle bundle, SwingStyleInterface style,
            AbstractField.ChangeListener listener)
    {
        super(bundle, style, listener);
    }

    @Override
    public void initUI()
    {
        JLabel label = new JLabel(this.bundle.getString("CUI_COMBODESC") + ": ");
        this.cOptionsUI = new ComboOptionsUI();
        SwingUtil.setWidth(this.cOptionsUI, 200);

        // The caption sits in column 0 of row 0, and the list editor sits under it in row 1.
        this.rootComponent.add(label, 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE);
        this.rootComponent.add(this.cOptionsUI, 0, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE);
    }

    @Override
    public void loadConfigurationFrom(CUIField type)
    {
        RadioButtonField field = (RadioButtonField) type;
        String[] choices = field.getChoices();
        int[] validIndicesArray = field.getValidIndicesArray();
        // There is one wrapper per choice, at the same index, so position i in the list lines up
        // with index i in the valid-index array.
        CheckedItem[] checkedItems = new CheckedItem[choices.length];

        for (int i = 0; i < choices.length; i++)
        {
            checkedItems[i] = new CheckedItem(choices[i]);
            // The tick comes from AbstractField.isValidIndex for position i, so a choice is shown
            // checked exactly when that check passes for its index.
            checkedItems[i].isChecked = AbstractField.isValidIndex(validIndicesArray, i);
        }

        this.cOptionsUI.setObjects(checkedItems);
    }

    @Override
    public void saveConfigurationTo(CUIField type)
    {
        // The results and the valid indices are both derived from each item's position in this
        // returned array, not from the field's old order.
        CheckedItem[] items = this.cOptionsUI.getObjects(new CheckedItem[0]);
        String[] results = new String[items.length];
        ArrayList validIndices = new ArrayList();

        for (int i = 0; i < items.length; i++)
        {
            CheckedItem ci = items[i];
            // sourceObject is either a loaded choice string or a title typed into the add dialog,
            // so toString yields the option text.
            results[i] = ci.sourceObject.toString();

            // For example, items [A ticked, B unticked, C ticked] give results {A, B, C} and valid
            // indices {0, 2}.
            if (ci.isChecked)
            {
                validIndices.add(new Integer(i));
            }
        }

        // The raw ArrayList holds Integer objects, so each one is cast and unboxed into the int
        // array that setValidOptions takes.
        int[] validIndicesArray = new int[validIndices.size()];
        for (int i = 0; i < validIndices.size(); i++)
        {
            validIndicesArray[i] = (Integer) validIndices.get(i);
        }

        ((RadioButtonField) type).setOptions(results);
        ((RadioButtonField) type).setValidOptions(validIndicesArray);
    }

    /**
     * List editor specialised to CheckedItem. It draws a check per row, toggles it on clicks near
     * the left edge, supplies icons and the add dialog, and forwards list edits to the enclosing
     * config UI.
     */
    class ComboOptionsUI extends AbstractListUI<CheckedItem>
    {
        /**
         * Preferred width of a default JCheckBox, used as the width of the clickable strip at the
         * left of each row.
         */
        final int SIZE_OF_CHECKBOX;

        public ComboOptionsUI()
        {
            super(RadioButtonsConfigUI.this.bundle, true, true);
            SIZE_OF_CHECKBOX = new JCheckBox().getPreferredSize().width;

            elementList.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent event)
                {
                    JList list = (JList) event.getSource();
                    // Only clicks within that strip toggle the tick, so clicking elsewhere on a
                    // row, for example to select it for moving or deleting, leaves the check
                    // unchanged.
                    if (event.getPoint().x <= SIZE_OF_CHECKBOX)
                    {
                        int index = list.locationToIndex(event.getPoint());
                        Object it = list.getModel().getElementAt(index);
                        registerSelection(it);
                        // Only the clicked cell is repainted, which is enough for the renderer to
                        // show the flipped state.
                        list.repaint(list.getCellBounds(index, index));
                    }
                }
            });
        }

        /**
         * Flips the item's tick and reports it as a configuration change, just like a structural
         * list edit.
         */
        private void registerSelection(Object it)
        {
            ((CheckedItem) it).isChecked = !((CheckedItem) it).isChecked;
            RadioButtonsConfigUI.this.notifyOfChange();
        }

        @Override
        protected ListCellRenderer getCellRenderer()
        {
            // The renderer reports an item as selected from its isChecked flag rather than from
            // the list's selection.
            ListCellRenderer c = new CheckListRenderer()
            {
                @Override
                public boolean isObjectSelected(Object it)
                {
                    return ((CheckedItem) it).isChecked;
                }
            };

            return c;
        }

        @Override
        protected Icon getAddIcon()
        {
            return ImageLoader.getImageIcon("images/svg/general/add.svg,16");
        }

        @Override
        protected Icon getDeleteIcon()
        {
            return ImageLoader.getImageIcon("images/svg/general/remove.svg,16");
        }

        @Override
        protected Icon getUpIcon()
        {
            return ImageLoader.getImageIcon("images/svg/arrows/up.svg,10");
        }

        @Override
        protected Icon getDownIcon()
        {
            return ImageLoader.getImageIcon("images/svg/arrows/down.svg,10");
        }

        /**
         * Asks for the new option's text in a glass-pane input dialog shown over the root pane's
         * parent. A null answer returns null, so no item is built.
         */
        @Override
        protected CheckedItem getNewObject()
        {
            String title = SHGlassOptionPane.showInputDialog((RootPaneContainer) getRootPane().getParent(),
                    "<html>" + this.lang.getString("CUI_COMBOBOX_ADDOPTION") + "</html>",
                    this.lang.getString("CUI_COMBOBOX_ADDOPTION_TITLE"),
                    ImageLoader
                            .getImageIcon("O[images/svg/users/profile.svg,48 | images/svg/general/add.svg,16]"),
                    this.lang.getString("DONE"), "");

            if (title == null)
            {
                return null;
            }

            // New items start ticked, because isChecked defaults to true.
            CheckedItem item = new CheckedItem(title);
            return item;
        }

        @Override
        protected Icon getIconForObject(CheckedItem element)
        {
            return null;
        }

        @Override
        protected void listChanged()
        {
            // Called for structural edits such as add, delete and move, so these mark the
            // configuration changed just as tick toggles do.
            RadioButtonsConfigUI.this.notifyOfChange();
        }
    }

    /**
     * Pairs an option value with its valid flag. toString delegates to the value, so the list
     * shows the option text.
     */
    class CheckedItem
    {
        boolean isChecked = true;

        Object  sourceObject;

        public CheckedItem(Object object)
        {
            this.sourceObject = object;
        }

        @Override
        public String toString()
        {
            return this.sourceObject.toString();
        }
    }
}
