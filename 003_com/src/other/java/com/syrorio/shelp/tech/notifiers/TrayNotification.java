/*
 * Shows customer join and leave counts in the system tray. enable builds the tray icon once, with
 * a sized logo and an exit menu. sendNotification refreshes the tooltip and icon, then pops a
 * balloon with localized counts. disable or the exit item removes the icon again. While
 * trayNotifier is null every send is ignored, so enable must run first, either directly or through
 * setSettings.
 */
package com.syrorio.shelp.tech.notifiers;

import com.syrorio.utils.Debugger;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.TreeSet;

import utils.ostools.OS;
import utils.swing.images.ImageLoader;
import utils.swing.systemtray.TrayNotifier;

public class TrayNotification extends AbstractNotification implements ActionListener {

  private Image blueLogo;
  private TrayNotifier trayNotifier;

  public TrayNotification(ResourceBundle lang) {
    super(lang);
  }

  @Override
  public void enable() {
    // Any setup failure, including an unsupported tray, is only logged; trayNotifier then stays
    // null and later sends do nothing.
    try {
      initTray();
    } catch (Exception ex) {
      Debugger.warning("Unable to use Tray Notification ", ex);
    }
  }

  @Override
  public void disable() {
    // Calling disable twice, or before enable, is harmless.
    if (trayNotifier == null) return;

    trayNotifier.removeTrayIcon();
    trayNotifier = null;
  }

  @Override
  public void sendNotification(int customerCount, TreeSet joined, TreeSet left) {

    if (trayNotifier == null) return;
    setTooltip(customerCount);

    StringBuffer message = new StringBuffer();
    // For example, three joined customers give "3 " followed by the TRAY_MESSAGE_MULTIPLE text,
    // while one uses the singular key.
    if (join && joined.size() > 0) {
      if (joined.size() == 1) {
        message.append("1 " + lang.getString("TRAY_MESSAGE_SINGLE"));
      } else {
        message.append(joined.size() + " " + lang.getString("TRAY_MESSAGE_MULTIPLE"));
      }
    }
    if (leave && left.size() > 0) {
      if (join) message.append("\n");
      if (left.size() == 1) {
        message.append("1 " + lang.getString("TRAY_MESSAGE_LEFT_SINGLE"));
      } else {
        message.append(left.size() + " " + lang.getString("TRAY_MESSAGE_LEFT_MULTIPLE"));
      }
    }

    // The blue logo is reset on every send, before the early return below.
    trayNotifier.setImage(blueLogo);

    // Skip the balloon when there is no message. The icon and tooltip above are still refreshed.
    if (message.length() == 0) return;

    trayNotifier.displayMessage(lang.getString("TRAY_TITLE"), message.toString());
  }

  /**
   * Callers check trayNotifier first. A count of 5 becomes "5 " plus TRAY_TOOLTIP_MANY.
   */
  private void setTooltip(int customerCount) {
    if (customerCount == 0) {
      trayNotifier.setToolTip(lang.getString("TRAY_TOOLTIP_EMPTY"));
    } else if (customerCount == 1) {
      trayNotifier.setToolTip(lang.getString("TRAY_TOOLTIP_ONE"));
    } else {
      trayNotifier.setToolTip(customerCount + " " + lang.getString("TRAY_TOOLTIP_MANY"));
    }
  }

  public static void main(String [] args) {
    ImageLoader.getAsImage("images/svg/logos/quanevik-black.svg,16");
  }

  private void initTray() throws TrayNotifier.TrayIconNotSupportedException {

    // This guard keeps repeated enable calls from creating a second tray icon.
    if (trayNotifier == null) {
      Dimension size = TrayNotifier.getTrayIconSize();
      // On macOS the black logo is two pixels below the tray height, so a 22-pixel tray gets a
      // 20-pixel image.
      if (OS.isMacOS()) {
        blueLogo = ImageLoader.getAsImage("images/svg/logos/quanevik-black.svg," + (size.height - 2));
      } else {
        blueLogo = ImageLoader.getAsImage("images/svg/logos/quanevik-blue.svg," + size.height);
      }

      trayNotifier = new TrayNotifier(blueLogo);
      trayNotifier.setImageAutoSize(true);

      PopupMenu menu = new PopupMenu();
      MenuItem exit = new MenuItem();
      exit.setLabel(lang.getString("EXIT"));
      // The menu and its exit item share this listener, so any action from either one removes the
      // icon.
      menu.addActionListener(this);
      exit.addActionListener(this);
      menu.add(exit);
      trayNotifier.setPopupMenu(menu);

      setTooltip(0);
    }
  }

  /**
   * Sends are ignored after this until enable runs again.
   */
  public void actionPerformed(ActionEvent e) {
    trayNotifier.removeTrayIcon();
    trayNotifier = null;
  }

  public void setSettings(boolean enable, boolean join, boolean leave) {
    if (enable) {
      enable();
    } else {
      disable();
    }

    // The flags are stored after enabling or disabling and take effect on the next send.
    this.join = join;
    this.leave = leave;
  }
}
