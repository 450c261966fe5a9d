/*
 * Runs a version check against the server off the event thread and fills a result pane when it
 * finishes. The dialog's constructor installs an UpdateCheckPane and at once starts
 * CheckVersionThread. That thread asks the TechClient for the latest version and compares it with
 * the running build. Using the static license state set by setLicense, it also works out whether a
 * free upgrade applies and when support ends. Results reach the pane through
 * SwingUtilities.invokeLater as showUpToDate, showNewVersionExists or showError; each hides the
 * spinner and adds rows to the pane's content panel. setLicense must be called before the check
 * runs for the trial and support details to reflect a license.
 */
package com.syrorio.shelp.tech;

import com.syrorio.VersionUtil;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.subsections.gettingstarted.AdminLicense;
import com.syrorio.shelp.tech.utils.IconAndText;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import testing.classes.access.AccessPanelTester;

import utils.progtools.date.DateUtil;
import utils.swing.SwingUtil;
import utils.swing.browser.Browser;
import utils.swing.components.FadedHorizontalLine;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Opens with a spinner and starts the version check at once. The pane is filled on the event
 * thread when the check finishes or fails.
 */
public class SHUpdateCheckDialog extends PanelGlassDialog {
	/**
	 * Shown as the dialog content; the background thread only touches it through invokeLater.
	 */
	private final UpdateCheckPane updateCheckPane;
	private TechClient techClient;
	
	public SHUpdateCheckDialog(RootPaneContainer rootPane, UpdateCheckPane updateCheckPane, TechClient client) {
		super(rootPane,  Language.get("ADMIN_SERVER_OVERVIEW_CHECK_FOR_UPDATES"),  500, Language.get("CLOSE"), null);
		this.updateCheckPane = updateCheckPane;
		setContentPanel(this.updateCheckPane);
		this.techClient = client;
		// The check starts during construction, so the pane shows its spinner until a result
		// arrives.
		new CheckVersionThread().start();
	}

	/**
	 * Used by setLicense to parse expiry strings; the check thread builds its own formatters.
	 */
	public final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	
	/**
	 * Static license state shared by every dialog and pane; setLicense writes it, and the check
	 * thread and getTrialLabel read it.
	 */
	private static License license;
	private static boolean isTrial;
	/**
	 * Whole days left before the license expiry: zero once it has expired, and unchanged when a
	 * null license is set.
	 */
	private static int daysTillExpire;
	
	/**
	 * A null license counts as a trial. Otherwise a non-empty expiry date also marks a trial and
	 * sets daysTillExpire, while a missing expiry date or any failure during parsing marks the
	 * license as non-trial.
	 */
	public static void setLicense(License lic) {
		license = lic;
		if (license == null) {
			isTrial = true;
		} else {	
			try {
				String expiryDate = lic.getExpiryFormattedYMD();
				boolean hasExpired = false;
				if (expiryDate != null && expiryDate.length() > 0) {
					isTrial = true;
					Date expiry = sdf.parse(expiryDate);
					// The parsed expiry is the start of that day, so on the expiry day itself the
					// license already counts as expired.
					hasExpired = System.currentTimeMillis() > expiry.getTime();
					if (!hasExpired)
						daysTillExpire = DateUtil.getDaysBetween(System.currentTimeMillis(), expiry.getTime());
					else
						daysTillExpire = 0;
				} else {
					isTrial = false;
				}
			} catch (Throwable t) {
				t.printStackTrace();
				isTrial = false;
			}
		}
	}
	
	/**
	 * Runs the whole check once and ends by posting exactly one pane update: a result on success
	 * or an error on any throwable.
	 */
	class CheckVersionThread extends Thread {
		@Override
		public void run() {
			long start = System.currentTimeMillis();
			boolean canUpgradeForFree = false;
			boolean runningLatestVersion = false;
			boolean supportExpired = false;
			String supportExpiryDate=null;
			String ourVersion=null;
			try {
				String latestVersion = techClient.webserviceGetLatestVersion();
				// Built as version-buildDate, the same shape that the split below expects from the
				// server's answer.
				ourVersion = Version.get()+"-"+Version.getBuildDate();
				// Treated as current when the strings match, or when
				// VersionUtil.isFullVersionLaterThan(ourVersion, latestVersion) returns false.
				if (latestVersion.equals(ourVersion)
					|| !VersionUtil.isFullVersionLaterThan(ourVersion, latestVersion)) {
					runningLatestVersion = true;
				} else {
					runningLatestVersion = false;
					// The part after the first hyphen is taken as the latest build date in
					// yyyyMMdd form; a server value without a hyphen throws here and lands in the
					// error path.
					String yyyyMMddLatest = latestVersion.split("-")[1];
					if (license != null) {
						String purchaseDate = license.getSupportStartFormattedYMD();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
						Date issuedOn = sdf.parse(purchaseDate);	// this is when the purchase was made
						// Reformatting the support start as yyyyMMdd gives an integer that can be
						// compared directly with the build number.
						sdf = new SimpleDateFormat("yyyyMMdd");
						String proper = sdf.format(issuedOn);
						int issued = Integer.parseInt(proper);
						int build = Integer.parseInt(yyyyMMddLatest);						
						// Both numbers equal year*10000 + month*100 + day, so a difference of at
						// most 10000 means the build is no later than the same month and day one
						// year after support began. For example, a build exactly one year later
						// differs by 10000 and qualifies, while one year and one day later in the
						// same month gives 10001 and does not.
						if (build-issued  <= 10000)
							canUpgradeForFree = true;					
					}
				}
				
				// Support runs for one calendar year from its start date, and the end date is
				// formatted in the default locale's long style for display.
				if (license != null) {
					String purchaseDate = license.getSupportStartFormattedYMD();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
					Date issuedOn = sdf.parse(purchaseDate);	
	
					Calendar c = Calendar.getInstance();
					c.setTime(issuedOn);
					c.add(Calendar.YEAR, 1);
					
					Date supportEndDate = c.getTime();
					supportExpiryDate = DateFormat.getDateInstance(DateFormat.LONG).format(supportEndDate);
	
					if (supportEndDate.getTime() < System.currentTimeMillis()) {	// support has already ended
						supportExpired = true;
					} else {
						supportExpired = false;
					}
				}

				// Keeps the spinner visible for at least one second on success: a check that took
				// 300 ms sleeps for the remaining 700 ms.
				if (System.currentTimeMillis() - start < 1000) {
					try {
						Thread.sleep(1000 - (System.currentTimeMillis() - start));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} 
				// The pane is filled on the event thread.
				final boolean upToDate = runningLatestVersion, freeUpgrade = canUpgradeForFree, expired = supportExpired;
				final String version = ourVersion, expiryDate = supportExpiryDate;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (upToDate)
							updateCheckPane.showUpToDate(version, expired, expiryDate);
						else
							updateCheckPane.showNewVersionExists(version, latestVersion, freeUpgrade, expiryDate, expired);
					}
				});
			} catch (Throwable t) {
				// Any failure, whether network, date parsing or a malformed server version, shows
				// the error view, and this path applies no minimum wait.
				t.printStackTrace();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateCheckPane.showError(t);
					}
				});
			}
		}
	}
	
	/**
	 * Dialog content: a logo, a line, a title and a spinner while waiting, then one of three
	 * result layouts added to contentPanel.
	 */
	public static class UpdateCheckPane extends GbPanel {
		private JLabel titleLabel;
		private GbPanel contentPanel = new GbPanel(); 
		private TechClient client;
		
		/**
		 * initUI runs before client is assigned; only the renew listener reads client, and it does
		 * so at click time.
		 */
		public UpdateCheckPane(TechClient client) {
			super(new Insets(3,3,3,3));
			initUI();
			this.client = client;
		}
		
		protected void initUI() {
			setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 10));
			setBackground(SHStyle.TECH_BACKGROUND);
			FadedHorizontalLine line = new FadedHorizontalLine();
			SwingUtil.setWidth(line, QuaneVikLookAndFeel.scale(400));
			titleLabel = new JLabel(Language.get("ADMIN_SERVER_OVERVIEW_CHECKING_FOR_UPDATES"));
			progressLabel = SHProgressIcons.getCircularInfiniteLabel(SHProgressIcons.SIZE_48);
			titleLabel.setFont(SHStyle.largeFont);
			titleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
			titleLabel.setHorizontalAlignment(JLabel.CENTER);
			int Y = 0;
			JLabel image = new JLabel(ImageLoader.getImageIcon(Icons.SH_LOGO_LARGE));
	        image.setBorder(SHBorderFactory.createEmptyBorder(10, 0, 0, 0));
			add(image, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
			add(line, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
			add(titleLabel, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
			// The spinner row takes vertical weight while waiting; the filler panel added last
			// also takes weight, so the result rows stay near the top.
			add(progressLabel, 0, Y++, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL);
			add(contentPanel, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));
			JPanel panel = new JPanel();
			panel.setBackground(this.getBackground());
			add(panel, 0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
		}
		private CircularProgressLabel progressLabel;
	
		/**
		 * The title is set to a blank space rather than hidden, so its row keeps its height above
		 * the error.
		 */
		public void showError(Throwable t) {
			titleLabel.setText(" ");
			progressLabel.setVisible(false);
			IconAndText iconAndText = new IconAndText(ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("ADMIN_SERVER_OVERVIEW_ERROR"));
			SwingUtil.setWidth(iconAndText, QuaneVikLookAndFeel.scale(200));
			iconAndText.setBackground(this.getBackground());
			int Y = 0;
			contentPanel.add(iconAndText, 0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
			contentPanel.setVisible(true);
			contentPanel.revalidate();
			contentPanel.repaint();					
		}
		
		
		/**
		 * When a free upgrade does not apply, the support date text is replaced by the
		 * renew-to-upgrade message. Below the download button comes one of three rows: the trial
		 * message for a trial license, the support text with a renew button when support has
		 * expired, or the support text alone.
		 */
		public void showNewVersionExists(String ourVersion, String latestVersion, boolean canUpgradeForFree, String supportExpiryDate, boolean supportExpired) {
			titleLabel.setVisible(false);
			progressLabel.setVisible(false);
			FadedHorizontalLine line = new FadedHorizontalLine();
			SwingUtil.setWidth(line, QuaneVikLookAndFeel.scale(400));
			final JButton downloadNewVersion = new JButton(Language.get("DOWNLOAD_LATEST_VERSION"));
			downloadNewVersion.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						Browser.openURL(new URL("https://vendor.example/downloads"));
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
				}
			});
			IconAndText iconAndText = new IconAndText(
					ImageLoader.getImageIcon("images/svg/computing/download.svg,48"), 
					Language.get("ADMIN_SERVER_OVERVIEW_UPDATE_AVAILABLE"));
			
			iconAndText.setBackground(this.getBackground());			
			final JButton renewSupportButton = new JButton(Language.get("RENEW_SUPPORT"));
			renewSupportButton.addActionListener(renewActionListener);
			JWrapLabel supportLabel = new JWrapLabel();
			supportLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
			if (!supportExpired)
				supportLabel.setText("<html>"+Language.get("SUPPORT_EXPIRES_ON")+" "+supportExpiryDate+".");
			else 
				supportLabel.setText("<html>"+Language.get("SUPPORT_EXPIRED_ON")+" "+supportExpiryDate+".");
			int Y=0;
			
			if (!canUpgradeForFree)
				supportLabel.setText("<html>"+Language.get("RENEW_TO_UPGRADE_MSG"));
			contentPanel.add(iconAndText, 0,Y++,2,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
			contentPanel.add(downloadNewVersion, 0,Y++,2,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE, new Insets(10,0,0,0));
			// Trial takes precedence, so the support label is left out whatever canUpgradeForFree
			// or supportExpired say.
			if (SHUpdateCheckDialog.isTrial) {
				JLabel trialMessage = getTrialLabel();
				contentPanel.add(trialMessage, 0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL, new Insets(20,0,0,0));
			} else if (supportExpired) {
				contentPanel.add(supportLabel, 0,Y,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(20,0,0,0));
				contentPanel.add(renewSupportButton, 1,Y++,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE, new Insets(20,0,0,0));
			} else {
				contentPanel.add(supportLabel, 0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL, new Insets(20,0,0,0));
			}
			contentPanel.setBackground(this.getBackground());
			contentPanel.setVisible(true);
			contentPanel.revalidate();
			contentPanel.repaint();			
		}
	
		/**
		 * Shared by the renew buttons of both result views.
		 */
		private ActionListener renewActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AdminLicense.showUpdateInBrowser(client);
			}
		};
		
		/**
		 * Same row choice as showNewVersionExists, but without a download button, with the running
		 * version in small text under the status, and with larger spacing above the support row.
		 */
		public void showUpToDate(String ourVersion, boolean supportExpired, String supportExpiryDate) {
			titleLabel.setVisible(false);
			progressLabel.setVisible(false);
			FadedHorizontalLine line = new FadedHorizontalLine();
			SwingUtil.setWidth(line, QuaneVikLookAndFeel.scale(400));
			IconAndText iconAndText = new IconAndText(ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,48"), 
					Language.get("ADMIN_SERVER_OVERVIEW_UPDATE_OK")
					+ "<BR><span style='font-size:"+QuaneVikLookAndFeel.scale(8)+"px'>"+ourVersion);
			SwingUtil.setWidth(iconAndText, QuaneVikLookAndFeel.scale(200));
			iconAndText.setBackground(this.getBackground());			
			final JButton renewSupportButton = new JButton(Language.get("RENEW_SUPPORT"));
			renewSupportButton.addActionListener(renewActionListener);
			JWrapLabel supportLabel = new JWrapLabel();
			supportLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
			if (!supportExpired)
				supportLabel.setText("<html>"+Language.get("SUPPORT_EXPIRES_ON")+" "+supportExpiryDate+".");
			else 
				supportLabel.setText("<html>"+Language.get("SUPPORT_EXPIRED_ON")+" "+supportExpiryDate+".");
			int Y=0;
			contentPanel.add(iconAndText, 0,Y++,2,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
			if (SHUpdateCheckDialog.isTrial) {
				JLabel trialMessage = getTrialLabel();
				contentPanel.add(trialMessage, 0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL, new Insets(20,0,0,0));
			} else if (supportExpired) {
				contentPanel.add(supportLabel, 0,Y,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(30,0,0,0));
				contentPanel.add(renewSupportButton, 1,Y++,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE, new Insets(30,0,0,0));
			} else {
				contentPanel.add(supportLabel, 0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL, new Insets(30,0,0,0));
			}
			contentPanel.setBackground(this.getBackground());
			contentPanel.setVisible(true);
			contentPanel.revalidate();
			contentPanel.repaint();
		}

		/**
		 * Zero or fewer days shows the expired message, including the default zero when setLicense
		 * never computed a count; otherwise it shows the number of days left.
		 */
		private JLabel getTrialLabel() {
			JLabel trialMessage = new JLabel(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
			trialMessage.setHorizontalAlignment(JLabel.CENTER);
			trialMessage.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
			if (daysTillExpire <= 0)
				trialMessage.setText(Language.get("ADMIN_LICENSE_TRIAL_EXPIRED"));
			else
				trialMessage.setText(Language.get("ADMIN_LICENSE_EXPIRES_IN")+" "+daysTillExpire+" "+Language.get("DAYS")+".");
			return trialMessage;
		}
	}
	/**
	 * Manual test harness: it reads a license file, passes null to setLicense so the pane shows
	 * trial output, loads translations and runs the check against a test TechClient.
	 */
	public static void main(String []args) throws Exception {
		License.read(new File("configuration/shlicense.txt"));
		SHUpdateCheckDialog.setLicense(null);
		Language.loadTranslations();
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();

		frame.setSize(700, 500);
		frame.setVisible(true);
		
		TechClient client = AccessPanelTester.getTechClient();
		SHUpdateCheckDialog dialog = new SHUpdateCheckDialog(frame, new UpdateCheckPane(client), client);
		dialog.showDialog();
	}
}
