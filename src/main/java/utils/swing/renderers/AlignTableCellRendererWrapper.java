/*
 * Lets another renderer draw each cell, then overrides the horizontal alignment of the JLabel it
 * returns, using either one alignment for every column or a per-column array.
 */
package utils.swing.renderers;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Simple convenience wrapper for making sure table columns are aligned in a certain way
 * 
 *
 */
public class AlignTableCellRendererWrapper implements TableCellRenderer
{
	private final TableCellRenderer renderer;
	private int globalAlign = -1;
	private int[] alignments;
	
	public AlignTableCellRendererWrapper(TableCellRenderer defaultRenderer, int globalAlign)
	{
		renderer = defaultRenderer;
		
		this.globalAlign = globalAlign;
	}
	
	public AlignTableCellRendererWrapper(TableCellRenderer defaultRenderer, int[] alignments)
	{
		renderer = defaultRenderer;
		
		this.alignments = alignments;
	}
	
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// The delegate must return a JLabel, as DefaultTableCellRenderer does, or the cast throws
		// ClassCastException.
		JLabel c = (JLabel) renderer.getTableCellRendererComponent(table,value, isSelected, hasFocus, row, column);
		
		// -1 means no global alignment, and a global value takes precedence over the array;
		// columns past the array's end keep the delegate's alignment.
		if (globalAlign!=-1)
			c.setHorizontalAlignment(globalAlign);
		
		else if (alignments!=null)
		{
			if (alignments.length>column)
				c.setHorizontalAlignment(alignments[column]);
		}
		
		return c;
	}
}
