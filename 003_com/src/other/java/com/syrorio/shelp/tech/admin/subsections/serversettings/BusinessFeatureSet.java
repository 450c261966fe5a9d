/*
 * Shows a settings subsection that explains the business feature set and offers two buttons: one
 * opens an online guide in a browser, the other starts or extends a trial. updateConfig reads the
 * loaded licenses and the stored trial state, then sets the status text that getRightTitle
 * returns, the title colour, and the trial button's text, icon and enabled state. loadFrom only
 * calls updateConfig, and saveTo writes nothing, so this subsection stores no server configuration
 * of its own. initUI must run before updateConfig, because updateConfig uses the gettrial button
 * that initUI creates.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.AdminPanel;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.gstarted.SHWebsiteURLUtil;
import com.syrorio.shelp.tech.gstarted.TrialUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JPanel;

import dortanix.jwutils.JWSystem;

import utils.site.transact.TrialUtil;
import utils.swing.SwingUtil;
import utils.swing.browser.Browser;
import utils.swing.components.JMultiLineLabel;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

public class BusinessFeatureSet extends SubSection implements ValidationKeyListener.ValidationInterface, ActionListener
{
	private JButton	gettrial;
	private JButton	more;
	private JPanel	buttonsPanel;
	
	/**
	 * Right-hand title text; updateConfig sets it to null when there is neither a full license nor
	 * a started trial.
	 */
	private String	status;

	@Override
	protected void initUI()
	{
		GbPanelWrapper wrap = new GbPanelWrapper(rootComponent , new ScaledInsets(1,3,9,0));
		
		JMultiLineLabel label = new JMultiLineLabel()
		{
			// Want this to not go too much beyond 500 px but shrink if needed.
			@Override
			public Dimension getPreferredSize()
			{
				Dimension up = super.getPreferredSize();
				// For example, a natural width of 720 gives 500 and a width of 300 stays 300; the
				// height is never changed.
				return new Dimension(Math.min(500,up.width), up.height);
			}
		};
		label.addPara(getExplanation());
		
		gettrial = new JButton();
		more		= new JButton(Language.get("ONLINE_GUIDE"),	ImageLoader.getImageIcon("images/svg/general/book.svg,16"));
		
		// The large weights give the label nearly all spare space, while the buttons in column 1
		// have weightx 0 and keep their natural width.
		wrap.add(label, 0,0, 1, 1,100,1000,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH);
		
		// One row of two columns gives both buttons the same width, with gaps scaled for the
		// display.
		buttonsPanel = new JPanel(new GridLayout(1, 2, QuaneVikLookAndFeel.scale(6),  QuaneVikLookAndFeel.scale(6)));
		buttonsPanel.add(more);
		buttonsPanel.add(gettrial);
		
		wrap.add(buttonsPanel, 1, 0, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		
		more.addActionListener(this);
		gettrial.addActionListener(this);
	}
	
	public void updateConfig()
	{
		boolean fullyLicensed = false;
		// The license check applies only when getTuFeature returns FEATURE_BIZ, which this class's
		// own version always does; with no loaded licenses, fullyLicensed stays false and the
		// trial path below runs.
		if ((AdminPanel.LOADED_LICENSES != null) && (getTuFeature().equals(TrialUtil.FEATURE_BIZ)))
		{
			// A business or enterprise license counts as a full license here.
			fullyLicensed = (AdminPanel.LOADED_LICENSES.isVersion2Business() || AdminPanel.LOADED_LICENSES.isVersion2Enterprise());
		}
		if (fullyLicensed)
		{
			gettrial.setIcon(ImageLoader.getImageIcon("images/svg/general/clock-darker.svg,16"));
		
			gettrial.setText(Language.get("TRIAL_NOW"));
			// A fully licensed install cannot start a trial, so the button is disabled and the
			// status turns green.
			gettrial.setEnabled(false);
			status = Language.get("STATUS_LICENSED");
			setRightTitleGreen();
			updateTitleLabels();
		}
		else
		{
			TrialUtil tu = new TrialUtil(JWSystem.getAllAppVersionsSharedFolder());
			if (tu.hasTrialStarted(getTuFeature()))
			{
				int daysLeft = tu.trialDaysLeft(getTuFeature());
				// Zero or fewer days counts as expired: 0 days gives a red status and a restart
				// label, while 5 days gives a yellow STATUS_TRIALLING built with 5 and an extend
				// label.
				if (daysLeft <= 0)
				{
					status = Language.get("STATUS_EXPIRED");
					setRightTitleRed();
					updateTitleLabels();
					
					gettrial.setText(Language.get("RESTART_TRIAL"));
					gettrial.setIcon(ImageLoader.getImageIcon("images/svg/general/clock-darker.svg,16"));
				}
				else
				{
					status = Language.get("STATUS_TRIALLING",daysLeft);
					setRightTitleYellow();
					updateTitleLabels();

					gettrial.setText(Language.get("EXTEND_TRIAL"));
					gettrial.setIcon(ImageLoader.getImageIcon("images/svg/general/clock-darker.svg,16"));
				}
			}
			else
			{
				status  = null;
				updateTitleLabels();
				
				gettrial.setText(Language.get("TRIAL_NOW"));
				gettrial.setIcon(ImageLoader.getImageIcon("images/svg/general/clock-darker.svg,16"));
			}
			// Re-enables the button in every unlicensed case, undoing a disable left by an earlier
			// licensed call.
			gettrial.setEnabled(true);
		}
	}
	
	/**
	 * Feature key used both for the license check in updateConfig and for every trial lookup and
	 * trial request.
	 */
	public String getTuFeature()
	{
		return TrialUtil.FEATURE_BIZ;		
	}

	@Override
	public String getTitle() 
	{
		return Language.get("BUSINESS_SET");
	}
	
	public String getExplanation()
	{
		return Language.get("BUSINESS_EXPLAIN");
	}

	@Override
	public String getRightTitle()
	{
		return status;
	}
	
	public String getGuideURL()
	{
		return SHWebsiteURLUtil.getBusinessEnterpriseGuideURL();
	}
	
	@Override
	public void loadFrom(ServerConfig config) 
	{
		updateConfig();
	}
	
	@Override
	public void saveTo(ServerConfig config)
	{
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		Object src = e.getSource();
		if (src == more)
		{
			try
			{
				// Both a malformed guide URL and a browser failure land in the catch below and are
				// only printed.
				Browser.openURL(new URL(this.getGuideURL()));
			} catch (Exception x)
			{
				// We ignore this error.
				x.printStackTrace();
			}
		}
		else if (src == gettrial)
		{
			try
			{
				TrialUtils.getTrialNow(SwingUtil.getRootPaneContainer(rootComponent),techClient,getTuFeature());
			}catch (Exception x)
			{
				// We ignore this error.
				x.printStackTrace();
			}
			// Runs even when the trial request threw, so the status and button always show
			// whatever trial state is stored afterwards.
			updateConfig();
		}
	}
}
