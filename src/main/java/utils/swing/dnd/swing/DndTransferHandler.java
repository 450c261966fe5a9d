/*
 * Delivers the contents of a bare Transferable to a file listener or a text listener. The first
 * Java file list flavour goes to the file listener; otherwise the first text flavour goes to the
 * text listener. With a file listener but no file list, it tries a text/uri-list string. Unlike
 * the drop-target handler it accepts and completes nothing, so the caller owns the surrounding
 * drag-and-drop steps. The shown constructor sets only tdrop.
 */
package utils.swing.dnd.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.util.List;

import utils.swing.dnd.FileDropListener;
import utils.swing.dnd.TextDropListener;

public class DndTransferHandler
{
	FileDropListener fdrop;
	TextDropListener tdrop;


	public DndTransferHandler(TextDropListener listener)
	{
		tdrop = listener;
	}


	/**
	 * Each branch catches and prints its own failures, so this never throws for a bad flavour, and
	 * the caller gets no sign of whether anything was delivered.
	 */
	public void addListFromDrop(Transferable t)
	{
		boolean fdropped = false;
		boolean tdropped = false;

		DataFlavor[] flav = t.getTransferDataFlavors();

		for(DataFlavor dataFlavor : flav)
		{
			/*
			 * Here we will drop files, but if there's no file list
			 * and there's text, we will drop that
			 */
			if(fdrop != null && !fdropped && dataFlavor.isFlavorJavaFileListType())
			{
				fdropped = true;

				try
				{
					@SuppressWarnings("unchecked")
					List<File> file_list = (List<File>) t.getTransferData(dataFlavor);
					File[] files = new File[file_list.size()];

					file_list.toArray(files);
					fdrop.filesDropped(files);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else if(tdrop != null && !tdropped && dataFlavor.isFlavorTextType())
			{
				tdropped = true;

				try
				{
					if(!String.class.equals(dataFlavor.getRepresentationClass()))
					{
						// Non-String representations are decoded with the flavour's charset and
						// copied char by char into a StringWriter.
						Reader reader = dataFlavor.getReaderForText(t);
						StringWriter bout = new StringWriter();

						for(int n = reader.read(); n != -1; n = reader.read())
							bout.write(n);
						tdrop.textDropped(bout.toString());
					}
					else
					{
						Object o = t.getTransferData(dataFlavor);

						if(o instanceof String)
							tdrop.textDropped((String) o);
						else
							System.out.println("Failed drop: " + o.getClass());
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// are we any the wiser?
		if(fdrop != null && !fdropped)
		{
			// try to pick up any file lists as a string flavour
			try
			{
				// There is no isDataFlavorSupported check here, so an unsupported flavour makes
				// getTransferData throw UnsupportedFlavorException, which the catch prints.
				DataFlavor flavour = new DataFlavor("text/uri-list;class=java.lang.String");

				String data = (String) t.getTransferData(flavour);
				// Lines are trimmed before URI parsing so CRLF lists work; one blank or relative
				// line makes new File(URI) throw and drops the whole list.
				String[] uris = data.split("\n");
				File[] files = new File[uris.length];

				for(int i = 0; i < uris.length; i++)
					files[i] = new File(new URI(uris[i].trim()));
				fdrop.filesDropped(files);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
