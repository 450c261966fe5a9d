/*
 * Admin server-settings subsection that shows the business feature set's explanation, an
 * online-guide button and a trial button, and reports licence or trial status as the section's
 * right title. Both loadFrom and the trial button go through updateConfig. updateConfig reads the
 * loaded licences and the shared-folder trial state, then rewrites the status text, the title
 * colour and the trial button. initUI must run before updateConfig, because updateConfig writes to
 * the buttons that initUI creates.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.AdminPanel;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.gstarted.SHWebsiteURLUtil;
import com.syrorio.shelp.tech.gstarted.TrialUtils;
import com.syrorio.utils.TrialUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JPanel;

import dortanix.jwutils.JWSystem;

import utils.swing.SwingUtil;
import utils.swing.browser.Browser;
import utils.swing.components.JMultiLineLabel;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

public class BusinessFeatureSet extends SubSection implements ActionListener {

	private JButton gettrial;
	private JButton more;
	private JPanel buttonsPanel;
	/**
	 * Text returned by getRightTitle; set to null when the feature is neither licensed nor in a
	 * started trial.
	 */
	private String status;
	
	protected void initUI() {		
		GbPanelWrapper wrap = new GbPanelWrapper(rootComponent,new ScaledInsets(1,3,9,0));
		
		JMultiLineLabel label = new JMultiLineLabel() {
			@Override
			public Dimension getPreferredSize() {
				Dimension up = super.getPreferredSize();
				// Caps the preferred width at 500 and keeps the height, so a preferred size of
				// 720x40 becomes 500x40.
				return new Dimension(Math.min(500,up.width),up.height);
			}
		};
		label.addPara(getExplanation());
		gettrial = new JButton();
		more = new JButton(Language.get("ONLINE_GUIDE"), ImageLoader.getImageIcon(TechnicianIcons.ADMIN_FEATURE_ONLINEINFO));

		wrap.add(label,0,0,1,1,100,1000,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH);		
		buttonsPanel = new JPanel(new GridLayout(1,2,QuaneVikLookAndFeel.scale(6),QuaneVikLookAndFeel.scale(6)));
		buttonsPanel.add(more);
		buttonsPanel.add(gettrial);
		wrap.add(buttonsPanel,1,0,1,1,0,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		
		more.addActionListener(this);
		gettrial.addActionListener(this);
	}
	
	public void updateConfig() {
		boolean fullyLicensed = false;
		// The licence check runs only for the business feature, so a subclass returning another
		// feature from getTuFeature always takes the trial path.
		if (AdminPanel.LOADED_LICENSES!=null && getTuFeature().equals(TrialUtil.FEATURE_BIZ)) {
			// Either a version-2 Business licence or a version-2 Enterprise licence counts as
			// fully licensed.
			fullyLicensed = AdminPanel.LOADED_LICENSES.isVersion2Business() || AdminPanel.LOADED_LICENSES.isVersion2Enterprise();
		}
		if (fullyLicensed) {
			gettrial.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ADMIN_FEATURE_GETTRIAL));
			gettrial.setText(Language.get("TRIAL_NOW"));
			// When licensed, the trial button stays visible but cannot be pressed.
			gettrial.setEnabled(false);
			status = Language.get("STATUS_LICENSED");
			setRightTitleGreen();
			updateTitleLabels();
		} else {
			// Trial state is read from the folder shared by all app versions.
			TrialUtil tu = new TrialUtil(JWSystem.getAllAppVersionsSharedFolder());
			if (tu.hasTrialStarted(getTuFeature())) {
				int daysLeft = tu.trialDaysLeft(getTuFeature());
				// Zero or negative days count as expired: trialDaysLeft returning 0 shows the
				// expired status and offers a restart.
				if (daysLeft<=0) {
					status = Language.get("STATUS_EXPIRED");
					setRightTitleRed();
					updateTitleLabels();
					gettrial.setText(Language.get("RESTART_TRIAL"));
					gettrial.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ADMIN_FEATURE_GETTRIAL));
				} else {
					// The remaining day count is passed as an argument to the localised status
					// text.
					status = Language.get("STATUS_TRIALLING", daysLeft);
					setRightTitleYellow();
					updateTitleLabels();
					gettrial.setText(Language.get("EXTEND_TRIAL"));
					gettrial.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ADMIN_FEATURE_GETTRIAL));
				}
			} else {
				status = null;
				updateTitleLabels();
				gettrial.setText(Language.get("TRIAL_NOW"));
				gettrial.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ADMIN_FEATURE_GETTRIAL));
			}
			// Every unlicensed state, including expired, re-enables the button, which undoes the
			// disabled state left by an earlier licensed update.
			gettrial.setEnabled(true);
		}
	}
	
	public String getTuFeature() {
		return TrialUtil.FEATURE_BIZ;
	}

	public String getTitle() {
		return Language.get("BUSINESS_SET");
	}
	
	public String getExplanation() {
		return Language.get("BUSINESS_EXPLAIN");
	}
	
	public String getRightTitle() {
		return status;
	}
	
	public String getGuideURL() {
		return SHWebsiteURLUtil.getBusinessEnterpriseGuideURL();
	}

	@Override
	public void loadFrom(ServerConfig config) {
		updateConfig();
	}

	@Override
	public void saveTo(ServerConfig config) {

	}

	
	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src==more) {
			try {
				Browser.openURL(new URL(getGuideURL()));
			} catch(Exception x) {
				x.printStackTrace();
			}						
		} else if (src==gettrial) {
			try {
				// Failures are printed and swallowed, and updateConfig runs either way, so the
				// status reflects whatever trial state exists afterwards.
				TrialUtils.getTrialNow(SwingUtil.getRootPaneContainer(rootComponent),techClient, getTuFeature());
			} catch(Exception x) {
				x.printStackTrace();
			}
			updateConfig();
		}
	}
}
