/*
 * Builds an editable form for one alert trigger and turns the filled form back into a new alert of
 * the same class. initUI tests the alert's concrete type with an instanceof chain, adds only the
 * fields that type needs to a CUIHorizontalPanel and seeds them from the alert. getConfiguredAlert
 * walks its own instanceof chain, reads those same fields and writes them into a fresh instance.
 * Every field reports edits to this panel, which passes them to ConfigChangeListener; that
 * listener marks invalid fields, recomputes validity and tells the registered
 * TriggerConfigListener. Nested helpers supply a tool picker that loads the toolbox off the event
 * thread, a number field with a byte-unit box, and an editable list of drive names to ignore.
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
import com.syrorio.shelp.tech.utils.tools.PickToolPopup;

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
 * The panel also serves as the populate dialog for path fields: its launchDialog lets the user
 * choose a file on an available machine, and the folder fields of the file-based triggers use it.
 */
public class TriggerConfigPanel extends JPanel implements AbstractField.ChangeListener, CUIPopulateDialog{
	
	
	/**
	 * The alert the form was built from. getConfiguredAlert takes its class and ID from here, and
	 * for disk-space alerts it also copies the previous disk settings from here.
	 */
	private Alert alert;
	private CUIHorizontalPanel cuiPanel;
	/**
	 * Result of the last validity check: true only when the CUI panel reported no invalid field
	 * types.
	 */
	private boolean isValid=false;
	
	private TextField trigname;
	
	/**
	 * overunder is built for every supported type. Its index 0 is always the first option listed,
	 * and getConfiguredAlert turns index 0 into true for that type's trigger flag.
	 */
	private ComboBoxField overunder;
	/**
	 * threshold, match and folder are shared across trigger types and hold different things per
	 * type. threshold holds a percent, a size in KB, minutes, a port or seconds; match holds a
	 * pattern, service, host, site or tool name; folder holds a folder, file path or validation
	 * text. Only fields built for the current type are non-null.
	 */
	private TextField threshold;
	private ComboBoxField chooser;
	private TextField match;
	private TextField folder;
	
	private ScheduleField schedule;
	
	private ExclusionList exclusionList;
	
	/**
	 * comboUnits holds the free-space amount and comboUnits2 the minimum disk size; both exist
	 * only for disk-space alerts built while Switches.SH_minimum_disk_size is on.
	 */
	private TextFieldWithComboUnits comboUnits;
	private TextFieldWithComboUnits comboUnits2;
	
	/**
	 * Set after construction; until then validity is still computed on each change but reported to
	 * no one.
	 */
	private TriggerConfigListener listener;
	
	/**
	 * Every field built with this panel as its listener ends up calling this object.
	 */
	private ConfigChangeListener change;
	
	private TechClient client;
	private MachineTreeModel machines;
	
	/**
	 * The registry fields exist only for WindowsRegistryThreshold; updateRegistryBoxVisible tests
	 * registryModeBox for null so it can run for any type.
	 */
	private ComboBoxField registryModeBox;
	private TextField key;
	private TextField valueName;
	private TextField valueData;
	
	/**
	 * The event-log fields exist only for WindowsEventLogThreshold.
	 */
	private ComboBoxField logNameBox;
	private ComboBoxField eventTypeBox;
	private TextField eventMessage;
	private TextField eventUser;
	private TextField eventSource;
	private TextField eventComputer;
	
	@Override
	public void changed(AbstractField source){
		// Forwarding the source lets ConfigChangeListener tell when the registry mode box was the
		// field that changed.
		change.changed(source);
	}
	
	public void setTriggerConfigListener(TriggerConfigListener l){
		this.listener=l;
		// A null source runs the full check at once, so the new listener learns the current
		// validity without waiting for an edit.
		changed(null);
	}
	public TriggerConfigPanel(TechClient client, MachineTreeModel machines, Alert a) {
		this.client=client;
		this.machines=machines;
		// client and machines are stored before initUI because the tool picker and the machine
		// file chooser launched from the form use them.
		initUI(a);
	}
	
	void initUI(Alert a){
		// Stored first so that getConfiguredAlert and canCreateCorollary work from the same alert
		// the form shows.
		this.alert=a;
		cuiPanel=new CUIHorizontalPanel(new ScaledInsets(3,3,3,3),true);
		cuiPanel.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(5,5,5,5));
		
		// Created before any field, since the fields' change callbacks reach it through changed.
		change = new ConfigChangeListener(cuiPanel);
		

		// Each label key is checked with Language.exists so that a missing key falls back to a
		// second key.
		if(Language.exists("ALERT_THRESHOLD_TITLE")){
			trigname=new TextField(Language.get("ALERT_THRESHOLD_TITLE"),this);
		}else{
			trigname=new TextField(Language.get("TRIGGER_NAME"),this);
		}
		trigname.setWidthPercentage(100);
		if (Language.exists("ALERT_THRESHOLD_AUTODETECT")){
			trigname.setExampleValue(Language.get("ALERT_THRESHOLD_AUTODETECT"));
		}else{
			trigname.setExampleValue(Language.get("ALERT_DEF_NAME"));
		}
		// When the alert uses its default name the field is left empty and shows the example text
		// instead. If reading the name throws, the localized type name becomes the default.
		try{
			if(!a.isUsingDefaultName()){
				trigname.setDefaultValue(a.getName());
			}
		}catch(Exception x){
			trigname.setDefaultValue(Language.get(a.getTypeNameKey()));
		}
		cuiPanel.add(trigname);
		
		// Empty labels act as spacers between groups of fields.
		cuiPanel.add(new LabelField(""));
		
		
		if( a instanceof SimplePercentThreshold ){
			SimplePercentThreshold src =(SimplePercentThreshold)(a);
			
			// Only disk-space alerts built with this switch on get the mode chooser and the two
			// unit fields. With the switch off, a disk-space alert gets the same percent form as
			// any other SimplePercentThreshold.
			if(a instanceof DiskSpaceThreshold && Switches.SH_minimum_disk_size){
				DiskSpaceThreshold dst = (DiskSpaceThreshold)(a);
				chooser= new ComboBoxField(Language.get("DISK_ALERT_TYPE"),this,new String[]{Language.get("DISK_DISK_USED"),Language.get("DISK_FREE_SPACE")});
				chooser.setWidthPercentage(1);
				// The listener reads threshold, which is assigned only further down, so it relies
				// on no action event arriving before then. Index 0 (disk used) shows the percent
				// field and hides the free-space field; index 1 does the reverse.
				chooser.getComboBox().addActionListener( new ActionListener(){
					public void actionPerformed(ActionEvent e){
						if(chooser.getComboBox().getSelectedIndex()==0){
							comboUnits.setVisible(false);
							threshold.setVisible(true);
						}
						else{
							comboUnits.setVisible(true);
							threshold.setVisible(false);
						}
					}
				});
				cuiPanel.add(chooser);
				
				
				String options[]=new String[]{Language.get("GBYTES"),Language.get("MBYTES"),Language.get("KBYTES"),Language.get("BYTES")};
				
				// The stored unit is a byte multiplier that maps to an option index: 1073741824 or
				// 0 selects GBYTES (0), 1048576 selects MBYTES (1), 1024 selects KBYTES (2), and
				// any other value, 1 included, selects BYTES (3). getConfiguredAlert reverses this
				// as 1024 raised to the power of 3 minus the index.
				long sizeUnits = dst.getFreeSpaceUnits();
				int index;
				if(sizeUnits==0 || sizeUnits==Math.pow(1024,3)){
					index=0;
				}else if(sizeUnits==Math.pow(1024,2)){
					index=1;
				}else if(sizeUnits==Math.pow(1024,1)){
					index=2;
				}else{
					index=3;
				}
				comboUnits = new TextFieldWithComboUnits(Language.get("MINIMUM_DISK_SIZE"),this,dst.getFreeSpaceValue()+"",index,options);
				comboUnits.setWidthPercentage(40);
				cuiPanel.add(comboUnits);
				// Starts hidden; the chooser's listener decides whether this field or threshold is
				// shown.
				comboUnits.setVisible(false);
			}
			
			threshold=new TextField(Language.get(src.getResourceKey()),this,1);
			threshold.setWidthPercentage(20);
			threshold.setUnits(src.getResourceUnit());
			threshold.setRequired(true);
			threshold.setExampleValue("80%");
			// The int cast drops any fraction, so a stored 79.6 would show as 79. Saving parses
			// the text as an integer, so "80%" or "80.5" makes getConfiguredAlert return null.
			threshold.setDefaultValue(""+(int)(src.getTriggerPercent()));
			cuiPanel.add(threshold);

			overunder=new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"),this,new String[]{Language.get("OVER"),Language.get("UNDER")});
			overunder.setWidthPercentage(1);
			if(src.getTriggerOnOver()){
				overunder.setSelectedIndex(0);
			}else{
				overunder.setSelectedIndex(1);
			}
			cuiPanel.add(overunder);
			cuiPanel.add(new LabelField(""));
			
			
			
			// Process thresholds are also percent thresholds; they add a name pattern to the
			// shared fields.
			if( a instanceof SimpleProcessThreshold ){
				match=new TextField(Language.get("ALERT_PROCESS_MATCH"),this);
				match.setWidthPercentage(50);
				match.setExampleValue("database-*.exe");
				match.setDefaultValue(((SimpleProcessThreshold)(a)).getMatchString());
				cuiPanel.add(match);
			}
			else if( a instanceof DiskSpaceThreshold && Switches.SH_minimum_disk_size){
				DiskSpaceThreshold dst = (DiskSpaceThreshold)(a);
				
				
				
				String options[]=new String[]{Language.get("GBYTES"),Language.get("MBYTES"),Language.get("KBYTES"),Language.get("BYTES")};
				
				// Same unit-to-index mapping as above, applied here to the minimum disk size.
				long sizeUnits = dst.getMinimumDiskSizeUnits();
				int index;
				if(sizeUnits==0 || sizeUnits==Math.pow(1024,3)){
					index=0;
				}else if(sizeUnits==Math.pow(1024,2)){
					index=1;
				}else if(sizeUnits==Math.pow(1024,1)){
					index=2;
				}else{
					index=3;
				}
				
				comboUnits2 = new TextFieldWithComboUnits(Language.get("MINIMUM_DISK_SIZE"),this,dst.getMinimumDiskSize()+"",index,options);
				comboUnits2.setWidthPercentage(40);
				cuiPanel.add(comboUnits2);
				
			
			
				// A null exclusion array gives an empty list.
				exclusionList=new ExclusionList(Language.get("IGNORE_DRIVE_NAMES"),this,dst.getExclusions());
				exclusionList.setWidthPercentage(70);
				cuiPanel.add(exclusionList);
				
				// The mode is selected last, after both unit fields, threshold and the exclusion
				// list exist.
				if(dst.isPercentageMode()){
					chooser.setSelectedIndex(0);
				}else{
					chooser.setSelectedIndex(1);
				}
			}
			
			
		}else if(a instanceof AntiVirusThreshold){
			AntiVirusThreshold trig = (AntiVirusThreshold)(a);
			// Index 0 (not OK) stands for getTriggerIfMissing being true, and getConfiguredAlert
			// writes it back the same way.
			overunder=new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"),this,new String[]{Language.get("AV_NOT_OK"),Language.get("AV_OK")});
			overunder.setWidthPercentage(1);
			cuiPanel.add(overunder);
			if(trig.getTriggerIfMissing()){
				overunder.setSelectedIndex(0);
			}else{
				overunder.setSelectedIndex(1);
			}
			
			// The chooser has an empty label. Its index 0 stands for canAcceptDefender being true,
			// and the save path maps it back the same way.
			chooser=new ComboBoxField("",this,new String[]{Language.get("ACCEPT_WDEF"),Language.get("REJECT_WDEF")});
			chooser.setWidthPercentage(1);
			if(trig.canAcceptDefender()){
				chooser.setSelectedIndex(0);
			}else{
				chooser.setSelectedIndex(1);
			}
			cuiPanel.add(chooser);
		}else if(a instanceof FirewallThreshold){
			FirewallThreshold trig = (FirewallThreshold)(a);
			// Same not-OK and OK pair as the antivirus form, but without the second chooser.
			overunder=new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"),this,new String[]{Language.get("AV_NOT_OK"),Language.get("AV_OK")});
			overunder.setWidthPercentage(1);
			cuiPanel.add(overunder);
			if(trig.getTriggerIfMissing()){
				overunder.setSelectedIndex(0);
			}else{
				overunder.setSelectedIndex(1);
			}
			
		}else if(a instanceof DiskHealthThreshold){
			DiskHealthThreshold trig = (DiskHealthThreshold)(a);
			
			// Index 0 (may fail) stands for getTriggerIfBroken being true.
			overunder=new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"),this,new String[]{Language.get("MAY_FAIL"),Language.get("IS_OK")});
			overunder.setWidthPercentage(1);
			cuiPanel.add(overunder);
			if(trig.getTriggerIfBroken()){
				overunder.setSelectedIndex(0);
			}else{
				overunder.setSelectedIndex(1);
			}
			
			
		}
		else if( a instanceof FileAccessibleThreshold ){
			FileAccessibleThreshold trig = (FileAccessibleThreshold)(a);
			folder=new TextField(Language.get("FOLDER"),this);
			// The picker button on this field runs this panel's launchDialog, which lists the
			// available machines' files.
			folder.setCUIPopulateDialog(this,ImageLoader.getImageIcon("images/svg/files-folders/folder.svg,16"));
			folder.setWidthPercentage(50);
			folder.setRequired(true);
			cuiPanel.add(folder);
			// The filename pattern is optional; only the folder is required.
			match=new TextField(Language.get("ALERT_FILENAME_MATCH"),this);
			match.setWidthPercentage(50);
			cuiPanel.add(match);
			
			overunder=new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"),this,new String[]{Language.get("EXISTS"),Language.get("DOESNT_EXIST")});
			overunder.setWidthPercentage(1);
			cuiPanel.add(overunder);
			
			folder.setDefaultValue(trig.getSearchFolder());
			match.setDefaultValue(trig.getNameMatch());
			match.setExampleValue("output*.log");
			if(trig.getTriggerIfExists()){
				overunder.setSelectedIndex(0);
			}else{
				overunder.setSelectedIndex(1);
			}			
		}
		else if( a instanceof FileLengthThreshold ){
			FileLengthThreshold trig = (FileLengthThreshold)(a);
			folder=new TextField(Language.get("FILE_PATH"),this);
			folder.setCUIPopulateDialog(this,ImageLoader.getImageIcon("images/svg/files-folders/folder.svg,16"));
			folder.setWidthPercentage(50);
			folder.setRequired(true);
			cuiPanel.add(folder);
			
			// The size is entered in whole kilobytes and saved with Integer.parseInt.
			threshold=new TextField(Language.get("KB_MAX"),this,1);
			threshold.setUnits(Language.get("KBYTES"));
			threshold.setWidthPercentage(30);
			threshold.setRequired(true);
			cuiPanel.add(threshold);
			
			overunder=new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"),this,new String[]{Language.get("OVER"),Language.get("UNDER")});
			overunder.setWidthPercentage(1);
			cuiPanel.add(overunder);

			folder.setExampleValue("output.log");
			folder.setDefaultValue(trig.getFilePath());
			threshold.setDefaultValue(trig.getThresholdKB()+"");
			threshold.setExampleValue("100");
			if(trig.getTriggerIfOver()){
				overunder.setSelectedIndex(0);
			}else{
				overunder.setSelectedIndex(1);
			}			
		}
		else if( a instanceof FileModifiedThreshold ){
			FileModifiedThreshold trig = (FileModifiedThreshold)(a);
			folder=new TextField(Language.get("FILE_PATH"),this);
			folder.setWidthPercentage(50);
			folder.setCUIPopulateDialog(this,ImageLoader.getImageIcon("images/svg/files-folders/folder.svg,16"));
			folder.setRequired(true);
			cuiPanel.add(folder);
			
			threshold=new TextField(Language.get("MINS_OLD"),this,1);
			threshold.setWidthPercentage(30);
			threshold.setUnits(Language.get("UNIT_MINUTES"));
			threshold.setRequired(true);
			cuiPanel.add(threshold);
			
			overunder=new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_MODIFIED"),this,new String[]{Language.get("OLDER"),Language.get("NEWER")});
			overunder.setWidthPercentage(1);
			cuiPanel.add(overunder);

			folder.setExampleValue("backupexample.dat");
			folder.setDefaultValue(trig.getFilePath());
			// Stored milliseconds are divided by 60000 for display, so 5400000 shows as 90
			// minutes. The save path multiplies by 60000 again.
			threshold.setExampleValue(trig.getThresholdMS()/(60*1000)+"");
			threshold.setDefaultValue(""+trig.getThresholdMS()/(60*1000));
			if(trig.getTriggerIfOlder()){
				overunder.setSelectedIndex(0);
			}else{
				overunder.setSelectedIndex(1);
			}			
		}
		else if( a instanceof ToolboxDatapointThreshold ){
			ToolboxDatapointThreshold trig = (ToolboxDatapointThreshold)(a);
			// pickedToolDef starts as the alert's own tool and may be null; the name field is
			// filled only when it is not null.
			pickedToolDef=trig.getToolBoxItem();
			match=new TextField(Language.get("ALERT_TBOX_TOOLNAME"),this);
			// The field is read-only, so the name changes only through the picker, which also
			// replaces pickedToolDef; text and tool stay in step.
			match.setEditable(false);
			match.setWidthPercentage(70);
			match.setRequired(true);
			ToolPickerDialog dialog = new ToolPickerDialog();		
			match.setCUIPopulateDialog(dialog,ImageLoader.getImageIcon("images/svg/general/box.svg,16"));
			// The dialog needs its entry and button before it is launched; both are set right
			// after the field gets its picker.
			dialog.entry=match;
			dialog.button=match.getPickingButton();
			cuiPanel.add(match);
			
			schedule = new ScheduleField(Language.get("SCHEDULE"),this);
			schedule.setWidthPercentage(1);
			// A block count of 0 or less leaves the schedule field at its own defaults.
			if(trig.getBlockCount()>0){
				schedule.setBlockCount(trig.getBlockCount());
				schedule.setBlockUnit			(trig.getBlockUnit());
				schedule.setStartTime	(trig.getStartTime());
				schedule.setUseGMT		(trig.useGMT());
			}
			cuiPanel.add(schedule);
			
			overunder=new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"),this,new String[]{Language.get("RET_NONZERO"),Language.get("RET_ZERO")});
			overunder.setWidthPercentage(1);
			cuiPanel.add(overunder);

			if(pickedToolDef!=null){
				match.setDefaultValue(pickedToolDef.getName());
			}
			if(trig.getTriggerIfNonZero()){
				overunder.setSelectedIndex(0);
			}else{
				overunder.setSelectedIndex(1);
			}			
		}
		else if( a instanceof ServiceRunningThreshold ){
			ServiceRunningThreshold trig = (ServiceRunningThreshold)(a);
			match=new TextField(Language.get("ALERT_SERVICE_NAME"),this);
			match.setWidthPercentage(50);
			match.setRequired(true);
			cuiPanel.add(match);
			
			overunder=new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"),this,new String[]{Language.get("RUNNING"),Language.get("NOT_RUNNING")});
			overunder.setWidthPercentage(1);
			cuiPanel.add(overunder);
			
			match.setExampleValue("QuaneVik*");
			match.setDefaultValue(trig.getServiceName());
			if(trig.getTriggerIfRunning()){
				overunder.setSelectedIndex(0);
			}else{
				overunder.setSelectedIndex(1);
			}			
		}
		else if( a instanceof ProcRunningThreshold ){
			ProcRunningThreshold trig = (ProcRunningThreshold)(a);
			match=new TextField(Language.get("ALERT_PROCESS_NAME"),this);
			match.setWidthPercentage(50);
			match.setRequired(true);
			cuiPanel.add(match);
			
			overunder=new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"),this,new String[]{Language.get("EXISTS"),Language.get("DOESNT_EXIST")});
			overunder.setWidthPercentage(1);
			cuiPanel.add(overunder);
			
			match.setExampleValue("virus*.exe");
			match.setDefaultValue(trig.getProcessName());
			if(trig.getTriggerIfRunning()){
				overunder.setSelectedIndex(0);
			}else{
				overunder.setSelectedIndex(1);
			}			
		}
		else if( a instanceof TcpAccessibleThreshold ){
			TcpAccessibleThreshold trig = (TcpAccessibleThreshold)(a);
			match=new TextField(Language.get("ALERT_TCP_HOST"),this);
			match.setWidthPercentage(50);
			match.setRequired(true);
			cuiPanel.add(match);
			
			// The port is parsed with Integer.parseInt when saving, so non-numeric text makes
			// getConfiguredAlert return null.
			threshold=new TextField(Language.get("ALERT_TCP_PORT"),this,8);
			threshold.setWidthPercentage(20);
			threshold.setRequired(true);
			cuiPanel.add(threshold);
			
			overunder=new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"),this,new String[]{Language.get("ACCESSIBLE"),Language.get("INACCESSIBLE")});
			overunder.setWidthPercentage(1);
			cuiPanel.add(overunder);
			
			// Host and port from the alert are set only as example values, not as default values.
			match.setExampleValue(trig.getHost());
			threshold.setExampleValue(""+trig.getPort());
			if(trig.getTriggerIfAccessible()){
				overunder.setSelectedIndex(0);
			}else{
				overunder.setSelectedIndex(1);
			}			
		}
		else if( a instanceof WebsiteAccessibleThreshold ){
			WebsiteAccessibleThreshold trig = (WebsiteAccessibleThreshold)(a);
			match=new TextField(Language.get("ALERT_WEBSITE"),this);
			match.setWidthPercentage(50);
			match.setRequired(true);
			cuiPanel.add(match);
			
			// Optional validation text; the save path trims it before storing.
			folder=new TextField(Language.get("ALERT_WEBSITE_VALIDATE"),this);
			folder.setWidthPercentage(100);
			cuiPanel.add(folder);
			
			overunder=new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"),this,new String[]{Language.get("ACCESSIBLE"),Language.get("INACCESSIBLE")});
			overunder.setWidthPercentage(1);
			cuiPanel.add(overunder);
			
			// The site and validation text from the alert are set only as example values.
			match.setExampleValue(trig.getSite());
			folder.setExampleValue(trig.getValidationText());
			if(trig.getTriggerIfAccessible()){
				overunder.setSelectedIndex(0);
			}else{
				overunder.setSelectedIndex(1);
			}			
		}
		else if( a instanceof WebsiteResponseTimeThreshold ){
			WebsiteResponseTimeThreshold trig = (WebsiteResponseTimeThreshold)(a);
			match=new TextField(Language.get("ALERT_WEBSITE"),this);
			match.setWidthPercentage(50);
			match.setRequired(true);
			cuiPanel.add(match);
			
			threshold=new TextField(Language.get("ALERT_RT_SECS"),this,2);
			threshold.setWidthPercentage(30);
			threshold.setUnits(Language.get("UNIT_SECONDS"));
			threshold.setRequired(true);
			cuiPanel.add(threshold);
			
			overunder=new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"),this,new String[]{Language.get("ACCESSIBLE"),Language.get("INACCESSIBLE")});
			overunder.setWidthPercentage(1);
			cuiPanel.add(overunder);
			
			match.setExampleValue(trig.getSite());
			// Milliseconds are shown as fractional seconds, so 1500 shows as "1.5".
			threshold.setExampleValue(""+trig.getResponseTimeMS()/1000d);
			if(trig.getTriggerIfOver()){
				overunder.setSelectedIndex(0);
			}else{
				overunder.setSelectedIndex(1);
			}			
		}
		else if( a instanceof WindowsRegistryThreshold ){
			WindowsRegistryThreshold trig = (WindowsRegistryThreshold)(a);
			
			// The mode box has no label. Its index order (key, value, data) is shared with
			// updateRegistryBoxVisible and with the save switch in getConfiguredAlert.
			registryModeBox=new ComboBoxField(null,this,new String[]{Language.get("ALERT_EVENT_REGISTRY_MODE_KEY"),Language.get("ALERT_EVENT_REGISTRY_MODE_VALUE"),Language.get("ALERT_EVENT_REGISTRY_MODE_DATA")});
			cuiPanel.add(registryModeBox);

			key=new TextField(Language.get("ALERT_REGISTRY_KEY"),this);
			key.setWidthPercentage(100);
			cuiPanel.add(key);
			
			valueName=new TextField(Language.get("ALERT_REGISTRY_VALUE"),this);
			valueName.setWidthPercentage(50);
			cuiPanel.add(valueName);
			
			valueData=new TextField(Language.get("ALERT_REGISTRY_DATA"),this);
			valueData.setWidthPercentage(50);
			cuiPanel.add(valueData);
			
			overunder=new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"),this,new String[]{Language.get("REGISTRY_MATCH_FOUND"),Language.get("REGISTRY_MATCH_NOT_FOUND")});
			overunder.setWidthPercentage(1);
			cuiPanel.add(overunder);
			
			// mode 0 = keys, 1 = values, 2 = data
			switch(trig.getMode()){
			case WindowsRegistryThreshold.MODE_KEY_EXISTS:
				registryModeBox.setSelectedIndex(0);
				break;
			case WindowsRegistryThreshold.MODE_VALUE_EXISTS:
				registryModeBox.setSelectedIndex(1);
				break;
			case WindowsRegistryThreshold.MODE_VALUE_EQUALS:
				registryModeBox.setSelectedIndex(2);
				break;
			default:
				registryModeBox.setSelectedIndex(0);
				break;
			}
			
			
			key.setDefaultValue(trig.getRegistryKey());
			valueName.setDefaultValue(trig.getValueName());
			valueData.setDefaultValue(trig.getValue());
			
			
			if(trig.triggerIfMatchFound()){
				overunder.setSelectedIndex(0);
			}else{
				overunder.setSelectedIndex(1);
			}	
			// Called after the mode is selected so the value fields start hidden or shown to match
			// it.
			updateRegistryBoxVisible();
		}
		else if( a instanceof WindowsEventLogThreshold ){
			WindowsEventLogThreshold trig = (WindowsEventLogThreshold)(a);
			
			// The box is editable, so a log name other than the three listed can be typed;
			// setEditableText below puts the stored name into the editor.
			logNameBox=new ComboBoxField(Language.get("ALERT_EVENT_LOGNAME"),this,new String[]{"Application","System","Security"});
			JComboBox jbox = (JComboBox) logNameBox.getComponent();
			jbox.setEditable(true);
			cuiPanel.add(logNameBox);
			
			String one;
			// English text is the fallback when the key is missing.
			if(Language.exists("ALERT_EVENT_LOG_RECEIVED")){
				one=Language.get("ALERT_EVENT_LOG_RECEIVED");
			}else{
				one="found a matching event recently";
			}
			String two;
			if(Language.exists("ALERT_EVENT_LOG_NOT_RECEIVED")){
				two=Language.get("ALERT_EVENT_LOG_NOT_RECEIVED");
			}else{
				two="did not find a matching event recently";
			}
			overunder=new ComboBoxField(Language.get("ALERT_CONFIG_TRIGGER_IF_OVER"),this,new String[]{one,two});
			overunder.setWidthPercentage(1);
			cuiPanel.add(overunder);
			
			if(trig.triggerIfEventReceived()){
				overunder.setSelectedIndex(0);
			}else{
				overunder.setSelectedIndex(1);
			}
			cuiPanel.add(new LabelField(""));
			
			cuiPanel.add(new LabelField(Language.get("ALERT_EVENT_CONFIG")));
			// The option order is any, information, warning, error, audit success, audit failure,
			// and the switch below maps flag values onto it. Flag 4 goes to index 1 and flag 1 to
			// index 3; any other value, such as a combination like 3, shows as any.
			eventTypeBox=new ComboBoxField(Language.get("ALERT_EVENT_TYPE"),this,new String[]{Language.get("TRANSPORT_ANY"),Language.get("INFORMATION"),Language.get("WARNING"),Language.get("ERROR"),Language.get("AUDIT_SUCCESS"),Language.get("AUDIT_FAILURE")});
			
			cuiPanel.add(eventTypeBox);
			
			
			eventSource=new TextField(Language.get("ALERT_EVENT_SOURCE"),this);
			eventSource.setExampleValue(Language.get("TRANSPORT_ANY"));
			eventSource.setWidthPercentage(50);
			cuiPanel.add(eventSource);
			
			
			eventUser=new TextField(Language.get("ALERT_EVENT_USER"),this);
			eventUser.setExampleValue(Language.get("TRANSPORT_ANY"));
			eventUser.setWidthPercentage(50);
			cuiPanel.add(eventUser);

			eventComputer=new TextField(Language.get("ALERT_EVENT_COMPUTER"),this);
			eventComputer.setExampleValue(Language.get("TRANSPORT_ANY"));
			eventComputer.setWidthPercentage(50);
			cuiPanel.add(eventComputer);
			

			eventMessage=new TextField(Language.get("ALERT_EVENT_MESSAGE"),this);
			eventMessage.setExampleValue(Language.get("TRANSPORT_ANY"));
			cuiPanel.add(eventMessage);
			
			logNameBox.setEditableText(trig.getLogName());
			eventMessage.setDefaultValue(trig.getMessage());
			eventUser.setDefaultValue(trig.getUser());
			eventSource.setDefaultValue(trig.getSource());
			eventComputer.setDefaultValue(trig.getComputer());
			// event type flags: 1 = error, 2 = warning, 4 = information, 8 = audit success, 16 = audit failure
			switch(trig.getEventType()){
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
		
		else{
			// Unsupported types get only a message label naming the class; getConfiguredAlert
			// returns null for them.
			cuiPanel.add(new LabelField(Language.get("ALERT_CONFIG_TRIGGER_OOPS")+" ("+a.getClass().getName()+")"));
			
		}

		setLayout(new BorderLayout());
		// Only the North slot is used, so the form keeps its preferred height at the top of the
		// panel.
		add("North",cuiPanel.getRootComponent());
	
		// One check with a null source marks the initial invalid fields and sets isValid. The
		// listener is still null at this point, so nothing is reported yet.
		change.changed(null);
	}
	
	/**
	 * Shows only the value fields the selected mode uses. Mode 0 hides both fields, mode 1 shows
	 * the value name only, and mode 2 shows name and data; any other index leaves visibility as it
	 * was.
	 */
	private void updateRegistryBoxVisible() {
		if(registryModeBox==null){
			return;
		}
		switch(registryModeBox.getSelectedIndex()){
		case 0:
			valueName.setVisible(false);
			valueData.setVisible(false);
			break;
		case 1:
			valueName.setVisible(true);
			valueData.setVisible(false);
			break;
		case 2:
			valueName.setVisible(true);
			valueData.setVisible(true);
			break;
		}
	}

	/**
	 * Extends the red-marking listener, so each change both marks invalid fields and updates this
	 * panel's validity.
	 */
	class ConfigChangeListener extends MarkRedChangeListener{
		public ConfigChangeListener(CUIHorizontalPanel cui) {
			super(cui);
		}
		public void changed(AbstractField source){
			super.changed(source);
			// Only the registry mode box changes which fields are shown.
			if(source==registryModeBox){
				updateRegistryBoxVisible();
			}
			
			
			// For example, a required field left empty keeps the invalid set non-empty, so isValid
			// is false and the listener receives false.
			isValid=cuiPanel.getInvalidFieldTypes().size()==0;
			if(listener!=null){
				listener.isAcceptable(isValid);
			}
		}
	}
	/**
	 * Builds a new alert of the same class by reflection, so every alert class used here needs an
	 * accessible no-argument constructor. Type fields are written first and the name last. It
	 * returns null for an unsupported type or on any exception, such as unparsable numeric text.
	 */
	public Alert getConfiguredAlert(){
		try{
			Alert newb = alert.getClass().newInstance();
			newb.importIDfrom(alert);
			// SimplePercentThreshold is tested first, and its subclasses are handled inside this
			// branch after the shared percent settings.
			if( newb instanceof SimplePercentThreshold ){
				((SimplePercentThreshold)(newb)).setTriggerOnOver(overunder.getSelectedIndex()==0);
				((SimplePercentThreshold)(newb)).setTriggerPercent(Integer.parseInt(threshold.getTextFieldValue()));
				
				// With the disk switch off, the disk-space form has no unit fields, so the block
				// below fails and the previous disk settings remain.
				if ( newb instanceof SimpleProcessThreshold ){
					((SimpleProcessThreshold)(newb)).setMatchString(match.getTextFieldValue());
				}else if(newb instanceof DiskSpaceThreshold){
					// These disk fields exist only when the form was built with
					// Switches.SH_minimum_disk_size on. The previous disk settings are copied
					// first. Any failure in this block, including a number that does not parse or
					// a field that is null, is printed and swallowed, and the alert keeps those
					// previous settings. Both numbers are parsed before any setter runs, so a parse
					// failure applies none of the disk settings from the form.
					DiskSpaceThreshold old=(DiskSpaceThreshold)alert;
					((DiskSpaceThreshold)(newb)).setMode(old.isPercentageMode()?DiskSpaceThreshold.MODE_PERCENTAGE:DiskSpaceThreshold.MODE_FREE_SPACE);
					((DiskSpaceThreshold)(newb)).setFreeSpace(old.getFreeSpaceValue(),old.getFreeSpaceUnits());
					((DiskSpaceThreshold)(newb)).setMinimumDiskSize(old.getMinimumDiskSize(),old.getMinimumDiskSizeUnits());
					((DiskSpaceThreshold)(newb)).setExclusions(old.getExclusions());
					try{
					
						// The text is read straight from the inner field and the unit is 1024
						// raised to the power of 3 minus the index. For example, "500" with MBYTES
						// (index 1) stores 500 and 1048576.
						double minDiskSize = Double.parseDouble(comboUnits2.getText());
						long minDiskUnits = (long) Math.pow(1024,3-comboUnits2.getSelectedIndex());
						
					
						double freeSpaceSize = Double.parseDouble(comboUnits.getText());
						long freeSpaceUnits = (long) Math.pow(1024,3-comboUnits.getSelectedIndex());
						
						// mode 0 = percentage used, 1 = free space
						if(chooser.getSelectedIndex()==0){
							((DiskSpaceThreshold)(newb)).setMode(DiskSpaceThreshold.MODE_PERCENTAGE);
						}else{
							((DiskSpaceThreshold)(newb)).setMode(DiskSpaceThreshold.MODE_FREE_SPACE);
						}
						
						((DiskSpaceThreshold)(newb)).setFreeSpace(freeSpaceSize, freeSpaceUnits);

						((DiskSpaceThreshold)(newb)).setMinimumDiskSize(minDiskSize, minDiskUnits);
						((DiskSpaceThreshold)(newb)).setExclusions(exclusionList.getExemptionList());
						
					}catch(Throwable t){
						// Printed only; the method still returns the alert with the settings
						// copied from the old one.
						t.printStackTrace();
					}
				}
			}else if( newb instanceof DiskHealthThreshold ){
				DiskHealthThreshold trig = (DiskHealthThreshold)(newb);
				trig.setTriggerIfBroken(overunder.getSelectedIndex()==0);
			}else if( newb instanceof FirewallThreshold ){
				FirewallThreshold trig = (FirewallThreshold)(newb);
				trig.setTriggerIfMissing(overunder.getSelectedIndex()==0);
			}else if( newb instanceof AntiVirusThreshold ){
				AntiVirusThreshold trig = (AntiVirusThreshold)(newb);
				trig.setTriggerIfMissing(overunder.getSelectedIndex()==0);
				
				trig.setAcceptDefender(chooser.getSelectedIndex()==0);
			}else if( newb instanceof FileAccessibleThreshold ){
				FileAccessibleThreshold trig = (FileAccessibleThreshold)(newb);
				// The folder, the optional pattern and the exists flag are set in one call.
				trig.setTriggerOnFileExists(folder.getTextFieldValue(),match.getTextFieldValue(),overunder.getSelectedIndex()==0);
			}else if( newb instanceof FileLengthThreshold ){
				FileLengthThreshold trig = (FileLengthThreshold)(newb);
				// Kilobytes must parse as an int; for example "100" is saved as 100.
				trig.setTriggerOnFileLength(folder.getTextFieldValue(),Integer.parseInt(threshold.getTextFieldValue()),overunder.getSelectedIndex()==0);
			}else if( newb instanceof FileModifiedThreshold ){
				FileModifiedThreshold trig = (FileModifiedThreshold)(newb);
				// The minutes are multiplied by 60000 in long arithmetic, so 90 minutes becomes
				// 5400000 ms.
				trig.setTriggerOn(folder.getTextFieldValue(),Integer.parseInt(threshold.getTextFieldValue())*60000L,overunder.getSelectedIndex()==0);
			}else if( newb instanceof ServiceRunningThreshold ){
				ServiceRunningThreshold trig = (ServiceRunningThreshold)(newb);
				trig.setTriggerOnService(match.getTextFieldValue(),overunder.getSelectedIndex()==0);
			}else if( newb instanceof ProcRunningThreshold ){
				ProcRunningThreshold trig = (ProcRunningThreshold)(newb);
				trig.setTriggerOnProcess(match.getTextFieldValue(),overunder.getSelectedIndex()==0);
			}else if( newb instanceof ToolboxDatapointThreshold ){
				ToolboxDatapointThreshold trig = (ToolboxDatapointThreshold)(newb);
				
				
				// pickedToolDef can be null only if neither the alert nor the picker supplied a
				// tool; the tool-name field is required, so validity stays false in that case.
				trig.setTriggerOnToolResult(pickedToolDef,overunder.getSelectedIndex()==0);
				
				trig.setBlockCount(schedule.getBlockCount());
				trig.setBlockUnit(schedule.getBlockUnit());
				trig.setStartTime(schedule.getStartTime());
				trig.setUseGMT(schedule.useGMT());
			}else if( newb instanceof TcpAccessibleThreshold ){
				TcpAccessibleThreshold trig = (TcpAccessibleThreshold)(newb);
				trig.setTriggerOn(match.getTextFieldValue(),Integer.parseInt(threshold.getTextFieldValue()),overunder.getSelectedIndex()==0);
			}else if( newb instanceof WebsiteAccessibleThreshold ){
				WebsiteAccessibleThreshold trig = (WebsiteAccessibleThreshold)(newb);
				trig.setTriggerOn(match.getTextFieldValue(),overunder.getSelectedIndex()==0,folder.getTextFieldValue().trim());
			}else if( newb instanceof WebsiteResponseTimeThreshold ){
				WebsiteResponseTimeThreshold trig = (WebsiteResponseTimeThreshold)(newb);
				// Seconds are multiplied by 1000 and the cast truncates, so "2.5" becomes 2500 ms
				// and "0.0004" becomes 0.
				trig.setTriggerOn(match.getTextFieldValue(),(long) (1000*Double.parseDouble(threshold.getTextFieldValue())),overunder.getSelectedIndex()==0);
			}else if( newb instanceof WindowsRegistryThreshold ){
				WindowsRegistryThreshold trig = (WindowsRegistryThreshold)(newb);
				
				trig.setKey(key.getTextFieldValue());
				trig.setValueName(valueName.getTextFieldValue());
				trig.setValueData(valueData.getTextFieldValue());
				
				// The mode follows the index order of registryModeBox; any other index leaves the
				// new instance's own mode.
				switch(registryModeBox.getSelectedIndex()){
				case 0:
					trig.setMode(WindowsRegistryThreshold.MODE_KEY_EXISTS);
					break;
				case 1:
					trig.setMode(WindowsRegistryThreshold.MODE_VALUE_EXISTS);
					break;
				case 2:
					trig.setMode(WindowsRegistryThreshold.MODE_VALUE_EQUALS);
					break;
				}
				
				trig.setTriggerIfMatch(( overunder.getSelectedIndex()==0));
				
			}
			else if( newb instanceof WindowsEventLogThreshold ){
				WindowsEventLogThreshold trig = (WindowsEventLogThreshold)(newb);
				
				// Reads the editor text, so a typed log name is saved even when it is not one of
				// the listed options.
				trig.setLogName((logNameBox.getEditorValue()));
				
				// Reverses the mapping in initUI: index 1 becomes flag 4, index 3 becomes flag 1,
				// and index 0 or any unknown index becomes 0.
				switch(eventTypeBox.getSelectedIndex()){
				case 0:
					trig.setEventType(0);
					break;
				case 1:
					trig.setEventType(4);
					break;
					
				case 2:
					trig.setEventType(2);
					break;
					
				case 3:
					trig.setEventType(1);
					break;
					
				case 4:
					trig.setEventType(8);
					break;
					
				case 5:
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
				
				trig.setTriggerIfEventReceived( overunder.getSelectedIndex()==0 );
				
			}else{
				return null;
			}
			
			// A blank or whitespace-only name switches the alert to its default name. Any other
			// text is stored untrimmed.
			if(trigname.getTextFieldValue().trim().length()==0){
				newb.setUsingDefaultName(true);
				newb.setName(newb.getDefaultName());
			}
			else{
				newb.setUsingDefaultName(false);
				newb.setName(trigname.getTextFieldValue());
				
			}
			return newb;
		}catch(Exception x){
			x.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Written by initUI and by the picker callback, which runs on the event thread.
	 * getConfiguredAlert reads it.
	 */
	ToolBoxItem pickedToolDef;
	class ToolPickerDialog implements CUIPopulateDialog{
		TextField entry;
		JButton button;
		/**
		 * Returns null at once because the value arrives later through pickedTool. That callback
		 * sets the field text and fires its change listener so that validity is rechecked.
		 */
		public String launchDialog(){
			final PickToolPopup toolPopup=	new PickToolPopup(1,new int[]{0,1,2}){
				protected void pickedTool(ToolBoxItem pickedItem) {
					pickedToolDef=pickedItem;
					entry.setDefaultValue(pickedItem.getName());
					entry.fireChangeListener();
					
				}
			};
			
			
			// The toolbox is fetched on a new thread so the client call does not block the event
			// thread, and the popup is shown back on the event thread. If the fetch fails, the
			// error is only printed and no popup appears.
			new Thread(){
				public void run(){
					try{
						final ToolBox box = client.fetchToolBox();
						SwingUtilities.invokeLater(new Runnable(){
							public void run(){
								toolPopup.show(box,button);
							}
						});
					}catch(Exception x){
						x.printStackTrace();
					}
				}
			}.start();
			return null;
		}
	}
	
	/**
	 * Collects every available machine under the available-machines group and opens a file chooser
	 * on them. It returns the chosen path, or null on any exception.
	 */
	public String launchDialog() {
		try{
			MachineGroup mg=machines.getAvailableMachinesGroup();
			Iterator<Machine> it = machines.getDescendentElements(mg);
			ArrayList<Machine> list = new ArrayList<Machine>();
			while( it.hasNext()){
				Machine machine = it.next();
				if(machine.isAvailable()){
					list.add(machine);
				}
			}
			Machine[] tmp = new Machine[list.size()];
			list.toArray(tmp);
			String result = MachineFileChooser.launchMachineFileChooser(SwingUtil.getRootPaneContainer(this),tmp,client);
			
			return result;
		}catch(Exception x){
			x.printStackTrace();
		}
		return null;
	}


	/**
	 * Delegates to the alert the form was built from.
	 */
	public boolean canCreateCorollary() {
		return alert.canCreateCorollary();
	}
	
	/**
	 * A label drawn in the example-text color.
	 */
	class ExampleLabel extends LabelField{
		public ExampleLabel(String text){
			super(text,true);
			getBackingJLabel().setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		}
	}
	/**
	 * Holder for one excluded name. The table column is bound by the name "content", and toString
	 * returns the same text.
	 */
	class StringWrapper{
		String content;
		public StringWrapper(String s){
			content=s;
		}
		public String toString(){
			return content;
		}
	}
	
	
	/**
	 * Composite field with a text field in the center and a unit combo to its right. The data
	 * interface methods return null or do nothing, so getConfiguredAlert reads getText and
	 * getSelectedIndex directly.
	 */
	class TextFieldWithComboUnits extends AbstractField{
		private final static String EXCLUSION_TYPE="tf_with_units";
		private JPanel rootComponent = new JPanel(new BorderLayout());
		private TextField textField;
		private JComboBox box;
		
		public TextFieldWithComboUnits(String label, ChangeListener changeListener,String text,int index,String[] options){
			super(EXCLUSION_TYPE,label,changeListener);
			// The inner field gets the outer change listener, so typing reports straight to the
			// panel.
			textField=new TextField(null,changeListener,2);
			textField.setDefaultValue(text);
			textField.setExampleValue("10");
			box=new JComboBox(options);
			box.setSelectedIndex(index);
			rootComponent.add(textField.getComponent(),BorderLayout.CENTER);
			rootComponent.add(box,BorderLayout.EAST);
		}
		
		/**
		 * Returns the raw, unvalidated text; parsing happens in getConfiguredAlert.
		 */
		public String getText(){
			return ((JTextField)(textField.getComponent())).getText();
		}
		
		public int getSelectedIndex(){
			return box.getSelectedIndex();
		}

		
		public ResultPair getReadableFilledOutData(ResourceBundle bundle) {
			return null;
		}

		
		public ResultPair getStorableFilledOutData() {
			return null;
		}

		
		public void setStorableFilledOutData(ResultPair storableFilledOutData) {
			
		}

		
		public void clearContents() {
			
			
		}

		
		public JComponent getComponent() {
			return rootComponent;
		}

		@Override
		protected void toXML(StringBuffer buffer, int tabs) {
			
			
		}

		
		
		
	}

	
	/**
	 * Editable list of names with add and remove buttons; remove is enabled only while at least
	 * one row is selected. The data interface methods are unsupported here too, and
	 * getExemptionList is the only way out.
	 */
	class ExclusionList extends AbstractField implements ListSelectionListener, ActionListener{
		private final static String EXCLUSION_TYPE="exclusion_list";
		private JPanel rootComponent = new JPanel(new BorderLayout());
		private SimpleList<StringWrapper> list = new SimpleList<StringWrapper>();
		private SHJTable table = new SHJTable();
		private TableStructure ts;
		private SimpleTableModel model;
		
		
		private JButton add= new JButton(Language.get("ADD"),ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
		private JButton remove= new JButton(Language.get("DELETE_COLUMN"),ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
		
		public ExclusionList(String label, ChangeListener changeListener, String[] data) {
			super(EXCLUSION_TYPE,label,changeListener);
			if(data!=null){
				for(String s:data){
					list.add(new StringWrapper(s));
				}
			}
			initUI();
			// The height is fixed at 100 scaled pixels.
			SwingUtil.setHeight(rootComponent,QuaneVikLookAndFeel.scale(100));
		}
		
		public void initUI(){
			// One editable column bound to content, with an empty header and a width of 100.
			ts = TableStructure.createTableStructure(StringWrapper.class,
					new String[]{"content"}, 
					new String[]{""},
					new int[]   {100}, 
					new boolean[]{true});
			
			model = new SimpleTableModel(list,ts);
			// Replaces the table created at field initialization with one that uses the list's
			// model; the selection listener is attached to this new table.
			table = new SHJTable(model);
			table.setTableHeader(null);
			
			table.getSelectionModel().addListSelectionListener(this);
			
			JScrollPane pane = new JScrollPane(table);

			rootComponent.add(pane,BorderLayout.CENTER);
			
			GbPanel right = new GbPanel(new ScaledInsets(0,5,5,0));
			right.add(add,0,0,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
			right.add(remove,0,1,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
			
			right.add(new JPanel(),0,2,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
			
			rootComponent.add(right,BorderLayout.EAST);
			
			add.setHorizontalAlignment(SwingConstants.LEFT);
			remove.setHorizontalAlignment(SwingConstants.LEFT);
			add.addActionListener(this);
			remove.addActionListener(this);
			updateEnabled();
		}
		
		/**
		 * Copies the current contents in row order; an empty list gives an empty array.
		 */
		public String[] getExemptionList(){
			String[] result = new String[list.size()];
			for(int i=0;i<result.length;i++){
				result[i]=list.get(i).content;
			}
			return result;
		}
		
		public void updateEnabled(){
			if(table.getSelectedRows().length>0){
				remove.setEnabled(true);
			}
			else{
				remove.setEnabled(false);
			}
		}
		
		@Override
		public ResultPair getReadableFilledOutData(ResourceBundle bundle) {
			return null;
		}
		@Override
		public ResultPair getStorableFilledOutData() {
			return null;
		}
		@Override
		public void setStorableFilledOutData(ResultPair storableFilledOutData) {
			//unsupported
		}
		@Override
		public void clearContents() {
			//unsupported
			
		}
		@Override
		public JComponent getComponent() {
			return rootComponent;
		}
		@Override
		protected void toXML(StringBuffer buffer, int tabs) {
			//unsupported
		}
		
		@Override
		public void valueChanged(ListSelectionEvent e) {
			updateEnabled();
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if(e.getSource()==add){
				// Appends a placeholder, then on a later event-queue turn selects the new last row
				// and starts editing it. The row index is the size minus one.
				list.add(new StringWrapper("Example filter"));
				
				SwingUtilities.invokeLater(new Runnable(){

					public void run() {
						
						int last=list.size();
						table.getSelectionModel().setSelectionInterval(last-1, last-1);
						table.editCellAt(last-1,0);
						
					}
					
				});
				
		
			}else if(e.getSource()==remove){
				int[] rows=table.getSelectedRows();
				// Rows are sorted, then removed from highest to lowest so each removal does not
				// shift rows still waiting, e.g. rows {1,3} remove 3 then 1. endBatch sits in
				// finally so the batch always closes even if a remove throws.
				Arrays.sort(rows);
				list.startBatch();
				try{
					for(int i=rows.length-1;i>=0;i--){
						int row = rows[i];
						list.remove(row);
					}
				}finally{
					list.endBatch();
				}
			}
		}
		
	}
}
