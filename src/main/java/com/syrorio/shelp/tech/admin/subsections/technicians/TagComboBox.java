/*
 * Keeps a combo box of tags in step with a TagRepository: the model is rebuilt, sorted by tag
 * name, at construction and whenever the repository reports a general change, while the per-tag
 * events are ignored. A renderer draws each tag with a coloured circle, which is grey while the
 * combo box is disabled, and shows NO_TAGS for a null entry.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.shelp.common.Language;

import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import utils.swing.SwingUtil;
import utils.swing.components.tags.Tag;
import utils.swing.components.tags.TagRepository;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.icons.CircleIcon;

public class TagComboBox implements TagRepository.TagChangeListener {

	private final TagRepository repository;
	public JComboBox<Tag> comboBox = new JComboBox<>();


	public TagComboBox(final TagRepository repository) {
		this.repository = repository;
		// Fills the model before registering the listener, so the box has items even before the
		// first change event.
		reinitModel();
		repository.addTagChangeListener(this);
		initUI();
	}

	private void initUI() {
		comboBox.setRenderer(new TagComboRenderer());
	}

	@Override
	public void tagRepositoryChanged() {
		reinitModel();
	}

	/**
	 * Replaces the whole model; DefaultComboBoxModel selects the first element added, so after a
	 * rebuild the first tag by name is selected, not the previous choice.
	 */
	private void reinitModel() {
		final DefaultComboBoxModel<Tag> model = new DefaultComboBoxModel<>();
		final Tag[] tags = repository.getTags();
		// Sorts the array returned by getTags in place using String's case-sensitive order, so
		// "Zeta" comes before "alpha"; a null tag name would throw here.
		Arrays.sort(tags, Comparator.comparing(Tag::getTagName));
		for (final Tag t : tags)
			model.addElement(t);
		comboBox.setModel(model);
	}

	// ==========================
	// Unused listener methods
	// ==========================

	@Override
	public void tagAddedToRepository(final Tag newTag) {}

	@Override
	public void tagRemovedFromRepository(final Tag newTag) {}

	@Override
	public void tagChangedInRepository(final Tag newTag) {}

	/**
	 * One CircleIcon is shared and recoloured on each call, which works because every cell is
	 * painted right after it is configured. A null value, such as the empty selection, shows the
	 * NO_TAGS text.
	 */
	public class TagComboRenderer extends DefaultListCellRenderer {

		private final CircleIcon icon = new CircleIcon(Color.black, 2, SHLF.scale(16));

		@Override
		public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected,
				final boolean cellHasFocus) {
			final JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			SwingUtil.setHeight(label, SHLF.scale(24));

			final Tag tag = (Tag) value;
			if (tag == null)
				label.setText(Language.get("NO_TAGS"));
			else {
				if (comboBox.isEnabled())
					icon.setColor(tag.getColor());
				else
					icon.setColor(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST);
				label.setIcon(icon);
				label.setText(tag.getTagName());
			}
			return label;
		}
	}
}
