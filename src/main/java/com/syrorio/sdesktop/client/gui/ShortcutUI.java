/*
 * Collects a shortcut name and a target folder through a modal dialog. addFields builds a required
 * name field and a folder chooser that defaults to the desktop. Each edit of the name calls
 * changed, which enables OK only while the panel's input is valid. showDialog reads both values
 * once the dialog returns, and getCardName and getSaveToDir expose them.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.shelp.common.Language;

import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.RootPaneContainer;

import utils.ostools.OSDirs;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.FileChooserField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.contents.FixedWidthCUIPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;

public class ShortcutUI extends OKCancelDialogPanel implements AbstractField.ChangeListener{
	
	private String cardName=null;
	private String saveToDir=null;
	private FileChooserField fileChooserField;
	private FixedWidthCUIPanel cuiPanel;
	
	public ShortcutUI(){
		super(Language.get("SHORTCUT_OK"),Language.get("CANCEL"));
		setIcon(ImageLoader.getImageIcon("images/svg/general/star.svg,48"));
		setTitle(Language.get("SHORTCUT_DESCRIPTION"),false);
	}
	
	public void showDialog(RootPaneContainer rootPane){
		cuiPanel = new FixedWidthCUIPanel();
		addFields();
		setContent(cuiPanel);
		AbstractGlassDialog dialog = new AbstractGlassDialog(rootPane,450,this);
		dialog.setTitle(Language.get("SHORTCUT_TITLE"));
		dialog.showDialog();
		// Results are read whichever button closed the dialog, so isOK tells whether they were
		// confirmed. Index 0 is the name and index 1 the folder, matching the field order in
		// addFields.
		ResultPair[] filledOutResults = cuiPanel.getResults(Language.DEFLANG);
		cardName = filledOutResults[0].getValue();
		saveToDir = filledOutResults[1].getValue();
	}
	
	protected void addFields(){
		// This local shadows the cardName field; it is the only field that registers the dialog as
		// its change listener.
		TextField cardName = new TextField(Language.get("SHORTCUT_NAME"),this);
		cardName.setRequired(true);
		fileChooserField = new FileChooserField(Language.get("SHORTCUT_LOCATION"), null, (String)null);
		// The desktop's absolute path is the starting folder, so saveToDir has a value even if the
		// user never opens the chooser.
		fileChooserField.setDefaultFile(OSDirs.getDesktopDir().getAbsolutePath());
		fileChooserField.setTransientButtonImage(ImageLoader.getImageIcon("images/svg/files-folders/folder.svg,16"));
		cuiPanel.setFields(new CUIField[]{cardName, fileChooserField});
	}
	
	public String getCardName(){
		return cardName;
	}
	
	public String getSaveToDir(){
		return saveToDir;
	}
	
	/**
	 * Demo that opens the dialog on an empty frame and prints isOK and both collected values.
	 */
	public static void main(String[] args) throws IOException {
		Language.loadTranslations();
		JFrame frame = new QuaneVikFrame();
		frame.setSize(550, 330);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		ShortcutUI ui = new ShortcutUI();
		ui.showDialog(frame);
		System.out.println(ui.isOK());
		System.out.println(ui.getCardName());
		System.out.println(ui.getSaveToDir());
	}

	protected boolean isValid() {
		return cuiPanel.isInputValid();
	}
	
	@Override
	public void changed(AbstractField source){
		// Re-checked on every edit, so OK turns on and off as the required name field becomes
		// valid or invalid.
		this.setOkEnabled(isValid());
	}
	
}
