/*
 * Builds a Swing form for a FileTarget with a log name, a directory and two check boxes;
 * initWithTarget copies a target's settings into it and populateTarget writes them back. Every
 * edit goes to the inherited changedAllListener, and the form counts as complete once both text
 * fields are non-empty. The timestamp box is disabled while XML output is chosen, since FileTarget
 * writes XML lines without a timestamp.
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

public class FileTargetUI extends AbstractTargetUI
{
	private ColorPropagatingGBPanel rootComponent = new ColorPropagatingGBPanel();
	private JLabel directoryLabel = new JLabel();
	private JLabel logNameLabel = new JLabel();
	private JTextField directoryField = new JTextField();
	private JTextField logNameField = new JTextField();
	private JCheckBox timeStampBox = new JCheckBox();
	private JCheckBox logAsXML = new JCheckBox();

	@Override
	public void notifyIfComplete()
	{
		// Only emptiness is checked, so any non-empty text, even spaces, counts as complete.
		if(directoryField.getText().length() > 0 && logNameField.getText().length() > 0)
			notifyComplete();
		else
			notifyIncomplete();
	}

	@Override
	protected void initUI()
	{
		logNameLabel.setText(bundle.getString("TARGET_UI_FILE_LOGNAME"));
		directoryLabel.setText(bundle.getString("TARGET_UI_FILE_DIRECTORY"));
		timeStampBox.setText(bundle.getString("TARGET_UI_FILE_TIMESTAMP"));
		logAsXML.setText(bundle.getString("TARGET_UI_FILE_XML"));

		// Labels sit right-aligned in column 0 with their fields in column 1; both check boxes go
		// in column 1 below the fields, on rows 2 and 3.
		rootComponent.add(logNameLabel, 0, 0, 1, 1, 0, 1, GridBagConstraints.EAST, 0,
				new ScaledInsets(3, 3, 3, 3));
		rootComponent.add(logNameField, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, 0,
				new ScaledInsets(3, 3, 3, 3));

		rootComponent.add(directoryLabel, 0, 1, 1, 1, 0, 1, GridBagConstraints.EAST, 0,
				new ScaledInsets(3, 3, 3, 3));
		rootComponent.add(directoryField, 1, 1, 1, 1, 1, 1, GridBagConstraints.WEST, 0,
				new ScaledInsets(3, 3, 3, 3));

		rootComponent.add(logAsXML, 1, 2, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);

		rootComponent.add(timeStampBox, 1, 3, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);

		SwingUtil.setWidth(logNameField, QuaneVikLookAndFeel.scale(200));
		SwingUtil.setWidth(directoryField, QuaneVikLookAndFeel.scale(300));

		directoryField.addKeyListener(changedAllListener);
		logNameField.addKeyListener(changedAllListener);
		timeStampBox.addActionListener(changedAllListener);
		logAsXML.addActionListener(changedAllListener);
		// A second listener on the XML box updates the timestamp box's enabled state on each
		// click.
		logAsXML.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				checkEnabled();
			}
		});
	}

	private void checkEnabled()
	{
		timeStampBox.setEnabled(!logAsXML.isSelected());
	}

	public JComponent getRootComponent()
	{
		return rootComponent;
	}

	public void setEnabled(boolean enabled)
	{
	}

	public void populateTarget(AbstractTarget target)
	{
		// Any other target type is left untouched, and perMachine is not written by this form.
		if(target instanceof FileTarget == false)
			return;

		FileTarget fileTarget = (FileTarget) target;
		fileTarget.logFileLocation = directoryField.getText();
		fileTarget.logFileName = logNameField.getText();
		fileTarget.timestamp = timeStampBox.isSelected();
		fileTarget.logAsXML = logAsXML.isSelected();
	}

	@Override
	public void initWithTarget(AbstractTarget target)
	{
		if(target instanceof FileTarget == false)
			return;

		FileTarget ft = (FileTarget) target;
		directoryField.setText(ft.logFileLocation);
		logNameField.setText(ft.logFileName);
		timeStampBox.setSelected(ft.timestamp);
		logAsXML.setSelected(ft.logAsXML);
		// setSelected fires no action events, so the enabled state must be updated here by hand
		// after loading.
		checkEnabled();
	}
}
