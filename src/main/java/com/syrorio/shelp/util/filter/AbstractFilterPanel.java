/*
 * Lays out a one-row filter bar on a GridBagLayout. From column 0 to 3 it holds a left strip of
 * buttons, a wide center area, a search text field and a right strip. The text field reports
 * filter changes back to this panel as its listener, but this class implements none of the
 * listener's methods itself. The constructor builds the layout, then calls addButtons, the hook
 * subclasses override to fill the strips through the add methods. The filter model and the
 * filtered component are kept in fields for subclasses.
 */
package com.syrorio.shelp.util.filter;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.swing.ShSearchTextField;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import utils.swing.SwingUtil;
import utils.swing.components.messagefields.MessageFieldHandler;

public abstract class AbstractFilterPanel extends JPanel implements MessageFieldHandler.FilterListener {

    ShSearchTextField messageTextField;
    JPanel left;
    JPanel right;
    JPanel center;
    FilterInterface model;
    JComponent component;

    public AbstractFilterPanel(JComponent component, FilterInterface model) {
        this.model = model;
        this.component = component;

        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);

        messageTextField = new ShSearchTextField(Language.get("FILTER") + "...");
        messageTextField.setFilterListener(this);
        SwingUtil.setWidth(messageTextField, 200);
        add(messageTextField);

        right = new JPanel(new FlowLayout(FlowLayout.LEFT));
        add(right);
        left = new JPanel(new FlowLayout(FlowLayout.LEFT));
        add(left);
        center = new JPanel();
        center.setLayout(new FlowLayout(FlowLayout.LEFT));
        add(center);

        // X is the running grid column, and each post-increment gives the next component the next
        // column. So left is 0, center 1, the text field 2 and right 3, whatever order they were
        // added in.
        int X = 0;

        // Horizontal weights 5, 100, 100 and 0 share the spare width: with 205 extra pixels, left
        // gets 5, center and the text field 100 each, and right none. Fill NONE keeps each at its
        // preferred size, anchored to the given side of its cell.
        gbl.setConstraints(left, new GridBagConstraints(X++, 0, 1, 1, 5, 1,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 10), 0, 0));
        gbl.setConstraints(center, new GridBagConstraints(X++, 0, 1, 1, 100, 1,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        gbl.setConstraints(messageTextField, new GridBagConstraints(X++, 0, 1, 1, 100, 1,
                GridBagConstraints.EAST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        gbl.setConstraints(right, new GridBagConstraints(X++, 0, 1, 1, 0, 1,
                GridBagConstraints.EAST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // Runs last so subclass buttons land in panels that already exist. An override runs before
        // the subclass's own field initializers, so it must not rely on them.
        addButtons();
    }

    protected void addButtons() {
        // For subclasses...
    }

    public void addSeperatorToLeft() {
        left.add(new JToolBar.Separator());
    }

    public void addButtonToLeft(final AbstractButton button) {
        addButtonToLeft(button, false);
    }

    /**
     * A separator goes before the button only when the strip already holds something and
     * skipSeparator is false, so the first button goes in bare and the second gets a separator in
     * front. A separator from addSeperatorToLeft also counts, so a button added right after one
     * gets a second separator.
     */
    public void addButtonToLeft(final AbstractButton button, boolean skipSeparator) {
        if (left.getComponentCount() > 0 && !skipSeparator) {
            left.add(new JToolBar.Separator());
        }
        left.add(button);
    }

    public void addCentralComponent(JComponent button) {

        center.add(button);
    }

    private void addButtonToRight(final AbstractButton button) {
        if (right.getComponentCount() > 0) {
            right.add(new JToolBar.Separator());
        }

        right.add(button);
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        // Disabled also means read-only for the text field; left and right only get the flag as
        // containers.
        messageTextField.setEnabled(b);
        messageTextField.setEditable(b);
        left.setEnabled(b);
        right.setEnabled(b);
    }

}
