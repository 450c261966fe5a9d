/*
 * Builds and shows, from its own constructor, a borderless always-on-top window with an image, a
 * title, a wrapped message and one dismiss button. The image is either the caller's, scaled to fit
 * a box, or a cached splash of that box's size. The window is packed, placed near the screen's
 * right edge (bottom on Windows, top elsewhere) and made visible. The caller's ActionListener is
 * attached to the dismiss button and decides what happens next; the constructor adds no other way
 * to close the window.
 */
package com.syrorio.shelp.util.notifications;

import com.syrorio.sdesktop.common.CachedSplashLoader;
import com.syrorio.shelp.common.Language;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import utils.ostools.OS;
import utils.swing.JTextLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageHelper;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.GbPanel;

public class StandaloneNotification extends JFrame {
	/**
	 * Unscaled width of the image box and of the message wrap width; it is scaled at each use.
	 */
	private static final int WIDTH = 440;

	/**
	 * Always this instance, assigned at the start of the constructor.
	 */
	private JFrame frame;
	private JButton dismiss;
	/**
	 * Gap, scaled for the display, between the window and the screen edges it is placed against.
	 */
	private static final int spacer = QuaneVikLookAndFeel.scale(10);

	public StandaloneNotification(Image icon, String title, String message, ActionListener listener) {
		try {
			// The result is discarded, and any Throwable is printed and ignored, so construction
			// continues if this call fails.
			QuaneVikFrame.getTestFrame();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		frame = this;

		// title and message must be non-null, or trim throws a NullPointerException.
		title = title.trim();
		message = message.trim();

		// Both branches target the same box: the scaled WIDTH by a scaled 96.
		if (icon == null) {
			icon = CachedSplashLoader.getSplashFromCache(QuaneVikLookAndFeel.scale(WIDTH), QuaneVikLookAndFeel.scale(96));
		}
		else {
			icon = ImageHelper.scaleDownToFitInside(ImageHelper.toBufferedImageARGB(icon), QuaneVikLookAndFeel.scale(WIDTH), QuaneVikLookAndFeel.scale(96));
		}
		
		// nomargin holds upper (image above title) at the top and bp (message above the dismiss
		// bar) in the centre.
		BorderPanel nomargin = new BorderPanel(new ScaledInsets(0, 0, 0, 0));
		BorderPanel upper = new BorderPanel(new ScaledInsets(0, 0, 0, 0));
		nomargin.addNorth(upper);

		JLabel titleLabel = new JLabel(title);
		titleLabel.setOpaque(true);
		titleLabel.setFont(SHStyle.largeFont);
		titleLabel.setBorder(SHBorderFactory.createEmptyBorder(7, 7, 7, 7));
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		upper.addSouth(titleLabel);
		titleLabel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

		BorderPanel bp = new BorderPanel(new ScaledInsets(7, 7, 7, 7));
		bp.setBackground(SHStyle.PANEL_BACKGROUND_LIGHT);
		nomargin.addCenter(bp);

		JLabel iconLabel = new JLabel(new ImageIcon(icon));
		iconLabel.setVerticalAlignment(SwingConstants.TOP);
		iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		upper.addCenter(iconLabel);
		iconLabel.setBorder(SHBorderFactory.createEmptyBorder(7, 7, 7, 7));

		
		dismiss = new JButton(Language.get("DISMISS"));
		dismiss.setMargin(new ScaledInsets(7, 10, 7, 10));
		GbPanel panel = new GbPanel();
		panel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		panel.setBorder(SHBorderFactory.createEmptyBorder(2, 2, 2, 2));
		panel.add(dismiss, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);

		bp.addSouth(panel);
		
		JTextLabel label = new JTextLabel(message);
		label.fixSizeByWidth(QuaneVikLookAndFeel.scale(WIDTH) );
		label.setWrapStyleWord(true);
		bp.addCenter(label);

		frame.getContentPane().add(nomargin);

		// Dismissing does not close the window by itself; the listener must act, as
		// QuitActionListener does by exiting.
		dismiss.addActionListener(listener);

		// The window is undecorated, its close operation does nothing, and it cannot take focus,
		// so showing it leaves keyboard focus where it was.
		frame.setUndecorated(true);
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.setResizable(false);
        setAlwaysOnTop(frame, true);
		frame.setFocusableWindowState(false);
		frame.setFocusable(false);
		
		frame.pack();

		// pack has already sized the frame from the label's fixed preferred size, so clearing that
		// size afterwards leaves the packed frame size as it is.
		label.setPreferredSize(null);

		Toolkit toolkit = frame.getToolkit();
		Insets insets = toolkit.getScreenInsets(frame.getGraphicsConfiguration());
		
		Dimension frameSize = frame.getSize();
		Dimension size = toolkit.getScreenSize();
		// For example, with a 1920×1080 screen, a 440×300 frame, left and right insets 0, bottom
		// inset 40 and spacer 10: on Windows, x = 1920−440−0−0−10 = 1470 and y = 1080−300−40−10 =
		// 730. Elsewhere x is the same and y = insets.top + 10.
		if (OS.isWindows()) {
			frame.setLocation(size.width - (int) frameSize.getWidth() - insets.left - insets.right - spacer, size.height - (int) frameSize.getHeight() - insets.bottom - spacer);
		} else {
			frame.setLocation(size.width - (int) frameSize.getWidth() - insets.left - insets.right - spacer, insets.top + spacer);
		}

		

		frame.setVisible(true);
	}

	/**
	 * Ends the JVM with status 0 when the dismiss button fires; main uses it.
	 */
	static class QuitActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			System.exit(0);
		}

	}
	
	/**
	 * Helper method to set always on top without affecting older versions
	 */
    private void setAlwaysOnTop(JFrame frame, boolean b) {
        try {
            Method method = frame.getClass().getMethod("setAlwaysOnTop", new Class[]{boolean.class});
            method.invoke(frame, new Boolean(b));
        }
        catch (Throwable t) {
            System.out.println("Frame notification not always on top - pre 1.5 JVM");
        }
    }

    
	/**
	 * Manual demo that shows a sample message with an image read from a local file.
	 */
	public static void main(String[] args) throws Exception {
            new StandaloneNotification(ImageIO.read(new File("/Users/someuser/Desktop/sh_large.png")),"Message to Users","Dear User,\n\nCould everyone please take note to clean all coffee mugs before going home at night.\n\nThank you\n\nYour Friendly SysAdmin",new QuitActionListener());
	}

}
