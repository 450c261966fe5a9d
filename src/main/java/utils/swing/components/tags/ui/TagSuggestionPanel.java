package utils.swing.components.tags.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import utils.swing.components.tags.Tag;

/**
 * Lists the suggested tags whose names contain the typed filter; the user picks one by clicking
 * it, or the owner reads the selection moved with the arrow keys.
 */
public class TagSuggestionPanel {

	public interface TagSuggestionListener {
		void tagSuggestionChosen(Tag tag);
	}

	private final DefaultListModel<TagSuggestionList.TagSuggestion> model = new DefaultListModel<>();
	private final JList<TagSuggestionList.TagSuggestion> list = new JList<>(model);
	private final JScrollPane rootComponent = new JScrollPane(list);
	private final List<TagSuggestionListener> listeners = new CopyOnWriteArrayList<>();
	private TagSuggestionList suggestions;
	private String filter = "";

	public TagSuggestionPanel() {
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setFocusable(false);
		list.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
				label.setIcon(new TagIcon(((TagSuggestionList.TagSuggestion) value).tag.getColor()));
				return label;
			}
		});
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				int index = list.locationToIndex(e.getPoint());
				if (index >= 0) {
					Tag tag = model.get(index).tag;
					for (TagSuggestionListener l : listeners) l.tagSuggestionChosen(tag);
				}
			}
		});
	}

	public JComponent getRootComponent() {
		return rootComponent;
	}

	public void addTagSuggestionListener(TagSuggestionListener listener) {
		listeners.add(listener);
	}

	public void setTagSuggestions(TagSuggestionList suggestions) {
		this.suggestions = suggestions;
		refresh();
	}

	public void setFilter(String filter) {
		this.filter = filter == null ? "" : filter.trim().toLowerCase();
		refresh();
	}

	private void refresh() {
		model.clear();
		if (suggestions == null) return;
		for (TagSuggestionList.TagSuggestion s : suggestions.getOrderedTags())
			if (String.valueOf(s.tag.getTagName()).toLowerCase().contains(filter)) model.addElement(s);
		if (filter.length() > 0 && model.size() > 0) list.setSelectedIndex(0);
	}

	public void incrementSelection() {
		if (model.size() == 0) return;
		list.setSelectedIndex(Math.min(model.size() - 1, list.getSelectedIndex() + 1));
		list.ensureIndexIsVisible(list.getSelectedIndex());
	}

	public void decrementSelection() {
		if (model.size() == 0) return;
		list.setSelectedIndex(Math.max(0, list.getSelectedIndex() - 1));
		list.ensureIndexIsVisible(list.getSelectedIndex());
	}

	/**
	 * null when nothing is selected.
	 */
	public TagSuggestionList.TagSuggestion getSelectedSuggestion() {
		return list.getSelectedValue();
	}
}
