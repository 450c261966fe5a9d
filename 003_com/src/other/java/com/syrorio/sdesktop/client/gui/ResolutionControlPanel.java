/*
 * Builds a one-row strip of view controls for a remote-screen viewer: a screen-picker button,
 * three segmented fit buttons, and a zoom slider between zoom-out and zoom-in labels. Button
 * clicks go through actionPerformed to the matching ClientUserInterface call. Every slider change
 * not flagged as programmatic is sent on as a scale factor equal to the slider value divided by
 * 100. The fit buttons and slider start disabled until setConnected(true). setResolutionPercentage
 * lets the caller move the slider without that move being echoed back.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ResolutionControlPanel extends MouseAdapter implements ActionListener, MouseListener {
	
	public GbPanel rootComponent=new GbPanel();
	/**
	 * Set only while setResolutionPercentage moves the slider, so the change listener skips
	 * calling uInterface with a value that came from the caller in the first place.
	 */
	private boolean ignoreResolutionChange=false;
	/**
	 * Range 0 to 200 starting at 100; the listener divides by 100, so the slider spans scale
	 * factors 0.0 to 2.0 with 1.0 in the middle.
	 */
	private JSlider resolutionBar=new JSlider(0, 200, 100);
	private JLabel zoom_in = new JLabel(ImageLoader
			.getImageIcon(Icons.ZOOM_IN));
	private JLabel zoom_out = new JLabel(ImageLoader
			.getImageIcon(Icons.ZOOM_OUT));
	private ClientUserInterface uInterface;
	private JButton fitOneToOneButton;
	private JButton fitHeight;
	private JButton fitAll;
	private JButton showAllScreens;
	
	
	public GbPanel getRootComponent() {
		return rootComponent;
	}

	public ResolutionControlPanel(ClientUserInterface uInterface){
		this.uInterface = uInterface;
		initGraphics();
		rootComponent.setBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.BORDER_COLOR));
	}
	
	private void initGraphics(){
		
		fitOneToOneButton = new JButton(ImageLoader.getImageIcon("images/svg/computing/screen-one-to-one.svg,20"));
		fitHeight = new JButton(ImageLoader.getImageIcon("images/svg/computing/screen-fit-height.svg,20"));
		fitAll = new JButton(ImageLoader.getImageIcon("images/svg/computing/screen-fit-all.svg,20"));
		showAllScreens = new JButton(ImageLoader.getImageIcon("images/svg/computing/screen-pick.svg,20"));
		
		// Only the three fit buttons form the segmented group; showAllScreens stays a standalone
		// button.
		SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[]{fitOneToOneButton, fitHeight, fitAll});
		
		fitOneToOneButton.addActionListener(this);
		fitHeight.addActionListener(this);
		fitAll.addActionListener(this);
		showAllScreens.addActionListener(this);
		
		fitAll.setToolTipText(Language.get("TECH_UI_FIT_ALL"));
		fitHeight.setToolTipText(Language.get("TECH_UI_FIT_HEIGHT"));
		fitOneToOneButton.setToolTipText(Language.get("TECH_UI_FIT_ONE_TO_ONE"));
		showAllScreens.setToolTipText(Language.get("TECH_UI_SHOW_SCREENS"));
		
		SwingUtil.setSize(fitOneToOneButton, NorthPanel.BUTTON_SIZE_X, NorthPanel.BUTTON_SIZE_Y);
		SwingUtil.setSize(fitHeight, NorthPanel.BUTTON_SIZE_X, NorthPanel.BUTTON_SIZE_Y);
		SwingUtil.setSize(fitAll, NorthPanel.BUTTON_SIZE_X, NorthPanel.BUTTON_SIZE_Y);
		SwingUtil.setSize(showAllScreens, NorthPanel.BUTTON_SIZE_X, NorthPanel.BUTTON_SIZE_Y);
		
		// X is the running grid column, so the seven controls land in columns 0 through 6 in the
		// order they are added.
		int X=0;
		rootComponent.add(showAllScreens, X++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.VERTICAL, new ScaledInsets(1, 2, 1, 5));
		
		rootComponent.add(fitOneToOneButton, X++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.VERTICAL, new ScaledInsets(1, 2, 1, 0));
		rootComponent.add(fitHeight, X++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.VERTICAL, new ScaledInsets(1, 0, 1, 0));
		rootComponent.add(fitAll, X++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.VERTICAL, new ScaledInsets(1, 0, 1, 0));
		
		rootComponent.add(zoom_out, X++,0,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.VERTICAL, new ScaledInsets(0, 10, 0, 0));
		rootComponent.add(resolutionBar, X++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.VERTICAL, new ScaledInsets(0, 0, 0, 0));
		rootComponent.add(zoom_in, X++,0,1,1,10,1,GridBagConstraints.WEST,GridBagConstraints.VERTICAL, new ScaledInsets(0, 0, 0, 0));
		
		// Copying the maximum size and forcing its width to a scaled 80 for minimum, preferred and
		// maximum pins the slider's width while keeping its height.
		Dimension dim = resolutionBar.getMaximumSize();
		dim.width=QuaneVikLookAndFeel.scale(80);
		resolutionBar.setMaximumSize(dim);
		resolutionBar.setMinimumSize(dim);
		resolutionBar.setPreferredSize(dim);
		
		resolutionBar.setEnabled(false);
		resolutionBar.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				if (!ignoreResolutionChange){
					// The integer slider value becomes a scale factor, e.g. 125 gives 1.25.
					double value = resolutionBar.getValue();
					value /= 100;
					uInterface.setResolutionPercentage(value);
				}
			}});
		resolutionBar.setMinorTickSpacing(1);
		
		zoom_in.addMouseListener(this);
		zoom_out.addMouseListener(this);
		
		// showAllScreens is disabled neither here nor in setConnected, so it stays clickable while
		// disconnected.
		fitOneToOneButton.setEnabled(false);
		fitAll.setEnabled(false);
		fitHeight.setEnabled(false);
	}
	/**
	 * Toggles the slider and the three fit buttons together; the zoom labels and showAllScreens
	 * keep their state.
	 */
	public void setConnected(boolean connected) {
		resolutionBar.setEnabled(connected);
		fitOneToOneButton.setEnabled(connected);
		fitHeight.setEnabled(connected);
		fitAll.setEnabled(connected);
		rootComponent.repaint();
	}
	/**
	 * JSlider fires change events synchronously from setValue, so the flag must be set before and
	 * cleared after to suppress exactly this update. The cast truncates, so 1.257 becomes 125, and
	 * the slider's model clamps anything outside 0 to 200.
	 */
	public void setResolutionPercentage(double scale) {
		// set the slider value
		ignoreResolutionChange = true;
		resolutionBar.setValue((int) (scale * 100));
		ignoreResolutionChange=false;
	}
	
	/**
	 * Dispatches by event source to one ClientUserInterface call per button; any other source is
	 * ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(fitOneToOneButton)){
			uInterface.setFitOneToOne();
		}else if (e.getSource().equals(fitAll)){
			uInterface.setFitAll();
		}else if (e.getSource().equals(fitHeight)){
			uInterface.setFitHeight();
		}else if (e.getSource().equals(showAllScreens)){
			uInterface.toggleShowAllScreens();
		}
		
	}
	/**
	 * Each press on a zoom label moves the slider one step, 1% of scale, and stops at the ends, so
	 * 200 with zoom_in stays 200. ignoreResolutionChange is false here, so the listener forwards
	 * the new value to uInterface. The label's enabled state gates the step, not the slider's.
	 */
	public void mousePressed(MouseEvent e) {
		int value = resolutionBar.getValue();
		int max = resolutionBar.getMaximum();
		int min = resolutionBar.getMinimum();
		if (e.getSource() == zoom_in) {
			if (zoom_in.isEnabled()){
				if (value < max)
					resolutionBar.setValue(value+1);
			}
			
		} else if (e.getSource() == zoom_out) {
			if (zoom_out.isEnabled()){
				if (value > min){
					resolutionBar.setValue(value-1);
				}
			}

		}
		resolutionBar.repaint();
	}

}
