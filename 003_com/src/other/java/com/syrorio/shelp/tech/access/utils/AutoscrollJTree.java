/*
 * A JTree that supports drag-and-drop autoscroll by passing both Autoscroll calls to an
 * AutoscrollSupport built with scaled 10-unit insets. If computing its preferred size fails, it
 * calls an overridable rebuild hook and reports a 1x1 size.
 */
package com.syrorio.shelp.tech.access.utils;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.dnd.Autoscroll;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import utils.swing.customlaf.ScaledInsets;

public class AutoscrollJTree extends JTree implements Autoscroll {

	private final String id;
	
	private AutoscrollSupport scrollSupport;
	public AutoscrollJTree(String id, TreeModel treeModel) {
		super(treeModel);
		this.scrollSupport=new  AutoscrollSupport(this, new ScaledInsets(10, 10, 10, 10));
		this.id=id;
	}
	
	@Override
	public Insets getAutoscrollInsets() {
		return scrollSupport.getAutoscrollInsets();
	}

	@Override
	public void autoscroll(Point cursorLoc) {
		scrollSupport.autoscroll(cursorLoc);
	}
	

	@Override
	public Dimension getPreferredSize() {
		try {
			return super.getPreferredSize();
		} catch (Throwable t) {
			// Any Throwable, including Errors, is caught here. rebuild runs before the trace is
			// printed, and layout gets a minimal size instead of the exception.
			rebuild();
			t.printStackTrace();
			return new Dimension(1,1);
		}
	}
	
	protected void rebuild() {
		//Override me
	}
	

}
