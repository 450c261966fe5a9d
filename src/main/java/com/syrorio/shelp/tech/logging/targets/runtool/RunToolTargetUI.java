/*
 * Builds the settings panel for a logging target that runs a toolbox tool, and moves the chosen
 * tool between that panel and a RunToolTarget. Four fields hold the choice: the tool ID and name,
 * and the owner ID and name. initWithTarget copies them in from a target, the picker popup
 * replaces them with the picked item and the current technician, and populateTarget writes them
 * back. initUI creates the labels that the summary uses, so it has to run before initWithTarget or
 * a pick.
 */
package com.syrorio.shelp.tech.logging.targets.runtool;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.logging.targets.runtool.RunToolTarget;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.access.AccessPanel;
import com.syrorio.shelp.tech.utils.tools.popup.PickToolPopup;

import java.awt.GridBagConstraints;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class RunToolTargetUI extends AbstractTargetUI {
	private final TechClient client;
	
	private final GbPanel rootComponent = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 3));
	private JLabel pickToolLabel;
	private JButton pickToolButton;
	private JLabel pickedToolLabel;
	
	
	/**
	 * A null or empty ID means no tool is picked; updateSummaryLabel then shows the grey "none"
	 * text.
	 */
	private String toolBoxItemID;
	private String toolBoxItemName;
	
	private int toolBoxOwner;
	private String toolBoxOwnerName;

	
	public RunToolTargetUI(TechClient client) {
		this.client = client;
	}
	
	
	@Override
	public JComponent getRootComponent() {
		return rootComponent;
	}
	
	
	
	@Override
	public void populateTarget(AbstractTarget target) {
		// Casts without checking the type, so a target of another class throws ClassCastException;
		// the fields may still be null if nothing was picked.
		RunToolTarget ntt = (RunToolTarget) target;
		ntt.setTooToRun(toolBoxItemID, toolBoxItemName, toolBoxOwner, toolBoxOwnerName);
	}
	
	@Override
	public void setEventsToTarget(LogEvent[] events) {
		// Arrays.equals compares element by element and treats two nulls as equal, so an unchanged
		// event list skips the superclass handling.
		if(Arrays.equals(events, this.events)) return;
		super.setEventsToTarget(events);
	}
	
	@Override
	public void notifyIfComplete() {
		// Reports the target as complete every time, even when no tool has been picked.
		notifyComplete();
	}
	
	
	@Override
	public void initWithTarget(AbstractTarget target) {
		if(!(target instanceof RunToolTarget)) return;
		RunToolTarget ntt = (RunToolTarget) target;
		
		toolBoxItemID = ntt.getToolBoxItemID();
		toolBoxOwner = ntt.getToolBoxOwnerID();
		
		toolBoxItemName = ntt.getToolName();
		toolBoxOwnerName = ntt.getToolBoxOwnerName();
		
		updateSummaryLabel();
	}
	
	private void updateSummaryLabel() {
		if(toolBoxItemID == null || toolBoxItemID.length() == 0) {
			pickedToolLabel.setIcon(null);
			pickedToolLabel.setText(Language.get("RUN_TOOL_NONE"));
			pickedToolLabel.setText("<html><font color=#626262>" + Language.get("RUN_TOOL_NONE"));
			return;
		}
		// Fills OWNED_BY with the tool name first and the owner name second, and shows the toolbox
		// item icon beside the text.
		pickedToolLabel.setText(Language.get("OWNED_BY", toolBoxItemName, toolBoxOwnerName));
		pickedToolLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.TOOLBOX_ITEM));
	}
	
	protected void showPickerDialog(TechClient client) {
		// The overrides adapt the generic picker: its dialogs attach to this panel's root pane,
		// confirmation is skipped by always returning true, and a pick stores the item with the
		// current technician as its owner.
		PickToolPopup popup = new PickToolPopup(1, PickToolPopup.getForAllOS(), client.getPermissions()) {
			@Override
			public RootPaneContainer getDialogContainer() {
				return SwingUtil.getRootPaneContainer(rootComponent);
			}
			@Override
			protected boolean showConfirmationDialog(String name) {
				return true;
			}
			@Override
			protected void pickedTool(ToolBoxItem pickedItem) {
				TransientTechUser user = client.getTechUser();
				
				toolBoxOwnerName = user.displayName;
				toolBoxOwner = user.uniqueID;
				
				toolBoxItemID = pickedItem.getID();
				toolBoxItemName = pickedItem.getName();
				
				// Listeners hear of completion first; the label refresh is queued with invokeLater
				// so that it runs on the event dispatch thread.
				notifyIfComplete();
				SwingUtilities.invokeLater(()-> updateSummaryLabel());
			}
			
		};

		// The popup is shown for the toolbox currently held by AccessPanel and is anchored at the
		// pick button.
		popup.show(AccessPanel.INSTANCE.getCurrentToolBox(), pickToolButton);
	}

	

	@Override
	protected void initUI() {
		pickToolLabel = new JLabel(Language.get("RUN_TOOL_LABEL"));
		pickedToolLabel = new JLabel();
		
		pickToolButton = new JButton(Language.get("RUN_TOOL_PICK_BUTTON"));
		
		GbPanel notifyPanel = new GbPanel(new ScaledInsets(0, 0, 3, 0));
		notifyPanel.add(pickToolLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 3, 3, 3));
		// Only the picked-tool label has weight 1, so it takes the spare width between the
		// fixed-size label and button.
		notifyPanel.add(pickedToolLabel, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(3, 3, 3, 3));
		notifyPanel.add(pickToolButton, 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(3, 3, 3, 3));
		
		int Y = 0;
		rootComponent.add(notifyPanel, 0, Y++, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		
	
		pickToolButton.addActionListener(e-> showPickerDialog(client));
	}
	
	
	
}
