/*
 * Admin subsection for the customer detail fields: it shows a description and a FieldListUI of
 * CUIField entries in a scroll pane of fixed height. loadFrom fills the list from the server
 * config and saveTo writes the list's fields back. Each change to the list updates the section's
 * validity and, outside of loading, notifies the save listener. The shared skipSave flag keeps the
 * refill in loadFrom from counting as a user edit. checkEnabled enables the dialog-size controls
 * only while the checkbox is selected.
 */
package com.syrorio.shelp.tech.admin.subsections.sessions;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.cui.ui.FieldListUI;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public class AdminCustomerDetails extends SubSection {
	/**
	 * Holds the most recently constructed instance, which the constructor assigns.
	 */
	public static AdminCustomerDetails INSTANCE = null;

	private ValidationKeyListener keyListener;
	
	private FieldListUI detailsList;
	private JTextField widthTextField, heightTextField;
	private JLabel detailsSizelabel; // "Details Dialog Size:"
	private JLabel xLabel, pixelsLabel;
	private JCheckBox fixSizeBox;
	
	/**
	 * True only while loadFrom refills the list, so list callbacks fired by that refill do not
	 * report changes to the save listener.
	 */
	private boolean skipSave = false;
	
	public AdminCustomerDetails() {
		INSTANCE = this;
	}
	
	private void initDetailsPanel(JPanel detailsTab) {
		// The listener gets this section, and it handles the fix-size checkbox's actions.
		keyListener = new ValidationKeyListener(this);
		
		final GbPanelWrapper wrapper = new GbPanelWrapper(detailsTab, DEFAULT_INSETS);
		
		// Runs on every change to the field list: first it reports whether the content is valid,
		// then it notifies the save listener unless a load is in progress.
		detailsList = new FieldListUI(Language.getBundle(), SHStyle.INSTANCE, s -> {
			contentChanged(checkIfValid());
			
			if (!skipSave) {
				saveListener.detailsChanged();
			}
		});
		detailsList.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		detailsList.getRootComponent().setBorder(SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR));

		detailsSizelabel = new JLabel(Language.get("DETAILS_DIALOG_SIZE"));
		pixelsLabel = new JLabel(Language.get("PIXELS") + ".");
		xLabel = new JLabel("x");

		final TextField widthField = new TextField("", null, 1);
		final TextField heightField = new TextField("", null, 1);
		widthField.setLengthConstraints(3, 1);
		heightField.setLengthConstraints(3, 1);
		
		widthTextField = (JTextField) widthField.getComponent();
		heightTextField = (JTextField) heightField.getComponent();

		SwingUtil.setWidth(widthTextField, QuaneVikLookAndFeel.scale(40));
		SwingUtil.setWidth(heightTextField, QuaneVikLookAndFeel.scale(40));

		fixSizeBox = new JCheckBox();
		fixSizeBox.addActionListener(keyListener);

		final GbPanel configurationPanel = new GbPanel(DEFAULT_INSETS);
		configurationPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		{
			// X advances once per component, so row 0 holds the checkbox, label, width field, "x",
			// height field and pixels label in columns 0 to 5.
			int X = 0;
			configurationPanel.add(fixSizeBox, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
			configurationPanel.add(detailsSizelabel, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
			configurationPanel.add(widthTextField, X++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
			configurationPanel.add(xLabel, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
			configurationPanel.add(heightTextField, X++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
			configurationPanel.add(pixelsLabel, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		}

		final JScrollPane pane = new JScrollPane(detailsList.getRootComponent());
		pane.setBorder(null);
		// Fixes the list's scroll area at a scaled height of 250.
		SwingUtil.setHeight(pane, QuaneVikLookAndFeel.scale(250));

		final JLabel desc = new JWrapLabel("<html>" + Language.get("ADMIN_DETAILS_DESC") + "</html>");
		
		// Y advances once per component: the description goes in row 0 and the field list in row
		// 1.
		int Y = 0;
		wrapper.add(desc, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		wrapper.add(pane, 0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
	}
	
	@Override
	protected void initUI() {
		initDetailsPanel(rootComponent);
	}
	
	@Override
	public String getTitle() {
		return Language.get("ADMIN_DETAILS_TAB");
	}

	@Override
	public void loadFrom(ServerConfig config) {
		final CUIField[] fields = config.getDetails();

		// The finally block clears skipSave even if initUIForList throws, so later user edits are
		// still saved.
		try {
			skipSave = true;
			
			// Missing details in the config are shown as an empty list.
			if (fields != null) {
				detailsList.initUIForList(fields);
			} else {
				detailsList.initUIForList(new CUIField[0]);
			}
		} finally {
			skipSave = false;
		}
	}

	@Override
	public void saveTo(ServerConfig config) {
		config.setDetails(detailsList.getFields());
	}

	@Override
	public void checkEnabled() {
		// All five size controls follow the checkbox, so they are enabled only while it is
		// selected.
		widthTextField.setEnabled(fixSizeBox.isSelected());
		heightTextField.setEnabled(fixSizeBox.isSelected());
		detailsSizelabel.setEnabled(fixSizeBox.isSelected());
		xLabel.setEnabled(fixSizeBox.isSelected());
		pixelsLabel.setEnabled(fixSizeBox.isSelected());
	}
}
