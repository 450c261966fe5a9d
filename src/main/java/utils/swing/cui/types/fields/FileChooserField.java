/*
 * Lets the user pick a file or, in directory-only mode, a folder, and keeps the chosen absolute
 * path as the text of a label next to a choose button. That label text is the field's only value:
 * both readable and storable data return it, and setStorableFilledOutData and clearContents
 * overwrite it. After a path is picked, the form's change listener is notified through the shared
 * proxyChangeListener. toXML and fromXML persist the default path, button caption and
 * directory-only flag.
 */
package utils.swing.cui.types.fields;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

import org.w3c.dom.Element;

import utils.ostools.OSDirs;
import utils.swing.SafeJFileChooser;
import utils.swing.cui.types.ResultPair;
import utils.swing.layout.GbPanel;
import utils.xml.XML14Util;

public class FileChooserField extends AbstractField {
		
	public static final String FILECHOOSER_TYPE = "filechooser";
	
	/**
	 * Turn on/off native dialogs.
	 */
	private static final boolean USE_FILEDIALOG = true;
	
	private GbPanel chooserUI;
	private JLabel fileChoice;
	
	private JButton chooseButton;
	
	private String defaultValue = null;
	private boolean directoryOnly = false;
	
	private String buttonLabel;

	public FileChooserField(String label, ChangeListener changeListener,
		String buttonLabel) {
		super(FILECHOOSER_TYPE, label, changeListener);
		
		initUI(buttonLabel);
	}
	
	public void setTransientButtonImage(Icon icon) {
		chooseButton.setIcon(icon);
	}
	
	public void setBackground(Color backgroundColor) {
		super.setBackground(backgroundColor);
		
		chooserUI.setBackground(backgroundColor);
	}
	
	/**
	 * Calls clearContents so the new default shows at once; a null default blanks the displayed
	 * path.
	 */
	public void setDefaultFile(String defaultValue) {
		this.defaultValue = defaultValue;
		
		clearContents();
	}
	
	public void setDirectoryOnly(boolean directoryOnly) {
		this.directoryOnly = directoryOnly;
	}

	public void toXML(StringBuffer buffer, int tabs) {
		if (defaultValue != null) {
			buffer.append(XML14Util.getIndent(tabs)).append("<Default>" + XML14Util.escape(defaultValue) + "</Default>\n");
		}
		
		if (buttonLabel != null) {
			buffer.append(XML14Util.getIndent(tabs)).append("<ButtonLabel>" + XML14Util.escape(buttonLabel) + "</ButtonLabel>\n");
		}
		
		// Written only when true, so an absent element reads back as the default false.
		if (directoryOnly) {
			buffer.append(XML14Util.getIndent(tabs)).append("<DirectoryOnly>" + Boolean.toString(directoryOnly) + "</DirectoryOnly>\n");
		}
	}
	
	@Override
	public ResultPair getReadableFilledOutData(ResourceBundle bundle) {
		return new ResultPair(label, fileChoice.getText());
	}

	@Override
	public ResultPair getStorableFilledOutData() {
		return new ResultPair(label, fileChoice.getText());
	}
	
	public String getFileChoice() {
		return fileChoice.getText();
	}
	
	@Override
	public void setStorableFilledOutData(ResultPair data) {
		fileChoice.setText(data.getValue());
	}

	public static FileChooserField fromXML(Element element, ChangeListener changeListener) {
		String label = element.getAttribute("label");

		String defaultValue = XML14Util.getChildText(element, "Default", null);
		String buttonLabel = XML14Util.getChildText(element, "ButtonLabel", null);
		
		String directoryOnlyString = XML14Util.getChildText(element, "DirectoryOnly", null);

		FileChooserField cField = new FileChooserField(label, changeListener, buttonLabel);
		
		// Called even when the Default element is absent, which leaves the path text empty.
		cField.setDefaultFile(defaultValue);
		
		if (directoryOnlyString != null) {
			cField.setDirectoryOnly(Boolean.parseBoolean(directoryOnlyString));
		}
		

		return cField;	
	}

	private void initUI(String buttonLabel) {
		this.buttonLabel = buttonLabel;
		
		chooseButton = new JButton();
		
		// With no caption the button stays blank, unless an icon is given later through
		// setTransientButtonImage.
		if (buttonLabel != null) {
			chooseButton.setText(buttonLabel);
		}
		
		fileChoice = new JLabel();
		fileChoice.setForeground(Color.DARK_GRAY);
					
		chooseButton.addActionListener(new FileChooserListener());
		
		chooserUI = new GbPanel();
		
		chooserUI.add(fileChoice, 0,0, 1, 1, 1,1, GridBagConstraints.CENTER, 1);
		chooserUI.add(chooseButton, 1,0, 1, 1, 0,1, GridBagConstraints.CENTER, 1);
}
	
	/**
	 * Cancelling either dialog leaves the current path unchanged and sends no change notification.
	 */
	class FileChooserListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (!directoryOnly && USE_FILEDIALOG) {
				File file = SafeJFileChooser.pickFile(chooserUI);
				
				if (file != null) {
					fileChoice.setText(file.getAbsolutePath());

					// The proxy ignores its event argument, so null is enough to forward the
					// change to the form's listener.
					proxyChangeListener.actionPerformed(null);
				}
			} else {
		    	SafeJFileChooser fc = SafeJFileChooser.getSafeJFileChooser();
		    	    	
		    	if (directoryOnly) {
		    		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		    	} else {
		    		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);		    		
		    	}
		    	// Each dialog opens on the desktop directory, not on the path chosen earlier.
		    	fc.setCurrentDirectory(OSDirs.getDesktopDir());
		    	fc.setMultiSelectionEnabled(false);
		    	
		    	int returnVal = fc.showOpenDialog(null);

		    	if (returnVal == JFileChooser.APPROVE_OPTION) {
		    		File file = fc.getSelectedFile();

		    		fileChoice.setText(file.getAbsolutePath());
		    		
		    		proxyChangeListener.actionPerformed(null);
		    	}		    	
			}
		}		
	}
	
	@Override
	public JComponent getComponent() {
		return chooserUI;
	}

	@Override
	public void clearContents() {
		// Resets to the default path when one is set, and to an empty string otherwise.
		if (defaultValue != null) {
			fileChoice.setText(defaultValue);
		} else {
			fileChoice.setText("");
		}
	}
}
