/*
 * Turns AWT drop events on a component into calls on a file listener or a text listener, and
 * passes drag enter, over and exit to an optional status listener. addDragAndDropToComponent makes
 * this handler the component's drop target. On a drop, the handler walks the offered data flavours
 * and gives the first Java file list to the file listener, or else the first text flavour to the
 * text listener. If a file listener is set but no file list was seen, it tries a text/uri-list
 * string and turns each line into a File. Each constructor sets only one of the two listener
 * fields.
 */
package utils.swing.dnd.awt;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.io.Reader;
import java.net.URI;
import java.util.List;

import utils.swing.dnd.FileDropListener;
import utils.swing.dnd.TextDropListener;

public class DragAndDropHandler extends DropTargetAdapter
{
	/**
	 * Stays null when the text constructor is used, which turns off both the file-list branch and
	 * the uri-list path.
	 */
	FileDropListener fdrop;
	TextDropListener tdrop;
	/**
	 * Optional; the drag callbacks skip it while it is null.
	 */
	DropStatusListener statusListener;


	public DragAndDropHandler(FileDropListener listener)
	{
		fdrop = listener;
	}


	public DragAndDropHandler(TextDropListener listener)
	{
		tdrop = listener;
	}


	public void addDragAndDropToComponent(Component c)
	{
		// The DropTarget constructor binds itself to the component and routes its events to this
		// listener, so nothing here needs to keep the returned object.
		new DropTarget(c, this);
	}


	private void addListFromDrop(DropTargetDropEvent dtde)
	{
		// These flags ensure each listener is called at most once, even when the transfer offers
		// several matching flavours.
		boolean fdropped = false;
		boolean tdropped = false;

		DataFlavor[] flav = dtde.getCurrentDataFlavors();

		for(DataFlavor dataFlavor : flav)
		{
			/*
			 * Here we will drop files, but if there's no file list
			 * and there's text, we will drop that
			 */
			if(fdrop != null && !fdropped && dataFlavor.isFlavorJavaFileListType())
			{
				fdropped = true;

				Transferable tfer = dtde.getTransferable();

				try
				{
					if((dtde.getSourceActions() | DnDConstants.ACTION_LINK) > 0)
						dtde.acceptDrop(DnDConstants.ACTION_LINK);
					else if((dtde.getSourceActions() | DnDConstants.ACTION_COPY) > 0)
						dtde.acceptDrop(DnDConstants.ACTION_COPY);
					else
						dtde.acceptDrop(DnDConstants.ACTION_NONE);

					// The cast is unchecked because the file-list flavour yields a raw
					// java.util.List whose elements are File objects.
					@SuppressWarnings("unchecked")
					List<File> file_list = (List<File>) tfer.getTransferData(dataFlavor);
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

				Transferable tfer = dtde.getTransferable();

				try
				{
					if((dtde.getSourceActions() | DnDConstants.ACTION_LINK) > 0)
						dtde.acceptDrop(DnDConstants.ACTION_LINK);
					else if((dtde.getSourceActions() | DnDConstants.ACTION_COPY) > 0)
						dtde.acceptDrop(DnDConstants.ACTION_COPY);
					else
						dtde.acceptDrop(DnDConstants.ACTION_NONE);

					// Flavours not represented as String, such as streams, are read through
					// getReaderForText, which applies the flavour's charset. The text is collected
					// one char at a time until read returns -1.
					if(!String.class.equals(dataFlavor.getRepresentationClass()))
					{
						Reader reader = dataFlavor.getReaderForText(tfer);
						StringBuilder bout = new StringBuilder();

						for(int n = reader.read(); n != -1; n = reader.read())
							bout.append((char) n);
						tdrop.textDropped(bout.toString());
					}
					else
					{
						Object o = tfer.getTransferData(dataFlavor);

						// Only flavours whose class is String reach here; others are read above.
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
				// This asks for the file list as a newline-separated URI list held in a String,
				// for sources that offer no Java file list.
				DataFlavor flavour = new DataFlavor("text/uri-list;class=java.lang.String");
				Transferable tfer = dtde.getTransferable();

				if((dtde.getSourceActions() | DnDConstants.ACTION_LINK) > 0)
					dtde.acceptDrop(DnDConstants.ACTION_LINK);
				else if((dtde.getSourceActions() | DnDConstants.ACTION_COPY) > 0)
					dtde.acceptDrop(DnDConstants.ACTION_COPY);
				else
					dtde.acceptDrop(DnDConstants.ACTION_NONE);

				if(tfer.isDataFlavorSupported(flavour))
				{
					String data = (String) tfer.getTransferData(flavour);
					String[] uris = data.split("\n");
					File[] files = new File[uris.length];

					for(int i = 0; i < uris.length; i++)
						files[i] = new File(new URI(uris[i].trim()));
					fdrop.filesDropped(files);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * The drag callbacks only notify the status listener; they neither accept nor reject the drag.
	 */
	@Override
	public void dragEnter(DropTargetDragEvent dtde)
	{
		if(statusListener != null)
			statusListener.dragEnter();
	}


	@Override
	public void dragExit(DropTargetEvent dte)
	{
		if(statusListener != null)
			statusListener.dragExit();
	}


	@Override
	public void dragOver(DropTargetDragEvent dtde)
	{
		if(statusListener != null)
			statusListener.dragOver();
	}


	public void setStatusListener(DropStatusListener listener)
	{
		statusListener = listener;
	}


	/**
	 * 
	 * @see java.awt.dnd.DropTargetAdapter#drop(java.awt.dnd.DropTargetDropEvent)
	 */
	@Override
	public void drop(DropTargetDropEvent dtde)
	{
		try
		{
			addListFromDrop(dtde);
			// Both paths end with dropComplete(true), so the source is told the drop succeeded
			// whatever happened inside addListFromDrop.
			dtde.dropComplete(true);
		}
		catch(Throwable e)
		{
			dtde.dropComplete(true);
		}
	}
}
