/*
 * Renders a record tool as a row holding the tool's icon, its title, a restart glyph and a
 * recording switch, and drives the RecordTool behind it. Clicking the row starts a thread that
 * locks this button and calls toolActioned. It switches between recording and paused, notifying
 * the optional ChangeListener only when that call returns true. Clicking the restart glyph starts
 * a separate thread that calls restartRecording on the RecordTool and greys the title while it
 * runs. The tool passed in must be a RecordTool, because restart and visibility cast it to that
 * type.
 */
package com.syrorio.sdesktop.client.gui.tools.ui;

import com.syrorio.sdesktop.client.gui.tools.RecordTool;
import com.syrorio.sdesktop.client.gui.tools.api.Tool;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.font.GlyphIconsLabel;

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

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class RecordToolButton extends AbstractToolButton implements ActionListener {

	private GbPanel buttonRoot = new GbPanel();
	
	private JLabel text = new JLabel();
	private JLabel iconLabel = new JLabel();
	private boolean isOn = false;
	private JButton testButton;
	private ChangeListener listener;
	public boolean isEnabled = true;

	private GbPanel buttonContent;
	private static final Color shadedBackground = new Color(252, 252, 252);

	public RecordToolButton(Tool tool, boolean shaded, ChangeListener listener) {
		super(tool);
		this.listener = listener;
		initButtonUI(shaded);
	}

	private void initButtonUI(boolean shaded) {

		if (!shaded) {
			buttonRoot.setBackground(Color.WHITE);
		} else {
			
			buttonRoot.setBackground(shadedBackground);
		}

		text.setText(tool.title);
		text.setPreferredSize(new Dimension(-1, 24));

		// The glyph label has its own mouse listener, so Swing delivers its clicks to
		// restartRecording rather than to the row's toggle listener on the parent panel.
		GlyphIconsLabel restartLabel = new GlyphIconsLabel(12f);
		restartLabel.setText("\ue172");
		restartLabel.setForeground(new Color(118, 118, 118));
		JPanel controlsPanel = new JPanel(new GridLayout(1, 2));
		controlsPanel.setOpaque(false);
		controlsPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 11));
		controlsPanel.add(restartLabel);
		restartLabel.setToolTipText(Language.get("TOOLS_RECORD_RESTART"));
		restartLabel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent e) {

				restartRecording();

			}

		});

		JLabel leftIcon = new JLabel(tool.icon);
		leftIcon.setBorder(SHBorderFactory.createEmptyBorder(0, 3, 0, 8));

		buttonContent = new GbPanel();

		int X = 0;
		buttonContent.add(leftIcon, X++, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.VERTICAL);
		buttonContent.add(text, X++, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH);
		buttonContent.add(controlsPanel, X++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER,
				GridBagConstraints.NONE);
		buttonContent.add(iconLabel, X++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.VERTICAL);

		buttonContent.setOpaque(false);
		
		buttonRoot.add(buttonContent, 0, 0, 1, 1, 100, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH);

		buttonContent.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent e) {
				buttonPressed();
			}

		});

		// Starts paused; paused and recording use the same switch image, with paused showing its
		// disabled form.
		setPaused();
	}

	@Override
	public JComponent getRootComponent() {
		return buttonRoot;
	}

	/**
	 * isOn changes at once on the calling thread, while the icon update is queued on the event
	 * thread.
	 */
	public void setRecording() {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				iconLabel.setVisible(true);
				text.setEnabled(true);
				iconLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/switch-on.svg,24"));
				iconLabel.repaint();

			}
		});

		isOn = true;
	}

	public void setPaused() {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
			
				iconLabel.setVisible(true);
				text.setEnabled(true);
				iconLabel.setIcon(ImageLoader.getImageIconDisabled("images/svg/general/switch-on.svg,24"));
				iconLabel.repaint();

			}
		});

		isOn = false;
	}

	/**
	 * Hides the switch and greys the title while a toggle runs; there is no progress indicator
	 * here, and isOn is left unchanged.
	 */
	public void setBusy() {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
			
				iconLabel.setVisible(false);
				text.setEnabled(false);
				buttonRoot.invalidate();
			}
		});

	}

	/**
	 * setRecording and setPaused queue their own tasks, so the icon changes one event-queue turn
	 * after this task runs.
	 */
	public void setFinished(boolean on) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				if (on) {
					setRecording();
				} else {
					setPaused();
				}
			
			}
		});

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		buttonPressed();
	}

	/**
	 * Only the enabled flag gates a restart; it does not take the lock used by buttonPressed.
	 */
	private void restartRecording() {

		if (!isEnabled) {
			return;
		}
		Thread runner = new Thread() {

			public void run() {
	
				long start = System.currentTimeMillis();
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						text.setEnabled(false);

					}
				});
				try {
				((RecordTool) tool).restartRecording();
				try {
					// Sleeps for one second, or for as long as the restart took if that was
					// longer. A 300 ms restart sleeps 1000 ms and a 2500 ms restart sleeps 2500
					// ms, so the title stays grey at least one second after restartRecording
					// returns.
					Thread.sleep(Math.max(1000, System.currentTimeMillis() - start));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				} finally {
					// Re-enabling the title sits in finally, so the title comes back even if
					// restartRecording throws.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							text.setEnabled(true);
						}
					});

				}
			}
		};
		
		runner.start();

	}

	private void buttonPressed() {

		if (!isEnabled) {
			return;
		}
		Thread runner = new Thread() {

			public void run() {
				// Holding this button's monitor makes overlapping clicks run one after another,
				// each reading the isOn left by the previous one, instead of being dropped.
				synchronized (RecordToolButton.this) {
				setBusy();
				if (isOn) {
					
					// A true result means the tool switched, so recording is shown as paused and
					// the listener is told; a false result re-applies the recording icon that
					// setBusy hid.
					if (tool.toolActioned()) {
						setPaused();
						if (listener != null) {
							listener.stateChanged(new ChangeEvent(RecordToolButton.this));
						}
					} else {
						setRecording();
					}

				} else {

					if (tool.toolActioned()) {
						setRecording();
						if (listener != null) {
							listener.stateChanged(new ChangeEvent(RecordToolButton.this));
						}
					} else {
						setPaused();
					}

				}
				}
			}
		};
		runner.start();

	}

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

	/**
	 * Shows or hides the RecordTool's own record panel together with this row.
	 */
	@Override
	public void setVisible(boolean isVisible) {

		getRootComponent().setVisible(isVisible);
		((RecordTool) tool).getRecordPanel().setVisible(isVisible);
	}

}
