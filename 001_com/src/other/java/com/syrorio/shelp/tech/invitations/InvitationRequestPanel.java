/*
 * Builds the Swing form for creating or editing an invitation: combo boxes for who may connect,
 * when it expires and how it is shared, plus customer-detail fields built from an XML description.
 * The owner calls initForNew or initForEdit to reset or fill the form. OK turns the selections
 * into a fresh Invitation passed to the listener's createNewInvitation, and cancel calls
 * cancelNewInvitation. Change events from the detail fields keep OK enabled only while the details
 * panel reports itself valid. Editing a limited invitation puts its current expiry text ahead of
 * the standard expiry choices, which shifts their indices by one.
 */
package com.syrorio.shelp.tech.invitations;

import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.config.TransientTechUser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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

public class 
InvitationRequestPanel 
extends JPanel 
implements ActionListener,AbstractField.ChangeListener
{
private JButton bok;
private JButton bcancel;
private String detailsXML;
private String[] CONNECT_OPTIONS_ORIG;
private SHComboBox connectToCombo;
/**
 * Standard expiry labels with one extra leading slot. It starts as an empty string, and
 * initForEdit overwrites it with the edited invitation's current expiry text.
 */
private String[] EXPIRY_OPTIONS;
/**
 * The six standard expiry choices. Their count is compared with the combo model size to tell
 * whether the extra leading slot is present.
 */
private String[] EXPIRY_OPTIONS_ORIG;
private SHComboBox expiresCombo;
private String[] SHARE_OPTIONS;
/**
 * Share choices without the "no one" entry. initForNew uses them for anonymous logins.
 */
private String SHARE_OPTIONS_GROUP[];
private SHComboBox shareCombo;
private Invitation invitation;
private InvitationDialogListener listener;
/**
 * Null while creating. When set, its ID, and possibly its limits, are carried into the built
 * invitation.
 */
private Invitation editingInvitation;
private TransientTechUser techUser;
private CUIField[] detailFields;
/**
 * Created in createDetailsPanel. Its validity decides whether OK is enabled.
 */
private CUIHorizontalPanel panel;

public 
InvitationRequestPanel(
		String detailsXML,
		InvitationDialogListener listener,
		TransientTechUser techUser
		) 
{
	this.listener = listener;
	this.techUser = techUser;
	this.detailsXML = detailsXML;
	// With no XML description the form has no detail fields, and every loop over detailFields does
	// nothing.
	if (this.detailsXML==null) {
		this.detailsXML = "";
		detailFields = new CUIField[0];
	} else
		detailFields = CUIFieldRepository.fieldsFromXML(detailsXML);
	
	for (int i=0;i<detailFields.length;i++) {
		// Each field's stored label is used as a language key for the text shown to the user.
		detailFields[i].setDisplayLabel(Language.get(detailFields[i].getLabel()));
		System.out.println("[InvitationRequestPanel] Setting displaylabel for "+detailFields[i].getLabel()+" to "+detailFields[i].getDisplayLabel());
	}
	
	// initUI runs last because the detail panel it builds needs detailFields to be ready.
	initUI();
}

public void
initForNew() 
{
	editingInvitation = null;
	
	// A fresh model from the six standard choices drops any current-expiry entry left from an
	// earlier edit.
	ComboBoxModel model = new DefaultComboBoxModel<String>(EXPIRY_OPTIONS_ORIG);
	expiresCombo.setModel(model);
	expiresCombo.setSelectedIndex(0);

	model = new DefaultComboBoxModel<String>(CONNECT_OPTIONS_ORIG);
	connectToCombo.setModel(model);
	connectToCombo.setSelectedIndex(0);

	// Anonymous-login technicians get only the "anyone" and "group" share choices. A null techUser
	// gets the full list.
	if (techUser!=null && techUser.isAnonymousLogin)
		model = new DefaultComboBoxModel<String>(SHARE_OPTIONS_GROUP);
	else
		model = new DefaultComboBoxModel<String>(SHARE_OPTIONS);
	shareCombo.setModel(model);
	shareCombo.setSelectedIndex(0);

	// Clearing the fields fires change events, and updateEnabled then re-evaluates OK from the
	// emptied fields.
	for (int i=0;i<detailFields.length;i++) 
		detailFields[i].clearContents();
	
	bok.setText(Language.get("CREATE_INVITATION"));
	
	updateEnabled();
}

public void
initForEdit(Invitation selectedInvitation) 
{
	editingInvitation = selectedInvitation;
	
	// For a limited invitation the expiry model becomes the seven-entry array, with entry 0
	// preselected so the current limit is kept unless the user picks another. Because the shared
	// array itself is written, the slot keeps this text until the next limited edit.
	if (selectedInvitation.hasLimit()) {
		EXPIRY_OPTIONS[0] = selectedInvitation.getTextualExpiry();
		ComboBoxModel model = new DefaultComboBoxModel<String>(EXPIRY_OPTIONS);
		expiresCombo.setModel(model);
		expiresCombo.setSelectedIndex(0);		
	} else {
		ComboBoxModel model = new DefaultComboBoxModel<String>(EXPIRY_OPTIONS_ORIG);
		expiresCombo.setModel(model);
		expiresCombo.setSelectedIndex(0);		
	}
	
	String option = selectedInvitation.getShareOption();
	if (option!=null) {
		// The string values map to the index order of SHARE_OPTIONS. Any other non-null string
		// leaves the current selection unchanged.
		switch (option) {
		case "All":
			shareCombo.setSelectedIndex(0);
			break;
		case "Group":
			shareCombo.setSelectedIndex(1);
			break;
		case "None":
			shareCombo.setSelectedIndex(2);
			break;
		}
	}
	
	// A technician filter takes precedence over a group filter when both are present.
	if (selectedInvitation.hasTechnicianFilter()) {
		connectToCombo.setSelectedIndex(1);
	} else if (selectedInvitation.hasTechnicianGroupFilter()) {
		connectToCombo.setSelectedIndex(2);
	} else {
		connectToCombo.setSelectedIndex(0);
	}
	
	for (int i=0;i<detailFields.length;i++) {
		String label = detailFields[i].getLabel();
		// Each field is filled from the invitation's value stored under that field's label.
		String value = selectedInvitation.getDetailFor(label);
		ResultPair pair = new ResultPair(label,value);
		detailFields[i].setStorableFilledOutData(pair);
	}
	bok.setText(Language.get("UPDATE_INVITATION"));
	updateEnabled();
}

public void
initFocus() 
{
	// Only the first text field or text area gets focus and has its text selected. The loop stops
	// there, and fields of other types are skipped.
	for (int i=0;i<detailFields.length;i++) {
		if (detailFields[i] instanceof TextField) {
			((TextField)detailFields[i]).getComponent().requestFocusInWindow();
			((JTextField)((TextField)detailFields[i]).getComponent()).selectAll();
			break;
		} else if (detailFields[i] instanceof TextAreaField) {
			JComponent component = ((TextAreaField)detailFields[i]).getComponent();
			JTextArea area = null;
			// A text area may be wrapped in a scroll pane, so the view inside the viewport is
			// checked as well.
			if (component instanceof JTextArea)
				area = (JTextArea)component;
			else if (component instanceof JScrollPane && ((JScrollPane)component).getViewport().getView() instanceof JTextArea)
				area = (JTextArea)((JScrollPane)component).getViewport().getView();
			
			if (area!=null) {
				area.requestFocusInWindow();
				area.selectAll();
			}
			break;
		}
	}
}

private void 
processInvitation() 
{
	// A new Invitation is built on each OK. When editing, only the ID is copied, so the listener
	// can match it to the existing invitation.
	invitation = new Invitation();
	if (editingInvitation!=null) {
		invitation.setInvitationID(editingInvitation.getInvitationID());
		boolean containsCurrent = expiresCombo.getModel().getSize()>EXPIRY_OPTIONS_ORIG.length;
		// Entry 0 of the seven-entry model stands for "keep as is", so both limits are copied
		// unchanged from the edited invitation.
		if (containsCurrent && expiresCombo.getSelectedIndex()==0) {
			invitation.setSessionLimit(editingInvitation.getSessionLimit());
			invitation.setDurationLimit(editingInvitation.getDurationLimit());
		} else {
			getDurationFor(expiresCombo.getSelectedIndex());
		}
	} else {
		getDurationFor(expiresCombo.getSelectedIndex());
	}


	// Both filters are cleared first, so at most one of them ends up set.
	invitation.setTechnicianFilter(null);
	invitation.setTechnicianGroupFilter(null);

	// Index 1 ("me") filters by the technician's username, and index 2 filters by the technician's
	// group list.
	if (connectToCombo.getSelectedIndex()==1)
		invitation.setTechnicianFilter(techUser.username);
	else if (connectToCombo.getSelectedIndex()==2) {
		String[] groups = techUser.groupList;
		invitation.setTechnicianGroupFilter(groups);
	}

	if (shareCombo.getSelectedIndex()==2)
		invitation.setShareOption("None");
	else if (shareCombo.getSelectedIndex()==0)
		invitation.setShareOption("All");
	else if (shareCombo.getSelectedIndex()==1)
		invitation.setShareOption("Group");
	
	// Fields returning null are skipped. Values come from the readable form, resolved through the
	// language bundle.
	for (int i=0;i<detailFields.length;i++) {
		ResultPair storableFilledOutData = detailFields[i].getReadableFilledOutData(Language.getBundle());
		if (storableFilledOutData!=null)
			invitation.addCustomerDetail(storableFilledOutData.getKey(), storableFilledOutData.getValue());
	}
}

private void 
getDurationFor(int selectedIndex) 
{
	// when editing a limited invitation, entry 0 holds its current expiry and the others shift by one
	boolean containsCurrent = expiresCombo.getModel().getSize()>EXPIRY_OPTIONS_ORIG.length;
	
	// Example: "one hour" is index 4 when the current-expiry slot is present and index 3 when it
	// is not, and either way it sets 1000*60*60 = 3,600,000 ms. Only the limits named in a case
	// are set, and the other limit stays as the new Invitation holds it.
	if (containsCurrent) {
		switch (selectedIndex) {
		// Index 0 here means "keep current", which processInvitation handles before calling this
		// method.
		case 0: break;
		case 1:
			invitation.setSessionLimit(-1);
			invitation.setDurationLimit(-1);
			break;
		case 2:
			invitation.setSessionLimit(1);
			break;
		case 3:
			invitation.setSessionLimit(5);
			break;
		case 4:
			invitation.setDurationLimit(1000 * 60 * 60);
			break;
		case 5:
			invitation.setDurationLimit(1000 * 60 * 60 * 24);
			break;
		case 6:
			// 1000*60*60*24*7 = 604,800,000 ms, which still fits in an int.
			invitation.setDurationLimit(1000 * 60 * 60 * 24 * 7);
			break;
		}
	} else {			
		switch (selectedIndex) {
		case 0:
			invitation.setSessionLimit(-1);
			invitation.setDurationLimit(-1);
			break;
		case 1:
			invitation.setSessionLimit(1);
			break;
		case 2:
			invitation.setSessionLimit(5);
			break;
		case 3:
			invitation.setDurationLimit(1000 * 60 * 60);
			break;
		case 4:
			invitation.setDurationLimit(1000 * 60 * 60 * 24);
			break;
		case 5:
			invitation.setDurationLimit(1000 * 60 * 60 * 24 * 7);
			break;
		}
	}
}

private void 
initUI() 
{
	// The label arrays must exist before the panels are built, because the combo boxes are
	// constructed from them.
	EXPIRY_OPTIONS_ORIG = new String[] {
			Language.get("INVITATION_EXPIRY_NEVER"), 
			Language.get("INVITATION_EXPIRY_ONE_SESSION"),
			Language.get("INVITATION_EXPIRY_5_SESSIONS"), 
			Language.get("INVITATION_EXPIRY_ONE_HOUR"),
			Language.get("INVITATION_EXPIRY_ONE_DAY"),
			Language.get("INVITATION_EXPIRY_ONE_WEEK") };
	EXPIRY_OPTIONS = new String[] {
			"", 
			Language.get("INVITATION_EXPIRY_NEVER"), 
			Language.get("INVITATION_EXPIRY_ONE_SESSION"),
			Language.get("INVITATION_EXPIRY_5_SESSIONS"), 
			Language.get("INVITATION_EXPIRY_ONE_HOUR"),
			Language.get("INVITATION_EXPIRY_ONE_DAY"),
			Language.get("INVITATION_EXPIRY_ONE_WEEK") };

	SHARE_OPTIONS_GROUP = new String[] { 
			Language.get("INVITATION_SHARE_ANYONE"),
			Language.get("INVITATION_SHARE_GROUP") };
	SHARE_OPTIONS = new String[] { 
			Language.get("INVITATION_SHARE_ANYONE"),
			Language.get("INVITATION_SHARE_GROUP"), 
			Language.get("INVITATION_SHARE_NOONE") };
	CONNECT_OPTIONS_ORIG = new String[] {
			Language.get("INVITATION_CONNECT_ANYONE"),
			Language.get("INVITATION_CONNECT_ME"),
			Language.get("INVITATION_CONNECT_MY_GROUP") };

	setLayout(new BorderLayout(0, 0));

	add(BorderLayout.CENTER, initNewInvitationPanel());
	add(BorderLayout.SOUTH, initButtonsPanel());
	
	// This runs after both panels exist, since updateEnabled needs both bok and the details panel.
	updateEnabled();
}

private Component 
initButtonsPanel() 
{
	bok = new JButton(Language.get("CREATE_INVITATION"),ImageLoader.getImageIcon(TechnicianIcons.INVITATION_CREATE));
	bcancel = new JButton(Language.get("CANCEL"),ImageLoader.getImageIcon(ClientBaseIcons.CANCEL_SMALL));

	GbPanel buttonsPanel = new GbPanel(new ScaledInsets(2, 30, 2, 10));
	buttonsPanel.add(bcancel, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
	buttonsPanel.add(bok, 1, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
	buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 10, 5, 10));

	bok.addActionListener(this);
	bcancel.addActionListener(this);
	// OK starts disabled until updateEnabled checks the detail fields.
	bok.setEnabled(false);
	return buttonsPanel;
}

private void 
updateEnabled() 
{
	bok.setEnabled(panel.isValid());
}

@Override
public void 
actionPerformed(ActionEvent e) 
{
	Object o = e.getSource();

	if (o == bok) {
		// processInvitation replaces the invitation field before it is handed to the listener.
		processInvitation();
		listener.createNewInvitation(invitation);
	} else if (o == bcancel) {
		invitation = null;
		listener.cancelNewInvitation();
	}
}

public JPanel 
initNewInvitationPanel() 
{
	JComponent createDetailsPanel = createDetailsPanel();
	JComponent optionsPanel = createInvitationOptionsPanel();

	RoundBorderPanel customerDetails = new RoundBorderPanel(Language.get("INVITATION_CUSTOMER_DETAILS"));
	customerDetails.setLayout(new GridLayout(1, 1));
	customerDetails.add(createDetailsPanel);

	RoundBorderPanel invitationOptions = new RoundBorderPanel(
			Language.get("INVITATION_OPTIONS"));
	invitationOptions.setLayout(new GridLayout(1, 1));
	invitationOptions.add(optionsPanel);

	GbPanel panel = new GbPanel();
	int Y = 0;
	// The options row has weighty 0, and the details row has weighty 1, so extra height goes to
	// the customer details.
	panel.add(invitationOptions, 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
	panel.add(customerDetails, 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
	panel.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));

	return panel;
}

private JComponent 
createInvitationOptionsPanel() 
{
JLabel connectToLabel = new JLabel(Language.get("INVITATION_CONNECT_TO")+" ");
connectToCombo = new SHComboBox<String>(CONNECT_OPTIONS_ORIG);
JLabel expiresLabel = new JLabel(Language.get("INVITATION_EXPIRE_LABEL")+" ");
// The expiry combo starts on the seven-entry array with an empty leading slot until initForNew or
// initForEdit swaps in another model.
expiresCombo = new SHComboBox<String>(EXPIRY_OPTIONS);
JLabel shareLabel = new JLabel(Language.get("INVITATION_SHARE_LABEL")+" ");
shareCombo = new SHComboBox<String>(SHARE_OPTIONS);

GbPanel cp = new GbPanel(new ScaledInsets(2,0,0,0));
cp.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
cp.add(connectToLabel, 0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
cp.add(connectToCombo, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,new ScaledInsets(2, 4, 0, 0));
cp.add(expiresLabel, 0, 1, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
cp.add(expiresCombo, 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(2, 4, 0, 0));
cp.add(shareLabel, 0, 2, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
cp.add(shareCombo, 1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(2, 4, 0, 0));

return cp;
}

private JComponent 
createDetailsPanel() 
{
// Assigning the field here is what lets updateEnabled and the change listener reach the details
// panel.
panel = new CUIHorizontalPanel(new ScaledInsets(3, 10, 3, 3),true);
panel.addAll(detailFields);
panel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
panel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
panel.setChangeListener(this);

GbPanel cp = new GbPanel();
cp.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
int Y = 0;
cp.add(panel.getRootComponent(), 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
JPanel paddy = new JPanel();
paddy.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
// A filler with a very large weighty takes the spare height and keeps the fields packed at the top
// of the scroll pane.
cp.add(paddy, 0, Y++, 2, 1, 1, 10000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

JScrollPane sp = new JScrollPane(cp);
sp.setBorder(SHBorderFactory.createEmptyBorder());
return sp;
}

@Override
public void
changed(AbstractField source)
{
	// Each edit in a detail field re-checks validity, so OK is enabled or disabled as the user
	// types.
	updateEnabled();
}

  /**
   * Implemented by the panel's owner to receive the built invitation when OK is pressed, or a
   * cancel notice when cancel is pressed.
   */
  interface InvitationDialogListener {

  public void createNewInvitation(Invitation invitation);

  public void cancelNewInvitation();

}
}
