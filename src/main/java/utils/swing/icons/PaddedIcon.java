/*
 * Wraps an icon with padding: the reported size includes the padding, and painting shifts the
 * wrapped icon by the left and top insets.
 */
package utils.swing.icons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;

/**
 * An icon wrapper that adds padding around another icon.
 */
public class PaddedIcon implements Icon {

  private final Icon icon;
  private final Insets padding;

  public PaddedIcon(Icon icon, int desiredWidth, int desiredHeight) {
    this.icon = icon;
    // Halving drops an odd pixel, so a 16-pixel icon padded to 21 gets 2 on each side and reports
    // 20. A desired size below the icon's gives negative padding.
    int verticalPadding = desiredHeight - icon.getIconHeight();
    int horizontalPadding = desiredWidth - icon.getIconWidth();
    padding = new Insets(verticalPadding / 2, horizontalPadding / 2, verticalPadding / 2, horizontalPadding / 2);
  }

  public PaddedIcon(Icon icon, Insets padding) {
    this.icon = icon;
    this.padding = padding;
  }

  @Override
  public int getIconWidth() {
    return icon.getIconWidth() + padding.left + padding.right;
  }

  @Override
  public int getIconHeight() {
    return icon.getIconHeight() + padding.top + padding.bottom;
  }

  @Override
  public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
    icon.paintIcon(c, g, x + padding.left, y + padding.top);
  }
}
