/*
 * Shows a modal glass dialog for managing invitations, with three cards in a CardLayout: a sorted
 * table of invitations, an InvitationRequestPanel for creating or editing one, and a send view
 * that shows the code, the direct-connect URL and an e-mail form. The table reads from a sorted
 * view of invitationList, so every row index is looked up through sortedInvitationList, while adds
 * and removes go to invitationList. Server work (create, delete, send e-mail) runs on separate
 * threads that call the TechClient. The last e-mail address used for each invitation is stored
 * encrypted on disk and offered again when that invitation is next sent.
 */
package com.syrorio.shelp.tech.invitations;

import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.utils.blowfish.Blowfish;
import com.jw.SHJWUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import dortanix.jwutils.JWSystem;

import utils.files.FileUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.wrapper.SortWrapper;

/**
 * The dialog is its own listener for every button, for keys in the address field, for table
 * selection and for the request panel's create and cancel callbacks.
 */
public class InvitationRepositoryGlassDialog extends ScaledGlassDialog implements ActionListener, KeyListener, ListSelectionListener, InvitationRequestPanel.InvitationDialogListener {

	/**
	 * bclose hides the dialog from the repository card, and bdone returns from the send card to
	 * the repository card.
	 */
	private JButton bclose,bdelete, bedit, bnew, bsend, bdone;
  /**
   * invitationList is the list that entries are added to and removed from; sortedInvitationList is
   * a case-insensitive sorted view of it that backs the table.
   */
  private SimpleList invitationList;
  private SortWrapper sortedInvitationList;
  private JTable invitationTable;

	/**
	 * These keys name the three cards and must match the keys passed to cl.show.
	 */
	private String REPOSITORY_PANEL_KEY = "REPOSITORY_PANEL_KEY";
	private String NEW_INVITATION_KEY = "NEW_INVITATION_KEY";
	private String SEND_KEY = "SEND_KEY";
	private CardLayout cl = new CardLayout();
	private JPanel cardPanel;

  /**
   * client may be null; initUI and createSendPanel allow for that, but initSendPanel and the
   * worker threads call it directly.
   */
  private TechClient client;
  private InvitationRequestPanel requestPanel;
	private InvitationURLPanel urlPanel;
	private JButton copyCodeToClipboard;
	private JButton sendEmailInvitationLinkButton;
	private JLabel invitaionCodeLabel;
	private JLabel emailStatusLabel;
	private JTextField emailAddressField;
	/**
	 * initUI reads configuration.detailsXML, so this must be set before initUI runs.
	 */
	private InvitationConfiguration configuration;
	private JButton copyCustomerLink;
	private String customerLink;



  /**
   * initUI must run before the loop, because newRepositoryPanel creates invitationList; the dialog
   * is made visible only after every invitation has been added.
   */
  public InvitationRepositoryGlassDialog(RootPaneContainer frame, TechClient.EditableInvitationWrapper[] invitations, InvitationConfiguration configurationIn, TechClient techClient) {
    super(frame, 630, 430, true, true, false);
		client = techClient;
		configuration = configurationIn;
		setModal(true);
    initUI();
		initFocus();
		for (int j = 0; j < invitations.length; j++) {
			invitationList.add(invitations[j]);
		}
		setVisible(true);
  }
	
	
	private void initFocus() {
	}


	// the e-mail address last used for an invitation is cached encrypted, one file per invitation code
	private String loadEmailAddressFor(String code) {
		try {
			if (code == null || code.length() == 0) return null;
			File invitationsFolder = new File(JWSystem.getAllAppVersionsSharedFolder(), "invitations");
			File targetFile = new File(invitationsFolder, code);
			byte[] encryptedData = FileUtil.readFile(targetFile);
			Blowfish bfish = new Blowfish();
			// The key must be the same one saveEmailAddressFor uses, or decryption fails and the
			// method returns null.
			bfish.init("BLOWFISH_KEY_PLACEHOLDER");
			byte[] decrypted = bfish.decryptSecure(encryptedData, 0, false);
			String address = new String(decrypted, "UTF-8");
			return address;
		}catch(Throwable t) {}
		return null;
	}
	
	
	/**
	 * Mirrors loadEmailAddressFor; any failure, including a null address, is ignored so that
	 * sending goes on unaffected.
	 */
	private void saveEmailAddressFor(String code, String address) {
		try {
			if (code == null || code.length() == 0) return;
			File invitationsFolder = new File(JWSystem.getAllAppVersionsSharedFolder(), "invitations");
			File targetFile = new File(invitationsFolder, code);
			byte[] decryptedData = address.getBytes("UTF-8");
			Blowfish bfish = new Blowfish();
			bfish.init("BLOWFISH_KEY_PLACEHOLDER");
			byte[] encrypted = bfish.encryptSecure(decryptedData, 0, false);
			FileUtil.writeFile(targetFile, encrypted);
		}catch(Throwable t) {}
	}


	private void initUI() {
		setTitle(Language.get("INVITE_REPOSITORY_TITLE"));
    // This is a static JPopupMenu default, so it applies to popup menus created anywhere after
    // this call, not only in this dialog.
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    cardPanel = new JPanel();
    cardPanel.setLayout(cl);
    // init request panel
		if (client != null) {
			requestPanel = new InvitationRequestPanel(configuration.detailsXML, InvitationRepositoryGlassDialog.this, client.getTechUser());
		}else {
			requestPanel = new InvitationRequestPanel(configuration.detailsXML, InvitationRepositoryGlassDialog.this, null);
		}

    JPanel repositoryPanel = new JPanel();
    repositoryPanel.setLayout(new BorderLayout());
    // The string constraints are BorderLayout's "Center" and "South" positions.
    repositoryPanel.add("Center", newRepositoryPanel());
    repositoryPanel.add("South", initButtonsPanel());

		JPanel sendPanel = createSendPanel();
			

		// add panels and show the repository one
    cardPanel.add(repositoryPanel, REPOSITORY_PANEL_KEY);
    cardPanel.add(requestPanel, NEW_INVITATION_KEY);
		cardPanel.add(sendPanel, SEND_KEY);
		this.getContentPane().setLayout(new BorderLayout(0,0));
    this.getContentPane().add("Center", cardPanel);
	}


	/**
	 * Builds the send card; the code label, URL panel, address field and status label it creates
	 * stay empty until initSendPanel fills them for a chosen invitation.
	 */
	private JPanel createSendPanel() {
    GbPanel panel = new GbPanel(new ScaledInsets(3,3,3,3));
		RoundBorderPanel invitationCodePanel = new RoundBorderPanel(Language.get("STANDALONE_CONNECTIONS"));
		JLabel label = new JLabel(Language.get(Language.get("INVITATION_SEND_CODE_LABEL")+""));

		invitaionCodeLabel = new JLabel("");
		invitaionCodeLabel.setFont(invitaionCodeLabel.getFont().deriveFont(QuaneVikLookAndFeel.scale(20f)));
		
		copyCodeToClipboard = new JButton(Language.get("COPY"));
		copyCodeToClipboard.addActionListener(this);
		GbPanelWrapper invitationCodeWrapper= new GbPanelWrapper(invitationCodePanel);
		invitationCodeWrapper.add(label, 0,0, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		invitationCodeWrapper.add(invitaionCodeLabel, 1,0, 1,1, 100,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 10));
		invitationCodeWrapper.add(copyCodeToClipboard, 1,0, 1,1, 1,0, GridBagConstraints.EAST, GridBagConstraints.NONE);

		RoundBorderPanel urlConnectPanel = new RoundBorderPanel(Language.get("DIRECT_CONNECTIONS"));
		
		if (client != null) {
			urlPanel = new InvitationURLPanel(client.getVirtualServerHostname(), false);
		}else {
			// Without a client the URL panel is built with a fixed hostname so the card can still
			// be laid out.
			urlPanel = new InvitationURLPanel("test", false);
		}
		
		
		GbPanelWrapper urlConnectWrapper= new GbPanelWrapper(urlConnectPanel);
		urlConnectWrapper.add(urlPanel.getRootComponent(), 0,0, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		
		RoundBorderPanel sendEmailPanel = new RoundBorderPanel(Language.get("SEND_EMAIL_TITLE"));
		GbPanelWrapper sendEmailWrapper = new GbPanelWrapper(sendEmailPanel, new Insets(2,2,2,2));
		sendEmailInvitationLinkButton = new JButton(Language.get("SEND_INVITATION_LINK"));
		emailAddressField = new JTextField();
		JLabel emailAddressLabel = new JLabel(	Language.get("EMAIL_ADDRESS")+"");
		emailStatusLabel = new JLabel();
		GbPanel emailStatusPanel = new GbPanel();
		emailStatusPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		emailStatusPanel.add(sendEmailInvitationLinkButton,0,0,  1,1,  1,0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		emailStatusPanel.add(emailStatusLabel,1,0,  1,1,  100,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,10,0,0));

		// X steps the label to column 0 and the field to column 1; the status panel sits in row 1
		// from column 1, under the field.
		int X=0;
		sendEmailWrapper.add(emailAddressLabel, X++,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
    sendEmailWrapper.add(emailAddressField, X++,0,1,1,100,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
		sendEmailWrapper.add(emailStatusPanel,1,1,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);

		bdone = new JButton(Language.get("CLOSE"), ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
		bdone.addActionListener(this);
		GbPanel buttonsPanel = new GbPanel(new ScaledInsets(2,30,0,10));
		buttonsPanel.add(bdone,0,0, 1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
		buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(5,10,5,10));
		
		panel.add(invitationCodePanel, 0,0,  1,1,  1,0,  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		panel.add(urlConnectPanel, 0,1,  1,1,  1,0,  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		panel.add(sendEmailPanel, 0,2,  1,1,  1,0,  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		panel.add(buttonsPanel, 0,3,  1,1,  1,100,  GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL);  
		
		// The key listener on the address field both re-checks the send button on each key release other than Enter
		// and handles Enter and Escape.
		sendEmailInvitationLinkButton.addActionListener(this);
		emailAddressField.addKeyListener(this);
		return panel;
	}


	/**
	 * Picks the address in this order: the cached one, then guessEmailAddress, then empty. For
	 * example, with no cache and a null guess the field becomes "", and updateEnabled then
	 * disables the send button.
	 */
	private void initSendPanel(Invitation selectedInvitation) {
		String cachedEmailAddress = loadEmailAddressFor(selectedInvitation.invitationID);
		invitaionCodeLabel.setText(selectedInvitation.getInvitationIDAsCode());
		urlPanel.updateInviteURL(selectedInvitation.getInvitationID());
		// Needs a non-null client; the link is the update URL protocol, the virtual server host,
		// and "/customer?invite=" followed by the invitation ID.
		customerLink = SHJWUtil.getUpdateURLProtocol()+"://" + client.getVirtualServerHostname() + "/customer?invite=" + selectedInvitation.getInvitationID(); 
		if (cachedEmailAddress == null) {
			String emailAddress = selectedInvitation.guessEmailAddress();
			
			if (emailAddress != null) {
				emailAddressField.setText(emailAddress);
			}else {
				emailAddressField.setText("");
			}
		}else {
			emailAddressField.setText(cachedEmailAddress);
		}
		emailStatusLabel.setText("");
		updateEnabled();
	}
	
	
	private GbPanel newRepositoryPanel() {
		bnew = new JButton(Language.get("CREATE_A_NEW_INVITATION"), ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
		bdelete = new JButton(Language.get("DELETE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16"));
		bedit = new JButton(Language.get("INVITE_EDIT"), ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
		bsend = new JButton(Language.get("INVITE_SEND"), ImageLoader.getImageIcon("images/svg/computing/email.svg,16"));
		bsend.setHorizontalAlignment(JButton.LEFT);
		bedit.setHorizontalAlignment(JButton.LEFT);
		bdelete.setHorizontalAlignment(JButton.LEFT);
		
		// init the table
		TableStructure ts = TableStructure.createTableStructure(
				TechClient.EditableInvitationWrapper.class, 
				new String[] {"getName", "getFormattedCreationTime", "getCreatedByDisplayName"}, 
				new String[] {" "+Language.get("INVITE_CUSTOMER_NAME"), " "+Language.get("INVITE_CREATION"), " "+Language.get("INVITE_CREATED_BY")});
		ts.setWidths(new int[] {200,0,0});
		invitationList = new SimpleList();
		// The table model wraps the sorted view, not invitationList, which is why row indices must
		// be resolved through sortedInvitationList.
		sortedInvitationList = new SortWrapper(invitationList, SortWrapper.LEXICAL_COMPARATOR_IGNORE_CASE);
		SimpleTableModel slm = new SimpleTableModel(sortedInvitationList, ts);
		invitationTable = new SHJTable(0,ts.getColumnCount());
		// Row height is raised to a scaled 22 only when the current height is below a scaled 18.
		if (invitationTable.getRowHeight() < QuaneVikLookAndFeel.scale(18)) {
			invitationTable.setRowHeight(QuaneVikLookAndFeel.scale(22));
		}
		slm.assignToTable(invitationTable);
		// Several rows may be selected for delete; updateEnabled allows edit and send only when
		// exactly one row is selected.
		invitationTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		ts.initTableDimensions(invitationTable);
		((DefaultTableCellRenderer)invitationTable.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
    invitationTable.getSelectionModel().addListSelectionListener(this);
		JScrollPane regpane = new JScrollPane(invitationTable);
		regpane.getViewport().setBackground(Color.white);
    regpane.setBorder(SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR));
		ts.initTableDimensions(invitationTable);

		JWrapLabel invitationDescription = new JWrapLabel("<HTML>" + Language.get("INVITATION_DESCRIPTION") + "</HTML>");

		GbPanel buttonsPanel = new GbPanel(new ScaledInsets(2,2,2,2));
    buttonsPanel.add(bsend,0,0,  1,1,  0,0,  GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
    buttonsPanel.add(bedit,0,1,  1,1,  0,0,  GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
    buttonsPanel.add(bdelete,0,2,  1,1,  0,0,  GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(20,2,2,2));
 
    GbPanel panel = new GbPanel();
    panel.add(invitationDescription,0,0,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(5,5,5,5));
    panel.add(bnew,0,1,2,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.NONE, 	new Insets(5,5,0,5));
    panel.add(regpane,0,3,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets(5,0,0,0));
    panel.add(buttonsPanel,1,3,1,1,0,1,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(22,2,2,2));
    // These start disabled because nothing is selected yet; valueChanged calls updateEnabled to
    // change them.
    bdelete.setEnabled(false);
    bedit.setEnabled(false);
      bsend.setEnabled(false);
    bnew.addActionListener(this);
    bdelete.addActionListener(this);
    bedit.addActionListener(this);
    bsend.addActionListener(this);
		
		return panel;
	}

	private Component initButtonsPanel() {
		bclose = new JButton(Language.get("CLOSE"), ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
		GbPanel buttonsPanel = new GbPanel(new ScaledInsets(2,30,2,10));
		buttonsPanel.add(bclose, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);

		buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(5,10,5,10));
		
		bclose.addActionListener(this);
		return buttonsPanel;
	}

  /**
   * Walks the selected rows and stops at the first whose canBeEdited is false. Delete needs every
   * selected row editable, edit needs exactly one editable row, and send needs exactly one row of
   * any kind. For example, two rows with one not editable disable all three. Separately, the
   * e-mail button is enabled only while the address field is non-empty.
   */
  private void updateEnabled() {
    if (invitationTable.getSelectedRowCount() > 0) {
			int[] indices = invitationTable.getSelectedRows();
			boolean isCreatedByMe = true;
			Arrays.sort(indices);
			TechClient.EditableInvitationWrapper invitation;
			for (int i = indices.length - 1; i >= 0 && isCreatedByMe; i--) {
				invitation = (TechClient.EditableInvitationWrapper)sortedInvitationList.get(indices[i]);
				isCreatedByMe = invitation.canBeEdited;
			}
      bdelete.setEnabled(isCreatedByMe);
			if (invitationTable.getSelectedRowCount() == 1) {
      	bedit.setEnabled(isCreatedByMe);
      	bsend.setEnabled(true);
      }else{
      	bedit.setEnabled(false);
      	bsend.setEnabled(false);
      }
    }else{
      bdelete.setEnabled(false);
      bedit.setEnabled(false);
      bsend.setEnabled(false);
    }
		if(emailAddressField.getText().length() > 0){
			sendEmailInvitationLinkButton.setEnabled(true);
      }else{
				sendEmailInvitationLinkButton.setEnabled(false);
      }
	}

	/**
	 * Passes the source object on to the private overload, so keyPressed can start the same
	 * branches by passing a button.
	 */
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		actionPerformed(o);
	}

  /**
   * Enter in the address field sends the e-mail when the send button is enabled, and Escape closes the dialog.
   */
  public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			if (sendEmailInvitationLinkButton.isEnabled()) {
				actionPerformed(sendEmailInvitationLinkButton);
			}
		}else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			actionPerformed(bclose);
		}
	}

	/**
	 * Branches on the identity of the source component.
	 */
	private void actionPerformed(Object o) {
		if (o == bclose) {
			setVisible(false);
		}else if (o == sendEmailInvitationLinkButton) {
			// The button stays disabled until the thread's finally block re-enables it, so a
			// second send cannot start while one is running.
			sendEmailInvitationLinkButton.setEnabled(false);
			emailStatusLabel.setText(Language.get("SEND_EMAIL_STATUS1")+"...");
			// Uses the first selected row; the send card is reached only through bsend, which
			// requires exactly one selected row, and that selection is kept while the card is
			// showing.
			int selectedIndex = invitationTable.getSelectedRows()[0];
			TechClient.EditableInvitationWrapper selectedInvitation = (TechClient.EditableInvitationWrapper)sortedInvitationList.get(selectedIndex);
			(new SendInvitationEmailThread(selectedInvitation.invitation, emailAddressField.getText(), sendEmailInvitationLinkButton, false)).start();
			// The address is saved right after the thread starts, whatever the outcome of the
			// send.
			saveEmailAddressFor(selectedInvitation.invitation.invitationID, emailAddressField.getText());
		}else if (o == copyCodeToClipboard) {
			// Copies the text of the code label, which is the formatted form from
			// getInvitationIDAsCode, not the raw ID.
			String url = invitaionCodeLabel.getText();
			ClipboardUtil.setClipboardAsText(url);	
		}else if (o == bnew) {
			requestPanel.initForNew();
			cl.show(cardPanel, NEW_INVITATION_KEY);
			// Focus is requested after the card is shown, so the request goes to a showing
			// component.
			requestPanel.initFocus();
		}else if (o == bedit) {
			int selectedIndex = invitationTable.getSelectedRows()[0];
			TechClient.EditableInvitationWrapper selectedInvitation = (TechClient.EditableInvitationWrapper)sortedInvitationList.get(selectedIndex);
			requestPanel.initForEdit(selectedInvitation.invitation);
			cl.show(cardPanel, NEW_INVITATION_KEY);
			requestPanel.initFocus();
      	}
        else if (o == bsend) {
            int selectedIndex = invitationTable.getSelectedRows()[0];
            TechClient.EditableInvitationWrapper selectedInvitation = (TechClient.EditableInvitationWrapper)sortedInvitationList.get(selectedIndex);
            initSendPanel(selectedInvitation.invitation);
            cl.show(cardPanel, SEND_KEY);
        } 
		else if (o == bdone) {
			// The send card is not cleared here; the next bsend refills it through initSendPanel.
			cl.show(cardPanel, REPOSITORY_PANEL_KEY);

		}
        else if (o == copyCustomerLink){
            ClipboardUtil.setClipboardAsText(customerLink);	
        }
		else if (o == bdelete) {
			// perform the deletion in a new thread
			ArrayList removedInvitations = new ArrayList();

			// The removals are grouped between startBatch and endBatch, and the finally block
			// ensures endBatch runs even if a removal throws.
			invitationList.startBatch();
			try {
				// perform the removal
				int[] indices = invitationTable.getSelectedRows();
				// Indices are removed from the highest down, because removing from invitationList
				// shifts the sorted view. With rows 1 and 3 selected, row 3 goes first; removing
				// row 1 first would move the old row 3 to index 2.
				Arrays.sort(indices);
				for (int i = indices.length - 1; i >= 0; i--) {
					Object objectToDelete = sortedInvitationList.get(indices[i]);
					removedInvitations.add(((TechClient.EditableInvitationWrapper)objectToDelete).invitation);
					invitationList.remove(objectToDelete);
				}
			}finally {
				invitationList.endBatch();
			}
			(new DeleteInvitationThread(removedInvitations)).start();
		}
	}
	
	/**
	 * Sends the removed Invitation objects, not their wrappers, to the server. The rows have
	 * already left the table, and a failure here only shows an error dialog.
	 */
	class DeleteInvitationThread extends Thread {
		private ArrayList removedInvitations;
		public DeleteInvitationThread(ArrayList removedInvitations) {
			this.removedInvitations = removedInvitations;
		}
		
		public void run() {
			try {
				client.deleteInvitations(removedInvitations);
			}catch(Throwable t) {
				String message = t.getMessage();
				// A null message is turned into an empty string so the dialog never shows the word
				// null.
				if (message == null) message = "";
				SHGlassOptionPane.showErrorDialog(src_rootPane, Language.get("INVITE_DELETE_ERROR")+"\n"+message, Language.get("INVITE_ERROR_TITLE"), 
					ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
				t.printStackTrace();
			}
		}
	}

	/**
	 * Enter is skipped because keyPressed may have just disabled the send button for a send in
	 * progress, and updateEnabled would re-enable it while the field is non-empty.
	 */
	public void keyReleased(KeyEvent arg0) {
		if (arg0.getKeyCode() != KeyEvent.VK_ENTER) {
			updateEnabled();
		}
	}

	public void keyTyped(KeyEvent arg0) {
	}

	public void valueChanged(ListSelectionEvent e) {
		updateEnabled();
	}

	/**
	 * Called by the request panel when it is cancelled; it only switches back to the list card.
	 */
	public void cancelNewInvitation() {
		cl.show(cardPanel, REPOSITORY_PANEL_KEY);
	}

	/**
	 * Called by the request panel with the filled-in invitation; the server request runs off the
	 * event thread.
	 */
	public void createNewInvitation(Invitation invitation) {
		(new CreateNewInvitationThread(invitation)).start();
	}
	
	
	class CreateNewInvitationThread extends Thread {
		private Invitation invitation;
		
		public CreateNewInvitationThread(Invitation invitation) {
			this.invitation = invitation;
		}
		
		/**
		 * An exception leaves created null; the UI update is still queued, so the dialog returns
		 * to the repository card either way.
		 */
		public void run() {
			Invitation requestNewInvitation = null;
			try {
				requestNewInvitation = client.requestNewInvitation(invitation);
			} catch (Exception e) {
				e.printStackTrace();
			}
			final Invitation created = requestNewInvitation;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (created != null) {
						try {
							// see, if there is already an invitation with the same key -- in this case remove this old one
							for (int i = 0; i < invitationList.size(); i++) {
								TechClient.EditableInvitationWrapper oldInvitation = (TechClient.EditableInvitationWrapper)invitationList.get(i);
								if (oldInvitation.invitation.getInvitationID().equals(created.getInvitationID())) {
									invitationList.remove(i);
									break;
								}
							}
							TechClient.EditableInvitationWrapper wrapper = new TechClient.EditableInvitationWrapper(created, true);
							invitationList.add(wrapper);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					cl.show(cardPanel, REPOSITORY_PANEL_KEY);
					if (created != null) {
						// The index is looked up in the sorted view because table rows follow that
						// order.
						int index = sortedInvitationList.indexOf(created);
						invitationTable.getSelectionModel().setSelectionInterval(index,index);
					}
				}
			});
		}
	}
	
	
	/**
	 * Sends the invitation e-mail off the event thread; this dialog always passes false for
	 * standalone.
	 */
	class SendInvitationEmailThread extends Thread {
		private Invitation selectedInvitation;
		private String address;
		private JButton invoker;
		private boolean standalone;
		
		public SendInvitationEmailThread(Invitation selectedInvitation, String address, JButton invoker, boolean standalone) {
			super("SendInvitationEmailThread");
			this.selectedInvitation = selectedInvitation;
			this.address = address;
			this.invoker = invoker; 
			this.standalone = standalone;
		}
		
		public void run() {
			try {
				// The URL is built from the virtual server hostname and the invitation ID.
				String url = InvitationURLPanel.getURL(client.getVirtualServerHostname(), selectedInvitation.getInvitationID());
				client.sendInvitationEmail(selectedInvitation, address, url, standalone);
				emailStatusLabel.setText(Language.get("SEND_EMAIL_STATUS2")+".");
			}catch(Throwable t) {
				String message  = t.getMessage();
				if (message != null) {
					// On failure the exception message is appended to the status text when there
					// is one.
					emailStatusLabel.setText(Language.get("SEND_EMAIL_STATUS3")+": "+message);
				}else {
					emailStatusLabel.setText(Language.get("SEND_EMAIL_STATUS3")+".");
				}
			}finally {
				// The invoking button is re-enabled whether the send succeeded or failed.
				invoker.setEnabled(true);
			}
		}
	}
}
