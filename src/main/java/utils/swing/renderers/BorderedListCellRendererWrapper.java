package utils.swing.renderers;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

/**
 * Wraps a list cell renderer and gives each cell component the given border.
 */
public class BorderedListCellRendererWrapper<T> implements ListCellRenderer<T> {

	private final ListCellRenderer<? super T> renderer;
	private final Border border;

	public BorderedListCellRendererWrapper(ListCellRenderer<? super T> renderer, Border border) {
		this.renderer = renderer;
		this.border = border;
	}

	public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
		Component c = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (c instanceof JComponent) {
			((JComponent) c).setBorder(border);
		}
		return c;
	}
}
