package com.syrorio.sdesktop.client.gui.filetransfer.filelists;

import com.syrorio.sdesktop.client.gui.filetransfer.FileTransferPanel;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

/**
 * Files dropped onto the remote list from this machine are uploaded into its current folder.
 */
public class FTPDropTargetListener extends DropTargetAdapter {
    private final FileTransferPanel fileTransferPanel;

    public FTPDropTargetListener(FileTransferPanel fileTransferPanel) {
        this.fileTransferPanel = fileTransferPanel;
    }

    /** Anything but a list of files is ignored; the drop always completes. */
    @SuppressWarnings("unchecked")
    @Override
    public void drop(DropTargetDropEvent dtde) {
        try {
            dtde.acceptDrop(DnDConstants.ACTION_COPY);
            fileTransferPanel.upload((List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor));
        } catch (Exception x) {
            System.out.println("[FTPDropTargetListener] Drop ignored: " + x);
        }
        dtde.dropComplete(true);
    }
}
