/*
 * Shows a modal dialog for managing a technician's invitations. A CardLayout switches among three
 * cards: a sortable table of invitations, an InvitationRequestPanel for creating or editing one,
 * and a send card with the code, a direct link and an e-mail form. Button presses, Enter and
 * Escape in the e-mail field, and table selection changes go through the private actionPerformed
 * dispatcher or through updateEnabled, which keeps the buttons in step with the selection.
 * Sending, creating and deleting call the shared TechClient on their own threads, and the create
 * thread hands its result back to the list on the Swing event thread. The last e-mail address used
 * for each invitation code is cached encrypted on disk and offered again next time.
 */
package com.syrorio.shelp.tech.invitations;

import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientServerException;
import com.syrorio.utils.clipboard.SHClipboardUtil;
import com.jw.SHJWUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import dortanix.jwutils.JWSystem;

import utils.encryption.Blowfish;
import utils.files.FileUtil;
import utils.swing.SwingUtil;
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
import utils.swing.simplelist.jtable.TypedSupplier;
import utils.swing.simplelist.wrapper.SortWrapper;

public class InvitationRepositoryGlassDialog
extends ScaledGlassDialog
implements InvitationRequestPanel.InvitationDialogListener, ActionListener, KeyListener, ListSelectionListener {
    public JButton bclose;
    public JButton bdelete;
    public JButton bedit;
    public JButton bnew;
    public JButton bsend;
    public JButton bdone;
    /**
     * Backing list that owns the invitation wrappers; items are added and removed here, while the
     * table only reads them through sortedInvitationList.
     */
    private SimpleList invitationList;
    /**
     * Sorted view over invitationList; table row indices refer to this view, so every lookup from
     * a selected row goes through it and not through the backing list.
     */
    private SortWrapper sortedInvitationList;
    public JTable invitationTable;
    /**
     * Card names for cl; initUI registers each card under one of these strings, and the same
     * string must be passed to cl.show to bring that card forward.
     */
    private String REPOSITORY_PANEL_KEY = "REPOSITORY_PANEL_KEY";
    private String NEW_INVITATION_KEY = "NEW_INVITATION_KEY";
    private String SEND_KEY = "SEND_KEY";
    private CardLayout cl = new CardLayout();
    private JPanel cardPanel;
    private TechClient client;
    private InvitationRequestPanel requestPanel;
    private InvitationURLPanel urlPanel;
    public JButton copyCodeToClipboard;
    private JButton sendEmailInvitationLinkButton;
    private JLabel invitaionCodeLabel;
    private JWrapLabel emailStatusLabel;
    private JTextField emailAddressField;
    private InvitationConfiguration configuration;
    private JButton copyCustomerLink;
    /**
     * Set by initSendPanel for the invitation currently on the send card and read by the
     * copyCustomerLink branch of the dispatcher.
     */
    private String customerLink;

    public InvitationRepositoryGlassDialog(RootPaneContainer frame, TechClient.EditableInvitationWrapper[] invitations, InvitationConfiguration configuration, TechClient client) {
        super(frame, 630, 430, true, true, false);
        this.client = client;
        this.configuration = configuration;
        this.setModal(true);
        this.initUI();
        this.initFocus();
        // Must come after initUI, because invitationList is only created inside newRepositoryPanel
        // during initUI; adding earlier would hit a null list.
        Collections.addAll(this.invitationList, invitations);
    }

    private void initFocus() {
    }

    // E-mail addresses are cached encrypted, one file per invitation code
    private String loadEmailAddressFor(String code) {
        try {
            if (code == null || code.length() == 0) {
                return null;
            }
            // Folder, file name (the raw invitation code) and key must match saveEmailAddressFor
            // exactly, or saved addresses can no longer be read back.
            File invitationsFolder = new File(JWSystem.getAllAppVersionsSharedFolder(), "invitations");
            File targetFile = new File(invitationsFolder, code);
            byte[] encryptedData = FileUtil.readFile(targetFile);
            Blowfish bfish = new Blowfish();
            bfish.init("BLOWFISH_KEY_PLACEHOLDER");
            byte[] decrypted = bfish.decryptSecure(encryptedData, 0, false);
            return new String(decrypted, StandardCharsets.UTF_8);
        }
        catch (Throwable t) {
        }
        return null;
    }

    /**
     * Mirror of loadEmailAddressFor: encodes the address as UTF-8, encrypts it with the same key
     * and overwrites the file named after the code.
     */
    private void saveEmailAddressFor(String code, String address) {
        try {
            if (code == null || code.length() == 0) {
                return;
            }
            File invitationsFolder = new File(JWSystem.getAllAppVersionsSharedFolder(), "invitations");
            File targetFile = new File(invitationsFolder, code);
            byte[] decryptedData = address.getBytes(StandardCharsets.UTF_8);
            Blowfish bfish = new Blowfish();
            bfish.init("BLOWFISH_KEY_PLACEHOLDER");
            byte[] encrypted = bfish.encryptSecure(decryptedData, 0, decryptedData.length, false);
            FileUtil.writeFile(targetFile, encrypted);
        }
        catch (Throwable throwable) {
        }
    }

    private void initUI() {
        this.setTitle(Language.get("INVITE_REPOSITORY_TITLE"));
        // This is a static setting, so every JPopupMenu created afterwards in the application is
        // heavyweight, not only the popups in this dialog.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        this.cardPanel = new JPanel();
        this.cardPanel.setLayout(this.cl);
        // Without a client the request panel is given a null tech user, and the rest of the layout
        // is still built.
        if (this.client != null) {
            this.requestPanel = new InvitationRequestPanel(this.configuration.detailsXML, this, this.client.getTechUser());
        } else {
            this.requestPanel = new InvitationRequestPanel(this.configuration.detailsXML, this, null);
        }
        JPanel repositoryPanel = new JPanel();
        repositoryPanel.setLayout(new BorderLayout());
        repositoryPanel.add("Center", this.newRepositoryPanel());
        repositoryPanel.add("South", this.initButtonsPanel());
        JPanel sendPanel = this.createSendPanel();
        // All three cards are registered here; the first one added, the repository panel, is what
        // CardLayout shows first.
        this.cardPanel.add(repositoryPanel, this.REPOSITORY_PANEL_KEY);
        this.cardPanel.add(this.requestPanel, this.NEW_INVITATION_KEY);
        this.cardPanel.add(sendPanel, this.SEND_KEY);
        this.getContentPane().setLayout(new BorderLayout(0, 0));
        this.getContentPane().add("Center", this.cardPanel);
    }

    private JPanel createSendPanel() {
        GbPanel panel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
        RoundBorderPanel invitationCodePanel = new RoundBorderPanel(Language.get("STANDALONE_CONNECTIONS"));
        JLabel label = new JLabel(Language.get(Language.get("INVITATION_SEND_CODE_LABEL") + ""));
        this.invitaionCodeLabel = new JLabel("");
        this.invitaionCodeLabel.setFont(this.invitaionCodeLabel.getFont().deriveFont(QuaneVikLookAndFeel.scale(20.0f)));
        this.copyCodeToClipboard = new JButton(Language.get("COPY"));
        this.copyCodeToClipboard.addActionListener(this);
        GbPanelWrapper invitationCodeWrapper = new GbPanelWrapper(invitationCodePanel);
        invitationCodeWrapper.add(label, 0, 0, 1, 1, 1, 0, 17, 0);
        invitationCodeWrapper.add(this.invitaionCodeLabel, 1, 0, 1, 1, 100, 0, 17, 2, new ScaledInsets(0, 20, 0, 10));
        invitationCodeWrapper.add(this.copyCodeToClipboard, 1, 0, 1, 1, 1, 0, 13, 0);
        RoundBorderPanel urlConnectPanel = new RoundBorderPanel(Language.get("DIRECT_CONNECTIONS"));
        // Without a client the URL panel is built with a fixed host name so the send card can
        // still be laid out.
        if (this.client != null) {
            this.urlPanel = new InvitationURLPanel(this.client.getVirtualServerHostname(), false);
        } else {
            this.urlPanel = new InvitationURLPanel("test", false);
        }
        GbPanelWrapper urlConnectWrapper = new GbPanelWrapper(urlConnectPanel);
        urlConnectWrapper.add(this.urlPanel.getRootComponent(), 0, 0, 1, 1, 1, 0, 17, 2);
        RoundBorderPanel sendEmailPanel = new RoundBorderPanel(Language.get("SEND_EMAIL_TITLE"));
        GbPanelWrapper sendEmailWrapper = new GbPanelWrapper(sendEmailPanel, new ScaledInsets(2, 2, 2, 2));
        this.sendEmailInvitationLinkButton = new JButton(Language.get("SEND_INVITATION_LINK"));
        this.emailAddressField = new JTextField();
        JLabel emailAddressLabel = new JLabel(Language.get("EMAIL_ADDRESS") + "");
        this.emailStatusLabel = new JWrapLabel();
        GbPanel emailStatusPanel = new GbPanel();
        emailStatusPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        emailStatusPanel.add(this.sendEmailInvitationLinkButton, 0, 0, 1, 1, 1, 0, 17, 0);
        emailStatusPanel.add(this.emailStatusLabel, 1, 0, 1, 1, 100, 0, 17, 2, new ScaledInsets(0, 10, 0, 0));
        // X advances the column, so the label lands in column 0 and the field in column 1; the
        // status row below spans both columns from column 1.
        int X = 0;
        sendEmailWrapper.add(emailAddressLabel, X++, 0, 1, 1, 0, 0, 10, 2);
        sendEmailWrapper.add(this.emailAddressField, X++, 0, 1, 1, 100, 0, 10, 2);
        sendEmailWrapper.add(emailStatusPanel, 1, 1, 2, 1, 1, 0, 17, 2);
        this.bdone = new JButton(Language.get("CLOSE"), ImageLoader.getImageIcon(ClientBaseIcons.TICK_SMALL));
        this.bdone.addActionListener(this);
        GbPanel buttonsPanel = new GbPanel(new ScaledInsets(2, 30, 0, 10));
        buttonsPanel.add(this.bdone, 0, 0, 1, 1, 1, 1, 10, 0);
        buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 10, 5, 10));
        panel.add(invitationCodePanel, 0, 0, 1, 1, 1, 0, 10, 2);
        panel.add(urlConnectPanel, 0, 1, 1, 1, 1, 0, 10, 2);
        panel.add(sendEmailPanel, 0, 2, 1, 1, 1, 0, 10, 2);
        panel.add(buttonsPanel, 0, 3, 1, 1, 1, 100, 15, 2);
        this.sendEmailInvitationLinkButton.addActionListener(this);
        // The key listener drives Enter-to-send, Escape-to-close and re-enabling the send button
        // while the address is typed.
        this.emailAddressField.addKeyListener(this);
        return panel;
    }

    /**
     * Rebuilds the send card each time it is opened, resetting the code, link, address and status
     * so nothing from the previously shown invitation remains.
     */
    private void initSendPanel(Invitation selectedInvitation) {
        String cachedEmailAddress = this.loadEmailAddressFor(selectedInvitation.invitationID);
        this.invitaionCodeLabel.setText(selectedInvitation.getInvitationIDAsCode());
        this.urlPanel.updateInviteURL(selectedInvitation.getInvitationID());
        this.customerLink = SHJWUtil.getUpdateURLProtocol() + "://" + this.client.getVirtualServerHostname() + "/customer?invite=" + selectedInvitation.getInvitationID();
        // Address priority: the cached address if one was saved for this code, otherwise the
        // invitation's guessed address, otherwise an empty field.
        if (cachedEmailAddress == null) {
            String emailAddress = selectedInvitation.guessEmailAddress();
            if (emailAddress != null) {
                this.emailAddressField.setText(emailAddress);
            } else {
                this.emailAddressField.setText("");
            }
        } else {
            this.emailAddressField.setText(cachedEmailAddress);
        }
        this.emailStatusLabel.setText("");
        this.emailStatusLabel.setIcon(null);
        // Called last so the send-e-mail button reflects the address text just placed in the
        // field; an empty field leaves it disabled.
        this.updateEnabled();
    }

    private GbPanel newRepositoryPanel() {
        this.bnew = new JButton(Language.get("CREATE_A_NEW_INVITATION"), ImageLoader.getImageIcon(TechnicianIcons.INVITATION_CREATE_NEW));
        this.bdelete = new JButton(Language.get("DELETE"), ImageLoader.getImageIcon(TechnicianIcons.INVITATION_DELETE));
        this.bedit = new JButton(Language.get("INVITE_EDIT"), ImageLoader.getImageIcon(TechnicianIcons.INVITATION_EDIT));
        this.bsend = new JButton(Language.get("INVITE_SEND"), ImageLoader.getImageIcon(TechnicianIcons.INVITATION_SEND));
        // 2 is SwingConstants.LEFT, so the icon and text of these three side buttons are
        // left-aligned.
        this.bsend.setHorizontalAlignment(2);
        this.bedit.setHorizontalAlignment(2);
        this.bdelete.setHorizontalAlignment(2);
        
        String[] invitationsColumnHeaders = new String[]{" " + Language.get("INVITE_CUSTOMER_NAME"), " " + Language.get("INVITE_CREATION"), " " + Language.get("INVITE_CREATED_BY")};
        TableStructure<TechClient.EditableInvitationWrapper> ts = new TableStructure<>(Arrays.asList(new TypedSupplier[]{new TypedSupplier<>(TechClient.EditableInvitationWrapper::getName, String.class),
        		new TypedSupplier<>(TechClient.EditableInvitationWrapper::getFormattedCreationTime, String.class),
        		new TypedSupplier<>(TechClient.EditableInvitationWrapper::getCreatedByDisplayName, String.class)}), invitationsColumnHeaders);
        ts.setWidths(new int[]{200, 0, 0});
        this.invitationList = new SimpleList<TechClient.EditableInvitationWrapper>();
        // Table rows follow this sorted view, so row positions can differ from the insertion order
        // of invitationList.
        this.sortedInvitationList = new SortWrapper<TechClient.EditableInvitationWrapper>(this.invitationList, new SortWrapper.LexicalSortWrapperComparator<>(true));
        SimpleTableModel<TechClient.EditableInvitationWrapper> slm = new SimpleTableModel<TechClient.EditableInvitationWrapper>(this.sortedInvitationList, ts);
        this.invitationTable = new SHJTable(0, ts.getColumnCount());
        // Only raises the row height: a look and feel row height below 18 scaled pixels becomes 22
        // scaled pixels, and larger heights are kept.
        if (this.invitationTable.getRowHeight() < QuaneVikLookAndFeel.scale(18)) {
            this.invitationTable.setRowHeight(QuaneVikLookAndFeel.scale(22));
        }
        slm.assignToTable(this.invitationTable);
        // 2 is ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, which lets delete act on several
        // rows while edit and send require exactly one.
        this.invitationTable.setSelectionMode(2);
        ts.initTableDimensions(this.invitationTable);
        ((DefaultTableCellRenderer)this.invitationTable.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(2);
        this.invitationTable.getSelectionModel().addListSelectionListener(this);
        JScrollPane regpane = new JScrollPane(this.invitationTable);
        regpane.setBorder(SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR));
        ts.initTableDimensions(this.invitationTable);
        JWrapLabel invitationDescription = new JWrapLabel("<HTML>" + Language.get("INVITATION_DESCRIPTION") + "</HTML>");
        GbPanel buttonsPanel = new GbPanel(new ScaledInsets(2, 2, 2, 2));
        buttonsPanel.add(this.bsend, 0, 0, 1, 1, 0, 0, 11, 2);
        buttonsPanel.add(this.bedit, 0, 1, 1, 1, 0, 0, 11, 2);
        buttonsPanel.add(this.bdelete, 0, 2, 1, 1, 0, 0, 11, 2, new ScaledInsets(20, 2, 2, 2));
        GbPanel panel = new GbPanel();
        panel.add(invitationDescription, 0, 0, 2, 1, 1, 0, 17, 2, new ScaledInsets(5, 5, 5, 5));
        panel.add(this.bnew, 0, 1, 2, 1, 1, 0, 10, 0, new ScaledInsets(5, 5, 0, 5));
        panel.add(regpane, 0, 3, 1, 1, 1, 1, 10, 1, new ScaledInsets(5, 0, 0, 0));
        panel.add(buttonsPanel, 1, 3, 1, 1, 0, 1, 11, 0, new ScaledInsets(22, 2, 2, 2));
        // Nothing is selected at construction, so these start disabled until updateEnabled sees a
        // selection.
        this.bdelete.setEnabled(false);
        this.bedit.setEnabled(false);
        this.bsend.setEnabled(false);
        this.bnew.addActionListener(this);
        this.bdelete.addActionListener(this);
        this.bedit.addActionListener(this);
        this.bsend.addActionListener(this);
        return panel;
    }

    private Component initButtonsPanel() {
        this.bclose = new JButton(Language.get("CLOSE"), ImageLoader.getImageIcon(ClientBaseIcons.TICK_SMALL));
        GbPanel buttonsPanel = new GbPanel(new ScaledInsets(2, 30, 2, 10));
        buttonsPanel.add(this.bclose, 0, 0, 1, 1, 1, 1, 10, 0);
        buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 10, 5, 10));
        this.bclose.addActionListener(this);
        return buttonsPanel;
    }

    /**
     * Recomputes every button's enabled state from the table selection and the e-mail field, and
     * is called on selection changes, key releases and when the send card is filled.
     */
    private void updateEnabled() {
        if (this.invitationTable.getSelectedRowCount() > 0) {
            int[] indices = this.invitationTable.getSelectedRows();
            boolean isCreatedByMe = true;
            Arrays.sort(indices);
            int i = indices.length - 1;
            // Stops at the first row that cannot be edited; for example, with rows {1, 3} selected
            // and row 3 not editable, the walk ends at row 3 and delete stays disabled.
            while (i >= 0 && isCreatedByMe) {
                TechClient.EditableInvitationWrapper invitation = (TechClient.EditableInvitationWrapper)this.sortedInvitationList.get(indices[i]);
                isCreatedByMe = invitation.canBeEdited;
                --i;
            }
            this.bdelete.setEnabled(isCreatedByMe);
            // Edit and send need exactly one row; with two editable rows selected, delete is
            // enabled but edit and send are not.
            if (this.invitationTable.getSelectedRowCount() == 1) {
                this.bedit.setEnabled(isCreatedByMe);
                this.bsend.setEnabled(true);
            } else {
                this.bedit.setEnabled(false);
                this.bsend.setEnabled(false);
            }
        } else {
            this.bdelete.setEnabled(false);
            this.bedit.setEnabled(false);
            this.bsend.setEnabled(false);
        }
        // Only the field's length is checked, so any non-empty text enables sending.
        if (this.emailAddressField.getText().length() > 0) {
            this.sendEmailInvitationLinkButton.setEnabled(true);
        } else {
            this.sendEmailInvitationLinkButton.setEnabled(false);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        this.actionPerformed(source);
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // 10 is KeyEvent.VK_ENTER; Enter sends only when the button is enabled, so an empty field
        // or a send already in progress is not repeated.
        if (e.getKeyCode() == 10) {
            if (this.sendEmailInvitationLinkButton.isEnabled()) {
                this.actionPerformed(this.sendEmailInvitationLinkButton);
            }
        } else if (e.getKeyCode() == 27) {
            this.actionPerformed(this.bclose);
        }
    }

    /**
     * Shared dispatcher for button clicks and keyboard shortcuts; each branch compares the source
     * by identity against a button field.
     */
    private void actionPerformed(Object source) {
        if (source == this.bclose) {
            this.setVisible(false);
        } else if (source == this.sendEmailInvitationLinkButton) {
            // Disabled before the thread starts so a second click or Enter cannot send twice;
            // SendInvitationEmailThread re-enables it in its finally block.
            this.sendEmailInvitationLinkButton.setEnabled(false);
            this.emailStatusLabel.setText(Language.get("SEND_EMAIL_STATUS1") + "...");
            // Uses the first selected table row, which is the invitation the send card was opened
            // for as long as the selection has not changed since.
            int selectedIndex = this.invitationTable.getSelectedRows()[0];
            TechClient.EditableInvitationWrapper selectedInvitation = (TechClient.EditableInvitationWrapper)this.sortedInvitationList.get(selectedIndex);
            new SendInvitationEmailThread(selectedInvitation.invitation, this.emailAddressField.getText(), this.sendEmailInvitationLinkButton, false).start();
            // The address is cached as soon as the send starts, whatever the server later answers.
            this.saveEmailAddressFor(selectedInvitation.invitation.invitationID, this.emailAddressField.getText());
        } else if (source == this.copyCodeToClipboard) {
            // Copies the code exactly as displayed, that is the getInvitationIDAsCode form and not
            // the raw invitation ID.
            String url = this.invitaionCodeLabel.getText();
            SHClipboardUtil.INSTANCE.setClipboardAsText(url);
        } else if (source == this.bnew) {
            this.requestPanel.initForNew();
            this.cl.show(this.cardPanel, this.NEW_INVITATION_KEY);
            // initFocus runs after the card is shown, so the request panel is the visible card
            // when it asks for focus.
            this.requestPanel.initFocus();
        } else if (source == this.bedit) {
            int selectedIndex = this.invitationTable.getSelectedRows()[0];
            TechClient.EditableInvitationWrapper selectedInvitation = (TechClient.EditableInvitationWrapper)this.sortedInvitationList.get(selectedIndex);
            this.requestPanel.initForEdit(selectedInvitation.invitation);
            this.cl.show(this.cardPanel, this.NEW_INVITATION_KEY);
            this.requestPanel.initFocus();
        } else if (source == this.bsend) {
            int selectedIndex = this.invitationTable.getSelectedRows()[0];
            TechClient.EditableInvitationWrapper selectedInvitation = (TechClient.EditableInvitationWrapper)this.sortedInvitationList.get(selectedIndex);
            this.initSendPanel(selectedInvitation.invitation);
            this.cl.show(this.cardPanel, this.SEND_KEY);
        } else if (source == this.bdone) {
            this.cl.show(this.cardPanel, this.REPOSITORY_PANEL_KEY);
        } else if (source == this.copyCustomerLink) {
            SHClipboardUtil.INSTANCE.setClipboardAsText(this.customerLink);
        } else if (source == this.bdelete) {
            // Rows are removed from the list before the server is asked; if DeleteInvitationThread
            // fails it only reports the error, and the items stay out of the table.
            ArrayList<Invitation> removedInvitations = new ArrayList<Invitation>();
            // The batch is closed in finally so the list ends its batch even if a removal throws.
            this.invitationList.startBatch();
            try {
                int[] indices = this.invitationTable.getSelectedRows();
                Arrays.sort(indices);
                // Walks from the highest index down; if the sorted view reflects removals at once,
                // the lower indices still to visit keep pointing at the same rows.
                int i = indices.length - 1;
                while (i >= 0) {
                    Object objectToDelete = this.sortedInvitationList.get(indices[i]);
                    removedInvitations.add(((TechClient.EditableInvitationWrapper)objectToDelete).invitation);
                    this.invitationList.remove(objectToDelete);
                    --i;
                }
            }
            finally {
                this.invitationList.endBatch();
            }
            new DeleteInvitationThread(removedInvitations).start();
        }
    }

    /**
     * Runs the e-mail send off the event thread and writes the outcome into emailStatusLabel;
     * invoker is the button to re-enable when done.
     */
    class SendInvitationEmailThread
    extends Thread {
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

        @Override
        public void run() {
            int start;
            try {
                // The link in the e-mail is built from the virtual server host name and the
                // invitation ID, the same inputs the URL panel uses.
                String url = InvitationURLPanel.getURL(InvitationRepositoryGlassDialog.this.client.getVirtualServerHostname(), this.selectedInvitation.getInvitationID());
                InvitationRepositoryGlassDialog.this.client.sendInvitationEmail(this.selectedInvitation, this.address, url, this.standalone);
                InvitationRepositoryGlassDialog.this.emailStatusLabel.setText(Language.get("SEND_EMAIL_STATUS2") + ".");
                InvitationRepositoryGlassDialog.this.emailStatusLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.OK));
            }
            catch (Throwable t) {
                t.printStackTrace();
                InvitationRepositoryGlassDialog.this.emailStatusLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.WARNING_SMALL));
                InvitationRepositoryGlassDialog.this.emailStatusLabel.setText(Language.get("SEND_EMAIL_STATUS3") + ".");
                String message = t.getMessage();
                // A failure whose message contains EMAIL_WARNING shows only the localized warning
                // and returns early; the finally block still re-enables the button.
                if (message != null && message.contains("EMAIL_WARNING")) {
                    InvitationRepositoryGlassDialog.this.emailStatusLabel.setText("<html>" + Language.get("EMAIL_WARNING"));
                    return;
                }
                if (t instanceof TechClientServerException) {
                    TechClientServerException ex = (TechClientServerException)t;
                    if (ex.error != null) {
                        int end;
                        String trace = ex.error.serverStacktrace;
                        if (trace != null) {
                            // Use the text after the first ':' up to the end of that line
                            start = trace.indexOf(58);
                            if (start > -1 && (end = trace.indexOf(10, ++start + 1)) > -1 && start > -1 && end > -1) {
                                message = trace.substring(start, end).trim();
                            }
                        }
                    }
                }
                if (message != null) {
                    // Long messages are cut to keep the status short: a 60-character message
                    // becomes its first 50 characters followed by "...".
                    if (message.length() > 50) {
                        message = message.substring(0, 50) + "...";
                    }
                    InvitationRepositoryGlassDialog.this.emailStatusLabel.setText("<html>" + Language.get("SEND_EMAIL_STATUS3") + ": " + message);
                }
                return;
            }
            finally {
                // Runs on success, on the warning early return and on every other failure, so the
                // button is never left disabled.
                this.invoker.setEnabled(true);
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // Enter is skipped because keyPressed has just disabled the button for a send, and
        // updateEnabled would turn it back on while the field is non-empty.
        if (e.getKeyCode() != 10) {
            this.updateEnabled();
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        this.updateEnabled();
    }

    /**
     * Callback from the request panel: cancelling just returns to the table, with the list
     * unchanged.
     */
    @Override
    public void cancelNewInvitation() {
        this.cl.show(this.cardPanel, this.REPOSITORY_PANEL_KEY);
    }

    @Override
    public void createNewInvitation(Invitation invitation) {
        // The server request runs on its own thread so the dialog stays responsive; the thread
        // switches back to the table when it finishes.
        new CreateNewInvitationThread(invitation).start();
    }

    class CreateNewInvitationThread
    extends Thread {
        private Invitation invitation;

        public CreateNewInvitationThread(Invitation invitation) {
            this.invitation = invitation;
        }

        @Override
        public void run() {
            Invitation requestNewInvitation = null;
            try {
                // On failure the exception is printed and created stays null, so the list is left
                // unchanged and no row is selected.
                requestNewInvitation = InvitationRepositoryGlassDialog.this.client.requestNewInvitation(this.invitation);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            final Invitation created = requestNewInvitation;
            // List and selection changes run on the Swing event thread through invokeLater because
            // the table model is backed by invitationList.
            SwingUtilities.invokeLater(() -> {
                if (created != null) {
                    try {
                        for (int i = 0; i < InvitationRepositoryGlassDialog.this.invitationList.size(); ++i) {
                            TechClient.EditableInvitationWrapper oldInvitation = (TechClient.EditableInvitationWrapper)InvitationRepositoryGlassDialog.this.invitationList.get(i);
                            // An existing entry with the same invitation ID is removed first, so
                            // saving an edited invitation replaces its row instead of duplicating
                            // it.
                            if (!oldInvitation.invitation.getInvitationID().equals(created.getInvitationID())) continue;
                            InvitationRepositoryGlassDialog.this.invitationList.remove(i);
                            break;
                        }
                        // The new or edited invitation is wrapped with true as the second argument
                        // before being added to the list.
                        TechClient.EditableInvitationWrapper wrapper = new TechClient.EditableInvitationWrapper(created, true);
                        InvitationRepositoryGlassDialog.this.invitationList.add(wrapper);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                InvitationRepositoryGlassDialog.this.cl.show(InvitationRepositoryGlassDialog.this.cardPanel, InvitationRepositoryGlassDialog.this.REPOSITORY_PANEL_KEY);
                if (created != null) {
                    // Looks up the new invitation's position in the sorted view and selects that
                    // single row, which in turn runs updateEnabled through valueChanged.
                    int index = InvitationRepositoryGlassDialog.this.sortedInvitationList.indexOf(created);
                    InvitationRepositoryGlassDialog.this.invitationTable.getSelectionModel().setSelectionInterval(index, index);
                }
            });
        }
    }

    class DeleteInvitationThread
    extends Thread {
        /**
         * Holds the Invitation objects collected by the delete branch, not their wrappers.
         */
        private ArrayList removedInvitations;

        public DeleteInvitationThread(ArrayList removedInvitations) {
            this.removedInvitations = removedInvitations;
        }

        @Override
        public void run() {
            try {
                InvitationRepositoryGlassDialog.this.client.deleteInvitations(this.removedInvitations);
            }
            catch (Throwable t) {
                String message = t.getMessage();
                if (message == null) {
                    message = "";
                }
                // Any failure, including one with a null message (shown as empty text), opens an
                // error dialog rooted at this dialog's root pane.
                SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(InvitationRepositoryGlassDialog.this.rootPane), Language.get("INVITE_DELETE_ERROR") + "\n" + message, Language.get("INVITE_ERROR_TITLE"), ImageLoader.getImageIcon(Icons.ERROR_DIALOG), Language.get("CLOSE"));
                t.printStackTrace();
            }
        }
    }
}
