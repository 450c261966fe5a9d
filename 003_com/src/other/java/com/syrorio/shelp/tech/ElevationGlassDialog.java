/*
 * A modal glass dialog that asks for a username and password to run with elevated rights, or lets
 * the user tick a box to ask the remote side for elevation instead. The constructor builds the
 * layout, puts the default username in the login field, picks which field gets focus, then shows
 * the dialog. The OK and Cancel buttons, and Enter or Escape typed in either text field, all go
 * through one dispatcher. It writes the results into package fields, which callers then read
 * through the three getters.
 */
package com.syrorio.shelp.tech;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;

import utils.swing.JFixedWidthPasswordField;
import utils.swing.JFixedWidthTextField;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ElevationGlassDialog extends ScaledGlassDialog implements ActionListener, KeyListener
{
	private JCheckBox requestRemote = new JCheckBox();
	private JTextField login = new JFixedWidthTextField();
	private JPasswordField pass = new JFixedWidthPasswordField();
	private JLabel llogin;
	private JLabel lpass;
	private JPanel main = new JPanel();
	private JPanel panel = new JPanel();
	private GbPanel buttons = new GbPanel();
	private JButton bok;
	private JButton bcancel;
	private String defaultUsername = "";
	public ElevationGlassDialog(RootPaneContainer frame, String defaultUsername)
	{
		super(frame, 400, 250, true, true, false);
		this.defaultUsername = defaultUsername;
		this.setModal(true);
		this.initUI(false);
		initFocus();
		this.setVisible(true);
	}
	private void initFocus()
	{
		this.login.setText(this.defaultUsername);
		// An empty or null default leaves the user to type a name, so the login field gets focus;
		// otherwise the name is already filled in and focus goes straight to the password field.
		if((this.defaultUsername == null) || (this.defaultUsername.length() == 0))
		{
			this.setFocusComponent(login);
		}
		else
		{
			this.setFocusComponent(pass);
		}
	}
	private void initUI(boolean showHost)
	{
		JLabel icon = new JLabel(ImageLoader.getImageIcon("images/svg/general/lock.svg,48"));
		JWrapLabel description = new JWrapLabel("<html>" + Language.get("ELEVATION_DESCRIPTION") + "</html>");
		description.setHorizontalAlignment(SwingConstants.CENTER);
		llogin = new JLabel(Language.get("SERVER_USERNAME") + ": ");
		llogin.setHorizontalAlignment(SwingConstants.RIGHT);
		lpass = new JLabel(Language.get("SERVER_PASSWORD") + ": ");
		lpass.setHorizontalAlignment(SwingConstants.RIGHT);
		bok = new JButton(Language.get("ELEVATE"), ImageLoader.getImageIcon("images/svg/arrows/right-moving.svg,16"));
		bcancel = new JButton(Language.get("CANCEL"), ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"));
		SHButtonUI.makeButtonBlue(bok);
		
		GridBagLayout gbl = new GridBagLayout();
		this.panel.setLayout(gbl);
		// Rows start at 1 because row 0 is kept for the icon and description header, which is
		// placed at gridy 0 further down.
		int Y = 1;
		int X = 0;
		int buffer = 5;
		int leftBuffer = 30;
		
		requestRemote.setSelected(false);
		requestRemote.setText(Language.get("ELEVATE_REMOTE"));
		// The checkbox spans both columns, and Y++ moves the next pair to row 2.
		gbl.setConstraints(requestRemote, new GridBagConstraints(X,Y++,2,1,300,100,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new ScaledInsets(buffer,buffer,3,3),0,0));

		gbl.setConstraints(llogin,new GridBagConstraints(X,Y,1,1,0,100,GridBagConstraints.EAST,GridBagConstraints.NONE,new ScaledInsets(buffer,buffer,3,3),0,0));
		// Label weight 0 against field weight 300 gives all spare width to the text field, so
		// labels stay right-aligned against their fields.
		gbl.setConstraints(login,new GridBagConstraints(X+1,Y++,1,1,300,100,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new ScaledInsets(buffer, 2, 3, leftBuffer),0,0));

		gbl.setConstraints(lpass,new GridBagConstraints(X,Y,1,1,0,100,GridBagConstraints.EAST,GridBagConstraints.NONE,new ScaledInsets(3,leftBuffer,3,3),0,0));
		gbl.setConstraints(pass,new GridBagConstraints(X+1,Y++,1,1,300,100,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new ScaledInsets(3, 2, 3, leftBuffer),0,0));
		// The buffer is cut to 3 from here on, so the header panel gets tighter insets than the
		// checkbox and login rows.
		buffer = 3;
		JPanel panel2 = new JPanel();
		GridBagLayout gbl1 = new GridBagLayout();
		panel2.setLayout(gbl1);
		gbl1.setConstraints(icon, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new ScaledInsets(buffer,buffer,buffer,buffer),0,0));
		gbl1.setConstraints(description, new GridBagConstraints(1,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new ScaledInsets(buffer,buffer,buffer,buffer),0,0));
		panel2.add(icon);
		panel2.add(description);
		// The header panel spans both columns at row 0, above the checkbox row.
		gbl.setConstraints(panel2, new GridBagConstraints(0,0,2,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new ScaledInsets(buffer,buffer,buffer,buffer),0,0));
		
		this.panel.add(panel2);
		this.panel.add(requestRemote);
		this.panel.add(login);
		this.panel.add(pass);
		this.panel.add(llogin);
		this.panel.add(lpass);
		
		this.getContentPane().add(this.main);
		this.main.setLayout(new BorderLayout());
		this.main.add("Center",this.panel);
		this.main.add("South",this.buttons);
		SwingUtil.setSizesToWidest(bok, bcancel);
		
		// Cancel has weightx 1 and is anchored EAST, so it takes up all the spare width and pushes
		// both buttons to the right edge, with OK (weight 0) last.
		this.buttons.add(bcancel,0,0,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE,new ScaledInsets(0,0,0,10));
		this.buttons.add(bok,1,0,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.NONE,new ScaledInsets(0,10,0,0));
		this.buttons.setBorder(SHBorderFactory.createEmptyBorder(10,10,10,10));
		
		this.bok.addActionListener(this);
		this.bcancel.addActionListener(this);
		// The key listeners sit only on the two text fields, so Enter and Escape work only while
		// one of them has focus.
		this.login.addKeyListener(this);
		this.pass.addKeyListener(this);
		this.requestRemote.addActionListener(this);
		
		this.setTitle(ClientBranding.get().getApplicationName(false) + " " + Language.get("ELEVATION_TITLE"));
	}
	/**
	 * These return what was captured when the dialog closed: null name and password after Cancel
	 * or before any button, and the checkbox state from the last OK.
	 */
	public boolean mustPromptRemote()
	{
		return this.spromptRemote;
	}
	public String getPass()
	{
		return this.spass;
	}
	public String getUName()
	{
		return this.slogin;
	}
	String spass = null;
	String slogin = null;
	boolean spromptRemote = false;
	public void actionPerformed(ActionEvent e)
	{
		Object o = e.getSource();
		actionPerformed(o);
	}
	/**
	 * Picks the action by the identity of the source, so keyPressed can pass the button objects
	 * directly and get the same behaviour as a click.
	 */
	public void actionPerformed(Object o)
	{
		if(o == this.bok)
		{
			// The checkbox state, password and login are all captured together on OK, even when
			// the credential fields are disabled.
			spromptRemote = requestRemote.isSelected();
			try {
				// If reading the password throws, an empty string is stored so the caller still
				// gets a non-null value after OK.
				spass = new String(this.pass.getPassword());
			} catch (Exception e) {
				e.printStackTrace();
				spass = "";
			}
			slogin = this.login.getText();

			this.setVisible(false);
		}
		else if(o == this.bcancel)
		{
			// Cancel clears both credentials to null; spromptRemote keeps its earlier value.
			this.spass = null;
			this.slogin = null;
			this.setVisible(false);
		}
		else if(o == this.requestRemote)
		{
			// Credentials are only needed when not requesting elevation from the remote user
			boolean on = !requestRemote.isSelected(); 
			login.setEnabled(on);
			llogin.setEnabled(on);
			pass.setEnabled(on);
			lpass.setEnabled(on);
		}
	}
	public void keyPressed(KeyEvent e)
	{
		// Enter takes the OK path whatever the checkbox state, the same as clicking the button.
		if(e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			actionPerformed(this.bok);
		}
		else if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			actionPerformed(this.bcancel);
		}
	}
	/**
	 * No-op, because KeyListener requires this method and only keyPressed is used.
	 */
	public void keyReleased(KeyEvent e)
	{
	}
	public void keyTyped(KeyEvent e)
	{
	}
	/**
	 * A manual harness that opens a blank frame and the dialog with a localized default username,
	 * so focus starts in the password field.
	 */
	public static void main(String[] args) {
		QuaneVikFrame frame = new QuaneVikFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(500, 500);
		frame.setVisible(true);
		ElevationGlassDialog ld = new ElevationGlassDialog(frame,Language.get("ADMINISTRATOR"));
	}
}
