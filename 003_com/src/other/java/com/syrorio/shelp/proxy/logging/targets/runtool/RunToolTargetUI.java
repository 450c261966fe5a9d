/*
 * Editor panel for a RunToolTarget: a caption, a summary label and a button that opens a tool
 * picker popup. Choosing a tool stores its ID and name and takes the owner from the current tech
 * user. initWithTarget copies a target's values into the panel fields and populateTarget writes
 * them back through setTooToRun. The labels exist only after initUI has run, so updateSummaryLabel
 * depends on it.
 */
package com.syrorio.shelp.proxy.logging.targets.runtool;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.access.AccessPanel;
import com.syrorio.shelp.tech.utils.tools.popup.PickToolPopup;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class RunToolTargetUI extends AbstractTargetUI {

	private GbPanel  rootComponent = new ColorPropagatingGBPanel(new ScaledInsets(3,3,3,3));
 
	private JLabel  pickToolLabel;
	private JButton pickToolButton;
	private JLabel  pickedToolLabel;

	// Values set when picker is used
	private String toolBoxItemID;
	private String toolBoxItemName;
	private int toolBoxOwner;
	private String toolBoxOwnerName;	
	
	
	@Override
	public JComponent getRootComponent() {
		return rootComponent;
	}

	
	@Override
	public void populateTarget(AbstractTarget target) {
		// The cast fails with ClassCastException if a target of another type is passed.
		RunToolTarget ntt = (RunToolTarget)target;
		ntt.setTooToRun(toolBoxItemID, toolBoxItemName, toolBoxOwner, toolBoxOwnerName);
	}

	
	@Override	
	public void setEventsToTarget(LogEvent[] events) {
		// Skips the superclass update when the new array has the same elements, compared pairwise
		// with equals, as the stored one.
		if(Arrays.equals(events, this.events)){
			return;
		}
		super.setEventsToTarget(events);
	}


	@Override
	public void setEnabled(boolean enabled) {
		rootComponent.setEnabled(enabled);		
		pickToolLabel.setEnabled(enabled);
		pickedToolLabel.setEnabled(enabled);
		pickToolButton.setEnabled(enabled);
	}
	

	/**
	 * Reports completion unconditionally, whether or not a tool has been picked.
	 */
	@Override
	public void notifyIfComplete() {
		notifyComplete();
	}

	@Override
	public void initWithTarget(AbstractTarget target) {
		// Other target types return early and leave the panel fields unchanged.
		if ( !(target instanceof RunToolTarget)) {
			return;
		}
		RunToolTarget ntt = (RunToolTarget)target;
		
		toolBoxItemID = ntt.getToolBoxItemID();
		toolBoxOwner = ntt.getToolBoxOwnerID();
		toolBoxItemName = ntt.getToolName();
		toolBoxOwnerName = ntt.getToolBoxOwnerName();
		
		updateSummaryLabel();
	}
	

	private void updateSummaryLabel() {
		// A null or empty ID shows the grey "none" text with no icon; otherwise the tool and owner
		// names appear with a spanner icon.
		if (toolBoxItemID == null || toolBoxItemID.length() == 0) {
			pickedToolLabel.setIcon(null);
			pickedToolLabel.setText(Language.get("RUN_TOOL_NONE"));
			pickedToolLabel.setText("<html><font color=#626262>"+Language.get("RUN_TOOL_NONE"));
		} else {
			pickedToolLabel.setText(Language.get("OWNED_BY", toolBoxItemName, toolBoxOwnerName));
			pickedToolLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/spanner-dark.svg,16"));
		}
	}
	
	
	protected void showPickerDialog() {
		PickToolPopup popup = new PickToolPopup(1, PickToolPopup.getForAllOS()) {
			@Override
			protected void pickedTool(ToolBoxItem pickedItem) {
				// TechClient.LAST_INSTANCE must hold a signed-in tech user here, because its
				// display name and unique ID become the owner.
				TransientTechUser user = TechClient.LAST_INSTANCE.getTechUser();
				toolBoxOwnerName = user.displayName;
				toolBoxOwner = user.uniqueID;
				toolBoxItemID = pickedItem.getID();
				toolBoxItemName = pickedItem.getName();
				notifyIfComplete();

				// The label refresh is queued on the event dispatch thread rather than done inside
				// the popup callback.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateSummaryLabel();
					}
				});
			}
		};

		// The popup lists the current toolbox and is anchored to the pick button.
		popup.show(AccessPanel.INSTANCE.getCurrentToolBox(), pickToolButton);	
	}	
	
	
	@Override
	protected void initUI() {
		pickToolLabel = new JLabel(Language.get("RUN_TOOL_LABEL"));
		pickedToolLabel = new JLabel();
		pickToolButton = new JButton(Language.get("RUN_TOOL_PICK_BUTTON"));

		GbPanel notifyPanel = new GbPanel(new ScaledInsets(0,0,3,0));
		notifyPanel.add(pickToolLabel,    0, 0, 1, 1, 0, 0, GridBagConstraints.EAST,	GridBagConstraints.HORIZONTAL, new ScaledInsets(3,3,3,3));
		// Only the summary label has nonzero weight, so it takes the row's spare width.
		notifyPanel.add(pickedToolLabel,  1, 0, 1, 1, 1, 1, GridBagConstraints.WEST,	GridBagConstraints.BOTH, new ScaledInsets(3,3,3,3));
		notifyPanel.add(pickToolButton, 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,	GridBagConstraints.NONE, new ScaledInsets(3,3,3,3));
		
		// Y counts rows; only one row is added.
		int Y = 0;
		rootComponent.add(notifyPanel, 0, Y++, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);

		
		pickToolButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showPickerDialog();
			}
		});
	}

}
