/*
 * Shows a small borderless, always-on-top frame holding an icon, a title, a wrapped message and a
 * dismiss button, without taking focus from other windows. The constructor does all the work: it
 * picks a logo, lays out the panels, packs the frame, places it in a screen corner and makes it
 * visible. Closing is left entirely to the ActionListener the caller passes for the dismiss
 * button, since the window close operation is disabled.
 */
package com.syrorio.shelp.util.notifications;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.Language;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import dortanix.jwutils.JWSystem;

import utils.ostools.OS;
import utils.swing.JTextLabel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.images.ImageHelper;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.LinePanel;

// a standard lightweight frame without a parent to put a custom message to user
public class StandaloneNotification extends JFrame {
	
	/**
	 * Always this frame; the constructor configures through it.
	 */
	JFrame frame;
	JButton dismiss;
	
	/**
	 * Title and message must be non-null, as both are trimmed. A null icon triggers the logo
	 * fallbacks.
	 */
	public StandaloneNotification(Image icon, String title, String message, ActionListener listener) {
		try {
			// The returned frame is discarded, and any failure is only printed, so construction
			// continues either way.
			QuaneVikFrame.getTestFrame();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		frame = this;
		
		title = title.trim();
		message = message.trim();
		
		// get a logo to use
		if (icon==null) {
			// Any Throwable from branding is caught, leaving icon null so the bundle splash is
			// tried next.
			try {
				ClientBranding.loadBrandingFromCacheDir(null);
				icon = ClientBranding.get().getSplashImage(false);
			} catch (Throwable t) {
				System.out.println("[StandaloneNotify] Unable to load branding icon.");
				t.printStackTrace();
			}
			
			// fall back to the app bundle splash image
			try {
				if (icon==null) icon = ImageIO.read(new ByteArrayInputStream(JWSystem.getAppBundleSplashPNG())); 
			} catch (Exception x) {
				System.out.println("[StandaloneNotify] Unable to load logo "+x);
				x.printStackTrace();
			}
		}
		
		if (icon!=null) {
			// scale to fit inside 96x96
			icon = ImageHelper.scaleDownToFitInside(ImageHelper.toBufferedImageARGB(icon), 96,96);
			
		}
		
		// no padding around everything
		BorderPanel nomargin = new BorderPanel(new Insets(0,0,0,0));
		
		// The icon sits in the centre and the title in the south, so the title appears below the
		// logo.
		BorderPanel upper = new BorderPanel(new Insets(0,0,0,0));
		nomargin.addNorth(upper);
		
		// top bar
		JLabel label = new JLabel(title);
		label.setOpaque(true);
		label.setFont(SHStyle.largeFont);
		label.setBorder(new EmptyBorder(7, 7, 7, 7));
		label.setHorizontalAlignment(JLabel.CENTER);
		upper.addSouth(label);
		label.setBackground(SHStyle.PANEL_BACKGROUND_LIGHT);
		
		// message and buttons
		BorderPanel bp = new BorderPanel(new Insets(7, 7, 7, 7));
		bp.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		nomargin.addCenter(bp);
		
		// the icon
		JLabel label1 = new JLabel(new ImageIcon(icon));
		label1.setVerticalAlignment(JLabel.TOP);
		label1.setHorizontalAlignment(JLabel.CENTER);
		upper.addCenter(label1);
		label1.setBorder(new EmptyBorder(7, 7, 7, 7));
		
		
		// panel to hold buttons
		LinePanel lp = new LinePanel(1,true, false);
		// Transparent so the darker message panel background shows behind the button.
		lp.setOpaque(false);

		
		// the button
		dismiss = new JButton(Language.get("DISMISS"));
		
		lp.add(dismiss);
		bp.addSouth(lp);
		
		JTextLabel label2 = new JTextLabel(message);
		// A fixed width before pack makes pack compute the frame from 440 pixels of wrapped text,
		// not one long line.
		label2.fixSizeByWidth(440);
		
		label2.setWrapStyleWord(true);
		bp.addCenter(label2);
		
		frame.getContentPane().add(nomargin);
		
		// This is the only close path; with DO_NOTHING_ON_CLOSE the listener must hide or dispose
		// the frame itself.
		dismiss.addActionListener(listener);
		
		// Must happen before pack or setVisible, since Swing rejects setUndecorated on a
		// displayable frame.
		frame.setUndecorated(true);
		
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		frame.setResizable(false);
		
		setAlwaysOnTop(frame, true);
		
		frame.setFocusableWindowState(false);  //This is very important, it makes it so your notification will not take focus.
		frame.setFocusable(false);
		
		// Sizes the frame from its children; getSize below relies on this for positioning.
		frame.pack();
		
		// correctly size text part
		
		System.out.println("Frame width " + frame.getWidth());
		System.out.println("Frame height " + frame.getHeight());
		
		// The frame keeps the size from pack; the label now reports its own computed preferred
		// size again.
		label2.setPreferredSize(null);
		
		
		Toolkit toolkit = frame.getToolkit();
		Insets insets = toolkit.getScreenInsets(frame.getGraphicsConfiguration());
		
		Dimension frameSize = frame.getSize();
		Dimension size = toolkit.getScreenSize();
		
		if (OS.isWindows()) {
			// Windows puts the frame bottom right, above the bottom inset; elsewhere it goes top
			// right, below the top inset. For a 1920x1080 screen, a 480x200 frame and insets left
			// 0, right 0, bottom 40, Windows gives x = 1440 and y = 840.
			frame.setLocation(size.width-(int)frameSize.getWidth()-insets.left-insets.right, size.height-(int)frameSize.getHeight()-insets.bottom);
		} else {
			frame.setLocation(size.width-(int)frameSize.getWidth()-insets.left-insets.right,insets.top);
		}
		
		frame.setVisible(true);
	}
	
	/**
	 * Ends the whole JVM on dismiss; only the demo main uses it.
	 */
	static class QuitActionListener implements ActionListener {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			System.exit(0);
		}
	}
	
	/**
	 * Looks the method up reflectively at run time; any failure only prints a message, and the
	 * frame is shown without always-on-top.
	 */
	private void setAlwaysOnTop(JFrame frame, boolean onTop) {
		try {
			Method method = frame.getClass().getMethod("setAlwaysOnTop", new Class[] { boolean.class });
			method.invoke(frame, new Object[] { new Boolean(onTop) });
		} catch (Throwable t) {
			System.out.println("Frame notification not always on top - pre 1.5 JVM");
		}
	}
	
	/**
	 * Demo that loads an image from a local file and exits the process when dismissed.
	 */
	public static void main(String[] args) throws Exception {
		new StandaloneNotification(ImageIO.read(new File("/Users/demo/Desktop/sh_512.png")),"Message to Users", "Dear User,\n\nCould everyone please take note to clean all coffee mugs before going home at night.\n\nThank you\n\nYour Friendly SysAdmin",new QuitActionListener());
	}

}
