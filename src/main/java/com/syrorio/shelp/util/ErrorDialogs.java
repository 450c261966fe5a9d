/*
 * Builds the content shared by two error dialogs: an icon on the left, a bold title, a wrapped
 * message, a hidden read-only details area, and a button row with More Details, Close and an
 * optional Restart. ErrorGlassDialog (built on ScaledGlassDialog) and ErrorDialog (a modal
 * JDialog) each create their own ErrorDialogs helper. Their constructors call initUI, add the
 * helper's main panel to the content pane, and route button events back to closing, revealing the
 * details, or restarting. Callers construct a dialog, call setText, then showDialog; setText needs
 * the components that initUI creates, so it only works after construction.
 */
package com.syrorio.shelp.util;

import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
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

import utils.swing.icons.SafeDialogIcon;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.types.fields.TextAreaField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ErrorDialogs {

    /**
     * Root panel created by initUI; each dialog adds it to its own content pane.
     */
    protected JPanel main;
    
	protected JButton bclose;
	protected JButton bmore;
	protected JButton brestart;
    
    /**
     * Holds the message text; hidden by setText when the message is null.
     */
    protected JWrapLabel descriptionLabel;
    protected JWrapLabel titleLabel;
    
    /**
     * Details area; it starts hidden, is filled by setText and is made visible by flipMoreOn.
     */
    protected TextAreaField moreInfo;
    
    /**
     * Empty filler placed below the details area that takes the spare space while the details are
     * hidden; flipMoreOn hides it so the details area can grow instead.
     */
    private JPanel paddy;

    public static class ErrorGlassDialog extends ScaledGlassDialog implements ActionListener {

        ErrorDialogs util = new ErrorDialogs();
    	
        
        
        /**
         * Passes a null icon, so the plain error image is used.
         */
        public ErrorGlassDialog(RootPaneContainer rootPane, String title) {
        	this(rootPane,title, (ImageIcon)null);
        }

        /**
         * Passes overlayError as true, so a non-null icon gets the small error image overlaid.
         */
        public ErrorGlassDialog(RootPaneContainer rootPane, String title, ImageIcon icon) {
            this(rootPane, title, icon, true);
        }
        
        

        public ErrorGlassDialog(RootPaneContainer rootPane, String title, Icon icon, boolean overlayError) {
            this(rootPane, title, icon, overlayError, false);
        }
        
        public ErrorGlassDialog(RootPaneContainer rootPane, String title, Icon icon, boolean overlayError, boolean showRestart) {
            super(rootPane, 480, 170, true, true, false);

            setModal(true);
                       
            // With no icon, the ",48" error image is used on its own; otherwise the given icon
            // either gets the ",16" error image overlaid or, when overlayError is false, is used
            // unchanged.
            if (icon == null) {
                util.initUI(
                        ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), showRestart);
            } else if (overlayError) {
                util.initUI(ImageLoader.getOverlayedIcon(
                        icon,
                        ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16")
                        ), showRestart);
            } else {
                util.initUI(icon, showRestart);
            }

            getContentPane().add(util.main);
            
            util.bmore.addActionListener(this);
            util.bclose.addActionListener(this);
            // Restart gets a listener even when showRestart is false; initButtonsPanel always
            // creates the button but only adds it to the panel in the showRestart case.
            util.brestart.addActionListener(this);
                        
            setTitle(title);

        }

		public void showDialog() {
            setVisible(true);
        }
        
        protected void okPressed() {
            setVisible(false);
        }
        
        /**
         * Reveals the details and then grows the dialog to a height of 300 so the details area has
         * room.
         */
        protected void morePressed() {
        	util.flipMoreOn();
            
            // in the more case, the dialog is made taller to show the details
        	setHeight(300);
            
        }
        
        /**
         * Starts the app again through JWSystem.forkVirtualApp with empty properties and no
         * arguments, then exits this process after a 300 ms pause; if either step throws, the
         * exception is printed and this process keeps running.
         */
        protected void restartPressed() {
            try {
                JWSystem.forkVirtualApp(JWSystem.getMyAppName(), new Properties(), new String[0], false, true);
                // give the virtual app a head start
                Thread.sleep(300);
                System.exit(0);
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
        }
        
        public void actionPerformed(ActionEvent e) {
        	if (e.getSource() == util.bclose) {
        		okPressed();
        	}else if (e.getSource() == util.bmore) {
        		morePressed();
        	}else if (e.getSource() == util.brestart) {
        		restartPressed();
        	}
        }
        
        public void keyTyped(KeyEvent e) {}
        public void keyPressed(KeyEvent e){}
        /**
         * Enter and Escape both close the dialog, the same as the Close button.
         */
        public void keyReleased(KeyEvent e){
            if (e.getKeyCode() ==  KeyEvent.VK_ENTER) {
                okPressed();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                okPressed();
            }
        }
        
        /**
         * Delegates to the helper; call it before showDialog so the text is in place when the
         * dialog appears.
         */
        public void setText(String heading, String message, String moreInfoText) {
        	util.setText(heading, message, moreInfoText);
        }
    }

    public static class ErrorDialog extends JDialog implements ActionListener {

    	ErrorDialogs util = new ErrorDialogs();
    	
        /**
         * Passes a null icon, so the plain ",48" error image is used.
         */
        public ErrorDialog(RootPaneContainer rootPane, String title) {
        	this(rootPane, title, (ImageIcon)null);
        }

        public ErrorDialog(RootPaneContainer rootPane, String title, ImageIcon icon) {
            // The cast picks the Frame-owner JDialog constructor, because a bare null would be
            // ambiguous between overloads; the dialog has no owner frame.
            super((JFrame) null);
           
            // The height adds the frame decoration height to 120 so that about 120 remains for the
            // content.
            setSize(480,120+QuaneVikFrame.EMPTY_WINDOW_DECORATIONS_HEIGHT);
            setModal(true);
            
            setLocationRelativeTo(rootPane.getContentPane());
            
            // Unlike ErrorGlassDialog there is no overlayError choice: a non-null icon always gets
            // the error image overlaid.
            if (icon == null) {
                util.initUI(ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), false);
            } else {
                util.initUI(ImageLoader.getOverlayedIcon(
                        icon,
                        ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16")
                        ), false);
            }
            
            getContentPane().add(util.main);
            
            SafeDialogIcon.setDialogIcon(this, ImageLoader.getAsImage("images/svg/dialogs/error.svg,16"));
            
            // Only More and Close get listeners; Restart is never shown here, because initUI is
            // called with showRestart set to false.
            util.bmore.addActionListener(this);
            util.bclose.addActionListener(this);
            
            
            setTitle(title);

        }

		/**
		 * The dialog is modal, so for this JDialog setVisible(true) blocks the caller until the
		 * dialog is hidden.
		 */
		public void showDialog() {
            setVisible(true);
        }
        
		public void setText(String heading, String message, String moreInfoText) {
			util.setText(heading, message, moreInfoText);
		}
		
        protected void okPressed() {
            setVisible(false);
        }
        
        /**
         * Keeps the current width and only changes the height, to 300.
         */
        protected void morePressed() {
        	util.flipMoreOn();
            
            // in the more case, the dialog is made taller to show the details
        	setSize(getSize().width,300);
            
        }
        
        public void actionPerformed(ActionEvent e) {
        	if (e.getSource() == util.bclose) {
        		okPressed();
        	}else if (e.getSource() == util.bmore) {
        		morePressed();
        	}
        }
        
        public void keyTyped(KeyEvent e) {}
        public void keyPressed(KeyEvent e){}
        public void keyReleased(KeyEvent e){
            if (e.getKeyCode() ==  KeyEvent.VK_ENTER) {
                okPressed();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                okPressed();
            }
        }
        
    }
    
    /**
     * Hides the More button as well, so the details can only be opened once.
     */
    protected void flipMoreOn() {
    	moreInfo.getComponent().setVisible(true);
        paddy.setVisible(false);
        bmore.setVisible(false);
    }
    
    /**
     * Default insets for the content grid: 5 above and below, 10 left and right; a subclass can
     * override them.
     */
    protected Insets getFieldInsets() {
        return new Insets(5,10,5,10);
    }

    
    /**
     * Replaces all the UI fields, so it must run before setText or flipMoreOn touch them. Title,
     * description, details area and filler are stacked top to bottom; only the details area and
     * the filler fill in both directions, and the details area takes the larger weight once it is
     * visible.
     */
    private void initUI(Icon icon, boolean showRestart) {
        main = new JPanel();
        main.setLayout(new BorderLayout());
        
        descriptionLabel = new JWrapLabel();
        titleLabel = new JWrapLabel();
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        
        moreInfo = new TextAreaField(null, null);
        paddy = new JPanel();

        GbPanel mainContent = new GbPanel(getFieldInsets());
        mainContent.setBorder(SHBorderFactory.createEmptyBorder(10, 0, 0, 0));
        
        mainContent.add(titleLabel,       0,0,1,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        mainContent.add(descriptionLabel, 0,1,1,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        mainContent.add(moreInfo.getComponent(), 0,2,1,1, 1,100, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,10,0,10));
        
        mainContent.add(paddy,                0,3,1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        
        // The details area starts hidden, borderless and read-only.
        moreInfo.getTextArea().setBorder(null);
        moreInfo.getComponent().setVisible(false);
        moreInfo.getTextArea().setEditable(false);
        
        main.add("Center", mainContent);
        
        // A null icon leaves the West side empty, and the text then starts at the left edge.
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 0));
            iconLabel.setVerticalAlignment(SwingConstants.TOP);
            main.add("West", iconLabel);
        }
        
        main.add("South", initButtonsPanel(showRestart));
    }
    
    
    /**
     * A null argument hides the matching part for good: a later call with non-null text does not
     * make it visible again. Heading and message are wrapped in html tags and inserted as is, so
     * any markup in them is rendered. A null moreInfoText hides the More button, so the details
     * can never be opened.
     */
    public void setText(String heading, String message, String moreInfoText) {
    	
    	if (heading == null) {
    		titleLabel.setVisible(false);
    	} else {
    		titleLabel.setText("<html>"+heading+"</html>");
    	}
    	
    	if (message == null) {
    		descriptionLabel.setVisible(false);
    	} else {
    		descriptionLabel.setText("<html>"+message+"</html>");
    	}
    	
    	if (moreInfoText == null) {
    		bmore.setVisible(false);
    	} else {
    		moreInfo.setDefaultValue(moreInfoText);
    	}
    	
    }
    

    /**
     * Creates all three buttons with localized labels, and makes Close blue. A wide empty JPanel
     * placed first pushes the buttons to the right. setSizesToWidest is given only the buttons
     * actually placed, so a hidden Restart never widens the others.
     */
    private JPanel initButtonsPanel(boolean showRestart) {
        
    	brestart = new JButton(Language.get("RESTART"));
    	bclose = new JButton(Language.get("CLOSE"));
        bmore = new JButton(Language.get("MORE_DETAILS"));  
        
        SHButtonUI.makeButtonBlue(bclose);

        GbPanel buttons = new GbPanel(new ScaledInsets(10,10,10,10));
        buttons.add(new JPanel(), 0,0,1,1, 1000,1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        buttons.add(bmore,  1,0,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        if (showRestart) {
            buttons.add(brestart,  2,0,1,1, 1,1, GridBagConstraints.EAST, GridBagConstraints.NONE);
            buttons.add(bclose,  3,0,1,1, 1,1, GridBagConstraints.EAST, GridBagConstraints.NONE);
            SwingUtil.setSizesToWidest(new JComponent[] { bmore, brestart, bclose });
        } else {
            buttons.add(bclose,  2,0,1,1, 1,1, GridBagConstraints.EAST, GridBagConstraints.NONE);
            SwingUtil.setSizesToWidest(new JComponent[] { bmore, bclose });
        }
        return buttons;
    }
    

    
}
