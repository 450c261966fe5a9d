package com.syrorio.sdesktop.server.controller.terminal.process;

/**
 * The shells a technician can open on the remote machine, with the command that starts each one
 * interactively. The index is what is stored and sent.
 */
public enum Shell {
	CMD(0, "Command Prompt", "cmd.exe"),
	POWERSHELL(1, "PowerShell", "powershell.exe"),
	BASH(2, "bash", "bash", "-i"),
	KSH(3, "ksh", "ksh", "-i"),
	TCSH(4, "tcsh", "tcsh", "-i"),
	ZSH(5, "zsh", "zsh", "-i"),
	CSH(6, "csh", "csh", "-i");

	public final int index;
	private final String name;
	private final String[] command;

	Shell(int index, String name, String... command) {
		this.index = index;
		this.name = name;
		this.command = command;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public String[] getCommand() {
		return command.clone();
	}

	public static Shell fromIndex(int index) {
		for (Shell s : values())
			if (s.index == index)
				return s;
		return null;
	}

	public String toString() {
		return command[0];
	}
}
