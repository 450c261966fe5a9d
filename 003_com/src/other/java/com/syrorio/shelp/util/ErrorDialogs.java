/*
 * Builds the shared content of an error dialog: an optional icon, a bold heading, a message, a
 * hidden read-only details area and a row of buttons. It hosts that content in two modal windows,
 * a glass-pane ErrorGlassDialog and a stand-alone ErrorDialog. Each window owns its own
 * ErrorDialogs instance, runs initUI from its constructor, adds the built panel to its content
 * pane and listens to the buttons. Callers then call setText and then showDialog. More details
 * reveals the details area and enlarges the window, and Close hides it.
 */
package com.syrorio.shelp.util;

import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;

import dortanix.jwutils.JWSystem;

import utils.swing.SafeDialogIcon;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.types.fields.TextAreaField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ErrorDialogs {

	/**
	 * The glass-pane variant is the only one that can show a Restart button.
	 */
	public static class ErrorGlassDialog extends ScaledGlassDialog implements ActionListener{
		ErrorDialogs util=new ErrorDialogs();

		public ErrorGlassDialog(RootPaneContainer rootPane,String title) {
			this(rootPane,title,null);
		}
		public ErrorGlassDialog(RootPaneContainer rootPane,String title,ImageIcon icon) {
			this(rootPane,title,icon,true);
		}
		/**
		 * With no icon, the default error image is shown. With an icon, the small error image is
		 * overlaid on it, unless overlayError is false, in which case the icon is shown unchanged.
		 */
		public ErrorGlassDialog(RootPaneContainer rootPane,String title,Icon icon,boolean overlayError) {
			this(rootPane,title,icon,overlayError,false);
		}
		public ErrorGlassDialog(RootPaneContainer rootPane,String title,Icon icon,boolean overlayError,boolean showRestart) {
			super(rootPane, 480, 170, true, true, false);
			setModal(true);
			if(icon==null) {
				util.initUI(ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),showRestart);
			}else {
				if(overlayError) {
					util.initUI(ImageLoader.getOverlayedIcon(icon, ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16")),showRestart);
				}else {
					util.initUI(icon,showRestart);
				}
			}
			getContentPane().add(util.main);
			util.bmore.addActionListener(this);
			util.bclose.addActionListener(this);
			// initButtonsPanel always creates Restart, so this wiring never meets a null button.
			// When showRestart is false the button is never placed and so never fires.
			util.brestart.addActionListener(this);
			setTitle(title);
		}
		public void showDialog() {
			setVisible(true);
		}

		protected void okPressed() {
			setVisible(false);
		}
		protected void morePressed() {
			util.flipMoreOn();
			// Only the height changes, to make room for the details area that flipMoreOn has just
			// revealed.
			setHeight(QuaneVikLookAndFeel.scale(300));
		}
		/**
		 * Calls JWSystem.forkVirtualApp for getMyAppName() with empty properties and no arguments,
		 * waits 300 ms, then exits the JVM with status 0. Any failure is printed and the dialog
		 * stays open.
		 */
		protected void restartPressed() {
			try {
				JWSystem.forkVirtualApp(JWSystem.getMyAppName(), new Properties(), new String[] {}, false, true);
				Thread.sleep(300);
				System.exit(0);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		public void actionPerformed(ActionEvent e) {
			if(e.getSource()==util.bclose) {
				okPressed();
			}else if(e.getSource()==util.bmore) {
				morePressed();
			}else if(e.getSource()==util.brestart) {
				restartPressed();
			}
		}
		public void keyTyped(KeyEvent e) {}
		public void keyPressed(KeyEvent e) {}
		/**
		 * Enter and Escape both act like Close.
		 */
		public void keyReleased(KeyEvent e) {
			if(e.getKeyCode()==KeyEvent.VK_ENTER) {
				okPressed();
			}else if(e.getKeyCode()==KeyEvent.VK_ESCAPE) {
				okPressed();
			}
		}
		public void setText(String heading, String message,String moreInfoText) {
			util.setText(heading, message, moreInfoText);
		}

	}

	/**
	 * A stand-alone modal window with no owner frame, centred over the given pane. It never offers
	 * Restart and always overlays the error image on a supplied icon.
	 */
	public static class ErrorDialog extends JDialog implements ActionListener{
		ErrorDialogs util=new ErrorDialogs();
		public ErrorDialog(RootPaneContainer rootPane,String title) {
			this(rootPane,title,null);
		}
		public ErrorDialog(RootPaneContainer rootPane, String title,ImageIcon icon) {
			super((JFrame)null);
			// The width here is unscaled; morePressed later keeps this width and sets a scaled
			// height of 300.
			setSize(480, 120 + QuaneVikFrame.EMPTY_WINDOW_DECORATIONS_HEIGHT);
			setModal(true);
			setLocationRelativeTo(rootPane.getContentPane());
			if(icon==null) {
				util.initUI(ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),false);
			}else {
				util.initUI(ImageLoader.getOverlayedIcon(icon, ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16")),false);
			}
			getContentPane().add(util.main);
			SafeDialogIcon.setDialogIcon(this, ImageLoader.getAsImage("images/svg/dialogs/error.svg,16"));
			util.bmore.addActionListener(this);
			util.bclose.addActionListener(this);
			setTitle(title);
		}
		/**
		 * On a modal JDialog, setVisible(true) blocks the caller until the dialog is hidden again.
		 */
		public void showDialog() {
			setVisible(true);
		}
		public void setText(String heading, String message,String moreInfoText) {
			util.setText(heading, message, moreInfoText);
		}
		protected void okPressed() {
			setVisible(false);
		}
		protected void morePressed() {
			util.flipMoreOn();
			setSize(getSize().width,QuaneVikLookAndFeel.scale(300));
		}
		public void actionPerformed(ActionEvent e) {
			if(e.getSource()==util.bclose) {
				okPressed();
			}else if(e.getSource()==util.bmore) {
				morePressed();
			}
		}
		public void keyTyped(KeyEvent e) {}
		public void keyPressed(KeyEvent e) {}
		public void keyReleased(KeyEvent e) {
			if(e.getKeyCode()==KeyEvent.VK_ENTER) {
				okPressed();
			}else if(e.getKeyCode()==KeyEvent.VK_ESCAPE) {
				okPressed();
			}
		}
	}

	/**
	 * Apart from main, every field stays null until initUI runs, so setText and flipMoreOn only
	 * work after it.
	 */
	protected JPanel main=new JPanel();
	protected JButton bclose, bmore,brestart;
	protected JWrapLabel descriptionLabel;
	protected JWrapLabel titleLabel;
	protected TextAreaField moreInfo;
	/**
	 * A filler that holds the row below the hidden details; flipMoreOn hides it so the revealed
	 * details area takes the space.
	 */
	private JPanel paddy;

	/**
	 * A one-way switch: nothing here hides the details again or brings back the More details
	 * button.
	 */
	protected void flipMoreOn() {
		moreInfo.getComponent().setVisible(true);
		paddy.setVisible(false);
		bmore.setVisible(false);

	}
	/**
	 * Insets for the heading, message and details grid; a subclass can override them to change the
	 * spacing.
	 */
	protected ScaledInsets getFieldInsets() {
		return new ScaledInsets(5,10,5,10);
	}
	/**
	 * The text grid goes in the Center and the buttons in the South; the icon goes to the West
	 * only when it is not null. This must run before setText, because it creates the labels and
	 * the details field that setText fills.
	 */
	private void initUI(Icon icon,boolean showRestart) {
		main.setLayout(new BorderLayout());
		descriptionLabel=new JWrapLabel();
		titleLabel=new JWrapLabel();
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		moreInfo=new TextAreaField(null, null);
		paddy=new JPanel();

		GbPanel mainContent=new GbPanel(getFieldInsets());
		mainContent.setBorder(SHBorderFactory.createEmptyBorder(10,0,0,0));
			mainContent.add(titleLabel, 0, 0, 1, 1, 1, 0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
		mainContent.add(descriptionLabel,0,1,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
		mainContent.add(moreInfo.getComponent(), 0, 2, 1, 1, 1, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH,new ScaledInsets(5,10,0,10));
		mainContent.add(paddy, 0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		moreInfo.getTextArea().setBorder(null);
		moreInfo.getComponent().setVisible(false);
		moreInfo.getTextArea().setEditable(false);
		main.add("Center",mainContent);
		if(icon!=null) {
			JLabel iconLabel=new JLabel(icon);
			iconLabel.setBorder(SHBorderFactory.createEmptyBorder(10,10,10,0));
			iconLabel.setVerticalAlignment(SwingConstants.NORTH);
			main.add("West",iconLabel);
		}
		main.add("South",initButtonsPanel(showRestart));
	}


	/**
	 * A null heading or message hides its label. A null moreInfoText hides More details, so the
	 * empty details area can never be opened. Heading and message are placed as-is between html
	 * tags, so any markup inside them is rendered.
	 */
	public void setText(String heading, String message,final String moreInfoText) {
		if(heading==null) {
			titleLabel.setVisible(false);
		}else {
			titleLabel.setText("<html>"+heading+"</html>");
		}
		if(message==null) {
			descriptionLabel.setVisible(false);
		}else {
			descriptionLabel.setText("<html>"+message+"</html>");
		}
		if(moreInfoText==null) {
			bmore.setVisible(false);
		}else {
			moreInfo.setDefaultValue(moreInfoText);
		}
	}

	/**
	 * All three buttons are always created so the dialogs can wire listeners to them, but Restart
	 * is placed only when showRestart is true. The leading empty panel fills the spare width and
	 * pushes the buttons to the right. The placed buttons are then given equal widths.
	 */
	private JPanel initButtonsPanel(boolean showRestart) {
		brestart=new JButton(Language.get("RESTART"));
		bclose=new JButton(Language.get("CLOSE"));
		bmore=new JButton(Language.get("MORE_DETAILS"));
		SHButtonUI.makeButtonBlue(bclose);

		GbPanel buttons=new GbPanel(new ScaledInsets(10,10,10,10));
			buttons.add(new JPanel(),0,0,1,1,1000,1,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			buttons.add(bmore,1,0,1,1,1,1,GridBagConstraints.WEST, GridBagConstraints.NONE);
			if(showRestart) {
				buttons.add(brestart,2,0,1,1,1,1,GridBagConstraints.EAST, GridBagConstraints.NONE);
				buttons.add(bclose,3,0,1,1,1,1,GridBagConstraints.EAST, GridBagConstraints.NONE);
				SwingUtil.setSizesToWidest(new JComponent[] {bmore,brestart,bclose});
			}else {
				buttons.add(bclose,2,0,1,1,1,1,GridBagConstraints.EAST, GridBagConstraints.NONE);
				SwingUtil.setSizesToWidest(new JComponent[] {bmore,bclose});
			}
		return buttons;
	}

}
