/*
 * Arranges three panels as a hierarchy pane on the left and a contents pane above a details pane
 * on the right, by nesting a vertical centreSplit inside a horizontal leftSplit, both held in
 * rootComponent through a one-cell GridLayout. The visibility setters save or restore divider
 * locations in the previous*Location fields and then rebuild which split or panel fills
 * rootComponent. Divider moves, seen as lastDividerLocation property changes or as presses on a
 * divider, pass through notifyListenerOfSizeChange and hierarchyResized to the
 * HierarchyResizeListener as unscaled positions. The min and max flags put the details pane into a
 * collapsed or full mode that changes clamping and resize weights.
 */
package utils.swing.layout;

import java.awt.Color;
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
import java.lang.reflect.InvocationTargetException;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UnsupportedLookAndFeelException;

import utils.swing.components.SHSplitPane;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHSplitPaneUI;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class HierarchyPanel {
	public static final int RESIZE_TYPE_NONE=1;
	public static final int RESIZE_TYPE_LEFT=1;
	public static final int RESIZE_TYPE_RIGHT=2;
	public static final int RESIZE_TYPE_DIVIDER_CLICK_RIGHT = 3;
	public static final int RESIZE_TYPE_DIVIDER_CLICK_LEFT = 4;
	
	
	
	/**
	 * Reports only once the centre divider has a positive location and a listener is set, and
	 * unscales both locations first. dividerClick is true only for type 3, which mousePressed
	 * sends for the centre divider, so a press on the left divider (type 4) arrives as false. The
	 * notifyListener flag is not checked here, so direct callers such as setDetailsPanelState
	 * report even while setDividerLocations is running.
	 */
	public void hierarchyResized(int leftSplitLocation, int centreSplitLocation, int resizeType) {
		if(centreSplitLocation > 0 && listener != null) {
			leftSplitLocation = QuaneVikLookAndFeel.unscale(leftSplitLocation);
			centreSplitLocation = QuaneVikLookAndFeel.unscale(centreSplitLocation);
			listener.saveHierarchyPosition(leftSplitLocation,centreSplitLocation, min, max, resizeType == 3);
		}
	}
	/**
	 * Lays out the single child, then pulls the centre divider up when it would leave less than
	 * the details pane's minimum height plus scale(9) below it. Example with scale(n) as n: root
	 * height 600 and details minimum 100 give a buffer of 109. A divider at 520 exceeds 491, and
	 * setCentreDividerLocation, which clamps against the current location with a buffer of 107,
	 * puts it at 493.
	 */
	private GridLayout rootLayout = new GridLayout(1,1) {
		public void layoutContainer (Container parent) {
			super.layoutContainer(parent);
			//Try to fix the centre divider from being outside of the viewable area on programmatic or 
			//mouse drag resize - do not do it when in min or max mode.
			int rootHeight = rootComponent.getHeight();
			
			// Skipped in min mode, where the divider is meant to sit low, and before the root has
			// a height, when the limit would be negative.
			if(min || rootHeight <= 0)
				return;
				
			int buffer = detailsPanel.getMinimumSize().height + QuaneVikLookAndFeel.scale(9);
			if(centreSplit.getDividerLocation() > rootHeight - buffer) {
				setCentreDividerLocation(rootHeight-buffer,true);
				rootComponent.repaint();
			}

		}
	};
	private JPanel rootComponent = new JPanel(rootLayout);
	/**
	 * Details-pane modes set by setDetailsPanelState: min keeps the details pane at a fixed low
	 * height, and max hides the contents pane.
	 */
	private boolean min,max;
	
	//Components that can be resized have listeners attached. These can be disabled when fully 
	//expanded or contracted.
	private class SplitPaneComponentListener extends ComponentAdapter  implements MouseListener {
		/**
		 * True for centreSplit, where the tracked length is the bottom (right) component's height;
		 * false for leftSplit, where it is the left component's width.
		 */
		private final boolean favourRight;
		// The previous and target lengths are tracked so the resize weight can be
		// switched back once the pane has grown to its earlier size again
		private int previousLength = -1;
		/**
		 * A value of -1 means no growth target is pending.
		 */
		private int targetLength=-1;
		private JSplitPane pane;
		private boolean active = true;
		/**
		 * Set between a press and a release on the divider; setDetailsPanelState reads it so it
		 * does not move the divider under a drag.
		 */
		private boolean resizing;
		public SplitPaneComponentListener(JSplitPane pane, boolean favourRight) {
			this.pane = pane;
			this.favourRight = favourRight;
		}
		/**
		 * Runs when the split pane itself is resized. When the tracked component first shrinks,
		 * its earlier length becomes the target and the resize weight is flipped so later growth
		 * goes to that component. Once it reaches the target again, the weight returns to its
		 * default (1 for the centre split, 0 for the left) and the target is cleared. Example for
		 * the centre split: details height 200 drops to 150, giving target 200 and weight 0;
		 * growth to 180 keeps weight 0; growth to 210 sets weight 1.
		 */
		public void componentResized(ComponentEvent e) {
			if(!active)
				return;
			
			Component left = pane.getLeftComponent();
			Component right = pane.getRightComponent();

			int newLength;
			if(favourRight) {
				newLength = right.getSize().height;
			}
			else {
				newLength = left.getSize().width;
			}
			// The first event only records a baseline length.
			if(previousLength != -1) {
				if(previousLength > newLength && targetLength == -1) {
					targetLength = previousLength;
					if(favourRight) {
						pane.setResizeWeight(0);
					}
					else {
						pane.setResizeWeight(1);
					}
				}
				else if(previousLength < newLength) {
					if(newLength >= targetLength) {
						if(favourRight) {
							pane.setResizeWeight(1);
						}
						else {
							pane.setResizeWeight(0);
						}
						targetLength=-1;
					}
				}
			}
			previousLength = newLength;
		}
		/**
		 * Turned off in min and max modes so the fixed layouts there do not flip the resize
		 * weight.
		 */
		public void setActive(boolean active) {
			this.active = active;
		}
		public void mouseClicked(MouseEvent e) {
			
			
		}
		public void mouseEntered(MouseEvent e) {
			
			
		}
		public void mouseExited(MouseEvent e) {
			
			
		}
		/**
		 * resizing is set before setDetailsPanelState so that leaving min or max mode does not
		 * restore the old divider position while the user is dragging. A press on the centre
		 * divider ends either mode, and every press is reported as a divider click.
		 */
		public void mousePressed(MouseEvent e) {
			resizing = true;
			if(pane == centreSplit)
				setDetailsPanelState(false, false, 0);
			notifyListenerOfSizeChange(pane == leftSplit?RESIZE_TYPE_DIVIDER_CLICK_LEFT:RESIZE_TYPE_DIVIDER_CLICK_RIGHT);
		}
		public void mouseReleased(MouseEvent e) {
			resizing = false;
		}
	}

	private JPanel hierarchyPanel;
	private JPanel contentsPanel;
	private JPanel detailsPanel;
	private SHSplitPane leftSplit;
	private SHSplitPane centreSplit;
	private final SplitPaneComponentListener leftComponentListener;
	private final SplitPaneComponentListener centreComponentListener;
	/**
	 * Locations remembered while a split is hidden or collapsed, so they can be put back when it
	 * reappears.
	 */
	private int previousLeftSplitLocation;
	private int previousCentreSplitLocation;
	
	
	
	public interface HierarchyResizeListener {
		void saveHierarchyPosition(int leftSplitLocation, int centreSplitLocation,boolean min,boolean max,boolean dividerClick);
	}
	
	public JComponent getRootComponent() {
		return rootComponent;
	}
	
	private HierarchyResizeListener listener = null;
	/**
	 * Cleared by setDividerLocations so its own programmatic moves are not reported back to the
	 * listener.
	 */
	private boolean notifyListener = true;
	
	/**
	 * initUI must run first because the listeners wrap the split panes it creates.
	 * sliderChangeListener, though declared below, is a field initializer and so already exists
	 * when initUI registers it. The divider mouse listener is attached only when a split pane uses
	 * SHSplitPaneUI; otherwise divider presses are not reported.
	 */
	public HierarchyPanel() {
		initUI();
		leftComponentListener = new SplitPaneComponentListener(leftSplit,false);
		centreComponentListener = new SplitPaneComponentListener(centreSplit,true);
		leftSplit.addComponentListener(leftComponentListener);
		centreSplit.addComponentListener(centreComponentListener);
		if(leftSplit.getUI() instanceof SHSplitPaneUI) {
			((SHSplitPaneUI)leftSplit.getUI()).setDividerMouseListener(leftComponentListener);
		}
		if(centreSplit.getUI() instanceof SHSplitPaneUI) {
			((SHSplitPaneUI)centreSplit.getUI()).setDividerMouseListener(centreComponentListener);
		}
	}

	public HierarchyPanel(HierarchyResizeListener listener) {
		this();
		setHierarchyResizeListener(listener);
	}
	
	public void setHierarchyResizeListener(HierarchyResizeListener listener) {
		this.listener = listener;
	}
	
	private void notifyListenerOfSizeChange(int resizeType) {
		if(listener != null && notifyListener) {
			hierarchyResized(leftSplit.getDividerLocation() , centreSplit.getDividerLocation(), resizeType);
		}
	}
	
	/**
	 * Applies both locations as given, with no scaling, and only when one of them differs from the
	 * current value. The finally block restores reporting even if a setter throws. The centre
	 * location still passes through setCentreDividerLocation's clamps, but
	 * previousCentreSplitLocation is then overwritten with the requested value.
	 */
	public void setDividerLocations(int leftSplitLocation, int centreSplitLocation) {
		notifyListener = false;
		try { 
			
			boolean changed = leftSplit.getDividerLocation() != leftSplitLocation || 
								centreSplit.getDividerLocation() != centreSplitLocation;
			if(changed) {
				leftSplit.setDividerLocation(leftSplitLocation);
				setCentreDividerLocation(centreSplitLocation,true);
				
				previousCentreSplitLocation = centreSplitLocation;
				previousLeftSplitLocation = leftSplitLocation;
				
				leftSplit.repaint();
			}
		}
		finally {
			notifyListener = true;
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
	 * Rebuilds rootComponent from the three flags. With the hierarchy shown and one other pane,
	 * leftSplit holds them; with contents and details both shown, centreSplit holds them. A single
	 * visible pane is added on its own, and with none shown the root stays empty. Calls off the
	 * event dispatch thread are reposted to it, so when the constructor runs on another thread the
	 * root is filled later.
	 */
	private void setPanelVisibilities(final boolean hierarchy, final boolean contents, final boolean details) {
		
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setPanelVisibilities(hierarchy, contents, details);
				}
			});
			return;
		}
		
		// GridLayout(1,1) is meant for one child, so the previous child is removed before the new
		// arrangement is added.
		rootComponent.removeAll();	
		if(hierarchy) {
			if(contents) {
				if(details) {
					leftSplit.setLeftComponent(hierarchyPanel);
					leftSplit.setRightComponent(centreSplit);
					centreSplit.setLeftComponent(contentsPanel);
					centreSplit.setRightComponent(detailsPanel);
					fixMovingDivider(leftSplit);
					fixMovingDivider(centreSplit);
					rootComponent.add(leftSplit);
				} else {
					leftSplit.setLeftComponent(hierarchyPanel);
					leftSplit.setRightComponent(contentsPanel);
					fixMovingDivider(leftSplit);
					rootComponent.add(leftSplit);
				}
			} else {
				if(details) {
					leftSplit.setLeftComponent(hierarchyPanel);
					leftSplit.setRightComponent(detailsPanel);
					fixMovingDivider(leftSplit);
					rootComponent.add(leftSplit);
				} else {
					rootComponent.add(hierarchyPanel);
				}
			}
		} else {
			if(contents) {
				if(details) {
					centreSplit.setLeftComponent(contentsPanel);
					centreSplit.setRightComponent(detailsPanel);
					fixMovingDivider(centreSplit);
					rootComponent.add(centreSplit);
				} else {
					rootComponent.add(contentsPanel);
					
				}
			} else {
				if(details) {
					rootComponent.add(detailsPanel);
				}
			}
		}

		rootComponent.revalidate();
		rootComponent.repaint();
		
	}  
	/**
	 * Reparenting can make the split pane recompute its divider, so the location is read first, a
	 * layout is forced and the old location is put back. A value of -1 means none has been set
	 * yet, and it is not restored.
	 */
	private void fixMovingDivider(SHSplitPane split) {
		int prev = split.getDividerLocation();
		split.revalidate();
		split.layout();
		if(prev != -1)
			split.setDividerLocation(prev);
	}
	
	/**
	 * Raises any location below scale(150) to that value. Otherwise, if the root has a height, min
	 * mode is off and the current divider (not the requested one) already lies past the details
	 * pane's minimum height plus scale(7) from the bottom, the divider goes to that limit. Example
	 * with scale(n) as n: a request for 100 becomes 150.
	 */
	private void setCentreDividerLocation(int newLocation, boolean overwritePreviousCentreSplitLocation) {
		int topBuffer = QuaneVikLookAndFeel.scale(150);
		int rootSize = getRootComponent().getHeight();
		int bottomBuffer = detailsPanel.getMinimumSize().height + QuaneVikLookAndFeel.scale(7);
		if(newLocation < topBuffer) {
			newLocation = topBuffer;
		}
		else if(rootSize > 0 && !min && centreSplit.getDividerLocation() > rootSize -bottomBuffer) {
			newLocation = getRootComponent().getHeight() - bottomBuffer;
		}
		if(overwritePreviousCentreSplitLocation)
			previousCentreSplitLocation = newLocation;
		
		centreSplit.setDividerLocation(newLocation);
	}
	
	/**
	 * Saves the centre divider when the contents/details split goes away and, when it comes back,
	 * moves the divider to the saved location before rebuilding the root. Visibility is changed
	 * between the two checks so splitIsVisible sees the new state.
	 */
	public void setDetailsPanelVisible(boolean visible) {
		boolean splitWasVisible = detailsPanel.isVisible() && contentsPanel.isVisible();
		detailsPanel.setVisible(visible);
		boolean splitIsVisible = detailsPanel.isVisible() && contentsPanel.isVisible();
		
		int newLocation = -1;
		if(splitWasVisible && !splitIsVisible) {
			previousCentreSplitLocation = centreSplit.getDividerLocation();
		}
		else if(!splitWasVisible && splitIsVisible) {
			newLocation = previousCentreSplitLocation;
		}
		if(splitIsVisible && newLocation > -1) {
			setCentreDividerLocation(newLocation, true);
		}
		setPanelVisibilities(hierarchyPanel.isVisible(), contentsPanel.isVisible(), detailsPanel.isVisible());
	}
	
	
	/**
	 * Uses the same save-and-restore as setDetailsPanelVisible, driven by the contents pane;
	 * setDetailsPanelState calls it to enter and leave max mode.
	 */
	public void setContentsPanelVisible(boolean visible) {
		boolean splitWasVisible = detailsPanel.isVisible() && contentsPanel.isVisible();
		contentsPanel.setVisible(visible);
		boolean splitIsVisible = detailsPanel.isVisible() && contentsPanel.isVisible();
		
		if(splitWasVisible && !splitIsVisible) {
			previousCentreSplitLocation = centreSplit.getDividerLocation();
		}
		if(!splitWasVisible && splitIsVisible) {
			// move divider to previous position
			setCentreDividerLocation(previousCentreSplitLocation, true);
		}
		setPanelVisibilities(hierarchyPanel.isVisible(), contentsPanel.isVisible(), detailsPanel.isVisible());
	}
	/**
	 * Returns early when nothing changes, so a repeated call neither overwrites the saved left
	 * location nor restores it a second time.
	 */
	public void setHierarchyPanelVisible(boolean visible) {
		if(hierarchyPanel.isVisible() == visible) {
			return;
		}
		
		hierarchyPanel.setVisible(visible); 
		if(!visible) {
			previousLeftSplitLocation = leftSplit.getDividerLocation();
		}
		else {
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
		// Weight 1 gives extra height to the contents pane on top.
		centreSplit.setResizeWeight(1);
		centreSplit.setOneTouchExpandable(false);
		centreSplit.setContinuousLayout(true);
		
		
 
		leftSplit = new SHSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		leftSplit.setDividerLocation(0.3);
		leftSplit.setLeftComponent(hierarchyPanel);
		leftSplit.setRightComponent(centreSplit);
		leftSplit.setBorder(null);
		// Weight 0 gives extra width to the right side rather than the hierarchy.
		leftSplit.setResizeWeight(0);
		leftSplit.setOneTouchExpandable(false);
		leftSplit.setContinuousLayout(true);
		
		leftSplit.addPropertyChangeListener(sliderChangeListener);
		centreSplit.addPropertyChangeListener(sliderChangeListener);
		setPanelVisibilities(true, true, true);

	}
	
	
	/**
	 * JSplitPane fires lastDividerLocation when its divider location changes, whether by drag or
	 * by code, so this catches those moves; the source picks RESIZE_TYPE_LEFT or
	 * RESIZE_TYPE_RIGHT.
	 */
	private final PropertyChangeListener sliderChangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent changeEvent) {
			String propertyName = changeEvent.getPropertyName();
			if(propertyName.equals("lastDividerLocation")) {
				if(changeEvent.getSource() == leftSplit) {
					notifyListenerOfSizeChange(RESIZE_TYPE_LEFT);
				}
				else {
					notifyListenerOfSizeChange(RESIZE_TYPE_RIGHT);
				}
			}
		}
	};
	

	
	public boolean isDetailsPanelVisible() {
		return detailsPanel.isVisible();
	}
	
	/**
	 * Ignores calls that change neither flag. Max hides the contents pane. Min saves the divider,
	 * sets it minHeight above the bottom (height 800 and minHeight 40 give 760) and pins the
	 * details pane's preferred and maximum height. Leaving both modes clears those sizes, restores
	 * the saved divider unless a drag is under way, and gives later resizes to the details pane.
	 * The result goes straight through hierarchyResized, so it reaches the listener even while
	 * notifyListener is off.
	 */
	public void setDetailsPanelState(boolean min, boolean max, int minHeight) {
		if(this.max == max && this.min == min)	
			return;
			
		this.min = min;
		this.max = max;
		
		centreComponentListener.setActive(!max && !min);
		
		if(max) {
			setContentsPanelVisible(false);
		}
		else {
			setContentsPanelVisible(true);
		}
		
		if(min) {
			previousCentreSplitLocation = centreSplit.getDividerLocation();
			centreSplit.setDividerLocation(centreSplit.getHeight() - minHeight);
			centreSplit.setResizeWeight(1); // always expand the top of the divider
			
			detailsPanel.setMaximumSize(new Dimension(0,minHeight));
			detailsPanel.setPreferredSize(new Dimension(0,minHeight));
		}
		else {
			detailsPanel.setMaximumSize(null);
			detailsPanel.setPreferredSize(null);

			if(!centreComponentListener.resizing) {
				centreSplit.setDividerLocation(previousCentreSplitLocation);// only put back the old position if the divider is not currently being dragged
			}
			centreSplit.setResizeWeight(0);
		}
		
		// Report the new divider positions directly
		hierarchyResized(leftSplit.getDividerLocation(), centreSplit.getDividerLocation(), RESIZE_TYPE_LEFT);
	}
	
	/**
	 * The scale(7) taken off here is added back as bottomBuffer in setCentreDividerLocation, so
	 * that limit ends exactly minHeight above the bottom. For example, 120 stores 113 here and
	 * yields a buffer of 120.
	 */
	public void setDetailsPanelMinimumHeight(int minHeight) {
		detailsPanel.setMinimumSize(new Dimension(0,minHeight-QuaneVikLookAndFeel.scale(7)));
	}
	
	/**
	 * Demo that tints and borders each pane and shows them in a test frame. The panel is built on
	 * the main thread, so its root is filled through invokeLater.
	 */
	public static void main(String[] args) throws InterruptedException, UnsupportedLookAndFeelException, InvocationTargetException
	{
		final JFrame frame = QuaneVikFrame.getTestFrame();
		HierarchyPanel hp = new HierarchyPanel();
		hp.contentsPanel.setBorder(SHBorderFactory.createLineBorder(Color.red));
		hp.contentsPanel.setBackground(new Color(255,220,220));
		hp.detailsPanel.setBackground(new Color(220,255,220));
		hp.detailsPanel.setBorder(SHBorderFactory.createLineBorder(Color.green));
		hp.hierarchyPanel.setBackground(new Color(220,220,255));
		hp.hierarchyPanel.setBorder(SHBorderFactory.createLineBorder(Color.blue));
		frame.getContentPane().add(hp.getRootComponent());
		SwingUtilities.invokeAndWait(new Runnable() {public void run()  {
			frame.setVisible(true);
			frame.repaint();
		}});
	}

}
