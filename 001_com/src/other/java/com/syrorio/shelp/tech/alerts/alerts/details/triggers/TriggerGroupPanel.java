/*
 * Shows one group of alert triggers as a rounded panel. It has one row per trigger, each after the
 * first prefixed with AND or OR, and a final row holding the add button. Rows edit the group's
 * triggers list directly: adding, editing or removing a trigger changes that list and updates the
 * matching row. They also tell TriggersListPanel about corollary changes, then call notifyChanged
 * on the registered AlertModifyListeners. The add row must stay the last component of
 * contentPanel, because addNewRow takes the last component to be that row. A static list of rows
 * shared by every instance is emptied by a global mouse listener.
 */
package com.syrorio.shelp.tech.alerts.alerts.details.triggers;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.tech.alerts.alerts.details.AlertModifyListener;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.borders.ImprovedRoundRectBorder;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.switches.oem.OEMSwitches;

public class TriggerGroupPanel extends ColorPropagatingPanel implements MouseListener {
	private TriggersListPanel.TriggerGroup triggerGroup;
	private static final Color backgroundColor = SHStyle.PANEL_BACKGROUND_BLUE_LIGHTER;
	/**
	 * Darker shades are picked by theme; the darker one is the row hover background and the
	 * darkest one the border colour.
	 */
	private static final Color backgroundColorDarker = !OEMSwitches.DARK_THEME?new Color(200, 220, 240):new Color(130, 144, 164);
	private static final Color backgroundColorDarkest = !OEMSwitches.DARK_THEME?new Color(190, 210, 240):new Color(120, 133, 154);
	private ArrayList<AlertModifyListener> listeners = new ArrayList<AlertModifyListener>();
	private boolean isConjunction;
	private GbPanel contentPanel;
	/**
	 * Shared by every panel; removals happen while synchronized on the list itself.
	 */
	private static final ArrayList<TriggerGroupRow> rowsWithEditButtonsShowing = new ArrayList<TriggerGroupRow>();
	private TriggersListPanel triggersListPanel;

	
	/**
	 * Width of the wider of the AND and OR labels, measured once so every row's conjunction column
	 * has the same size and row texts line up.
	 */
	private static int maxConjunctionWidth = 0;

	static {
		
		JLabel AND = new JLabel(Language.get("ALERT_AND"));
		JLabel OR = new JLabel(Language.get("ALERT_OR"));
		

		maxConjunctionWidth = Math.max(AND.getPreferredSize().width, OR.getPreferredSize().width);
		
		// Global listener for every mouse event in the application. Any listed row whose contains
		// test fails for the event's point gets hideButtons and is taken off the list.
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if(e instanceof MouseEvent) {
				if(rowsWithEditButtonsShowing.size() > 0)
				synchronized(rowsWithEditButtonsShowing) {
					MouseEvent me = (MouseEvent)e;
					// Walks backwards so that removing by index does not skip the next entry.
					for (int i = rowsWithEditButtonsShowing.size() - 1; i >= 0; i--) {
						TriggerGroupRow row = rowsWithEditButtonsShowing.get(i);
						if (row.contains(me.getPoint()) == false) {
							row.hideButtons();
							rowsWithEditButtonsShowing.remove(i);
						}
					}
				}
			}
		}, AWTEvent.MOUSE_EVENT_MASK);
		
	}

	public TriggerGroupPanel(AlertModifyListener modify, TriggersListPanel.TriggerGroup triggerGroup,
			TriggersListPanel triggersListPanel, boolean isConjunction) {
		super(new GridLayout(1, 1));
		this.isConjunction = isConjunction;
		this.triggersListPanel = triggersListPanel;
		this.triggerGroup = triggerGroup;
		addAlertModifyListener(modify);
		initUI();
	}

	public void addAlertModifyListener(AlertModifyListener listener) {
		// Null is skipped, so notifyChanged never calls a null listener.
		if (listener != null)
			listeners.add(listener);
	}

	public void notifyChanged() {
		for (AlertModifyListener listener : listeners) {
			listener.alertModified();
		}
	}

	private void initUI() {
		// Rounded one-pixel border drawn in the darkest shade around the lighter group background.
		ImprovedRoundRectBorder border = new ImprovedRoundRectBorder(backgroundColorDarkest, getBackground(),backgroundColor);
		border.setRadius(2);
		border.setWidth(1);
		setBorder(border);


		contentPanel = new GbPanel();
		contentPanel.setBackground(backgroundColor);
		add(contentPanel);
		int Y = 0;
		boolean usingPlaceholder = false;
		for (Alert trigger : triggerGroup.triggers) {
			TriggerGroupRow row = new TriggerGroupRow(trigger);
			// Only rows after the first show AND/OR. For triggers A and B, A sits at y 0 with no
			// word and B at y 1 with one.
			row.setShowConjunction(Y > 0);
			contentPanel.add(row, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		}
		if (Y == 0)  { //empty!? add None!
			usingPlaceholder = true;
			// A group with no triggers shows a greyed placeholder row instead, which addNewRow
			// later removes.
			TriggerGroupRow placeHolder = new TriggerGroupRow(true);
			placeHolder.setShowConjunction(false);
			contentPanel.add(placeHolder, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		}
		

		// the row holding the add button
		TriggerGroupRow row = new TriggerGroupRow(null);
		// The add row shows the conjunction only after real triggers. With two triggers it sits at
		// y 2 with AND/OR; in the placeholder case it sits at y 1 with none.
		row.setShowConjunction(!usingPlaceholder && Y > 0);
		contentPanel.add(row, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		
	}

	public void addNewRow(TriggerGroupRow newRow) {

		// remove the add row
		TriggerGroupRow newItemRow = (TriggerGroupRow) contentPanel.getComponent(contentPanel.getComponentCount() - 1);
		// Precondition: the last component is the add row, and its grid row is reused for the new
		// entry. With triggers at 0 and 1 and the add row at 2, the new row goes to 2 and the add
		// row moves to 3.
		int addRowY = contentPanel.getGridBagLayout().getConstraints(newItemRow).gridy;
		contentPanel.remove(newItemRow);
		
		// remove the None row, if necessary
		TriggerGroupRow lastEntry = (TriggerGroupRow) contentPanel.getComponent(contentPanel.getComponentCount() - 1);
		// Once the add row is gone, a placeholder can only be the last component.
		if(lastEntry.isPlaceholder()) {
			contentPanel.remove(lastEntry);
		}
		

		// add the new entry
		newRow.setShowConjunction(contentPanel.getComponentCount() > 0);
		// The new row takes the add row's grid row; removals can leave gaps, so the component
		// count is not the next free row.
		contentPanel.add(newRow, 0, addRowY, 1, 1, 1, 1, GridBagConstraints.WEST,	GridBagConstraints.HORIZONTAL);

		// add the add row
		newItemRow.setShowConjunction(true);
		// The add row always shows a conjunction here, since at least the new trigger sits above
		// it.
		contentPanel.add(newItemRow, 0, addRowY + 1, 1, 1, 1, 1, GridBagConstraints.WEST,	GridBagConstraints.HORIZONTAL);

		notifyChanged();
	}

	/**
	 * One line of the group, in one of three forms chosen by the constructor. A trigger row has a
	 * name and a hover remove icon; a placeholder says there are no thresholds; the add row
	 * (trigger null, not placeholder) holds the button. Only trigger rows create removeLabel and
	 * register themselves as mouse listener, so the hover handlers that touch removeLabel only run
	 * on them.
	 */
	class TriggerGroupRow extends JPanel implements ActionListener, MouseListener {
		private final boolean isPlaceholder;
		private Alert trigger; 
		private JLabel triggerLabel;
		private JLabel removeLabel;
		private JLabel conjunctionLabel;
		private JButton addButton;

		
		
		public TriggerGroupRow(boolean isPlaceholder) {
			this(null, isPlaceholder);
		}

		public TriggerGroupRow(Alert trigger) {
			this(trigger, false);
		}
		
		private void update() {
			// Refreshes the label after editPressed swaps in the edited alert. It is valid only on
			// trigger rows, where trigger and triggerLabel exist.
			triggerLabel.setText(trigger.getName());
		}

		public TriggerGroupRow(Alert trigger, boolean isPlaceholder) {
			super(new BorderLayout());
			this.isPlaceholder = isPlaceholder;
			this.trigger = trigger;
			
			setBackground(backgroundColor);
			
			
			//trigger == null and not a placeholder is the row at the very end, where we add a new button
			
			if (trigger != null) {
				triggerLabel = new JLabel(trigger.getName()) {
					public Dimension getPreferredSize() {
						Dimension prefSize=super.getPreferredSize();
						// A preferred width of 1 keeps a long name from widening the row; the
						// BorderLayout centre still stretches the label over the free space.
						prefSize.width=1;
						return prefSize;
					}
				};
				removeLabel = new JLabel(ImageLoader.getImageIcon(TechnicianIcons.ALERT_REMOVE_TRIGGER));
				removeLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				removeLabel.addMouseListener(removeLabelListener);
				removeLabel.setVisible(false);
				
				add(triggerLabel, BorderLayout.CENTER);
				add(removeLabel, BorderLayout.EAST);
				addMouseListener(this);
			}
			else if(isPlaceholder) {
				triggerLabel = new JLabel(Language.get("NO_THRESHOLDS")) {
					public Dimension getPreferredSize() {
						Dimension prefSize=super.getPreferredSize();
						prefSize.width=1;
						return prefSize;
					}
				};
				triggerLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST);
				add(triggerLabel, BorderLayout.CENTER);
			}
			else {
				JPanel buttonPanel = new JPanel(new BorderLayout());
				buttonPanel.setBackground(backgroundColor);
				addButton = new JButton(Language.get("ALERT_TRIGGER"), ImageLoader.getImageIcon(	TechnicianIcons.ALERT_NEW_TRIGGER));
				addButton.setFont(SHStyle.smallerFont);
				addButton.setMargin(new ScaledInsets(3,5,3,5));
				
				buttonPanel.add(addButton, BorderLayout.WEST);
				add(buttonPanel, BorderLayout.CENTER);
				addButton.addActionListener(this);
			}
			
			conjunctionLabel = TriggersListPanel.getConjunctionLabel(true);
			
			// Every row uses the same conjunction width, so texts align whether the label says
			// AND, OR or nothing.
			SwingUtil.setWidth(conjunctionLabel, maxConjunctionWidth);
			add(conjunctionLabel, BorderLayout.WEST);
			
			setBorder(SHBorderFactory.createEmptyBorder(5, 0, 5, 5));
			SwingUtil.setHeight(this, QuaneVikLookAndFeel.scale(30));
		}

		public void setShowConjunction(boolean showConjunction) {
			if (showConjunction) {
				// The word follows the enclosing panel's isConjunction, AND when true and OR when
				// false. Hiding sets empty text, and the label keeps its fixed width.
				conjunctionLabel.setText(Language.get(
						isConjunction ? Language.get("ALERT_AND") : Language.get("ALERT_OR")));
			}
			else {
				conjunctionLabel.setText("");
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {

		}

		@Override
		public void mousePressed(MouseEvent e) {

		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Releasing the mouse anywhere on a trigger row opens the editor. Releases on the
			// remove icon go to that icon's own listener, because Swing delivers mouse events to
			// the deepest component that has a mouse listener.
			editPressed();
		}



		@Override
		public void mouseEntered(MouseEvent e) {
			e.consume();

			// Hovering shows the darker background, a hand cursor and the remove icon.
			setBackground(backgroundColorDarker);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			removeLabel.setVisible(true);
			removeLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ALERT_REMOVE_TRIGGER));
		}

		@Override
		public void mouseExited(MouseEvent e) {

			// leaving the row onto its remove label does not count as exiting
			Point p = (Point)e.getPoint().clone();
			Object source=e.getSource();
			// The point starts in the source's coordinates; going through screen coordinates puts
			// it in removeLabel's space for the contains test.
			SwingUtilities.convertPointToScreen(p, (JComponent)source);
			SwingUtilities.convertPointFromScreen(p, removeLabel);
			if (removeLabel.contains(p)) {
				return;
			}
			
			e.consume();
			hideButtons();
			synchronized(rowsWithEditButtonsShowing) {
				TriggerGroupPanel.rowsWithEditButtonsShowing.remove(this);
			}
			setBackground(backgroundColor);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			removeLabel.setVisible(false);
				
		}

		private void hideButtons() {
			
		}
		
		private MouseListener removeLabelListener = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				removePressed();
				
			}
		};


		private void removePressed() {
			// Nothing changes unless the user confirms in the dialog.
			if (SHGlassOptionPane.showConfirmDialog(SwingUtil.getRootPaneContainer(this), 
					Language.get("CONFIRM_REMOVE_TRIGGER"), Language.get("CONFIRM_REMOVE_TRIGGER_TITLE"),
							ImageLoader.getImageIcon(TechnicianIcons.ALERT_REMOVE_TRIGGER_LARGE),
							Language.get("REMOVE"))) {
				hideButtons();
			
				// remove model
				triggerGroup.triggers.remove(trigger);
				
				
				// update ui
				removeRow(this);
				
				// The removed alert is also passed on so that TriggersListPanel can drop a
				// corollary tied to it.
				if(CentralDebugging.ALERT_COROLLARY)System.out.println("[AlertCorollary] Removing any corollary for master "+trigger.getID()+" ("+trigger.getName()+")");
				triggersListPanel.removeCorollaryIfExists(this.trigger);
				// Done
				notifyChanged();
			}
		}

		private void editPressed() {
			hideButtons();
			RootPaneContainer rpc = SwingUtil.getRootPaneContainer(getRootPane());
			// A non-empty isCorollaryFor marks this trigger as a corollary of another alert, so
			// editing first asks Yes/No/Cancel.
			if(trigger.isCorollaryFor().length() > 0) {
				int choice = SHGlassOptionPane.showChoiceConfirmDialog(rpc, Language.get("ALERT_CRLEDIT_QUESTION"),
						 Language.get("ALERT_CRLEDIT_TITLE"), ImageLoader.getImageIcon(TechnicianIcons.ALERTS_DIALOG),
						 new String[] {Language.get("YES"), Language.get("NO"), Language.get("CANCEL")});
				
				// only the first choice (yes) goes on to edit
				if(choice != 0) {
					return;
				}
			}
			// The dialog opens on the current trigger, unlike the add button's dialog, which is
			// built without an alert.
			TriggerPickerDialog dialog = new TriggerPickerDialog(triggersListPanel.getTechClient(), triggersListPanel.getMachineTreeModel(), rpc,
					trigger);

			dialog.showDialog();
			if (dialog.isOKResult()) {
				// An edited trigger loses its corollary link before it is replaced.
				trigger.setIsCorollaryFor("");
				// remove old alert
				int index = triggerGroup.triggers.indexOf(trigger);
				// Removing and re-inserting at the same index keeps the trigger's place in the
				// group. trigger is then reassigned, so later edits and removals work on the new
				// alert.
				triggerGroup.triggers.remove(index);
				
				// update model
				if(CentralDebugging.ALERT_COROLLARY)System.out.println("[AlertCorollary] Before edit "+trigger.getID());
				trigger = dialog.getConfiguredAlert();
				if(CentralDebugging.ALERT_COROLLARY)System.out.println("[AlertCorollary] After edit "+trigger.getID());
				triggerGroup.triggers.add(index, trigger);
				// Passes the edited alert to TriggersListPanel so a corollary linked to it can be
				// brought in line.
				triggersListPanel.updateCorollaryIfExists(trigger);
				
				// update ui
				update();
				
				
				// done
				notifyChanged();
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if(e.getSource() == addButton) {
				RootPaneContainer rpc = SwingUtil.getRootPaneContainer(getRootPane());
				if(rpc == null) {
					// no root pane yet, fall back to the button's container
					
					rpc = SwingUtil.getRootPaneContainer(addButton);
					
				}
				hideButtons();
				TriggerPickerDialog dialog = new TriggerPickerDialog(triggersListPanel.getTechClient(), triggersListPanel.getMachineTreeModel(), rpc);
				dialog.showDialog();
				if(dialog.isOKResult()) {
					
					Alert result = dialog.getConfiguredAlert();
					
					
					// A default-named alert gets its name refreshed from getDefaultName; otherwise
					// the flag is set to false explicitly.
					if(result.isUsingDefaultName()) {
						result.setName(result.getDefaultName());
					}
					else {
						result.setUsingDefaultName(false);
					}
				
					if(result != null) {
						// addThreshold adds both the row and the model entry, and then
						// TriggersListPanel is told which group gained a threshold.
						addThreshold(result);
						triggersListPanel.threshholdAdded(triggerGroup);
						
						if(dialog.mustCreatePair()) {
							// A paired corollary points back to the master's ID and copies its
							// default-name choice. TriggersListPanel places it through
							// corollaryCreated.
							Alert corollary = result.createCorollary();
							
							//Set this corollary's master field..
							if(CentralDebugging.ALERT_COROLLARY)System.out.println("[AlertCorollary] Created corollary "+corollary.getID() + " for master "+result.getID()+" ("+result.getName()+")");
							corollary.setIsCorollaryFor(result.getID());
							if(result.isUsingDefaultName()) {
								corollary.setUsingDefaultName(true);
								corollary.setName(corollary.getDefaultName());
							}
							else {
								corollary.setUsingDefaultName(false);
							}
							triggersListPanel.corollaryCreated(corollary, triggerGroup);
						}
					}
					notifyChanged();
				
				}
				
			}
			
		}

		public boolean isPlaceholder() {
			return isPlaceholder;
		}
		
	}

	public void addThreshold(Alert alert) {
		TriggerGroupRow newRow = new TriggerGroupRow(alert);
		// addNewRow places the row at the bottom and notifies listeners. The alert is then
		// appended to the group's list, so new triggers end up last in both the panel and the
		// model.
		addNewRow(newRow);
	
		triggerGroup.triggers.add(alert);
		contentPanel.revalidate();
		contentPanel.repaint();
		notifyChanged();
	}

	public void removeRow(TriggerGroupRow triggerGroupRow) {
		contentPanel.remove(triggerGroupRow);
		// basically if we only have one kid left - the "+" button, then we remove the group
		if(contentPanel.getComponentCount() == 1) {
			// When only the add row is left, TriggersListPanel removes the whole group and no
			// placeholder is shown.
			triggersListPanel.removeTriggerGroup(triggerGroup);
		}
		else {
			// annoying business of setting conjunctions that might change..
			boolean first = true;
			// Recomputes conjunctions in component order: the first component gets none and every
			// later row gets AND/OR. Removing A from A, B, add leaves B first with no word and the
			// add row with one.
			for(Component c:contentPanel.getComponents()) {
				if(c instanceof TriggerGroupRow) {
					((TriggerGroupRow)c).setShowConjunction(!first);
				}
				first = false;
			}
			contentPanel.revalidate();
			contentPanel.repaint();
		}
		
	}

	

	@Override
	public void mouseClicked(MouseEvent e) {
		
	}

	@Override
	public void mousePressed(MouseEvent e) {
		
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// Leaving the panel hides the buttons on all its rows and takes each of its components off
		// the shared list.
		synchronized(rowsWithEditButtonsShowing) {
			for(Component c:contentPanel.getComponents()) {
				if(c instanceof TriggerGroupRow) {
					TriggerGroupRow row = (TriggerGroupRow )c;
					
					row.hideButtons();
					row.repaint();
				}
				rowsWithEditButtonsShowing.remove(c);
			}
		}
		
	}


}
