package utils.swing.components.checklist;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders list items as check boxes, ticked when isObjectSelected says so; the list's own
 * selection only colours the row.
 */
public abstract class CheckListRenderer extends JCheckBox implements ListCellRenderer<Object> {

    public abstract boolean isObjectSelected(Object object);

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        setText(value == null ? "" : value.toString());
        setSelected(value != null && isObjectSelected(value));
        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        setEnabled(list.isEnabled());
        setFont(list.getFont());
        return this;
    }
}
