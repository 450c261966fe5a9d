package com.syrorio.shelp.tech.utils.tools;

import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;

/**
 * Popup from which a toolbox item is picked and run at once. What running does is left to
 * executeTool.
 */
public abstract class PickAndRunToolPopup extends AbstractToolPopup {

	public PickAndRunToolPopup(int machineCount, int[] operatingSystemsIncluded) {
		super(new JPopupMenu(), machineCount, operatingSystemsIncluded);
	}

	protected abstract void executeTool(ToolBoxItem item, int sessionsToUse);

	@Override
	public void runToolBoxItem(ToolBoxItem item, int sessionsToUse) {
		executeTool(item, sessionsToUse);
	}

	public void show(ToolBox tb, JComponent sourceButton) {
		SwingUtil.setSize(getRootComponent(), 500, 330);
		load(tb);
		JScrollPane scroller = new JScrollPane(getRootComponent());
		scroller.setBorder(SHBorderFactory.createEmptyBorder());
		menu.add(scroller);
		// The popup opens 5 px past the right edge of the source button, level with its top.
		menu.show(sourceButton, sourceButton.getWidth() + 5, 0);
	}
}
