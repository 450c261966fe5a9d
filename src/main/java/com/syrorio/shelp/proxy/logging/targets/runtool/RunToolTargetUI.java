/*
 * Provides the Swing editor for RunToolTarget: one row holding a caption, a summary of the picked
 * tool and a pick button, above a filler panel. initWithTarget copies the target's four settings
 * into this editor's fields and refreshes the summary. populateTarget writes those fields back
 * through setTooToRun. Picking a tool in the popup makes the current technician its owner, reports
 * completion and refreshes the summary on the event thread. initUI creates the labels and the
 * button, so it must run before initWithTarget, setEnabled or updateSummaryLabel touch them.
 */
package com.syrorio.shelp.proxy.logging.targets.runtool;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.access.AccessPanel;
import com.syrorio.shelp.tech.utils.tools.PickToolPopup;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class RunToolTargetUI extends AbstractTargetUI
{
    /**
     * Root panel with 3-pixel scaled insets on every side; the tool row and the filler are added
     * to it in initUI.
     */
    private GbPanel rootComponent = new GbPanel(new ScaledInsets(3,3,3,3));

    private JLabel pickToolLabel;
    private JButton pickToolButton;
    private JLabel pickedToolLabel;

    /**
     * Current selection; it is filled from the target or from the picker and copied back by
     * populateTarget. toolBoxOwner stays 0 until one of those sets it.
     */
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
        // The cast throws ClassCastException for any other target type.
        RunToolTarget ntt = (RunToolTarget) target;

        // Copies the cached values as they are, so a target saved without a pick receives a null
        // item ID and name.
        ntt.setTooToRun(toolBoxItemID,toolBoxItemName,toolBoxOwner,toolBoxOwnerName);

    }

    @Override
    public void setEventsToTarget(LogEvent[] events)
    {
        // Arrays.equals compares the two arrays element by element, and two nulls count as equal,
        // so the base-class handling runs only when the events change.
        if (Arrays.equals(events, this.events)) return;
        super.setEventsToTarget(events);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.rootComponent.setEnabled(enabled);
        pickToolLabel.setEnabled(enabled);
        pickedToolLabel.setEnabled(enabled);
        pickToolButton.setEnabled(enabled);
    }

    /**
     * notifyComplete is called every time; no field is checked first.
     */
    @Override
    public void notifyIfComplete() {
        notifyComplete();
    }

    @Override
    public void initWithTarget(AbstractTarget target) {
        // Other target types leave the fields and the summary label unchanged.
        if(! (target instanceof RunToolTarget))
            return;

        RunToolTarget ntt = (RunToolTarget) target;

        this.toolBoxItemID = ntt.getToolBoxItemID();
        this.toolBoxOwner = ntt.getToolBoxOwnerID();
        this.toolBoxItemName = ntt.getToolName();
        this.toolBoxOwnerName = ntt.getToolBoxOwnerName();

        updateSummaryLabel();
    }

    /**
     * A null or empty item ID shows the localized "none" text in grey HTML with no icon. Any other
     * ID shows the OWNED_BY text filled with the item name and owner name, plus a spanner icon.
     */
    private void updateSummaryLabel() {
        if(this.toolBoxItemID == null || this.toolBoxItemID.length() == 0)
        {
            pickedToolLabel.setIcon(null);
            pickedToolLabel.setText(Language.get("RUN_TOOL_NONE"));
            pickedToolLabel.setText("<html><font color=#626262>"+Language.get("RUN_TOOL_NONE"));
            return;
        }

        pickedToolLabel.setText(Language.get("OWNED_BY",new Object[]{toolBoxItemName,toolBoxOwnerName}));
        pickedToolLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/spanner-dark.svg,16"));
    }

    /**
     * Opens a tool picker that lists tools for all operating systems and stores whatever the user
     * picks.
     */
    protected void showPickerDialog() {

            PickToolPopup popup = new PickToolPopup(1,
                    PickToolPopup.getForAllOS()) {
                @Override
                protected void pickedTool(ToolBoxItem pickedItem) {

                    // The owner becomes the technician logged in through TechClient.LAST_INSTANCE,
                    // replacing any owner loaded from the target.
                    TransientTechUser user = TechClient.LAST_INSTANCE.getTechUser();
                    toolBoxOwnerName = user.displayName;
                    toolBoxOwner = user.uniqueID;
                    toolBoxItemID = pickedItem.getID();
                    toolBoxItemName = pickedItem.getName();
                    notifyIfComplete();
                    // The label is updated later through invokeLater so that it changes on the
                    // Swing event thread, after the fields above have been set.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            updateSummaryLabel();
                        }
                    });
                }
            };
            // Shows the current toolbox from AccessPanel, anchored at the pick button.
            popup.show(AccessPanel.INSTANCE.getCurrentToolBox(), pickToolButton);
    }

    @Override
    protected void initUI() {
        rootComponent.setBackground(style.getInnerBorderColor());

        pickToolLabel = new JLabel(Language.get("RUN_TOOL_LABEL"));
        pickedToolLabel = new JLabel();
        pickToolButton = new JButton(Language.get("RUN_TOOL_PICK_BUTTON"));

        GbPanel notifyPanel = new GbPanel(new ScaledInsets(0,0,3,0));
        notifyPanel.setBackground(style.getInnerBorderColor());
        // Caption, summary and button sit in columns 0 to 2; only the summary has weight, so it
        // takes up any extra width.
        notifyPanel.add(pickToolLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3));
        notifyPanel.add(pickedToolLabel, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3,3,3,3));
        notifyPanel.add(pickToolButton, 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3,3,3,3));
        int Y = 0;
        // Y counts the rows of the root panel; the tool row gets row 0.
        rootComponent.add(notifyPanel, 0, Y++, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);

        // The filler's vertical weight of 1000 takes up the spare height and keeps the tool row at
        // the top.
        JPanel paddy = new JPanel();
        paddy.setBackground(style.getInnerBorderColor());
        rootComponent.add(paddy, 0, Y++, 1, 1, 1, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        // The pick button is the only way to change the selection from this editor.
        pickToolButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showPickerDialog();
            }
        });

    }
}
