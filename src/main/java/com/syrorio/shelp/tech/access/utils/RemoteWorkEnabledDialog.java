/*
 * Confirmation dialog about remote work that stacks three sections: a header with the machine
 * counts, a bulleted summary, and a panel offering to set up a user now. The constructor passes
 * the title and button labels to ConfirmationDialog and then builds the content through the
 * private initUI. The overridden no-argument initUI adds a round "?" button before deferring to
 * the base layout. Within this class, only the set-up button sets showPrompt, and it then confirms
 * the dialog. The don't-ask-again choice is stored in TechProperties under PROP_RW_CONFIRM.
 */
package com.syrorio.shelp.tech.access.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.tech.gstarted.SHWebsiteURLUtil;
import com.syrorio.shelp.tech.utils.ConfirmationDialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import utils.swing.borders.RoundRectBorder;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthGbPanel;
import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.icons.PaddedIcon;
import utils.swing.images.ImageLoader;

public class RemoteWorkEnabledDialog extends ConfirmationDialog {
	
	private FixedWidthGbPanel rootComponent;
	/**
	 * Stays false unless the set-up button is pressed.
	 */
	private boolean showPrompt = false;
	
	public RemoteWorkEnabledDialog(int newMachines, int totalMachines, boolean canOSAuthenticate) {
		super(Language.get("REMOTE_WORK_TITLE2"), null, Language.get("CONFIRM"), Language.get("CANCEL"));
		// The content is built only after the superclass constructor returns, using the counts
		// passed in here.
		initUI(newMachines, totalMachines, canOSAuthenticate);
	}
	
	@Override
	protected void initUI() {
		
		// Add the "?" button
		JButton question = new JButton("?");
		question.addActionListener(e -> SHWebsiteURLUtil.launchRemoteWorkGuide());
		// keep it circular
		question.setMargin(new ScaledInsets(0,8,0,8));
		SHButtonUI.makeButtonRound(question);
		question.setFont(SHStyle.bitBiggerFont);
		// Registered as a left component before super.initUI() lays out the base dialog.
		addLeftComponent(question);
		
		super.initUI();
	}
	
	/**
	 * Builds the header, summary and configure panels, adds them to rootComponent and installs it
	 * with setContent. When canOSAuthenticate is false, a warning icon and a two-part message are
	 * added to the configure summary.
	 */
	private void initUI(int newMachines, int totalMachines, boolean canOSAuthenticate) {
		
		// Setup pointicon
		Icon pointIcon = new PaddedIcon(ImageLoader.getImageIcon(TechnicianIcons.BULLET), 16, 16);
		
		// Setup root component
		rootComponent = new FixedWidthGbPanel();
		rootComponent.setPropagateColours(true);
		
		/*
		 * Setup header panel
		 */
		FixedWidthPanel headerPanel = new FixedWidthPanel(new BorderLayout());
		headerPanel.setPropagateColours(true);
		
		// Icon
		JLabel icon = new JLabel(ImageLoader.getImageIcon(TechnicianIcons.REMOTE_WORK_LARGE));
		
		// Text and Price
		FixedWidthGbPanel headerDetails = new FixedWidthGbPanel(new ScaledInsets(5, 15, 5, 5));
		// The heading reuses REMOTE_WORK_TITLE2, the same key as the window title.
		JLabel machineCountLabel = new JLabel(Language.get("REMOTE_WORK_TITLE2"));
		JLabel costLabel = new JLabel(Language.get("RWD_SUB") + ": ");
		// Shows the total followed by the new machines in brackets, e.g. totalMachines 12 and
		// newMachines 3 give "12 ( +3 )".
		JLabel totalLabel = new JLabel(totalMachines + " ( +" + newMachines + " )");
		machineCountLabel.setFont(SHStyle.largeFont.deriveFont(22F));
		machineCountLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
		costLabel.setFont(SHStyle.mediumFont);
		costLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
		totalLabel.setFont(SHStyle.mediumFont);
		totalLabel.setForeground(SHStyle.OK_TEXT_COLOR);
		headerDetails.add(machineCountLabel, 0, 0, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		headerDetails.add(costLabel, 0, 1, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		headerDetails.add(totalLabel, 1, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(5, 0, 5, 5));
		
		headerPanel.add(icon, BorderLayout.WEST);
		headerPanel.add(headerDetails, BorderLayout.CENTER);
		
		/*
		 * Setup summary panel
		 */
		FixedWidthPanel summaryPanel = new FixedWidthPanel(new GridLayout(0, 1, SHLF.scale(5), SHLF.scale(5)));
		summaryPanel.setPropagateColours(true);
		summaryPanel.add(new JLabel(Language.get("RWD_1") + ":"));
		summaryPanel.add(new JLabel(Language.get("RWD_2"), pointIcon, JLabel.LEFT));
		summaryPanel.add(new JLabel(Language.get("RWD_3"), pointIcon, JLabel.LEFT));
		
		/*
		 * Setup User configure panel
		 */
		FixedWidthPanel configurePanel = new FixedWidthPanel(new BorderLayout(SHLF.scale(5), SHLF.scale(5)));
		RoundRectBorder border = new RoundRectBorder(SHStyle.PANEL_BACKGROUND_LIGHT, QuaneVikLookAndFeel.scale(4), QuaneVikLookAndFeel.scale(10), SHStyle.PANEL_BACKGROUND_MEDIUM);
		configurePanel.setBorder(border);
		
		JLabel userIcon = new JLabel(ImageLoader.getOverlayedIcon(
				ImageLoader.getImageIcon(TechnicianIcons.TECHNICIAN_MEDIUM),
				ImageLoader.getImageIcon(TechnicianIcons.OVERLAY_ADD)));
		userIcon.setVerticalAlignment(SwingConstants.TOP);
		userIcon.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 10));
		
		FixedWidthPanel configureSubPanel = new FixedWidthPanel(new BorderLayout(SHLF.scale(5), SHLF.scale(5)));
		configureSubPanel.setPropagateColours(true);
		
		JLabel configureUserLabel = new JLabel(Language.get("RWD_NEW"));
		configureUserLabel.setFont(SHStyle.largeFont);
		configureUserLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		FixedWidthGbPanel configSummaryPanel = new FixedWidthGbPanel(new ScaledInsets(5,5,0,5));
		configSummaryPanel.setPropagateColours(true);
		configSummaryPanel.add(new JWrapLabel(Language.get("RWD_NEW_1"), pointIcon), 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		configSummaryPanel.add(new JWrapLabel(Language.get("RWD_NEW_2"), pointIcon), 0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		if (!canOSAuthenticate) {
			// The <html> prefix lets <BR> split the two messages onto separate lines.
			FixedWidthLabel label = new FixedWidthLabel("<html>" + Language.get("RWD_NO_OS1") + "<BR>" + Language.get("RWD_NO_OS2"));
			FixedWidthGbPanel panel = new FixedWidthGbPanel();
			panel.add(new FixedWidthLabel(null, ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL)), 0, 0, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
			panel.add(label, 1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0,5,0,0));
			configSummaryPanel.add(panel, 0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		}
		
		JButton setupUserNow = new JButton(Language.get("RWD_NOW"));
		setupUserNow.addActionListener(e -> {
			// The flag is set before okPressed(), so anything reacting to the confirmation already
			// sees showPrompt as true.
			showPrompt = true;
			okPressed();
		});
		configSummaryPanel.add(setupUserNow, 0, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(15,0,10,0));
		
		configureSubPanel.add(configSummaryPanel, BorderLayout.CENTER);
		configureSubPanel.add(configureUserLabel, BorderLayout.NORTH);
		
		configurePanel.add(userIcon, BorderLayout.WEST);
		configurePanel.add(configureSubPanel, BorderLayout.CENTER);
		
		// Add panels to rootComponent and set background
		rootComponent.add(headerPanel, 0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new ScaledInsets(5,10,5,10));
		rootComponent.add(summaryPanel, 0, 1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new ScaledInsets(5,10,5,10));
		rootComponent.add(configurePanel, 0, 2, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new ScaledInsets(15,10,15,10));
		// The backgrounds are set after every child is added: white for the root and the dialog
		// itself, and the medium shade for the configure sub-panel.
		rootComponent.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		super.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		configureSubPanel.setBackground(SHStyle.PANEL_BACKGROUND_MEDIUM);
		setContent(rootComponent);
	}
	
	@Override
	protected boolean isDontAskAgain() {
		String str = TechProperties.INSTANCE.getProp(TechProperties.PROP_RW_CONFIRM);
		
		// A missing property means the prompt has never been suppressed.
		if(str == null) {
			return false;
		} else {
			// Only the text true, ignoring case, suppresses the prompt; any other text, such as
			// yes or 1, yields false.
			return Boolean.parseBoolean(str);
		}
	}

	@Override
	protected void setDontAskAgain(boolean dontAskAgain) {
		// Stores true or false as text, which isDontAskAgain reads back through
		// Boolean.parseBoolean.
		TechProperties.INSTANCE.setPropAndSave(TechProperties.PROP_RW_CONFIRM, Boolean.toString(dontAskAgain));
	}
	
	public boolean showPrompt() {
		// Lets callers tell a confirmation made through the set-up button apart from the other
		// ways the dialog can close.
		return showPrompt;
	}
}
