/*
 * Provides a list editor for IP restriction entries that subclasses give a title and a prompt.
 * Entries come in two ways: typed into an IP dialog through getNewObject, or read from dropped
 * files through acceptDrop. Both paths pass every candidate through isValidIP, so only IPv4, IPv4
 * CIDR or IPv4 wildcard strings are added.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians.util;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.tech.admin.subsections.technicians.IPAddressGlassDialog;
import com.syrorio.shelp.util.swing.IconedAbstractListUI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import utils.files.FileUtil;
import utils.progtools.net.NetworkUtil;
import utils.swing.SwingUtil;
import utils.swing.images.ImageLoader;

public abstract class AbstractIPRestrictionList
						extends IconedAbstractListUI<String>
{
	private final String newObjectMessage;
	private final String newObjectTitle;
	
	public AbstractIPRestrictionList(final ResourceBundle lang,
									 final String[] initialList,
									 final String newObjectTitle,
									 final String newObjectMessage)
	{
		super(lang, initialList, false, false, false);
		this.newObjectTitle = newObjectTitle;
		this.newObjectMessage = newObjectMessage;
	}
	
	@Override protected String getNoContentsText() {
		return Language.get("NO_REST"); }
	
	//We accept file drops with CSV files that contain ipaddresses.
	@Override protected List<String> acceptDrop(final List<File> files)
	{
		// A null drop returns null rather than an empty list.
		if (files == null) return null;
		final ArrayList<String> newList = new ArrayList<String>();
		for (final File f: files) {
			// Addresses from every file go into one list, so a file that fails to read adds
			// nothing but does not drop entries from the other files.
			parseIPsFromCSVFile(newList, f);}
		return newList;
	}
	
	//Parse a CSV file for IP addresses.
	private static void parseIPsFromCSVFile(final ArrayList<String> out, final File f)
	{
		try {
			//Read the file as a string (assume UTF-8.)
			final String text = FileUtil.readFileAsStringUTF8(f);
			
			//Split at the commas, semicolons, whitespace, and line breaks.
			final String[] tokens = text.split("[\\s,;]+");
			
			//Add all valid IP addresses.
			for (final String t: tokens) {
				final String v = t.trim();
				if (isValidIP(v)) out.add(v);
			}
			
		} catch (final Exception ignored) {}
	}
	
	@Override
	protected String getNewObject()
	{
		//Ask the user to enter an IP address.
		IPAddressGlassDialog ui
			= new IPAddressGlassDialog(newObjectTitle,
					newObjectMessage,
					Language.get("ADMIN_BLOCK_OK"),
					ImageLoader.getImageIcon(TechnicianIcons.ADMIN_BLOCK_IP_LARGE));

		ui.showDialog(SwingUtil.getRootPaneContainer(this));
		String newIP = ui.getIpAddress();

		// A cancelled or invalid entry returns null.
		if (newIP != null) {
			newIP = newIP.trim();

			if (isValidIP(newIP)) {
				return newIP;
			}
		}
		return null;
	}
	
	private static boolean isValidIP(String s)
	{
		if (s == null) return false;
		s = s.trim();
		if (s.isEmpty()) return false;
		
		if (s.indexOf('/') >= 0)
			return NetworkUtil.IPV4_CIDR.matcher(s).matches();
		else
		if (s.indexOf('*') >= 0)
			return NetworkUtil.IPV4_WILDCARD.matcher(s).matches();
		else
		if (s.indexOf('.') >= 0)
			return NetworkUtil.IPV4.matcher(s).matches();
		
		return false;
	}
}
