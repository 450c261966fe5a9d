/*
 * Shows a modal dialog where the user picks or types a command to launch on a remote machine, with
 * an optional run-elevated checkbox. getCommands chooses a command table from remoteOSBase and
 * remoteOSType. Each table stores triples of command, display label and a null slot, and addFields
 * puts only the labels into an editable combo box. After OK, showDialog reads the field results,
 * maps a chosen label back to its command, and stores the command and the elevation flag for
 * getCommandToRun and getElevate.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.shelp.common.Language;

import java.awt.Insets;
import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.RootPaneContainer;

import utils.ostools.OS;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.CheckBoxField;
import utils.swing.cui.types.fields.ComboBoxField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.contents.FixedWidthCUIPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;

public class RunCommandUI extends OKCancelDialogPanel implements AbstractField.ChangeListener {
	
	/**
	 * Triples of command to run, label shown in the combo box, and null; the code reads only the
	 * first two of each triple, stepping by 3.
	 */
	public static final String[] XP_COMMANDS = {"cmd.exe /c appwiz.cpl","Add or Remove Programs", null, 
												"cleanmgr.exe","Disk Cleanup", null,
												"cmd.exe /c compmgmt.msc","Computer Management", null,
												"control.exe","Control Panel", null,
												"cmd.exe /c devmgmt.msc","Device Manager", null,
												"cmd.exe /c diskmgmt.msc","Disk Management", null,
												"eventvwr", "Event Viewer", null,
												"explorer.exe", "Explorer", null,
												"cmd.exe /c firewall.cpl", "Windows Firewall", null,
												"cmd.exe", "Command Prompt", null, 
												"cmd.exe /c %WINDIR%\\system32\\dllcache\\msconfig", "System Configuration", null, 
												"notepad.exe", "Notepad", null, 
												"perfmon.exe","Performance Monitor", null,
												"regedit.exe", "Registry Editor", null,
												"cmd.exe /c services.msc", "Services Control Panel", null, 
												"taskmgr.exe","Task Manager", null,  
												"cmd.exe /c wscui.cpl", "Security Center", null  };
	
	/**
	 * Same triple layout as XP_COMMANDS; differs in the label for appwiz.cpl and in the msconfig
	 * path.
	 */
	public static final String[] W7_LATER = {"cmd.exe /c appwiz.cpl","Programs and Features", null, 
		"cleanmgr.exe","Disk Cleanup", null,
		"cmd.exe /c compmgmt.msc","Computer Management", null,
		"control.exe","Control Panel", null,
		"cmd.exe /c devmgmt.msc","Device Manager", null,
		"cmd.exe /c diskmgmt.msc","Disk Management", null,
		"eventvwr", "Event Viewer", null,
		"explorer.exe", "Explorer", null,
		"cmd.exe /c firewall.cpl", "Windows Firewall", null,
		"cmd.exe", "Command Prompt", null, 
		"cmd.exe /c %WINDIR%\\system32\\msconfig", "System Configuration", null, 
		"notepad.exe", "Notepad", null, 
		"perfmon.exe","Performance Monitor", null,
		"regedit.exe", "Registry Editor", null,
		"cmd.exe /c services.msc", "Services Control Panel", null, 
		"taskmgr.exe","Task Manager", null,  
		"cmd.exe /c wscui.cpl", "Security Center", null  };
	
	/**
	 * Same triple layout; nine entries, so addFields builds nine options from these 27 strings.
	 */
	static final String[] MAC_OS = new String[]{
		"open -a \"Activity Monitor.app\"", "Activity Monitor", null,
		"open -a \"Console.app\"", "Console", null,
		"open -a \"Disk Utility.app\"", "Disk Utility", null,
		"open -a \"System Information.app\"", "System Information", null,
		"open -a \"System Preferences.app\"", "System Preferences", null,
		"open -a \"Terminal.app\" .", "Terminal", null,
		"open ~/Library", "Finder - ~/Library", null,
		"open /Library", "Finder - /Library", null,
		"open /System", "Finder - /System", null };
	
	private final int remoteOSBase;
	private final int remoteOSType;
	private FixedWidthCUIPanel cuiPanel;
	private boolean elevate;
	private String command;
	
	/**
	 * remoteOSBase picks the command table and whether elevation is offered; remoteOSType only
	 * matters when the base is 0.
	 */
	public RunCommandUI(int remoteOSBase, int remoteOSType){
		super(Language.get("LAUNCH"),Language.get("CANCEL"));
		this.remoteOSBase = remoteOSBase;
		this.remoteOSType = remoteOSType;
		setTitle(Language.get("ENTER_COMMAND_TO_RUN")+":",false);
	}
	
	public void showDialog(RootPaneContainer rootPane){
		// A fresh panel and fresh fields are built on each call, so reopening the dialog does not
		// reuse earlier input.
		cuiPanel = new FixedWidthCUIPanel();
		addFields();
		setContent(cuiPanel);
		AbstractGlassDialog dialog = new AbstractGlassDialog(rootPane,450,this);
		dialog.setTitle(Language.get("RUN_COMMAND_TITLE"));
		dialog.showDialog();
		// Cancelled: the command stays null, so nothing is run.
		if (!isOK()) return;
		
		// Results follow the field order from addFields: index 0 is the combo text, and index 1
		// exists only when the elevation checkbox was added.
		ResultPair[] filledOutResults = cuiPanel.getResults(Language.DEFLANG);
		command = filledOutResults[0].getValue();
		elevate=false;
		if (filledOutResults.length==2){
			elevate = filledOutResults[1].getValue().equals(Language.get("YES"));
		}
		
		// We allow for different text to display in the combo box vs the actual command to run.
		// We use the pair of values stored in the command strings array.
		String[] commands = getCommands();
		if (commands!=null){
			// Text that matches no label is kept as typed; choosing "Task Manager" with base 0
			// yields "taskmgr.exe".
			for (int i=0; i<commands.length;i=i+3){
				if (commands[i+1].equals(command)){
					command = commands[i];
					break;
				}
			}		
		}
	}
	
	protected Insets getFieldInsets(){
		return new ScaledInsets(1,1,1,3);
	}
	
	private boolean isWindows(){
		return (0 == remoteOSBase);
	}
	
	private boolean isMac(){
		return (1 == remoteOSBase);
	}
	
	/**
	 * Base 0 chooses between the two Windows tables by OS.isVariantVistaOrAbove(remoteOSType), and
	 * base 1 gives MAC_OS. Any other base gives null, which leaves the combo box with no preset
	 * options.
	 */
	private String[] getCommands(){
		if (0 == remoteOSBase){
			if (OS.isVariantVistaOrAbove(remoteOSType)){
				return W7_LATER;
			}else{
				return XP_COMMANDS;
			}
		}else if (1 == remoteOSBase){
			return MAC_OS;
		}else{
			return null;
		}
	}
	
	protected void addFields(){
		String[] commands = getCommands();
		String[] options = null;
		if (commands!=null){
			// One option per triple, taken from its middle element; for MAC_OS, 27 strings give 9
			// labels.
			options = new String[commands.length/3];
			for (int i=0; i<commands.length; i+=3){
				options[i/3] = commands[i+1];
			}
		}
		ComboBoxField applicationList = new ComboBoxField(Language.get("RUN_COMMAND_TITLE"),this,options);
		JComboBox c = (JComboBox)applicationList.getComponent();
		// Editable so a free command can be typed; the null selection leaves the box empty instead
		// of showing the first label.
		c.setEditable(true);
		c.setSelectedItem(null);
		
		// Optional elevation field; only Windows and OSX support elevation
		if (isWindows() || isMac()){
			// Added only for bases 0 and 1, which is what makes filledOutResults two entries long
			// in showDialog.
			CheckBoxField elevationField = new CheckBoxField(Language.get("RUN_COMMAND_ELEVATED"), this);			
			elevationField.setDefaultCheckedState(false);		
			cuiPanel.setFields(new CUIField[]{applicationList, elevationField});
		}else{
			cuiPanel.setFields(new CUIField[]{applicationList});

		}
	}
	
	public String getCommandToRun(){
		return command;
	}
	
	public boolean getElevate(){
		return elevate;
	}
	
	/**
	 * Opens the dialog on an empty frame with base 0 and prints the resulting command, which is
	 * null after Cancel.
	 */
	public static void main(String[] args) throws IOException {
		Language.loadTranslations();
		JFrame frame = new QuaneVikFrame();
		frame.setSize(550, 330);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		RunCommandUI ui = new RunCommandUI(0, 3);
		ui.showDialog(frame);
		System.out.println(ui.getCommandToRun());
		
	}

	/**
	 * Always true, so input never blocks OK; changed likewise does nothing when fields are edited.
	 */
	protected boolean isValid(){
		return true;
	}

	@Override
	public void changed(AbstractField source) {
	}

}
