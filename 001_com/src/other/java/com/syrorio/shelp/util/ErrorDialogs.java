/*
 * Builds the content of a modal error dialog: an icon on the left, a bold heading and a wrapped
 * message, a hidden read-only details area, and a row of Close, More details and optional Restart
 * buttons. ErrorGlassDialog creates one ErrorDialogs, which builds every component in initUI
 * during construction. The dialog then places that panel in its content pane and listens to the
 * buttons. setText and flipMoreOn use fields that initUI creates, so they work only after the
 * dialog constructor has run. The details area starts hidden. The More button reveals it and makes
 * the dialog taller.
 */
package com.syrorio.shelp.util;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.Icons;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;

import dortanix.jwutils.JWSystem;

import utils.progtools.SafeSystem;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.types.fields.TextAreaField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * The Class ErrorDialogs.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class ErrorDialogs {
	/** The main. */
	protected JPanel main=new JPanel();
	
	/** The buttons. */
	protected JButton  brestart, bmore, bclose;
	
	/** The labels. */
	protected JWrapLabel descriptionLabel, titleLabel;
	
	/** The moreinfo. */
	protected TextAreaField moreInfo;
	
	/** The paddy. */
	private JPanel paddy;

	
	// Glass-pane dialog that owns one ErrorDialogs panel. It handles that panel's button clicks,
	// and the Enter and Escape keys on the Close button.
	public static class ErrorGlassDialog extends ScaledGlassDialog implements ActionListener, KeyListener{
		
		ErrorDialogs util=new ErrorDialogs();
		
		
		public ErrorGlassDialog(RootPaneContainer rootPane, String title){
			this(rootPane, title, (ImageIcon)null);
		}
		
		public ErrorGlassDialog(RootPaneContainer rootPane, String title, ImageIcon icon){
			this(rootPane, title, icon, true);
		}
		
		public ErrorGlassDialog(RootPaneContainer rootPane, String title, Icon icon, boolean overlayError){
			this(rootPane, title, icon, overlayError, false);
		}
		
		/**
		 * The other constructors lead here, with a null icon, overlaying turned on and no Restart
		 * button. The dialog starts at a width of 480 and a height of 170 and is modal.
		 */
		public ErrorGlassDialog(RootPaneContainer rootPane, String title, Icon icon, boolean overlayError, boolean showRestart){
			super(rootPane,
					480, 170, 
					true, true, false);
			setModal(true);
			
			// With no icon the default error icon is used. With overlayError the given icon gets
			// the small error icon laid over it. Otherwise the icon is shown as it is.
			if (icon == null) 
				util.initUI(ImageLoader.getImageIcon(Icons.ERROR_DIALOG), showRestart);
			else if (overlayError) 
				util.initUI(ImageLoader.getOverlayedIcon(icon, ImageLoader.getImageIcon(ClientBaseIcons.ERROR_DIALOG_SMALL)), showRestart);
			else
				util.initUI(icon, showRestart);
			
			
			getContentPane().add(util.main);
			// Listeners can only be attached after initUI, because that is where the buttons are
			// created. All three buttons get one, even when Restart is not in the layout.
			util.bmore.addActionListener(this);
			util.bclose.addActionListener(this);
			util.brestart.addActionListener(this);
			// Only the Close button listens for keys, so Enter and Escape work while it has focus;
			// the next step gives it that focus.
			util.bclose.addKeyListener(this);
			
			setFocusComponent(util.bclose);

			setTitle(title);

		}
		
		public void showDialog(){
			setVisible(true);
		}
		
		protected void okPressed(){
			setVisible(false);
		}
		
		/**
		 * Shows the details and grows the dialog to a height of 300, scaled by the look and feel.
		 */
		protected void morePressed(){
			util.flipMoreOn();
			setHeight(QuaneVikLookAndFeel.scale(300));
		}
		
		public void setButtonVisibility(boolean close, boolean more, boolean restart){
			util.bclose.setVisible(close);
			util.bmore.setVisible(more);
			util.brestart.setVisible(restart);
		}
		
		/**
		 * Starts a new instance of the same application with empty properties and no arguments,
		 * waits 300 ms, then exits with the restart id. If anything throws, the stack trace is
		 * printed and the dialog stays open.
		 */
		protected void restartPressed(){
			try{
			    
	  		    JWSystem.forkVirtualApp(JWSystem.getMyAppName(), new java.util.Properties(),
	  		            new String[0], false, true);
			    
	        	Thread.sleep(300);
	        	SafeSystem.exit(0, SafeSystem.SafeSystemIDs.RESTART);

			} catch(Exception x){
				x.printStackTrace();
			}

		}

		/**
		 * Works out which button was pressed by comparing the event source with each button
		 * object.
		 */
		public void actionPerformed(ActionEvent e) {
			if(e.getSource()==util.bclose)
				okPressed();
			else if(e.getSource() ==util.bmore)
				morePressed();
			else if(e.getSource() ==util.brestart)
				restartPressed();
		}

		
		public void keyTyped(KeyEvent e) {
		}
		public void keyPressed(KeyEvent e) {
		}
		/**
		 * Acts on key release. Enter and Escape both just close the dialog.
		 */
		public void keyReleased(KeyEvent e) {
			if(e.getKeyCode()==KeyEvent.VK_ENTER)
				okPressed();
			else if(e.getKeyCode()==KeyEvent.VK_ESCAPE)
				okPressed();
		}

		//delegate all texts:
		public void setText(String heading, String message, String moreInfoText){
			util.setText(heading, message, moreInfoText);
		}
		
		
		
	}
	
	

	// Hides the filler panel so the details area gets the spare height, and hides More details
	// because the details are already showing.
	protected void flipMoreOn(){
		moreInfo.getComponent().setVisible(true);
		paddy.setVisible(false);
		bmore.setVisible(false);
	}

	protected ScaledInsets getFieldInsets(){
		return new ScaledInsets(5, 10, 5, 10);
	}
	
	/**
	 * Inits the ui.
	 *
	 * @param icon the icon
	 * @param showRestart the show restart
	 */
	private void initUI(Icon icon, boolean showRestart){
		// Uses a BorderLayout: labels and details in the centre, the optional icon on the west
		// side, the buttons to the south.
		main.setLayout(new BorderLayout());

		
		descriptionLabel=new JWrapLabel();
		titleLabel=new JWrapLabel();
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		
		moreInfo=new TextAreaField(null, null);
		
		
		paddy=new JPanel();

		GbPanel mainContent=new GbPanel(getFieldInsets());
		mainContent.setBorder(SHBorderFactory.createEmptyBorder(10,0,0,0));

		mainContent.add(titleLabel, 0,0, 1,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		mainContent.add(descriptionLabel, 0,1, 1,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		// Weighty of 100 against the filler's 1 gives the details area almost all of the extra
		// height once it is visible.
		mainContent.add(moreInfo.getComponent(), 0,2, 1,1, 1,100, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(5, 10, 0, 10));
		
		// Empty filler that takes up the spare height while the details are hidden, which keeps
		// the heading and message at the top.
		mainContent.add(paddy, 0,3, 1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		
		moreInfo.getTextArea().setBorder(null);	
		moreInfo.getComponent().setVisible(false);
		moreInfo.getTextArea().setEditable(false);
		
		main.add("Center", mainContent);
		
		// A null icon leaves the west side empty, and the labels take the full width.
		if (icon != null){
			JLabel iconLabel=new JLabel(icon);
			iconLabel.setBorder(SHBorderFactory.createEmptyBorder(15, 15, 15, 0));

			iconLabel.setVerticalAlignment(SwingConstants.TOP);
			main.add("West", iconLabel);
		}
		
		 main.add("South", initButtonsPanel(showRestart));
	}
	
	/**
	 * Sets the text.
	 *
	 * @param heading the heading
	 * @param message the message
	 * @param moreInfoText the more info text
	 */
	public void setText(String heading, String message, String moreInfoText){

		
		// A null heading or message hides its label. Non-null text is wrapped in html tags so the
		// label renders markup. A null details text hides the More details button.
		if(heading==null){
			titleLabel.setVisible(false);
		}
		else
			titleLabel.setText("<html>"+heading+"</html>");

		
		if(message==null){
			descriptionLabel.setVisible(false);
		}
		else
			descriptionLabel.setText("<html>"+message+"</html>");		
		
		if(moreInfoText==null){
			bmore.setVisible(false);
		}
		else
			moreInfo.setDefaultValue(moreInfoText);
		
		

	}

	
	/**
	 * Inits the buttons panel.
	 *
	 * @param showRestart the show restart
	 * @return the j panel
	 */
	private JPanel initButtonsPanel(boolean showRestart){
		// Restart is always created but only added when showRestart is true. Because it always
		// exists, the constructor can attach a listener to it.
		brestart=new JButton(Language.get("RESTART"));
		bclose=new JButton(Language.get("CLOSE"));
		bmore=new JButton(Language.get("MORE_DETAILS"));
		
		SHButtonUI.makeButtonBlue(bclose);
		

		
		GbPanel buttons=new GbPanel(new ScaledInsets(10, 10, 10,10));
		
		// An empty panel with a horizontal weight of 1000 takes almost all the free width and
		// pushes the buttons to the right.
		buttons.add(new JPanel(),0,0,1,1,1000,1, GridBagConstraints.WEST , GridBagConstraints.HORIZONTAL);
		buttons.add(bmore, 1,0,1,1,1,1, GridBagConstraints.WEST , GridBagConstraints.NONE);
		if(showRestart) {
		    buttons.add(brestart, 2,0,1,1,1,1, GridBagConstraints.EAST , GridBagConstraints.NONE);
		    buttons.add(bclose, 3,0,1,1,1,1, GridBagConstraints.EAST , GridBagConstraints.NONE);
		    // Gives the buttons in the row the width of the widest one.
		    SwingUtil.setSizesToWidest(bmore, brestart, bclose);
		} else {
		    buttons.add(bclose, 2,0,1,1,1,1, GridBagConstraints.EAST , GridBagConstraints.NONE);
		    SwingUtil.setSizesToWidest(bmore, bclose);
		}
		return buttons;
	}
	
	
}
