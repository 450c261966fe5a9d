/*
 * Shows text in a non-editable text pane that takes the label font and colours and wraps the text.
 * It reports a preferred width of at most one pixel, so the layout, not the text, sets its width.
 * Unless it is built with copying allowed it stays disabled, and the disabled text colour tracks
 * the foreground so both states look alike.
 */
package utils.swing.components;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import utils.swing.components.debug.SHDebugTextPane;
import utils.swing.customlaf.SHBorderFactory;

/**
 * A read-only text pane styled like a label whose text wraps to the available width
 */
public class JWrapTextPaneLabel extends SHDebugTextPane {

    public JWrapTextPaneLabel(String txt) {
        this(false);
        setText(txt);
    }

    public JWrapTextPaneLabel() {
        this(false);
    }

    public JWrapTextPaneLabel(boolean allowTextCopy) {
        super();
        DefaultCaret caret = (DefaultCaret) getCaret();
        // The caret never follows document changes, so setting new text does not scroll the pane
        // to the caret.
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        setOpaque(false);
        setBorder(SHBorderFactory.createEmptyBorder());
        setFont(UIManager.getFont("Label.font"));
        setDisabledTextColor(UIManager.getColor("Label.foreground"));
        setBackground(this.getBackground());
        setEditable(false);
        setEnabled(allowTextCopy);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension supPS = super.getPreferredSize();
        // The width becomes min(1, width), so text 300 pixels wide reports 1 and the container
        // decides the width; the height is kept from the super value.
        return new Dimension((int) Math.min(1, supPS.getWidth()), (int) supPS.getHeight());
    }

    @Override
    public void setForeground(Color c) {
        super.setForeground(c);
        setDisabledTextColor(c);
    }

    public void setUseLargerLineSpacing() {
        MutableAttributeSet attrs = new SimpleAttributeSet(getParagraphAttributes());
        // Adds 0.4 of the line height between lines; the attributes start as a copy of the current
        // paragraph attributes, so their other settings survive the replacement.
        StyleConstants.setLineSpacing(attrs, 0.4f);
        setParagraphAttributes(attrs, true);
    }
}
