/*
 * Shows the recording setting as a clickable row with a restart glyph and a trailing state icon,
 * and starts or pauses recording through the setting's toolActioned. A press on the row follows
 * the same busy-then-settle toggle as the on/off button, with isOn meaning recording. A click on
 * the restart glyph instead calls restartRecording on the setting. The title stays greyed until a
 * task scheduled with runAfterOneSecond enables it again. Widget changes are queued to the event
 * dispatch thread, while isOn is updated at once on the calling thread. Showing or hiding the row
 * also shows or hides the setting's record panel.
 */
package com.syrorio.sdesktop.client.gui.settings;

import com.syrorio.sdesktop.client.settings.RecordSessionSetting;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.util.font.ClickableLabel;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.swing.SwingThreadPools;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class RecordSettingButton extends AbstractSettingButton implements ActionListener {
	// ui
	private final GbPanel buttonRoot = new GbPanel();
	private final JLabel text = new JLabel();
	private final JLabel iconLabel = new JLabel();
	private GbPanel buttonContent;
	/**
	 * True while the row shows the recording state; buttonPressed uses it to choose between
	 * pausing and resuming.
	 */
	private boolean isOn = false;
	private JButton testButton;
	// action
	private final ChangeListener listener;
	public boolean isEnabled = true;

	public RecordSettingButton(final RecordSessionSetting sessionSetting, final ChangeListener listener){
		super(sessionSetting);
		this.listener = listener;
		initButtonUI();
	}

	private void initButtonUI() {
		buttonRoot.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		text.setText(sessionSetting.title);
		text.setPreferredSize(new Dimension(-1, QuaneVikLookAndFeel.scale(30)));
		final ClickableLabel restartLabel = new ClickableLabel();
		restartLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.GLYPH_RESTART));
		restartLabel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 12));
		restartLabel.setToolTipText(Language.get("TOOLS_RECORD_RESTART"));
		// This label has its own mouse listener, so Swing delivers its releases to it and not to
		// buttonContent. A restart click therefore does not also toggle recording.
		restartLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(final MouseEvent e) {
				restartRecording();
			}
		});
		final JLabel leftIcon = new JLabel(sessionSetting.icon);
		leftIcon.setBorder(SHBorderFactory.createEmptyBorder(0, 6, 0, 8));
		iconLabel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 6));
		buttonContent = new GbPanel();
		int X = 0;
		buttonContent.add(leftIcon, X++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
		buttonContent.add(text, X++, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		buttonContent.add(restartLabel, X++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
		buttonContent.add(iconLabel, X++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL);
		buttonContent.setOpaque(false);
		buttonRoot.add(buttonContent, 0, 0, 1, 1, 100, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		buttonContent.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(final MouseEvent e) {
				buttonPressed();
			}
		});
		// The row starts with the paused look; SessionSettingUICreator then applies the real
		// recording state.
		setPaused();
	}

	@Override
	public JComponent getRootComponent() {
		return buttonRoot;
	}

	public void setRecording() {
		SwingUtilities.invokeLater(() ->{
				iconLabel.setVisible(true);
				text.setEnabled(true);
				iconLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.TOOLS_EAST_PANEL_ON));
				iconLabel.repaint();
		});
		isOn = true;
	}

	public void setPaused() {
		SwingUtilities.invokeLater(() ->{
				iconLabel.setVisible(true);
				text.setEnabled(true);
				iconLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.TOOLS_EAST_PANEL_OFF));
				iconLabel.repaint();
		});
		isOn = false;
	}

	/**
	 * There is no progress bar here. Busy only hides the state icon and greys the title, and isOn
	 * keeps its value.
	 */
	public void setBusy() {
		SwingUtilities.invokeLater(() ->{
				iconLabel.setVisible(false);
				text.setEnabled(false);
				buttonRoot.invalidate();
		});

	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		buttonPressed();
	}

	private void restartRecording() {
		// A restart is ignored while disabled, the same as a press on the row.
		if(!isEnabled){
			return;
		}
		SwingThreadPools.UI_THREAD_POOL.runImmediately(() ->{
				final long startTime = System.currentTimeMillis();
				SwingUtilities.invokeLater(() ->{
						text.setEnabled(false);
				});
				// The finally block makes sure the title is re-enabled even if restartRecording
				// throws.
				try {
					((RecordSessionSetting)sessionSetting).restartRecording();
				}finally{
					SwingThreadPools.UI_THREAD_POOL.runAfterOneSecond(() ->{
							SwingUtilities.invokeLater(() ->{
									text.setEnabled(true);
							});
					});
				}
		});
	}

	private void buttonPressed() {
		if(!isEnabled){
			return;
		}
		SwingThreadPools.UI_THREAD_POOL.runImmediately(() ->{
				setBusy();
				// Example: while recording (isOn true), a successful toolActioned pauses and sends
				// a ChangeEvent. A failed one calls setRecording to restore the recording look
				// with no event.
				if(isOn){
					if(sessionSetting.toolActioned()){
						setPaused();
						if(listener != null){
							listener.stateChanged(new ChangeEvent(this));
						}
					}else{
						setRecording();
					}
				}else{
					if(sessionSetting.toolActioned()){
						setRecording();
						if(listener != null){
							listener.stateChanged(new ChangeEvent(this));
						}
					}else{
						setPaused();
					}
				}
		});
	}

	@Override
	public void setEnabled(final boolean b) {
		isEnabled = b;
		if(isEnabled){
			buttonContent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}else{
			buttonContent.setCursor(null);
		}
		if(testButton != null){
			testButton.setEnabled(b);
		}
		text.setEnabled(b);
		iconLabel.setEnabled(b);
	}

	@Override
	public void update() {
		// The cast ties this button to RecordSessionSetting; the constructor's parameter type
		// already makes sure of that.
		if(((RecordSessionSetting)sessionSetting).isRecording()){
			setRecording();
		}else{
			setPaused();
		}
	}

	@Override
	public void setVisible(final boolean isVisible) {
		// The record panel belongs to the setting and is shown or hidden together with this row.
		getRootComponent().setVisible(isVisible);
		((RecordSessionSetting)sessionSetting).getRecordPanel().setVisible(isVisible);
	}
}
