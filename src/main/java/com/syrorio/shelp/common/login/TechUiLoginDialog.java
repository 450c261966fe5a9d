/*
 * Modal Swing dialog that asks for a server host, port and password, shown as a three-row label
 * and field grid with Login and Exit buttons underneath; the constructor does not return until the
 * dialog is hidden. Button clicks and Enter or Escape in any field all go through
 * actionPerformed(Object), which either copies the field texts into sserver, sport and spass or
 * clears them, and then hides the dialog. Callers read the result afterwards through the getters,
 * where null means the user did not confirm with Login.
 */
package com.syrorio.shelp.common.login;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.utils.gui.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import utils.swing.images.ImageLoader;

public class TechUiLoginDialog extends JDialog implements ActionListener,KeyListener
{
	
	
	JTextField	server = new JTextField();
	JTextField	port = new JTextField();
	JPasswordField	pass = new javax.swing.JPasswordField();
	
	
	JLabel	lserver;
	JLabel	lport;
	JLabel	lpass;
	
	JPanel		main = new JPanel();
	JPanel		panel = new JPanel();
	JPanel		buttons = new JPanel();
	
	JButton		bok;
	JButton		bcancel;
	
	
	public TechUiLoginDialog(Container frame,ResourceBundle lang) 
	{
		// Passes no initial host or port, so both fields start empty and focus is not moved to the
		// password field.
		this(frame, lang, null, null);
		
	}
	
	
	public TechUiLoginDialog(Container frame,ResourceBundle lang,String inithost, String initport) 
	{
		// Modality makes setVisible(true) below block until actionPerformed hides the dialog, so
		// the getters hold the user's choice once construction returns.
		setModal(true);
		
		lserver	= new JLabel(lang.getString("SERVER_HOST_OR_IP"));
		lport	= new JLabel(lang.getString("SERVER_PORT"));
		lpass	= new JLabel(lang.getString("SERVER_PASSWORD"));
		
		bok	= new JButton(lang.getString("LOGIN"),ImageLoader.getImageIcon("images/svg/arrows/right-moving.svg,16"));
		bcancel	= new JButton(lang.getString("EXIT"),ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"));
		
				
		// add components to panel
		GuiUtils.centreComponent(this, frame, 300, 300);
		
		GridBagLayout gbl = new GridBagLayout();
		// Labels get weightx 100 and fields get 300, so extra width is split 1:3 in favour of the
		// fields.
		gbl.setConstraints(lserver, 	new GridBagConstraints(0, 0, 1, 1, 100, 100, GridBagConstraints.CENTER,    	GridBagConstraints.HORIZONTAL, 	new Insets(2, 2, 2, 2), 0, 0));
		gbl.setConstraints(server,		new GridBagConstraints(1, 0, 1, 1, 300, 100, GridBagConstraints.CENTER,    	GridBagConstraints.HORIZONTAL, 	new Insets(2, 2, 2, 2), 0, 0));
		gbl.setConstraints(lport, 		new GridBagConstraints(0, 1, 1, 1, 100, 100, GridBagConstraints.CENTER,    	GridBagConstraints.HORIZONTAL, 	new Insets(2, 2, 2, 2), 0, 0));
		gbl.setConstraints(port,		new GridBagConstraints(1, 1, 1, 1, 300, 100, GridBagConstraints.CENTER,  		GridBagConstraints.HORIZONTAL, 	new Insets(2, 2, 2, 2), 0, 0));
		gbl.setConstraints(lpass, 		new GridBagConstraints(0, 2, 1, 1, 100, 100, GridBagConstraints.CENTER,  	GridBagConstraints.HORIZONTAL,	new Insets(2, 2, 2, 2), 0, 0));
		gbl.setConstraints(pass,		new GridBagConstraints(1, 2, 1, 1, 300, 100, GridBagConstraints.CENTER,    	GridBagConstraints.HORIZONTAL, 	new Insets(2, 2, 2, 2), 0, 0));
		
		panel.setLayout(gbl);
		panel.add(server);
		panel.add(port);
		panel.add(pass);
		panel.add(lserver);
		panel.add(lport);
		panel.add(lpass);
		
		
		getContentPane().add(main);
		
		main.setLayout(new BorderLayout());
		main.add("Center",panel);
		main.add("South",buttons);
		
		buttons.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttons.add(bok);
		buttons.add(bcancel);
		
		bok.addActionListener(this);
		bcancel.addActionListener(this);
		
		server.addKeyListener(this);
		port.addKeyListener(this);
		pass.addKeyListener(this);
		
		
		setTitle(ClientBranding.get().getApplicationName(false)+" "+lang.getString("SERVER_LOGIN"));
		
		
		
		pack();
		
		
		
		
		Rectangle bounds = getBounds();
		
		
		// Enforces a minimum width of 300 after pack(), then recentres using the packed height.
		if (bounds.width<300)
			bounds.width=300;
		
		GuiUtils.centreComponent(this, frame,bounds.width,bounds.height);
		

		if( inithost != null )
			server.setText( inithost );
			
		if( initport != null )
			port.setText( initport );
			
		// When both host and port are prefilled, only the password is left to enter, so the cursor
		// goes there.
		if( inithost != null && initport != null )
		{
			pass.requestFocus();
			pass.grabFocus();
		}
		
		
		setVisible(true);
		
		if( inithost != null && initport != null )
		{
			pass.requestFocus();
			pass.grabFocus();
		}
	}
	
	
	
	public String getServer()
	{
		return sserver;
	}
	
	
	
	public String getPort()
	{
		return sport;
	}
	
	
	public String getPass()
	{
		return spass;
	}
	
	
	
	
	/**
	 * These stay null until Login is pressed; Exit or Escape resets them to null.
	 */
	String sserver=null;
	String sport=null;
	String spass=null;
	
	
	public void actionPerformed(ActionEvent e) 
	{
		Object o = e.getSource();
		
		actionPerformed(o);
	}
	/**
	 * Shared by the button listener and keyPressed; a source that is neither button hides the
	 * dialog and leaves the stored values unchanged.
	 */
	public void actionPerformed(Object o)
	{
		if (o==bok)
		{
			sserver=server.getText();
			sport=port.getText();
			spass=pass.getText();
		}
		else if (o==bcancel)
		{
			sserver=null;
			sport=null;
			spass=null;
		}
		
		setVisible(false);
	}
	
	
	
	/**
	 * Only key presses in the three text fields reach this, because the listener is attached to
	 * them alone; Enter acts as Login and Escape as Exit.
	 */
	public void keyPressed(KeyEvent e) 
	{
		if (e.getKeyCode()==KeyEvent.VK_ENTER)
			actionPerformed(bok);
		else if (e.getKeyCode()==KeyEvent.VK_ESCAPE)
			actionPerformed(bcancel);
	}
	
	public void keyReleased(KeyEvent arg0) 
	{
	}
	
	public void keyTyped(KeyEvent arg0) 
	{
	}
	
}
