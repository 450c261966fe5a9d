package com.syrorio.shelp.tech.fspace;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JPanel;

import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * Flat painted button; listeners get an ActionEvent with id 0 and an empty command.
 */
public class RowButton extends JPanel {

  Color normal;
  Color pressed;
  Icon icon;
  boolean dark = false;
  ArrayList<ActionListener> actions = new ArrayList<>();

  public void addActionListener(ActionListener action) {
    actions.add(action);
  }

  public RowButton(Icon icon) {
    this(SHStyle.PANEL_BACKGROUND_BLUE, SHStyle.JPANEL_BACKGROUND_COLOR_BLUE_DARKER, icon);
  }

  public RowButton(Color normal, Color pressed, Icon icon) {
    this.normal = normal;
    this.pressed = pressed;
    this.icon = icon;
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        dark = true;
        repaint();
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        // Listeners fire on every release that follows a press on this panel, even if the pointer
        // has left it.
        dark = false;
        repaint();
        for (ActionListener action : actions) {
          action.actionPerformed(new ActionEvent(RowButton.this, 0, ""));
        }
      }

      @Override
      public void mouseExited(MouseEvent e) {
        dark = false;
        repaint();
      }

    });
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension d = new Dimension(icon.getIconWidth() * 2, icon.getIconHeight() + QuaneVikLookAndFeel.scale(2));
    return d;
  }

  @Override
  public void paint(Graphics g) {
    // Clears with the parent's colour first so the corners outside the rounded rectangle match it.
    g.setColor(getParent().getBackground());
    g.fillRect(0, 0, getWidth(), getHeight());
    if (dark) {
      g.setColor(pressed);
    } else {
      g.setColor(normal);
    }
    g.fillRoundRect(0, 0, getWidth(), getHeight(), QuaneVikLookAndFeel.scale(4), QuaneVikLookAndFeel.scale(4));
    // An x of half the icon width centres it in the double-width preferred size, e.g. a 16 px icon
    // in 32 px starts at 8.
    icon.paintIcon(this, g, icon.getIconWidth() / 2, QuaneVikLookAndFeel.scale(1));
  }

}
