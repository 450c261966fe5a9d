/*
 * Turns the tool popup into a picker. show fills the popup with a filter field above a scrolling
 * view of the toolbox. Choosing an item records it in pickedItem and passes it to the subclass
 * through pickedTool instead of running it.
 */
package com.syrorio.shelp.tech.utils.tools;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import utils.swing.SwingUtil;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.components.messagefields.MessageTextField;
import utils.swing.customlaf.SHBorderFactory;

public abstract class PickToolPopup extends AbstractToolPopup implements MessageFieldHandler.FilterListener {

	public PickToolPopup(int machineCount, int[] operatingSystemsIncluded) {
		super(new JPopupMenu(), machineCount, operatingSystemsIncluded);
	}

	ToolBoxItem pickedItem = null;

	private MessageTextField searchField;

	@Override
	public void runToolBoxItem(ToolBoxItem item, int sessionsToUse) {
		// The session count is ignored here. The item is stored before the callback, so pickedTool
		// and later reads of pickedItem see the same item.
		pickedItem = item;
		pickedTool(pickedItem);
	}

	protected abstract void pickedTool(ToolBoxItem pickedItem);

	/**
	 * Content is rebuilt on every call, replacing the earlier panel, while the menu itself is created
	 * once per instance in the constructor.
	 */
	public void show(ToolBox tb, JComponent sourceButton) {
		SwingUtil.setSize(getRootComponent(), 500, 330);
		load(tb);
		JScrollPane scroller = new JScrollPane(getRootComponent());
		scroller.setBorder(SHBorderFactory.createEmptyBorder());
		// The field reports filter changes back to this popup, which is its filter listener.
		searchField = new MessageTextField(Language.get("FILTER") + "...", this);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(searchField, BorderLayout.NORTH);
		panel.add(scroller, BorderLayout.CENTER);
		menu.removeAll();
		menu.add(panel);
		// Opens to the right of the source button with a 5 pixel gap, level with its top edge.
		menu.show(sourceButton, sourceButton.getWidth() + 5, 0);
	}
}
