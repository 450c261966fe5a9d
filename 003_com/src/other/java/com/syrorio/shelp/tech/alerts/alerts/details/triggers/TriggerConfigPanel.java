/*
 * Builds a Swing form for one alert trigger, choosing its fields by the alert's runtime type, and
 * turns the edited form back into a new alert of the same class. The constructor runs initUI,
 * which fills shared fields such as overunder, threshold, match and folder from the given alert.
 * getConfiguredAlert later reads those same fields, so each type's branch in both methods must
 * agree on which field holds which value and on how combo indexes map to booleans. Every field
 * reports its edits to this panel, which forwards them to ConfigChangeListener; that listener
 * recomputes validity and passes it to the TriggerConfigListener. Inner classes supply a tool
 * picker, a number-with-units field and an editable drive-name list for disk alerts.
 */
package com.syrorio.shelp.tech.alerts.alerts.details.triggers;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.alerts.threshold.AntiVirusThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.DiskHealthThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.DiskSpaceThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.FileAccessibleThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.FileLengthThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.FileModifiedThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.FirewallThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.ProcRunningThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.ServiceRunningThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.TcpAccessibleThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.ToolboxDatapointThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.WebsiteAccessibleThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.WebsiteResponseTimeThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.WindowsEventLogThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.WindowsRegistryThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.generic.SimplePercentThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.generic.SimpleProcessThreshold;
import com.syrorio.shelp.tech.access.MachineFileChooser;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.utils.tools.popup.PickToolPopup;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.swing.SwingUtil;
import utils.swing.components.SHJTable;
import utils.swing.cui.layouts.CUIHorizontalPanel;
import utils.swing.cui.layouts.MarkRedChangeListener;
import utils.swing.cui.types.CUIPopulateDialog;
import utils.swing.cui.types.LabelField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.ComboBoxField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.switches.Switches;

/**
 * Takes an alert and builds the fields for configuring it, depending on the alert's type.
 * 
 * The configured result is read back with getConfiguredAlert().
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TriggerConfigPanel extends JPanel implements AbstractField.ChangeListener, CUIPopulateDialog
{
	// Source alert, which is only read here. getConfiguredAlert builds a fresh instance of its
	// class, copies its ID and, for disk alerts, copies its previous disk settings first.
	private Alert alert;
	private CUIHorizontalPanel cuiPanel;
	// Last validity computed by ConfigChangeListener: true only when the CUI panel reports no
	// invalid field types.
	private boolean isValid = false;
	private TextField trigname;
	// Trigger-condition combo shared by every type. Index 0 is always the first option and
	// getConfiguredAlert maps it to true, for example OVER, EXISTS, RUNNING or ACCESSIBLE.
	private ComboBoxField overunder;
	// Numeric input whose meaning depends on the type: percent, KB, minutes, TCP port or seconds.
	// Response time is parsed with Double.parseDouble; the other uses in getConfiguredAlert go
	// through Integer.parseInt.
	private TextField threshold;
	// Two-choice combo with two uses: percentage versus free-space mode for disk alerts, or
	// accepting versus rejecting Defender for antivirus alerts.
	private ComboBoxField chooser;
	// Reused text fields. match holds a process pattern, file-name pattern, tool name, service or
	// process name, host or site. folder holds a folder, a file path or website validation text.
	private TextField match, folder;
	private ScheduleField schedule;
	private ExclusionList exclusionList;

	// Free-space value and unit for disk alerts; visible only while chooser has its second option
	// selected.
	private TextFieldWithComboUnits comboUnits;
	// Minimum disk size value and unit for disk alerts; stays visible once built.
	private TextFieldWithComboUnits comboUnits2;
	
	// Receives validity updates; stays null until setTriggerConfigListener is called, and
	// ConfigChangeListener skips the call while it is null.
	private TriggerConfigListener listener;
	private ConfigChangeListener change;
	
	// Used to fetch the tool box for the tool picker and passed to the machine file chooser.
	private TechClient client;
	// Supplies the machine list that launchDialog offers in the file chooser.
	private MachineTreeModel machines;
	
	// Registry fields exist only for registry alerts; updateRegistryBoxVisible relies on
	// registryModeBox being null otherwise.
	private ComboBoxField registryModeBox;
	private TextField key, valueName, valueData;
	
	// Event-log fields exist only for event-log alerts.
	private ComboBoxField logNameBox;
	private ComboBoxField eventTypeBox;
	private TextField eventMessage, eventUser, eventSource, eventComputer;
	
	// Tool for toolbox alerts. It is taken from the alert first and replaced when the user picks a
	// tool; getConfiguredAlert passes it on as it is.
	private ToolBoxItem pickedToolDef;
	
	// Every field is built with this panel as its ChangeListener, so each edit arrives here and is
	// forwarded to ConfigChangeListener, which rechecks validity.
	@Override
	public void changed(AbstractField source)
	{
		this.change.changed(source);
	}
	
	// Calling changed(null) at once sends the current validity to the new listener, because the
	// check at the end of initUI ran while no listener was set.
	public void setTriggerConfigListener(TriggerConfigListener listener)
	{
		this.listener = listener;
		changed(null);
	}
	
	// All fields are built here through initUI, so the panel is complete when the constructor
	// returns.
	public TriggerConfigPanel(TechClient client, MachineTreeModel machines, Alert alert) {
		this.client = client;
		this.machines = machines;
		initUI(alert);
	}
	void initUI(Alert alert)
	{
		this.alert = alert;
		
		this.cuiPanel = new CUIHorizontalPanel(new ScaledInsets(3,3,3,3), true);
		cuiPanel.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(5,5,5,5));
		
		// Created before any field so that changed() already has a target while fields are being
		// built and set.
		this.change = new ConfigChangeListener(this.cuiPanel);
		
		// Uses the threshold-specific wording when that key exists, else the generic trigger-name
		// key; the example text below follows the same rule.
		if (Language.exists("ALERT_THRESHOLD_TITLE"))
		{
			this.trigname = new TextField(Language.get("ALERT_THRESHOLD_TITLE"), this); 
		}
		else
			this.trigname = new TextField(Language.get("TRIGGER_NAME"), this);
		
		trigname.setWidthPercentage(100);
		
		if (Language.exists("ALERT_THRESHOLD_AUTODETECT"))
			trigname.setExampleValue(Language.get("ALERT_THRESHOLD_AUTODETECT"));
		else
			trigname.setExampleValue(Language.get("ALERT_DEF_NAME"));
		// A custom name is prefilled only when the alert is not using its default name. Leaving
		// the field empty makes getConfiguredAlert fall back to the default name. If the check
		// throws, the localized type name is shown instead.
		try
		{
			if (alert.isUsingDefaultName() == false)
				trigname.setDefaultValue(alert.getName());
		}
		catch (Exception x)
		{
			trigname.setDefaultValue(Language.get(alert.getTypeNameKey()));
		}
		cuiPanel.add(trigname);
		
		this.cuiPanel.add(new LabelField(""));
		
		// DiskSpaceThreshold and SimpleProcessThreshold alerts enter this branch too. They get the
		// percent and over/under fields, plus their own extras further down.
		if (alert instanceof SimplePercentThreshold)
		{
			SimplePercentThreshold src = (SimplePercentThreshold) alert;
			
			if (alert instanceof DiskSpaceThreshold)
			{	
				// With this switch off, disk alerts get no chooser, comboUnits, comboUnits2 or
				// exclusionList, only the plain percent fields.
				if (Switches.SH_minimum_disk_size)
				{
					DiskSpaceThreshold dst = (DiskSpaceThreshold)alert;
					// Index 0 is percentage (disk used) mode and index 1 is free-space mode,
					// matching the setMode calls in getConfiguredAlert.
					this.chooser = new ComboBoxField(Language.get("DISK_ALERT_TYPE"), this, new String[] {Language.get("DISK_DISK_USED"),Language.get("DISK_FREE_SPACE")});
					this.chooser.setWidthPercentage(1);
					// Index 0 shows the percent threshold and hides the free-space field; index 1
					// does the reverse. The listener dereferences threshold, which is created
					// further down, so the chooser's selection is only set after it exists.
					this.chooser.getComboBox().addActionListener(new java.awt.event.ActionListener()
					{
						public void actionPerformed(java.awt.event.ActionEvent e) 
						{
							if(chooser.getComboBox().getSelectedIndex() == 0)
							{
								comboUnits.setVisible(false);
								threshold.setVisible(true);
							}
							else
							{
								comboUnits.setVisible(true);
								threshold.setVisible(false);
							}
						}
					});
					
					this.cuiPanel.add(this.chooser);
					
					String[] options = new String[]{Language.get("GBYTES"),Language.get("MBYTES"),Language.get("KBYTES"),Language.get("BYTES")};
					int index;
					long sizeUnits = dst.getFreeSpaceUnits();
					
					// Maps the stored unit multiplier to a combo index. 1024^3, or 0 when unset,
					// gives 0 (GB); 1024^2 gives 1 (MB); 1024 gives 2 (KB); anything else gives 3
					// (bytes). getConfiguredAlert reverses this as 1024^(3-index).
					if (sizeUnits == 0 || sizeUnits == Math.pow(1024, 3))
						index = 0;
					else if (sizeUnits == Math.pow(1024, 2))
						index = 1;
					else if (sizeUnits == Math.pow(1024, 1))
						index = 2;
					else
						index = 3;							

					// Starts with the stored free-space value in its text part and the unit chosen
					// above in its combo.
					this.comboUnits = new TextFieldWithComboUnits(Language.get("MINIMUM_DISK_SIZE"), this, dst.getFreeSpaceValue()+"", index, options);
					comboUnits.setWidthPercentage(40);
					this.cuiPanel.add(comboUnits);
					// Hidden at first; the chooser listener shows it when free-space mode is
					// selected.
					comboUnits.setVisible(false);
				}
			}
			
			// Label and unit come from the alert's own resource key and unit. The (int) cast below
			// means a fractional stored percent is shown without its fraction.
			this.threshold = new TextField(Language.get(src.getResourceKey()), this, 1);
			this.threshold.setWidthPercentage(20);
			this.threshold.setUnits(src.getResourceUnit());
			this.threshold.setRequired(true);
			this.threshold.setExampleValue("80");
			this.threshold.setDefaultValue(((int) src.getTriggerPercent())+"");
			this.cuiPanel.add(this.threshold);
			
			this.overunder = new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"), this, new String[] { Language.get("OVER"), Language.get("UNDER") });
			this.overunder.setWidthPercentage(1);
			// OVER is index 0, which getConfiguredAlert turns back into triggerOnOver=true.
			if (src.getTriggerOnOver())
				overunder.setSelectedIndex(0);
			else
				overunder.setSelectedIndex(1);
			
			this.cuiPanel.add(this.overunder);
			
			this.cuiPanel.add(new LabelField(""));
				
			if (alert instanceof SimpleProcessThreshold)
			{
				this.match = new TextField(Language.get("ALERT_PROCESS_MATCH"), this);
				this.match.setWidthPercentage(50);
				this.match.setExampleValue("database-*.exe");
				this.match.setDefaultValue(((SimpleProcessThreshold) alert).getMatchString());
				this.cuiPanel.add(this.match);
			}
			else if (alert instanceof DiskSpaceThreshold)
			{
				if (Switches.SH_minimum_disk_size)
				{
					DiskSpaceThreshold dst = (DiskSpaceThreshold)alert;
					String[] options = new String[]{Language.get("GBYTES"),Language.get("MBYTES"),Language.get("KBYTES"),Language.get("BYTES")};
					int index;
					// Same unit-to-index mapping as for free space above, applied to the minimum
					// disk size; for example 1048576 (1024^2) selects MB.
					long sizeUnits = dst.getMinimumDiskSizeUnits();
					
					if (sizeUnits == 0 || sizeUnits == Math.pow(1024, 3))
						index = 0;
					else if (sizeUnits == Math.pow(1024, 2))
						index = 1;
					else if (sizeUnits == Math.pow(1024, 1))
						index = 2;
					else
						index = 3;							
					
					this.comboUnits2 = new TextFieldWithComboUnits(Language.get("MINIMUM_DISK_SIZE"), this, dst.getMinimumDiskSize()+"", index, options);
					comboUnits2.setWidthPercentage(40);
					this.cuiPanel.add(comboUnits2);
					
					// Prefilled with the alert's stored exclusions; a null array gives an empty
					// list.
					this.exclusionList = new ExclusionList(this, dst.getExclusions());
					exclusionList.setExclude(dst.isExclude());
					exclusionList.setWidthPercentage(70);
					this.cuiPanel.add(exclusionList);
					
					// Set only here, because the chooser's listener toggles threshold and
					// comboUnits, and both exist at this point.
					if (dst.isPercentageMode())
						this.chooser.setSelectedIndex(0);
					else
						this.chooser.setSelectedIndex(1);
				}
			}	
		}
		else if (alert instanceof AntiVirusThreshold)
		{
			AntiVirusThreshold trig = (AntiVirusThreshold) alert;

			// Index 0 ("not OK") corresponds to triggerIfMissing=true when saved.
			this.overunder = new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"), this, new String[] { Language.get("AV_NOT_OK"), Language.get("AV_OK") });
			this.overunder.setWidthPercentage(1);
			this.cuiPanel.add(this.overunder);
			
			if (trig.getTriggerIfMissing())
				overunder.setSelectedIndex(0);
			else
				overunder.setSelectedIndex(1);
			
			// Has an empty label; index 0 means Defender is accepted, matching setAcceptDefender
			// in getConfiguredAlert.
			this.chooser = new ComboBoxField("", this, new String[] { Language.get("ACCEPT_WDEF"), Language.get("REJECT_WDEF") });
			this.chooser.setWidthPercentage(1);
			if (trig.canAcceptDefender())
				this.chooser.setSelectedIndex(0);
			else
				this.chooser.setSelectedIndex(1);
			this.cuiPanel.add(this.chooser);
		}
		else if (alert instanceof FirewallThreshold)
		{
			FirewallThreshold trig = (FirewallThreshold) alert;

			// Uses the same two option keys as the antivirus branch; index 0 maps to
			// triggerIfMissing=true.
			this.overunder = new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"), this, new String[] { Language.get("AV_NOT_OK"), Language.get("AV_OK") });
			this.overunder.setWidthPercentage(1);
			this.cuiPanel.add(this.overunder);
			
			if (trig.getTriggerIfMissing())
				overunder.setSelectedIndex(0);
			else
				overunder.setSelectedIndex(1);

		}
		else if (alert instanceof DiskHealthThreshold)
		{
			DiskHealthThreshold trig = (DiskHealthThreshold) alert;

			// Index 0 (may fail) corresponds to triggerIfBroken=true.
			this.overunder = new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"), this, new String[] { Language.get("MAY_FAIL"), Language.get("IS_OK") });
			this.overunder.setWidthPercentage(1);
			this.cuiPanel.add(this.overunder);
			
			if (trig.getTriggerIfBroken())
				overunder.setSelectedIndex(0);
			else
				overunder.setSelectedIndex(1);
		}
		else if (alert instanceof FileAccessibleThreshold)
		{
			FileAccessibleThreshold trig = (FileAccessibleThreshold) alert;
			
			this.folder = new TextField(Language.get("FOLDER"), this);
			// The folder button opens this panel's own launchDialog, a file chooser over the
			// available machines.
			this.folder.setCUIPopulateDialog(this, ImageLoader.getImageIcon("images/svg/files-folders/folder.svg,16"));
			this.folder.setWidthPercentage(50);
			this.folder.setRequired(true);
			this.cuiPanel.add(this.folder);
			
			this.match = new TextField(Language.get("ALERT_FILENAME_MATCH"), this);
			this.match.setWidthPercentage(50);
			this.cuiPanel.add(this.match);
			
			this.overunder = new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"), this, new String[] { Language.get("EXISTS"), Language.get("DOESNT_EXIST") });
			this.overunder.setWidthPercentage(1);
			this.cuiPanel.add(this.overunder);
			
			// Stored folder and name pattern are set after the fields are added; the name pattern
			// is optional, and only the folder is required.
			this.folder.setDefaultValue(trig.getSearchFolder());
			this.match.setDefaultValue(trig.getNameMatch());
			this.match.setExampleValue("output*.log");
			
			if (trig.getTriggerIfExists())
				overunder.setSelectedIndex(0);
			else
				overunder.setSelectedIndex(1);
		}
		else if (alert instanceof FileLengthThreshold)
		{
			FileLengthThreshold trig = (FileLengthThreshold) alert;
			
			// For this type folder holds a single file path, not a folder.
			this.folder = new TextField(Language.get("FILE_PATH"), this);
			this.folder.setCUIPopulateDialog(this, ImageLoader.getImageIcon("images/svg/files-folders/folder.svg,16"));
			this.folder.setWidthPercentage(50);
			this.folder.setRequired(true);
			
			this.cuiPanel.add(this.folder);
			
			// Size limit in kilobytes; getConfiguredAlert parses it with Integer.parseInt, so a
			// fractional or blank value makes that method return null.
			this.threshold = new TextField(Language.get("KB_MAX"), this, 1);
			this.threshold.setUnits(Language.get("KBYTES"));
			this.threshold.setWidthPercentage(30);
			this.threshold.setRequired(true);
			this.cuiPanel.add(threshold);
			
			this.overunder = new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"), this, new String[] { Language.get("OVER"), Language.get("UNDER") });
			this.overunder.setWidthPercentage(1);
			this.cuiPanel.add(this.overunder);
			
			this.folder.setExampleValue("output.log");
			this.folder.setDefaultValue(trig.getFilePath());
			
			this.threshold.setDefaultValue(trig.getThresholdKB()+"");
			this.threshold.setExampleValue("100");
			
			if (trig.getTriggerIfOver())
				overunder.setSelectedIndex(0);
			else
				overunder.setSelectedIndex(1);
		}
		else if (alert instanceof FileModifiedThreshold)
		{
			FileModifiedThreshold trig = (FileModifiedThreshold) alert;
			
			this.folder = new TextField(Language.get("FILE_PATH"), this);
			this.folder.setWidthPercentage(50);
			this.folder.setCUIPopulateDialog(this, ImageLoader.getImageIcon("images/svg/files-folders/folder.svg,16"));
			this.folder.setRequired(true);
			this.cuiPanel.add(this.folder);
			
			// Age limit typed in minutes while the alert stores milliseconds.
			this.threshold = new TextField(Language.get("MINS_OLD"), this, 1);
			this.threshold.setWidthPercentage(30);
			this.threshold.setUnits(Language.get("UNIT_MINUTES"));
			this.threshold.setRequired(true);
			this.cuiPanel.add(threshold);
			
			this.overunder = new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_MODIFIED"), this, new String[] { Language.get("OLDER"), Language.get("NEWER") });
			this.overunder.setWidthPercentage(1);
			this.cuiPanel.add(this.overunder);
			
			this.folder.setExampleValue("example.dat");
			this.folder.setDefaultValue(trig.getFilePath());
			
			this.threshold.setExampleValue("60");
			// Stored milliseconds are shown as whole minutes. Integer division truncates, so 90000
			// ms shows as 1 and is saved back as 60000.
			this.threshold.setDefaultValue((trig.getThresholdMS()/60000L)+"");
			
			if (trig.getTriggerIfOlder())
				overunder.setSelectedIndex(0);
			else
				overunder.setSelectedIndex(1);
		}
		else if (alert instanceof ToolboxDatapointThreshold)
		{
			ToolboxDatapointThreshold trig = (ToolboxDatapointThreshold) alert;
			
			// May be null; the name field is only prefilled below when a tool is set.
			this.pickedToolDef = trig.getToolBoxItem();
			
			this.match = new TextField(Language.get("ALERT_TBOX_TOOLNAME"), this);
			// Not editable: the tool name is filled only through the picker dialog, which also
			// updates pickedToolDef.
			this.match.setEditable(false);
			this.match.setWidthPercentage(70);
			this.match.setRequired(true);
			
			// The dialog gets the field to update and the field's picking button to anchor its
			// popup.
			ToolPickerDialog dialog = new ToolPickerDialog();
			this.match.setCUIPopulateDialog(dialog, ImageLoader.getImageIcon("images/svg/general/box.svg,16"));
			dialog.entry = this.match;
			dialog.button = this.match.getPickingButton();
			
			this.cuiPanel.add(this.match);
			
			this.schedule = new ScheduleField(Language.get("SCHEDULE"), this);
			schedule.setWidthPercentage(1);
			
			// Schedule values are copied only when the alert has a positive block count; otherwise
			// the ScheduleField keeps whatever it started with.
			if (trig.getBlockCount() > 0)
			{
				this.schedule.setBlockCount(trig.getBlockCount());
				this.schedule.setBlockUnit(trig.getBlockUnit());
				this.schedule.setStartTime(trig.getStartTime());
				this.schedule.setUseGMT(trig.useGMT());
			}
			
			this.cuiPanel.add(this.schedule);
			
			// Index 0 (non-zero result) corresponds to triggerIfNonZero=true.
			this.overunder = new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"), this, new String[] { Language.get("RET_NONZERO"), Language.get("RET_ZERO") });
			this.overunder.setWidthPercentage(1);
			this.cuiPanel.add(this.overunder);
			
			if (this.pickedToolDef != null)
				this.match.setDefaultValue(pickedToolDef.getName());
			
			if(trig.getTriggerIfNonZero())
				overunder.setSelectedIndex(0);
			else
				overunder.setSelectedIndex(1);
		}
		else if (alert instanceof ServiceRunningThreshold)
		{
			ServiceRunningThreshold trig = (ServiceRunningThreshold) alert;
			
			this.match = new TextField(Language.get("ALERT_SERVICE_NAME"), this);
			this.match.setWidthPercentage(50);
			this.match.setRequired(true);
			this.cuiPanel.add(this.match);
			
			this.overunder = new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"), this, new String[] { Language.get("RUNNING"), Language.get("NOT_RUNNING") });
			this.overunder.setWidthPercentage(1);
			this.cuiPanel.add(this.overunder);
			
			this.match.setExampleValue("ExampleService*");
			
			this.match.setDefaultValue(trig.getServiceName());
			
			if(trig.getTriggerIfRunning())
				overunder.setSelectedIndex(0);
			else
				overunder.setSelectedIndex(1);
		}
		else if (alert instanceof ProcRunningThreshold)
		{
			ProcRunningThreshold trig = (ProcRunningThreshold) alert;
			
			this.match = new TextField(Language.get("ALERT_PROCESS_NAME"), this);
			this.match.setWidthPercentage(50);
			this.match.setRequired(true);
			this.cuiPanel.add(this.match);
			
			this.overunder = new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"), this, new String[] { Language.get("EXISTS"), Language.get("DOESNT_EXIST") });
			this.overunder.setWidthPercentage(1);
			this.cuiPanel.add(this.overunder);
			
			this.match.setExampleValue("example*.exe");
			this.match.setDefaultValue(trig.getProcessName());
			
			if(trig.getTriggerIfRunning())
				overunder.setSelectedIndex(0);
			else
				overunder.setSelectedIndex(1);
		}
		else if (alert instanceof TcpAccessibleThreshold)
		{
			TcpAccessibleThreshold trig = (TcpAccessibleThreshold) alert;

			// Host text; the port goes in threshold, and getConfiguredAlert parses it with
			// Integer.parseInt.
			this.match = new TextField(Language.get("ALERT_TCP_HOST"), this);
			this.match.setWidthPercentage(50);
			this.match.setRequired(true);
			this.cuiPanel.add(this.match);
			
			this.threshold = new TextField(Language.get("ALERT_TCP_PORT"), this, 8);
			this.threshold.setWidthPercentage(20);
			this.threshold.setRequired(true);
			this.cuiPanel.add(this.threshold);
			
			this.overunder = new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"), this, new String[] { Language.get("ACCESSIBLE"), Language.get("INACCESSIBLE") });
			this.overunder.setWidthPercentage(1);
			this.cuiPanel.add(this.overunder);
			
			this.match.setExampleValue("http://google.com");
			this.match.setDefaultValue(trig.getHost());
			
			this.threshold.setExampleValue("80");
			this.threshold.setDefaultValue(trig.getPort()+"");
			
			if (trig.getTriggerIfAccessible())
				this.overunder.setSelectedIndex(0);
			else
				this.overunder.setSelectedIndex(1);
		}
		else if (alert instanceof WebsiteAccessibleThreshold)
		{
			WebsiteAccessibleThreshold trig = (WebsiteAccessibleThreshold) alert;
			
			this.match = new TextField(Language.get("ALERT_WEBSITE"), this);
			this.match.setWidthPercentage(50);
			this.match.setRequired(true);
			this.cuiPanel.add(this.match);
			
			// Here folder holds validation text, not a path; it is saved trimmed and is optional.
			this.folder = new TextField(Language.get("ALERT_WEBSITE_VALIDATE"), this);
			this.folder.setWidthPercentage(100);
			this.cuiPanel.add(this.folder);
			
			this.overunder = new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"), this, new String[] { Language.get("ACCESSIBLE"), Language.get("INACCESSIBLE") });
			this.overunder.setWidthPercentage(1);
			this.cuiPanel.add(this.overunder);
			
			this.match.setExampleValue("http://google.com");
			this.match.setDefaultValue(trig.getSite());
			
			this.folder.setDefaultValue(trig.getValidationText());
			
			if(trig.getTriggerIfAccessible())
				overunder.setSelectedIndex(0);
			else
				overunder.setSelectedIndex(1);
		}
		else if (alert instanceof WebsiteResponseTimeThreshold)
		{
			WebsiteResponseTimeThreshold trig = (WebsiteResponseTimeThreshold) alert;
			
			this.match = new TextField(Language.get("ALERT_WEBSITE"), this);
			this.match.setWidthPercentage(50);
			this.match.setRequired(true);
			this.cuiPanel.add(this.match);
			
			// Response time limit in seconds, possibly fractional.
			this.threshold = new TextField(Language.get("ALERT_RT_SECS"), this, 2);
			this.threshold.setWidthPercentage(30);
			this.threshold.setUnits(Language.get("UNIT_SECONDS"));
			this.threshold.setRequired(true);
			this.cuiPanel.add(this.threshold);
			
			this.overunder = new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"), this, new String[] { Language.get("ACCESSIBLE"), Language.get("INACCESSIBLE") });
			this.overunder.setWidthPercentage(1);
			this.cuiPanel.add(this.overunder);
			
			this.match.setExampleValue("http://google.com");
			this.match.setDefaultValue(trig.getSite());
			
			// Milliseconds are shown as seconds with a fraction: 2500 ms shows as 2.5, and
			// getConfiguredAlert multiplies by 1000 to get 2500 back.
			this.threshold.setDefaultValue((((double)trig.getResponseTimeMS()) / 1000)+"");
			this.threshold.setExampleValue("60");
			
			if (trig.getTriggerIfOver())
				overunder.setSelectedIndex(0);
			else
				overunder.setSelectedIndex(1);
		}
		else if (alert instanceof WindowsRegistryThreshold)
		{
			WindowsRegistryThreshold trig = (WindowsRegistryThreshold) alert;

			// Has no label; its index picks key-only, value-name or value-data matching and
			// controls which text fields are visible.
			this.registryModeBox = new ComboBoxField(null, this, new String[] { Language.get("ALERT_EVENT_REGISTRY_MODE_KEY"), Language.get("ALERT_EVENT_REGISTRY_MODE_VALUE"), Language.get("ALERT_EVENT_REGISTRY_MODE_DATA") });
			this.cuiPanel.add(this.registryModeBox);
			
			this.key = new TextField(Language.get("ALERT_REGISTRY_KEY"), this);
			this.key.setWidthPercentage(100);
			this.cuiPanel.add(this.key);
			
			this.valueName = new TextField(Language.get("ALERT_REGISTRY_VALUE"), this);
			this.valueName.setWidthPercentage(50);
			this.cuiPanel.add(this.valueName);
			
			this.valueData = new TextField(Language.get("ALERT_REGISTRY_DATA"), this);
			this.valueData.setWidthPercentage(50);
			this.cuiPanel.add(this.valueData);
			
			this.overunder = new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"), this, new String[] { Language.get("REGISTRY_MATCH_FOUND"), Language.get("REGISTRY_MATCH_NOT_FOUND") });
			this.overunder.setWidthPercentage(1);
			this.cuiPanel.add(this.overunder);
			
			// Stored modes 0 to 2 select the same index; any other value falls back to key-only.
			switch (trig.getMode())
			{
				case 0:
					registryModeBox.setSelectedIndex(0);
				break;
				case 1:
					registryModeBox.setSelectedIndex(1);
				break;
				case 2:
					registryModeBox.setSelectedIndex(2);
				break;
				default:
					registryModeBox.setSelectedIndex(0);
				break;
			}
			
			key.setDefaultValue(trig.getRegistryKey());
			valueName.setDefaultValue(trig.getValueName());
			valueData.setDefaultValue(trig.getValue());
			
			if(trig.triggerIfMatchFound())
				overunder.setSelectedIndex(0);
			else
				overunder.setSelectedIndex(1);
			
			// Applies visibility for the initial mode; later mode changes reach
			// updateRegistryBoxVisible through ConfigChangeListener.
			updateRegistryBoxVisible();
		}
		else if (alert instanceof WindowsEventLogThreshold)
		{
			WindowsEventLogThreshold trig = (WindowsEventLogThreshold) alert;

			// Editable combo: the three names are presets, and the stored log name is put into its
			// editor below.
			this.logNameBox = new ComboBoxField(Language.get("ALERT_EVENT_LOGNAME"), this, new String[] { "Application", "System", "Security" });
			JComboBox box = (JComboBox) logNameBox.getComponent();
			box.setEditable(true);
			this.cuiPanel.add(this.logNameBox);
			
			String one, two;
			// Each option text falls back to a fixed English phrase when its language key is
			// missing.
			if (Language.exists("ALERT_EVENT_LOG_RECEIVED"))
				one = Language.get("ALERT_EVENT_LOG_RECEIVED");
			else
				one = "found a matching event recently";
			
			if (Language.exists("ALERT_EVENT_LOG_NOT_RECEIVED"))
				two = Language.get("ALERT_EVENT_LOG_NOT_RECEIVED");
			else
				two = "did not find a matching event recently";
			
			// Index 0 (event received) corresponds to triggerIfEventReceived=true.
			this.overunder = new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"), this, new String[] { one, two });
			this.overunder.setWidthPercentage(1);
			this.cuiPanel.add(this.overunder);
			
			if (trig.triggerIfEventReceived())
				overunder.setSelectedIndex(0);
			else
				overunder.setSelectedIndex(1);
			
			this.cuiPanel.add(new LabelField(""));
			this.cuiPanel.add(new LabelField(Language.get("ALERT_EVENT_CONFIG")));
			
			// Index order here must match both event-type switches: Any, Information, Warning,
			// Error, audit success, audit failure.
			this.eventTypeBox = new ComboBoxField(Language.get("ALERT_EVENT_TYPE"), this, 
				new String[] {
					Language.get("TRANSPORT_ANY"),
					Language.get("INFORMATION"),
					Language.get("WARNING"),
					Language.get("ERROR"),
					Language.get("AUDIT_SUCCESS"),
					Language.get("AUDIT_FAILURE")
				});
			this.cuiPanel.add(this.eventTypeBox);
			
			this.eventSource = new TextField(Language.get("ALERT_EVENT_SOURCE"), this);
			this.eventSource.setExampleValue(Language.get("TRANSPORT_ANY"));
			this.eventSource.setWidthPercentage(50);
			this.cuiPanel.add(this.eventSource);
			
			this.eventUser = new TextField(Language.get("ALERT_EVENT_USER"), this);
			this.eventUser.setExampleValue(Language.get("TRANSPORT_ANY"));
			this.eventUser.setWidthPercentage(50);
			this.cuiPanel.add(this.eventUser);
			
			this.eventComputer = new TextField(Language.get("ALERT_EVENT_COMPUTER"), this);
			this.eventComputer.setExampleValue(Language.get("TRANSPORT_ANY"));
			this.eventComputer.setWidthPercentage(50);
			this.cuiPanel.add(this.eventComputer);
			
			this.eventMessage = new TextField(Language.get("ALERT_EVENT_MESSAGE"), this);
			this.eventMessage.setExampleValue(Language.get("TRANSPORT_ANY"));
			this.cuiPanel.add(this.eventMessage);
			
			// The stored log name goes into the editor text, so a name outside the three presets
			// is still shown.
			this.logNameBox.setEditableText(trig.getLogName());
			this.eventMessage.setDefaultValue(trig.getMessage());
			this.eventUser.setDefaultValue(trig.getUser());
			this.eventSource.setDefaultValue(trig.getSource());
			this.eventComputer.setDefaultValue(trig.getComputer());
			
			// stored event type -> combo index ("Any","Information","Warning","Error","Audit Successful","Audit Failure")
			switch (trig.getEventType())
			{
				// This switch and the one in getConfiguredAlert are inverses: stored 1 selects
				// index 3 (Error), and index 3 is saved back as 1. Unknown stored values select
				// Any.
				case 0:
					eventTypeBox.setSelectedIndex(0);
				break;
				case 1:
					eventTypeBox.setSelectedIndex(3);
				break;
				case 2:
					eventTypeBox.setSelectedIndex(2);
				break;
				case 4:
					eventTypeBox.setSelectedIndex(1);
				break;
				case 8:
					eventTypeBox.setSelectedIndex(4);
				break;
				case 16:
					eventTypeBox.setSelectedIndex(5);
				break;
				default:
					eventTypeBox.setSelectedIndex(0);
				break;
			}
		}
		else
		{
			// Unknown alert types get only a message naming their class; getConfiguredAlert
			// returns null for them.
			cuiPanel.add(new LabelField(Language.get("ALERT_CONFIG_TRIGGER_OOPS")+" ("+alert.getClass().getName()+")"));
		}
		
		// The form is placed at the top of the panel.
		this.setLayout(new BorderLayout());
		this.add(BorderLayout.NORTH, cuiPanel.getRootComponent());
		
		// Runs the validity check once for the initial values; the result reaches a listener only
		// if one is already set.
		change.changed(null);
	}

	// Shows the value-name and value-data fields by registry mode: key only hides both, value name
	// shows only the name, value data shows both. Returns at once for non-registry alerts, where
	// registryModeBox is null.
	private void updateRegistryBoxVisible()
	{
		if (this.registryModeBox == null)
			return;
		
		switch (registryModeBox.getSelectedIndex())
		{
			
			case 0:
			//key only
				valueName.setVisible(false);
				valueData.setVisible(false);
			break;
			case 1:
			//value name only
				valueName.setVisible(true);
				valueData.setVisible(false);
			break;
			case 2:
			//value name and data
				valueName.setVisible(true);
				valueData.setVisible(true);
			break;
		}
	}
	
	// Runs the inherited handling first, then updates registry visibility when the mode combo
	// changed, recomputes isValid and passes it to the listener.
	class ConfigChangeListener extends MarkRedChangeListener
	{
		public ConfigChangeListener(CUIHorizontalPanel cui)
		{
			super(cui);
		}
		
		@Override
		public void changed(AbstractField source)
		{
			super.changed(source);
			
			if (source == TriggerConfigPanel.this.registryModeBox)
				updateRegistryBoxVisible();
			
			// Valid only when no field type is reported invalid; an empty collection gives true.
			isValid = (cuiPanel.getInvalidFieldTypes().size() == 0);
			
			if (listener != null)
				listener.isAcceptable(isValid);
		}
	}
	
	// Builds a new alert of the source's runtime class rather than editing the original, copies
	// its ID, then copies each value from the fields built by initUI. Returns null for unknown
	// types or on any exception, for example when a non-numeric threshold makes parseInt throw.
	public Alert getConfiguredAlert()
	{
		Alert newb;
		
		try
		{
			// Class.newInstance needs an accessible no-argument constructor; if it fails, the
			// catch below returns null.
			newb = this.alert.getClass().newInstance();
			newb.importIDfrom(alert);
			
			// Percent-based alerts, including the process and disk subtypes, share the over/under
			// and percent handling before their extras are added.
			if (newb instanceof SimplePercentThreshold)
			{
				((SimplePercentThreshold) newb).setTriggerOnOver(overunder.getSelectedIndex() == 0);
				((SimplePercentThreshold) newb).setTriggerPercent(Integer.parseInt(threshold.getTextFieldValue()));
				
				if (newb instanceof SimpleProcessThreshold)
				{
					((SimpleProcessThreshold) newb).setMatchString(match.getTextFieldValue());
				}
				else if (newb instanceof DiskSpaceThreshold)
				{
					// The previous disk settings are copied first. The disk-size fields are parsed
					// with Double.parseDouble. Any failure here is printed and swallowed, so the
					// alert is still returned with those previous settings.
					DiskSpaceThreshold old = (DiskSpaceThreshold)alert;
					((DiskSpaceThreshold)newb).setMode(old.isPercentageMode() ? DiskSpaceThreshold.MODE_PERCENTAGE : DiskSpaceThreshold.MODE_FREE_SPACE);
					((DiskSpaceThreshold)newb).setFreeSpace(old.getFreeSpaceValue(), old.getFreeSpaceUnits());
					((DiskSpaceThreshold)newb).setMinimumDiskSize(old.getMinimumDiskSize(), old.getMinimumDiskSizeUnits());
					((DiskSpaceThreshold)newb).setExclusions(old.getExclusions());
					((DiskSpaceThreshold)newb).setExclude(old.isExclude());
					try
					{
						DiskSpaceThreshold dst = (DiskSpaceThreshold)newb;
						// A unit index maps back to a multiplier: index 0 (GB) gives 1024^3 =
						// 1073741824, and index 3 (bytes) gives 1024^0 = 1.
						double minDiskSize = Double.parseDouble(comboUnits2.getText());
						long minDiskUnits = (long) Math.pow(1024, (3-comboUnits2.getSelectedIndex()));
						
						double freeSpaceSize = Double.parseDouble(comboUnits.getText());
						long freeSpaceUnits = (long) Math.pow(1024, (3-comboUnits.getSelectedIndex()));
						
						// Chooser index 0 is percentage mode and index 1 is free-space mode, as in
						// initUI.
						if (this.chooser.getSelectedIndex() == 0)
							((DiskSpaceThreshold)newb).setMode((byte) 0);
						else
							((DiskSpaceThreshold)newb).setMode((byte) 1);
							
						dst.setFreeSpace(freeSpaceSize, freeSpaceUnits);
						
						dst.setMinimumDiskSize(minDiskSize, minDiskUnits);
						// The drive names are read from the list in its current order.
						dst.setExclusions(exclusionList.getIncludeExemptionList());
						dst.setExclude(exclusionList.isExclude());
					}
					catch (Throwable t)
					{
						t.printStackTrace();
					}
				}
			}
			else if (newb instanceof DiskHealthThreshold)
			{
				// Only the over/under choice is stored for this type.
				DiskHealthThreshold trig = (DiskHealthThreshold) newb;
				trig.setTriggerIfBroken(overunder.getSelectedIndex() == 0);
			}
			else if (newb instanceof FirewallThreshold)
			{
				FirewallThreshold trig = (FirewallThreshold) newb;
				trig.setTriggerIfMissing(overunder.getSelectedIndex() == 0);
			}
			else if (newb instanceof AntiVirusThreshold)
			{
				// Both combos map index 0 to true: triggerIfMissing and acceptDefender.
				AntiVirusThreshold trig = (AntiVirusThreshold) newb;
				trig.setTriggerIfMissing(overunder.getSelectedIndex() == 0);
				trig.setAcceptDefender(chooser.getSelectedIndex() == 0);
			}
			else if (newb instanceof FileAccessibleThreshold)
			{
				FileAccessibleThreshold trig = (FileAccessibleThreshold) newb;
				// Folder, name pattern and exists flag are set in one call.
				trig.setTriggerOnFileExists(folder.getTextFieldValue(), match.getTextFieldValue(), overunder.getSelectedIndex() == 0);
			}
			else if (newb instanceof FileLengthThreshold)
			{
				FileLengthThreshold trig = (FileLengthThreshold) newb;

				// The KB limit must parse as an int; otherwise the whole method returns null.
				trig.setTriggerOnFileLength(folder.getTextFieldValue(), Integer.parseInt(threshold.getTextFieldValue()), overunder.getSelectedIndex() == 0);
			}
			else if (newb instanceof FileModifiedThreshold)
			{
				FileModifiedThreshold trig = (FileModifiedThreshold) newb;
				
				// Minutes are converted back to milliseconds, so 60 becomes 3600000; the 60000L
				// literal makes the multiplication use long.
				trig.setTriggerOn(folder.getTextFieldValue(), 60000L*Integer.parseInt(threshold.getTextFieldValue()), overunder.getSelectedIndex() == 0);
			}
			else if (newb instanceof ServiceRunningThreshold)
			{
				ServiceRunningThreshold trig = (ServiceRunningThreshold) newb;
				
				// Service name and running flag are saved together; the name is passed as typed.
				trig.setTriggerOnService(match.getTextFieldValue(), overunder.getSelectedIndex() == 0);
			}
			else if (newb instanceof ProcRunningThreshold)
			{
				ProcRunningThreshold trig = (ProcRunningThreshold) newb;
				
				trig.setTriggerOnProcess(match.getTextFieldValue(), overunder.getSelectedIndex() == 0);
			}
			else if (newb instanceof ToolboxDatapointThreshold)
			{
				ToolboxDatapointThreshold trig = (ToolboxDatapointThreshold) newb;
				
				// Uses pickedToolDef as set in initUI or by the picker; the tool-name text field
				// itself is not read.
				trig.setTriggerOnToolResult(pickedToolDef, overunder.getSelectedIndex() == 0);
				
				// Schedule values are always copied from the field, even when the original alert
				// had no block count.
				trig.setBlockCount(schedule.getBlockCount());
				trig.setBlockUnit(schedule.getBlockUnit());
				trig.setStartTime(schedule.getStartTime());
				trig.setUseGMT(schedule.useGMT());
			}
			else if (newb instanceof TcpAccessibleThreshold)
			{
				TcpAccessibleThreshold trig = (TcpAccessibleThreshold) newb;
				
				// The port must parse as an int, or the method returns null.
				trig.setTriggerOn(match.getTextFieldValue(), Integer.parseInt(threshold.getTextFieldValue()), overunder.getSelectedIndex() == 0);
			}
			else if (newb instanceof WebsiteAccessibleThreshold)
			{
				WebsiteAccessibleThreshold trig = (WebsiteAccessibleThreshold) newb;
				
				// The validation text is trimmed; the site is passed as typed.
				trig.setTriggerOn(match.getTextFieldValue(), overunder.getSelectedIndex() == 0, folder.getTextFieldValue().trim());
			}
			else if (newb instanceof WebsiteResponseTimeThreshold)
			{
				WebsiteResponseTimeThreshold trig = (WebsiteResponseTimeThreshold) newb;
				
				// Seconds may be fractional; the product is truncated to whole milliseconds, so
				// 1.2345 becomes 1234.
				trig.setTriggerOn(match.getTextFieldValue(), (long) (Double.parseDouble(threshold.getTextFieldValue())*1000), overunder.getSelectedIndex() == 0);
			}
			else if (newb instanceof WindowsRegistryThreshold)
			{
				WindowsRegistryThreshold trig = (WindowsRegistryThreshold) newb;
				
				// All three registry texts are stored whatever the mode is, including the values
				// in hidden fields.
				trig.setKey(key.getTextFieldValue());
				trig.setValueName(valueName.getTextFieldValue());
				trig.setValueData(valueData.getTextFieldValue());
				
				// The combo has exactly three entries, so one of these cases always applies.
				switch (registryModeBox.getSelectedIndex())
				{
					case 0:
					//key only
						trig.setMode(0);
					break;
					case 1:
					//value name only
						trig.setMode(1);
					break;
					case 2:
					//value name and data
						trig.setMode(2);
					break;
					}
				
				trig.setTriggerIfMatch(overunder.getSelectedIndex() == 0);
			}
			else if (newb instanceof WindowsEventLogThreshold)
			{
				WindowsEventLogThreshold trig = (WindowsEventLogThreshold) newb;
				
				// Reads the editable combo's editor value rather than a selected index.
				trig.setLogName(logNameBox.getEditorValue());
				
				//"Any","Information","Warning","Error","Audit Successful","Audit Failure"
				switch (eventTypeBox.getSelectedIndex())
				{
					// Inverse of the switch in initUI; index 1 (Information) is saved as 4 and
					// index 3 (Error) as 1.
					case 0:
						//"Any"
						trig.setEventType(0);
					break;
					case 1:
						//Information
						trig.setEventType(4);
					break;
					case 2:
						//warning
						trig.setEventType(2);
					break;
					case 3:
						//Error
						trig.setEventType(1);
					break;
					case 4:
						//Audit successful
						trig.setEventType(8);
					break;
					case 5:
						//Audit failure
						trig.setEventType(16);
					break;
					default:
						trig.setEventType(0);
					break;
				}
				
				trig.setEventMessage(eventMessage.getTextFieldValue());
				trig.setEventUser(eventUser.getTextFieldValue());
				trig.setEventSource(eventSource.getTextFieldValue());
				trig.setEventComputer(eventComputer.getTextFieldValue());
				
				trig.setTriggerIfEventReceived(overunder.getSelectedIndex() == 0);
			}
			else
				return null;
			
			// A blank or whitespace-only name marks the alert as using its default name; otherwise
			// the untrimmed text is saved as the name.
			if (this.trigname.getTextFieldValue().trim().length() == 0)
			{
				newb.setUsingDefaultName(true);
				newb.setName(newb.getDefaultName());
			}
			else
			{
				newb.setUsingDefaultName(false);
				newb.setName(trigname.getTextFieldValue());
			}
				
			return newb;
		}
		catch (Exception x)
		{
			x.printStackTrace();
			return null;
		}
	}
	
	
	// Populate dialog for the toolbox name field. launchDialog returns null at once; the chosen
	// tool arrives later through pickedTool, which sets pickedToolDef, writes the name into entry
	// and fires its change listener so validity is rechecked.
	class ToolPickerDialog implements CUIPopulateDialog
	{
		TextField entry;
		JButton button;
		
		public String launchDialog() 
		{
			final PickToolPopup toolPopup = new PickToolPopup(1, new int[] { 0, 1, 2 }) 
			{
				@Override
				protected void pickedTool(ToolBoxItem pickedItem) 
				{
					pickedToolDef = pickedItem;
										
					entry.setDefaultValue(pickedItem.getName());
					entry.fireChangeListener();
				}
			};
			
			// The tool box is fetched on a new thread, then the popup is shown on the Swing thread
			// through invokeLater, anchored to the picking button. If fetching throws, the error
			// is printed and no popup appears.
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						final ToolBox toolBox = client.fetchToolBox();
						SwingUtilities.invokeLater(new Runnable()
						{

							public void run() 
							{
								toolPopup.show(toolBox, button);
							}
						});
					}
					catch (Exception x)
					{
						x.printStackTrace();
					}
					
				}
			}.start();
			
			return null;
		}
		
	}
	
	// File-chooser dialog for the folder and file-path fields. It collects every descendant of the
	// available-machines group whose machine reports itself available and opens MachineFileChooser
	// on them. It returns the chooser's result, or null after printing any exception.
	public String launchDialog() 
	{
		try
		{
			java.util.ArrayList al = new java.util.ArrayList();
			MachineGroup mg = machines.getAvailableMachinesGroup();
		   	Iterator it = machines.getDescendentElements(mg);
			ArrayList<Machine> list = new ArrayList<Machine>();
		   	while(it.hasNext())
			{
				Machine m = (Machine) it.next();
				if(m.isAvailable())
				{
					list.add(m);
				}
			}
		   	Machine[] tmp = new Machine[list.size()];
		   	list.toArray(tmp);
		   	
		   	String result = MachineFileChooser.launchMachineFileChooser(SwingUtil.getRootPaneContainer(this), tmp, client);
		   	return result;
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
		
		return null;
	}
	
	// Delegates to the source alert.
	public boolean canCreateCorollary()
	{
		return alert.canCreateCorollary();
	}
	
	// Label shown in the example-text colour.
	class ExampleLabel extends LabelField
	{
		public ExampleLabel(String text)
		{
			super(text, true);
			this.getBackingJLabel().setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		}
	}
	
	// Wraps each drive name as a row object for the exclusion table, whose single column is named
	// after the content field; toString returns the text.
	class StringWrapper
	{
		String content;
		
		public StringWrapper(String s)
		{
			this.content = s;
		}
		
		@Override
		public String toString()
		{
			return this.content;
		}
	}
	
	// Number-plus-unit field for disk sizes: a TextField in the centre and a unit combo on the
	// right. Its storage and XML methods do nothing, and getConfiguredAlert reads getText and
	// getSelectedIndex directly.
	class TextFieldWithComboUnits extends AbstractField
	{
		private static final String EXCLUSION_TYPE = "tf_with_units";
		private JPanel rootComponent = new JPanel(new BorderLayout());
		private TextField textField;
		private JComboBox box;

		public TextFieldWithComboUnits(String label, ChangeListener changeListener, String text, int index, String[] list) 
		{
			super(EXCLUSION_TYPE, label, changeListener);

			// The inner text field shares the outer change listener, so typing triggers
			// validation; the unit combo gets no listener, so changing only the unit notifies
			// nobody.
			this.textField = new TextField(null, changeListener, 2);
			this.textField.setDefaultValue(text);
			this.textField.setExampleValue("10");
			
			box = new JComboBox(list);
			box.setSelectedIndex(index);
			
			rootComponent.add(this.textField.getComponent(), BorderLayout.CENTER);
			rootComponent.add(box, BorderLayout.EAST);
		}
		
		/**
		 * Raw text of the inner JTextField, parsed later with Double.parseDouble.
		 */
		public String getText()
		{
			return ((JTextField)textField.getComponent()).getText();
		}
		
		/**
		 * Index into the unit list given at construction; for disk sizes, 0 is GB and 3 is bytes.
		 */
		public int getSelectedIndex()
		{
			return box.getSelectedIndex();
		}
		
		@Override
		public ResultPair getReadableFilledOutData(ResourceBundle bundle) {
			return null;
		}
		
		public ResultPair getStorableFilledOutData() {
			return null;
		}

		@Override
		public void setStorableFilledOutData(ResultPair storableFilledOutData) {}

		@Override
		public void clearContents() {}

		@Override
		public JComponent getComponent() {
			return this.rootComponent;
		}

		protected void toXML(StringBuffer buffer, int tabs) 
		{
			
		}

	}
	
	// Editable list of drive names for disk alerts, shown in a headerless one-column table with
	// add, remove and include/exclude toggle buttons. The exclude flag switches the label between
	// the ignore and include drive-name keys.
	class ExclusionList extends AbstractField implements ListSelectionListener, ActionListener
	{
		private static final String EXCLUSION_TYPE = "exclusion_list";
		/**
		 * Defaults to true; the disk branch of initUI overrides it with the alert's setting right
		 * after construction.
		 */
		private boolean exclude = true;
		
		//cui
		private JPanel rootComponent = new JPanel(new BorderLayout());
		
		//list data model
		private SimpleList<StringWrapper> list = new SimpleList<StringWrapper>();
		
		//ui representation
		private SHJTable<StringWrapper> table = new SHJTable<StringWrapper>();
		private TableStructure<StringWrapper> ts;
		private SimpleTableModel<StringWrapper> model;
		
		//buttons
		private JButton add = new JButton(Language.get("ADD"), ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
		private JButton remove = new JButton(Language.get("DELETE_COLUMN"), ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
		private JButton toggle = new JButton(Language.get("INCLUDE_COLUMN"), ImageLoader.getImageIcon("images/svg/general/include.svg,16"));
		
		
		public ExclusionList(ChangeListener changeListener, String[] data) 
		{
			super(EXCLUSION_TYPE, "", changeListener);
			
			// A null array leaves the list empty.
			if (data != null)
			{
				for (String s : data)
					list.add(new StringWrapper(s));
			}
			
			initUI();
			// Brings the toggle text, icon and label in line with the default flag.
			setExclude(this.exclude);
			
			SwingUtil.setHeight(rootComponent, QuaneVikLookAndFeel.scale(100));
		}
		
		public boolean isExclude()
		{
			return this.exclude;
		}
		
		/**
		 * The toggle button always offers the opposite of the current mode: in exclude mode it
		 * reads include, and the reverse.
		 */
		public void setExclude(boolean exclude)
		{
			this.exclude = exclude;
			if (this.exclude)
			{
				this.toggle.setText(Language.get("INCLUDE_COLUMN"));
				this.toggle.setIcon(ImageLoader.getImageIcon("images/svg/general/include.svg,16"));
				setLabelText(Language.get("IGNORE_DRIVE_NAMES"));
			}
			else
			{
				this.toggle.setText(Language.get("EXCLUDE_COLUMN"));
				this.toggle.setIcon(ImageLoader.getImageIcon("images/svg/general/exclude.svg,16"));
				setLabelText(Language.get("INCLUDE_DRIVE_NAMES"));
			}
		}
		
		public void initUI()
		{
			// A single column whose name matches StringWrapper's content field and whose header
			// text is empty; the header row is removed below as well.
			ts = TableStructure.createTableStructure(StringWrapper.class, new String[] {"content"}, new String[] {""}, new int[] {100}, new boolean[] {true});
			model = new SimpleTableModel<StringWrapper>(list, ts);
			table = new SHJTable<StringWrapper>(model);
			
			table.setTableHeader(null);
			table.getSelectionModel().addListSelectionListener(this);
			
			JScrollPane pane = new JScrollPane(table);
			this.rootComponent.add(pane, BorderLayout.CENTER);
			
			GbPanel right = new GbPanel(new ScaledInsets(0,5,5,0));
			
			right.add(add, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			right.add(remove, 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			right.add(toggle, 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			
			right.add(new JPanel(), 0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			
			this.rootComponent.add(right, BorderLayout.EAST);
			
			add.setHorizontalAlignment(SwingConstants.LEFT);
			remove.setHorizontalAlignment(SwingConstants.LEFT);
			toggle.setHorizontalAlignment(SwingConstants.LEFT);
			
			add.addActionListener(this);
			remove.addActionListener(this);
			toggle.addActionListener(this);
			
			// Sets the delete button's initial state; no row is selected yet.
			updateEnabled();
		}
		
		/**
		 * Copies the current texts in list order; an empty list gives an empty array.
		 */
		public String[] getIncludeExemptionList()
		{
			String[] result = new String[list.size()];
			for (int i = 0; i < result.length; i++)
			{
				result[i] = list.get(i).content;
			}
			return result;
		}
		
		/**
		 * Delete is enabled only while at least one row is selected; this runs on each selection
		 * change and once at setup.
		 */
		public void updateEnabled()
		{
			if (table.getSelectedRows().length > 0)
				remove.setEnabled(true);
			
			else
				remove.setEnabled(false);
		}
		
		@Override
		public ResultPair getReadableFilledOutData(ResourceBundle bundle) {
			return null;
		}
		
		public ResultPair getStorableFilledOutData() {
			return null;
		}

		@Override
		public void setStorableFilledOutData(ResultPair storableFilledOutData) {}

		@Override
		public void clearContents() {}

		@Override
		public JComponent getComponent() {
			return this.rootComponent;
		}

		protected void toXML(StringBuffer buffer, int tabs) 
		{
			
		}

		public void valueChanged(ListSelectionEvent e) 
		{
			updateEnabled();
		}

		public void actionPerformed(ActionEvent e) 
		{
			if (e.getSource() == this.add)
			{
				// Appends a placeholder row, then defers selecting and editing with invokeLater so
				// the table has taken in the new row first; the deferred code works on the last
				// row, index size-1.
				list.add(new StringWrapper("Example filter"));
				
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run() {
						
						int last = list.size();
						
						table.getSelectionModel().setSelectionInterval(last-1, last-1);
						table.editCellAt(last-1, 0);
					}
				});
				
			}
			else if (e.getSource() == remove)
			{
				int[] rows = table.getSelectedRows();
				// Rows are sorted and removed from the highest index down, so earlier removals
				// don't shift later ones: for rows {1,3}, row 3 goes first, then row 1. endBatch
				// runs in finally even if a removal throws.
				Arrays.sort(rows);
				
				list.startBatch();
				try
				{
					for (int i = rows.length-1; i >= 0; i--)
					{
						int row = rows[i];
						list.remove(row);
					}
				}
				finally
				{
					list.endBatch();
				}
			}
			else if (e.getSource() == toggle)
			{
				// Flips the mode and updates the button and label; the list contents stay the
				// same.
				setExclude(!exclude);
			}
		}
		
	}
}
