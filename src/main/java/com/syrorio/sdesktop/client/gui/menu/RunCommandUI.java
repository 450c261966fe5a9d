/*
 * Lets the user pick or type a command to run on the remote machine, with an optional elevation
 * flag. The command tables are flat triples of command, display name and null, chosen by the
 * remote OS. showDialog builds an editable combo of display names, adds an elevation checkbox on
 * Windows and macOS, and shows the dialog. After OK it maps a chosen display name back to its
 * command and keeps typed text that matches no name. Callers read getCommandToRun and getElevate
 * afterwards, and the command stays null on cancel.
 */
package com.syrorio.sdesktop.client.gui.menu;

import com.syrorio.shelp.common.Language;

import javax.swing.JComboBox;
import javax.swing.RootPaneContainer;

import utils.ostools.OS;
import utils.ostools.win32.OSWin;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.CheckBoxField;
import utils.swing.cui.types.fields.ComboBoxField;
import utils.swing.dialog.contents.FixedWidthCUIPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.DialogShortcutKeyListener;
import utils.swing.dialog.panels.OKCancelDialogPanel;

public class RunCommandUI extends OKCancelDialogPanel
                          implements AbstractField.ChangeListener {
  /**
   * Each entry is three elements: the command, its display name and null. Loops step by 3, and the
   * third element is not read here.
   */
  public static final String[] XP_COMMANDS = new String[] {
    "cmd.exe /c appwiz.cpl", "Add or Remove Programs", null,
    "cleanmgr.exe", "Disk Cleanup", null,
    "cmd.exe /c compmgmt.msc", "Computer Management", null,
    "control.exe", "Control Panel",	null,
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
    "cmd.exe /c wscui.cpl", "Security Center", null
  };

	public static final String[] W7_LATER = new String[] {
		"cmd.exe /c appwiz.cpl", "Programs and Features", null,
    "cleanmgr.exe", "Disk Cleanup", null,
    "cmd.exe /c compmgmt.msc", "Computer Management", null,
    "control.exe", "Control Panel",	null,
    "cmd.exe /c devmgmt.msc", "Device Manager", null,
    "cmd.exe /c diskmgmt.msc", "Disk Management", null,
    "eventvwr", "Event Viewer", null,
    "explorer.exe", "Explorer", null,
    "cmd.exe /c firewall.cpl", "Windows Firewall", null,
    "cmd.exe", "Command Prompt", null,
    "notepad.exe", "Notepad", null,
    "perfmon.exe", "Performance Monitor", null,
    "perfmon /rel", "Reliability Monitor", null,
    "regedit.exe", "Registry Editor", null,
    "cmd.exe /c wscui.cpl", "Security Center", null,
    "cmd.exe /c services.msc", "Services Control Panel", null,
    "cmd.exe /c %WINDIR%\\system32\\msconfig", "System Configuration", null,
    "taskmgr.exe", "Task Manager", null
  };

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

	private final OS remoteOS;
	private FixedWidthCUIPanel cuiPanel;
	private boolean elevate;
	private String command;
	private JComboBox applicationListComponent;

  /**
   * remoteOS is used by every OS check, so it must not be null.
   */
  public RunCommandUI(OS remoteOS) {
		super(Language.get("LAUNCH"), Language.get("CANCEL"));
    this.remoteOS = remoteOS;
    setTitle(Language.get("ENTER_COMMAND_TO_RUN") + ":", false);
  }

	public void showDialog(RootPaneContainer rootPane) {
		cuiPanel = new FixedWidthCUIPanel();
		addFields();
    setContent(cuiPanel);

		// Display the dialog
		AbstractGlassDialog dialog = new AbstractGlassDialog(rootPane, 450, this);
    dialog.setTitle(Language.get("RUN_COMMAND_TITLE"));
		// The combo is editable, so keys arrive at its editor component; the listener is added
		// there to let the dialog's shortcuts work while typing.
		applicationListComponent.getEditor().getEditorComponent().addKeyListener(new DialogShortcutKeyListener(dialog));
		dialog.showDialog();
		// Cancelled: the command stays null, so nothing is run.
		if (!isOK()) return;

		// Process the results

		ResultPair[] filledOutResults = cuiPanel.getResults(Language.getBundle(), true);
		// Result 0 is the combo text: either a display name from the list or a command typed by
		// hand.
		this.command = filledOutResults[0].getValue();
		this.elevate = false;

		// Two results exist only when the elevation checkbox was added, which is on Windows and
		// macOS; otherwise elevate stays false.
		if(filledOutResults.length == 2) {
			this.elevate = filledOutResults[1].getValue().equals(Language.get("YES"));
		}

    // See if command is a list item, and if so replace it with the actual command
		String[] commands = getCommands();

    if(commands == null) {
      return;
    }

    // Choosing "Task Manager" on Windows replaces it with "taskmgr.exe"; text such as "ipconfig"
    // matches no name and is run unchanged.
    for(int i = 0; i < commands.length; i += 3) {
      String name = commands[i + 1];

      if(name.equals(command)) {
        command = commands[i + 0];
        return;
      }
    }
  }

	private boolean isWindows() {
		return remoteOS.isWindowsInstance();
	}

	private boolean isMac() {
		return remoteOS.isMacOSInstance();
	}

  private String[] getCommands() {
    if(isWindows()) {
			// Among Windows tables, W7_LATER is used when isWindowsVistaOrAbove is true and
			// XP_COMMANDS otherwise.
			if(OSWin.isWindowsVistaOrAbove()) {
				return W7_LATER;
			} else {
				return XP_COMMANDS;
			}
    } else if(isMac()) {
			return MAC_OS;
    }

    // Other systems have no table, so the combo has no options and typed commands are never
    // mapped.
    return null;
  }

  @Override
  public void changed(AbstractField source) {
    // Do nothing
  }

	protected void addFields() {
		String[] commands = getCommands();
		String[] options = null;

		if(commands != null) {
			// One option per triple: W7_LATER's 54 elements give 18 names and MAC_OS's 27 give 9.
			options = new String[commands.length / 3];

			for(int i = 0; i < commands.length; i += 3) {
				options[i / 3] = commands[i + 1];
			}
		}

    ComboBoxField applicationList = new ComboBoxField(Language.get("RUN_COMMAND_TITLE"), this, options);
    applicationListComponent = (JComboBox)applicationList.getComponent();
    // Editable so any command can be typed; clearing the selection starts the field empty instead
    // of on the first item.
    applicationListComponent.setEditable(true);
    applicationListComponent.setSelectedItem(null);

		if(isWindows() || isMac()) {
			// The elevation box is passed this as its listener, whose changed method does nothing.
			CheckBoxField elevationField = new CheckBoxField(Language.get("RUN_COMMAND_ELEVATED"), this);
			elevationField.setDefaultCheckedState(false);
			cuiPanel.setFields(new CUIField[] {
				applicationList,
				elevationField
      });
		} else {
		  cuiPanel.setFields(new CUIField[] {
			  applicationList
		  });
		}
  }

  public String getCommandToRun() {
  	return command;
  }

  public boolean getElevate() {
  	return elevate;
  }
}
