/*
 * Writes a StyledDocument's content as plain text or HTML. saveTranscript copies the plain text to
 * the clipboard and then shows a confirmation dialog. saveAsHtml and saveAsText write the whole
 * document to a file through an HTMLEditorKit or a DefaultEditorKit.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.shelp.common.Language;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLEditorKit;

import utils.files.FileUtil;
import utils.swing.SwingUtil;
import utils.swing.dialog.jdialog.MessageDialog;
import utils.swing.images.ImageLoader;

public class TranscriptSaver {

    /**
     * Copies the transcript to the clipboard and shows a confirmation dialog
     */
    public static void saveTranscript(Component parent, StyledDocument doc) {
    	// A null parent returns before anything is copied, since the dialog is built on the
    	// parent's frame.
    	if(parent == null)
    		return;

    	// Any exception from copying or from the dialog is only printed; if copying fails, no
    	// dialog appears.
    	try {
        	TranscriptSaver.saveToClipboard(doc);
        	MessageDialog confirmationDialog = MessageDialog.getDecoratedDialog(
        			SwingUtil.getParentFrame(parent),
        			420,
        			Language.get("TRANSCRIPT_SAVED"),
        			Language.get("CHAT_TRANSCRIPT"),
        			Language.get("CLOSE"),
        			null,
        			ImageLoader.getImageIcon("images/svg/computing/clipboard.svg,48"));
        	
			confirmationDialog.showDialog();	
		} catch (Exception ex) {
			ex.printStackTrace();
		}

    }


    private static void saveToClipboard(StyledDocument doc) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            DefaultEditorKit kit = new DefaultEditorKit();
            // DefaultEditorKit writes the text from offset 0 to getLength without styles, and the
            // buffered bytes are decoded as UTF-8 into the clipboard string.
            kit.write(bout, doc, 0, doc.getLength());
            ClipboardUtil.setClipboardAsText(bout.toString("UTF-8"));
        } finally {
            bout.close();
        }
    }
    
    public static void saveAsHtml(StyledDocument doc, File dst) throws Exception {
        // The stream is closed in finally even if the kit throws, which can leave a partly written
        // file behind.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
        try {
            HTMLEditorKit kit = new HTMLEditorKit();
            kit.write(out, doc, 0, doc.getLength());
        } finally {
            FileUtil.robustClose(out);
        }
    }

    /**
     * Works like saveAsHtml but writes the document as unstyled plain text.
     */
    public static void saveAsText(StyledDocument doc, File dst) throws Exception {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
        try {
            DefaultEditorKit kit = new DefaultEditorKit();
            kit.write(out, doc, 0, doc.getLength());
        } finally {
            FileUtil.robustClose(out);
        }
    }
}
