package com.syrorio.sdesktop.server.controller.terminal.process;

/**
 * The shells a technician can open on the remote machine, with the command that starts each one
 * interactively. The index is what is stored and sent.
 */
public enum Shell {
	CMD(0, "cmd.exe"),
	POWERSHELL(1, "powershell.exe"),
	BASH(2, "bash", "-i"),
	KSH(3, "ksh", "-i"),
	TCSH(4, "tcsh", "-i"),
	ZSH(5, "zsh", "-i"),
	CSH(6, "csh", "-i");

	private final int index;
	private final String[] command;

	Shell(int index, String... command) {
		this.index = index;
		this.command = command;
	}

	public int getIndex() {
		return index;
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
