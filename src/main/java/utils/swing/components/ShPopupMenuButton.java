/*
 * A menu button made of a main button and, unless single-button mode is asked for, a narrow arrow
 * button grouped with it as one segmented control. Subclasses supply the menu through
 * getPopupMenu, which is called again each time the menu opens. In split mode a press on the arrow
 * opens the menu and the main button fires only the caller's listeners; in single mode a click on
 * the main button opens the menu as well. Enabled state and text colour reach both buttons.
 */
package utils.swing.components;

import utils.swing.customlaf.SHStyle;
import javax.swing.UIManager;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHLAFIcons;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public abstract class ShPopupMenuButton extends GbPanel implements MouseListener {

    @Override
    public void setFont(Font f) {
        // button1 is null until the constructor body runs, so a setFont call made earlier, during
        // superclass construction, is skipped; the panel's own font and the arrow's font are never
        // changed here.
        if (button1 != null) {
            button1.setFont(f);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        button1.setEnabled(enabled);
        if (button2 != null) {
            button2.setEnabled(enabled);
        }
    }
    private JButton button2;
    private AbstractButton button1;

    public abstract JPopupMenu getPopupMenu();

    /**
     * A main button with the menu arrow beside it.
     */
    public ShPopupMenuButton(String text, Icon icon) {
        this(text, icon, false);
    }

    public void addActionListener(ActionListener listener) {
        button1.addActionListener(listener);
    }

    /**
     * The main button, the source of its action events.
     */
    public AbstractButton getSourceButton() {
        return button1;
    }

    public void setText(String text) {
        button1.setText(text);
    }

    public void setHorizontalAlignment(int alignment) {
        button1.setHorizontalAlignment(alignment);
    }

    public int getDropDownButtonWidth() {
        return button2 == null ? 0 : button2.getPreferredSize().width;
    }

    /**
     * Light text on the dark colouring, the look and feel's text otherwise.
     */
    public void setColorType(SHStyle.ColorType colorType) {
        // DARK gives white text, and any other type gets the look and feel's button foreground.
        Color fg = colorType == SHStyle.ColorType.DARK ? Color.white : UIManager.getColor("Button.foreground");
        button1.setForeground(fg);
        if (button2 != null) button2.setForeground(fg);
    }

    public ShPopupMenuButton(String text, Icon icon, boolean singleButton) {
        this(text, icon, singleButton, false);
    }

    protected ShPopupMenuButton(String text, Icon icon, boolean singleButton, boolean isToggle) {
        setOpaque(false);
        if (isToggle) {
            // A toggle keeps its default UI, while a plain button gets SHButtonUI.
            button1 = new JToggleButton(text, icon);
        } else {
            button1 = new JButton(text, icon);
            button1.setUI(new SHButtonUI());
        }
        if (!singleButton) {
            button2 = new JButton(ImageLoader.getImageIcon(SHLAFIcons.MENU_BUTTON)) {

                @Override
                public Dimension getPreferredSize() {
                    // Preferred and minimum size are the same; getMinimumSize reads the super
                    // preferred size, so the two overrides do not call each other endlessly. The
                    // height follows the icon, and the width is the scaled 20 that
                    // getDropDownButtonWidth reports.
                    return getMinimumSize();
                }

                @Override
                public Dimension getMinimumSize() {
                    Dimension d = super.getPreferredSize();
                    d.width = QuaneVikLookAndFeel.scale(20);
                    return d;
                }
            };
            button2.setUI(new SHButtonUI());
            button2.setHorizontalAlignment(JButton.CENTER);
        }
        // The main button has all the horizontal weight and fills both ways; the arrow has none
        // and fills only vertically, keeping its fixed width at the row's height.
        add(button1, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        if (!singleButton) {
            add(button2, 1, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL);
            button2.addMouseListener(ShPopupMenuButton.this);
            // Finally create a group so they appear as a single object
            SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[]{button1, button2});
        } else {
            // Field initializers run before the constructor body, so menuActionListener is already
            // set here even though it is declared below.
            button1.addActionListener(menuActionListener);
        }
    }

    private ActionListener menuActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // this logic puts the popup menu just under the left hand button even if it's been auto-layed out
            Rectangle bounds = button1.getBounds();
            // Coordinates are relative to button1: with the button at y 0 and 24 pixels high, the
            // menu opens at y 24, flush with its bottom edge, one pixel left of it.
            getPopupMenu().show(button1, -1, bounds.y + bounds.height);
        }
    };

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // A press on a disabled component opens no menu.
        if (!e.getComponent().isEnabled()) {
            return;
        }
        Rectangle bounds = e.getComponent().getBounds();
        // getPopupMenu() is called on every press while enabled, and the menu is placed below
        // the pressed component.
        getPopupMenu().show(e.getComponent(), -1, bounds.y + bounds.height);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }
}
