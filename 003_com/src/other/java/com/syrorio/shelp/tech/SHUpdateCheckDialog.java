/*
 * A dialog that checks on a background thread whether a newer build exists and then shows the
 * result along with license and support state. The constructor installs an UpdateCheckPane in its
 * checking state and starts CheckVersionThread. The thread fetches the latest version string
 * through the TechClient, compares it with the local version-build string and works out support
 * expiry from the static license. It waits so the spinner is shown for at least one second, then
 * calls one of the pane's show methods on the event thread. Any Throwable sends it to showError
 * instead. The static license, isTrial and daysTillExpire are set by setLicenses and shared by
 * every instance, so they must be set before a result is shown for the trial and support lines to
 * be right.
 */
package com.syrorio.shelp.tech;

import com.syrorio.VersionUtil;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.LicenseSet;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.subsections.gettingstarted.AdminLicense;
import com.syrorio.shelp.tech.utils.IconAndText;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import testing.classes.access.AccessPanelTester;

import utils.progtools.date.DateUtil;
import utils.swing.SwingUtil;
import utils.swing.browser.Browser;
import utils.swing.components.FadedHorizontalLine;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthGbPanel;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.images.ImageLoader;
import utils.switches.oem.OEMSwitches;

public class SHUpdateCheckDialog extends PanelGlassDialog
{
	private final UpdateCheckPane updateCheckPane;
	private TechClient techClient;

	public SHUpdateCheckDialog(RootPaneContainer rootPane, TechClient client)
	{
		super(rootPane, Language.get("ADMIN_SERVER_OVERVIEW_CHECK_FOR_UPDATES"), 500, Language.get("CLOSE"), null);
		updateCheckPane = new UpdateCheckPane(client);
		setContent(updateCheckPane);
		// techClient must be assigned before the thread starts, because run() reads it at once.
		techClient = client;
		new CheckVersionThread().start();
	}

	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

	/**
	 * Static state shared by all dialogs; it is written only by setLicenses and read by the thread
	 * and the pane.
	 */
	private static LicenseSet license;
	private static boolean isTrial;
	private static int daysTillExpire;
	public static void setLicenses(LicenseSet lic)
	{
		SHUpdateCheckDialog.license = lic;
		// A null license is treated as a trial but leaves daysTillExpire untouched; with the
		// default 0 the trial line reads as expired.
		if(license == null)
		{
			isTrial = true;
		}
		else
		{
			try
			{
				if(lic.isTrial())
				{
					isTrial = true;
					// The remaining days come from DateUtil when the expiry is still ahead; once
					// it has passed the count is pinned to 0, and getTrialLabel shows the expired
					// text for that.
					long expiryDate = lic.getTrialExpiry();
					boolean hasExpired = System.currentTimeMillis() > expiryDate;
					if(!hasExpired)
					{
						daysTillExpire = DateUtil.getDaysBetween(System.currentTimeMillis(), expiryDate);
					}
					else
					{
						daysTillExpire = 0;
					}
				}
				else
				{
					isTrial = false;
				}
			}
			catch(Throwable t)
			{
				// If the license can't be read, it is treated as a paid license, so no trial line
				// is shown, and daysTillExpire keeps its old value.
				t.printStackTrace();
				isTrial = false;
			}
		}
	}

	class CheckVersionThread extends Thread
	{
		@Override
		public void run()
		{
			long start = System.currentTimeMillis();
			boolean canUpgradeForFree = false;
			boolean runningLatestVersion = false;
			boolean supportExpired = false;
			String supportExpiryDate = null;
			String ourVersion = null;
			try
			{
				String
					latestVersion = techClient.webserviceGetLatestVersion();
				// The local version is built as "version-builddate" so it can be compared as a
				// whole string with the server value; a null reply fails at equals and lands in
				// the error view.
				ourVersion = Version.get() + "-" + Version.getBuildDate();
				if(latestVersion.equals(ourVersion) == false)
				{
					// Only when this call returns true for (ourVersion, latestVersion) is an
					// update reported; a different string that fails the check still counts as up
					// to date.
					if(VersionUtil.isFullVersionLaterThan(ourVersion, latestVersion))
					{
						runningLatestVersion = false;
						// The second "-" segment of the latest version is parsed as a number; a
						// missing segment or non-numeric text throws and leads to the error view.
						String yyyyMMddLatest = latestVersion.split("-")[1];
						if(license != null)
						{
							//check if out of support.
							int build = Integer.parseInt(yyyyMMddLatest);
							// canUpgradeForFree becomes true only when a license exists and the
							// parsed build value is at most getOldestSupportFinishedDate().
							if(build <= license.getOldestSupportFinishedDate())
							{
								canUpgradeForFree = true;
							}
						}
					}
					else
					{
						runningLatestVersion = true;
					}
				}
				else
				{
					runningLatestVersion = true;
				}
				if(license != null)
				{
					// Here the same license value is used as epoch milliseconds, formatted as a
					// long date in the default locale, and marked expired if it is earlier than
					// now.
					Date supportEndDate = new Date(license.getOldestSupportFinishedDate());
					 
					 supportExpiryDate = DateFormat.getDateInstance(DateFormat.LONG).format(supportEndDate);
					 if(supportEndDate.getTime() < System.currentTimeMillis())
					 {
						 supportExpired = true;
					 }
					 else
					 {
						 supportExpired = false;
					 }
				}
				//Show something for at least a little bit so that the user sees that something is happening.
				if(System.currentTimeMillis() - start < 1000L)
				{
					try
					{
						Thread.sleep(1000L - (System.currentTimeMillis() - start));
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				// The pane is filled on the event thread.
				final boolean upToDate = runningLatestVersion, freeUpgrade = canUpgradeForFree, expired = supportExpired;
				final String version = ourVersion, expiryDate = supportExpiryDate;
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						if(upToDate)
						{
							updateCheckPane.showUpToDate(version, expired, expiryDate);
						}
						else
						{
							updateCheckPane.showNewVersionExists(version, latestVersion, freeUpgrade, expiryDate, expired);
						}
					}
				});
			}
			catch(Throwable t)
			{
				// Every failure, including parse errors and a null server reply, is logged and
				// then shown as the generic error view on the event thread.
				t.printStackTrace();
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						updateCheckPane.showError(t);
					}
				});
			}
		}
	}

	/**
	 * A pane that first shows a logo, a divider, a "checking" title, a spinner, an empty content
	 * panel and a filler; each show method hides the progress parts and adds its rows to
	 * contentPanel.
	 */
	public class UpdateCheckPane extends FixedWidthGbPanel
	{
		private JLabel titleLabel;
		private FixedWidthGbPanel contentPanel = new FixedWidthGbPanel();
		private TechClient client;
		/**
		 * The listener reads client when clicked, not when created, so it is fine that client is
		 * assigned after initUI.
		 */
		private ActionListener renewActionListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				AdminLicense.showUpdateInBrowser(client);
			}
		};
		private CircularProgressLabel progressLabel;

		public UpdateCheckPane(TechClient client)
		{
			super(new ScaledInsets(3, 3, 3, 3));
			setPropagateColours(true);
			contentPanel.setPropagateColours(true);
			initUI();
			this.client = client;
		}

		protected void initUI()
		{
			FadedHorizontalLine line = new FadedHorizontalLine();
			SwingUtil.setWidth(line, QuaneVikLookAndFeel.scale(400));
			titleLabel = new JLabel(Language.get("ADMIN_SERVER_OVERVIEW_CHECKING_FOR_UPDATES"));
			progressLabel = SHProgressIcons.getCircularInfiniteLabel(SHProgressIcons.SIZE_48);

			titleLabel.setFont(SHStyle.largeFont);
			titleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
			titleLabel.setHorizontalAlignment(JLabel.CENTER);
															
			int Y = 0;
			JLabel image = new JLabel(ImageLoader.getImageIcon(Icons.SH_LOGO_LARGE));
			image.setBorder(SHBorderFactory.createEmptyBorder(0,0,15,0));
			add(image,					0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
			add(line, 					0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
			add(titleLabel, 			0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
			// The spinner is the only row with vertical weight among the fixed rows, and it is
			// held to a scaled height of 130 just below.
			add(progressLabel, 			0, Y++, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL);
			add(contentPanel, 			0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));
			// The filler panel takes up all leftover space in both directions, keeping the real
			// rows pinned to the top.
			add(new JPanel(),			0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);

			SwingUtil.setHeight(progressLabel, QuaneVikLookAndFeel.scale(130));
		}

		public void showError(Throwable t)
		{
			// The title text is blanked rather than hidden, unlike the two success views, which
			// call setVisible(false).
			titleLabel.setText(" ");
			progressLabel.setVisible(false);
			
			IconAndText iconAndText = new IconAndText(ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("ADMIN_SERVER_OVERVIEW_ERROR"));
			SwingUtil.setWidth(iconAndText, QuaneVikLookAndFeel.scale(200));
			iconAndText.setBackground(getBackground());
			int Y = 0;
			contentPanel.add(iconAndText, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
			contentPanel.setVisible(true);
			contentPanel.revalidate();
			contentPanel.repaint();
		}

		public void showNewVersionExists(String ourVersion, String latestVersion, boolean canUpgradeForFree, String supportExpiryDate, boolean supportExpired)
		{
			titleLabel.setVisible(false);
			progressLabel.setVisible(false);
			FadedHorizontalLine line = new FadedHorizontalLine();
			SwingUtil.setWidth(line, QuaneVikLookAndFeel.scale(400));

			JButton downloadNewVersion = new JButton(Language.get("DOWNLOAD_LATEST_VERSION"));
			downloadNewVersion.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						Browser.openURL(new URL("https://www.product-vendor.example/downloads"));
					}
					catch(MalformedURLException e1)
					{
						e1.printStackTrace();
					}
				}
			});

			IconAndText iconAndText = new IconAndText(ImageLoader.getImageIcon("images/svg/computing/download.svg,48"), Language.get("ADMIN_SERVER_OVERVIEW_UPDATE_AVAILABLE"));
			iconAndText.setBackground(getBackground());

			JButton renewSupportButton = new JButton(Language.get("RENEW_SUPPORT"));
			renewSupportButton.addActionListener(renewActionListener);

			JWrapLabel supportLabel = new JWrapLabel();
			supportLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
			if(supportExpired == false)
			{
				// The support text is picked from the expiry flag, but it is overwritten just
				// below with the renew message when a free upgrade isn't allowed.
				supportLabel.setText("<html>" + Language.get("SUPPORT_EXPIRES_ON") + " " + supportExpiryDate + ".");
			}
			else
			{
				supportLabel.setText("<html>" + Language.get("SUPPORT_EXPIRED_ON") + " " + supportExpiryDate + ".");
			}

			int Y = 0;
			if(!canUpgradeForFree)
			{
				supportLabel.setText("<html>" + Language.get("RENEW_TO_UPGRADE_MSG"));
			}
			// Spanning two columns lets the icon row sit above the two-cell support-label and
			// renew-button row.
			contentPanel.add(iconAndText, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
			
			contentPanel.add(downloadNewVersion, 0, Y++, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(10, 0, 0, 0));
			// Trial status comes first; otherwise an expired license gets its label and a renew
			// button on the same row, with Y advanced only after both are placed, and an active
			// one gets the label alone.
			if(isTrial)
			{
				JLabel trialMessage = getTrialLabel();
				contentPanel.add(trialMessage,					0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL			, new ScaledInsets(20, 0, 0, 0));
			}
			else if(supportExpired)
			{
				contentPanel.add(supportLabel, 					0, Y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL				, new ScaledInsets(20, 0, 0, 0));
				contentPanel.add(renewSupportButton, 	1, Y++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE						, new ScaledInsets(20, 10, 0, 0));
			}
			else
			{
				contentPanel.add(supportLabel, 						0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL			, new ScaledInsets(20, 0, 0, 0));
			}
			
			contentPanel.setBackground(getBackground());
			contentPanel.setVisible(true);
			contentPanel.revalidate();
			contentPanel.repaint();
		}

		public void showUpToDate(String ourVersion, boolean supportExpired, String supportExpiryDate)
		{
			titleLabel.setVisible(false);
			progressLabel.setVisible(false);

			FadedHorizontalLine line = new FadedHorizontalLine();
			SwingUtil.setWidth(line, QuaneVikLookAndFeel.scale(400));

			// The heading joins the localized OK text, an HTML line break and a span with a scaled
			// font size holding the local version string.
			IconAndText iconAndText = new IconAndText(ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,48"), Language.get("ADMIN_SERVER_OVERVIEW_UPDATE_OK") + "<BR><span style='font-size:" + QuaneVikLookAndFeel.scale(8) + "px'>" + ourVersion);
			SwingUtil.setWidth(iconAndText, QuaneVikLookAndFeel.scale(200));
			iconAndText.setBackground(getBackground());

			JButton renewSupportButton = new JButton(Language.get("RENEW_SUPPORT"));
			renewSupportButton.addActionListener(renewActionListener);

			JWrapLabel supportLabel = new JWrapLabel();
			supportLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
			if(supportExpired == false)
			{
				supportLabel.setText("<html>" + Language.get("SUPPORT_EXPIRES_ON") + " " + supportExpiryDate + ".");
			}
			else
			{
				supportLabel.setText("<html>" + Language.get("SUPPORT_EXPIRED_ON") + " " + supportExpiryDate + ".");
			}

			int Y = 0;
			contentPanel.add(iconAndText, 				0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
			if(isTrial)
			{
				JLabel trialMessage = getTrialLabel();
				contentPanel.add(trialMessage,					0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL			, new ScaledInsets(20, 0, 0, 0));
			}
			else if(supportExpired)
			{
				// This view uses 30-pixel top insets for the support row, where the new-version
				// view uses 20.
				contentPanel.add(supportLabel, 						0, Y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL				, new ScaledInsets(30, 0, 0, 0));
				contentPanel.add(renewSupportButton, 			1, Y++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE						, new ScaledInsets(30, 10, 0, 0));
			}
			else
			{
				contentPanel.add(supportLabel, 						0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL			, new ScaledInsets(30, 0, 0, 0));
			}

			contentPanel.setBackground(getBackground());
			contentPanel.setVisible(true);
			contentPanel.revalidate();
			contentPanel.repaint();
		}

		/**
		 * Builds the trial warning line: a zero or negative day count shows the expired text; for
		 * example 12 days gives the expires-in text, then "12", then the days word and a period.
		 */
		private JLabel getTrialLabel()
		{
			JLabel trialMessage = new JLabel(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
			trialMessage.setHorizontalAlignment(SwingConstants.CENTER);
			trialMessage.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
			if(daysTillExpire <= 0)
			{
				trialMessage.setText(Language.get("ADMIN_LICENSE_TRIAL_EXPIRED"));
			}
			else
			{
				trialMessage.setText(Language.get("ADMIN_LICENSE_EXPIRES_IN") + " " + daysTillExpire + " " + Language.get("DAYS") + ".");
			}
			return trialMessage;
		}
	}

	/**
	 * A manual harness: dark theme, a null license so the trial line appears, translations loaded
	 * before any UI is built, and a TechClient from the access tester.
	 */
	public static void main(String[] args) throws Exception {
		
		OEMSwitches.DARK_THEME = true;
		
		setLicenses(null);
		
		Language.loadTranslations();
		
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		frame.setSize(700, 500);
		frame.setVisible(true);

		TechClient client = AccessPanelTester.getTechClient();

		SHUpdateCheckDialog dialog = new SHUpdateCheckDialog(frame, client);
		dialog.showDialog();
	}
}
