/*
 * Shows a system tray icon whose image reflects whether customers are present, and pops up a
 * message when customers join or leave. setSettings turns the icon on or off and stores the join
 * and leave flags that sendNotification consults. enable creates the icon lazily, and either
 * disable or the Exit menu entry removes it, after which sendNotification does nothing until the
 * icon is enabled again.
 */
package com.syrorio.shelp.tech.notifiers;

import com.syrorio.utils.Debugger;
import com.syrorio.utils.TrayNotifier;

import java.awt.Dimension;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.TreeSet;

import utils.swing.images.ImageLoader;

public class TrayNotification extends AbstractNotification implements ActionListener {

  /**
   * Image paths used while customers are present (red) or absent (blue); initTray fills them in.
   */
  private String red;
  private String blue;
  {
    blue = null;
    red = null;
  }
  /**
   * Null while no icon is shown.
   */
  private TrayNotifier trayNotifier;

  public TrayNotification(ResourceBundle lang) {
    super(lang);
  }

  public void enable() {
    // Failures such as missing tray support are logged as a warning instead of thrown, which
    // leaves the tray off.
    try {
      initTray();
    }
    catch (Exception ex) {
      Debugger.warning("Unable to use Tray Notification ", ex);
    }
  }

  public void disable() {
    if (trayNotifier!=null) {
      trayNotifier.removeTrayIcon();
      trayNotifier = null;
    }
  }

  public void sendNotification(int customerCount, TreeSet joined, TreeSet left) {
    if (trayNotifier == null) {
      return;
    }

    setTooltip(customerCount);

    StringBuffer message = new StringBuffer();
    // A join or leave line is added only when its flag is on and its set is non-empty; for
    // example, 1 joined and 3 left with both flags on give the single-join text, a new line, then
    // "3" with the multiple-left text.
    if (join && joined.size() > 0) {
      if (joined.size() == 1) {
        message.append("1 " + lang.getString("TRAY_MESSAGE_SINGLE"));
      } else {
        message.append(joined.size() + " " + lang.getString("TRAY_MESSAGE_MULTIPLE"));
      }
    }
    if (leave && left.size() > 0) {
      if (join) {
        message.append("\n");
      }
      if (left.size() == 1) {
        message.append("1 " + lang.getString("TRAY_MESSAGE_LEFT_SINGLE"));
      } else {
        message.append(left.size() + " " + lang.getString("TRAY_MESSAGE_LEFT_MULTIPLE"));
      }
    }

    // The icon image is updated on every call, even when no message pops up.
    if (customerCount == 0) {
      trayNotifier.setImage(ImageLoader.getAsImage(blue));
    }
    else {
      trayNotifier.setImage(ImageLoader.getAsImage(red));
    }

    // No message of either type, no popup.
    if (message.length() == 0) {
      return;
    }

    trayNotifier.displayMessage(lang.getString("TRAY_TITLE"), message.toString());
  }

  private void setTooltip(int customerCount) {
    if (customerCount == 0) {
      trayNotifier.setToolTip(lang.getString("TRAY_TOOLTIP_EMPTY"));
    } else if (customerCount == 1) {
      trayNotifier.setToolTip(lang.getString("TRAY_TOOLTIP_ONE"));
    } else {
      trayNotifier.setToolTip(customerCount + " " + lang.getString("TRAY_TOOLTIP_MANY"));
    }
  }

  private void initTray() throws TrayNotifier.TrayIconNotSupportedException {

    if (trayNotifier == null) {
      Dimension size= null;

      // pick the icon set that matches the system tray icon size
      size=TrayNotifier.getTrayIconSize();
      // A tray slot of 18 pixels or less uses the 16-pixel images, and anything larger uses the
      // 36-pixel ones.
      if (size.width <= 18) {
        blue = "images/logos/logo/systemtray/SH_Tray_16_Blue.png";
        red = "images/logos/logo/systemtray/SH_Tray_16_Red.png";
      }
      else {
        blue = "images/logos/logo/systemtray/SH_Tray_36_Blue.png";
        red = "images/logos/logo/systemtray/SH_Tray_36_Red.png";
      }

      trayNotifier = new TrayNotifier(ImageLoader.getAsImage(blue));
      trayNotifier.setImageAutoSize(true);

      PopupMenu menu = new PopupMenu();
      MenuItem exit = new MenuItem();
      exit.setLabel(lang.getString("EXIT"));
      // The menu and its Exit item both report to actionPerformed, which removes the icon.
      menu.addActionListener(this);
      exit.addActionListener(this);
      menu.add(exit);
      trayNotifier.setPopupMenu(menu);

      setTooltip(0);

    }
  }

  /**
   * The stored join and leave flags are kept; a later setSettings call with enable true creates
   * the icon again.
   */
  public void actionPerformed(ActionEvent e) {
    trayNotifier.removeTrayIcon();
    trayNotifier = null;
  }

  /**
   * Enabling while the icon already exists keeps it, because initTray builds an icon only when
   * none is present.
   */
  public void setSettings(boolean enable, boolean join, boolean leave) {
    if (enable) {
      enable();
    }
    else {
      disable();
    }
    this.join = join;
    this.leave = leave;
  }
}
