/*
 * Shows an undecorated modal confirmation for closing a session, with Cancel, Close and an
 * optional Close-and-lock button. The constructor builds the UI and makes the modal dialog
 * visible, so it does not return until a button or key hides the window. After that, callers read
 * isOKPressed and isLockPressed on the instance. Buttons reach the handlers through
 * actionPerformed, Enter and Escape through root-pane bindings, and each handler sets at most one
 * flag before hiding the window. main is a manual harness that shows this dialog and then the
 * advanced variant.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import utils.swing.icons.SafeDialogIcon;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Modal confirmation dialog shown when closing a session, with an optional
 * "close and lock" choice.
 */
public class CloseSessionDialog extends JDialog implements  ActionListener, KeyListener {
	    
	   	    
	private JPanel main = new JPanel();
     
	protected JButton bok, bcancel, block;
	protected Object userData;
	
	private boolean okPressed = false;
	private boolean lockPressed = false;
	
	/**
	 * The width is the look-and-feel scaled form of 370, shared by every instance.
	 */
	private static final int width 	= QuaneVikLookAndFeel.scale(370);
		
	public static void main(String[] args) throws IOException {
		// Translations are loaded first because every label comes from Language.get; the print
		// runs only after the modal dialog has closed.
		Language.loadTranslations();
		JFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);
		CloseSessionDialog d = new CloseSessionDialog(frame, false);
		System.out.println( d.isOKPressed() );
		
		CloseSessionAdvancedDialog dd = new CloseSessionAdvancedDialog(frame, true, true, "test", true);
		dd.setVisible(true);
	}
	
	public CloseSessionDialog(JFrame owner, boolean showLockOption) {
		super(owner);
		
		// When the lock option is hidden, lockPressed starts as true, so isLockPressed returns
		// true however the dialog is closed, Cancel included.
		if (!showLockOption) {
			lockPressed = true;
		}				
		setUndecorated(true);
		setTitle( Language.get("CONFIRM_CLOSE_TITLE") );			
		initUI(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), showLockOption);
		
        setResizable( false );
        setSize(width, 120 + QuaneVikFrame.EMPTY_WINDOW_DECORATIONS_HEIGHT);
        setLocationRelativeTo(owner);
        // Modality is set before setVisible, so the constructor blocks until the dialog is hidden.
        this.setModal(true);
		setVisible(true);
	}
	
	// ----------------------------
    // Override the createRootPane() method so we can put the actions on the escape key and enter key
    // ----------------------------
    @Override
    protected JRootPane createRootPane()
    {
        // Escape maps to cancelPressed and Enter to okPressed while the window has focus, matching
        // the Cancel and Close buttons.
        JRootPane rootPane = new JRootPane();
        
        KeyStroke stroke1 = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        KeyStroke stroke2 = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        
        Action exitAction = new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent) {
                cancelPressed();
            }
        };

        Action okAction = new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent) {
                okPressed();
            }
        };
                                              
        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(stroke1, "EXIT");
        rootPane.getActionMap().put("EXIT", exitAction);
        
        inputMap.put(stroke2, "OK");
        rootPane.getActionMap().put("OK", okAction);
        
        return rootPane;
    }
    
    private String getDescription() {
    	
		return Language.get("CONFIRM_CLOSE");
    }
    
    /**
     * Initialize the dialog.
     */
    private void initUI(Icon icon, boolean showLockOption) {	    		    		    		    		
		SafeDialogIcon.setDialogIcon( this, ClientBranding.get().getLogo32(true) );
	    
	    main.setLayout(new BorderLayout());
	    main.setBorder(SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR_LIGHT));
	    
	    GbPanel contentPanel = new GbPanel();
	    
	    // The title row has weighty 0, while the description row below gets weighty 1 and is
	    // anchored north, so it takes the spare height and its text stays at the top.
	    JWrapLabel title = new JWrapLabel("<HTML><B>" + Language.get("CONFIRM_CLOSE_TITLE") + "</HTML>");
	    title.setBorder(SHBorderFactory.createEmptyBorder(20, 10, 0, 0));
	    contentPanel.add(title, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
	    
	    JWrapLabel label = new JWrapLabel("<HTML>" 
	                                      + getDescription() 		                                                                       
	                                      + "</HTML>");
	    label.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 0));
	    contentPanel.add(label, 0, 1, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
	  	   
	    main.add("Center", contentPanel);
	   
	    // The icon column is added only when an icon is given, and the content then shifts to the
	    // right of it.
	    if(icon != null) {
	    	
	    	JLabel iconLabel = new JLabel(icon);
	    	iconLabel.setBorder(SHBorderFactory.createEmptyBorder(20, 20, 10, 10));
	    	iconLabel.setVerticalAlignment(SwingConstants.TOP);
	    	
	    	main.add("West", iconLabel);
	    }	    	    	    	    	    	  	    
        
	    bok = new JButton(Language.get("CLOSE_SESSION"));
	    bok.requestFocusInWindow();
		block = new JButton(Language.get("CLOSE_SESSION_LOCK"));
		block.addActionListener( this );

	    // bok becomes the root pane's default button and gets the blue button style.
	    getRootPane().setDefaultButton(bok);
	    SHButtonUI.makeButtonBlue(bok);

	    bcancel = new JButton(Language.get("CANCEL"));
		bcancel.addActionListener( this );
	    
	    JPanel buttons = new JPanel( new BorderLayout() );	    	    	    
	   	    
	    JPanel buttonLeft = new JPanel();
	    buttonLeft.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
	    buttonLeft.add(bcancel);
	    
	    JPanel buttonRight = new JPanel();
	    buttonRight.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		// The lock button is added before bok, so it sits to the left of Close within the
		// right-hand group.
		if( showLockOption ) {
			buttonRight.add( block );
		}
	    buttonRight.add(bok);
	    
	    buttons.add(buttonLeft, "West");
	    
	    buttons.add(buttonRight, "East");	    
	    
	    main.add("South", buttons);
		bok.addActionListener( this );

	    this.getContentPane().add(main);	    		    	    			
	}
	
	
	public void actionPerformed(ActionEvent e)  {
		// Sources are compared by identity; any source other than bok or block, which here means
		// bcancel, cancels.
		if (e.getSource() == bok)  {
			okPressed();
		} else if( e.getSource() == block ) {
			lockPressed();
		} else {										
			cancelPressed();			
		}
	}

	public void keyTyped(KeyEvent e) {
		
	}

	public void keyPressed(KeyEvent e) {
	
	}

	public void keyReleased(KeyEvent e) {
		// Enter and Escape behave the same as the root-pane bindings.
		if (e.getKeyCode() == KeyEvent.VK_ENTER){
			okPressed();
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE){
			cancelPressed();
		}				
	}
	
	private void okPressed() {		
		okPressed = true;
		setVisible(false);
	}

	private void lockPressed() {		
		lockPressed = true;
		setVisible(false);
	}
	
	/**
	 * Cancel hides the window without touching either flag; unlike the other two handlers it is
	 * protected.
	 */
	protected void cancelPressed() {		
		setVisible(false);						
	}

	public boolean isOKPressed() {
		return okPressed;
	}

	public boolean isLockPressed() {
		return lockPressed;
	}
	
}
