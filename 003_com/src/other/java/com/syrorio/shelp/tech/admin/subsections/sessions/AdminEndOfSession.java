/*
 * Lets an admin choose what the customer gets when a session ends: nothing or a URL, plus a survey
 * or a rating when the ratings switch is on. initUI must run first because it creates every
 * control that loadFrom and saveTo touch. loadFrom fills the controls with saves turned off, maps
 * the stored option string to a combo index and rebuilds the options area. saveTo maps the index
 * back to a string. While URL is chosen, a panel shows the URL field, two check boxes and a "+"
 * button. The button's popup inserts ${label} placeholders built from the customer detail labels
 * that loadFrom last set.
 */
package com.syrorio.shelp.tech.admin.subsections.sessions;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.HiddenPanelContainer;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import utils.swing.JComboBoxFixer;
import utils.swing.SwingUtil;
import utils.swing.components.RoundBorderPanel;
import utils.swing.components.SHComboBox;
import utils.swing.cui.types.CUIField;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;
import utils.switches.Switches;

public class AdminEndOfSession extends SubSection implements ValidationKeyListener.ValidationInterface, HiddenPanelContainer {

	/**
	 * Combo indexes in the same order as the items added in initEndOfSessionPanel; loadFrom and
	 * saveTo map them to the strings None, URL, Survey and Rating.
	 */
	public static final int OPTION_NONE   = 0;
	public static final int OPTION_URL    = 1;
	public static final int OPTION_SURVEY = 2;
	public static final int OPTION_RATING = 3;

	private SHComboBox    endOfSessionCombo;
	private GbPanel       sessionConfigurationPanel;

	private JTextField    urlField;
	private JLabel        urlLabel;
	private RoundBorderPanel urlPanel;
	private JCheckBox     urlSupportBox;
	private JCheckBox     urlAccessBox;
	private JButton       addVariableButton;

	// Inserts a ${id} placeholder at the caret position of the URL field
	class InsertVariableAction extends AbstractAction {
		private String id;

		public InsertVariableAction(String name, String id) {
			super(name);
			this.id = id;
		}

		public void actionPerformed(ActionEvent e) {
			// The placeholder is spliced in at the caret. With text "a?x=", caret 4 and id
			// "Email", the text becomes "a?x=${Email}" and the caret moves to 4 + 8 = 12, so a
			// second insert lands after the first.
			String selectedVariable = "${" + id + "}";
			int    pos = urlField.getCaretPosition();

			urlField.setText(urlField.getText().substring(0, pos) + selectedVariable + urlField.getText().substring(pos));
			urlField.setCaretPosition(pos + selectedVariable.length());
			// setText fires no key events, so validateListener on the field never sees this
			// change; saving and validation are triggered here instead.
			saveListener.actionPerformed(e);
			contentChanged(checkIfValid());
		}
	}

	/**
	 * A new menu is built on every click, with one item per label that serves as both its shown
	 * name and placeholder id, then a fixed Technician entry last; an empty array yields only
	 * Technician.
	 */
	private JPopupMenu getAddVariableMenu(String[] customerDetails) {
		JPopupMenu variableAddressMenu = new JPopupMenu();
		JComboBoxFixer.fix(variableAddressMenu);

		//
		// Add custom fields
		//

		for (int i = 0; i < customerDetails.length; i++) {
			JMenuItem item = new JMenuItem(new InsertVariableAction(customerDetails[i], customerDetails[i]));
			variableAddressMenu.add(item);
		}

		JMenuItem item = new JMenuItem(new InsertVariableAction("Technician", "Technician"));
		variableAddressMenu.add(item);

		return variableAddressMenu;
	}

	class AddVariableActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Labels are read from details at click time, so the menu follows the most recent
			// loadFrom; null details give an empty list.
			String[] keys;
			if (details != null) {
				keys = new String[details.length];
				for (int i = 0; i < keys.length; i++) {
					keys[i] = details[i].getLabel();
				}
			} else {
				keys = new String[0];
			}

			JPopupMenu menu = getAddVariableMenu(keys);
			Rectangle  bounds = addVariableButton.getBounds();
			menu.show(addVariableButton, -1, bounds.y + bounds.height);
		}
	}

	/**
	 * Customer detail fields from the last loadFrom, read by AddVariableActionListener on each
	 * click.
	 */
	private CUIField[] details;

	/**
	 * With no details the "+" button is disabled, so the popup, and with it the Technician entry,
	 * is only reachable when at least one label exists.
	 */
	private void setDetails(CUIField[] details) {
		this.details = details;
		if (details == null || details.length == 0) {
			addVariableButton.setEnabled(false);
		} else {
			addVariableButton.setEnabled(true);
		}
	}

	protected void initUI() {
		initEndOfSessionPanel(rootComponent);
	}

	public String getTitle() {
		return Language.get("ADMIN_SESSION_END_CUSTOMER");
	}

	public void loadFrom(ServerConfig config) {
		// Saves stay off while the controls are filled from config; the finally block turns them
		// back on even if a step throws.
		saveListener.disableSaves();
		try {
			String endOfSessionOption = config.endOfSessionOption;
			urlField.setText(config.endOfSessionURL);
			urlSupportBox.setSelected(config.endOfSessionURLSupport);
			urlAccessBox.setSelected(config.endOfSessionURLAccess);
			setDetails(config.getDetails());
			// A null value counts as None; a string matching none of the four leaves the combo at
			// whatever index it already had.
			if (endOfSessionOption == null || endOfSessionOption.equals("None")) {
				endOfSessionCombo.setSelectedIndex(OPTION_NONE);
			} else if (endOfSessionOption.equals("URL")) {
				endOfSessionCombo.setSelectedIndex(OPTION_URL);
			} else if (endOfSessionOption.equals("Survey")) {
				endOfSessionCombo.setSelectedIndex(OPTION_SURVEY);
			} else if (endOfSessionOption.equals("Rating")) {
				endOfSessionCombo.setSelectedIndex(OPTION_RATING);
			}
			// Called directly so the options area matches the selection even when the index did
			// not change.
			changeUIForNewComboSelection();
		} finally {
			saveListener.enableSaves();
		}
	}

	private void changeUIForNewComboSelection() {
		int selectedIndex = endOfSessionCombo.getSelectedIndex();

		// The area is emptied and refilled on each call: None, -1, Survey and Rating leave it
		// empty, and only URL attaches urlPanel. revalidate and repaint make the change show in a
		// container that is already visible.
		sessionConfigurationPanel.removeAll();
		if (selectedIndex == OPTION_NONE || selectedIndex == -1) {
		} else if (selectedIndex == OPTION_URL) {
			sessionConfigurationPanel.add(urlPanel, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 0, 0, 0));
		}
		sessionConfigurationPanel.revalidate();
		sessionConfigurationPanel.repaint();
	}

	/**
	 * The URL, support and access values are written only while URL is selected. Otherwise the
	 * earlier values stay in the config. An index outside 0..3 writes nothing at all.
	 */
	public void saveTo(ServerConfig config) {
		int selIndex = endOfSessionCombo.getSelectedIndex();
		if (selIndex == OPTION_NONE || selIndex == -1) {
			config.endOfSessionOption = "None";
		} else if (selIndex == OPTION_URL) {
			config.endOfSessionOption = "URL";
			// The URL is trimmed before storing; an index of -1 is saved as None.
			config.endOfSessionURL = urlField.getText().trim();
			config.endOfSessionURLSupport = urlSupportBox.isSelected();
			config.endOfSessionURLAccess = urlAccessBox.isSelected();
		} else if (selIndex == OPTION_SURVEY) {
			config.endOfSessionOption = "Survey";
		} else if (selIndex == OPTION_RATING) {
			config.endOfSessionOption = "Rating";
		}
	}

	private void initEndOfSessionPanel(JPanel endOfSessionPanel) {

		// Row 0 holds the label and the combo, and row 1 holds the options area spanning both
		// columns; urlPanel is built once here and later only attached or removed.
		GbPanelWrapper wrapper = new GbPanelWrapper(endOfSessionPanel);

		// The drop-down

		if (Switches.SH_endOfSessionRatings) {
			// The switch decides whether the Survey and Rating entries exist; without them only
			// indexes 0 and 1 can be chosen.
			endOfSessionCombo = new SHComboBox(new String[] {
					Language.get(Language.get("ADMIN_SESSION_END_NOTHING")),
					Language.get(Language.get("ADMIN_SESSION_END_URL")),
					Language.get(Language.get("ADMIN_SESSION_END_NPS")),
					Language.get(Language.get("ADMIN_SESSION_END_RATING"))
			});
		} else {
			endOfSessionCombo = new SHComboBox(new String[] {
					Language.get(Language.get("ADMIN_SESSION_END_NOTHING")),
					Language.get(Language.get("ADMIN_SESSION_END_URL")),
			});
		}

		// A new selection rebuilds the options area and reruns validation, since the URL is only
		// required while URL is chosen.
		endOfSessionCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeUIForNewComboSelection();
				contentChanged(checkIfValid());
			}
		});

		sessionConfigurationPanel = new GbPanel();
		sessionConfigurationPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

		JLabel urlLabel = new JLabel(Language.get("ADMIN_SESSION_URL_LABEL") + ":");
		urlField = new JTextField();
		urlField.addKeyListener(validateListener);

		urlSupportBox = new JCheckBox(Language.get("ADMIN_SESSION_END_SUPPORT"));
		urlAccessBox  = new JCheckBox(Language.get("ADMIN_SESSION_END_ACCESS"));

		urlSupportBox.addActionListener(validateListener);
		urlAccessBox.addActionListener(validateListener);

		addVariableButton = new JButton("+");
		SHButtonUI.makeButtonSegmentedRight(addVariableButton);
		addVariableButton.addActionListener(new AddVariableActionListener());

		urlPanel = new RoundBorderPanel(false);
		GbPanelWrapper urlWrapper = new GbPanelWrapper(urlPanel, new ScaledInsets(3, 3, 3, 3));
		int            row        = 0;
		// Row 0 holds the label, the stretching field and the "+" button; rows 1 and 2 hold the
		// two check boxes, each spanning all three columns.
		urlWrapper.add(urlLabel, 0, row, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(3, 30, 3, 10));
		urlWrapper.add(urlField, 1, row, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 3, 3, 0));
		urlWrapper.add(addVariableButton, 2, row++, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3, 0, 3, 3));
		// The button is given the field's preferred height so the segmented pair lines up.
		SwingUtil.setHeight(addVariableButton, urlField.getPreferredSize().height);
		urlWrapper.add(urlSupportBox, 0, row++, 3, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		urlWrapper.add(urlAccessBox, 0, row++, 3, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		wrapper.add(new JLabel(Language.get("ADMIN_SESSION_CHOICE_LABEL") + ": "), 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		wrapper.add(endOfSessionCombo, 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

		wrapper.add(sessionConfigurationPanel, 0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

		// Makes the options area match the combo's initial selection.
		changeUIForNewComboSelection();

	}

	/**
	 * Returns the URL field as invalid only when URL is chosen and the field is empty; otherwise
	 * it restores the field's default border and returns an empty list.
	 */
	public ArrayList<JComponent> checkAndMarkValid() {
		ArrayList<JComponent> list = new ArrayList<JComponent>();
		if (endOfSessionCombo.getSelectedIndex() == OPTION_URL && urlField.getText().length() == 0) {
			list.add(urlField);
		} else {
			urlField.setBorder(defaultTextFieldBorder);
		}
		return list;
	}

	/**
	 * urlPanel is attached only while URL is selected, so it is reported as a hidden component.
	 */
	public Component[] getHiddenComponents() {
		return new Component[] { urlPanel };
	}
}
