/*
 * Builds a toolbar row with a show-all-screens toggle, three fit-mode buttons in a segmented
 * group, and a zoom slider between zoom-out and zoom-in icons, and forwards user actions to the
 * GUI. Button clicks map to GUI fit or toggle calls in actionPerformed. Slider moves become
 * setResolutionPercentage calls with the value divided by 100, so 150 becomes 1.5.
 * setResolutionPercentage lets the GUI push its scale into the slider without that change being
 * sent back. The fit buttons and the slider start disabled until setConnected(true), while the
 * screen toggle stays enabled throughout.
 */
package com.syrorio.sdesktop.client.gui.screenpanel;

import com.syrorio.sdesktop.client.gui.GUI;
import com.syrorio.sdesktop.client.gui.NorthPanel;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;

import java.awt.Color;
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

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ResolutionControlPanel extends MouseAdapter implements ActionListener, MouseListener
{
	public	GbPanel		rootComponent				=	new	
													GbPanel();
	/**
	 * True only while setResolutionPercentage writes to the slider, so the change listener skips
	 * the echo back to the GUI.
	 */
	private	boolean	 	ignoreResolutionChange 	= 	false;
	/**
	 * The range 0 to 200, starting at 100, maps to scale factors 0.0 to 2.0, starting at 1.0,
	 * after the division by 100.
	 */
	private	JSlider 	resolutionBar			=	new	
													JSlider(0, 200, 100);
    private JLabel 		zoom_in 				=	new	
                                                    JLabel(ImageLoader.getImageIcon(TechnicianIcons.ZOOM_IN));
	private JLabel 		zoom_out 				=	new	
		                                            JLabel(ImageLoader.getImageIcon(TechnicianIcons.ZOOM_OUT));

	private	GUI			uInterface;
	private	JButton		fitOneToOneButton;
	private JButton 	fitHeight;
	private JButton 	fitAll;
	private JButton     showAllScreens;
	
	public GbPanel getRootComponent()
	{
		return rootComponent;
	}

	public ResolutionControlPanel(GUI uInterface)
	{
		this.uInterface = uInterface;
		
		initGraphics();

        rootComponent.setBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.BORDER_COLOR));
	}
	
	private void initGraphics()
	{
        fitOneToOneButton       = new JButton(ImageLoader.getImageIcon(TechnicianIcons.RESOLUTION_ONE_2_ONE));
		fitHeight  =  new JButton(ImageLoader.getImageIcon(TechnicianIcons.RESOLUTION_FIT_HEIGHT));
		fitAll     				= new JButton(ImageLoader.getImageIcon(TechnicianIcons.RESOLUTION_FIT_ALL));
        showAllScreens     		= new JButton(ImageLoader.getImageIcon(TechnicianIcons.SHOW_ALL_SCREENS));
		SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[] {
                fitOneToOneButton,
				fitHeight,
				fitAll,
		});
        fitOneToOneButton.addActionListener(this);
		fitHeight.addActionListener(this);
		fitAll.addActionListener(this);
        showAllScreens.addActionListener(this);

        fitAll.setToolTipText(Language.get("TECH_UI_FIT_ALL"));
        fitHeight.setToolTipText(Language.get("TECH_UI_FIT_HEIGHT"));
        fitOneToOneButton.setToolTipText(Language.get("TECH_UI_FIT_ONE_TO_ONE"));
        showAllScreens.setToolTipText(Language.get("TECH_UI_SHOW_SCREENS"));

		SwingUtil.setSize(fitOneToOneButton,    NorthPanel.BUTTON_SIZE_X, NorthPanel.BUTTON_SIZE_Y);
		SwingUtil.setSize(fitHeight,  NorthPanel.BUTTON_SIZE_X, NorthPanel.BUTTON_SIZE_Y);
		SwingUtil.setSize(fitAll,     NorthPanel.BUTTON_SIZE_X, NorthPanel.BUTTON_SIZE_Y);
        SwingUtil.setSize(showAllScreens,     NorthPanel.BUTTON_SIZE_X, NorthPanel.BUTTON_SIZE_Y);

		// X increases after each add, so every component takes the next grid column of a single
		// row in the order added.
		int X = 0;
        rootComponent.add(showAllScreens,    X++, 0, 1, 1,  0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,   new ScaledInsets(1, 2, 1, 5));
		rootComponent.add(fitOneToOneButton,    X++, 0, 1, 1,  0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,   new ScaledInsets(1, 2, 1, 0));
		rootComponent.add(fitHeight, X++, 0, 1, 1,  0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,   new ScaledInsets(1, 0, 1, 0));
		rootComponent.add(fitAll,    X++, 0, 1, 1,  0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,   new ScaledInsets(1, 0, 1, 0));
		rootComponent.add(zoom_out,  X++, 0, 1, 1,  0, 1, GridBagConstraints.EAST,   GridBagConstraints.VERTICAL,   new ScaledInsets(0, 10, 0, 0));
		rootComponent.add(resolutionBar,   X++, 0, 1, 1,  0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,   new ScaledInsets(0, 0, 0, 0));
		// zoom_in is the only column with a nonzero weightx and is anchored WEST, so all extra
		// horizontal space lands in its column and the controls stay packed to the left.
		rootComponent.add(zoom_in,   X++, 0, 1, 1,  10, 1, GridBagConstraints.WEST,   GridBagConstraints.VERTICAL,   new ScaledInsets(0, 0, 0, 0));

		// The same Dimension is used as the maximum, minimum and preferred size, which fixes the
		// slider width at 80 scaled units and keeps the height taken from getMaximumSize.
		Dimension dim = resolutionBar.getMaximumSize();
		dim.width = QuaneVikLookAndFeel.scale(80);
		resolutionBar.setMaximumSize(dim);
		resolutionBar.setMinimumSize(dim);
		resolutionBar.setPreferredSize(dim);

		resolutionBar.setEnabled(false);
		// This listener also fires for the setValue calls in mousePressed, so clicks on the zoom
		// icons reach the GUI through this path. For example, a value of 75 is sent as 0.75.
		resolutionBar.addChangeListener(e -> {
            if(!ignoreResolutionChange)
            {
                double value = resolutionBar.getValue();
                value /= 100;
                uInterface.setResolutionPercentage(value);
            }
        });

		resolutionBar.setMinorTickSpacing(1);

		zoom_in.addMouseListener(this);
		zoom_out.addMouseListener(this);

		// showAllScreens is not disabled here or in setConnected, so it works even while
		// disconnected.
		fitOneToOneButton.setEnabled(false);
		fitAll.setEnabled(false);
		fitHeight.setEnabled(false);

	}

	/**
	 * Toggles the slider and the three fit buttons together. The zoom icons and showAllScreens are
	 * left as they are.
	 */
	public void setConnected(boolean connected)
	{
		resolutionBar.setEnabled(connected);
		fitOneToOneButton.setEnabled(connected);
		fitHeight.setEnabled(connected);
		fitAll.setEnabled(connected);

		rootComponent.repaint();
	}

	/**
	 * The scale is truncated to an integer, so 1.257 becomes 125. JSlider clamps values to its
	 * range, so 2.5 becomes 250 and then 200. The flag is raised only around setValue, so the
	 * listener ignores exactly this change.
	 */
	public void setResolutionPercentage(double scale) {
        ignoreResolutionChange = true;
		resolutionBar.setValue((int) (scale * 100));
        ignoreResolutionChange = false;
    }
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Dispatch compares event sources. A source that matches none of the buttons is ignored.
		if(e.getSource().equals(fitOneToOneButton))
		{
			uInterface.setFitOneToOne();
		}
		else if(e.getSource().equals(fitAll))
		{
			uInterface.setFitAll();
		}
		else if(e.getSource().equals(fitHeight))
		{
			uInterface.setFitHeight();
		}
		else if(e.getSource().equals(showAllScreens))
		{
			uInterface.toggleShowAllScreens();
		}
	}

	/**
	 * Each press moves the slider one step (0.01 of scale) and stays inside min and max; the
	 * slider's change listener then forwards the new value. It reacts to a press only, so holding
	 * the mouse down does not repeat.
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		int value = resolutionBar.getValue();
		int max = resolutionBar.getMaximum();
		int min = resolutionBar.getMinimum();

		if(e.getSource() == zoom_in && zoom_in.isEnabled() && (value < max))
		{
			resolutionBar.setValue(value + 1);
		}
		else if(e.getSource() == zoom_out && zoom_out.isEnabled() && (value > min))
		{
			resolutionBar.setValue(value - 1);
		}
		
		resolutionBar.repaint();
	}

	/**
	 * Only the container's background changes; the child components keep their own.
	 */
	public void setBackground(Color background) {
		rootComponent.setBackground(background);		
	}
}
