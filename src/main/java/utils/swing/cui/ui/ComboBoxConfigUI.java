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
import utils.swing.cui.types.fields.ComboBoxField;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;

/**
 * Initialize and control the UI for configuring CUI combo box.
 */
public class ComboBoxConfigUI extends ConfigUI
{
    /**
     * The check list UI that hold the list the combo box options.
     */
    private ComboOptionsUI cOptionsUI;

    /**
     * Initialize the UI.
     * 
     * @param bundle
     * @param style
     */
    public ComboBoxConfigUI(final ResourceBundle bundle, final SwingStyleInterface style, final AbstractField.ChangeListener listener)
    {
        super(bundle, style, listener);
    }

    /**
     * Initialize the UI.
     */
    public void initUI()
    {
        // This runs from the ConfigUI constructor. cOptionsUI must therefore keep having no field
        // initializer, or the assignment below would be lost.
        final JLabel label = new JLabel(bundle.getString("CUI_COMBODESC") + ": ");
        // inner JList
        cOptionsUI = new ComboOptionsUI();
        SwingUtil.setWidth(cOptionsUI, 200);

        rootComponent.add(label, 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE);
        rootComponent.add(cOptionsUI, 0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
    }

    /**
     * Save configuration to the CUIType.
     * 
     * @param type
     *            The CUIType to save to.
     */
    public void saveConfigurationTo(final CUIField type)
    {
        // Every item becomes a choice in list order, and checked items become valid. X (checked),
        // Y, Z (checked) gives choices [X, Y, Z] and valid indices [0, 2]. Moving items in the
        // list moves their indices too.
        final CheckedItem[] items = cOptionsUI.getObjects(new CheckedItem[0]);
        String[] results = new String[items.length];
        //check selected items
        final ArrayList validIndices = new ArrayList();
        // loop through checked items
        for (int i = 0; i < items.length; i++)
        {
            // get item
            final CheckedItem ci = items[i];
            // every item is a choice; checked ones are valid
            results[i] = ci.sourceObject.toString();
            if (ci.isChecked)
            {
                validIndices.add(new Integer(i));
            }
        }

        int[] validIndicesArray = new int[validIndices.size()];

        for (int i = 0; i < validIndices.size(); i++)
        {
            validIndicesArray[i] = ((Integer) validIndices.get(i)).intValue();
        }
        ((ComboBoxField) type).setChoices(results);
        ((ComboBoxField) type).setValidIndices(validIndicesArray);
    }

    /**
     * Load configuration from the UI type.
     * 
     * @param type
     *            The UI type
     */
    public void loadConfigurationFrom(final CUIField type)
    {
        final ComboBoxField field = (ComboBoxField) type;
        final String[] choices = field.getChoices();
        final int[] validIndicesArray = field.getValidIndicesArray();

        // add to checked items
        final CheckedItem[] checkedItems = new CheckedItem[choices.length];

        for (int i = 0; i < choices.length; i++)
        {
            checkedItems[i] = new CheckedItem(choices[i]);
            // Items start checked; this replaces that with the field's own validity.
            checkedItems[i].isChecked = AbstractField.isValidIndex(validIndicesArray, i);
        }

        // add to list
        cOptionsUI.setObjects(checkedItems);
    }

    /**
     * Specialization of this class into a class that holds each option. It can
     * be selected and have edit/remove buttons. It also triggers validation.
     */
    class ComboOptionsUI extends AbstractListUI<CheckedItem>
    {
        /**
         * Width of a default check box under the current look and feel, measured once per list.
         * Clicks to the right of it do not toggle the item.
         */
        final int SIZE_OF_CHECKBOX = new JCheckBox().getPreferredSize().width;

        public ComboOptionsUI()
        {
            // The outer bundle is already set because ConfigUI assigns it before calling initUI.
            super(ComboBoxConfigUI.this.bundle, true, true);

            elementList.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(final MouseEvent event)
                {
                    JList list = (JList) event.getSource();

                    // only clicks on the check box toggle the item
                    if (event.getPoint().x <= SIZE_OF_CHECKBOX)
                    {
                        int index = list.locationToIndex(event.getPoint());
                        Object it = list.getModel().getElementAt(index);
                        registerSelection(it);
                        // Only the clicked row is repainted so its check mark shows the new state.
                        list.repaint(list.getCellBounds(index, index));
                    }
                }
            });
        }

        /**
         * Register a selection
         */
        private void registerSelection(final Object it)
        {
            ((CheckedItem) it).isChecked = !((CheckedItem) it).isChecked;
            // Every toggle is reported upwards as a change.
            ComboBoxConfigUI.this.notifyOfChange();
        }

        @Override
        protected ListCellRenderer getCellRenderer()
        {
            final ListCellRenderer c = new CheckListRenderer()
            {
                public boolean isObjectSelected(final Object it)
                {
                    // The mark follows isChecked, not the list's own selection.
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
        protected Icon getDeleteIcon() {
            return ImageLoader.getImageIcon("images/svg/general/remove.svg,16");
        }

        @Override
        protected Icon getUpIcon() {
            return ImageLoader.getImageIcon("images/svg/arrows/up.svg,10");
        }
        
        @Override
        protected Icon getDownIcon() {
            return ImageLoader.getImageIcon("images/svg/arrows/down.svg,10");
        }
        
        @Override
        protected CheckedItem getNewObject()
        {
            final String title = SHGlassOptionPane.showInputDialog((RootPaneContainer) getRootPane().getParent(), "<html>" + lang.getString("CUI_COMBOBOX_ADDOPTION") + "</html>", lang.getString("CUI_COMBOBOX_ADDOPTION_TITLE"),
                    ImageLoader.getImageIcon("O[images/svg/users/profile.svg,48 | images/svg/general/add.svg,16]"), lang.getString("DONE"), "");

            // A null title creates no new item.
            if (title == null)
            {
                return null;
            }

            // New options start checked, so they count as valid until unchecked.
            CheckedItem item = new CheckedItem(title);

            return item;
        }

        /**
         * Return the icon for the given object type.
         * 
         * @param element
         *            The object
         * @return The icon
         */
        protected Icon getIconForObject(final CheckedItem element)
        {
            // No icons are shown beside options.
            return null;
        }

        /**
         * The list has changed
         */
        protected void listChanged()
        {
            // Changes to the list are reported upwards.
            ComboBoxConfigUI.this.notifyOfChange();
        }
    }

    /**
     * Holds item and whether it is checked or not.
     */
    class CheckedItem
    {
        boolean isChecked = true;
        Object sourceObject;

        public CheckedItem(final Object object)
        {
            sourceObject = object;
        }

        public String toString()
        {
            // This text is what the list displays and what saveConfigurationTo stores as the
            // choice.
            return sourceObject.toString();
        }
    }
}
