package com.syrorio.shelp.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionListener;

import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;

/**
 * An editable list whose elements are shown with an icon each, with buttons below to add an
 * element (asking getNewObject), remove the selected one and, when reordering is on, move it up
 * or down. Files dropped on the list become elements through acceptDrop. Every change calls
 * listChanged.
 */
public abstract class IconedAbstractListUI<T> extends JPanel {

	protected final ResourceBundle lang;
	protected final DefaultListModel<T> model = new DefaultListModel<T>();
	private final JList<T> list;
	private final JScrollPane scrollPane;
	private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));

	public IconedAbstractListUI(ResourceBundle lang, T[] initialList, boolean reorder, boolean selectFirst) {
		this(lang, initialList, reorder, selectFirst, false);
	}

	/**
	 * @param reorder show buttons to move the selected element up and down
	 * @param selectFirst select the first element once the list is filled
	 * @param multipleSelection allow more than one element to be selected
	 */
	@SuppressWarnings("unchecked")
	public IconedAbstractListUI(ResourceBundle lang, T[] initialList, boolean reorder, boolean selectFirst, boolean multipleSelection) {
		super(new BorderLayout());
		this.lang = lang;
		list = new JList<T>(model) {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				String text = getNoContentsText();
				if (model.isEmpty() && text != null) {
					g.setColor(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
					g.drawString(text, 5, g.getFontMetrics().getAscent() + 5);
				}
			}
		};
		list.setSelectionMode(multipleSelection ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer((ListCellRenderer<? super T>) getCellRenderer());
		if (isHorizontal()) {
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			list.setVisibleRowCount(-1);
		}
		list.setTransferHandler(new TransferHandler() {
			@Override
			public boolean canImport(TransferSupport support) {
				return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
			}

			@Override
			@SuppressWarnings("unchecked")
			public boolean importData(TransferSupport support) {
				try {
					List<T> added = acceptDrop((List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor));
					if (added == null) return false;
					for (T o : added) model.addElement(o);
					listChanged();
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		});
		scrollPane = new JScrollPane(list);
		add(scrollPane, BorderLayout.CENTER);

		buttons.add(button("images/svg/general/add.svg,16", () -> {
			T o = getNewObject();
			if (o == null) return;
			model.addElement(o);
			list.setSelectedIndex(model.size() - 1);
			elementAdded(o);
			listChanged();
		}));
		buttons.add(button("images/svg/general/remove.svg,16", () -> {
			int[] selected = list.getSelectedIndices();
			if (selected.length == 0) return;
			for (int i = selected.length - 1; i >= 0; i--) model.remove(selected[i]);
			listChanged();
		}));
		if (reorder) {
			buttons.add(button("images/svg/arrows/up.svg,16", () -> move(-1)));
			buttons.add(button("images/svg/arrows/down.svg,16", () -> move(1)));
		}
		add(buttons, BorderLayout.SOUTH);

		if (initialList != null) setObjects(initialList);
		if (selectFirst && !model.isEmpty()) list.setSelectedIndex(0);
	}

	private JButton button(String icon, Runnable action) {
		JButton b = new JButton(ImageLoader.getImageIcon(icon));
		b.addActionListener(e -> action.run());
		return b;
	}

	private void move(int by) {
		int i = list.getSelectedIndex(), j = i + by;
		if (i < 0 || j < 0 || j >= model.size()) return;
		model.add(j, model.remove(i));
		list.setSelectedIndex(j);
		listChanged();
	}

	public void setObjects(T[] objects) {
		model.clear();
		for (T o : objects) model.addElement(o);
	}

	public T[] getObjects(T[] a) {
		List<T> all = new ArrayList<T>();
		for (int i = 0; i < model.size(); i++) all.add(model.get(i));
		return all.toArray(a);
	}

	public JList<T> getList() {
		return list;
	}

	public void addListSelectionListener(ListSelectionListener l) {
		list.addListSelectionListener(l);
	}

	public void setElementListBorder(Border border) {
		list.setBorder(border);
	}

	public void setScrollPaneBorder(Border border) {
		scrollPane.setBorder(border);
	}

	public void setRowHeight(int height) {
		list.setFixedCellHeight(height);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		list.setEnabled(enabled);
		for (Component c : buttons.getComponents()) c.setEnabled(enabled);
	}

	/** The renderer: the element's text with getIconForObject's icon. */
	protected ListCellRenderer getCellRenderer() {
		return new DefaultListCellRenderer() {
			@Override
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
				label.setIcon(getIconForObject((T) value));
				return label;
			}
		};
	}

	protected boolean isHorizontal() {
		return false;
	}

	/** The text shown while the list is empty; null for none. */
	protected String getNoContentsText() {
		return null;
	}

	/** The elements made from dropped files; null refuses the drop. */
	protected List<T> acceptDrop(List<File> files) {
		return null;
	}

	protected void elementAdded(T newObject) {
	}

	protected void listChanged() {
	}

	protected abstract Icon getIconForObject(T element);

	/** Asks for a new element; null adds nothing. */
	protected abstract T getNewObject();
}
