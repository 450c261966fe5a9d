/*
 * Builds the screen shown when no licence is installed: a logo, two faded rules and a card panel
 * holding a landing card and a trial-request form. The licmode passed to the constructor picks the
 * landing text and the buttons shown with the install button. Installing a licence picks a file,
 * reads it on the UI thread, then saves it through the TechClient on a SaveLicenseThread.
 * Requesting a trial sends the form values on a RequestTrialThread. Both threads refetch the
 * server configuration on success and show an error dialog on failure.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.licence.requests.TrialResponse;
import com.syrorio.shelp.proxy.LicenseSet;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.util.PleaseWaitDialog;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utils.files.FileUtil;
import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.FadedHorizontalLine;
import utils.swing.components.JWrapTextPaneLabel;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * The pane which is displayed when there is no licence installed. For
 * new versions, this prompts the user to get a trial and for non-trial versions
 * prompts them to buy a licence.
 */
public class NoLicensePane extends GbPanel implements ActionListener {
	/**
	 * Shared by every padded and landing button so they all keep the same margins and icon gap.
	 */
	private static final ScaledInsets buttonInsets = new ScaledInsets(8,10,8,10);
	private static final int iconTextGap = SHLF.scale(8);

	/**
	 * Created in actionPerformed and hidden by SaveLicenseThread once the save ends, whether it
	 * succeeded or not.
	 */
	private PleaseWaitDialog pleaseWaitDialog;

	private TechClient client;

	private JButton addLicenseButton;

	private GbPanel centreMainPanel;

	private CardLayout cardLayout = new CardLayout();
	private JPanel contentCardPanel = new JPanel(cardLayout);

	/**
	 * 0 selects the new-install landing, 1 the trial landing, and any other value the
	 * expired-licence landing with two website buttons.
	 */
	private int licmode;

	private PaddedButton requestLicenseButton;

	private PaddedButton uploadLicenseButton;

	private PaddedButton visitWebsiteButton;

	private TextField nameField;

	private TextField emailField;

	private TextField companyField;

	/**
	 * Standalone preview with no client and licmode 0, which shows the new-install landing.
	 */
	public static void main(String[] args) throws IOException {
		Language.loadTranslations();
		QuaneVikFrame f = new QuaneVikFrame();
		f.setSize(1000,800);
		f.setLocationRelativeTo(null);
		f.getContentPane().add(new NoLicensePane(null, 0));
		f.setVisible(true);
	}
	public NoLicensePane (TechClient tc, int licmode) {
		client = tc;
		this.licmode = licmode;
		initUI();
	}
	private void initUI(){
		setBackground(SHStyle.TECH_BACKGROUND);

		centreMainPanel=new GbPanel(new ScaledInsets(16,0,16,0));
		centreMainPanel.setOpaque(false);
		centreMainPanel.setBackground(getBackground());

		add(centreMainPanel,0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE);

		// Must exist before initLandingPanel runs, because that method adds this button to its
		// button bar and sizes the other buttons against it.
		addLicenseButton=new PaddedButton(Language.get("GETTING_STARTED_UPLOAD"), ImageLoader.getImageIcon(TechnicianIcons.ADMIN_INSTALL_LICENSE));

		JPanel landingPanel = initLandingPanel();
		JPanel requestTrialPanel = initRequestTrialPanel();

		// These replace the layout and panel made by the field initialisers, so the panel filled
		// here is the one that goes into centreMainPanel.
		cardLayout = new CardLayout();
		contentCardPanel = new JPanel(cardLayout);
		contentCardPanel.setOpaque(false);

		// The landing card is added first, so CardLayout shows it until something asks for the
		// "REQUEST" card by name.
		contentCardPanel.add(landingPanel, "LANDING");
		contentCardPanel.add(requestTrialPanel, "REQUEST");

		JLabel iconLabel=new JLabel(ImageLoader.getImageIcon(ClientBaseIcons.SH_LOGO_LARGE));
		FadedHorizontalLine line1=new FadedHorizontalLine();
		FadedHorizontalLine line2=new FadedHorizontalLine();
		SwingUtil.setWidth(line1,QuaneVikLookAndFeel.scale(500));
		SwingUtil.setWidth(line2,QuaneVikLookAndFeel.scale(500));

		int Y=0;
		centreMainPanel.add(iconLabel,0,Y++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE);
		centreMainPanel.add(line1,0,Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		centreMainPanel.add(contentCardPanel,0,Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		centreMainPanel.add(line2,0,Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);

		addLicenseButton.addActionListener(this);
	}

	/**
	 * Enable the send button only if the form is valid.
	 */
	private void updateEnabledState() {
		// The send button is enabled only when all three fields report valid; this runs on every
		// field change and once after the form is built.
		requestLicenseButton.setEnabled(nameField.isValid() && emailField.isValid() && companyField.isValid());
	}

	private JPanel initRequestTrialPanel() {
		// The request button starts out blue with the go icon; RequestTrialThread swaps in a
		// spinner during a request and restores this icon afterwards.
		requestLicenseButton = new PaddedButton(Language.get("TRIAL_REQ_B"), ImageLoader.getImageIcon(TechnicianIcons.ADMIN_GET_TRIAL_GO));
		SHButtonUI.makeButtonBlue(requestLicenseButton);
		uploadLicenseButton = new PaddedButton(Language.get("UPLOAD_LICENSE"));
		visitWebsiteButton = new PaddedButton(Language.get("VISIT_SITE"));
		ScaledInsets fieldInsets = new ScaledInsets(0, 20, 10, 20);
		GbPanel requestPanel = new GbPanel(new ScaledInsets(0,0,10,0));
		requestPanel.setOpaque(false);

		JWrapTextPaneLabel messageLabel = new JWrapTextPaneLabel(Language.get("TRIAL_REQ"));
		messageLabel.setUseLargerLineSpacing();
		// line is a little wider than normal label text
		messageLabel.setFont(messageLabel.getFont().deriveFont(14f));
		messageLabel.setBackground(getBackground());
		messageLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR); // exception to usual
		messageLabel.center();

		// One listener serves all three fields, so any edit in any field re-checks the whole form.
		AbstractField.ChangeListener changeListener = source -> updateEnabledState();

		nameField = new TextField(Language.get("NAME"), changeListener,0);
		nameField.setRequired(true);
		nameField.setExampleValue(Language.get("NAME"));
		emailField = new TextField(Language.get("EMAIL_ADDRESS"), changeListener, 5);
		emailField.setRequired(true);
		emailField.setExampleValue(Language.get("EMAIL_ADDRESS"));
		// Company is the only field not marked required.
		companyField = new TextField(Language.get("Company"), changeListener, 0);
		companyField.setRequired(false);
		companyField.setExampleValue(Language.get("Company"));

		GbPanel buttonsPanel = new GbPanel();
		buttonsPanel.setOpaque(false);

		buttonsPanel.add(uploadLicenseButton,0,0,
				1,1,0,1,
				GridBagConstraints.WEST,GridBagConstraints.VERTICAL,
				new ScaledInsets(0,0,0,10));

		buttonsPanel.add(visitWebsiteButton,1,0,
				1,1,0,1,
				GridBagConstraints.WEST,GridBagConstraints.VERTICAL,
				new ScaledInsets(0,0,0,10));

		// Only this button has horizontal weight 1, so it takes the spare width and sits at the
		// east side while the other two stay left.
		buttonsPanel.add(requestLicenseButton,2,0,
				1,1,1,1,
				GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
				new ScaledInsets(0,0,0,0));

		// A new thread is started on each click, so the network request does not block the Swing
		// event thread.
		requestLicenseButton.addActionListener(e -> new RequestTrialThread().start());

		int Y=0;
		requestPanel.add(messageLabel,0,Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		requestPanel.add(nameField.getComponent (),0,Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH, fieldInsets);
		requestPanel.add(emailField.getComponent (),0,Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH, fieldInsets);
		requestPanel.add(companyField.getComponent (),0,Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH, fieldInsets);
		// The spacer is the only row with vertical weight, so the extra height falls between the
		// fields and the buttons row.
		requestPanel.add(new GbPanel.SpacerPanel(), 0, Y++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		requestPanel.add(buttonsPanel, 0, Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH, fieldInsets);

		// Sets the initial enabled state before the panel is shown; with empty required fields the
		// send button starts disabled.
		updateEnabledState();
		return requestPanel;
	}

	/**
	 * Button that applies the shared icon gap and margin when it is built.
	 */
	class PaddedButton extends JButton {
		public PaddedButton(String text) {
			this(text, null);
		}
		public PaddedButton(String text, Icon icon) {
			super(text, icon);
			setIconTextGap(iconTextGap);
			setMargin(buttonInsets);
		}
	}
	private JPanel initLandingPanel() {

		GbPanel landingPanel=new GbPanel(new ScaledInsets(16,0,16,0));
		landingPanel.setOpaque(false);
		String message;
		String submessage;
		JButton primaryButton;
		JButton secondaryButton = null;
		// Each branch picks the title, the description and the buttons that sit beside the install
		// button.
		if(licmode==0){
			message = Language.get("GETTING_STARTED_NEW_TITLE");
			submessage = Language.get("GETTING_STARTED_NEW_DESC");
			primaryButton = MonitoringOnlyUtil.getTrialLicenseButton();
		}else if(licmode==1){
			message = Language.get("GETTING_STARTED_TRIAL_TITLE");
			submessage = Language.get("GETTING_STARTED_TRIAL_DESC");
			primaryButton = MonitoringOnlyUtil.getBuyLicenseButton();
		}else{
			message = Language.get("GETTING_STARTED_OLD_TITLE");
			submessage = Language.get("GETTING_STARTED_OLD_DESC");
			primaryButton = MonitoringOnlyUtil.getUpdateLicenseButton();
			secondaryButton = MonitoringOnlyUtil.getTrialVersionLicenseButton();
		}

		JLabel mainMessageLabel=new JLabel(message);

		// The first literal period becomes a period followed by a newline; for example "Get
		// started. Try it now." becomes "Get started.\n Try it now.", which forces a break after
		// the first sentence.
		JWrapTextPaneLabel subMessageLabel=new JWrapTextPaneLabel (submessage.replaceFirst("\\.", ".\n")); // hack to control line wrapping
		subMessageLabel.setUseLargerLineSpacing();
		subMessageLabel.setFont(mainMessageLabel.getFont().deriveFont(14f)); // line is a little wider than normal label text
		subMessageLabel.setBackground(getBackground());
		subMessageLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR); // exception to usual
		subMessageLabel.center();

		mainMessageLabel.setFont(mainMessageLabel.getFont().deriveFont(20f));
		mainMessageLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);

		// One row with as many columns as there are buttons, using scaled horizontal and vertical
		// gaps.
		JPanel buttonsBar =new JPanel(new GridLayout(1,0,QuaneVikLookAndFeel.scale(25),QuaneVikLookAndFeel.scale(20)));
		buttonsBar.setBackground(getBackground());
		buttonsBar.add(addLicenseButton);
		addLicenseButton.setIconTextGap(iconTextGap);
		addLicenseButton.setMargin(buttonInsets);

		if (primaryButton != null) {
			primaryButton.setIconTextGap(iconTextGap);
			buttonsBar.add(primaryButton);
		}
		if(secondaryButton != null) {
			secondaryButton.setIconTextGap(iconTextGap);
			buttonsBar.add (secondaryButton);
		}
		// All buttons in the bar are made the size of the widest so the row looks even; two or
		// three buttons are sized depending on whether a secondary button exists.
		if(secondaryButton != null){
			SwingUtil.setSizesToWidest(addLicenseButton, primaryButton, secondaryButton);
		} else if (primaryButton != null) {
			SwingUtil.setSizesToWidest(addLicenseButton,primaryButton);
		}

		int Y=0;
		landingPanel.add(mainMessageLabel,0,Y++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE);
		landingPanel.add(subMessageLabel,0,Y++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		landingPanel.add(buttonsBar,0,Y++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE);

		return landingPanel;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only addLicenseButton registers this listener, so any other source does nothing.
		Object o = e.getSource();

		if (o == addLicenseButton) {
			File licenseFile = SafeJFileChooser.pickFile(this, new String[]{"txt"});
			// A null file means the chooser was cancelled, so no dialog or thread is created.
			if (licenseFile == null) return;

			try {
				// The wait dialog is created before the file is read, so a read failure can hide
				// it in the catch block below.
				pleaseWaitDialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(this), Language.get("PLEASE_WAIT_TITLE"), Language.get("PLEASE_WAIT_SAVING_LICENSE"));
				String licenseData= FileUtil.readFileAsStringISO88951(licenseFile);
				new SaveLicenseThread(licenseData).start();
			} catch (Throwable t) {
				t.printStackTrace();
				if (pleaseWaitDialog != null) pleaseWaitDialog.hideDialog();
			}
		}
	}
	/**
	 * Sends licence text to the server off the UI thread and reports failure in an error dialog.
	 */
	class SaveLicenseThread extends Thread {
		private String data;
		public SaveLicenseThread(String licenseData) {
			data=licenseData;
		}

		@Override
		public void run() {
			String error = null;
			//Try to save the license
			try{
				client.putServerLicense (data);
				LicenseSet licenseSet=new LicenseSet();
				client.fetchServerConfiguration(null,licenseSet);
				client.updateServerManagement();
			} catch (Exception e) {
				// Generic text used when the exception message matches none of the keys below, or
				// when the message is null.
				error = Language.get("FAILED_LICENSE_INVALID");
				e.printStackTrace();
				//This logic could be a little fragile - it depends on the error key appearing in the exception message
				String message = e.getMessage();
				// Matching is by substring, checked in order, and the first hit wins; for example
				// a message containing "LICENSE_ALREADY_EXISTS" yields that key's translation,
				// shown under FAILED_SAVE_LICENSE_MSG after a blank line.
				if (message != null) {
					if (message.contains("VALID_LICENSE_EXPIRED")) {
						error = Language.get("VALID_LICENSE_EXPIRED");
					} else if (message.contains("LICENSE_ALREADY_EXISTS")) {
						error = Language.get("LICENSE_ALREADY_EXISTS");
					} else if (message.contains("GETTING_STARTED_OLD_TITLE")) {
						error = Language.get("GETTING_STARTED_OLD_TITLE");
					}
				}
			}
			// Hides the wait dialog on success and on failure, before any error dialog appears.
			if(pleaseWaitDialog!=null)pleaseWaitDialog.setVisible(false);
			if(error!=null){
				String htmlError = Language.get("FAILED_SAVE_LICENSE_MSG") + "\n\n" + error;
				SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(NoLicensePane.this), htmlError, Language.get("FAILED_SAVE_TITLE"), ImageLoader.getImageIcon(Icons.ERROR_DIALOG), Language.get("CLOSE"));
			}
		}
	}

	/**
	 * Requests a trial licence using the form values, refetches the configuration on success and
	 * shows a reason dialog for each failure code.
	 */
	class RequestTrialThread extends Thread {
		public void run(){
			// Swing updates are queued onto the event thread; the network call below does not wait
			// for them to run.
			SwingUtilities.invokeLater(() -> {
				requestLicenseButton.setIcon(SHProgressIcons.getCircularInfinite(16));
				requestLicenseButton.setEnabled(false);
				requestLicenseButton.repaint();
			});
			try {
				TrialResponse response = client.requestTrialLicense(nameField.getTextFieldValue(), emailField.getTextFieldValue(), companyField.getTextFieldValue());
				// No case is chosen for any code other than the four listed, so such a response
				// shows nothing.
				switch (response.responseCode) {
					case TRIAL_OK:
						// fetch the updated licence set
						LicenseSet licenseSet=new LicenseSet();
						client.fetchServerConfiguration(null,licenseSet);
						client.updateServerManagement();
						break;
					case FAIL_CANNOT_REACH_SH:
						String title = Language.get("TRIAL_PROBLEM");
						// The unreachable-server text is the check-failure message followed by the
						// alternative-trial hint, joined by a space.
						String reason = Language.get("RW_CANT_CHECK") + " " + Language.get("TRIAL_ALT");
						SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(NoLicensePane.this), reason, title, ImageLoader.getImageIcon(Icons.ERROR_DIALOG), Language.get("CLOSE"));
						break;
					case DENIED:
						title = Language.get("TRIAL_PROBLEM");
						reason = Language.get("TRIAL_DEN");
						SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(NoLicensePane.this), reason, title, ImageLoader.getImageIcon(Icons.ERROR_DIALOG), Language.get("CLOSE"));
						break;
					case FAIL:
						title = Language.get("TRIAL_PROBLEM");
						reason = Language.get("TRIAL_ALT");
						SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(NoLicensePane.this), reason, title, ImageLoader.getImageIcon(Icons.ERROR_DIALOG), Language.get("CLOSE"));
						break;
				}
			} catch (Exception ex) {
				String title = Language.get("TRIAL_PROBLEM");
				String reason = Language.get("TRIAL_PROBLEM_NOTSTARTED");
				SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(NoLicensePane.this), reason, title, ImageLoader.getImageIcon(Icons.ERROR_DIALOG), Language.get("CLOSE"));
			} finally {
				// Always restores the go icon and enables the button, whatever the fields contain;
				// updateEnabledState runs again only when a field next changes.
				requestLicenseButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ADMIN_GET_TRIAL_GO));
				requestLicenseButton.setEnabled(true);
				requestLicenseButton.repaint();
			}
		}
	}
}
