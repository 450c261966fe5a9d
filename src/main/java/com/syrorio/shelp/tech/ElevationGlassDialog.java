/*
 * Modal credential prompt shown over a window's glass pane. It asks for a username and password,
 * or for a remote request instead, and keeps the user's choice in fields that callers read through
 * getters. The constructor builds the layout, prefills the username, sets focus and then shows the
 * dialog. Button clicks, the checkbox, and Enter or Escape in either text field all go through
 * actionPerformed(Object). That method either stores the entries and hides the dialog, nulls them
 * and hides it, or toggles the credential fields.
 */
package com.syrorio.shelp.tech;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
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
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ElevationGlassDialog extends ScaledGlassDialog implements ActionListener, KeyListener {
	private JCheckBox 			requestRemote = new JCheckBox();
	private JTextField 			login = new JFixedWidthTextField();
	private JLabel				llogin; 
	private JPasswordField 		pass = new JFixedWidthPasswordField();
	private JLabel				lpass;
	private JPanel				main = new JPanel();
	private JPanel				panel = new JPanel();
	private GbPanel				buttons = new GbPanel();
	private JButton 			bok; 
	private JButton 			bcancel;
	/**
	 * Prefilled into the login field, and whether it is empty decides where focus starts.
	 */
	private String				defaultUsername = "";

	/**
	 * initUI must run before initFocus, because initFocus writes into the login field and picks
	 * its focus target from components that initUI registers.
	 */
	public ElevationGlassDialog(RootPaneContainer frame, String defaultUsername) {
		super(frame,400,250,true,true,false);
		this.defaultUsername = defaultUsername;
		setModal(true);
		initUI(false);
		initFocus();
		setVisible(true);
	}
	
	/**
	 * With a known username the caret starts in the password field, so the user only types the
	 * secret; a null or empty username starts on the username field.
	 */
	private void initFocus() {
		login.setText(defaultUsername);
		if (defaultUsername == null || defaultUsername.length() == 0)
			setFocusComponent(login);
		else
			setFocusComponent(pass);
	}

	
	private void initUI(boolean showHost) {
		JLabel 			label;
		JWrapLabel		label2;

		label = new JLabel (ImageLoader.getImageIcon("images/svg/general/lock.svg,48"));
		label2 = new JWrapLabel("<html>"+Language.get("ELEVATION_DESCRIPTION")+"</html>");
		label2.setHorizontalAlignment(SwingConstants.CENTER);

		llogin = new JLabel(Language.get("SERVER_USERNAME")+": ");
		llogin.setHorizontalAlignment(SwingConstants.RIGHT);
		lpass = new JLabel(Language.get("SERVER_PASSWORD")+": ");
		lpass.setHorizontalAlignment(SwingConstants.RIGHT);
		bok = new JButton(Language.get("ELEVATE"), 
				ImageLoader.getImageIcon("images/svg/arrows/right-moving.svg,16"));
		bcancel = new JButton(Language.get("CANCEL"), 
				ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"));
		SHButtonUI.makeButtonBlue(bok);
		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);
		
		// Row 0 is kept for the icon-and-description header added further down, so form rows start
		// at Y = 1: the checkbox on row 1, the username on row 2 and the password on row 3. X is
		// the label column and X+1 the field column.
		int Y = 1, X = 0, buffer = 5, leftBuffer = 30;
		
		requestRemote.setSelected(false);
		requestRemote.setText(Language.get("ELEVATE_REMOTE"));
		// The checkbox spans both columns, above the label/field pairs.
		gbl.setConstraints(requestRemote,new GridBagConstraints(X,Y++,2,1,300,100,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(buffer,buffer,3,3),0,0));

		gbl.setConstraints(llogin,new GridBagConstraints(X,Y,1,1,0,100,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(buffer,buffer,3,3),0,0));
		gbl.setConstraints(login,new GridBagConstraints(X+1,Y++,1,1,300,100,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(buffer,2,3,leftBuffer),0,0));

		gbl.setConstraints(lpass,new GridBagConstraints(X,Y,1,1,0,100,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(3,leftBuffer,3,3),0,0));
		gbl.setConstraints(pass,new GridBagConstraints(X+1,Y++,1,1,300,100,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(3,2,3,leftBuffer),0,0));
		
		
		// The header panel uses smaller 3-pixel insets; the form constraints above were already
		// built with the larger value.
		buffer = 3;
		JPanel panel2 = new JPanel();
		GridBagLayout gbl1 = new GridBagLayout();
		panel2.setLayout(gbl1);
		gbl1.setConstraints(label,   new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(buffer,buffer,buffer,buffer),0,0));

		gbl1.setConstraints(label2,   new GridBagConstraints(1,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(buffer,buffer,buffer,buffer),0,0));

		panel2.add(label);
		panel2.add(label2);
		// The header sits at row 0 across both columns, above the form rows.
		gbl.setConstraints(panel2,new GridBagConstraints(0,0,2,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(buffer,buffer,buffer,buffer),0,0));

		panel.add(panel2);

		panel.add(requestRemote);
		panel.add(login);
		panel.add(pass);
		panel.add(llogin);
		panel.add(lpass);
		getContentPane().add(main);
		main.setLayout(new BorderLayout());
		main.add("Center",panel);
		main.add("South",buttons);
		
		SwingUtil.setSizesToWidest(bok,bcancel);
		// Cancel takes all the horizontal weight and anchors east, which pushes both buttons to
		// the right edge with Elevate last.
		buttons.add(bcancel,0,0,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,0,0,10));
		buttons.add(bok,1,0,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,10,0,0));

		buttons.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));		

		bok.addActionListener(this);
		bcancel.addActionListener(this);
		
		// Enter and Escape only act while focus is in one of these two text fields; see
		// keyPressed.
		login.addKeyListener(this);
		pass.addKeyListener(this);
		requestRemote.addActionListener(this);

        setTitle(ClientBranding.get().getApplicationName(false)+" "+Language.get("ELEVATION_TITLE"));
	}

	/**
	 * Only meaningful after OK; cancel leaves it at its earlier value, which is false unless OK
	 * was pressed before.
	 */
	public boolean mustPromptRemote() {
		return spromptRemote;
	}
	
	public String getPass() {
		return spass;
	}
	
	/**
	 * Null after cancel, so callers can tell a cancelled prompt apart from an empty username;
	 * getPass behaves the same way.
	 */
	public String getUName() {
		return slogin;
	}
	/**
	 * These results are written only by actionPerformed(Object), and they keep their initial
	 * null/false until a button or key hides the dialog.
	 */
	String 	spass = null;
	String  slogin = null;
	boolean spromptRemote = false;

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		actionPerformed(o);
	}
	
	/**
	 * Shared by real events and by keyPressed, which passes a button directly as the source.
	 */
	public void actionPerformed(Object o) {
		if (o == bok) {
			// The username and password are read here even when the remote checkbox has disabled
			// those fields.
			spromptRemote = requestRemote.isSelected();
			try {
				spass = new String(pass.getPassword());
			} catch (Exception e) {
				// If reading the password fails, it becomes an empty string rather than null, so
				// null still means only cancel.
				e.printStackTrace(); spass = "";
			}

			slogin = login.getText();
			setVisible(false);
		} else if (o == bcancel) {
			spass = null;
			slogin = null;
			setVisible(false);
		} else if (o == requestRemote) {
			// Checking the box disables both credential fields and their labels, and unchecking it
			// enables them again.
			boolean on = !requestRemote.isSelected();
			login.setEnabled(on);
			llogin.setEnabled(on);
			pass.setEnabled(on);
			lpass.setEnabled(on);
		}
	}
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER )
			actionPerformed(bok);
		else if (e.getKeyCode() == KeyEvent.VK_ESCAPE )
			actionPerformed(bcancel);
	}

	public void keyReleased(KeyEvent e) {}
	public void keyTyped(KeyEvent e) {}


	/**
	 * Stand-alone preview: it opens an empty frame and shows the dialog over it, with the
	 * localized ADMINISTRATOR string as the prefilled username.
	 */
	public static void main(String[]x) {
		QuaneVikFrame frame = new QuaneVikFrame();
		frame.setDefaultCloseOperation(QuaneVikFrame.EXIT_ON_CLOSE);
		frame.setSize(500,500);
		frame.setVisible(true);
		
		new ElevationGlassDialog(frame, Language.get("ADMINISTRATOR"));
	}

}
