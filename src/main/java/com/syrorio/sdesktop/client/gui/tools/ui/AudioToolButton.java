/*
 * Renders the tools-panel row for the audio tool: releasing the mouse on the row toggles the tool
 * on a new background thread while the switch icon is hidden as busy, and a small glyph opens a
 * menu for choosing the output mixer. Display changes are queued onto the Swing event thread,
 * while isOn is updated at once on the calling thread and decides which way the next click goes.
 * The chosen mixer name is saved under "mxr" in TechProperties and passed to the tool, which must
 * be an AudioTool.
 */
package com.syrorio.sdesktop.client.gui.tools.ui;

import com.syrorio.sdesktop.client.gui.tools.AudioTool;
import com.syrorio.sdesktop.client.gui.tools.api.Tool;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.util.font.GlyphIconsLabel;
import com.syrorio.utils.sound.SoundUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.sound.sampled.Mixer;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.swing.components.JSmartPopupMenu;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class AudioToolButton extends AbstractToolButton implements ActionListener {

	private GbPanel buttonRoot = new GbPanel();
	private JLabel text = new JLabel();
	private JLabel iconLabel = new JLabel();
	private boolean isOn = false;
	private JButton testButton;
	private ChangeListener listener;
	public boolean isEnabled = true;
	private GbPanel buttonContent;
	private static final Color shadedBackground = new Color(252, 252, 252);
	
	public AudioToolButton(Tool tool, boolean shaded, ChangeListener cl) {
		super(tool);
		this.listener = cl;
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
		
		GlyphIconsLabel pickOutputLabel = new GlyphIconsLabel(16f);
		pickOutputLabel.setText("\ue184");
		pickOutputLabel.setForeground(new Color(118, 118, 118));
		pickOutputLabel.setToolTipText(Language.get("TOOLS_AUDIO_PICK_OUTPUT"));
		pickOutputLabel.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				// Opens the mixer menu anchored at the glyph.
				pickLineInput((Component) e.getSource());
			}
		});
		
		JPanel controlsPanel = new JPanel(new GridLayout(1, 2));
		controlsPanel.setOpaque(false);
		controlsPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 6));
		controlsPanel.add(pickOutputLabel);
		
		JLabel leftIcon = new JLabel(tool.icon);
		leftIcon.setBorder(SHBorderFactory.createEmptyBorder(0, 3, 0, 8));
		buttonContent = new GbPanel();
		int X = 0;
		buttonContent.add(leftIcon, X++,0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
		buttonContent.add(text, X++, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		buttonContent.add(controlsPanel, X++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, 0);
		buttonContent.add(iconLabel, X++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL);
		buttonContent.setOpaque(false);
		
		// The content panel fills the whole row.
		buttonRoot.add(buttonContent, 0, 0, 1, 1, 100, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		buttonContent.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				buttonPressed();
			}
		});
		
		// The row starts in the off display.
		setPaused();
	}
	
	private void pickLineInput(Component source) {
		// Builds one independent checkbox item per mixer offering a source data line and ticks
		// each one whose name equals the saved "mxr" value; if none matches, the first is ticked.
		// With no mixers the menu is shown empty.
		Mixer[] mixers = SoundUtils.getMixersWithSourceDataLine();
		String currentOption = TechProperties.INSTANCE.getProp("mxr");
		JSmartPopupMenu menu = new JSmartPopupMenu();
		JCheckBoxMenuItem first = null;
		boolean set = false;
		for (final Mixer mixer : mixers) {
			String mixerName = mixer.getMixerInfo().getName();
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(mixerName);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setSourceDataLineMixer(mixer);
				}
			});
			if (first == null) {
				first = item;
			}
			if (currentOption != null && currentOption.equals(mixerName)) {
				set = true;
				item.setSelected(true);
			}
			menu.add(item);
		}
		if (!set && first != null) {
			first.setSelected(true);
		}
		menu.show(source, 0, 0);
	}
	
	private void setSourceDataLineMixer(Mixer mixer) {
		// Persists the name, then hands the mixer to the tool; the cast fails if the tool is not
		// an AudioTool.
		TechProperties.INSTANCE.setPropAndSaveIn("mxr", mixer.getMixerInfo().getName(), 3000);
		((AudioTool) tool).setSourceDataLineMixer(mixer);
	}
	
	@Override
	public JComponent getRootComponent() {
		return buttonRoot;
	}

	public void setRecording() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				iconLabel.setVisible(true);
				text.setEnabled(true);
				iconLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/switch-on.svg,24"));
				iconLabel.repaint();
			}
		});
		// isOn changes immediately while the icon update runs later on the event thread.
		isOn = true;
	}

	public void setPaused() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				iconLabel.setVisible(true);
				text.setEnabled(true);
				// Off uses the disabled rendering of the same switch icon.
				iconLabel.setIcon(ImageLoader.getImageIconDisabled("images/svg/general/switch-on.svg,24"));
				iconLabel.repaint();
			}
		});
		isOn = false;
	}

	public void setBusy() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Busy hides the switch and greys the label without changing isOn.
				iconLabel.setVisible(false);
				text.setEnabled(false);
				buttonRoot.invalidate();
			}
		});
	}

	public void setFinished(final boolean on) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Runs on the event thread, yet setRecording and setPaused queue their own updates
				// again.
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

	private void buttonPressed() {
		// Clicks are ignored while disabled.
		if (!isEnabled) {
			return;
		}
		Thread runner = new Thread() {
			public void run() {
				// Each click gets its own thread; locking on the button makes clicks run one after
				// another, each seeing the isOn left by the previous one. On success the display
				// flips and the listener is notified from this worker thread; on failure the
				// previous state is shown again.
				synchronized (AudioToolButton.this) {
				setBusy();
				if (isOn) {
					if (tool.toolActioned()) {
						setPaused();
						if (listener != null) {
							listener.stateChanged(new ChangeEvent(AudioToolButton.this));
						}
					} else {
						setRecording();
					}
				} else {
					if (tool.toolActioned()) {
						setRecording();
						if (listener != null) {
							listener.stateChanged(new ChangeEvent(AudioToolButton.this));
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
		// isEnabled only gates clicks; the hand cursor marks an enabled row.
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

	@Override
	public void setVisible(boolean isVisible) {
		getRootComponent().setVisible(isVisible);
	}

}
