/*
 * A combo box that applies JComboBoxFixer to itself and renders every item with one reusable
 * label. Items whose text is SEPARATOR become a horizontal rule, and other items can get icons by
 * index. Both constructors call initUI, so the renderer exists before setIconInterface stores into
 * it, and setIconInterface repaints so new icons show at once.
 */
package utils.swing.components;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;

import utils.swing.JComboBoxFixer;
import utils.swing.customlaf.SHBorderFactory;

/**
 * SHComboBox is extended from JComboBox to apply the combo box fixes and
 * to use a renderer that supports separators
 */
public class SHComboBox<T> extends JComboBox<T> {

    private ComboBoxRenderer<T> renderer;

    public SHComboBox() {
        super();
        initUI();
    }

    public SHComboBox(T[] items) {
        super(items);
        initUI();
    }

    /**
     * Gives the icon shown for each item.
     */
    public void setIconInterface(IconInterface iconInterface) {
        renderer.iconInterface = iconInterface;
        repaint();
    }

    private void initUI() {
        JComboBoxFixer.fix(this);
        renderer = new ComboBoxRenderer<>();
        this.setRenderer(renderer);
    }

    static class ComboBoxRenderer<T> extends JLabel implements ListCellRenderer<T> {

        private final JSeparator separator;
        private IconInterface iconInterface = null;

        /**
         * Use this to get separators!
         */
        public final static String SEPARATOR = "SEPARATOR";

        public ComboBoxRenderer() {
            super();
            this.setOpaque(true);
            this.setBorder(SHBorderFactory.createEmptyBorder(2, 4, 2, 4));
            separator = new JSeparator(JSeparator.HORIZONTAL);
            // Every separator item reuses this one rule, 10 pixels high and with no preferred
            // width, so the list's width decides its width.
            separator.setPreferredSize(new Dimension(0, 10));
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {

            // Null items render as empty text; items are matched by toString, so any object that
            // prints SEPARATOR becomes a rule.
            final String str = value == null ? "" : value.toString();
            if (SEPARATOR.equals(str)) {
                return separator;
            }

            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            setFont(list.getFont());
            setText(str);
            // The same label paints every row, so the icon is cleared first; otherwise one row's
            // icon would carry over to the next.
            setIcon(null);

            // The index is -1 when the closed combo paints its selected value, so icons appear
            // only in the open list.
            if (iconInterface != null && index >= 0) {
                Icon iconFor = iconInterface.getIconFor(index);
                if (iconFor != null) {
                    setIcon(iconFor);
                }
            }

            return this;
        }
    }

    /**
     * Maps an item's position in the list to its icon; returning null leaves that row without one.
     */
    public static interface IconInterface {

        public Icon getIconFor(int index);
    }
}
