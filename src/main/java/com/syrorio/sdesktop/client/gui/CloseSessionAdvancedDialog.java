/*
 * Asks a technician to confirm closing a session, optionally with a notes area, an
 * email-the-customer row and a Skip button. The constructor stores the flags, builds the layout in
 * initGraphics and sizes the window from the same flags. Save, Skip, Escape and Enter each hide
 * the dialog, but only okOption copies the notes, checkbox and address into the public result
 * fields. Save is disabled while the email box is ticked with a blank address, and okOption
 * refuses to run in that state. Once the dialog is hidden, callers read isOK, isSkip or isCancel
 * and the public fields.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.Language;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import utils.swing.JFixedWidthTextField;
import utils.swing.icons.SafeDialogIcon;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * When a technician closes out a session, methods in this class 
 * allow a technician to add a comment before closing. 
 */
public class CloseSessionAdvancedDialog extends JDialog implements ActionListener, KeyListener {
   
	/**
	 * All four are assigned in the constructor before initGraphics runs, and initGraphics reads
	 * them to decide which rows and buttons to add.
	 */
	private boolean allowComments = false;
	private boolean emailCust = false;
	private boolean allowSkip = false;
	private String customerEmailAddress = null;

	public CloseSessionAdvancedDialog(JFrame owner, boolean allowComments, boolean emailCust, String customerEmailAddress,boolean allowSkip) {
		super(owner, Language.get("CONFIRM_CLOSE_TITLE"), true); 

        this.allowComments = allowComments;
        this.allowSkip = allowSkip;
        this.emailCust = emailCust;
        this.customerEmailAddress = customerEmailAddress;
		
		initGraphics();

		setResizable(false);
		
		// Height starts at 180 plus window decorations, adds 250 for the notes area and 20 for the
		// email row; with both shown it is 450 plus decorations, while width stays 500.
		int height = 180 + QuaneVikFrame.EMPTY_WINDOW_DECORATIONS_HEIGHT;
		if (allowComments) {
			height += 250;
		}
		
		if (emailCust) {
			height += 20;
		}
		
		setSize(500, height);
		setLocationRelativeTo( owner );	
	}

	/**
	 * Instance initializers run right after the super call, so the notes area and its scroll pane
	 * already exist when the constructor calls initGraphics.
	 */
	private JTextArea technicianNotes = new JTextArea();
	private JScrollPane pane = new JScrollPane(technicianNotes);
	private JCheckBox sendCustomerEmail;
	private JFixedWidthTextField sendCustomerEmailAddress;
	private JButton saveButton;
	private JButton skipButton;
	private JLabel warningIcon;

    private boolean okPressed = false;
    private boolean skipPressed = false;

    /**
     * Filled only by okOption; after Skip or Cancel they keep null and false.
     */
    public String comments = null;
    public boolean sendCustomerEmailOption= false;
    public String customerEmailAddressOption = null;

    public boolean isOK() { return okPressed; }
    /**
     * Cancel is not recorded directly: any close that was neither save nor skip counts, including
     * Escape.
     */
    public boolean isCancel() { return (!okPressed && !skipPressed); } // cancel
    public boolean isSkip() { return skipPressed; } 
	

	private void initGraphics() {
		
		SafeDialogIcon.setDialogIcon( this, ClientBranding.get().getLogo32(true) );
	    technicianNotes.setBackground(UIManager.getColor("TextField.background"));
	    
		JPanel panel = new JPanel();
		panel.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));

		// use a grid bag layout
		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);

		// ---------------------
		// set up the components for the dialog
		// ---------------------
		JWrapLabel label;
		label = new JWrapLabel ("<html>" + Language.get("CONFIRM_CLOSE") + "</html>");  
		
		warningIcon = new JLabel(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"));
		skipButton = new JButton(Language.get("SKIP"), ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"));		
		saveButton = new JButton(Language.get("CLOSE_SESSION"), ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
		sendCustomerEmail = new JCheckBox(Language.get("ARCHIVE_SEND_CUSTOMER"));
		sendCustomerEmailAddress = new JFixedWidthTextField();
		// Only the address field gets this key listener, so keyReleased reacts solely to typing
		// there.
		sendCustomerEmailAddress.addKeyListener(this);

		skipButton.addActionListener(this);
		saveButton.addActionListener(this);
		sendCustomerEmail.addActionListener(this);
	
		GbPanel buttonPanel = new GbPanel();
		
		// With Skip allowed, both buttons are sized to the wider one and placed side by side with
		// a 10 px gap on each inner edge; otherwise save appears alone.
		if (allowSkip) {
			// set the size of the buttons to the width of the widest
			SwingUtil.setSizesToWidest(saveButton, skipButton);
			buttonPanel.add( saveButton, 0,0, 1,1, 0,1, GridBagConstraints.EAST, 0, new Insets(0,0,0, 10));
			buttonPanel.add( skipButton,    1, 0,    1,1,   0,1,         GridBagConstraints.WEST,      0,   new Insets(0,10,0, 0));
		} else {
			buttonPanel.add( saveButton,    0, 0,    1,1,   0,1,         GridBagConstraints.EAST,      0,   new Insets(0,0,0,10));
		}


		JPanel logPanel = new RoundBorderPanel(Language.get("CLOSE_SESSION_BORDER"));
		GridBagLayout gbl2 = new GridBagLayout();
		logPanel.setLayout(gbl2);

		// ---------------------------
		// comments area
		// ---------------------------
		int Y=0;
		// Y counts rows in the bordered panel; the notes take row 0, span both columns and have
		// weighty 100, so they absorb any extra height.
		if (allowComments) {
			gbl2.setConstraints( pane,
					new GridBagConstraints( 0, Y++, 2, 1, 1, 100,
							GridBagConstraints.CENTER,
							GridBagConstraints.BOTH,
							new Insets(5,0,0,0), 0, 0 ) );
			logPanel.add(pane);
		}

		// ---------------------------
		// customer e-mail row
		// ---------------------------
		if (emailCust) {
			// The box starts ticked only for a non-null, non-empty address; with null or an empty
			// string it starts unticked.
			if (customerEmailAddress != null && customerEmailAddress.length() > 0) {
				sendCustomerEmail.setSelected(true);
			} else {
				sendCustomerEmail.setSelected(false);
			}
			
			if (customerEmailAddress != null) {
				sendCustomerEmailAddress.setText(customerEmailAddress);
			}

			gbl2.setConstraints(sendCustomerEmail,
					new GridBagConstraints( 0, Y,   1,1,    1,1,
							GridBagConstraints.WEST,
							GridBagConstraints.NONE,
							new Insets(5,0,5,0), 0, 0));
			logPanel.add(sendCustomerEmail);

			// ipadx 200 widens the address field by 200 px beyond its preferred width; the row
			// counter advances here because checkbox and field share one row.
			gbl2.setConstraints(sendCustomerEmailAddress,
					new GridBagConstraints( 1, Y++, 1,1,    1,1,
							GridBagConstraints.WEST,
							GridBagConstraints.NONE,
							new Insets(5,0,5,0), 200, 0));
			logPanel.add(sendCustomerEmailAddress);
		}
		
		// ---------------------
		// set up the constraints for the panel
		// ---------------------
		Y = 0;

		// 1st row
		gbl.setConstraints(warningIcon,
				new GridBagConstraints( 0, Y, 1,1, 1,1,
						GridBagConstraints.CENTER,
						GridBagConstraints.NONE,
						new Insets(5,5,5,5), 0, 0));
		panel.add(warningIcon);

		gbl.setConstraints(label, new GridBagConstraints( 1, Y++, 1,1, 100,1,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0,20,0,0), 0, 0) );
		panel.add(label);

		// 2nd row
		gbl.setConstraints(logPanel, new GridBagConstraints( 0, Y++, 2,1, 1,100,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(0,0,0,0), 0, 0) );
		panel.add(logPanel);

		// 3rd row
		gbl.setConstraints(buttonPanel, new GridBagConstraints( 0, Y++, 2,1, 1,1,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0,0,0,0), 0, 0) );
		panel.add(buttonPanel);


		// ---------------------
		// add the above panel to our dialog
		// ---------------------       
		
		this.getContentPane().add(panel);	

	}

	// ----------------------------
	// Override the createRootPane() method so we can put the actions on the escape key and enter key 
	// ----------------------------
	protected JRootPane createRootPane() {
		// Escape runs cancelOption and Enter runs okOption whenever the window has focus; Enter
		// still honours a disabled save button because okOption checks it.
		JRootPane rootPane = new JRootPane();

		KeyStroke stroke1 = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		KeyStroke stroke2 = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

		Action exitAction = new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				cancelOption();
			}
		};

		Action okAction = new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				okOption();
			}
		};

		InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(stroke1, "EXIT");
		rootPane.getActionMap().put("EXIT", exitAction);

		inputMap.put(stroke2, "OK");
		rootPane.getActionMap().put("OK", okAction);

		return rootPane;
	}


	public void actionPerformed(ActionEvent e)  {
		if (e.getSource().equals(saveButton)) {
			okOption();
		} else if (e.getSource().equals(skipButton)) {
			skipOption();
		} else if (e.getSource().equals(sendCustomerEmail)) {
			// A whitespace-only address counts as blank, so ticking the box with "  " disables
			// save, and unticking it re-enables save.
			if (sendCustomerEmail.isSelected() && sendCustomerEmailAddress.getText().trim().length() == 0) {
				saveButton.setEnabled(false);
			} else {
				saveButton.setEnabled(true);
			}
		}
	}


	/**
	 * Called from the save button, the Enter binding and keyReleased. It does nothing while save
	 * is disabled.
	 */
	private void okOption() {
		// This guard stops the Enter binding and keyReleased from getting past a disabled save
		// button.
		if (!saveButton.isEnabled()) {
			return;
		}
		okPressed = true;
	
		// grab from technicianNotes and fill the rest of the class variables
		comments = technicianNotes.getText();
		sendCustomerEmailOption = sendCustomerEmail.isSelected();
		// The address text is copied even when the box is unticked, so callers should check
		// sendCustomerEmailOption before using it.
		customerEmailAddressOption = sendCustomerEmailAddress.getText();
	
		setVisible(false);
	}

	private void cancelOption() {
		
		setVisible(false);
	}

	private void skipOption() {
		// Skip sets its own flag but leaves comments and the email fields at their initial values.
		skipPressed = true;
		setVisible(false);
	}

	public void keyPressed(KeyEvent arg0) {  }

	public void keyReleased(KeyEvent arg0) {
		// Save is enabled when the checkbox is unticked or the address field has non-blank text.
		if (!sendCustomerEmail.isSelected() || sendCustomerEmailAddress.getText().trim().length() > 0) {
			saveButton.setEnabled(true);
		} else {
			saveButton.setEnabled(false);
		}

		if (arg0.getKeyCode() == KeyEvent.VK_ESCAPE)
			cancelOption();
		else if (arg0.getKeyCode() == KeyEvent.VK_ENTER) {
			okOption();
		}
	}

	public void keyTyped(KeyEvent arg0) {	}
	
}
