/*
 * Steps the user through one card per closing session so they can enter technician notes and
 * optionally an address for emailing the customer, then writes those entries back into each
 * SessionSummaryResult. The outer dialog owns the card panel, the Previous/Next/Finish/Skip
 * buttons and the current card index. Each inner SingleSessionDialogPanel owns its inputs and
 * decides through canProceed whether its buttons may be enabled. Enter, Escape and the buttons all
 * go through nextOption or cancelOption. Callers check isOK after the modal dialog is hidden to
 * tell Finish from cancel.
 */
package com.syrorio.sdesktop.client.gui;

import aurelienribon.slidinglayout.SLSide;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.types.SessionSummaryResult;
import com.syrorio.shelp.images.TechnicianIcons;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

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

import utils.swing.SwingUtil;
import utils.swing.components.JFixedWidthTextField;
import utils.swing.components.JWrapLabel;
import utils.swing.components.debug.SHDebugTextArea;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.icons.SafeDialogIcon;
import utils.swing.images.ImageLoader;
import utils.swing.layout.AnimCardPanel;
import utils.swing.layout.GbPanel;

/**
 * Allows the user to enter the notes and details on the session
 */
public class CloseSessionAdvancedDialog extends JDialog
	implements ActionListener, KeyListener {
	
	/**
	 * The comment and email options come from the first summary only, so every card is laid out
	 * the same way.
	 */
	private boolean allowComments = false;
	private boolean forceComments = false;
    private boolean emailCust = false;
    private boolean allowSkip = false;
    private ArrayList<SingleSessionDialogPanel> allDialogPanels = new ArrayList<SingleSessionDialogPanel>();
    /**
     * Index into allDialogPanels of the card being shown; only the Previous button and nextOption
     * change it.
     */
    int allDialogsPanelIndex = 0;
	
	private JButton doneButton, nextButton, prevButton, skipButton;
	private JLabel warningIcon;
	
	/**
	 * Set only when nextOption finishes on the last card; Escape and cancel leave it false.
	 */
	private boolean okPressed = false;
	
    private AnimCardPanel cardPanel = new AnimCardPanel();
    private GbPanel buttonsPanel = new GbPanel();
    
	/**
	 * sessionSummaries needs at least one element, because element 0 is read here and again in
	 * initGraphics.
	 */
	public CloseSessionAdvancedDialog(JFrame owner, SessionSummaryResult[] sessionSummaries) {
		super(owner, Language.get("CONFIRM_CLOSE_TITLE"), true);
	
		// supposing the settings the same for all closing sessions
		this.allowComments = sessionSummaries[0].allowComments;
		this.forceComments = sessionSummaries[0].forceComments;
		this.allowSkip = sessionSummaries[0].allowSkip;
        this.emailCust = sessionSummaries[0].allowEmailCustomer;
		
		initGraphics(sessionSummaries);
		
		setResizable(false);
		
		//height of the dialog, grown by the optional comments and email parts
		int height = QuaneVikLookAndFeel.scale(180) + QuaneVikFrame.EMPTY_WINDOW_DECORATIONS_HEIGHT;
		// With comments and email both on at scale 1, the height is 180 + 250 + 20 = 450 plus the
		// window decorations.
		if (allowComments) {
			height += QuaneVikLookAndFeel.scale(250);
		}
		if (emailCust) {
			height += QuaneVikLookAndFeel.scale(20);
		}
		setSize(QuaneVikLookAndFeel.scale(500), height);

		setLocationRelativeTo(owner);
	}

	public boolean isOK(){
		return okPressed;
	}
	
	private void initGraphics(SessionSummaryResult[] sessionSummaries) {
        SafeDialogIcon.setDialogIcon(this, ClientBranding.get().getLogo32(true));
        
        for(SessionSummaryResult result : sessionSummaries){
            SingleSessionDialogPanel dialogPanel = new SingleSessionDialogPanel(result);

            allDialogPanels.add(dialogPanel);
        }

        cardPanel.showInstantCard(allDialogPanels.get(0));
        
        buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));
        skipButton = new JButton(Language.get("SKIP"));
        doneButton = new JButton(Language.get("FINISH"));
        nextButton = new JButton(Language.get("NEXT"));
        prevButton = new JButton(Language.get("MOB_PREVIOUS"));
        nextButton.addActionListener(this);
        skipButton.addActionListener(this);
        doneButton.addActionListener(this);
        prevButton.addActionListener(this);
        SwingUtil.setSizesToWidest(nextButton, prevButton, skipButton, doneButton);
        SHButtonUI.makeButtonBlue(doneButton);
        // X is the next free grid column, so the columns stay packed whether or not Previous is
        // added.
        int X = 0;
        if(allowSkip){
            // This first cell has weightx 1 and takes the spare width, which pushes the other
            // buttons to the right edge; an empty JPanel holds the cell when Skip is not allowed.
            buttonsPanel.add(skipButton, X++, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
        } else {
            buttonsPanel.add(new JPanel(), X++, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
        }
        // A single session gets no Previous button, so its columns are filler or Skip, then Next,
        // then Finish.
        if(sessionSummaries.length > 1){
            buttonsPanel.add(prevButton, X++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new ScaledInsets(0,10,0,0));
        }
        buttonsPanel.add(nextButton, X++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new ScaledInsets(0,10,0,0));
        buttonsPanel.add(doneButton, X++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new ScaledInsets(0,10,0,0));
        // This must run after the cards exist, since it reads canProceed from the current card.
        updateButtons();
        JPanel mainContent = new JPanel(new BorderLayout());
        mainContent.add(cardPanel, BorderLayout.CENTER);
        mainContent.add(buttonsPanel, BorderLayout.SOUTH);
        getContentPane().add(mainContent);
	}

    private SingleSessionDialogPanel getCurrentSessionDialogPanel() {
        return allDialogPanels.get(allDialogsPanelIndex);
    }
	
	private void updateButtons() {
        prevButton.setEnabled(allDialogsPanelIndex > 0);
        SingleSessionDialogPanel sessionDialogPanel = getCurrentSessionDialogPanel();
        // Only the last card shows Finish in place of Next. With three sessions, indexes 0 and 1
        // show Next and index 2 shows Finish.
        if (allDialogsPanelIndex == allDialogPanels.size() - 1) {
            nextButton.setVisible(false);
            doneButton.setVisible(true);
        } else {
            nextButton.setVisible(true);
            doneButton.setVisible(false);
        }
        // Both buttons take the same enabled state, so the hidden one is also correct when it
        // becomes visible.
        nextButton.setEnabled(sessionDialogPanel.canProceed());
        doneButton.setEnabled(sessionDialogPanel.canProceed());
    }

    @Override
	protected JRootPane createRootPane() {
		// Escape and Enter are bound WHEN_IN_FOCUSED_WINDOW, so they work from any focused child
		// unless a key listener consumes the event first.
		JRootPane rootPane = new JRootPane();
		
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		KeyStroke keyStroke2 = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		Action cancelKeyAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				cancelOption();
			}
		};
		Action okKeyAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
                SingleSessionDialogPanel currentSessionDialogPanel = getCurrentSessionDialogPanel();
                // Enter moves on only when the current card's required fields are filled in.
                if (currentSessionDialogPanel.canProceed()) {
					nextOption();
				}
			}
		};
		
		InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(keyStroke, "EXIT");
		rootPane.getActionMap().put("EXIT", cancelKeyAction);
		inputMap.put(keyStroke2, "OK");
		rootPane.getActionMap().put("OK", okKeyAction);
		
		return rootPane;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
        // Skip marks the current session's result as skipped and then moves on as Next would. On
        // the last card this finishes the dialog.
        if (e.getSource() == skipButton) {
            boolean skip = e.getSource() == skipButton;
            
            getCurrentSessionDialogPanel().setSkip(skip);
            nextOption();
        }
        if (e.getSource() == prevButton) {
            // The Previous button is disabled at index 0, so the index cannot go below zero this
            // way.
            --allDialogsPanelIndex;
            cardPanel.showCard(getCurrentSessionDialogPanel(), SLSide.RIGHT, true);
            updateButtons();
        } else if (e.getSource() == nextButton) {
            nextOption();
        }  else if (e.getSource() ==  doneButton) {
            nextOption();
        }
	}
	
    private void nextOption() {
        // On the last card the dialog completes. Every card, including ones never shown, copies
        // its inputs into its result before the modal dialog is hidden.
        if (allDialogsPanelIndex == allDialogPanels.size() - 1) {
            okPressed = true;
            for (SingleSessionDialogPanel sessionDialog : allDialogPanels) {
                sessionDialog.updateResults();
            }
            setVisible(false);
        } else {
            ++allDialogsPanelIndex;
            cardPanel.showCard(getCurrentSessionDialogPanel(), SLSide.RIGHT, false);
        }
        // Runs in both branches so the buttons match the card now shown.
        updateButtons();
    }

    private void cancelOption() {
		// Hides without setting okPressed and without writing any card's inputs to its result.
		this.setVisible(false);
	}
	
    /**
     * Holds one session's inputs and reads the outer dialog's option flags and buttons directly.
     */
    class SingleSessionDialogPanel extends GbPanel implements ActionListener, KeyListener {
        private final SessionSummaryResult result;
        private JTextArea technicianNotes = new SHDebugTextArea();
        private JScrollPane pane = new JScrollPane(technicianNotes);
        private JCheckBox sendCustomerEmail;
        private JFixedWidthTextField sendCustomerEmailAddress;
        /**
         * Nothing in this class reads or writes this; the notes are written to result.comments in
         * updateResults.
         */
        public String comments = null;

        public SingleSessionDialogPanel(SessionSummaryResult result) {
            this.result = result;
            initUI();

        }

        private void initUI() {
            technicianNotes.setBackground(UIManager.getColor("TextField.background"));
            setBorder(SHBorderFactory.createEmptyBorder(5, 5, 0, 5));
            // The "<html>" prefix makes Swing render the target name as HTML text.
            JWrapLabel target = new JWrapLabel("<html>" + result.targetName);
            warningIcon = new JLabel(ImageLoader.getImageIcon(TechnicianIcons.TECHHELPUI_CLOSE_WARNING));
            sendCustomerEmail = new JCheckBox(Language.get("ARCHIVE_SEND_CUSTOMER"));
            sendCustomerEmailAddress = new JFixedWidthTextField();
            // Prefills the notes from the summary, so going back to a card or reopening keeps
            // earlier text.
            technicianNotes.setText(this.result.comments);
            //
            // listen to the keys so that we can determin when a user has pressed Enter/Escape.
            //because we don't want to close the dialog when we're trying to do a newline in a text field..
            technicianNotes.addKeyListener(this);
            sendCustomerEmailAddress.addKeyListener(this);
            sendCustomerEmail.addActionListener(this);
            
            String sessionEndNoteBorderTitle = Language.get("CLOSE_SESSION_BORDER");
            GbPanel logPanel = new GbPanel();
            int Y = 0;
            // logPanel has its own grid. Y counts its rows here and is reset to 0 for this panel's
            // rows further down.
            if (allowComments) {
                logPanel.add(pane, 0, Y++, 2, 1, 1, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(5, 0, 0, 0));
            }
            if (emailCust) {
                // The checkbox starts checked only when the summary already holds a non-empty
                // address. A null address leaves the field empty.
                if (result.customEmailAddress != null && result.customEmailAddress.length() > 0) {
                    sendCustomerEmail.setSelected(true);
                } else {
                    sendCustomerEmail.setSelected(false);
                }
                if (result.customEmailAddress != null) {
                    sendCustomerEmailAddress.setText(result.customEmailAddress);
                }

                logPanel.add(sendCustomerEmail, 0, Y, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(5, 0, 5, 0));
                logPanel.add(sendCustomerEmailAddress, 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 0, 5, 0));
            }
            Y = 0;
            add(warningIcon, 0, Y, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(5, 5, 5, 5));
            add(target, 1, Y++, 1, 1, 100, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 20, 0, 0));
            // Row 0 holds the warning icon and target name. Row 1 has logPanel spanning both
            // columns with weighty 100, so it takes the extra height.
            add(logPanel, 0, Y++, 2, 1, 1, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 0, 0, 0));
        }

        @Override
        public void keyPressed(KeyEvent arg0) {
            // Consuming Enter on key press stops the root pane's OK binding from firing as well.
            // keyReleased below then handles the advance. The notes area is left alone so Enter
            // still inserts a newline there.
            if (arg0.getKeyCode() == KeyEvent.VK_ENTER && arg0.getComponent() != technicianNotes) {
                arg0.consume();
            }
        }

        @Override
        public void keyReleased(KeyEvent arg0) {
            // Checked again on every key release, so Next and Finish follow the text as it is
            // typed.
            boolean canGo = this.canProceed();
            nextButton.setEnabled(canGo);
            doneButton.setEnabled(canGo);
            if (arg0.getKeyCode() == KeyEvent.VK_ESCAPE) {
                cancelOption();
            } else if (canGo && arg0.getKeyCode() == KeyEvent.VK_ENTER) {
                // Enter in the notes area never advances the dialog; it only edits the text.
                if (arg0.getComponent() != technicianNotes) {
                    nextOption();
                }
            }

        }

        private boolean canProceed() {
            // An address that is only spaces counts as empty. If email is not offered, the
            // checkbox is never selected and this check always passes.
            if (sendCustomerEmail.isSelected()) {
                String address = sendCustomerEmailAddress.getText().trim();
                if (address.length() == 0) {
                    return false;
                }
            }
            // Notes are required only when comments are both allowed and forced. With
            // forceComments on, notes of "   " block Next and Finish.
            if (allowComments && forceComments) {
                if (technicianNotes.getText().trim().length() == 0) {
                    return false;
                }
            }
            return true;
        }
        
        @Override
        public void keyTyped(KeyEvent arg0) {

        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // Ticking or unticking the email box can change whether an address is required, so the
            // buttons are updated right away.
            if(e.getSource().equals(sendCustomerEmail)){
                boolean canGo = this.canProceed();
                nextButton.setEnabled(canGo);
                doneButton.setEnabled(canGo);
            }
        }

        /**
         * Copies the inputs into the shared summary object, which the caller reads after the
         * dialog closes.
         */
        public void updateResults() {
            result.comments = technicianNotes.getText();
            result.emailCustomer = sendCustomerEmail.isSelected();
            result.customEmailAddress = sendCustomerEmailAddress.getText();
        }

        public void setSkip(boolean isSkip) {
            result.skip = isSkip;
            
        }
    }

	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyPressed(KeyEvent arg0) {
		
	}

	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyReleased(KeyEvent event) {
		// Escape cancels from any component using this listener. Enter advances only when the
		// current card allows it.
		if(event.getKeyCode() == KeyEvent.VK_ESCAPE){
			cancelOption();
        } else {
            SingleSessionDialogPanel currentSessionDialogPanel = getCurrentSessionDialogPanel();
            if (currentSessionDialogPanel.canProceed() && event.getKeyCode() == KeyEvent.VK_ENTER) {
                nextOption();
            }
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyTyped(KeyEvent arg0) {

	}
}
