/*
 * Shows the server's disk cleanup settings and lets the technician start a cleanup immediately.
 * loadFrom converts the stored month count into a quantity and unit, and saveTo converts them back
 * through getConfiguredMonths. The checkbox and the unit box both feed validation. The checkbox
 * also shows or hides the whole row of settings, including the remove-now button. The remove-now
 * button asks for confirmation first, then runs the cleanup on a background thread and restores
 * the button on the Swing thread when the cleanup ends.
 */
package com.syrorio.shelp.tech.admin.subsections.gettingstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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
	private JCheckBox		automaticDiskCleanup;
	/**
	 * Index 0 is months and index 1 is years; loadFrom and getConfiguredMonths both depend on this
	 * order.
	 */
	private JComboBox		unitBox;
	private JTextField		quantityField;
	private JButton			removeNowButton;
	
	/**
	 * Holds the timeout row and the remove-now button, so hiding it hides the button as well.
	 */
	private GbPanel			configPanel;
	
	@Override
	protected void initUI()
	{
		automaticDiskCleanup = new JCheckBox(Language.get("CLEANUP_ENABLE"));
		quantityField = TextField.getTextFieldForType(1,"10");
		unitBox = new JComboBox(new String[] {
				Language.get("UNIT_MONTHS"),
				Language.get("UNIT_YEARS")
		});
		
		removeNowButton = new JButton(Language.get("CLEANUP_NOW"));
		removeNowButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.TRASH));
		
		GbPanelWrapper blockWrapper = new GbPanelWrapper(rootComponent);
		JWrapLabel descriptionLabel = new JWrapLabel("<html>"+Language.get("CLEANUP_DESC"));
		JLabel timeoutLabel = new JLabel(Language.get("CLEANUP_MSG"));
		
		// Rows are counted up as components are added: description, checkbox, then the settings
		// row.
		int Y = 0;
		blockWrapper.add(descriptionLabel,		0,Y++,3,1,1,0, GridBagConstraints.CENTER,		GridBagConstraints.HORIZONTAL,		new ScaledInsets(0, 0, 5, 0));
		blockWrapper.add(automaticDiskCleanup,	0,Y++,3,1,1,0, GridBagConstraints.WEST,				GridBagConstraints.HORIZONTAL,		new ScaledInsets(0, 0, 5, 0));
		
		SwingUtil.setWidth(quantityField,QuaneVikLookAndFeel.scale(50));
		
		configPanel = new GbPanel();
		configPanel.add(timeoutLabel,	0,0,1,1, 0, 0,	GridBagConstraints.WEST,		GridBagConstraints.NONE,	new ScaledInsets(0, 30, 5, 0));
		configPanel.add(quantityField,	1,0,1,1, 0, 0,	GridBagConstraints.WEST,		GridBagConstraints.BOTH,	new ScaledInsets(0, 5, 5, 0));
		configPanel.add(unitBox,		2,0,1,1, 1, 0,	GridBagConstraints.WEST,		GridBagConstraints.NONE,		new ScaledInsets(0, 5, 5, 0));
		configPanel.add(removeNowButton,3,0,1,1, 1, 0,	GridBagConstraints.WEST,		GridBagConstraints.NONE,		new ScaledInsets(0, 25, 5, 0));
		
		blockWrapper.add(configPanel,	0,Y++,1,1,0, 0, GridBagConstraints.WEST,	GridBagConstraints.BOTH,new ScaledInsets(0, 0, 0, 0));

		automaticDiskCleanup.addActionListener(this);
		quantityField.addKeyListener(validateListener);
		unitBox.addActionListener(validateListener);
		
		removeNowButton.addActionListener(this);
		// Gives the button the same height as the combo box so the row lines up.
		SwingUtil.setHeight(removeNowButton,unitBox.getPreferredSize().height);
	}

	@Override
	public String getTitle()
	{
		return Language.get("SERVER_DISK_CLEANUP");
	}

	@Override
	public void loadFrom(ServerConfig config)
	{
		automaticDiskCleanup.setSelected(config.diskCleanupEnabled);
		
		// Whole years are shown in years: 24 becomes "2" with years selected, while 18 stays "18"
		// with months; 0 also counts as whole years and shows "0" years.
		int months = config.diskCleanupTimeoutMonths;
		if (months % 12 == 0)
		{
			int years = months/12;
			quantityField.setText(String.valueOf(years));
			unitBox.setSelectedIndex(1);
		}
		else
		{
			quantityField.setText(String.valueOf(months));
			unitBox.setSelectedIndex(0);
		}
	
		
		// The row's visibility is brought into line with the loaded checkbox state.
		updateEnabled();
	}

	@Override
	public void saveTo(ServerConfig config)
	{
		config.diskCleanupEnabled = automaticDiskCleanup.isSelected();
		config.diskCleanupTimeoutMonths = getConfiguredMonths();
	}

	/**
	 * Turns the field and unit into months: "3" with years gives 36. An empty field, or text that
	 * fails to parse, falls back to 12.
	 */
	private int getConfiguredMonths()
	{
		try
		{
			String amount = quantityField.getText();
			if (amount.length() == 0)
				return 12;
			
			if (unitBox.getSelectedIndex() == 1)
			{
				return 12*Integer.parseInt(amount);
			}
			else
				return Integer.parseInt(amount);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return 12;
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Any other source is the checkbox, which changes visibility and may change validity.
		if (removeNowButton == e.getSource())
		{
			if (SHGlassOptionPane.showConfirmDialog(
					SwingUtil.getRootPaneContainer(rootComponent), 
					Language.get("CLEANUP_D_MSG"), 
					Language.get("SERVER_DISK_CLEANUP"), 
					ImageLoader.getImageIcon(ClientBaseIcons.WARNING_DIALOG),
					Language.get("CLEANUP"))
					)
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
	 * Shows a spinning icon on the disabled button so it can't be clicked again while a cleanup is
	 * running.
	 */
	private void cleanupNow()
	{
		InfiniteCircularProgressIcon circularInfinite = SHProgressIcons.getCircularInfinite(SHProgressIcons.SIZE_16);
		circularInfinite.setUpdateComponent(removeNowButton);
		circularInfinite.switchOn();
		
		removeNowButton.setEnabled(false);
		removeNowButton.setIcon(circularInfinite);
		
		new DiskCleanupThread().start();
	}
	
	/**
	 * Runs the blocking cleanup request off the Swing thread, using the age limit currently
	 * entered.
	 */
	private class DiskCleanupThread extends Thread
	{
		public DiskCleanupThread()
		{
			super("CleanupThread");
		}
		
		@Override
		public void run()
		{
			try
			{
				techClient.runDiskCleanupNow(getConfiguredMonths());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				SwingUtilities.invokeLater(()->
				{
					removeNowButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.TRASH));
					removeNowButton.setEnabled(true);
				});
			}
		}
	}
	
	private void updateEnabled()
	{
		boolean on = automaticDiskCleanup.isSelected();
		
		configPanel.setVisible(on);
	}

	
}
