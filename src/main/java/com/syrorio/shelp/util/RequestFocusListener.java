package com.syrorio.shelp.util;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Gives the component it is added to the keyboard focus once the component is shown, for
 * example the default button or first field of a dialog. It acts once and then removes itself.
 */
public class RequestFocusListener implements AncestorListener, HierarchyListener {

	@Override
	public void ancestorAdded(AncestorEvent e) {
		JComponent c = e.getComponent();
		c.removeAncestorListener(this);
		SwingUtilities.invokeLater(() -> c.requestFocusInWindow());
	}

	@Override
	public void ancestorMoved(AncestorEvent e) {
	}

	@Override
	public void ancestorRemoved(AncestorEvent e) {
	}

	@Override
	public void hierarchyChanged(HierarchyEvent e) {
		if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && e.getComponent().isShowing()) {
			e.getComponent().removeHierarchyListener(this);
			SwingUtilities.invokeLater(() -> e.getComponent().requestFocusInWindow());
		}
	}
}
