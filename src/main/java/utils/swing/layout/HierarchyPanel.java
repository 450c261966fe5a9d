/*
 * Arranges three panels (hierarchy, contents and details) inside one root panel using two nested
 * split panes, with the hierarchy panel on the left of leftSplit and contents and details sharing
 * centreSplit, which is stacked by default and side by side in three-column mode. The visibility
 * setters rebuild the root's single child from whichever panels are visible, saving a divider
 * position when its split disappears and restoring it when the split returns. Divider changes from
 * property events and divider mouse presses are unscaled and passed, with the min/max state, to an
 * optional HierarchyResizeListener; setDividerLocations suppresses those reports.
 * setDetailsPanelState minimizes or maximizes the details panel and switches off the centre
 * split's resize-weight tracking while it does. initUI must run before the split listeners are
 * built, because they hold the split panes.
 */
package utils.swing.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import utils.swing.components.SHSplitPane;
import utils.swing.customlaf.SHSplitPaneUI;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class HierarchyPanel {
	private final SplitPaneComponentListener leftComponentListener;
	private final SplitPaneComponentListener centreComponentListener;
	/**
	 * After the normal single-cell layout, pulls the centre divider back so the details panel
	 * keeps its minimum size. For example, if the buffer works out to 109 and the root is 600
	 * high, a divider at 520 is moved to 491. The clamp is skipped while minimized, because then
	 * the details panel is deliberately small.
	 */
	private final GridLayout rootLayout = new GridLayout(1, 1) {
		@Override
		public void layoutContainer(Container parent) {
			super.layoutContainer(parent);
			// In three-column mode the centre split runs horizontally, so the length along the
			// split is the root's width rather than its height.
			int rootHeight = centreSplit.getOrientation() == JSplitPane.HORIZONTAL_SPLIT
					? rootComponent.getWidth() : rootComponent.getHeight();
			if (!min && rootHeight > 0) {
				// Keep the divider high enough that the details panel still has its minimum height
				int buffer = detailsPanel.getMinimumSize().height + QuaneVikLookAndFeel.scale(9);
				if (centreSplit.getDividerLocation() > rootHeight - buffer) {
					setCentreDividerLocation(rootHeight - buffer, true);
					rootComponent.repaint();
				}
			}
		}
	};
	private final JPanel rootComponent = new JPanel(rootLayout);
	/**
	 * Details panel state from setDetailsPanelState; both are reported to the listener, and min
	 * also turns off the divider clamps.
	 */
	private boolean min;
	private boolean max;
	private SHSplitPane leftSplit;
	public SHSplitPane centreSplit;
	private JPanel hierarchyPanel;
	private JPanel contentsPanel;
	private JPanel detailsPanel;

	/**
	 * Divider positions remembered when a split is hidden or minimized, so they can be put back
	 * when it returns.
	 */
	private int previousLeftSplitLocation;
	private int previousCentreSplitLocation;

	public void setThreeColumnLayout(boolean enableThreeColumn) {
		if (enableThreeColumn) {
			centreSplit.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		} else {
			centreSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
		}
	}



	/**
	 * Optional receiver of divider changes; notifyListener is false only while setDividerLocations
	 * runs.
	 */
	private HierarchyResizeListener listener=null;
	private boolean notifyListener=true;


	public HierarchyPanel() {
		// Split panes are created here, before the listeners are attached
		initUI();

		// The left listener tracks the hierarchy panel's width, and the centre listener tracks the
		// details panel's height.
		leftComponentListener = new SplitPaneComponentListener(leftSplit, false);
		centreComponentListener = new SplitPaneComponentListener(centreSplit, true);

		leftSplit.addComponentListener(leftComponentListener);
		centreSplit.addComponentListener(centreComponentListener);
		// Divider mouse presses are reported only when the split's UI is an SHSplitPaneUI; with
		// any other UI, resize types 3 and 4 are never produced.
		if (leftSplit.getUI() instanceof SHSplitPaneUI) {
			((SHSplitPaneUI) leftSplit.getUI()).setDividerMouseListener(leftComponentListener);
		}
		if (centreSplit.getUI() instanceof SHSplitPaneUI) {
			((SHSplitPaneUI) centreSplit.getUI()).setDividerMouseListener(centreComponentListener);
		}
	}

	public HierarchyPanel(HierarchyResizeListener listener)
	{
		this();
		setHierarchyResizeListener(listener);
	}

	/**
	 * Resize types used here are 1 for the left divider or a state change, 2 for the centre
	 * divider, 3 for a centre divider press and 4 for a left divider press. A centre location of 0
	 * or less means the split has no real position yet, so nothing is saved.
	 */
	public void hierarchyResized(int leftSplitLocation, int centreSplitLocation, int resizeType) {

		// Ignore updates while the centre split has no position yet
		if (centreSplitLocation > 0 && listener != null) {

			int unscaledLeft = QuaneVikLookAndFeel.unscale(leftSplitLocation);
			int unscaledCentre = QuaneVikLookAndFeel.unscale(centreSplitLocation);

			// Resize type 3 is an explicit drag of the centre divider
			listener.saveHierarchyPosition(unscaledLeft, unscaledCentre, min, max, resizeType == 3);

		}
	}

	public JComponent getRootComponent() {
		return rootComponent;
	}

	public void setHierarchyResizeListener(HierarchyResizeListener listener)
	{
		this.listener=listener;

	}

	/**
	 * Both checks are needed, because setDividerLocations clears notifyListener so that its own
	 * moves are not reported back as user changes.
	 */
	private void notifyListenerOfSizeChange(int resizeType) {
		if (listener!=null && notifyListener) {

			hierarchyResized(leftSplit.getDividerLocation(),
					centreSplit.getDividerLocation(),
					resizeType);
		}
	}

	/** Update divider positions without causing notifications of them changing.
	 */
	public void setDividerLocations(int leftSplitLocation, int centreSplitLocation) {
		// Reset in finally so that an exception cannot leave notifications switched off for good.
		notifyListener=false;
		try {
			boolean changed=(leftSplit.getDividerLocation() != leftSplitLocation) ||
							(centreSplit.getDividerLocation() != centreSplitLocation);
			if (changed) {
				leftSplit.setDividerLocation(leftSplitLocation);
				// The centre value is clamped here, but the next line stores the requested value
				// as the previous location rather than the clamped one.
				setCentreDividerLocation(centreSplitLocation, true);

				previousCentreSplitLocation=centreSplitLocation;
				previousLeftSplitLocation=leftSplitLocation;

				leftSplit.repaint();
			}
		}

		finally {
			notifyListener=true;
		}
	}


	public JPanel getHierarchyPanel() {
		return hierarchyPanel;
	}

	public JPanel getContentsPanel() {
		return contentsPanel;
	}

	public JPanel getDetailsPanel() {
		return detailsPanel;
	}

	/**
	 * Off the event thread the call is re-posted and returns at once, so the rebuild happens
	 * later. A component can have only one parent, so each branch sets the split children again
	 * before adding them. With nothing visible, the root is left empty.
	 */
	private void setPanelVisibilities(boolean hierarchy, boolean contents, boolean details) {

		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> setPanelVisibilities(hierarchy, contents, details));
			return;
		}

		rootComponent.removeAll();

		if (hierarchy) {
			if (contents) {
				if (details) {
					leftSplit.setLeftComponent(hierarchyPanel);
					leftSplit.setRightComponent(centreSplit);
					centreSplit.setLeftComponent(contentsPanel);
					centreSplit.setRightComponent(detailsPanel);

					// Fix for moving divider back
					fixMovingDivider(leftSplit);
					fixMovingDivider(centreSplit);

					rootComponent.add(leftSplit);
				} else {
					leftSplit.setLeftComponent(hierarchyPanel);
					leftSplit.setRightComponent(contentsPanel);

					// Fix for moving divider back
					fixMovingDivider(leftSplit);

					rootComponent.add(leftSplit);
				}
			} else if (details) {
				leftSplit.setLeftComponent(hierarchyPanel);
				leftSplit.setRightComponent(detailsPanel);

				// Fix for moving divider back
				fixMovingDivider(leftSplit);

				rootComponent.add(leftSplit);
			} else {
				rootComponent.add(hierarchyPanel);
			}
		} else {
			if (contents) {
				if (details) {
					centreSplit.setLeftComponent(contentsPanel);
					centreSplit.setRightComponent(detailsPanel);
					fixMovingDivider(centreSplit);
					rootComponent.add(centreSplit);
				} else {
					rootComponent.add(contentsPanel);
				}
			} else if (details) {
				rootComponent.add(detailsPanel);
			}
		}

		rootComponent.revalidate();
		rootComponent.repaint();
	}

	/**
	 * Lays out the split pane again after its components changed, keeping the divider where it was.
	 */
	private void fixMovingDivider(SHSplitPane split) {
		// Laying out may move the divider, so put it back afterwards
		int prev = split.getDividerLocation();
		split.revalidate();
		split.layout();
		if (prev != -1) {
			split.setDividerLocation(prev);
		}

	}


	/**
	 * Raises any location below the scaled 150 floor. The upper clamp tests the divider's current
	 * location, not newLocation, and applies only when the root has a size and the panel is not
	 * minimized. Every caller in this class passes true for the overwrite flag.
	 */
	private void setCentreDividerLocation(int newLocation, boolean overwritePreviousCentreSplitLocation) {

		final int topBuffer = QuaneVikLookAndFeel.scale(150);
		int rootSize = centreSplit.getOrientation() == JSplitPane.HORIZONTAL_SPLIT
				? getRootComponent().getWidth() : getRootComponent().getHeight();
		// setDetailsPanelMinimumHeight subtracts scale(7) from the requested height, so adding it
		// back here makes the buffer the height that was originally requested.
		final int bottomBuffer = detailsPanel.getMinimumSize().height + QuaneVikLookAndFeel.scale(7);
		if (newLocation < topBuffer) {
			newLocation = topBuffer;
		}
		// Keep the divider high enough that the details panel still has its minimum height
		else if (rootSize > 0 && !min && ( centreSplit.getDividerLocation() > rootSize - bottomBuffer)) {
			newLocation = rootSize - bottomBuffer;
		}

		if (overwritePreviousCentreSplitLocation) {
			previousCentreSplitLocation = newLocation;
		}



		centreSplit.setDividerLocation(newLocation);
	}

	/**
	 * Shows or hides the details panel, remembering or restoring the centre divider as the split disappears or reappears.
	 */
	public void setDetailsPanelVisible(boolean visible) {
		boolean splitWasVisible = detailsPanel.isVisible() && contentsPanel.isVisible();
		detailsPanel.setVisible(visible);
		boolean splitIsVisible = detailsPanel.isVisible() && contentsPanel.isVisible();

		// -1 is a sentinel meaning no divider restore is needed.
		int newLocation = -1;
		if (splitWasVisible && !splitIsVisible) {
			previousCentreSplitLocation = centreSplit.getDividerLocation();
		} else if (!splitWasVisible && splitIsVisible) {
			newLocation =  previousCentreSplitLocation;
		}

		if (splitIsVisible && newLocation > -1) {
			setCentreDividerLocation(newLocation, true);
		}

		setPanelVisibilities(hierarchyPanel.isVisible(), contentsPanel.isVisible(), detailsPanel.isVisible());

	}

	/**
	 * Shows or hides the contents panel, remembering or restoring the centre divider as the split disappears or reappears.
	 */
	public void setContentsPanelVisible(boolean visible) {

		boolean splitWasVisible = detailsPanel.isVisible() && contentsPanel.isVisible();
		contentsPanel.setVisible(visible);
		boolean splitIsVisible = detailsPanel.isVisible() && contentsPanel.isVisible();

		// The second if is separate, but the two conditions cannot both hold, so at most one
		// branch runs.
		if (splitWasVisible && !splitIsVisible) {
			previousCentreSplitLocation = centreSplit.getDividerLocation();
		} if (!splitWasVisible && splitIsVisible) {
			setCentreDividerLocation(previousCentreSplitLocation, true);
		}

		setPanelVisibilities(hierarchyPanel.isVisible(), contentsPanel.isVisible(), detailsPanel.isVisible());

	}

	/**
	 * Shows or hides the hierarchy panel, remembering or restoring the left divider.
	 */
	public void setHierarchyPanelVisible(boolean visible) {

		// The early return stops a repeated hide from overwriting the saved divider position with
		// the collapsed one.
		if (hierarchyPanel.isVisible() == visible) {
			return;
		}

		hierarchyPanel.setVisible(visible);

		if (!visible) {
			previousLeftSplitLocation = leftSplit.getDividerLocation();
		} else {
			// The restored location goes straight to the split and is not clamped.
			leftSplit.setDividerLocation(previousLeftSplitLocation);
		}


		 setPanelVisibilities(hierarchyPanel.isVisible(), contentsPanel.isVisible(), detailsPanel.isVisible());

	}


	private void initUI() {
		contentsPanel = new JPanel();
		detailsPanel = new JPanel();
		hierarchyPanel = new JPanel();

		centreSplit = new SHSplitPane(JSplitPane.VERTICAL_SPLIT);
		centreSplit.setDividerLocation(0.7);
		centreSplit.setLeftComponent(contentsPanel);
		centreSplit.setRightComponent(detailsPanel);
		centreSplit.setBorder(null);
		// Extra space on resize goes to the lower component
		centreSplit.setResizeWeight(0);

		leftSplit = new SHSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		leftSplit.setDividerLocation(0.3);
		leftSplit.setLeftComponent(hierarchyPanel);
		leftSplit.setRightComponent(centreSplit);
		leftSplit.setBorder(null);

		leftSplit.setResizeWeight(0);

		// sliderChangeListener is a field initializer, so it is already set when the constructor
		// calls initUI, even though it is declared later in the file.
		leftSplit.addPropertyChangeListener(sliderChangeListener);
		centreSplit.addPropertyChangeListener(sliderChangeListener);


		// If the panel is built off the event thread, this rebuild is deferred and the root stays
		// empty until it runs.
		setPanelVisibilities(true, true, true);


	}

	public interface HierarchyResizeListener
	{
		void saveHierarchyPosition(int leftSplit, int centreSplit, boolean min, boolean max, boolean resizedExplicitly);
	}



	private final PropertyChangeListener sliderChangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent changeEvent) {
			String propertyName = changeEvent.getPropertyName();
			// JSplitPane fires this property whenever a divider location is set, so both user
			// drags and programmatic moves arrive here.
			if (propertyName.equals("lastDividerLocation")) {

				// Resize type 1 for the left divider, 2 for the centre divider
				if (changeEvent.getSource() == leftSplit) {
					notifyListenerOfSizeChange(1);
				} else {
					notifyListenerOfSizeChange(2);
				}

			}
		}
	};
	/**
	 * Restores space that the tracked side lost when the window shrank. On the first shrink it
	 * records the old length as a target and sets the weight so the tracked side gets any later
	 * growth; once growth reaches the target, the normal weight returns. For example, a hierarchy
	 * 300 wide shrinks to 250 and gets weight 1; at 280 nothing changes, and at 310 the weight
	 * returns to 0. While no target is set, any growth just reapplies the normal weight.
	 */
	private class SplitPaneComponentListener extends ComponentAdapter implements MouseListener {

		private final boolean favourRight;
		private int previousLength = -1;
		private int targetLength = -1;
		private final JSplitPane pane;
		private boolean active = true;
		private boolean resizing;

		public SplitPaneComponentListener(JSplitPane pane, boolean favourRight) {
			this.pane = pane;
			this.favourRight = favourRight;
		}

		@Override
		public void componentResized(ComponentEvent e) {

			// While inactive, previousLength is not updated either, so the first event after
			// reactivation compares against the older length.
			if (!active) {
				return;
			}

			Component left = pane.getLeftComponent();
			Component right = pane.getRightComponent();
			int newLength;
			if (favourRight) {
				newLength =	right.getSize().height;
			} else {
				newLength = left.getSize().width;
			}

			if (previousLength != -1) {
				if (previousLength > newLength && targetLength == -1) {
					targetLength = previousLength;

					if (favourRight) {
						pane.setResizeWeight(0);
					} else {
						pane.setResizeWeight(1);
					}

				} else if (previousLength < newLength && newLength >= targetLength) {
					if (favourRight) {
						pane.setResizeWeight(1);
					} else {
						pane.setResizeWeight(0);
					}

					targetLength = -1;

				}
			}

			previousLength = newLength;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		@Override
		public void mouseClicked(MouseEvent e) {

		}

		@Override
		public void mousePressed(MouseEvent e) {
			// User is explicitly resizing the panels. Cancel any minimized or maximized details panel.
			resizing = true;

			// A press on the centre divider cancels minimize or maximize; resizing being true
			// stops that call from moving the divider back under the drag.
			if (pane == centreSplit) {
				setDetailsPanelState(false, false, 0);
			}

			notifyListenerOfSizeChange(pane == leftSplit ? 4 : 3);

		}

		@Override
		public void mouseReleased(MouseEvent e) {
			resizing = false;
		}

		@Override
		public void mouseEntered(MouseEvent e) {

		}

		@Override
		public void mouseExited(MouseEvent e) {

		}
	}

	/**
	 * Minimizes, maximizes or restores the details panel. Maximizing hides the contents panel,
	 * minimizing shrinks the details panel to minHeight. While either state is set, the centre
	 * split listener is inactive so it does not adjust the resize weight.
	 */
	public void setDetailsPanelState(boolean min, boolean max, int minHeight) {

		// Nothing is reported when the state is unchanged. Both flags may be true at once: the
		// contents panel is then hidden and the minimize sizing still applies.
		if (this.max == max && this.min == min) {
			return;
		}

		this.min = min;
		this.max = max;

		centreComponentListener.setActive(!max && !min);

		if (max) {
			setContentsPanelVisible(false);
		} else {
			setContentsPanelVisible(true);
		}

		if (min) {
			previousCentreSplitLocation = centreSplit.getDividerLocation();

			// Leaves minHeight below the divider; for example, a split 800 high with minHeight 40
			// puts the divider at 760. Weight 1 then sends any extra space to the contents side.
			centreSplit.setDividerLocation(centreSplit.getHeight() - minHeight);
			centreSplit.setResizeWeight(1);

			detailsPanel.setMaximumSize(new Dimension(0, minHeight));
			detailsPanel.setPreferredSize(new Dimension(0, minHeight));
		} else {

			// Clear component sizes allowing it to resize naturally
			detailsPanel.setMaximumSize(null);
			detailsPanel.setPreferredSize(null);

			if (!centreComponentListener.resizing) {
				centreSplit.setDividerLocation(previousCentreSplitLocation);
			}
			centreSplit.setResizeWeight(0);
		}


		// Calls hierarchyResized directly, so the report happens even while notifyListener is
		// false.
		hierarchyResized(leftSplit.getDividerLocation(),centreSplit.getDividerLocation(), 1);


	}

	public void setDetailsPanelMinimumHeight(int minHeight) {
		detailsPanel.setMinimumSize(new Dimension(0, minHeight - QuaneVikLookAndFeel.scale(7)));
	}

	/**
	 * Reports the panel's own visible flag, whether or not it is currently placed in the root.
	 */
	public boolean isDetailsPanelVisible() {
		return detailsPanel.isVisible();
	}
}
