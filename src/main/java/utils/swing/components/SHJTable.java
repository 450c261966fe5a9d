package utils.swing.components;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import utils.swing.customlaf.SHStyle;

/**
 * JTable in the program's style: standard row height, no grid, the selection colour, and filling
 * the height of its viewport.
 */
public class SHJTable extends JTable {

    public SHJTable() {
        super();
        init();
    }

    public SHJTable(TableModel model) {
        super(model);
        init();
    }

    public SHJTable(int rows, int columns) {
        super(rows, columns);
        init();
    }

    private void init() {
        setRowHeight(SHStyle.ROW_HEIGHT);
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));
        setFillsViewportHeight(true);
        setSelectionBackground(SHStyle.SELECTION_BACKGROUND);
        setSelectionForeground(Color.white);
    }

    /**
     * Edits cells of the class in a text field framed in the selection colour.
     */
    public void setDefaultEditorBorder(Class<?> columnClass) {
        JTextField field = new JTextField();
        field.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(SHStyle.SELECTION_BACKGROUND),
                BorderFactory.createEmptyBorder(0, 6, 0, 0)));
        setDefaultEditor(columnClass, new DefaultCellEditor(field));
    }
}
