/*
 * A label showing a circular progress icon and passing on/off switching to it; getInfinite casts
 * that same icon, so it throws ClassCastException for any other kind.
 */
package utils.swing.icons;

import javax.swing.JLabel;

public class CircularProgressLabel extends JLabel {

  final CircularProgressIcon icon;

  public CircularProgressLabel(CircularProgressIcon icon) {
    super(icon);
    this.icon = icon;
  }

  public CircularProgressIcon getCircular() {
    return icon;
  }

  public InfiniteCircularProgressIcon getInfinite() {
    return (InfiniteCircularProgressIcon)icon;
  }

  public void switchOff() {
    icon.switchOff();
  }

  public void switchOn() {
    icon.switchOn();
  }

}
