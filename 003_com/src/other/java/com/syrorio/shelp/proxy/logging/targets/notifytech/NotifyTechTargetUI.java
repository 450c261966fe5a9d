/*
 * Swing editor for a NotifyTechTarget. It shows a technician/group picker above title and message
 * fields, plus a variable panel tied to those two fields that lists the variables the chosen
 * events share. initUI builds the layout and the variable panel. setEventsToTarget records which
 * events the target will receive and refreshes those variables. initWithTarget loads a target's
 * settings, falling back to default texts, and populateTarget writes the edited values back.
 * Picker actions and variable-panel changes both call notifyIfComplete, which reports completion
 * unconditionally.
 */
package com.syrorio.shelp.proxy.logging.targets.notifytech;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;
import com.syrorio.shelp.tech.utils.TechnicianPickerPanel;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.loggingframework.targets.VariableUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

/**
 * The UI for a NotifyTechTarget.
 */
public class NotifyTechTargetUI extends AbstractTargetUI
{
	private GbPanel rootComponent = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 3));
	
	/**
	 * Any change in the picker reports the editor as complete right away.
	 */
	private TechnicianPickerPanel pickerPanel = new TechnicianPickerPanel(false, Language.get("NOTIFY_TECH_LABEL"), Language.get("NOTIFY_TECH_NONE"), new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent e)
		{
			notifyIfComplete();
		}});
	
	private JTextField title = new JTextField();
	private JTextField message = new JTextField();
	
	private VariablePanel variablePanel;
	
	/**
	 * Chooses the default title and message in initWithTarget. It is only updated when
	 * setEventsToTarget receives a non-null array.
	 */
	private boolean isHandlingLocatedAlertEvents = false;
	
	@Override
	public JComponent getRootComponent()
	{
		return rootComponent;
	}

	@Override
	public void populateTarget(AbstractTarget target)
	{
		// The cast throws ClassCastException for any other target type, unlike initWithTarget,
		// which ignores such targets.
		NotifyTechTarget ntt = (NotifyTechTarget) target;
		
		ntt.setNotify(pickerPanel.isNotifyAll(), pickerPanel.getTechIDs(), pickerPanel.getGroupIDs(), pickerPanel.getTechNames(), pickerPanel.getGroupNames());
		ntt.setTitle(title.getText());
		ntt.setMessage(message.getText());
	}

	@Override
	public void setEventsToTarget(LogEvent[] events)
	{
		// Ensure we're not putting ourselves through the trouble of this for no reason.
		if(Arrays.equals(events, this.events))
			return;
		
		// Reached only when the new array differs element by element from the stored one.
		super.setEventsToTarget(events);
		
		// A null array leaves the flag as it was. Otherwise one located alert among the events is
		// enough to switch the defaults to alert texts.
		if(events != null)
		{
			// Check for located alert events.
			isHandlingLocatedAlertEvents = false;
			for(LogEvent e : events)
			{
				if(e instanceof LocatedAlertLogEvent)
				{
					isHandlingLocatedAlertEvents = true;
					break;
				}
			}
		}
		
		// variablePanel is only assigned in initUI, so this call relies on initUI having run
		// first.
		LogEvent.LogEventVariable[] commonVariables = VariableUtil.getCommonVariables(events);
		variablePanel.setVariables(commonVariables);
		
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		rootComponent.setEnabled(enabled);
		pickerPanel.setEnabled(enabled);
	}

	@Override
	public void notifyIfComplete()
	{
		// No validation is done; every edit counts as complete.
		notifyComplete();
	}

	@Override
	public void initWithTarget(AbstractTarget target)
	{
		if(!(target instanceof NotifyTechTarget))
			return;
		
		NotifyTechTarget ntt = (NotifyTechTarget) target;
		
		pickerPanel.setSettings(ntt.notifyAllTechs(), ntt.notifyGroups(), ntt.notifyTechs(), ntt.getGroupNames(), ntt.getTechNames());
		
		// Stored texts win. Defaults apply only when the target has none, so setEventsToTarget
		// must run before this for alert defaults to be chosen.
		if(ntt.getTitle() != null)
			title.setText(ntt.getTitle());
		else if(isHandlingLocatedAlertEvents)
			title.setText(Language.get("NOTIFY_ALERT_TITLE"));
		else
			title.setText(Language.get("NOTIFY_EVENT_TITLE"));
		
		if(ntt.getMessage() != null)
			message.setText(ntt.getMessage());
		else if(isHandlingLocatedAlertEvents)
			message.setText(Language.get("NOTIFY_ALERT_MSG", "${alertName}", "${machineName}", "${isTrigger}"));
		else
			message.setText("");
	}

	@Override
	protected void initUI()
	{
		GbPanel notifyPanel = new ColorPropagatingGBPanel(new ScaledInsets(0, 0, 3, 0));
		notifyPanel.add(pickerPanel.getRootComponent(), 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		
		// Built here rather than at field declaration because it needs the title and message
		// fields, and its change hook triggers the same completion notice as the picker.
		variablePanel = new VariablePanel(new JTextComponent[]{title, message}){
			@Override
			protected void notifyChange()
			{
				notifyIfComplete();
			}
		};
		
		GbPanel messagePanel = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 3));
		messagePanel.add(new JLabel(Language.get("NOTIFY_TECH_TITLE")), 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(3, 0, 3, 3));
		messagePanel.add(title, 1, 0, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 3, 3, 0));
		
		messagePanel.add(new JLabel(Language.get("NOTIFY_TECH_MESSAGE")), 0, 1, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(3, 0, 3, 3));
		messagePanel.add(message, 1, 1, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 3, 3, 0));
		messagePanel.add(variablePanel.rootComponent, 1, 2, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3, 3, 3, 0));
		
		// Y++ places the picker panel in row 0 and the message panel in row 1.
		int Y = 0;
		rootComponent.add(notifyPanel, 0, Y++, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		rootComponent.add(messagePanel, 0, Y++, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
	}
}
