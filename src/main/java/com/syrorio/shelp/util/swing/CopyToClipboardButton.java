/*
 * A copy button: subclasses supply the text, and each click copies it to the clipboard and briefly
 * replaces the label with an arrow icon.
 */
package com.syrorio.shelp.util.swing;

import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.shelp.common.Language;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;

import utils.swing.SwingUtil;
import utils.swing.components.animated.arrow.ArrowAnimatedIcon;

public abstract class CopyToClipboardButton implements ActionListener {

	public abstract String getClipboardText();

	public JButton rootComponent;
	/**
	 * The icon and timer are static and shared by every button instance.
	 */
	private static final ArrowAnimatedIcon ARROW_ICON = new ArrowAnimatedIcon();

	public CopyToClipboardButton() {
		rootComponent = new JButton(Language.get("COPY"));
		rootComponent.addActionListener(this);
		int height = rootComponent.getPreferredSize().height;
		// Pins the height measured while the text label is shown.
		SwingUtil.setHeight(rootComponent, height);
	}

	private static final Timer timer = new Timer();

	/**
	 * Restores the label; it runs on the timer thread.
	 */
	class ResetButtonTimerTask extends TimerTask {
		public void run() {
			rootComponent.setText(Language.get("COPY"));
			rootComponent.setIcon(null);
			rootComponent.repaint();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		rootComponent.setText("");
		rootComponent.setIcon(ARROW_ICON);
		rootComponent.repaint();
		try {
			ClipboardUtil.setClipboardAsText(getClipboardText());
		} finally {
			// Runs in finally, so the label is restored after 500ms even if getting or copying the
			// text throws.
			timer.schedule(new ResetButtonTimerTask(), 500);
		}
	}

	public Component getRootComponent() {
		return rootComponent;
	}
}
