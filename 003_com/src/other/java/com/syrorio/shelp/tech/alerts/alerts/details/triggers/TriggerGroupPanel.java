/*
 * Shows one group of alert triggers as a rounded box of rows: one row per trigger, a "no
 * thresholds" placeholder row while the group has none, and a final row holding the add button.
 * Adding goes from the add row's picker dialog into addThreshold and addNewRow, which keep the add
 * row last. Removing goes through removeRow, which asks the owning TriggersListPanel to drop the
 * whole group once only the add row is left. Changes to the group's trigger list end with
 * notifyChanged, which calls every registered AlertModifyListener, and rows after the first show
 * the AND or OR word chosen by isConjunction.
 */
package com.syrorio.shelp.tech.alerts.alerts.details.triggers;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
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
import java.awt.event.AWTEventListener;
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
	/**
	 * Width of the wider of the AND and OR labels, measured once in the static block, so every
	 * row's conjunction column is equally wide whichever word it shows and the trigger names line
	 * up.
	 */
	private static int maxConjunctionWidth;
	private TriggersListPanel.TriggerGroup triggerGroup;


	public TriggersListPanel.TriggerGroup getTriggerGroup() {
		return triggerGroup;
	}

	/**
	 * Removes each row whose trigger has the same ID as the given alert, dropping that trigger
	 * from the group's list too, and notifies once per match. The loop runs over the array
	 * returned by getComponents, so removing rows inside it does not disturb the iteration; the
	 * placeholder and add rows have no trigger and are skipped.
	 */
	public void removeAlert(com.syrorio.shelp.proxy.types.Alert alert) {
		if (CentralDebugging.ALERT_COROLLARY) System.out.println("[AlertCorollary] Searching to remove " + alert.getID() + " (" + alert.isCorollaryFor() + ")");
		Component[] comps = contentPanel.getComponents();
		for (Component comp : comps) {
			if (CentralDebugging.ALERT_COROLLARY) System.out.println("[AlertCorollary] Comp: " + comp);
			if (comp instanceof TriggerGroupRow) {
				TriggerGroupRow tg = (TriggerGroupRow) comp;
				if (tg.trigger != null) {
					if (CentralDebugging.ALERT_COROLLARY) System.out.println("[AlertCorollary] Trigger: " + tg.trigger.getID() + " (" + tg.trigger.isCorollaryFor() + ")");
					if (tg.trigger.getID().equals(alert.getID())) {
						if (CentralDebugging.ALERT_COROLLARY) System.out.println("[AlertCorollary] Removing");
						// The list entry goes first because removeRow may hand the whole group to
						// the list panel for removal.
						triggerGroup.triggers.remove(tg.trigger);
						removeRow(tg);
						notifyChanged();
					}
				} else
					if (CentralDebugging.ALERT_COROLLARY) System.out.println("[AlertCorollary] Trigger: " + tg.trigger);
			}
		}
	}

	private static final Color backgroundColor = SHStyle.PANEL_BACKGROUND_BLUE_LIGHTER;
	private static final Color backgroundColorDarker = !OEMSwitches.DARK_THEME?new Color(200, 220, 240):new Color(130, 144, 164);
	private static final Color backgroundColorDarkest = new Color(190, 210, 240);
	private ArrayList<AlertModifyListener> listeners = new ArrayList<>();
	private boolean isConjunction;
	private GbPanel contentPanel;

	static {
		JLabel AND = new JLabel(Language.get("ALERT_AND"));
		JLabel OR = new JLabel(Language.get("ALERT_OR"));

		// These labels are never shown; they only measure both words in the current language.
		maxConjunctionWidth = Math.max(AND.getPreferredSize().width, OR.getPreferredSize().width);

		// Hides the edit buttons of rows that a mouse event no longer falls inside
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			@Override
			public void eventDispatched(AWTEvent event) {
				if (event instanceof MouseEvent)
					if (rowsWithEditButtonsShowing.size() > 0)
						synchronized (rowsWithEditButtonsShowing) {
							MouseEvent e = (MouseEvent) event;
							// Walks backwards so that removing index i does not shift the entries
							// still to be visited.
							for (int i = rowsWithEditButtonsShowing.size() - 1; i >= 0; i--) {
								TriggerGroupRow row = rowsWithEditButtonsShowing.get(i);
								if (!row.contains(e.getPoint())) {
									row.hideButtons();
									rowsWithEditButtonsShowing.remove(i);
								}
							}
						}
			}
		}, AWTEvent.MOUSE_EVENT_MASK);
	}

	/**
	 * Static, so one list is shared by the rows of every TriggerGroupPanel.
	 */
	private static final ArrayList<TriggerGroupRow> rowsWithEditButtonsShowing = new ArrayList<>();

	private TriggersListPanel triggersListPanel;

	/**
	 * A null listener is ignored by addAlertModifyListener. The fields are set before initUI
	 * because the rows it builds read triggerGroup and isConjunction.
	 */
	public TriggerGroupPanel(AlertModifyListener modify, TriggersListPanel.TriggerGroup triggerGroup, TriggersListPanel triggersListPanel, boolean isConjunction) {
		// A single-cell grid makes the content panel fill the bordered box.
		super(new GridLayout(1, 1));

		this.isConjunction = isConjunction;
		this.triggersListPanel = triggersListPanel;
		this.triggerGroup = triggerGroup;
		addAlertModifyListener(modify);
		initUI();
	}

	public void addAlertModifyListener(AlertModifyListener listener) {
		if (listener != null)
			listeners.add(listener);
	}

	public void notifyChanged() {
		for (AlertModifyListener listener : listeners)
			listener.alertModified();
	}

	/**
	 * Builds the rows top to bottom. With two triggers they go to y=0 and y=1 (only the second
	 * shows AND/OR) and the add row to y=2 showing AND/OR; with no triggers the placeholder goes
	 * to y=0 and the add row to y=1 with a blank conjunction.
	 */
	private void initUI() {
		ImprovedRoundRectBorder border = new ImprovedRoundRectBorder(backgroundColorDarkest, this.getBackground(), backgroundColor);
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
			row.setShowConjunction(Y > 0);
			contentPanel.add(row, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		}

		if (Y == 0) {
			usingPlaceholder = true;
			TriggerGroupRow placeHolder = new TriggerGroupRow(true);
			placeHolder.setShowConjunction(false);
			contentPanel.add(placeHolder, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		}
		TriggerGroupRow row = new TriggerGroupRow(null);
		row.setShowConjunction(!usingPlaceholder && Y > 0);
		contentPanel.add(row, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
	}

	/**
	 * Expects the add row to be the last component: it is taken out, a placeholder that is then
	 * last is dropped because the group is no longer empty, newRow takes the add row's grid row
	 * and the add row is put back one row lower. newRow shows AND/OR only if other rows are still
	 * present, so the first trigger of an empty group shows none.
	 */
	public void addNewRow(TriggerGroupRow newRow) {
		TriggerGroupRow newItemRow = (TriggerGroupRow) contentPanel.getComponent(contentPanel.getComponentCount() - 1);
		int addRowY = contentPanel.getGridBagLayout().getConstraints(newItemRow).gridy;
		contentPanel.remove(newItemRow);

		TriggerGroupRow lastEntry = (TriggerGroupRow) contentPanel.getComponent(contentPanel.getComponentCount() - 1);
		if (lastEntry.isPlaceholder())
			contentPanel.remove(lastEntry);

		// Counted after the removals, so a placeholder does not count as a preceding row.
		newRow.setShowConjunction(contentPanel.getComponentCount() > 0);
		// The new row takes the add row's grid row. With the add row at y=2, the new row goes to
		// y=2 and the add row is re-added at y=3.
		contentPanel.add(newRow, 0, addRowY, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		// At least newRow now sits above the add row, so it always shows the conjunction.
		newItemRow.setShowConjunction(true);
		contentPanel.add(newItemRow, 0, addRowY + 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		notifyChanged();
	}

	/**
	 * Only stores the flag; existing rows keep their word until setShowConjunction is called on
	 * them again, as removeRow does.
	 */
	public void setIsConjunction(boolean isConjunction) {
		this.isConjunction = isConjunction;
	}

	/**
	 * One row of three kinds, chosen in the constructor: a trigger row with a name label and a
	 * remove icon shown on hover whose release opens the edit dialog, the placeholder, or the add
	 * row with its button. All three carry the conjunction label on the west side.
	 */
	class TriggerGroupRow extends JPanel implements MouseListener, ActionListener {
		private final boolean isPlaceholder;
		private com.syrorio.shelp.proxy.types.Alert trigger;
		private JLabel triggerLabel, removeLabel;
		private JLabel conjunctionLabel;
		private JButton addButton;

		public TriggerGroupRow(boolean isPlaceHolder) {
			this(null, isPlaceHolder);
		}

		public TriggerGroupRow(com.syrorio.shelp.proxy.types.Alert trigger) {
			this(trigger, false);
		}

		private void update() {
			triggerLabel.setText(trigger.getName());
		}

		/**
		 * A non-null trigger wins over the placeholder flag.
		 */
		public TriggerGroupRow(com.syrorio.shelp.proxy.types.Alert trigger, boolean isPlaceholder) {
			super(new BorderLayout());
			this.isPlaceholder = isPlaceholder;
			this.trigger = trigger;
			setBackground(backgroundColor);
			if (trigger != null) {
				triggerLabel = new JLabel(trigger.getName()) {
					// Reporting a width of 1 keeps a long name from widening the row; the center
					// slot of BorderLayout gets whatever width is left.
					public Dimension getPreferredSize() {
						Dimension dim = super.getPreferredSize();
						dim.width = 1;
						return dim;
					}
				};
				removeLabel = new JLabel(ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
				removeLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				removeLabel.addMouseListener(removeLabelListener);
				removeLabel.setVisible(false);
				add(triggerLabel, BorderLayout.CENTER);
				add(removeLabel, BorderLayout.EAST);
				addMouseListener(this);
			} else if (isPlaceholder) {
				triggerLabel = new JLabel(Language.get("NO_THRESHOLDS")) {
					public Dimension getPreferredSize() {
						Dimension dim = super.getPreferredSize();
						dim.width = 1;
						return dim;
					}
				};
				triggerLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST);
				add(triggerLabel, BorderLayout.CENTER);
			} else {
				JPanel buttonPanel = new JPanel(new BorderLayout());
				buttonPanel.setBackground(backgroundColor);
				addButton = new JButton(Language.get("ALERT_TRIGGER"), ImageLoader.getImageIcon("images/svg/general/add.svg,12"));
				addButton.setFont(SHStyle.smallerFont);
				addButton.setMargin(new ScaledInsets(3, 5, 3, 5));
				buttonPanel.add(addButton, BorderLayout.WEST);
				add(buttonPanel, BorderLayout.CENTER);
				addButton.addActionListener(this);
			}
			conjunctionLabel = TriggersListPanel.getConjunctionLabel(true);
			// Fixed width so the names start at the same x in every row.
			SwingUtil.setWidth(conjunctionLabel, maxConjunctionWidth);
			add(conjunctionLabel, BorderLayout.WEST);
			setBorder(SHBorderFactory.createEmptyBorder(5, 0, 5, 5));
			SwingUtil.setHeight(this, QuaneVikLookAndFeel.scale(30));
		}

		/**
		 * The text is blanked rather than the label removed, so the column keeps its width.
		 */
		public void setShowConjunction(boolean showConjunction) {
			if (showConjunction) {
				conjunctionLabel.setText(Language.get(isConjunction ? Language.get("ALERT_AND") : Language.get("ALERT_OR")));
			} else {
				conjunctionLabel.setText("");
			}
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
			editPressed();
		}

		/**
		 * Only trigger rows register this listener, so removeLabel exists whenever this runs.
		 */
		public void mouseEntered(MouseEvent e) {
			e.consume();
			setBackground(backgroundColorDarker);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			removeLabel.setVisible(true);
			removeLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
		}

		/**
		 * Moving onto the remove icon fires an exit on the row. The point is converted via screen
		 * coordinates into removeLabel's space, and if it lies on the icon the highlight and icon
		 * are kept.
		 */
		public void mouseExited(MouseEvent e) {
			Point p = (Point) e.getPoint().clone();
			Object source = e.getSource();
			SwingUtilities.convertPointToScreen(p, (JComponent) source);
			SwingUtilities.convertPointFromScreen(p, removeLabel);
			if (removeLabel.contains(p))
				return;

			e.consume();

			hideButtons();
			synchronized (rowsWithEditButtonsShowing) {
				rowsWithEditButtonsShowing.remove(this);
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
				TriggerGroupRow.this.removePressed();
			}

		};

		/**
		 * Drops the trigger from the list, then the row, which may remove the whole group, then
		 * asks the list panel to remove any corollary of this trigger before notifying.
		 */
		private void removePressed() {
			hideButtons();
			triggerGroup.triggers.remove(trigger);
			removeRow(this);
			if (CentralDebugging.ALERT_COROLLARY) System.out.println("[AlertCorollary] Removing any corollary for master " + trigger.getID() + " (" + trigger.getName() + ")");
			triggersListPanel.removeCorollaryIfExists(trigger);
			notifyChanged();
		}

		/**
		 * For a trigger that is a corollary of another, the user must confirm first; any answer
		 * but the first choice (Yes) aborts. On OK the edited alert replaces the old one at the
		 * same list index, so order is kept, and the list panel updates the matching corollary.
		 */
		private void editPressed() {
			hideButtons();
			com.syrorio.shelp.proxy.types.Alert alert = trigger;
			RootPaneContainer rpc = SwingUtil.getRootPaneContainer(getRootPane());

			// isCorollaryFor holds the master's ID, or an empty string when the trigger is no
			// corollary.
			if (alert.isCorollaryFor().length() > 0)
				if (0 != SHGlassOptionPane.showChoiceConfirmDialog(rpc,
						Language.get("ALERT_CRLEDIT_QUESTION"),
						Language.get("ALERT_CRLEDIT_TITLE"),
						ImageLoader.getImageIcon(Icons.ALERTS_DIALOG),
						new String[]{Language.get("YES"), Language.get("NO"), Language.get("CANCEL")}))
					return;

			TriggerPickerDialog dialog = new TriggerPickerDialog(triggersListPanel.getTechClient(), triggersListPanel.getMachineTreeModel(), rpc, alert);
			dialog.showDialog();
			if (dialog.isOKResult()) {
				// Cleared on the old trigger object before it is replaced.
				trigger.setIsCorollaryFor("");
				int index = triggerGroup.triggers.indexOf(trigger);
				triggerGroup.triggers.remove(index);
				if (CentralDebugging.ALERT_COROLLARY) System.out.println("[AlertCorollary] Before edit " + trigger.getID());
				trigger = dialog.getConfiguredAlert();
				if (CentralDebugging.ALERT_COROLLARY) System.out.println("[AlertCorollary] After edit " + trigger.getID());
				triggerGroup.triggers.add(index, trigger);
				triggersListPanel.updateCorollaryIfExists(trigger);
				update();
				notifyChanged();
			}
		}

		/**
		 * Only the add row's button reaches this. The dialog's root pane falls back to the
		 * button's own when the row's lookup gives null. On OK the new alert is appended; if a
		 * pair was chosen, a corollary pointing to the master's ID is made, named like the master,
		 * and passed to the list panel with this group.
		 */
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == addButton) {
				RootPaneContainer rpc = SwingUtil.getRootPaneContainer(getRootPane());
				if (rpc == null)
					rpc = SwingUtil.getRootPaneContainer(addButton);
				hideButtons();
				TriggerPickerDialog dialog = new TriggerPickerDialog(triggersListPanel.getTechClient(), triggersListPanel.getMachineTreeModel(), rpc);
				dialog.showDialog();
				if (dialog.isOKResult()) {
					com.syrorio.shelp.proxy.types.Alert result = dialog.getConfiguredAlert();

					// A default-named alert has its name refreshed from its current default.
					if (result.isUsingDefaultName())
						result.setName(result.getDefaultName());
					else
						result.setUsingDefaultName(false);

					if (result != null) {
						addThreshold(result);
						triggersListPanel.threshholdAdded(triggerGroup);

						if (dialog.mustCreatePair()) {
							com.syrorio.shelp.proxy.types.Alert corollary = result.createCorollary();
							if (CentralDebugging.ALERT_COROLLARY) System.out.println("[AlertCorollary] Created corollary " + corollary.getID() + " for master " + result.getID() + " (" + result.getName() + ")");
							corollary.setIsCorollaryFor(result.getID());

							if (result.isUsingDefaultName()) {
								corollary.setUsingDefaultName(true);
								corollary.setName(corollary.getDefaultName());
							} else
								corollary.setUsingDefaultName(false);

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

	public void addThreshold(com.syrorio.shelp.proxy.types.Alert alert) {
		TriggerGroupRow newRow = new TriggerGroupRow(alert);
		addNewRow(newRow);
		// Row and list entry are both appended at the end, so row order matches list order.
		triggerGroup.triggers.add(alert);
		contentPanel.revalidate();
		contentPanel.repaint();
		notifyChanged();
	}

	/**
	 * A count of 1 means only the add row is left, so the whole group is removed from the list
	 * panel instead of showing a placeholder. Otherwise the conjunctions are reset so only the top
	 * row lacks one; removing the first of three leaves the old second row on top with a blank
	 * word.
	 */
	public void removeRow(TriggerGroupRow triggerGroupRow) {
		contentPanel.remove(triggerGroupRow);

		if (contentPanel.getComponentCount() == 1) {
			triggersListPanel.removeTriggerGroup(triggerGroup);
		} else {
			boolean first = true;
			for (Component c : contentPanel.getComponents()) {
				if (c instanceof TriggerGroupRow)
					((TriggerGroupRow) c).setShowConjunction(!first);
				// Cleared after the first component, whatever its type.
				first = false;
			}

			contentPanel.revalidate();
			contentPanel.repaint();
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	/**
	 * Leaving the group box takes all of its rows out of the shared list.
	 */
	public void mouseExited(MouseEvent e) {
		synchronized (rowsWithEditButtonsShowing) {
			for (Component c : contentPanel.getComponents()) {
				if (c instanceof TriggerGroupRow) {
					TriggerGroupRow row = (TriggerGroupRow) c;
					row.hideButtons();
					row.repaint();
				}
				rowsWithEditButtonsShowing.remove(c);
			}
		}
	}
}
