/*
 * Edits the list of choices of a radio-button field, and which of them are valid, below the
 * controls shared by every ConfigUI. loadConfigurationFrom wraps each choice in a CheckedItem
 * whose flag records whether its index is valid, then hands the array to the inner list editor.
 * saveConfigurationTo reads the editor back, writing every item's text as an option and every
 * checked position as a valid index. Clicking an item's checkbox area, and the editor's
 * listChanged hook, both call notifyOfChange on the enclosing object. initUI must run before load
 * or save, because it creates the list editor.
 */
package utils.swing.cui.ui;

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
import utils.swing.cui.types.fields.RadioButtonField;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;

public class RadioButtonsConfigUI extends ConfigUI {
	/**
	 * Created in initUI; it is null until then, so load and save depend on initUI having run.
	 */
	private ComboOptionsUI cOptionsUI;

	public RadioButtonsConfigUI(ResourceBundle bundle, AbstractField.ChangeListener listener) {
		super(bundle, listener);

	}

	public void initUI() {
		super.initUI();


		JLabel label = new JLabel(bundle.getString("CUI_COMBODESC")+": ");
		cOptionsUI = new ComboOptionsUI();
		SwingUtil.setWidth(cOptionsUI, QuaneVikLookAndFeel.scale(400));
		// The description label goes in row 0 and the list editor in row 1. The shared panel in
		// row 3 gets vertical weight 1, so it takes any spare height.
		rootComponent.add(label, 0, 0, 1, 1, 0, 0, java.awt.GridBagConstraints.NORTHWEST, 0);
		rootComponent.add(cOptionsUI, 0, 1, 1, 1, 1, 0, java.awt.GridBagConstraints.WEST, 0);
		rootComponent.add(allFieldsConfigPanel, 0, 3, 1, 1, 0, 1, java.awt.GridBagConstraints.WEST, 0);
	}

	public void loadConfigurationFrom(CUIField type) {
		super.loadConfigurationFrom(type);
		RadioButtonField field = (RadioButtonField)type;
		String[] choices = field.getChoices();
		int[] validIndicesArray = field.getValidIndicesArray();
		// There is one CheckedItem per choice. For example, choices {A, B, C} with valid indices
		// {0, 2} give A and C checked and B unchecked.
		CheckedItem[] checkedItems = new CheckedItem[choices.length];
		for (int i = 0; i < choices.length; i++) {
			checkedItems[i] = new CheckedItem(choices[i]);
			checkedItems[i].isChecked = AbstractField.isValidIndex(validIndicesArray, i);
		}
		cOptionsUI.setObjects(checkedItems);
	}

	public void saveConfigurationTo(CUIField type) {
		super.saveConfigurationTo(type);
		// Valid indices are positions in the edited list, so reordering changes them. For example,
		// items [B checked, A unchecked] save as options {B, A} with valid indices {0}.
		CheckedItem[] items = cOptionsUI.getObjects(new CheckedItem[0]);
		String[] results = new String[items.length];
		ArrayList<Integer> validIndices = new ArrayList<Integer>();

		for (int i = 0; i < items.length; i++) {
			CheckedItem ci = items[i];
			results[i] = ci.sourceObject.toString();
			if (ci.isChecked)
				validIndices.add(i);
		}
		int[] validIndicesArray = new int[validIndices.size()];
		// Unboxes the collected positions into the plain int array that setValidOptions takes.
		for (int i = 0; i < validIndices.size(); i++)
			validIndicesArray[i] = (int) validIndices.get(i);

		((RadioButtonField) type).setOptions(results);
		((RadioButtonField) type).setValidOptions(validIndicesArray);
	}
	class ComboOptionsUI extends AbstractListUI<CheckedItem> {

		/**
		 * The width of a default JCheckBox, measured once per editor. It is the x extent of each
		 * cell that counts as the clickable checkbox.
		 */
		final int SIZE_OF_CHECKBOX = new JCheckBox().getPreferredSize().width;

		public ComboOptionsUI() {
			super(RadioButtonsConfigUI.this.bundle, true, true, false);
			elementList.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent event) {
					JList list = (JList) event.getSource();
					// Only clicks on the checkbox area toggle the item
					if (event.getPoint().x <= ComboOptionsUI.this.SIZE_OF_CHECKBOX) {
						// Maps the click point to the row under it, so only that item's flag is
						// flipped.
						int index = list.locationToIndex(event.getPoint());

						Object it = list.getModel().getElementAt(index);

						registerSelection(it);

						// Repaints only the toggled cell, so the list shows the new check state.
						list.repaint(list.getCellBounds(index, index));
					}
				}
			});
		}


		/**
		 * Flips the item's flag and tells the enclosing config UI that something changed.
		 */
		private void registerSelection(Object it)
		{
			((CheckedItem)it).isChecked = !((CheckedItem)it).isChecked;
			RadioButtonsConfigUI.this.notifyOfChange();
		}

		@Override
		protected ListCellRenderer getCellRenderer() {
			// Draws each cell's check state from CheckedItem.isChecked rather than from the list's
			// own selection.
			return new CheckListRenderer() {
				@Override
				public boolean isObjectSelected(Object it)
				{
					return ((CheckedItem)it).isChecked;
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
			// Asks for the new option's text in a glass dialog. A null result produces no item;
			// any other text, including an empty one, becomes a new CheckedItem.
			String title = SHGlassOptionPane.showInputDialog((RootPaneContainer)getRootPane().getParent(), "<html>"+lang.getString("CUI_COMBOBOX_ADDOPTION")+"</html>",
					lang.getString("CUI_COMBOBOX_ADDOPTION_TITLE"), ImageLoader.getImageIcon(CUIIcons.CUI_OPTIONS_DIALOG),  lang.getString("DONE"),"");
			if (title == null) return null;
			return new CheckedItem(title);
		}

		@Override
		protected Icon getIconForObject(CheckedItem element) {
			// List items carry no icon.
			return null;
		}

		@Override
		protected void listChanged() {
			RadioButtonsConfigUI.this.notifyOfChange();
		}
	}

	/**
	 * New items start checked, so options added in the editor are valid unless the user unchecks
	 * them.
	 */
	static class CheckedItem {

		boolean isChecked = true;
		final Object sourceObject;
		public CheckedItem(Object object) {
			sourceObject = object;
		}

		public String toString()
		{
			return sourceObject.toString();
		}

	}
}
