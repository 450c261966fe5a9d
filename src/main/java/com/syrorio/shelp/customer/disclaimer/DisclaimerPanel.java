/*
 * Displays read-only disclaimer text in a wrapped, scrollable area with an accept button, plus a
 * caller-supplied panel of extra options beneath the text. Clicking accept calls the
 * DisclaimerListener's disclaimerAccepted. The supplied key listener is attached to the scroll
 * pane and the text area so the owner can react to keys there.
 */
package com.syrorio.shelp.customer.disclaimer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import utils.swing.components.OnlyVerticalScrollPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;

public class DisclaimerPanel extends JPanel  implements ActionListener {
	JButton bok;
	DisclaimerListener listener;
	ResourceBundle lang;
	
	public DisclaimerPanel(ResourceBundle lang, String text, DisclaimerListener listener, JPanel embed, KeyListener keyListener) {
		this.lang = lang;
		this.listener = listener;

		
		bok = new JButton(lang.getString("ACCEPT"), ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));

		
		SHButtonUI.makeButtonBlue(bok);
		
		setLayout(new BorderLayout());		

		JTextArea area = new JTextArea();
		area.setText(text);
		area.setEditable(false);
		
		area.setWrapStyleWord(true);
		area.setLineWrap(true);
		area.setBorder(null);
		
		// The one-cell grid stretches the text area across the wrapper, and copying the area's
		// background makes the padding blend in.
		JPanel textAreaWrapper = new JPanel(new GridLayout(1,1));
		textAreaWrapper.setBorder(SHBorderFactory.createEmptyBorder(3,3,3,3));
		textAreaWrapper.setBackground(area.getBackground());
		textAreaWrapper.add(area);
		
		JScrollPane sp = new JScrollPane(new OnlyVerticalScrollPanel(textAreaWrapper));
		sp.getViewport().setBackground(area.getBackground());
		sp.setBorder(SHBorderFactory.createMatteBorder(1, 1, 1, 1, SHStyle.BORDER_COLOR));

		JPanel stuff = new JPanel();
		stuff.setBorder(SHBorderFactory.createEmptyBorder(3,3,3,3));
		stuff.setLayout(new BorderLayout());
		stuff.add("Center", sp);
		stuff.add("South", embed);
		// Each direct child of embed gets the default JLabel font, which means embed must not be
		// null. Components nested deeper keep their own fonts.
		for(int i = 0; i < embed.getComponentCount(); i++) {
			embed.getComponent(i).setFont(new JLabel().getFont());
		}
		
		add("Center", stuff);
		
		JPanel buttons = new JPanel();
		add("South", buttons);
		buttons.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttons.add(bok);
				
		sp.addKeyListener(keyListener);
		area.addKeyListener(keyListener);
		
		bok.addActionListener(this);
	}	

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		
		if(o == bok) {
			listener.disclaimerAccepted();
		}
	}
}
