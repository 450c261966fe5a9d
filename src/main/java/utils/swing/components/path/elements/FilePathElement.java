/*
 * A PathElement backed by a File: its text is the alias if one was given, otherwise the file name.
 * Its icon is chosen once, at construction: the system icon if the file exists, a default folder
 * icon otherwise.
 */
package utils.swing.components.path.elements;

import java.io.File;

import javax.swing.Icon;

import utils.swing.icons.SystemIconUtil;

public class FilePathElement extends PathElement {
	private File file;
	private Icon icon;
	private String alias = null;
	
	public FilePathElement(File file, String alias) {
		this.alias=alias;
		this.file=file;
		
		if (file.exists()) {
			icon = SystemIconUtil.getSystemIconFor(file);
		}
		else {
			icon = SystemIconUtil.getDefaultFolderIcon();
		}
	}
	
	public Icon getIcon() {
		return icon;
	}
	
	public String getText() {
		if (alias==null) return file.getName();
		else return alias;
	}
	
	public File getFile() {
		return file;
	}
}
