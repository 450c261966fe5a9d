/*
 * Edits the settings of a file log target: a directory, a log name, and two check boxes for XML
 * output and time stamps. The superclass drives the form: initUI builds it once, initWithTarget
 * copies a target's fields into the controls, and populateTarget copies them back. Edits in any
 * control reach the inherited change listener, and the form reports itself complete only when both
 * text fields hold text.
 */
package utils.loggingframework.targets.file;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * A class providing configuration for a {@link FileTarget}
 */
public class FileTargetUI
	extends AbstractTargetUI
{
	private ColorPropagatingGBPanel rootComponent = new ColorPropagatingGBPanel();
	private JLabel directoryLabel = new JLabel();
	private JLabel logNameLabel = new JLabel();
	private JTextField directoryField = new JTextField();
	private JTextField logNameField = new JTextField();
	private JCheckBox timeStampBox = new JCheckBox();
	private JCheckBox logAsXML = new JCheckBox();


	/**
	 * @see utils.loggingframework.targets.AbstractTargetUI#notifyIfComplete()
	 */
	@Override
	public void notifyIfComplete()
	{
		// Both fields are required, and any character counts as text, so a single space in each is
		// enough to report complete.
		if (directoryField.getText().length() > 0 && logNameField.getText().length() > 0)
			notifyComplete();
		else
			notifyIncomplete();
	}

	/** Handle build and layout of UI */
	@Override
	protected void initUI()
	{
		logNameLabel.setText(bundle.getString("TARGET_UI_FILE_LOGNAME"));
		directoryLabel.setText(bundle.getString("TARGET_UI_FILE_DIRECTORY"));
		timeStampBox.setText(bundle.getString("TARGET_UI_FILE_TIMESTAMP"));
		logAsXML.setText(bundle.getString("TARGET_UI_FILE_XML"));
		
		// Labels sit in column 0 anchored east and fields in column 1 anchored west, giving one
		// row per setting; the two check boxes take rows 2 and 3 in the field column.
		rootComponent.add(logNameLabel, 0,0,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.NONE, new ScaledInsets(3,3,3,3));
		rootComponent.add(logNameField, 1,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE, new ScaledInsets(3,3,3,3));
		
		rootComponent.add(directoryLabel, 0,1,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.NONE, new ScaledInsets(3,3,3,3));
		rootComponent.add(directoryField, 1,1,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE, new ScaledInsets(3,3,3,3));
		
		rootComponent.add(logAsXML, 1,2,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
		
		rootComponent.add(timeStampBox, 1,3,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
		
		// Widths go through the look and feel's scale call so the fields grow with the UI scale
		// factor.
		SwingUtil.setWidth(logNameField, QuaneVikLookAndFeel.scale(200));
		SwingUtil.setWidth(directoryField, QuaneVikLookAndFeel.scale(300));
		directoryField.addKeyListener(changedAllListener);
		logNameField.addKeyListener(changedAllListener);
		
		timeStampBox.addActionListener(changedAllListener);
		logAsXML.addActionListener(changedAllListener);
		// This second listener on the XML box keeps the enabled state of the time stamp box in
		// step with each click.
		logAsXML.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				checkEnabled();
			}
		});
	}

	
	/**
	 * Only the enabled state changes, so a time stamp box that was ticked before XML was chosen
	 * stays ticked.
	 */
	private void checkEnabled() {
		// Don't allow timestamps to be used with log as XML.
		timeStampBox.setEnabled(!logAsXML.isSelected());
	}


	/**
	 * @see utils.loggingframework.targets.AbstractTargetUI#getRootComponent()
	 */
	@Override
	public JComponent getRootComponent()
	{
		return rootComponent;
	}

	/**
	 * @see utils.loggingframework.targets.AbstractTargetUI#populateTarget(utils.loggingframework.targets.AbstractTarget)
	 */
	@Override
	public void populateTarget(AbstractTarget target)
	{
		// Targets of any other type are left untouched.
		if (!(target instanceof FileTarget))
			return;
		FileTarget fileTarget = (FileTarget)target;
		fileTarget.logFileLocation = directoryField.getText();
		fileTarget.logFileName = logNameField.getText();
		fileTarget.timestamp = timeStampBox.isSelected();
		fileTarget.logAsXML = logAsXML.isSelected();
	}

	/**
	 * @see utils.loggingframework.targets.AbstractTargetUI#initWithTarget(utils.loggingframework.targets.AbstractTarget)
	 */
	@Override
	public void initWithTarget(AbstractTarget target)
	{
		if (!(target instanceof FileTarget))
			return;
		FileTarget ft = (FileTarget)target;
		
		directoryField.setText(ft.logFileLocation);
		logNameField.setText(ft.logFileName);
		timeStampBox.setSelected(ft.timestamp);
		logAsXML.setSelected(ft.logAsXML);
		
		// setSelected does not fire action events, so the XML box listener that normally calls
		// checkEnabled does not run here; without this call, a loaded XML target would leave the
		// time stamp box enabled.
		checkEnabled();
	}

}
