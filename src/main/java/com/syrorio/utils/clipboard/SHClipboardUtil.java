package com.syrorio.utils.clipboard;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

/**
 * Text on the system clipboard.
 */
public class SHClipboardUtil {
	public static final SHClipboardUtil INSTANCE = new SHClipboardUtil();

	public void setClipboardAsText(String text) {
		StringSelection s = new StringSelection(text);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(s, s);
	}

	/** The clipboard's text, or null if it holds none or cannot be read. */
	public String getClipboardAsText() {
		try {
			return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		} catch (Exception x) {
			return null;
		}
	}
}
