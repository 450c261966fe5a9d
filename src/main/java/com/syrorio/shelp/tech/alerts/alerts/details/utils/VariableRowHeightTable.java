package com.syrorio.shelp.tech.alerts.alerts.details.utils;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * A table whose rows are as tall as their tallest cell. A cell renderer component that implements
 * RowHeightCellRenderer gives its own height; others give their preferred height.
 */
public class VariableRowHeightTable extends JTable
{
    public interface RowHeightCellRenderer
    {
        public int getPreferredHeight();
    }

    public VariableRowHeightTable(TableModel model)
    {
        super(model);
    }

    /**
     * Row heights are set at each layout, since the cell widths they depend on are known then.
     */
    @Override
    public void doLayout()
    {
        super.doLayout();
        for (int row = 0; row < getRowCount(); row++)
        {
            int height = 1;
            for (int column = 0; column < getColumnCount(); column++)
            {
                Component c = prepareRenderer(getCellRenderer(row, column), row, column);
                int cellHeight = c instanceof RowHeightCellRenderer ? ((RowHeightCellRenderer) c).getPreferredHeight() : c.getPreferredSize().height;
                height = Math.max(height, cellHeight);
            }
            if (getRowHeight(row) != height)
                setRowHeight(row, height);
        }
    }
}
