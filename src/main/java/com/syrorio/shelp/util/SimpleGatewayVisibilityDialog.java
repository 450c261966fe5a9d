/*
 * Shows a fixed-size frame that cannot be closed from its title bar, with an icon on the left, a
 * message of one or more lines in the centre and an optional single button at the bottom. The
 * constructor builds the whole layout. By default the button hides the window through
 * actionPerformed, but addActionListener replaces that behaviour with the caller's listener.
 * setVisible also raises the window and asks the OS for foreground focus when it is shown.
 */
package com.syrorio.shelp.util;

import com.syrorio.sdesktop.ClientBranding;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.ostools.osx.OSXAdapter;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.layout.GbPanel;

public class SimpleGatewayVisibilityDialog extends QuaneVikFrame implements ActionListener
{
	JButton cancel;

	public SimpleGatewayVisibilityDialog(String title, String button, Icon icon, String text, Icon buttonIcon)
	{
		super(title);
		
		int W=500;
		int H=150+EMPTY_WINDOW_DECORATIONS_HEIGHT;
		
		setLocationRelativeTo(null);
		setSize(W,H);
		
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		try
		{
			setIconImage(ClientBranding.get().getLogo32(true).getImage());
		}
		catch (Throwable t) { t.printStackTrace(); }
		
		JPanel main=new JPanel();
		getContentPane().add(main);
		main.setLayout(new BorderLayout());
		
		// The button is always created and wired to this listener, but it is only placed on screen
		// when a label is given. With a null label the dialog has no button at all.
		cancel = new JButton(button);
		
		if(buttonIcon != null)
			cancel.setIcon(buttonIcon);
		
		if(button != null)
		{
			JPanel buttons=new JPanel();
			main.add("South", buttons);
			buttons.setLayout(new FlowLayout(FlowLayout.CENTER));
			buttons.add(cancel);
		}

		JPanel icony=new JPanel();
		icony.setLayout(new BorderLayout());
		icony.add("West", new JLabel("  "));
		icony.add("Center", new JLabel("",icon,JLabel.CENTER));
		icony.add("East", new JLabel("  "));
		main.add("West", icony);
		
		// Blank filler panels with weight 1000 sit above and below the text rows, so the lines
		// stay vertically centred in the space left of the icon.
		GbPanel gb=new GbPanel(new ScaledInsets(3,3,3,3));
		int HH=0;
		gb.add(new JPanel(),0, HH++,1,1,100,1000,10,1);
		
		// Each newline in the text starts a new label. For example, "a\nb" gives two rows. A null
		// text throws NullPointerException here.
		String[] lines = text.split("\n");
		for(int i=0;i<lines.length;i++)
		{
    		gb.add(new JLabel(lines[i],JLabel.LEFT),0,HH++,1,1,100,10,17,2);
		}
		gb.add(new JPanel(),0, HH++,1,1,100,1000,10,1);
		
		main.add("Center", gb);
		
		cancel.addActionListener(this);
		
	}
	
	public void addActionListener(ActionListener al)
	{
		// Removing this listener first means a click no longer hides the window, so the new
		// listener is responsible for closing it.
		cancel.removeActionListener(this);
		cancel.addActionListener(al);
	}

	public void setVisible(boolean b) {
		super.setVisible(b);
		if (b) {
			toFront();
			requestFocus();
			OSXAdapter.requestForeground(false);
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		setVisible(false);
	}
}
