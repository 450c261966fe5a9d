/*
 * Receives AWT drops on any component it is attached to, passing dropped files to a
 * FileDropListener and dropped text to a TextDropListener. Drag enter, over and exit only notify
 * an optional DropStatusListener. drop runs addListFromDrop and then reports the drop as complete
 * in every case. Within one drop, each listener gets at most one call from the flavour loop. If a
 * file listener is set but no Java file-list flavour was offered, the handler then tries to read a
 * text/uri-list and turn each line into a File.
 */
package utils.swing.dnd.awt;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.Reader;
import java.net.URI;
import java.util.List;

import utils.swing.dnd.FileDropListener;
import utils.swing.dnd.TextDropListener;

/**
 * Handles distribution of dragged files to whatever functionality
 * provided by a class implementing <CODE>FileDropListener</CODE>,
 * and of dragged text to a <CODE>TextDropListener</CODE>.<P>
 * Handles dropped files bundled into a list, falling back to
 * a URI list.
 */


public class DragAndDropHandler implements DropTargetListener
    {
    /**
     * Either listener may be null, and a null listener switches off its path in addListFromDrop.
     */
    FileDropListener fdrop;
    TextDropListener tdrop;
    DropStatusListener statusListener;

    /*=============================================================*
    * Constructors
    *==============================================================*/
    public DragAndDropHandler(FileDropListener f)
        {
        fdrop = f;
        }
    public DragAndDropHandler(TextDropListener f)
        {
        tdrop = f;
        }
    public DragAndDropHandler(FileDropListener f, TextDropListener t)
        {
        fdrop = f;
        tdrop = t;
        }

    public void addDragAndDropToComponent(Component c)
        {
        // The new DropTarget attaches itself to the component with this handler as its listener,
        // so the returned object need not be kept.
        new DropTarget(c, this);
        }

    /*=============================================================*
    * Main implementation for reading a dragged file.
    * Extract files or text from the drop data and call the
    * listeners with them.
    *==============================================================*/
    private void addListFromDrop(DropTargetDropEvent dtde)
        {
        // These flags stop a second matching flavour from calling the same listener again during
        // one drop.
        boolean fdropped = false;
        boolean tdropped = false;
        DataFlavor[] flav = dtde.getCurrentDataFlavors();
        for(int i = 0 ; i < flav.length ; i++)
            {
            if (fdrop != null && !fdropped && flav[i].isFlavorJavaFileListType())
                {
                fdropped = true;
                Transferable tfer = dtde.getTransferable();
                try
                    {
                    // LINK is preferred over COPY. For example, source actions COPY|MOVE accept
                    // COPY, and MOVE alone accepts ACTION_NONE. The drop is accepted before its
                    // data is read.
                    if ((dtde.getSourceActions() & DnDConstants.ACTION_LINK) > 0)
                        dtde.acceptDrop(DnDConstants.ACTION_LINK);
                    else if ((dtde.getSourceActions() & DnDConstants.ACTION_COPY) > 0)
                        dtde.acceptDrop(DnDConstants.ACTION_COPY);
                    else
                        dtde.acceptDrop(DnDConstants.ACTION_NONE);

                    // The list is raw, so toArray into a File[] throws if an element is not a
                    // File. That exception is caught below and printed, and no files are
                    // delivered.
                    List file_list =(List)tfer.getTransferData(flav[i]);

                    File[] files = new File[file_list.size()];
                    file_list.toArray(files);
                    fdrop.filesDropped(files);
                    }
                catch (Exception e)
                    {
                    e.printStackTrace();
                    }
                }
            else if (tdrop != null && !tdropped && flav[i].isFlavorTextType())
                {
                tdropped = true;
                Transferable tfer = dtde.getTransferable();
                try
                    {
                    if ((dtde.getSourceActions() & DnDConstants.ACTION_LINK) > 0)
                        dtde.acceptDrop(DnDConstants.ACTION_LINK);
                    else if ((dtde.getSourceActions() & DnDConstants.ACTION_COPY) > 0)
                        dtde.acceptDrop(DnDConstants.ACTION_COPY);
                    else
                        dtde.acceptDrop(DnDConstants.ACTION_NONE);

                    // Text flavours backed by something other than String are read through the
                    // flavour's Reader one char at a time until read returns -1.
                    if (!String.class.equals(flav[i].getRepresentationClass()))
                        {
                        Reader reader = flav[i].getReaderForText(tfer);
                        StringBuilder text =
                            new StringBuilder();
                        for(int n = reader.read(); n != -1; n = reader.read())
                            {
                            text.append((char)n);
                            }
                        tdrop.textDropped(text.toString());
                        }
                    else
                        {
                        Object o;
                        // String-backed flavours are fetched directly. Any other object type is
                        // only logged.
                        if ((o = tfer.getTransferData(flav[i])) instanceof String)
                            tdrop.textDropped((String)o);
                        else
                            System.out.println("Failed drop: "+o.getClass());
                        }
                    }
                catch (Exception e)
                    {
                    e.printStackTrace();
                    }
                }
            }
        // This also runs when the text path has already handled the drop, as long as a file
        // listener is set. If the uri-list flavour cannot be read, the exception is caught and
        // printed.
        if (fdrop != null && !fdropped)
            {
            try
                {
                DataFlavor flavour = new DataFlavor("text/uri-list;class=java.lang.String");
                fdropped = true;
                Transferable tfer = dtde.getTransferable();

                if ((dtde.getSourceActions() & DnDConstants.ACTION_LINK) > 0)
                    dtde.acceptDrop(DnDConstants.ACTION_LINK);
                else if ((dtde.getSourceActions() & DnDConstants.ACTION_COPY) > 0)
                    dtde.acceptDrop(DnDConstants.ACTION_COPY);
                else
                    dtde.acceptDrop(DnDConstants.ACTION_NONE);

                String data = (String)tfer.getTransferData(flavour);
                String[] uris = data.split("\n");

                File[] files = new File[uris.length];
                for(int i = 0 ; i < uris.length ; i++)
                    files[i] = new File(new URI(uris[i].trim()));

                fdrop.filesDropped(files);
                }
            catch (Exception e)
                {
                e.printStackTrace();
                }
            }
        }

    /*=============================================================*
    * Implements listener
    *==============================================================*/
    public void dragEnter(DropTargetDragEvent dtde)
        {
        // statusListener stays null until setStatusListener is called, so these callbacks do
        // nothing by default.
        if (statusListener != null)
            statusListener.dragEnter();
        }

    public void dragExit(DropTargetEvent dte)
        {
        if (statusListener != null)
            statusListener.dragExit();
        }

    public void dragOver(DropTargetDragEvent dtde)
        {
        if (statusListener != null)
            statusListener.dragOver();
        }

    public void setStatusListener(DropStatusListener listener)
        {
        statusListener = listener;
        }

    public void drop(DropTargetDropEvent dtde)
        {
        try
            {
            // dropComplete(true) is reported whether or not any listener received data, and
            // whatever was thrown.
            addListFromDrop(dtde);
            dtde.dropComplete(true);
            }
        catch (ClassCastException e)
            { // Ignore - complete the drop anyway.
            dtde.dropComplete(true);
            }
        catch (NullPointerException e)
            { // Ignore - complete the drop anyway.
            dtde.dropComplete(true);
            }
        catch (Throwable t)
            {
            dtde.dropComplete(true);
            }
        }

    /**
     * Changes of drop action during a drag are ignored.
     */
    public void dropActionChanged(DropTargetDragEvent dtde)
        {
        }
    }
