/*
 * Builds a Swing form for an HTTPPostTarget with a URL field and two radio buttons choosing XML or
 * form-encoded posting. initWithTarget loads a target into the form, populateTarget writes the URL
 * and format back, and typing in the URL field re-checks completeness and reports a change.
 */
package utils.loggingframework.targets.httppost;

import java.awt.GridBagConstraints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class HTTPPostTargetUI extends AbstractTargetUI
{
	private ColorPropagatingGBPanel rootComponent = new ColorPropagatingGBPanel();

	private JLabel postURLLabel = new JLabel();
	private JTextField postURLField = new JTextField();

	private JRadioButton postAsXML = new JRadioButton();
	private JRadioButton postAsEncoded = new JRadioButton();

	private ButtonGroup group;

	public void setEnabled(boolean enabled)
	{
	}

	@Override
	public void notifyIfComplete()
	{
		// Any non-empty URL text counts as complete; its form is not checked.
		if(postURLField.getText().length() > 0)
			notifyComplete();
		else
			notifyIncomplete();
	}

	public JComponent getRootComponent()
	{
		return rootComponent;
	}

	@Override
	protected void initUI()
	{
		postURLLabel.setText(bundle.getString("TARGET_UI_HTTPPOST_URL"));
		postAsXML.setText(bundle.getString("TARGET_UI_HTTPPOST_XML"));
		postAsEncoded.setText(bundle.getString("TARGET_UI_HTTPPOST_ENCODED"));

		rootComponent.add(postURLLabel, 0, 0, 1, 1, 0, 1, GridBagConstraints.EAST, 0,
				new ScaledInsets(3, 3, 3, 3));
		rootComponent.add(postURLField, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, 0,
				new ScaledInsets(3, 3, 3, 3));

		// Each radio button spans both columns on its own row, the first with a larger top inset.
		rootComponent.add(postAsXML, 0, 1, 2, 1, 0, 1, GridBagConstraints.WEST, 0,
				new ScaledInsets(10, 3, 3, 3));
		rootComponent.add(postAsEncoded, 0, 2, 2, 1, 0, 1, GridBagConstraints.WEST, 0, new ScaledInsets(0, 3, 3,
				3));

		postURLField.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				notifyIfComplete();
				notifyChanged();
			}
		});

		// The ButtonGroup keeps exactly one of the two buttons selected, starting with XML.
		group = new ButtonGroup();
		group.add(postAsXML);
		group.add(postAsEncoded);
		postAsXML.setSelected(true);

		SwingUtil.setWidth(postURLField, QuaneVikLookAndFeel.scale(350));
	}

	public void populateTarget(AbstractTarget target)
	{
		if(target instanceof HTTPPostTarget == false)
			return;

		HTTPPostTarget postTarget = (HTTPPostTarget) target;
		postTarget.postAsXML = postAsXML.isSelected();
		// perMachine is not written by this form.
		postTarget.postURL = postURLField.getText();
	}

	public void initWithTarget(AbstractTarget target)
	{
		if(target instanceof HTTPPostTarget == false)
			return;

		HTTPPostTarget et = (HTTPPostTarget) target;
		postURLField.setText(et.postURL);

		// Selecting through the group's button models keeps the pair mutually exclusive when a
		// target is loaded.
		if(et.postAsXML)
			group.setSelected(postAsXML.getModel(), true);
		else
			group.setSelected(postAsEncoded.getModel(), true);
	}
}
