/*
 * Renders a tool as a clickable row holding the tool's icon, its title and an on/off switch, and
 * toggles the tool when clicked. A click or action event starts a background thread. That thread
 * shows a progress indicator, calls the tool's toolActioned, then shows the resulting switch
 * state. It tells the optional ChangeListener only if the toggle succeeded. All visual changes are
 * queued onto the Swing event thread, while isOn and busy are written by the calling thread and
 * read by the worker.
 */
package com.syrorio.sdesktop.client.gui.tools.ui;

import com.syrorio.sdesktop.client.gui.tools.api.Tool;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class OnOffToolButton extends AbstractToolButton implements ActionListener {

	private GbPanel buttonRoot = new GbPanel();
	private ArrowedProgressBar progressBar = new ArrowedProgressBar();
	private JLabel text = new JLabel();
	private JLabel iconLabel = new JLabel();
	/**
	 * Volatile because the event thread and the worker thread started by buttonPressed both read
	 * and write these flags.
	 */
	private volatile boolean isOn = false;
	private volatile boolean busy = false;
	private JButton testButton;
	private ChangeListener listener;
	public boolean isEnabled = true;

	private GbPanel buttonContent;
	private static final Color shadedBackground = new Color(252, 252, 252);

	/**
	 * The listener may be null; it is checked before every notification.
	 */
	public OnOffToolButton(Tool tool, boolean shaded, ChangeListener listener) {
		super(tool);
		this.listener = listener;
		initButtonUI(shaded);
	}

	private void initButtonUI(boolean shaded) {

		if (!shaded) {
			buttonRoot.setBackground(Color.WHITE);
			progressBar.setBackground(Color.white);
		} else {

			buttonRoot.setBackground(shadedBackground);
			progressBar.setBackground(shadedBackground);
		}

		text.setText(tool.title);
		text.setPreferredSize(new Dimension(-1, 24));

		JPanel iconWrapperPanel = new JPanel(new GridLayout(1, 1));
		iconWrapperPanel.setOpaque(false);
		iconWrapperPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 4));
		// The progress bar is wrapped so that setOn, setOff and setBusy can show or hide it
		// through getParent(), which is this wrapper panel.
		iconWrapperPanel.add(progressBar.getRootComponent());

		JLabel leftIcon = new JLabel(tool.icon);
		leftIcon.setBorder(SHBorderFactory.createEmptyBorder(0, 3, 0, 8));

		buttonContent = new GbPanel();

		// X++ gives the four parts successive positions from left to right: tool icon, title,
		// progress wrapper, switch icon. Only the title has a nonzero horizontal weight, so it
		// takes any extra width.
		int X = 0;
		buttonContent.add(leftIcon, X++, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.VERTICAL);
		buttonContent.add(text, X++, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH);
		buttonContent.add(iconWrapperPanel, X++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER,
				GridBagConstraints.NONE);
		buttonContent.add(iconLabel, X++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.VERTICAL);

		buttonContent.setOpaque(false);
		progressBar.getRootComponent().setOpaque(false);
		buttonRoot.add(buttonContent, 0, 0, 1, 1, 100, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH);

		// A mouse release over the content panel takes the same path as actionPerformed.
		buttonContent.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent e) {
				buttonPressed();
			}

		});

		setOff();
	}

	@Override
	public JComponent getRootComponent() {
		return buttonRoot;
	}

	/**
	 * isOn changes at once on the calling thread, but the icon swap is queued, so a reader can see
	 * the new state before the icon shows it.
	 */
	public void setOn() {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				progressBar.getRootComponent().getParent().setVisible(false);
				iconLabel.setVisible(true);
				text.setEnabled(true);
				iconLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/switch-on.svg,24"));
				iconLabel.repaint();

			}
		});

		isOn = true;
	}

	public void setOff() {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				progressBar.getRootComponent().getParent().setVisible(false);
				iconLabel.setVisible(true);
				text.setEnabled(true);
				iconLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/switch-off.svg,24"));
				iconLabel.repaint();

			}
		});

		isOn = false;
	}

	/**
	 * Swaps the switch icon for the running progress bar and greys the title; unlike setOn and
	 * setOff, it leaves isOn unchanged.
	 */
	public void setBusy() {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				progressBar.getRootComponent().getParent().setVisible(true);
				iconLabel.setVisible(false);
				text.setEnabled(false);
				progressBar.on();
				buttonRoot.invalidate();
			}
		});

	}

	/**
	 * setOn and setOff queue their own tasks, so the progress bar stops in this task and the
	 * switch icon appears one queue turn later.
	 */
	public void setFinished(boolean on) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				if (on) {
					setOn();
				} else {
					setOff();
				}
				progressBar.off();
			}
		});

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		buttonPressed();
	}

	/**
	 * Ignores presses while disabled or while an earlier press is still running. Example: an off
	 * button is clicked and toolActioned returns true, so setOn runs and the listener is told; if
	 * it returns false, setOff restores the off icon and no event fires.
	 */
	private void buttonPressed() {

		if (!isEnabled || busy) {
			return;
		}
		busy = true;
		Thread runner = new Thread() {

			public void run() {
				try {
				setBusy();

				if (isOn) {

					if (tool.toolActioned()) {
						setOff();
						if (listener != null) {
							listener.stateChanged(new ChangeEvent(OnOffToolButton.this));
						}
					} else {
						setOn();
					}

				} else {

					if (tool.toolActioned()) {
						setOn();
						if (listener != null) {
							listener.stateChanged(new ChangeEvent(OnOffToolButton.this));
						}
					} else {
						setOff();
					}

				}
				} finally {
					// Cleared in finally so that a tool that throws does not leave the button
					// ignoring every later click.
					busy = false;
				}
			}
		};
		runner.start();

	}

	/**
	 * A null cursor makes the content panel use its parent's cursor.
	 */
	@Override
	public void setEnabled(boolean b) {

		isEnabled = b;
		if (isEnabled) {
			buttonContent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			buttonContent.setCursor(null);
		}
		if (testButton != null) {
			testButton.setEnabled(b);
		}
		text.setEnabled(b);
		iconLabel.setEnabled(b);
	}

}
