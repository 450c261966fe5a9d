/*
 * Shows a small borderless, always-on-top popup near a screen corner telling the technician how
 * many customers joined or left, then hides and disposes it after four seconds. The enable flag
 * here gates every popup, while the inherited join and leave flags choose which of the two counts
 * may be reported, and setSettings updates all three at once. sendNotification builds up to two
 * localized lines, lays them out beside the branding logo and positions the frame before showing
 * it.
 */
package com.syrorio.shelp.tech.notifiers;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import utils.ostools.OS;
import utils.swing.SwingThreadPools;
import utils.swing.customlaf.SHBorderFactory;

public class FrameNotification extends AbstractNotification {

	/**
	 * Starts false, so no popup appears until enable() or setSettings(true, ...) is called.
	 */
	boolean enable = false;

	public void enable() {
		this.enable = true;
	}
	
	public void disable() {
		this.enable = false;
	}

	@SuppressWarnings("unchecked")
	public void sendNotification(int customerCount, TreeSet<String> joined, TreeSet<String> left){
		if(!enable) return;
		// Returns early when the only kind of change that may be reported did not happen: with
		// join off, an empty left set leaves nothing to say, and with leave off, an empty joined
		// set does the same.
		if(!join && left.size() == 0) return;
		if(!leave && joined.size() == 0) return;
		
		StringBuilder message1 = new StringBuilder();
		StringBuilder message2 = new StringBuilder();
		
		// Each line is a count plus localized text; for example, three joined names give "3 "
		// followed by the TRAY_MESSAGE_MULTIPLE text, and an empty set adds nothing.
		if(join) {
			if(joined.size() == 1){
				message1.append("1 ").append(Language.get("TRAY_MESSAGE_SINGLE"));
			}else{
				if(joined.size() > 0) {
					message1.append(joined.size()).append(" ").append(Language.get("TRAY_MESSAGE_MULTIPLE"));
				}
			}
		}
		
		if(leave) {
			if(left.size() == 1){
				message2.append("1 ").append(Language.get("TRAY_MESSAGE_LEFT_SINGLE"));
			}else{
				if(left.size() > 0) {
					message2.append(left.size()).append(" ").append(Language.get("TRAY_MESSAGE_LEFT_MULTIPLE"));
				}
			}
		}
		
		// nothing to report, so no popup
		if(message1.length() == 0 && message2.length() == 0) return;
		
		JFrame frame = new JFrame();
		JPanel panel = new JPanel();
		
		panel.setLayout(new BorderLayout());
		panel.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createEtchedBorder(), SHBorderFactory.createEmptyBorder(5, 10, 5, 10)));
		
		JLabel icon = new JLabel();
		icon.setIcon(ClientBranding.get().getLogo32(true));
		
		panel.add(icon,BorderLayout.WEST);
		
		JPanel contentPanel = new JPanel();
		
		int count = 0;
		if(message1.length() > 0) count++;
		if(message2.length() > 0) count++;
		
		// There is one row per non-empty line, so one or two rows; the return above keeps the
		// count from being zero.
		contentPanel.setLayout(new GridLayout(count, 1));
		
		if(message1.length() > 0) {
			JLabel label1 = new JLabel(message1.toString());
			label1.setHorizontalAlignment(JLabel.LEFT);
			contentPanel.add(label1);
		}
		
		if(message2.length() > 0) {
			JLabel label2 = new JLabel(message2.toString());
			label2.setHorizontalAlignment(JLabel.LEFT);
			contentPanel.add(label2);
		}
		
		panel.add(contentPanel,BorderLayout.CENTER);
		
		frame.getContentPane().add(panel);
		frame.setUndecorated(true);
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.setResizable(false);
		frame.setAlwaysOnTop(true);
		// The frame is not focusable, so the popup does not take keyboard focus from the window
		// the technician is using.
		frame.setFocusableWindowState(false);
		frame.setFocusable(false);
		frame.pack();

		Toolkit toolkit = frame.getToolkit();
	    Insets insets = toolkit.getScreenInsets(frame.getGraphicsConfiguration());
	    
		Dimension frameSize = frame.getSize();
		Dimension size = toolkit.getScreenSize();
		// On Windows the frame sits bottom-right above the bottom inset; elsewhere it sits
		// top-right below the top inset. For a 1920x1080 screen, a 300x60 frame, side insets of 0
		// and a bottom inset of 40, it lands at (1620, 980).
		if(OS.isWindows()) frame.setLocation(size.width - (int) frameSize.getWidth() - insets.left - insets.right, ((int)size.height - (int) frameSize.getHeight() - insets.bottom));
		else	frame.setLocation(size.width - (int) frameSize.getWidth() - insets.left - insets.right, insets.top);
		
		frame.setVisible(true);
		
		// Hides and disposes the frame after 4000 ms on the UI thread pool. Each call creates its
		// own frame at the same corner, so popups from calls close together can overlap.
		SwingThreadPools.UI_THREAD_POOL.runAfterMillisecondsDelay(() -> {
			frame.setVisible(false);
			frame.dispose();
		}, 4000);
	}

	/**
	 * join and leave are the fields inherited from AbstractNotification.
	 */
	public void setSettings(boolean enable, boolean join, boolean leave) {
		if(enable) enable();
		else disable();
		this.join = join;
		this.leave = leave;
	}
}
