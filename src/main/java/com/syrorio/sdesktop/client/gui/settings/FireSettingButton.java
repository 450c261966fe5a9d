/*
 * Builds a clickable row for a session setting that runs a one-shot action instead of toggling.
 * The row holds a leading icon, the setting's title, a progress-bar slot and a trailing icon
 * label. A mouse release on the row and an ActionEvent both reach the subclass's buttonPressed,
 * but only while isEnabled is true. A subclass decides what a press means and normally ends with
 * fireToolActioned, which runs the setting's action and notifies the listener when it succeeds.
 * This class only stores and returns the generic value.
 */
package com.syrorio.sdesktop.client.gui.settings;

import com.syrorio.sdesktop.client.settings.api.FireSessionSettingUI;
import com.syrorio.sdesktop.client.settings.api.SessionSetting;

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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.layout.GbPanel;

public abstract class FireSettingButton<T> extends AbstractSettingButton implements FireSessionSettingUI<T>, ActionListener {
	// ui
	private final GbPanel buttonRoot = new GbPanel();
	private final ArrowedProgressBar progressBar = new ArrowedProgressBar();
	protected final JLabel text = new JLabel();
	protected final JLabel iconLabel = new JLabel();
	protected GbPanel buttonContent;
	// action
	private final ChangeListener listener;
	/**
	 * Both input paths read this flag; setEnabled also keeps the cursor and labels in step with
	 * it.
	 */
	public boolean isEnabled = true;
	private T value;

	public FireSettingButton(final SessionSetting sessionSetting, final ChangeListener listener){
		super(sessionSetting);
		this.listener = listener;
		initButtonUI();
	}

	/**
	 * This runs from the constructor, so an override runs before the subclass's own field
	 * initializers. setEnabled dereferences buttonContent, so it must not be called before this
	 * method has run.
	 */
	protected void initButtonUI() {
		buttonRoot.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		progressBar.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		text.setText(sessionSetting.title);
		text.setPreferredSize(new Dimension(-1, SHLF.scale(30)));
		final JPanel iconWrapperPanel = new JPanel(new GridLayout(1, 1));
		iconWrapperPanel.setOpaque(false);
		iconWrapperPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 4));
		iconWrapperPanel.add(progressBar.getRootComponent());

		final JLabel leftIcon = new JLabel(sessionSetting.icon);
		leftIcon.setBorder(SHBorderFactory.createEmptyBorder(0, 6, 0, 8));
		iconLabel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 6));
		buttonContent = new GbPanel();
		// X++ puts the four parts in columns 0 to 3. Only the title has a horizontal weight of 1,
		// so it takes all spare width.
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
				if(isEnabled){
					buttonPressed();
				}
			}
		});
	}

	protected abstract void buttonPressed();

	/**
	 * Actions the setting and tells the listener when the change took effect.
	 */
	protected void fireToolActioned() {
		// toolActioned is always called. The listener gets a ChangeEvent only when toolActioned
		// returns true and a listener was given.
		if(sessionSetting.toolActioned() && listener != null){
			listener.stateChanged(new ChangeEvent(this));
		}
	}

	@Override
	public JComponent getRootComponent() {
		return buttonRoot;
	}

	@Override
	public void setEnabled(final boolean b) {
		isEnabled = b;
		if(isEnabled){
			buttonContent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}else{
			// With a null cursor, the row falls back to its parent's cursor.
			buttonContent.setCursor(null);
		}
		text.setEnabled(b);
		iconLabel.setEnabled(b);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if(isEnabled){
			buttonPressed();
		}
	}

	@Override
	public void update() {

	}

	@Override
	public T getValue() {
		return value;
	}

	public void setValue(final T value) {
		this.value = value;
	}
}
