package com.syrorio.shelp.common.toolbox;

import com.syrorio.shelp.common.Language;

public class InterpretterOption
{
	/**
	 * Each table ends with a custom entry: its empty id makes isCustom() true, and its empty
	 * command is left for the user to fill in. Every built-in command carries the ${SCRIPT}
	 * placeholder.
	 */
	public final static InterpretterOption []WINDOWS_INTERPRETTERS = {
		new InterpretterOption( "id_bat" , "Batch Script" , "cmd.exe /c ${SCRIPT}" ) ,
		new InterpretterOption( "id_ps" , "PowerShell Script" , "PowerShell.exe -ExecutionPolicy Bypass -NoLogo -NonInteractive -WindowStyle Hidden -file ${SCRIPT}" ) ,
		new InterpretterOption( "id_vbs" , "Visual Basic Script" , "wscript.exe ${SCRIPT}" ) ,
		new InterpretterOption( ""         , Language.get("TOOLBOX_CUSTOM_INTERPRETTER")+"..."  , "" )
	};

	public final static InterpretterOption []LINUX_INTERPRETTERS = {
		new InterpretterOption( "id_bash" , "Bash Script" , "/bin/bash ${SCRIPT}" ) ,
		new InterpretterOption( "id_perl" , "Perl Script" , "perl ${SCRIPT}" ) ,
		new InterpretterOption( "id_python" , "Python Script" , "python ${SCRIPT}" ) ,
		new InterpretterOption( "id_ruby" , "Ruby Script" , "ruby ${SCRIPT}" ) ,
		new InterpretterOption( "id_sh" , "Shell Script" , "/bin/sh ${SCRIPT}" ) ,
		new InterpretterOption( ""         , Language.get("TOOLBOX_CUSTOM_INTERPRETTER")+"..."  , "" )
	};

	public final static InterpretterOption []MACOS_INTERPRETTERS = {
		new InterpretterOption( "id_bash" , "Bash Script" , "/bin/bash ${SCRIPT}" ) ,
		new InterpretterOption( "id_osa" , "OSA Script" , "osascript -e ${SCRIPT}" ) ,
		new InterpretterOption( "id_perl" , "Perl Script" , "perl ${SCRIPT}" ) ,
		new InterpretterOption( "id_python" , "Python Script" , "python ${SCRIPT}" ) ,
		new InterpretterOption( "id_ruby" , "Ruby Script" , "ruby ${SCRIPT}" ) ,
		new InterpretterOption( "id_sh" , "Shell Script" , "/bin/sh ${SCRIPT}" ) ,
		new InterpretterOption( ""         , Language.get("TOOLBOX_CUSTOM_INTERPRETTER")+"..." , "")
	};

	public final String id;
	private String interpretterName;
	public String interpretterCommand;

	public InterpretterOption( String id , String interpretterName , String interpretterCommand )
	{
		this.id = id;
		this.interpretterName = interpretterName;
		this.interpretterCommand = interpretterCommand;
	}

	@Override
	public String toString()
	{
		return interpretterName;
	}

	public boolean isCustom()
	{
		// Only the custom entry has a null or empty id; every built-in entry has a non-empty one.
		return id == null || id.length() == 0;
	}

	/**
	 * Attempts to work out a file extension for popular interpretters e.g. cmd.exe -> bat
	 * @return a file extension, or null if unknown.
	 */
	public static String getBestGuessExtensionFor( String scriptInterpretterCommand , String id )
	{
		if ( scriptInterpretterCommand != null )
		{
			String lcCommand = scriptInterpretterCommand.toLowerCase();

			// Matching is case-insensitive and the first matching substring wins. For example,
			// "PowerShell.exe -file ..." gives "ps1", while "python ${SCRIPT}" matches nothing and
			// gives null. The id argument plays no part.
			if ( lcCommand.contains( "cmd.exe" ) ) return "bat";
			if ( lcCommand.contains( "powershell" ) ) return "ps1";

			if ( lcCommand.contains( "/bash" ) || lcCommand.contains( "/sh" ) ) return "sh";
			if ( lcCommand.contains( "osascript" ) ) return "osa";
			if ( lcCommand.contains( "wscript.exe" ) || lcCommand.contains( "cscript.exe" ) ) return "vbs";

			if ( lcCommand.contains( "ruby" ) ) return "rb";
			if ( lcCommand.contains( "perl" ) ) return "pl";
		}
		return null;
	}

	/* text syntax */
	public String getBestGuessSyntax()
	{
		// This uses the same substring checks as getBestGuessExtensionFor. A null command,
		// PowerShell and anything unmatched all give "text/plain".
		if ( interpretterCommand != null )
		{
			String lcCommand = interpretterCommand.toLowerCase();

			if ( lcCommand.contains( "cmd.exe" ) ) return "text/bat";
			if ( lcCommand.contains( "powershell" ) ) return "text/plain";

			if ( lcCommand.contains( "/bash" ) || lcCommand.contains( "/sh" ) ) return "text/unix";
			if ( lcCommand.contains( "osascript" ) ) return "text/actionscript";
			if ( lcCommand.contains( "wscript.exe" ) || lcCommand.contains( "cscript.exe" ) ) return "text/vb";

			if ( lcCommand.contains( "perl" ) ) return "text/perl";
			if ( lcCommand.contains( "ruby" ) ) return "text/ruby";
		}
		return "text/plain";
	}
}
