/*
 * Reads and writes the system clipboard either as a list of files or as plain text, with
 * FileSelection as the Transferable that publishes a file list. Both setters swallow every
 * exception, so a failed set is silent. The text getter returns null when the clipboard holds no
 * string.
 */
package com.syrorio.sdesktop.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

public class ClipboardUtil {
	public static List getClipboardAsFiles() throws Exception {
		Clipboard clipb = Toolkit.getDefaultToolkit().getSystemClipboard();  
		Transferable transfer = clipb.getContents(null);
		
		// If the clipboard holds no file list, UnsupportedFlavorException propagates to the
		// caller.
		List files = (List)transfer.getTransferData(DataFlavor.javaFileListFlavor);
		
		return files;		
	}
	
	public static void setClipboardAsFiles( List files ) throws Exception {
		try {
			Clipboard clipb = Toolkit.getDefaultToolkit().getSystemClipboard();
			FileSelection sel = new FileSelection( files );
			// The selection serves as both contents and owner; its lostOwnership does nothing.
			clipb.setContents(sel,sel);
			
		} catch( Exception e ) {};
	}
	
	public static String getClipboardAsText() throws Exception {
		Clipboard clipb = Toolkit.getDefaultToolkit().getSystemClipboard();  
		try {
			// Only UnsupportedFlavorException is caught, ending in a null return; an IOException
			// propagates.
			String data = (String) clipb.getContents(null).getTransferData(DataFlavor.stringFlavor);
			return data;
			
		} catch( UnsupportedFlavorException ex ) {
			ex.printStackTrace();
		}
		return null;
	}

	public static void setClipboardAsText( String data ) {
		try {
			Clipboard clipb = Toolkit.getDefaultToolkit().getSystemClipboard();
			StringSelection sel = new StringSelection( data );
			clipb.setContents( sel, sel );
		} catch( Exception e ) {};
	}
	
	static class FileSelection implements Transferable, ClipboardOwner {
		/**
		 * The list is stored as given, so later changes to it by the caller show through to the
		 * clipboard.
		 */
		List files;
		
		public FileSelection( List list ) {
			files = list;
		}
		
		public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException, IOException {
			// The flavor is compared by identity, so only the shared javaFileListFlavor constant
			// matches; an equal but separate DataFlavor instance is rejected.
			if( df == DataFlavor.javaFileListFlavor ) {
				return files;
			}
			throw new UnsupportedFlavorException(df);
		}

		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.javaFileListFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor df) {
			return df == DataFlavor.javaFileListFlavor;
		}

		public void lostOwnership(Clipboard clipboard, Transferable contents) {}
	}
}
