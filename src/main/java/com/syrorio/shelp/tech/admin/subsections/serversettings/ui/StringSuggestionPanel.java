/*
 * Shows a scrollable list of suggested strings and tells registered listeners which one the user
 * picks. The JList reads its entries through a FilterWrapper over a SimpleList, and setSuggestions
 * replaces that list's contents. Moving the mouse over an entry selects it, and releasing the
 * mouse passes the selected entry to every listener. valueChanged passes a finished, non-null
 * selection to the listeners in the same way.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings.ui;

import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jlist.SimpleListModel;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

public class StringSuggestionPanel implements ListSelectionListener {
	private final JPanel rootComponent;
	private final JList<String> list;
	private final SimpleList<String> suggestionsList;

	private final FilterWrapper<String> filterWrapper;

	private final ArrayList<StringSuggestionListener> listeners;

	/**
	 * Index of the hovered or selected entry, or -1 when nothing is selected.
	 */
	private int currentSelection = -1;
	
	public interface StringSuggestionListener {
		public void suggestionSelected(String s);
	}

	@Override
	public void valueChanged(final ListSelectionEvent e) {
		// Intermediate events during a selection change are ignored, so listeners hear only the
		// final value.
		if (e.getValueIsAdjusting()) return;

		final String selectedValue = list.getSelectedValue();
		// A cleared selection yields null and notifies no one.
		if (selectedValue == null) return;

		for (final StringSuggestionListener l : listeners) {
			l.suggestionSelected(selectedValue);
		}
	}

	public StringSuggestionPanel() {
		rootComponent = new JPanel(new GridLayout(1, 1));
		list = new JList<>();
		suggestionsList = new SimpleList<>();
		filterWrapper = new FilterWrapper<>(suggestionsList);
		listeners = new ArrayList<>();
		
		initUI();
	}

	private void initUI() {
		final SimpleListModel<String> listModel = new SimpleListModel<>(filterWrapper);
		list.setModel(listModel);

		final JScrollPane pane = new JScrollPane(list);
		pane.setBorder(SHBorderFactory.createEmptyBorder());
		
		rootComponent.add(pane);
		
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(final MouseEvent e) {
				// Because hovering already moved the selection, this is the entry under the
				// pointer when the mouse is released.
				final String selectedValue = list.getSelectedValue();
				if (selectedValue != null) {
					for (final StringSuggestionListener l : listeners) {
						l.suggestionSelected(selectedValue);
					}
				}
			}
		});
		
		// hovering over an entry selects it
		final MouseAdapter mouseAdapter = new MouseAdapter() {
			@Override
			public void mouseMoved(final MouseEvent e) {
				final Point point = e.getPoint();
				
				final int index = list.locationToIndex(point);
				// locationToIndex gives -1 when there are no entries, so an empty list never
				// changes the selection.
				if (index != -1) {
					setSelection(index);
				}
			}
		};
		list.addMouseMotionListener(mouseAdapter);
	}
	
	private void setSelection(final int selectionIndex) {
		this.currentSelection = selectionIndex;

		if (selectionIndex == -1) {
			list.clearSelection();
		} else {
			list.setSelectedIndex(currentSelection);
		}

		list.repaint();
	}
	
	public void setSuggestions(final String[] suggestions) {
		// Clears the selection first, so an index from the old suggestions does not stay selected
		// in the new contents.
		setSelection(-1);

		suggestionsList.setListContents(suggestions);
		rootComponent.repaint();
	}
	
	public JComponent getRootComponent() {
		return rootComponent;
	}
	
	public void addStringSuggestionListener(final StringSuggestionListener l) {
		listeners.add(l);
	}
}
