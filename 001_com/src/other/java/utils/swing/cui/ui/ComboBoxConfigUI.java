/*
 * Edits a ComboBoxField's list of choices and which of them count as valid, using an editable list
 * of CheckedItem entries whose check marks stand for the valid indices. Loading wraps each choice
 * in a CheckedItem and checks it when its index is valid. Saving reads the items back in list
 * order into a choice array and a matching valid-index array. The inner list UI adds entries
 * through an input dialog and toggles checks on clicks over the checkbox column. Every toggle or
 * reported list change goes to the base change listener.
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

import utils.swing.SwingUtil;
import utils.swing.components.checklist.CheckListRenderer;
import utils.swing.components.listui.AbstractListUI;
import utils.swing.cui.CUIIcons;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.ComboBoxField;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;

/**
 * ComboBox Configuration UI.
 *
 */
public class ComboBoxConfigUI extends ConfigUI {
	/**
	 * Has no initializer because the superclass constructor calls initUI before this class's field
	 * initializers run, and an initializer would discard the list built there.
	 */
	private ComboOptionsUI cOptionsUI;

	public ComboBoxConfigUI(ResourceBundle bundle, AbstractField.ChangeListener listener) {
		super(bundle, listener);
	}

	@Override
	public void initUI() {
		super.initUI();

		// ////////////////////////////////////
		// create all components
		// /////////////////////////////////////
		JLabel label = new JLabel(bundle.getString("CUI_COMBODESC") + ": ");
		// panel to edit/save the options and check the valid options
		cOptionsUI = new ComboOptionsUI();
		SwingUtil.setWidth(cOptionsUI, QuaneVikLookAndFeel.scale(400));

		// /////////////////////////////////////
		// lay out the components
		// // /////////////////////////////////////////
		rootComponent.add(label, 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE);
		rootComponent.add(cOptionsUI, 0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		rootComponent.add(allFieldsConfigPanel, 0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
	}

	@Override
	public void saveConfigurationTo(CUIField type) {
		super.saveConfigurationTo(type);

		CheckedItem[] items = cOptionsUI.getObjects(new CheckedItem[0]);
		String[] results = new String[items.length];

		ArrayList<Integer> validIndices = new ArrayList<>();
		for (int i = 0; i < items.length; i++) {
			CheckedItem ci = items[i];
			results[i] = ci.sourceObject.toString();
			// The valid index is the item's current position, so moving items up or down changes
			// which indices are saved. For example, [A checked, B unchecked, C checked] saves
			// choices [A, B, C] and valid indices [0, 2].
			if (ci.isChecked)
				validIndices.add(i); // for the selected valid indices of the
										// ComboBox
		}
		int[] validIndicesArray = new int[validIndices.size()];
		for (int i = 0; i < validIndices.size(); i++) {
			validIndicesArray[i] = validIndices.get(i);
		}
		((ComboBoxField) type).setChoices(results);
		((ComboBoxField) type).setValidIndices(validIndicesArray);
	}

	@Override
	public void loadConfigurationFrom(CUIField type) {
		super.loadConfigurationFrom(type);

		ComboBoxField field = (ComboBoxField) type;
		String[] choices = field.getChoices();
		int[] validIndicesArray = field.getValidIndicesArray();

		CheckedItem[] checkedItems = new CheckedItem[choices.length];
		for (int i = 0; i < choices.length; i++) {
			checkedItems[i] = new CheckedItem(choices[i]);
			// This overrides the default checked state, so only indices accepted by
			// AbstractField.isValidIndex for the stored array appear checked.
			checkedItems[i].isChecked = AbstractField.isValidIndex(validIndicesArray, i);
		}

		cOptionsUI.setObjects(checkedItems);
	}

	class ComboOptionsUI extends AbstractListUI<CheckedItem> {
		/**
		 * The preferred width of a default JCheckBox, used as the width of the clickable check
		 * column at the left of each cell.
		 */
		final int SIZE_OF_CHECKBOX;

		public ComboOptionsUI() {
			super(ComboBoxConfigUI.this.bundle, true, true, false);

			SIZE_OF_CHECKBOX = new JCheckBox().getPreferredSize().width;

			// add a click listener that toggles the checked state of an item
			elementList.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent event) {
					JList list = (JList) event.getSource();

					// making sure that the clickPoint lies on the checkBox
					if (event.getPoint().x <= SIZE_OF_CHECKBOX) {
						// Only the clicked cell's bounds are repainted, which is enough to redraw
						// its check mark.
						int index = list.locationToIndex(event.getPoint());

						Object it = list.getModel().getElementAt(index);
						registerSelection(it);
						list.repaint(list.getCellBounds(index, index));
					}
				}
			});

		}

		private void registerSelection(Object it) {
			((CheckedItem) it).isChecked = !((CheckedItem) it).isChecked;
			ComboBoxConfigUI.this.notifyOfChange();
		}

		@Override
		protected ListCellRenderer getCellRenderer() {
			// The check mark follows the item's isChecked flag, not the list's own selection.
			return new CheckListRenderer() {
				@Override
				public boolean isObjectSelected(Object it) {
					return ((CheckedItem) it).isChecked;
				}
			};
		}

		@Override
		protected Icon getAddIcon() {
			return ImageLoader.getImageIcon(CUIIcons.CUI_ADD);
		}

		@Override
		protected Icon getDeleteIcon() {
			return ImageLoader.getImageIcon(CUIIcons.CUI_DELETE);
		}

		@Override
		protected Icon getUpIcon() {
			return ImageLoader.getImageIcon(CUIIcons.CUI_UP);
		}

		@Override
		protected Icon getDownIcon() {
			return ImageLoader.getImageIcon(CUIIcons.CUI_DOWN);
		}

		@Override
		protected CheckedItem getNewObject() {
			// The prompt is wrapped in html so a long message can wrap in the dialog. A null
			// result adds no item.
			String title = SHGlassOptionPane.showInputDialog((RootPaneContainer) getRootPane().getParent(),
					"<html>" + lang.getString("CUI_COMBOBOX_ADDOPTION") + "</html>",
					lang.getString("CUI_COMBOBOX_ADDOPTION_TITLE"),
					ImageLoader.getImageIcon(CUIIcons.CUI_OPTIONS_DIALOG), lang.getString("DONE"), "");
			if (title == null)
				return null;
			else
				return new CheckedItem(title);
		}

		@Override
		protected Icon getIconForObject(CheckedItem element) {
			return null;
		}

		@Override
		protected void listChanged() {
			ComboBoxConfigUI.this.notifyOfChange();
		}

	}

	static class CheckedItem {
		/**
		 * Starts as true, so an option added through the dialog counts as valid until its check is
		 * cleared.
		 */
		boolean isChecked = true;
		final Object sourceObject;

		public CheckedItem(Object object) {
			this.sourceObject = object;
		}

		@Override
		public String toString() {
			// The display text is also the string stored as the choice on save.
			return sourceObject.toString();
		}
	}
}
