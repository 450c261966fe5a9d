/*
 * Swing editor for a NotifyTechTarget, with a technician picker at the top, title and message
 * fields with a variable inserter below, and a padding panel taking the leftover height. initUI
 * builds the layout and must run before setEventsToTarget, which feeds the variable panel it
 * creates. setEventsToTarget should also come before initWithTarget, whose default texts depend on
 * whether the events include located alerts. populateTarget writes the edited state back, and
 * picker changes or variable insertions are reported through notifyComplete.
 */
package com.syrorio.shelp.proxy.logging.targets.notifytech;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;
import com.syrorio.shelp.tech.utils.TechnicianPickerPanel;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.loggingframework.targets.VariableUtil;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

public class NotifyTechTargetUI extends AbstractTargetUI {

	private GbPanel rootComponent = new GbPanel(new ScaledInsets(3,3,3,3));
	/**
	 * Every change in the picker is reported upward as an edit.
	 */
	private TechnicianPickerPanel pickerPanel = new TechnicianPickerPanel(false, Language.get("NOTIFY_TECH_LABEL"),Language.get("NOTIFY_TECH_NONE"),new ActionListener(){
		public void actionPerformed(ActionEvent e) {
			notifyIfComplete();
		}
	});
	
	private JTextField title = new JTextField();
	private JTextField message = new JTextField();
	
	private VariablePanel variablePanel;
	/**
	 * Set by setEventsToTarget and used by initWithTarget to choose the default title and message.
	 */
	private boolean isHandlingLocatedAlertEvents = false;
	
	@Override
	public JComponent getRootComponent() {
		return rootComponent;
	}

	/**
	 * Copies recipients, names and both texts exactly as shown, with no check for empty fields.
	 */
	public void populateTarget(AbstractTarget target){
		NotifyTechTarget ntt = (NotifyTechTarget)target;
		ntt.setNotify(pickerPanel.isNotifyAll(), pickerPanel.getTechIDs(), pickerPanel.getGroupIDs(),pickerPanel.getTechNames(),pickerPanel.getGroupNames());
		ntt.setTitle(title.getText());
		ntt.setMessage(message.getText());
	}
	
	@Override
	public void setEventsToTarget(LogEvent[] events) {
		// An equal event array returns early, so the flag and variable list are rebuilt only when
		// the events change; a null array leaves the flag at its previous value.
		if (Arrays.equals(events, this.events))
			return;
		super.setEventsToTarget(events);
		if(events != null){
			isHandlingLocatedAlertEvents = false;
			for(LogEvent e : events){
				if(e instanceof LocatedAlertLogEvent){
					isHandlingLocatedAlertEvents = true;
					break;
				}
			}
		}
		// Offers only the variables VariableUtil finds common to the given events.
		LogEvent.LogEventVariable[] commonVariables = VariableUtil.getCommonVariables(events);
		variablePanel.setVariables(commonVariables);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		rootComponent.setEnabled(enabled);
		pickerPanel.setEnabled(enabled);
	}

	
	public void notifyIfComplete() {
		notifyComplete();
	}

	/**
	 * Saved texts take precedence over defaults. A null title gets the localized alert or event
	 * title, and a null message gets the alert template with ${alertName}, ${machineName} and
	 * ${isTrigger} placeholders, or an empty string for plain events.
	 */
	public void initWithTarget(AbstractTarget target) {
		if(!(target instanceof NotifyTechTarget))
			return;
		NotifyTechTarget ntt = (NotifyTechTarget)target;
		pickerPanel.setSettings(ntt.notifyAllTechs(), ntt.notifyGroups(), ntt.notifyTechs(), ntt.getGroupNames(), ntt.getTechNames());
		if(ntt.getTitle() != null){
			title.setText(ntt.getTitle());
		} else if(isHandlingLocatedAlertEvents){
			title.setText(Language.get("NOTIFY_ALERT_TITLE"));
		} else {
			title.setText(Language.get("NOTIFY_EVENT_TITLE"));
		}
		
		if(ntt.getMessage() != null){
			message.setText(ntt.getMessage());
		} else if(isHandlingLocatedAlertEvents){
			message.setText(Language.get("NOTIFY_ALERT_MSG",new Object[] { "${alertName}","${machineName}","${isTrigger}" }));
		} else {
			message.setText("");
		}
	}

	@Override
	protected void initUI() {
		rootComponent.setBackground(style.getInnerBorderColor());
		
		pickerPanel.setBackground(style.getInnerBorderColor());
		GbPanel notifyPanel = new GbPanel(new ScaledInsets(0,0,3,0));
		notifyPanel.setBackground(style.getInnerBorderColor());
		notifyPanel.add(pickerPanel.getRootComponent(), 0, 0, 1, 1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		
		// The anonymous subclass routes each variable insertion into notifyIfComplete, so
		// inserting a variable counts as an edit just like a picker change.
		variablePanel = new VariablePanel(new JTextComponent[]{title,message}){
			protected void notifyChange() {
				notifyIfComplete();
			}
		};
		GbPanel messagePanel = new GbPanel(new ScaledInsets(3,3,3,3));
		messagePanel.setBackground(style.getInnerBorderColor());
		messagePanel.add(new JLabel(Language.get("NOTIFY_TECH_TITLE")), 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE,new Insets(3,0,3,3));
		messagePanel.add(title, 1, 0, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,new Insets(3,3,3,0));
		messagePanel.add(new JLabel(Language.get("NOTIFY_TECH_MESSAGE")), 0, 1, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE,new Insets(3,0,3,3));
		messagePanel.add(message, 1, 1, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,new Insets(3,3,3,0));
		
		messagePanel.add(variablePanel.rootComponent, 1, 2, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(3,3,3,0));
		variablePanel.rootComponent.setBackground(style.getInnerBorderColor());
		
		// Y advances one row per component, and the padding panel's vertical weight of 1000
		// absorbs the extra height so the picker and fields stay at the top.
		int Y = 0;
		rootComponent.add(notifyPanel, 0, Y++, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		rootComponent.add(messagePanel, 0, Y++, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		JPanel paddy = new JPanel();paddy.setBackground(style.getInnerBorderColor());
		rootComponent.add(paddy, 0, Y++, 1, 1, 1,1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

	}

	

}
