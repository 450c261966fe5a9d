/*
 * Shows a system tray icon whose tooltip reports a waiting-customer count and whose balloon says
 * how many customers joined or left, as allowed by the inherited join and leave flags. setSettings
 * or enable builds the notifier through initTray, and disable or the exit menu item tears it down.
 * A null trayNotifier is the off state, in which sendNotification does nothing. Pressing the icon
 * builds a fresh popup menu, filled first by the optional listener, and shows it from a hidden
 * zero-size frame at the screen origin. The logo is chosen at setup, replaced by a UI thread pool
 * task, and pushed to the icon on each notification.
 */
package com.syrorio.shelp.tech.notifiers;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.utils.Debugger;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.TreeSet;

import utils.ostools.OS;
import utils.swing.SwingThreadPools;
import utils.swing.images.ImageLoader;
import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.systemtray.TrayNotifier;

public class TrayNotification extends AbstractNotification implements ActionListener
{
	private Image blueLogo;
	private TrayNotificationListener trayListener;
	/**
	 * Null means notifications are off; set by initTray, cleared by disable and by an accepted
	 * exit.
	 */
	private TrayNotifier trayNotifier;

	public TrayNotification(TrayNotificationListener trayListener)
	{
		this.trayListener = trayListener;
	}

	/**
	 * Sits at screen position 0,0, so the screen coordinates of a mouse press can be passed to
	 * PopupMenu.show as frame coordinates unchanged.
	 */
	private final Frame frame = new Frame();
	private PopupMenu popupMenu;

	public TrayNotification()
	{
		initFrame();
	}

	private void initFrame()
	{
		// Invisible, undecorated host frame for the popup menu
		if (!frame.isVisible())
		{
			frame.setUndecorated(true);
			frame.setBounds(0, 0, 0, 0);
			frame.setVisible(true);
		}
	}

	/**
	 * Called to enable notifications (tray icon)<br>
	 */
	public void enable()
	{
		// Any failure, including an unsupported tray, is only logged; trayNotifier then stays null
		// and later notifications are dropped.
		try
		{
			initTray();
		}
		catch (Exception ex)
		{
			Debugger.warning("Unable to use Tray Notification ", ex);
		}
	}

	/**
	 * Called to disable notifications (tray icon)<br>
	 */
	public void disable()
	{
		if (trayNotifier != null)
		{
			trayNotifier.removeTrayIcon();
			trayNotifier = null;
		}
	}

	/**
	 * joined and left are read only for the kinds enabled by join and leave, and only their sizes
	 * are used. Example: with both flags on, three joined and one left gives "3 " plus the plural
	 * joined text, a line break, then "1 " plus the singular left text.
	 */
	public void sendNotification(int customerCount, TreeSet<String> joined, TreeSet<String> left)
	{
		if (trayNotifier == null)
		{
			return;
		}

		setTooltip(customerCount);

		StringBuilder message = new StringBuilder();
		if (join && joined.size() > 0)
		{
			if (joined.size() == 1)
			{
				message.append("1 ").append(Language.get("TRAY_MESSAGE_SINGLE"));
			}
			else
			{
				message.append(joined.size()).append(" ").append(Language.get("TRAY_MESSAGE_MULTIPLE"));
			}
		}

		if (leave && left.size() > 0)
		{
			if (join)
			{
				message.append("\n");
			}

			if (left.size() == 1)
			{
				message.append("1 ").append(Language.get("TRAY_MESSAGE_LEFT_SINGLE"));
			}
			else
			{
				message.append(left.size()).append(" ").append(Language.get("TRAY_MESSAGE_LEFT_MULTIPLE"));
			}
		}

		// The logo is re-applied before the early return below, so a newly picked logo reaches
		// the icon even when no balloon is shown.
		trayNotifier.setImage(blueLogo);

		/* no message of either type */
		if (message.length() == 0)
		{
			return;
		}

		trayNotifier.displayMessage(Language.get("TRAY_TITLE"), message.toString());

	}

	/**
	 * @param customerCount number of customers waiting
	 */
	private void setTooltip(int customerCount)
	{
		// Example: 0 and 1 use their own fixed texts, 5 gives "5 " followed by the many text;
		// negative counts also take the last branch.
		if (customerCount == 0)
		{
			trayNotifier.setToolTip(Language.get("TRAY_TOOLTIP_EMPTY"));
		}
		else if (customerCount == 1)
		{
			trayNotifier.setToolTip(Language.get("TRAY_TOOLTIP_ONE"));
		}
		else
		{
			trayNotifier.setToolTip(customerCount + " " + Language.get("TRAY_TOOLTIP_MANY"));
		}
	}

	/**
	 * @throws TrayNotifier.TrayIconNotSupportedException
	 */
	private void initTray() throws TrayNotifier.TrayIconNotSupportedException
	{
		if (trayNotifier == null)
		{
			Dimension size = TrayNotifier.getTrayIconSize();
			if (size == null)
			{
				// No tray icons supported
				return;
			}
			if (OS.isMacOS())
			{
				// On macOS the logo is two pixels shorter than the tray slot, e.g. 20 pixels for a
				// 22-pixel slot.
				blueLogo = ImageLoader.getAsImage(new ImageSpec(TechnicianIcons.SH_LOGO_BLACK_INTERNAL, size.height - 2));
			}
			else
			{
				blueLogo = ImageLoader.getAsImage(new ImageSpec(ClientBaseIcons.SH_LOGO_INTERNAL, size.height));
			}

			trayNotifier = new TrayNotifier(blueLogo);
			trayNotifier.setImageAutoSize(true);
			trayNotifier.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					showPopupMenu(e.getLocationOnScreen());
				}
			});
			setTooltip(0);
		}

		// Runs on every initTray call and replaces blueLogo: the white logo only under macOS dark
		// mode, the black one otherwise, both at slot height minus two; the icon shows it from the
		// next sendNotification.
		SwingThreadPools.UI_THREAD_POOL.runImmediately(() ->
		{
			Dimension size = TrayNotifier.getTrayIconSize();
			if (size == null)
			{
				// No tray icons supported
				return;
			}
			if (OS.isMacOS() && OS.isDarkMode())
			{
				blueLogo = ImageLoader.getAsImage(new ImageSpec(TechnicianIcons.SH_LOGO_WHITE_INTERNAL, size.height - 2));
			}
			else
			{
				blueLogo = ImageLoader.getAsImage(new ImageSpec(TechnicianIcons.SH_LOGO_BLACK_INTERNAL, size.height - 2));
			}
		});
	}

	private void showPopupMenu(Point locationOnScreen)
	{
		// Listener entries go in first, so they appear above the exit entries.
		PopupMenu menu = new PopupMenu();

		if (trayListener != null)
		{
			trayListener.populateMenu(menu);
		}

		MenuItem exit = new MenuItem(Language.get("EXIT"));
		exit.addActionListener(this);

		menu.add(exit);

		exit = new MenuItem(Language.get("EXIT2"));
		exit.addActionListener((e) -> System.out.println("HERE"));

		menu.add(exit);

		// Makes sure the host frame is showing before the menu is attached and shown on it.
		initFrame();
		// The previous menu is detached before a new one is added, so each press builds a fresh
		// menu and the frame keeps at most one.
		if (popupMenu != null)
		{
			frame.remove(popupMenu);
		}
		popupMenu = menu;
		frame.add(menu);

		menu.show(frame, locationOnScreen.x, locationOnScreen.y);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		System.out.println("[TrayNotification] Exit requested");
		// The icon is removed only when the listener, if any, agrees to exit.
		if (trayListener == null || trayListener.trayExitRequested())
		{
			trayNotifier.removeTrayIcon();
			trayNotifier = null;
		}
	}

	/**
	 * The notifier is switched before the flags, which take effect from the next sendNotification;
	 * enabling while already on only reschedules the logo choice.
	 */
	public void setSettings(boolean enable, boolean join, boolean leave)
	{
		if (enable)
		{
			enable();
		}
		else
		{
			disable();
		}
		this.join = join;
		this.leave = leave;
	}

	/**
	 * trayExitRequested returns true to let the exit entry remove the icon; populateMenu adds
	 * entries placed above the exit items.
	 */
	public interface TrayNotificationListener
	{
		boolean trayExitRequested();

		void populateMenu(PopupMenu menu);
	}
}
