/*
 * Configures the server's disk cleanup by age and lets the user run it once on demand. The
 * retention period is stored in ServerConfig as months but shown as a number plus a
 * months-or-years choice; loadFrom converts one way and getConfiguredMonths the other. Ticking the
 * enable box shows or hides the settings row, and edits feed the sub-section's validation. The
 * remove-now button asks for confirmation, then a worker thread calls techClient with the period
 * currently entered, showing a spinner on the button until it finishes.
 */
package com.syrorio.shelp.tech.admin.subsections.gettingstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.icons.InfiniteCircularProgressIcon;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public class AdminDiskCleanup extends SubSection implements ActionListener
	{
	private JCheckBox automaticDiskCleanup;
	private JComboBox unitBox;
	private JTextField quantityField;
	private JButton removeNowButton;
	private GbPanel configPanel;
	
	public AdminDiskCleanup()
		{
		super();
		}
	
	@Override
	protected void initUI()
		{
		automaticDiskCleanup=new JCheckBox(Language.get("CLEANUP_ENABLE"));
		// Starts at 10; loadFrom overwrites it with the stored period.
		quantityField=TextField.getTextFieldForType(1,"10");
		unitBox=new JComboBox(new String[]{Language.get("UNIT_MONTHS"),Language.get("UNIT_YEARS")});
		removeNowButton=new JButton(Language.get("CLEANUP_NOW"));
		ImageIcon cleanupIcon=ImageLoader.getImageIcon("images/svg/general/trash.svg,16");
		removeNowButton.setIcon(cleanupIcon);

		GbPanelWrapper blockWrapper=new GbPanelWrapper(rootComponent);
		JWrapLabel descriptionLabel=new JWrapLabel("<html>"+Language.get("CLEANUP_DESC"));
		JLabel timeoutLabel=new JLabel(Language.get("CLEANUP_MSG"));
		// Y counts grid rows: description in row 0, checkbox in row 1, settings row in row 2.
		int Y=0;
		blockWrapper.add(descriptionLabel,0,Y++,3,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new ScaledInsets(0,0,5,0));
		blockWrapper.add(automaticDiskCleanup,0,Y++,3,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new ScaledInsets(0,0,5,0));

		SwingUtil.setWidth(quantityField,QuaneVikLookAndFeel.scale(50));

		configPanel=new GbPanel();
		configPanel.add(timeoutLabel,0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new ScaledInsets(0,30,5,0));
		configPanel.add(quantityField,1,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new ScaledInsets(0,5,5,0));
		configPanel.add(unitBox,2,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new ScaledInsets(0,5,5,0));
		// The remove-now button sits inside configPanel, so it is hidden as well whenever
		// automatic cleanup is off.
		configPanel.add(removeNowButton,3,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new ScaledInsets(0,25,5,0));
		blockWrapper.add(configPanel,0,Y,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new ScaledInsets(0,0,0,0));

		automaticDiskCleanup.addActionListener(this);
		// Typing and unit changes go to validateListener, while the checkbox comes to
		// actionPerformed here so visibility is updated too.
		quantityField.addKeyListener(validateListener);
		unitBox.addActionListener(validateListener);
		removeNowButton.addActionListener(this);
		// Matched to the combo box height so the button with its icon lines up with the rest of
		// the row.
		SwingUtil.setHeight(removeNowButton,unitBox.getPreferredSize().height);
		}

	public String getTitle()
		{
		return Language.get("SERVER_DISK_CLEANUP");
		}
	
	public void loadFrom(ServerConfig config)
		{
		automaticDiskCleanup.setSelected(config.diskCleanupEnabled);
		// Whole years are shown as years: 24 months loads as "2" with years selected, 18 as "18"
		// with months. A stored 0 also divides by 12 and shows as 0 years.
		int months=config.diskCleanupTimeoutMonths;
		if (months%12==0)
			{
			// It is years
			int years=months/12;
			quantityField.setText(String.valueOf(years));
			unitBox.setSelectedIndex(1);
			}
		else
			{
			quantityField.setText(String.valueOf(months));
			unitBox.setSelectedIndex(0);
			}
		// Brings configPanel visibility in line with the loaded checkbox state.
		updateEnabled();
		}
	
	public void saveTo(ServerConfig config)
		{
		config.diskCleanupEnabled=automaticDiskCleanup.isSelected();
		config.diskCleanupTimeoutMonths=getConfiguredMonths();
		}
	
	/**
	 * Converts the fields back to months: "3" with years gives 36, "3" with months gives 3. Text
	 * that does not parse, including an empty field, is printed and falls back to 12 months.
	 */
	private int getConfiguredMonths()
		{
		try
			{
			if (unitBox.getSelectedIndex()==1)
				{
				// It is years
				return 12*Integer.parseInt(quantityField.getText());
				}
			else
				{
				return Integer.parseInt(quantityField.getText());
				}
			}
		catch (Throwable t)
			{
			t.printStackTrace();
			}
		return 12;
		}

	public void actionPerformed(ActionEvent e)
		{
		// The remove-now button needs confirmation; the only other source sent here is the
		// checkbox.
		if (removeNowButton==e.getSource())
			{
			if (SHGlassOptionPane.showConfirmDialog(SwingUtil.getRootPaneContainer(rootComponent),
			                                      Language.get("CLEANUP_D_MSG"),
			                                      Language.get("SERVER_DISK_CLEANUP"),
			                                      ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"),
			                                      Language.get("CLEANUP")))
				{
				cleanupNow();
				}
			}
		else
			{
			updateEnabled();
			contentChanged(checkIfValid());
			}
		}
	
	/**
	 * Runs on the event thread: swaps the trash icon for a spinning one that repaints the button,
	 * and disables the button before the worker starts so a second click cannot start another run.
	 */
	private void cleanupNow()
		{
		InfiniteCircularProgressIcon circularInfinite=SHProgressIcons.getCircularInfinite(SHProgressIcons.SIZE_16);
		circularInfinite.setUpdateComponent(removeNowButton);
		circularInfinite.switchOn();
		removeNowButton.setEnabled(false);
		removeNowButton.setIcon(circularInfinite);
		new DiskCleanupThread().start();
		}

	private class DiskCleanupThread extends Thread
		{
		public DiskCleanupThread()
			{
			super("CleanupThread");
			}

		public void run()
			{
			try
				{
				// Uses the period in the fields now, not the value last saved to the config.
				techClient.runDiskCleanupNow(getConfiguredMonths());
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			finally
				{
				// The trash icon and enabled state are restored on the event thread whether the
				// cleanup returned or threw.
				SwingUtilities.invokeLater(new Runnable()
				{
				public void run()
					{
					removeNowButton.setIcon(ImageLoader.getImageIcon("images/svg/general/trash.svg,16"));
					removeNowButton.setEnabled(true);
					}
				});
				}
			}
		}
	
	/**
	 * Only visibility changes; the checkbox itself stays usable so cleanup can be switched back
	 * on.
	 */
	private void updateEnabled()
		{
		boolean on=automaticDiskCleanup.isSelected();
		configPanel.setVisible(on);
		}

	}
