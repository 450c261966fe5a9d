/*
 * Shows a remote work upsell inside a dialog as two slides in an AnimCardPanel, under a fixed
 * title and description. initUI builds the opening card, which holds three feature tiles and an
 * optional message box with a link button. It also builds both follow-up cards: panelFree for free
 * use, and panelNotFree with numbered link and purchase steps. nextPanel slides in whichever
 * follow-up card isFree selects. Buttons on those cards either open the licenses section of the
 * admin tab and confirm the dialog through the DialogHandler, or open the purchase page.
 */
package com.syrorio.shelp.tech.gstarted;

import aurelienribon.slidinglayout.SLSide;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.tech.TechUi;
import com.syrorio.shelp.tech.utils.IconAndText;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

import utils.swing.borders.RoundRectBorder;
import utils.swing.browser.Browser;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JWrapTextPaneLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.contents.FixedWidthGbPanel;
import utils.swing.dialog.panels.DialogHandler;
import utils.swing.images.ImageLoader;
import utils.swing.layout.AnimCardPanel;
import utils.swing.layout.GbPanel;

/**
 * 
 * A panel that makes a remote work product upsell pitch using animations.
 *
 */
public class RemoteWorkUpsellPane extends FixedWidthGbPanel  {

	/**
	 * Chooses which follow-up card nextPanel shows and whether getPreferredSize adds the extra
	 * height.
	 */
	private final boolean isFree;

	private AnimCardPanel animCardPanel;
	private ColorPropagatingPanel iconRow;
	private ColorPropagatingPanel messagePanel;
	private FixedWidthGbPanel panelNotFree;
	private FixedWidthGbPanel panelFree;
	/**
	 * The opening card, which initUI shows straight away without animation.
	 */
	private FixedWidthGbPanel panel1;
	/**
	 * Set by the dialog through setDialogHandler. jumpToAdminTab calls okPressed on it, so it must
	 * be set before either link-account button is clicked.
	 */
	private DialogHandler dialogHandler;

	public RemoteWorkUpsellPane(String message,String buttonText, String buttonActionURL, boolean isFree, boolean isAdmin) {
		super(new ScaledInsets(5,5,5,5));
		initUI(message,buttonText,buttonActionURL,isFree,isAdmin);
		this.isFree = isFree;
	}
	
	@Override
	public Dimension getPreferredSize(){
		Dimension d = super.getPreferredSize();
		// Adds scaled slack below the laid-out height, with more for the not-free case. If
		// SHLF.scale returns its argument unchanged, a base height of 300 becomes 340 when free
		// and 360 otherwise.
		d.height = d.height + SHLF.scale(40);
		if (!isFree){
			d.height = d.height + SHLF.scale(20);
		}
		return d;
	}
	
	protected void initUI(String message,String buttonText,String buttonActionURL,boolean isFree, boolean isAdministrator){

		this.setBorder(SHBorderFactory.createEmptyBorder(0,0,0,0));
		this.setBackground(SHStyle.TECH_BACKGROUND);
		
		animCardPanel = new AnimCardPanel(){ // preferred height must fit every card the panel can show
			@Override
			public Dimension getPreferredSize() {
				Dimension preferredSize = super.getPreferredSize();
				// The three cards are read only here, at layout time, which is why this anonymous
				// class can be created before those fields are assigned; initUI assigns all of
				// them before it returns. Taking the maximum keeps the pane from changing height
				// when the second card slides in. Here isFree is the captured method parameter.
				preferredSize.height = Math.max(preferredSize.height, panel1.getPreferredSize().height);
				if (isFree){
					preferredSize.height = Math.max(preferredSize.height, panelFree.getPreferredSize().height);
				} else {
					preferredSize.height = Math.max(preferredSize.height, panelNotFree.getPreferredSize().height);
				}
				return preferredSize;
			}
		};
		
		// add the title
		JLabel titleLabel = new JLabel(Language.get("UPSELL_RW_TITLE"));
		JLabel desc = new JLabel(Language.get("UPSELL_RW_DESCRIPTION"));
		desc.setHorizontalAlignment(SwingConstants.CENTER);
		desc.setFont(titleLabel.getFont());
		desc.setBackground(this.getBackground());
		titleLabel.setFont(titleLabel.getFont().deriveFont(SHStyle.LARGE_FONT_SIZE));
		titleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		
		panel1 = new FixedWidthGbPanel();
		panel1.setBackground(this.getBackground());
		int Y = 0;

		// create icon row
		iconRow = new ColorPropagatingPanel(new GridLayout(1,0,SHLF.scale(20),SHLF.scale(20)));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon(TechnicianIcons.REMOTE_WORK_LARGE),Language.get("UPSELL_RW_1")));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon(TechnicianIcons.UPSELL_RW_GROUP),Language.get("UPSELL_RW_2")));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon(TechnicianIcons.REMOTE_WORK_UPSELL_SCREENS),Language.get("UPSELL_RW_3")));
		iconRow.setBackground(this.getBackground());
		// The tile row gets both weights and fills BOTH, so it grows with the opening card.
		panel1.add(iconRow,0,Y++,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.BOTH);

		messagePanel = null;
		// A null message leaves messagePanel null, and the opening card then holds only the tiles.
		// buttonText is checked only inside this branch, so a button never appears without a
		// message.
		if (message != null){
			messagePanel = new ColorPropagatingPanel(new BorderLayout(SHLF.scale(10),SHLF.scale(10)));
			RoundRectBorder border = new RoundRectBorder(SHStyle.BORDER_COLOR, 4, SHLF.scale(10), SHStyle.PANEL_BACKGROUND_LIGHT);
			messagePanel.setBorder(border);
			messagePanel.setBackground(SHStyle.PANEL_BACKGROUND_LIGHT);
			JWrapTextPaneLabel label = createWrappableTextArea(message);
			label.setDisabledTextColor(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
			messagePanel.add(label,BorderLayout.CENTER);
			if (buttonText != null){
				JButton button = new JButton(buttonText);
				SHButtonUI.makeButtonNaked(button);
				// On click, the stored URL string is parsed and passed to Browser.openURL. If it
				// is malformed, the exception is dropped and the click does nothing.
				button.addActionListener((e) -> {
					try {
						Browser.openURL(new URL(buttonActionURL));
					} catch (MalformedURLException e1) {		
					}
				});
				// Putting the button at NORTH of its own BorderLayout panel keeps it at natural
				// height at the top of the message box, rather than stretched along the EAST edge.
				JPanel panel = new JPanel(new BorderLayout());
				panel.setBackground(this.getBackground());
				panel.add(button,BorderLayout.NORTH);
				messagePanel.add(panel,BorderLayout.EAST);
			}
			panel1.add(messagePanel,0,Y++,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new ScaledInsets(15,0,5,0));
		}
		// Only the opening card is placed now. The follow-up card is added to animCardPanel later,
		// by nextPanel.
		animCardPanel.showInstantCard(panel1);
		
		panelNotFree = new FixedWidthGbPanel(new ScaledInsets(8,8,8,8));
		populateNotFreePanel(panelNotFree,isAdministrator);
		
		panelFree = new FixedWidthGbPanel(new ScaledInsets(8,8,8,8));
		panelFree.setBackground(this.getBackground());
		panelFree.setBorder(new RoundRectBorder(SHStyle.BORDER_COLOR, 4, SHLF.scale(10), SHStyle.PANEL_BACKGROUND_LIGHT));
		
		JButton linkAccountButton = new JButton(Language.get("REMOTE_WORK_LICENSE_START"));
		linkAccountButton.addActionListener((e) -> {
			jumpToAdminTab();
		});
		
		JWrapTextPaneLabel linkAccountText = createWrappableTextArea(Language.get("REMOTE_WORK_LICENSE_DESC"));
		JWrapTextPaneLabel freeText = createWrappableTextArea(Language.get("RW_FREE"));
		freeText.setDisabledTextColor(SHStyle.EXAMPLE_TEXT_COLOR);
		freeText.setFont(SHStyle.smallFont);
		
		JWrapTextPaneLabel nonAdminText = createWrappableTextArea(Language.get("RW_LINK"));
		JLabel linkIcon = new JLabel(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_REMOTE_WORK_LINK));
		// Column 0 holds the icon, column 1 the text and column 2 the button. Non-admins get the
		// link text with no button, and the small free note sits in column 1 of the second row.
		panelFree.add(linkIcon,0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH);
		if (isAdministrator){
			panelFree.add(linkAccountText,1,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH);
			panelFree.add(linkAccountButton,2,0,1,1,0,0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL);
		} else {
			panelFree.add(nonAdminText,1,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH);
		}
		panelFree.add(freeText,1,1,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH);
		
		int Y1 =0;
		this.add(titleLabel,0,Y1++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		this.add(desc,0,Y1++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		// Only the card panel carries vertical weight, so extra height goes to the slides while
		// the title and description keep their size.
		this.add(animCardPanel,0,Y1++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
	}
	
	/**
	 * Lays out two numbered steps in a three-column grid. Row 0 is step 1, linking the account.
	 * Rows 1 and 2 are step 2, buying a license, and its number and buy button each span both rows
	 * beside the two lines of text.
	 */
	private void populateNotFreePanel(FixedWidthGbPanel panelNotFree,boolean isAdministrator) {
		
		panelNotFree.setBackground(this.getBackground());
		panelNotFree.setBorder(new RoundRectBorder(SHStyle.BORDER_COLOR, 4, SHLF.scale(10), SHStyle.PANEL_BACKGROUND_LIGHT));
		
		JLabel number1 = new JLabel("1");
		number1.setFont(SHStyle.largerFont);
		number1.setForeground(SHStyle.RW_PURPLE);
		JLabel number2 = new JLabel("2");
		number2.setFont(SHStyle.largerFont);
		number2.setForeground(SHStyle.RW_PURPLE);
		
		JButton linkAccountButton = new JButton(Language.get("REMOTE_WORK_LICENSE_START"));
		JButton buyLicenseButton = new JButton(Language.get("GETTING_STARTED_BUY"));
		linkAccountButton.addActionListener((e) -> {
			jumpToAdminTab();
		});
		buyLicenseButton.addActionListener((e) -> {
			jumpToRWPurchasePage();
		});
		
		JWrapTextPaneLabel nonAdminText = createWrappableTextArea(Language.get("RW_LINK"));
		JWrapTextPaneLabel linkAccountText = createWrappableTextArea(Language.get("REMOTE_WORK_LICENSE_DESC"));
		JWrapTextPaneLabel buyLicenseText = createWrappableTextArea(Language.get("RW_PURCHASE_LICENSE"));
		JWrapTextPaneLabel buyLicenseText2 = createWrappableTextArea(Language.get("RW_PURCHASE_LICENSE2"));
		buyLicenseText2.setDisabledTextColor(SHStyle.EXAMPLE_TEXT_COLOR);
		buyLicenseText2.setFont(SHStyle.smallFont);
		
		panelNotFree.add(number1,0,0,1,1,0,1,GridBagConstraints.NORTH,GridBagConstraints.NONE);
		if (isAdministrator){
			
			panelNotFree.add(linkAccountText,1,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH);
			// Admins get the link button in column 2, and its larger bottom inset leaves space
			// between step 1 and step 2.
			panelNotFree.add(linkAccountButton,2,0,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new ScaledInsets(8,8,25,8));
		} else {
			// With no button in this row, the non-admin text spans columns 1 and 2 and uses the
			// freed space.
			panelNotFree.add(nonAdminText,1,0,2,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH);
		
		}
		panelNotFree.add(number2,0,1,1,2,0,1,GridBagConstraints.NORTH,GridBagConstraints.NONE);
		panelNotFree.add(buyLicenseText,1,1,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH);
		panelNotFree.add(buyLicenseText2,1,2,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH,new ScaledInsets(0,8,8,8));
		panelNotFree.add(buyLicenseButton,2,1,1,2,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL);
		
	}
	
	private void jumpToRWPurchasePage(){
		SHWebsiteURLUtil.launchBuyPage("remotework");
	}
	
	private void jumpToAdminTab(){
		// Switches the main window to the licenses section first, then confirms the dialog through
		// dialogHandler, which must already be set.
		TechUi.INSTANCE.getTechUIRedirection().switchToLicensesSectionOfAdminTab();
		dialogHandler.okPressed();
	}

	private JWrapTextPaneLabel createWrappableTextArea(String text) {
		// Every label made here gets the light panel background, matching the rounded boxes it is
		// placed in.
		JWrapTextPaneLabel label = new JWrapTextPaneLabel(text);
		label.setBackground(SHStyle.PANEL_BACKGROUND_LIGHT);
        // Copies the current paragraph attributes and reapplies them with replace set to true, so
        // the paragraphs carry exactly the copied set.
        MutableAttributeSet set = new SimpleAttributeSet(label.getParagraphAttributes());
        label.setParagraphAttributes(set,true);
		return label;
	}

	public void nextPanel() {
		GbPanel panel = new GbPanel();
		// Each call wraps the chosen card in a new GbPanel and slides it in from the right. The
		// wrapper takes panelFree's background, which initUI set to this pane's background.
		panel.add(isFree ? panelFree : panelNotFree,0,0,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.BOTH);
		panel.setBackground(panelFree.getBackground());
		if (isFree){
			animCardPanel.showCard(panel, SLSide.RIGHT);
		} else {
			animCardPanel.showCard(panel, SLSide.RIGHT);
		}
	}

	@Override
	public void setDialogHandler(DialogHandler dialogHandler) {
			this.dialogHandler = dialogHandler;
	}
}
