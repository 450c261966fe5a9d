/*
 * Lays child components in one row or column of equal cells, held by an inner grid panel, with
 * optional filler pads on either side that take up the leftover space. Every add and remove
 * overload is redirected to the inner panel and then resizes the grid, and setLayout is ignored so
 * the outer BorderLayout stays in place. Background and opacity changes are passed on to the pads
 * and the inner panel.
 */
package utils.swing.layout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JPanel;

public class LinePanel extends JPanel
{
	final boolean vert;
	final JPanel stuff = new JPanel();
	final GridLayout grid = new GridLayout(1,1);
	final JPanel toppad = new JPanel();
	/**
	 * With two pads this is its own panel; with one pad it is the same panel as toppad; with no
	 * pads it is created but never added.
	 */
	JPanel botpad = new JPanel(); // Not final: with only one pad it is the same panel as toppad


	@Override
	public void setOpaque(boolean opaque) {
		super.setOpaque(opaque);

		// JPanel's constructor can call this override before this class's field initializers run,
		// while the pads and stuff are still null, so the checks cover that case.
		if (toppad != null) {
			toppad.setOpaque(opaque);
		}

		if (botpad != null) {
			botpad.setOpaque(opaque);
		}

		if (stuff != null) {
			stuff.setOpaque(opaque);
		}
	}

	@Override
	public void setBackground(Color color)
	{
		super.setBackground(color);
		if (toppad != null)
		{
			toppad.setBackground(color);
		}

		if (botpad!= null)
		{
			botpad.setBackground(color);
		}

		if (stuff != null)
		{
			stuff.setBackground(color);
		}


	}

	public LinePanel(int orientation, boolean pad_top_or_left, boolean pad_bottom_or_right)
	{
		// Goes to the superclass because this class's own setLayout does nothing.
		super.setLayout(new BorderLayout());

		setOpaque(false);
		stuff.setOpaque(false);

		// Orientation 0 stacks the children vertically in rows; any other value lays them out in
		// columns.
		vert = (orientation == 0);
		if (pad_top_or_left && pad_bottom_or_right) //if we have bot and top padding
		{
		    JPanel tmp = new JPanel();
		    tmp.setLayout(new BorderLayout());

			tmp.setOpaque(false);

			// toppad sits in the outer centre and takes the leftover space, while stuff is docked
			// at the start of the side panel with botpad after it.
			if (vert) {
				super.add(BorderLayout.CENTER, toppad);
			    super.add(BorderLayout.SOUTH, tmp);
			    tmp.add(BorderLayout.NORTH, stuff);
			    tmp.add(BorderLayout.CENTER, botpad);
			}
			else {
				super.add(BorderLayout.CENTER, toppad);
			    super.add(BorderLayout.EAST, tmp);
			    tmp.add(BorderLayout.WEST, stuff);
			    tmp.add(BorderLayout.CENTER, botpad);
			}
		}
		else if (!pad_top_or_left && !pad_bottom_or_right)
		{ //no padding
			super.add(BorderLayout.CENTER, stuff);
		}
		else //one piece of padding
		{
			// With a single pad, the pad fills the centre and stuff is docked after it when the
			// padding comes first, or before it when the padding comes last.
			botpad = toppad;
			super.add(BorderLayout.CENTER, toppad);
			if (vert) {
				if (pad_top_or_left) {

					super.add(BorderLayout.SOUTH,stuff);

				}
				else if (pad_bottom_or_right) {
					super.add(BorderLayout.NORTH,stuff);
				}
			}
			else {

				if (pad_top_or_left) {
					super.add(BorderLayout.EAST,stuff);
				}
				else if (pad_bottom_or_right) {
					super.add(BorderLayout.WEST,stuff);
				}
			}
		}
		stuff.setLayout(grid);
		toppad.setOpaque(false);
	}

	public void setGridLayoutSpacing(int hgap, int vgap) {
		grid.setHgap(hgap);
		grid.setVgap(vgap);

		this.invalidate();
		this.doLayout();
		this.validate();
		this.repaint();

	}

	@Override
	public void setLayout(LayoutManager lm)
	{
		// ignore this
	}
	private void updateLayout()
	{
		// At least 1, so an empty panel still has a single row or column.
		int n = Math.max(1, stuff.getComponentCount());
		if (vert) {
			grid.setRows(n);
		} else {
			grid.setColumns(n);
		}
	}
	public ArrayList<Component> getComponentList()
	{
		Component[] comp = stuff.getComponents();
		return new ArrayList<Component>(Arrays.asList(comp));
	}

	public Component getComponentAt(int index) {
		return stuff.getComponent(index);
	}

	@Override
	public Component add(Component comp)
	{
		Component c = stuff.add(comp);
	        updateLayout();
		return c;
	}
	@Override
	public Component add(Component comp, int index)
	{
		Component c = stuff.add(comp,index);
	        updateLayout();
		return c;
	}
	/**
	 * The constraints are dropped, because every child goes into the inner grid.
	 */
	@Override
	public void add(Component comp, Object constraints)
	{
		stuff.add(comp);
	        updateLayout();
	}
	@Override
	public void add(Component comp, Object constraints, int index)
	{
		stuff.add(comp,index);
	        updateLayout();
	}
	@Override
	public Component add(String name, Component comp)
	{
		Component c = stuff.add(name, comp);
	        updateLayout();
		return c;
	}
	@Override
	public void remove(Component comp)
	{
		stuff.remove(comp);
	        updateLayout();
	}
	@Override
	public void remove(int index)
	{
		stuff.remove(index);
	        updateLayout();
	}
	@Override
	public void removeAll()
	{
		stuff.removeAll();
	        updateLayout();
	}
}
