/*
 * Lets the user pick or type a command to launch on a remote machine, with an elevation checkbox
 * for some remote systems. The constructor stores the remote OS base and type, and showDialog
 * builds a fresh field panel, shows it in a glass dialog, and reads the answers once gl.showDialog
 * returns. getCommands picks one of the triple tables from the OS values, and the display names
 * from that table become the combo's entries. If a display name was chosen, it is mapped back to
 * the table's command line before getCommandToRun and getElevate expose the result.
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
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.contents.FixedWidthCUIPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;

public class RunCommandUI extends OKCancelDialogPanel implements AbstractField.ChangeListener {
	// Triples of: command line, display name, unused
	public static final String[] XP_COMMANDS = {
		"cmd.exe /c appwiz.cpl", "Add or Remove Programs", null,
		"cleanmgr.exe", "Disk Cleanup", null,
		"cmd.exe /c compmgmt.msc", "Computer Management", null,
		"control.exe", "Control Panel", null,
		"cmd.exe /c devmgmt.msc", "Device Manager", null,
		"cmd.exe /c diskmgmt.msc", "Disk Management", null,
		"eventvwr", "Event Viewer", null,
		"explorer.exe", "Explorer", null,
		"cmd.exe /c firewall.cpl", "Windows Firewall", null,
		"cmd.exe", "Command Prompt", null,
		"cmd.exe /c %WINDIR%\\system32\\dllcache\\msconfig", "System Configuration", null,
		"notepad.exe", "Notepad", null,
		"perfmon.exe", "Performance Monitor", null,
		"regedit.exe", "Registry Editor", null,
		"cmd.exe /c services.msc", "Services Control Panel", null,
		"taskmgr.exe", "Task Manager", null,
		"cmd.exe /c wscui.cpl", "Security Center", null,
	};

	/**
	 * Same triple layout as XP_COMMANDS; only the first display name and the msconfig path differ.
	 */
	public static final String[] W7_LATER = {
		"cmd.exe /c appwiz.cpl", "Programs and Features", null,
		"cleanmgr.exe", "Disk Cleanup", null,
		"cmd.exe /c compmgmt.msc", "Computer Management", null,
		"control.exe", "Control Panel", null,
		"cmd.exe /c devmgmt.msc", "Device Manager", null,
		"cmd.exe /c diskmgmt.msc", "Disk Management", null,
		"eventvwr", "Event Viewer", null,
		"explorer.exe", "Explorer", null,
		"cmd.exe /c firewall.cpl", "Windows Firewall", null,
		"cmd.exe", "Command Prompt", null,
		"cmd.exe /c %WINDIR%\\system32\\msconfig", "System Configuration", null,
		"notepad.exe", "Notepad", null,
		"perfmon.exe", "Performance Monitor", null,
		"regedit.exe", "Registry Editor", null,
		"cmd.exe /c services.msc", "Services Control Panel", null,
		"taskmgr.exe", "Task Manager", null,
		"cmd.exe /c wscui.cpl", "Security Center", null,
	};

	/**
	 * Same triple layout, nine entries; it is package-private, unlike the two Windows tables.
	 */
	static final String[] MAC_OS = new String[] {
		"open -a \"Activity Monitor.app\"", "Activity Monitor", null,
		"open -a \"Console.app\"", "Console", null,
		"open -a \"Disk Utility.app\"", "Disk Utility", null,
		"open -a \"System Information.app\"", "System Information", null,
		"open -a \"System Preferences.app\"", "System Preferences", null,
		"open -a \"Terminal.app\" .", "Terminal", null,
		"open ~/Library", "Finder - ~/Library", null,
		"open /Library", "Finder - /Library", null,
		"open /System", "Finder - /System", null
	};

	/**
	 * 0 selects the Windows tables, 1 the Mac table, and any other value gives no command list and
	 * no elevation checkbox.
	 */
	private final int remoteOSBase;
	private final int remoteOSType;

	private FixedWidthCUIPanel cuiPanel;
	private boolean elevate;
	private String command;

	public RunCommandUI(int remoteOSBase, int remoteOSType) { 
		super(Language.get("LAUNCH"), Language.get("CANCEL"));

		this.remoteOSBase = remoteOSBase;
		this.remoteOSType = remoteOSType;
		setTitle(Language.get("ENTER_COMMAND_TO_RUN") + ":", false);
	}

	public void showDialog(RootPaneContainer rpc) {
		// Built anew on each call, so the fields are recreated every time the dialog is shown.
		cuiPanel = new FixedWidthCUIPanel();
		addFields();
		
		setContent(cuiPanel);
		AbstractGlassDialog gl = new AbstractGlassDialog(rpc, 450, this);
		gl.setTitle(Language.get("RUN_COMMAND_TITLE"));
		gl.showDialog();
		// Cancelled: the command stays null, so nothing is run.
		if (!isOK()) return;
		
		// Results follow the order given in addFields: the combo first, then the checkbox only
		// when it was added.
		ResultPair[] res = cuiPanel.getResults(Language.DEFLANG);
		
		command = res[0].getValue();
		elevate = false;
		if (res.length == 2) {
			// Elevation is on only when the checkbox reports the translated YES string.
			elevate = res[1].getValue().equals(Language.get("YES"));
		}
		
		// Map a chosen display name back to its command line
		String[] up = getCommands();
		if ((null == up)) return;
		
		// Steps by 3 to visit one triple at a time and matches on the display name, so choosing
		// "Task Manager" yields "taskmgr.exe"; typed text that matches no name is kept as typed.
		for (int i = 0; i < up.length; i += 3) {
			if (up[i + 1].equals(command)) {
				command = up[i + 0];
				return;
			}
		}
	}

	protected Insets getFieldInsets() {
		return new Insets(1, 1, 1, 3);
	}

	private boolean isWindows() {
		return (0 == remoteOSBase);
	}

	private boolean isMac() {
		return (1 == remoteOSBase);
	}

	private String[] getCommands() {
		if (0 == remoteOSBase) {
			if (OS.isVariantVistaOrAbove(remoteOSType)) {
				return W7_LATER;
			} else {
				return XP_COMMANDS;
			}
		} else if (1 == remoteOSBase) {
			return MAC_OS;
		} else {
			return null;
		}
	}

	protected void addFields() {
		String[] up = getCommands();
		
		String[] d = null;
		if ((null != up)) {
			// One slot per triple: the 51 entries of XP_COMMANDS give 17 names, i/3 = 0..16. d
			// stays null when no table applies.
			d = new String[(up.length / 3)];
			for (int i = 0; i < up.length; i+=3) d[i/3] = up[i+1];
		}
		
		ComboBoxField applicationList = new ComboBoxField(Language.get("RUN_COMMAND_TITLE"), this, d);
		
		JComboBox c = (JComboBox) applicationList.getComponent();
		// Editable so a free command can be typed; selecting null starts the combo blank instead
		// of on the first entry.
		c.setEditable(true);
		c.setSelectedItem(null);
		
		// The checkbox exists only for OS bases 0 and 1, which is why showDialog checks for a
		// second result.
		if (isWindows() || isMac()) {
			CheckBoxField elevationField = new CheckBoxField(Language.get("RUN_COMMAND_ELEVATED"), this);
			elevationField.setDefaultCheckedState(false);
			
			cuiPanel.setFields(new CUIField[] { applicationList, elevationField });
		} else cuiPanel.setFields(new CUIField[] { applicationList });
	}

	/**
	 * Null until showDialog has run, and after a cancelled dialog.
	 */
	public String getCommandToRun() {
		return command;
	}
	
	/**
	 * False on a new instance; a cancelled dialog does not reset it, so it only reflects the
	 * user's choice after an accepted dialog.
	 */
	public boolean getElevate() { 
		return elevate;
	}
	
	/**
	 * Manual test harness: shows the dialog over a frame for OS base 0 and prints the chosen
	 * command, or null if cancelled.
	 */
	public static void main(String[] args) throws IOException {
		Language.loadTranslations();

		JFrame f = new QuaneVikFrame();
		f.setSize(550, 330);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);

		RunCommandUI ui = new RunCommandUI(0, 3);
		ui.showDialog(f);
		System.out.println(ui.getCommandToRun());
	}

	/**
	 * Any input, including an empty command, is accepted.
	 */
	protected boolean isValid() {
		return true;
	}

	/**
	 * Field changes are ignored; the results are only read when the dialog closes.
	 */
	@Override
	public void changed(AbstractField source) {
		
	}
}
