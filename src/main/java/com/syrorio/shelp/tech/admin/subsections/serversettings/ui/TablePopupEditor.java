/*
 * Edits a table cell in a plain text field and, while editing, shows a popup directly below the
 * cell with a StringSuggestionPanel of fixed suggestions. Picking a suggestion writes it into the
 * text field and commits the edit. Both committing and cancelling hide the popup.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import utils.swing.components.JSmartPopupMenu;
import utils.swing.customlaf.SHLF;

public class TablePopupEditor extends DefaultCellEditor implements TableCellEditor {
	private final String[] suggestions;
	
	/**
	 * One popup is reused for every edit; its contents are replaced each time editing starts.
	 */
	private JSmartPopupMenu popupMenu;
	
	public TablePopupEditor(final String[] suggestions) {
		super(new JTextField());
		this.suggestions = suggestions;
		
		this.popupMenu = new JSmartPopupMenu();
	}
	
	@Override
	public boolean stopCellEditing() {
		// The result from the superclass is kept so the popup is hidden whether or not the stop
		// succeeds.
		boolean result = super.stopCellEditing();
		
		hidePanel();
		
		return result;
	}
	
	private void hidePanel() {
		popupMenu.setVisible(false);
	}
	
	@Override
	public void cancelCellEditing() {
		super.cancelCellEditing();
		
		hidePanel();
	}

	@Override
	public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {
		final Component tableCellEditorComponent = super.getTableCellEditorComponent(table, value, isSelected, row, column);

		// The popup is built and shown later on the event thread, after the table has received and
		// placed the editor component returned below.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				final StringSuggestionPanel panel = new StringSuggestionPanel();
				panel.addStringSuggestionListener(string -> {
					((JTextField) tableCellEditorComponent).setText(string);
					// Committing here also hides the popup through the stopCellEditing override.
					stopCellEditing();
				});
				panel.setSuggestions(suggestions);

				// Removes the previous edit's panel so the popup holds only the current one.
				popupMenu.removeAll();
				popupMenu.add(panel.getRootComponent());

				final Rectangle cellRect = table.getCellRect(row, column, true);
				// Matches the popup's width to the cell minus the popup's left and right insets,
				// at a scaled height of 100.
				panel.getRootComponent().setPreferredSize(new Dimension(cellRect.width - popupMenu.getInsets().left - popupMenu.getInsets().right, SHLF.scale(100)));
				popupMenu.show(table, cellRect.x, cellRect.y + cellRect.height);

				// Returns focus to the text field, so typing continues while the popup is open.
				tableCellEditorComponent.requestFocus();
			}
		});

		return tableCellEditorComponent;
	}
}
