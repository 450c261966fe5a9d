/*
 * A panel framed by a rounded border, in the plain or inverted style, with an optional title above
 * the top edge. Child panels and check boxes added through add(Component) take that style's fill
 * colour so they blend with the frame, and disabling the panel greys the title.
 */
package utils.swing.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;

public class RoundBorderPanel extends JPanel {

    private final boolean inverted;
    private Border border;
    private TitledBorder titleBorder = null;

    public RoundBorderPanel() {
        this(null);
    }

    public RoundBorderPanel(String text) {
        this(text, false);
    }

    public RoundBorderPanel(String text, boolean inverted) {
        super();
        this.inverted = inverted;
        setBorderText(text, inverted);
    }

    @Override
    public Component add(Component c) {
        Component ret = super.add(c);
        // Only JPanel and JCheckBox children are recoloured, using the inverted flag fixed at
        // construction.
        if (c instanceof JPanel || c instanceof JCheckBox) {
            c.setBackground(!inverted ? SHStyle.ROUNDRECTBORDER.getFillColor() : SHStyle.ROUNDRECTBORDER_INV.getFillColor());
        }
        return ret;
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        if (titleBorder != null) {
            // titleBorder is only set when a title was given, so untitled panels change nothing
            // here.
            titleBorder.setTitleColor(b ? (Color) UIManager.get("Label.foreground") : Color.GRAY);
        }
    }

    public void setBorderText(String text, boolean inverted) {
        Border roundBorder = !inverted ? SHStyle.ROUNDRECTBORDER : SHStyle.ROUNDRECTBORDER_INV;
        if (text != null) {
            titleBorder = SHBorderFactory.createTitledBorder(roundBorder, text);
            titleBorder.setTitlePosition(TitledBorder.ABOVE_TOP);
            border = titleBorder;
            border = SHBorderFactory.createCompoundBorder(SHBorderFactory.createEmptyBorder(10, 3, 3, 3), border);
        } else {
            border = roundBorder;
            border = SHBorderFactory.createCompoundBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5), border);
        }
        // Padding nests as outer gap, rounded border, then an inner 7-pixel gap. With a title the
        // content sits 10+7=17 pixels plus the border's own inset below the top and 3+7=10 from
        // the other edges; without a title it is 5+7=12 on every side.
        border = SHBorderFactory.createCompoundBorder(border, SHBorderFactory.createEmptyBorder(7, 7, 7, 7));
        setBorder(border);
    }

}
