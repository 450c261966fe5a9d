/*
 * Builds the Swing row for one peer: a title with the identity, a hostname label with license
 * counts, an Edit toggle and a delete button. Turning the toggle on shows the settings panel
 * filled from the PeerConfig; turning it off parses the fields back into that same object and
 * saves it through PeerServerList. Delete asks for confirmation and then hands the config to
 * PeerServerList.
 */
package com.syrorio.shelp.tech.admin.enterprise;

import com.syrorio.shelp.common.Language;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JToggleButton;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.messagefields.MessageTextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class PeerConfigUI implements ActionListener
{
	private final PeerServerList peerServerList;
	public ColorPropagatingGBPanel rootComponent=new ColorPropagatingGBPanel();
	private ColorPropagatingGBPanel targetListPanel=new ColorPropagatingGBPanel(),
		targetsPanel = new ColorPropagatingGBPanel();
	/**
	 * Holds the license field and the two checkboxes, shown only while the toggle is selected.
	 */
	private GbPanel addNewPanel=new ColorPropagatingGBPanel();
	private JToggleButton configureButton=new JToggleButton(Language.get("EDIT"),ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
	/**
	 * Hidden by initUI and shown only in edit mode, through showDeleteButton.
	 */
	private JButton deleteAllButton=new JButton(Language.get("PEER_REMOVE_ALL"));
	private JLabel hostnameLabel;

	// peer-specific settings
	private MessageTextField issueLics=new MessageTextField(Language.get("ALERT_TRIGGERS_NONE"),null);
	/**
	 * Mirror spec.syncHistory and spec.syncSessionTokens, which this class reads and writes
	 * through package access.
	 */
	private JCheckBox pushHistory=new JCheckBox(Language.get("PEER_PUSH_HISTORY")),
		pushSessionTokens=new JCheckBox(Language.get("PEER_PUSH_TOKENS"));
	/**
	 * Edited in place rather than copied, so changes reach every holder of this object.
	 */
	private final PeerConfig spec;

	public GbPanel getRootComponent()
	{
		return rootComponent;
	}

	public PeerConfigUI(PeerConfig spec, PeerServerList peerServerList)
	{
		this.peerServerList = peerServerList;
		this.spec=spec;
		initUI();
	}

	public void showDeleteButton(boolean showDelete)
	{
		deleteAllButton.setVisible(showDelete);
	}

	/**
	 * Row 0 holds the title, the hostname label (the only cell with horizontal weight, so it takes
	 * the spare width), the delete button and the toggle; row 1 holds targetListPanel, spanning
	 * three columns.
	 */
	private void initUI()
	{
		SHButtonUI.makeButtonRed(deleteAllButton);
		deleteAllButton.setVisible(false);
		deleteAllButton.addActionListener(this);

		JLabel title = new JLabel();
		title.setFont(SHStyle.mediumFont);
		title.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 0, 10));

		hostnameLabel =new JLabel();
		hostnameLabel.setFont(SHStyle.smallerFont);
		hostnameLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		hostnameLabel.setBorder(SHBorderFactory.createEmptyBorder(3,0,0,3));

		int Y=0;
		rootComponent.add(title,0,Y,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH);
		rootComponent.add(hostnameLabel,1,Y,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH);
		rootComponent.add(deleteAllButton,2,Y,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		rootComponent.add(configureButton,3,Y++,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new ScaledInsets(0,5,0,0));
		rootComponent.add(targetListPanel,0,Y++,3,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);

		// The title is set once here; actionPerformed refreshes only the hostname label.
		title.setText(spec.getIdentity());
		updateHostnameLabel();

		configureButton.addActionListener(this);

		addNewPanel.setBorder(SHBorderFactory.createEmptyBorder(5,20,0,0));

		addNewPanel.setVisible(false);
		targetListPanel.add(targetsPanel, 0, 0, 1, 1, 1,0, GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		targetListPanel.add(addNewPanel, 0, 1, 1, 1, 1,0, GridBagConstraints.CENTER,GridBagConstraints.BOTH);

		rootComponent.setBorder(SHBorderFactory.createEmptyBorder(2,2,5,1));
		addNewPanel.add(new JLabel(Language.get("ISSUE_LICENSES")), 0, 0, 1, 1, 0, 100,GridBagConstraints.EAST,GridBagConstraints.NONE,new ScaledInsets(0,0,0,10));
		addNewPanel.add(issueLics, 1, 0, 1, 1, 100, 100,GridBagConstraints.WEST,GridBagConstraints.NONE);
		addNewPanel.add(pushHistory,0,1,2,1,100,100,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new ScaledInsets(5,0,0,0));
		addNewPanel.add(pushSessionTokens,0,2,2,1,100,100,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new ScaledInsets(2,0,0,0));

		SwingUtil.setWidth(issueLics, QuaneVikLookAndFeel.scale(100));
	}

	/**
	 * Zero counts are left out. Example: hostname "peer.example" with 5 licenses to issue and 2
	 * issued gives "peer.example" followed by two bracketed localized phrases for 5 and 2.
	 */
	private void updateHostnameLabel()
	{
		String label=spec.getHostname();
		if (spec.getLicensesToIssue()>0)
			label+=" ("+Language.get("ISSUING_N_LICENSES",spec.getLicensesToIssue())+")";
		if (spec.getTransientMyIssuedLicenses()>0)
			label+=" ("+Language.get("ISSUED_N_LICENSES",spec.getTransientMyIssuedLicenses())+")";
		hostnameLabel.setText(label);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == configureButton)
		{
			// Entering edit mode copies the current values into the fields; leaving it writes them
			// back and saves.
			if (configureButton.isSelected())
			{
				configureButton.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
				configureButton.setText(Language.get("DONE"));

				// Zero is shown as an empty field, which the parse below turns back into 0.
				if (spec.getLicensesToIssue()>0)
					issueLics.setText(""+spec.getLicensesToIssue());
				else issueLics.setText("");

				pushHistory.setSelected(spec.syncHistory);
				pushSessionTokens.setSelected(spec.syncSessionTokens);
			}
			else
			{
				configureButton.setIcon(ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
				configureButton.setText(Language.get("EDIT"));

				// Trimmed before parsing, so " 12 " gives 12; empty or non-numeric text gives 0,
				// and a negative number is stored as parsed.
				String licNumber=issueLics.getText().trim();
				if (licNumber.length()==0)
					spec.setLicensesToIssue(0);
				else
				{
					try
					{
						int lics=Integer.parseInt(licNumber);
						spec.setLicensesToIssue(lics);
					}
					catch (Exception x)
					{
						spec.setLicensesToIssue(0);
					}
				}

				// -- update from the extra settings --

				spec.syncHistory=pushHistory.isSelected();
				spec.syncSessionTokens=pushSessionTokens.isSelected();

				// Saved only after all fields are copied into spec, so the stored config holds the
				// edits.
				save();
			}
			// Runs after either branch so the settings panel and delete button follow the toggle
			// state.
			addNewPanel.setVisible(configureButton.isSelected());
			configureButton.repaint();
			targetListPanel.repaint();
			showDeleteButton(configureButton.isSelected());
			updateHostnameLabel();
		}
		else if (e.getSource()==deleteAllButton)
		{
			// Deletes only when the user confirms; cancelling leaves the config untouched.
			if (SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent), 
				Language.get("PEER_CONFIRM_DELETE_MSG", spec.getIdentity()), 
				Language.get("PEER_CONFIRM_DELETE"), 
				ImageLoader.getImageIcon("images/svg/dialogs/question.svg,48"), 
				Language.get("DELETE")))
			{
				peerServerList.deletePeerConfig(spec);
			}
		}
	}

	/**
	 * Persistence is delegated to PeerServerList, which receives the edited spec object.
	 */
	public void save()
	{
		peerServerList.save(spec);
	}
}
