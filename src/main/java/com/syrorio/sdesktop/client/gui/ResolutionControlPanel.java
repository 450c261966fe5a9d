/*
 * Builds a toolbar of zoom and fit controls for the remote screen view and forwards each user
 * action to a ClientUserInterface. Three fit buttons form a segmented group, and a separate fourth
 * button toggles showing all screens. A 0 to 200 slider sets the scale as its value divided by
 * 100, and the zoom-in and zoom-out labels step it by one. The slider and fit buttons start
 * disabled until connected() is called. setResolutionPercentage lets the interface push its
 * current scale into the slider without having it sent back.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.shelp.common.Language;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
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
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Extends MouseAdapter so that only mouseClicked has to be overridden for the zoom labels.
 */
public class ResolutionControlPanel extends MouseAdapter implements
		ActionListener,MouseListener {
	public GbPanel rootComponent = new GbPanel();

	/**
	 * Set while setResolutionPercentage moves the slider, so the change listener does not send
	 * that value back to the interface.
	 */
	private boolean ignoreResolutionChange = false;
	/**
	 * The slider value v maps to a scale of v / 100: 100 gives 1.0, 200 gives 2.0 and 0 gives 0.0.
	 */
	private JSlider resolutionBar = new JSlider(0, 200, 100);
	private JLabel zoom_in = new JLabel(ImageLoader.getImageIcon("images/svg/computing/zoom-in.svg,12"));
	private JLabel zoom_out = new JLabel(ImageLoader.getImageIcon("images/svg/computing/zoom-out.svg,12"));

	private ClientUserInterface uInterface;

	private JButton fitOneToOneButton;
	private JButton fitHeight;
	private JButton fitAll;
	private JButton showAllScreens;
	
	public GbPanel getRootComponent() {
		return rootComponent;
	}
	
	public ResolutionControlPanel(ClientUserInterface uInterface) {
		this.uInterface = uInterface;
		initGraphics();
		rootComponent.setBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.BORDER_COLOR));
	}

	private void initGraphics() {
		fitOneToOneButton = new JButton(ImageLoader.getImageIcon("images/svg/computing/screen-one-to-one.svg,20"));
		fitHeight = new JButton(ImageLoader.getImageIcon("images/svg/computing/screen-fit-height.svg,20"));
		fitAll = new JButton(ImageLoader.getImageIcon("images/svg/computing/screen-fit-all.svg,20"));
		showAllScreens = new JButton(ImageLoader.getImageIcon("images/svg/computing/screen-pick.svg,20"));
		// Only the three fit buttons are grouped. showAllScreens stands apart, separated by its 5
		// px right inset.
		SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[] {
			fitOneToOneButton, fitHeight, fitAll
		});
				
		
		fitOneToOneButton.addActionListener(this);
		fitHeight.addActionListener(this);
		fitAll.addActionListener(this);
		showAllScreens.addActionListener(this);
		
		fitAll.setToolTipText(Language.get("TECH_UI_FIT_ALL"));
		fitHeight.setToolTipText(Language.get("TECH_UI_FIT_HEIGHT"));
		fitOneToOneButton.setToolTipText(Language.get("TECH_UI_FIT_ONE_TO_ONE"));
		showAllScreens.setToolTipText(Language.get("TECH_UI_SHOW_SCREENS"));
		SwingUtil.setSize(fitOneToOneButton,NorthPanel.BUTTON_SIZE_X,NorthPanel.BUTTON_SIZE_Y);
		SwingUtil.setSize(fitHeight,NorthPanel.BUTTON_SIZE_X,NorthPanel.BUTTON_SIZE_Y);
		SwingUtil.setSize(fitAll,NorthPanel.BUTTON_SIZE_X,NorthPanel.BUTTON_SIZE_Y);
		SwingUtil.setSize(showAllScreens,NorthPanel.BUTTON_SIZE_X,NorthPanel.BUTTON_SIZE_Y);
		
		// X increases after each add, so components fill columns 0 to 6 in the order they are
		// added, and inserting one shifts every later column.
		int X = 0;
		rootComponent.add(showAllScreens,X++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(1, 2, 1, 5));
		rootComponent.add(fitOneToOneButton,X++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(1, 2, 1, 0));
		rootComponent.add(fitHeight,X++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(1, 0, 1, 0));
		rootComponent.add(fitAll,X++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(1, 0, 1, 0));
		rootComponent.add(zoom_out,X++,0,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.BOTH,new Insets(0, 10, 0, 0));
		rootComponent.add(resolutionBar,X++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0, 0, 0, 0));
		// zoom_in is the only cell with horizontal weight (10), so it takes all the extra width
		// and the other controls stay packed to its left.
		rootComponent.add(zoom_in,X++,0,1,1,10,1,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0, 0, 0, 0));
		
		// Setting maximum, minimum and preferred to the same size fixes the slider width at 80
		// while keeping its own height.
		Dimension dim = resolutionBar.getMaximumSize();
		dim.width = 80;
		resolutionBar.setMaximumSize(dim);
		resolutionBar.setMinimumSize(dim);
		resolutionBar.setPreferredSize(dim);
		resolutionBar.setEnabled(false);
		resolutionBar.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Fires on every value change, including while dragging and on each zoom-label
				// step. For example, a value of 150 sends 1.5.
				if (!ignoreResolutionChange) {
					double value = resolutionBar.getValue();
					value /= 100;
					uInterface.setResolutionPercentage(value);
				}
			}
		});
		resolutionBar.setMinorTickSpacing(1);
		
		zoom_in.addMouseListener(this);
		zoom_out.addMouseListener(this);
		
		// showAllScreens is not disabled here, so it works before connected().
		fitOneToOneButton.setEnabled(false);
		fitAll.setEnabled(false);
		fitHeight.setEnabled(false);
	}

	public void connected() {
		resolutionBar.setEnabled(true);
		fitOneToOneButton.setEnabled(true);
		fitHeight.setEnabled(true);
		fitAll.setEnabled(true);
	}
	
	/**
	 * The cast truncates, so a scale of 1.257 sets 125. JSlider clamps values outside 0 to 200 to
	 * that range.
	 */
	public void setResolutionPercentage(double scale) {
		ignoreResolutionChange = true;
		resolutionBar.setValue((int)(scale * 100));
		ignoreResolutionChange = false;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(fitOneToOneButton))
			uInterface.setFitOneToOne();
		else if (e.getSource().equals(fitAll))
			uInterface.setFitAll();
		else if (e.getSource().equals(fitHeight))
			uInterface.setFitHeight();
		else if (e.getSource().equals(showAllScreens))
			uInterface.toggleShowAllScreens();
	}

	/**
	 * Steps the slider by 1, which is a scale change of 0.01, and stops at the slider's bounds.
	 * setValue fires the change listener, so each step reaches the interface.
	 */
	@Override
	public void mouseClicked(MouseEvent e){
		int value = resolutionBar.getValue();
		int max = resolutionBar.getMaximum();
		int min = resolutionBar.getMinimum();
		if(e.getSource()==zoom_in && value<max){
			resolutionBar.setValue(value+1);
		}else if(e.getSource()==zoom_out && value>min){
			resolutionBar.setValue(value-1);
		}
		resolutionBar.repaint();
		
	}

}
