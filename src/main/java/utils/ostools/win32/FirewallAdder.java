/*
 * Adds and removes Windows firewall allow rules by running netsh commands: on Vista or above
 * through "advfirewall firewall", and otherwise through the older "firewall allowedprogram"
 * commands. removeRulesStartingWith lists the existing rules, collects each distinct entry whose
 * rule name starts with the prefix, and then runs one delete command per entry. addExe adds an
 * inbound allow rule for an executable, then logs success or prints the return code, exception,
 * stdout and stderr.
 */
package utils.ostools.win32;

import java.io.File;
import java.util.ArrayList;

import utils.ostools.RunCommandGetOutput;
import utils.string.CharStack;
import utils.string.Normaliser;

public class FirewallAdder {
	public static void removeRulesStartingWith(String prefix) {
		if (OSWin.isWindowsVistaOrAbove()) {
			ArrayList<String> rulesToRemove = new ArrayList<>();
			//Vista+ 
			RunCommandGetOutput.CommandResponse commandResponse = RunCommandGetOutput.runCommand(new String[]{"netsh", "advfirewall", "firewall"
					, "show", "rule", "name=all"});
			// Entries are only collected when the listing succeeded, so a failed or null response
			// means no delete commands are run.
			if (commandResponse!=null && commandResponse.returnCode==0) {
				parse(rulesToRemove, commandResponse.stdout, prefix);
			}
			for (String s : rulesToRemove) {
				System.out.println("[FirewallAdder] Removing old rule "+s);
				RunCommandGetOutput.runCommand(new String[]{"netsh", "advfirewall", "firewall"
						, "delete","rule", "name="+s});
			}
		} else {
			ArrayList<String> rulesToRemove = new ArrayList<>();
			//XP (2)
			RunCommandGetOutput.CommandResponse commandResponse = RunCommandGetOutput.runCommand(new String[]{"netsh", "firewall"
					, "show", "allowedprogram"});
			if (commandResponse!=null && commandResponse.returnCode==0) {
				// Each entry is read as a leading token, then the rule name up to '/', then the
				// program path to the end of the line.
				CharStack stack = new CharStack(commandResponse.stdout);
				stack.popUntil("-----");
				stack.popUntil('\n', false);
				while (!stack.isEmpty()) {
					stack.popWhitespace();
					if (stack.isEmpty()) {
						continue;
					}
					stack.popText(true);
					stack.popWhitespace();
					String name = stack.popUntil('/', true).trim();
					stack.pop(); //'/'
					stack.popWhitespace();
					String program = stack.popUntil('\n', true).trim();
					// The match is on the rule name, but the program path is what gets collected,
					// because the older delete command names the program, not the rule.
					if (name.startsWith(prefix)) {
						if (!rulesToRemove.contains(program)) {
							rulesToRemove.add(program);
						}
					}
				}
			}
			for (String s : rulesToRemove) {
				System.out.println("[FirewallAdder] Removing old rule "+s);
				RunCommandGetOutput.runCommand(new String[]{"netsh", "firewall"
						, "delete", "allowedprogram", s});
			}
		}
	}
	/**
	 * Adds to rulesToRemove each distinct rule name in the listing that starts with prefix.
	 */
	private static void parse(ArrayList<String> rulesToRemove, String stdout, String prefix) {
		CharStack stack = new CharStack(stdout);
		String tag = null;
		while (!stack.isEmpty()) {
			if (tag==null) {
				// The first label up to ':' (including the colon) becomes the tag, and every later
				// record is found by skipping to that same label.
				tag = stack.popUntil(":", true)+":";
				tag.trim();
			}
			if (stack.isEmpty()) {
				break;
			}
			// The rest of the label's line is taken as the rule name.
			String name = stack.popLine(true).trim();
			if (name.startsWith(prefix)) {
				if (!rulesToRemove.contains(name)) {
					rulesToRemove.add(name);
				}
			}
			stack.popUntil(tag, false);
		}
	}
	public static void addExe(File file, String name, String description) {
		if (!file.exists()) {
			System.out.println("[FirewallAdder] Skipping as file does not exist yet.");
		}
		String exe = Normaliser.removeQuotes(file.getAbsolutePath());
		name = Normaliser.removeQuotes(name);
		RunCommandGetOutput.CommandResponse response;
		if (OSWin.isWindowsVistaOrAbove()) {
			//Vista + 
			String[] command = new String[] {"netsh", "advfirewall", "firewall", "add", "rule"
					, "name="+name+""
					, "description="+description+""
					, "dir=in"
					, "action=allow"
					, "program="+exe
			};
			response = RunCommandGetOutput.runCommand(command);
		} else {
			//XP (2)
			response = RunCommandGetOutput.runCommand(new String[] {"netsh.exe", "firewall", "add", "allowedprogram", ""+exe+""
			, ""+name+"", "ENABLE"});
		}
		// Success needs all three: a response, no captured exception, and exit code 0.
		if (response!=null && response.error==null && response.returnCode==0) {
			System.out.println("[FwAdder] Added rule: "+name);
		} else {
			System.out.println("[FwAdder] Failed to add ("+name+") "+exe);
			if (response!=null) {
				System.out.println("[FwAdder] Error ("+response.returnCode+")");
				if (response.error!=null) {
					response.error.printStackTrace();
				}
				if (response.stdout!=null) {
					System.out.println("[FwAdder] Stdout: "+response.stdout);
				}
				if (response.stderr!=null) {
					System.out.println("[FwAdder] Stderr: "+response.stderr);
				}
			}
		}
	}
}
