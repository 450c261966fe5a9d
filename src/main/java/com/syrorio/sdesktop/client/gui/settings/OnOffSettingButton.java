/*
 * Shows an on/off session setting as a clickable row whose trailing icon shows the state, and
 * toggles it through the setting's toolActioned. A press while enabled hands the toggle to
 * UI_THREAD_POOL. The task first shows the spinner. If toolActioned succeeds, the row settles on
 * the new state and notifies the listener; if it fails, the row goes back to the previous state
 * without an event. isOn is written on the calling thread at once, while every widget change is
 * queued to the event dispatch thread with SwingUtilities.invokeLater.
 */
package com.syrorio.sdesktop.client.gui.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractOnOffSetting;
import com.syrorio.sdesktop.client.settings.api.SessionSetting;
import com.syrorio.shelp.images.TechnicianIcons;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.swing.SwingThreadPools;
import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class OnOffSettingButton extends AbstractSettingButton implements ActionListener {
	// ui
	private final GbPanel buttonRoot = new GbPanel();
	private final ArrowedProgressBar progressBar = new ArrowedProgressBar();
	private final JLabel text = new JLabel();
	private final JLabel iconLabel = new JLabel();
	private GbPanel buttonContent;
	/**
	 * Holds the last state set by setOn or setOff; buttonPressed reads it to choose which way to
	 * toggle.
	 */
	private boolean isOn = false;
	// action
	private final ChangeListener listener;
	public boolean isEnabled = true;

	public OnOffSettingButton(final SessionSetting sessionSetting, final ChangeListener listener){
		super(sessionSetting);
		this.listener = listener;
		initButtonUI();
	}

	private void initButtonUI() {
		buttonRoot.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		progressBar.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		text.setText(sessionSetting.title);
		text.setPreferredSize(new Dimension(-1, 30));
		final JPanel iconWrapperPanel = new JPanel(new GridLayout(1, 1));
		iconWrapperPanel.setOpaque(false);
		iconWrapperPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 4));
		iconWrapperPanel.add(progressBar.getRootComponent());
		
		final JLabel leftIcon = new JLabel(sessionSetting.icon);
		leftIcon.setBorder(SHBorderFactory.createEmptyBorder(0, 6, 0, 8));
		iconLabel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 6));
		buttonContent = new GbPanel();
		int X = 0;
		buttonContent.add(leftIcon, X++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
		buttonContent.add(text, X++, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		buttonContent.add(iconWrapperPanel, X++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
		buttonContent.add(iconLabel, X++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL);
		buttonContent.setOpaque(false);
		progressBar.getRootComponent().setOpaque(false);
		buttonRoot.add(buttonContent, 0, 0, 1, 1, 100, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		buttonContent.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(final MouseEvent e) {
				// This listener has no isEnabled check because buttonPressed checks it first.
				buttonPressed();
			}
		});
		// The row starts with the off look; SessionSettingUICreator then applies the setting's
		// real state.
		setOff();
	}

	@Override
	public JComponent getRootComponent() {
		return buttonRoot;
	}

	public void setOn() {
		SwingUtilities.invokeLater(() ->{
				// The progress bar's parent is the wrapper panel added in initButtonUI, so this
				// hides the whole spinner slot.
				progressBar.getRootComponent().getParent().setVisible(false);
				iconLabel.setVisible(true);
				text.setEnabled(true);
				iconLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.TOOLS_EAST_PANEL_ON));
				iconLabel.repaint();
		});
		// isOn is set outside the queued task, so the flag changes before the icon does.
		isOn = true;
	}

	public boolean isOn() {
		return isOn;
	}

	public void setOff() {
		SwingUtilities.invokeLater(() ->{
				progressBar.getRootComponent().getParent().setVisible(false);
				iconLabel.setVisible(true);
				text.setEnabled(true);
				iconLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.TOOLS_EAST_PANEL_OFF));
				iconLabel.repaint();
		});
		isOn = false;
	}

	public void setBusy() {
		// setBusy leaves isOn unchanged, so buttonPressed still knows the state it started from.
		SwingUtilities.invokeLater(() ->{
				progressBar.getRootComponent().getParent().setVisible(true);
				iconLabel.setVisible(false);
				text.setEnabled(false);
				progressBar.on();
				buttonRoot.invalidate();
		});

	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		buttonPressed();
	}

	private void buttonPressed() {
		if(!isEnabled){
			return;
		}
		SwingThreadPools.UI_THREAD_POOL.runImmediately(() ->{
				setBusy();
				// Example: if isOn is true and toolActioned returns true, the row calls setOff and
				// sends a ChangeEvent. If toolActioned returns false, setOn restores the on look
				// and no event is sent.
				if(isOn){
					if(sessionSetting.toolActioned()){
						setOff();
						if(listener != null){
							listener.stateChanged(new ChangeEvent(this));
						}
					}else{
						setOn();
					}
				}else{
					if(sessionSetting.toolActioned()){
						setOn();
						if(listener != null){
							listener.stateChanged(new ChangeEvent(this));
						}
					}else{
						setOff();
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
		text.setEnabled(b);
		iconLabel.setEnabled(b);
	}

	@Override
	public void update() {
		// The cast throws ClassCastException if the setting is not an AbstractOnOffSetting.
		if(((AbstractOnOffSetting)sessionSetting).getCurrentState()){
			setOn();
		}else{
			setOff();
		}
	}
}
