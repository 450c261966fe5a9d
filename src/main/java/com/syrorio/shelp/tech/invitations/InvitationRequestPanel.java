/*
 * Swing panel for creating or editing an invitation: three combos choose who may connect, when it
 * expires and who it is shared with, above a scrolling list of customer-detail fields parsed from
 * XML. initForNew or initForEdit resets the combos and fields and sets the ok button text, and
 * initFocus moves focus to the first text field. Pressing ok builds a new Invitation from the
 * combo indexes and field values and passes it to the listener, while cancel clears the result and
 * notifies the listener. The expiry combo switches between a six-entry list and a seven-entry list
 * whose slot 0 holds the current limit's text, and the model size tells processInvitation and
 * getDurationFor which index layout applies. The ok button is enabled only while the details panel
 * reports valid, rechecked on every field change.
 */
package com.syrorio.shelp.tech.invitations;

import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TransientTechUser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import utils.swing.components.RoundBorderPanel;
import utils.swing.components.SHComboBox;
import utils.swing.cui.layouts.CUIHorizontalPanel;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.CUIFieldRepository;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.TextAreaField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class InvitationRequestPanel extends JPanel implements ActionListener, AbstractField.ChangeListener {  
    private JButton bok;
    private JButton bcancel;
    private String detailsXML;
    /**
     * EXPIRY_OPTIONS is EXPIRY_OPTIONS_ORIG shifted by one with an extra slot 0 for the edited
     * invitation's current expiry text; the index switches in getDurationFor and the share and
     * connect mappings depend on the order of entries built in initUI.
     */
    private String[] CONNECT_OPTIONS_ORIG,EXPIRY_OPTIONS,EXPIRY_OPTIONS_ORIG,SHARE_OPTIONS,SHARE_OPTIONS_GROUP;
    private SHComboBox connectToCombo, expiresCombo, shareCombo;

    private Invitation invitation;
    private InvitationDialogListener listener; 
    /**
     * Null means the panel is creating a new invitation; otherwise it holds the invitation being
     * edited, whose ID and possibly limits are copied into the result.
     */
    private Invitation editingInvitation;
    private TransientTechUser techUser; 
    private CUIField[] detailFields;
    /**
     * Holds the detail fields; its validity drives the ok button, so it must exist before
     * updateEnabled is first called.
     */
    private CUIHorizontalPanel panel; 

    public InvitationRequestPanel(String detailsXML, InvitationDialogListener listener, TransientTechUser techUser){
        this.listener = listener;
        this.techUser = techUser;
        this.detailsXML = detailsXML;
        // A null XML yields no detail fields at all, so every loop over detailFields simply does
        // nothing.
        if(detailsXML == null) {
            this.detailsXML = "";
            this.detailFields = new CUIField[0];
        } else
            this.detailFields = CUIFieldRepository.fieldsFromXML(detailsXML);
        // Each field keeps its raw label as the storage key, which processInvitation and
        // initForEdit use, while only the display label is translated.
        for(CUIField field: detailFields){
            field.setDisplayLabel(Language.get(field.getLabel()));
            System.out.println("[InvitationRequestPanel] Setting displaylabel for "+field.getLabel()+" to "+field.getDisplayLabel());
        }
        // initUI must run after detailFields is set, because createDetailsPanel adds those fields
        // to the details panel.
        initUI();
    }

    public void initForNew(){
        editingInvitation = null;

        // Fresh models replace whatever a previous edit left, including the seven-entry expiry
        // list, so index 0 means Never expires again.
        ComboBoxModel model = new DefaultComboBoxModel(EXPIRY_OPTIONS_ORIG);
        expiresCombo.setModel(model);
        expiresCombo.setSelectedIndex(0); 

        model = new DefaultComboBoxModel(CONNECT_OPTIONS_ORIG);
        connectToCombo.setModel(model);
        connectToCombo.setSelectedIndex(0);

        // Anonymous logins get the two-entry share list without the no-one choice; index 0 is
        // anyone in both lists.
        if(techUser!=null && techUser.isAnonymousLogin)
            model = new DefaultComboBoxModel(SHARE_OPTIONS_GROUP);
        else
            model = new DefaultComboBoxModel(SHARE_OPTIONS);
        shareCombo.setModel(model);
        shareCombo.setSelectedIndex(0);

        for(int i=0;i<detailFields.length;i++)
            detailFields[i].clearContents();

        bok.setText(Language.get("CREATE_INVITATION"));
        updateEnabled(); 
    }

    public void initForEdit(Invitation selectedInvitation){
        editingInvitation  = selectedInvitation;
        // With a limit, the invitation's textual expiry is written into slot 0 of the shared
        // EXPIRY_OPTIONS array and selected, making the model seven entries long so
        // processInvitation can keep the existing limit unchanged.
        if(selectedInvitation.hasLimit()){
            EXPIRY_OPTIONS[0] = selectedInvitation.getTextualExpiry();
            ComboBoxModel model = new DefaultComboBoxModel(EXPIRY_OPTIONS);
            expiresCombo.setModel(model);
            expiresCombo.setSelectedIndex(0);
        } else {
            ComboBoxModel model = new DefaultComboBoxModel(EXPIRY_OPTIONS_ORIG);
            expiresCombo.setModel(model);
            expiresCombo.setSelectedIndex(0);
        }
        // Maps the stored share option onto the SHARE_OPTIONS order (anyone, group, no one); any
        // other non-null value leaves the current selection as it is.
        String option = selectedInvitation.getShareOption();
        if(option != null){
            if(option.equals("None")) shareCombo.setSelectedIndex(2);
            else if(option.equals("All")) shareCombo.setSelectedIndex(0);
            else if(option.equals("Group")) shareCombo.setSelectedIndex(1);
        }
        // A technician filter takes precedence over a group filter; the indexes follow
        // CONNECT_OPTIONS_ORIG (anyone, me, my group).
        if(selectedInvitation.hasTechnicianFilter()){
            connectToCombo.setSelectedIndex(1); 
        } else if(selectedInvitation.hasTechnicianGroupFilter()){
            connectToCombo.setSelectedIndex(2); 
        } else {
            connectToCombo.setSelectedIndex(0); 
        }


        // Each field is refilled with the value the invitation holds for that field's raw label.
        for(int i=0;i<detailFields.length;i++){
            String label = detailFields[i].getLabel();
            String value = selectedInvitation.getDetailFor(label);
            ResultPair pair = new ResultPair(label, value);
            detailFields[i].setStorableFilledOutData(pair);
        }
        bok.setText(Language.get("UPDATE_INVITATION"));
        updateEnabled();
    }

    /**
     * Focuses and selects the first plain or multi-line text field and stops; if there is none,
     * focus is left unchanged.
     */
    public void initFocus(){
        for(int i=0;i<detailFields.length;i++){
            CUIField field = detailFields[i];
            if(field instanceof TextField){
                ((JTextField)((TextField)field).getComponent()).requestFocusInWindow();
                ((JTextField)((TextField)field).getComponent()).selectAll();
                return;
            } else if(field instanceof TextAreaField){
                ((JTextArea)((TextAreaField)field).getComponent()).requestFocusInWindow();
                ((JTextArea)((TextAreaField)field).getComponent()).selectAll(); 
                return;
            }
        }
    }

    private static int getDialogHeight(String details){
        int numberOfDetails = 0;
        if(details != null)
            numberOfDetails = details.split("\n").length; 
        if(numberOfDetails == 0) numberOfDetails = 0;

        if(numberOfDetails==0)
            return 280;
        if(numberOfDetails==1)
            return 310;
        if(numberOfDetails==2)
            return 350;
        return 350;
    }

    /**
     * Returns the invitation built by the last ok press, or null after cancel or before any press.
     */
    public Invitation getResult(){
        return invitation; 
    }

    /**
     * Always starts from a new Invitation, so only the ID, the limits set here, the filters, the
     * share option and the details are carried over from an edited one.
     */
    private void processInvitation(){
        invitation = new Invitation();

        if(editingInvitation != null){
            invitation.setInvitationID(editingInvitation.getInvitationID());

            // when the entry describing the current limit is selected,
            // the existing session/duration limit is kept
            boolean containsCurrent = expiresCombo.getModel().getSize() > EXPIRY_OPTIONS_ORIG.length;
            if(containsCurrent && expiresCombo.getSelectedIndex() == 0){
                invitation.setSessionLimit(editingInvitation.getSessionLimit());
                invitation.setDurationLimit(editingInvitation.getDurationLimit());
            } else {
                getDurationFor(expiresCombo.getSelectedIndex());
            }
        }
        else
            getDurationFor(expiresCombo.getSelectedIndex());
        
        // Both filters are cleared first so that choosing anyone leaves the invitation
        // unrestricted.
        invitation.setTechnicianFilter(null);
        invitation.setTechnicianGroupFilter(null);
        // Index 1 restricts the invitation to this technician's username, and index 2 to the
        // technician's group list.
        if(connectToCombo.getSelectedIndex()==1){
            invitation.setTechnicianFilter(techUser.username); 
        } else if(connectToCombo.getSelectedIndex()==2){
            invitation.setTechnicianGroupFilter(techUser.groupList);
        }        
        
        if(shareCombo.getSelectedIndex()==2)
            invitation.setShareOption("None");
        else if(shareCombo.getSelectedIndex()==0)
            invitation.setShareOption("All");
        else if(shareCombo.getSelectedIndex()==1)
            invitation.setShareOption("Group");

        for(int i=0;i<detailFields.length;i++){
            // Details are read in the default language rather than the display language, and
            // fields returning null are skipped.
            ResultPair storableFilledOutData = detailFields[i].getReadableFilledOutData(Language.DEFLANG);
            if(storableFilledOutData != null)
                invitation.addCustomerDetail(storableFilledOutData.getKey(),storableFilledOutData.getValue());
        }

    }

    /**
     * Sets limits on the invitation field from the expiry index; in the seven-entry layout every
     * case is one higher, so one hour is index 4 there but index 3 in the six-entry layout, giving
     * 1000*60*60 = 3,600,000 ms either way.
     */
    private void getDurationFor(int selectedIndex) {
        boolean containsCurrent = expiresCombo.getModel().getSize() > EXPIRY_OPTIONS_ORIG.length;
        if(containsCurrent){
            switch(selectedIndex){
                // Nothing is set here; processInvitation already copies the existing limits before
                // this method is reached for index 0.
                case 0: // keep previous choice
                    break;
                case 1: // Never expires
                    // Never expires stores -1 for both limits; the session and duration cases each
                    // set only one of the two limits.
                    invitation.setSessionLimit(-1);
                    invitation.setDurationLimit(-1L);
                    break;
                case 2: // 1 session
                    invitation.setSessionLimit(1);
                    break;
                case 3: // 5 sessions
                    invitation.setSessionLimit(5);
                    break;
                case 4: // 1 hour
                    invitation.setDurationLimit(1000 * 60 * 60);
                    break;
                case 5: // 1 day
                    invitation.setDurationLimit(1000 * 60 * 60 * 24);
                    break;
                case 6: // 1 week
                    // 1000*60*60*24*7 is 604,800,000 ms, which still fits in an int before being
                    // passed on.
                    invitation.setDurationLimit(1000 * 60 * 60 * 24 * 7);
                    break;
            }
        } else {
            switch(selectedIndex){
                case 0: // Never expires
                    invitation.setSessionLimit(-1);
                    invitation.setDurationLimit(-1L);
                    break;
                case 1: // 1 session
                    invitation.setSessionLimit(1);
                    break;
                case 2: // 5 sessions
                    invitation.setSessionLimit(5);
                    break;
                case 3: // 1 hour
                    invitation.setDurationLimit(1000 * 60 * 60);
                    break;
                case 4: // 1 day
                    invitation.setDurationLimit(1000 * 60 * 60 * 24);
                    break;
                case 5: // 1 week
                    invitation.setDurationLimit(1000 * 60 * 60 * 24 * 7);
                    break;
            }
        }
    }

    /**
     * Reverse of getDurationFor for the six-entry layout: a duration other than -1 wins, 3,600,000
     * giving 3, 86,400,000 giving 4 and any other value 5; otherwise sessions of 1 or 5 give 1 or
     * 2, and everything else gives 0.
     */
    private int getComboBoxIndexFor(Invitation invitation) {
        if(invitation.getDurationLimit() != -1L){
            if(invitation.getDurationLimit() == 1000 * 60 * 60)
                return 3; // 1 hour
            if(invitation.getDurationLimit() == 1000 * 60 * 60 * 24)
                return 4; // 1 day
            return 5; // 1 week
        } else {
            if(invitation.getSessionLimit()!= -1){
                if(invitation.getSessionLimit() == 1)
                    return 1; // 1 session
                if(invitation.getSessionLimit() == 5)
                    return 2; // 5 sessions
            }
        }
        return 0; // Never expires
    }

    private void initUI(){
        // The option arrays are built before the panels because createInvitationOptionsPanel
        // builds the combos from them.
        EXPIRY_OPTIONS_ORIG = new String[] {
                Language.get("INVITATION_EXPIRY_NEVER"),
                Language.get("INVITATION_EXPIRY_ONE_SESSION"),
                Language.get("INVITATION_EXPIRY_5_SESSIONS"),
                Language.get("INVITATION_EXPIRY_ONE_HOUR"),
                Language.get("INVITATION_EXPIRY_ONE_DAY"),
                Language.get("INVITATION_EXPIRY_ONE_WEEK")
        };
        
        EXPIRY_OPTIONS = new String[] {"",
                Language.get("INVITATION_EXPIRY_NEVER"),
                Language.get("INVITATION_EXPIRY_ONE_SESSION"),
                Language.get("INVITATION_EXPIRY_5_SESSIONS"),
                Language.get("INVITATION_EXPIRY_ONE_HOUR"),
                Language.get("INVITATION_EXPIRY_ONE_DAY"),
                Language.get("INVITATION_EXPIRY_ONE_WEEK")
        };
        SHARE_OPTIONS_GROUP = new String[] {
                Language.get("INVITATION_SHARE_ANYONE"),
                Language.get("INVITATION_SHARE_GROUP") 
        };
        SHARE_OPTIONS = new String[] {
                Language.get("INVITATION_SHARE_ANYONE"), 
                Language.get("INVITATION_SHARE_GROUP"),
                Language.get("INVITATION_SHARE_NOONE")
        };
        CONNECT_OPTIONS_ORIG = new String[] {
                Language.get("INVITATION_CONNECT_ANYONE"),
                Language.get("INVITATION_CONNECT_ME"),
                Language.get("INVITATION_CONNECT_MY_GROUP")
        };

        // initNewInvitationPanel creates the details panel and initButtonsPanel creates bok, and
        // updateEnabled needs both, so it comes last.
        setLayout(new BorderLayout(0,0));
        add("Center",initNewInvitationPanel());
        add("South",initButtonsPanel());

        updateEnabled();
    }

    private Component initButtonsPanel(){
        bok = new JButton(Language.get("CREATE_INVITATION"),ImageLoader.getImageIcon("images/svg/general/invite.svg,16"));
        bcancel = new JButton(Language.get("CANCEL"),ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"));  
        // Cancel takes all the horizontal weight and anchors east, so both buttons sit together at
        // the right edge, with cancel to the left of ok.
        GbPanel buttonsPanel = new GbPanel(new ScaledInsets(2,30,2,10));
        buttonsPanel.add(bcancel,0,0,1,1,1,1,GridBagConstraints.EAST, GridBagConstraints.NONE);
        buttonsPanel.add(bok,1,0,1,1,0,1,GridBagConstraints.EAST, GridBagConstraints.NONE);
        buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(5,10,5,10));
        // Both buttons report to this panel; actionPerformed tells them apart by event source.
        bok.addActionListener(this);
        bcancel.addActionListener(this);
        bok.setEnabled(false);
        return buttonsPanel;
    }

    private void updateEnabled(){
        // Ok is enabled only when panel.isValid() returns true for the current contents of the
        // detail fields.
        bok.setEnabled(panel.isValid());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();            
        if (o == bok){
            // click on Ok/Update button
            processInvitation();
            // The invitation is rebuilt on every press, so the listener receives a new object each
            // time.
            listener.createNewInvitation(invitation); 
        } else if(o == bcancel){   
            invitation = null;
            listener.cancelNewInvitation();
        }
    }  

    public JPanel initNewInvitationPanel(){
        JComponent createDetailsPanel = createDetailsPanel();
        JComponent optionsPanel = createInvitationOptionsPanel(); 

        RoundBorderPanel customerDetails = new RoundBorderPanel(Language.get("INVITATION_CUSTOMER_DETAILS"));
        customerDetails.setLayout(new GridLayout(1, 1));  
        customerDetails.add(createDetailsPanel);

        RoundBorderPanel invitationOptions = new RoundBorderPanel(Language.get("INVITATION_OPTIONS"));
        invitationOptions.setLayout(new GridLayout(1, 1));  
        invitationOptions.add(optionsPanel);


        // This local panel is only the layout container and does not replace the details panel
        // field.
        GbPanel panel = new GbPanel();
        int Y=0;
        // The options box gets no vertical weight while the details box gets all of it, so extra
        // height goes to the customer details.
        panel.add(invitationOptions,0,Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
        panel.add(customerDetails,0,Y++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
        panel.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));

        return panel; 
    }

    private JComponent createInvitationOptionsPanel() {
        JLabel connectToLabel = new JLabel(Language.get("INVITATION_CONNECT_TO")+" ");
        connectToCombo = new SHComboBox(CONNECT_OPTIONS_ORIG);
        JLabel expiresLabel = new JLabel(Language.get("INVITATION_EXPIRE_LABEL")+" ");
        // The expiry combo starts with the seven-entry list whose first entry is empty, until
        // initForNew or initForEdit installs another model.
        expiresCombo = new SHComboBox(EXPIRY_OPTIONS);
        JLabel shareLabel = new JLabel(Language.get("INVITATION_SHARE_LABEL")+" ");
        shareCombo = new SHComboBox(SHARE_OPTIONS);
        
        GbPanel cp = new GbPanel(new ScaledInsets(2, 0, 0, 0));
        cp.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        cp.add(connectToLabel,0,0,1,1,1,0,GridBagConstraints.EAST,GridBagConstraints.NONE); 
        cp.add(connectToCombo,1,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2, 4, 0, 0));
        cp.add(expiresLabel,0,1,1,1,1,0,GridBagConstraints.EAST,GridBagConstraints.NONE); 
        cp.add(expiresCombo,1,1,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2, 4, 0, 0));
        cp.add(shareLabel,0,2,1,1,1,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
        cp.add(shareCombo,1,2,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2, 4, 0, 0));
        return cp;
    }

    private JComponent createDetailsPanel() {  
        panel = new CUIHorizontalPanel(new Insets(3,10,3,3),true);
        panel.addAll(detailFields);
        panel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        panel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        // Field edits call changed on this panel, which rechecks whether ok can be enabled.
        panel.setChangeListener(this);

        GbPanel cp= new GbPanel();   
        cp.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        int Y=0;  
        cp.add(panel.getRootComponent(),0,Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);            
        JPanel paddy = new JPanel();
        paddy.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        // The filler's very large vertical weight takes the spare height, keeping the fields at
        // the top of the scroll area.
        cp.add(paddy,0,Y++,2,1,1,10000,GridBagConstraints.CENTER,GridBagConstraints.BOTH);            
        JScrollPane sp = new JScrollPane(cp);
        sp.setBorder(SHBorderFactory.createEmptyBorder());
        return sp;          
    }

    /**
     * Rechecks the ok button after a key is released.
     */
    public void keyReleased(KeyEvent event){  
        updateEnabled();
    }

    public void keyTyped(KeyEvent event){}

    /**
     * Receives the panel's two outcomes: createNewInvitation with the built invitation on ok,
     * cancelNewInvitation on cancel.
     */
    interface InvitationDialogListener {
        public void cancelNewInvitation();
        public void createNewInvitation(Invitation invitation);
    }

    @Override
    public void changed(AbstractField source) {
        updateEnabled();
    }
}
