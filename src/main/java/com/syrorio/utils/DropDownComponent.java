/*
 * Layers notification panels over a content component. rootComponent's DropDownLayoutManager makes
 * its first child, mainContent, fill it and stacks later children from the top, each shifted by
 * the yOffset in its own NotificationPosition. A notification built by addNotification is shown
 * either as a static row above the content or as a drop-down. For a drop-down, Swing Timer driven
 * ShowThread and HideThread objects change that yOffset and revalidate, so layoutContainer picks
 * up each step. Clicking a drop-down's summary swaps in its detailed panel.
 */
package com.syrorio.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;

import utils.swing.ExponentialSlider;
import utils.swing.layout.GbPanel;
import utils.swing.listeners.HandCursorMouseListener;

public class DropDownComponent {

	/**
	 * allNotifications holds the drop-downs currently in rootComponent and is what the click
	 * listener searches; showingStaticNotifications supplies the height that pushes drop-downs
	 * below the static rows.
	 */
	private ArrayList<Notification> allNotifications = new ArrayList<Notification>();
	private ArrayList<Notification> showingStaticNotifications = new ArrayList<Notification>();
	private int nextStaticNotificationRow = 0;
	private DropDownLayoutManager rootLayout = new DropDownLayoutManager();
	/**
	 * Returning false tells Swing that children may overlap, so the main content and the
	 * drop-downs drawn over it repaint correctly.
	 */
	private JPanel rootComponent = new JPanel(rootLayout) {
		@Override
		public boolean isOptimizedDrawingEnabled() {
			return false;
		}
	};

	private JPanel mainContent = new JPanel(new BorderLayout());
	private GbPanel staticNotificationPanel = new GbPanel();
	private JComponent contentPanel;

	public JPanel getRootComponent() {
		return rootComponent;
	}

	public DropDownComponent(JComponent contentPanel) {
		this.contentPanel = contentPanel;
		initUI();
	}

	private void initUI() {
		// Must be the first add, because the layout treats index 0 as the component that fills the
		// container.
		rootComponent.add(mainContent, new NotificationPosition());
		mainContent.add(staticNotificationPanel, BorderLayout.NORTH);
		mainContent.add(contentPanel, BorderLayout.CENTER);
	}

	/**
	 * Holds the summary component, the detailed component and the Y offset position
	 * of a notification.
	 */
	public class Notification {
		/**
		 * The same object is registered as the layout constraint, so the animations move the panel
		 * by writing yOffset.
		 */
		private NotificationPosition offsetPosition = new NotificationPosition();
		private JComponent currentlyShownComponent = null;
		private JPanel biggerPanel; // holds the summary, swapped for the notification panel when clicked
		private JComponent notificationPanel; //panel to be show in the drop down
		private JComponent summary;
		private int style;
		/**
		 * Height the slide-in starts from and, for static notifications, the amount added to the
		 * drop-downs' starting offset.
		 */
		private int summaryPanelHeight;
		public int width = -1;

		public void setBackground(Color c) {
			if(notificationPanel != null) {
				notificationPanel.setBackground(c);
				notificationPanel.repaint();
			}
			if(summary != null) {
				summary.setBackground(c);
				summary.repaint();
			}
			if(biggerPanel != null) {
				biggerPanel.setBackground(c);
				biggerPanel.repaint();
			}
		}

		public Color getBackground() {
			return currentlyShownComponent.getBackground();
		}
	}

	public Notification addNotification(JComponent summaryComponent, JComponent notificationPanel, int summaryPanelHeight) {
		return addNotification(summaryComponent, notificationPanel, summaryPanelHeight, -1);
	}

	public Notification addNotification(JComponent summaryComponent, JComponent notificationPanel, int summaryPanelHeight, int width) {
		Notification notification = new Notification();
		notification.notificationPanel = notificationPanel;

		notification.summary = summaryComponent;
		notification.summaryPanelHeight = summaryPanelHeight;
		notification.biggerPanel = new JPanel();
		// A 1x1 grid makes whichever single child is present, summary or detailed panel, fill the
		// panel.
		notification.biggerPanel.setLayout(new GridLayout(1, 1));
		notification.biggerPanel.add(summaryComponent);
		// Only notifications with a detailed panel get the hand cursor and the click listener, so
		// a summary-only notification cannot be expanded.
		if(notificationPanel != null) {
			notification.summary.addMouseListener(new HandCursorMouseListener());
			notification.summary.addMouseListener(clickListener);
		}

		notification.width = width;

		notification.currentlyShownComponent = notification.biggerPanel;

		return notification;
	}

	public void showDropDownNotification(Notification notification) {
		rootComponent.add(notification.biggerPanel, notification.offsetPosition);
		rootComponent.revalidate();
		allNotifications.add(notification);
		new ShowThread(notification);
	}

	public void showStaticNotification(Notification notification) {
		showingStaticNotifications.add(notification);
		// The summary itself goes into the next row of the static panel; rows are not reused after
		// a removal.
		staticNotificationPanel.add(notification.summary, 0, nextStaticNotificationRow++, 1, 1, 1, 0, 10, 2);
		staticNotificationPanel.revalidate();
		staticNotificationPanel.repaint();
	}

	public void removeNotification(Notification notification) {
		// A notification counts as a drop-down when its biggerPanel is a child of rootComponent;
		// anything else is removed as a static row.
		boolean isInRoot = false;
		for(Component c : rootComponent.getComponents()) {
			if(c == notification.biggerPanel) {
				isInRoot = true;
			}
		}
		if(isInRoot) {
			new HideThread(notification);
		}
		else {
			showingStaticNotifications.remove(notification);
			staticNotificationPanel.remove(notification.summary);
			rootComponent.revalidate();
			rootComponent.repaint();
		}
	}

	/**
	 * Each timer tick sets yOffset to minus the summary height plus the slider's position for step
	 * i; the timer stops after step getPositionCount()-1.
	 */
	class ShowThread implements ActionListener {
		private Notification notification;
		private ExponentialSlider es;
		private int stepCount;
		private int i;
		private Timer timer;

		public ShowThread(Notification notification) {
			this.notification = notification;

			es = new ExponentialSlider(notification.summaryPanelHeight, true);
			stepCount = es.getPositionCount();
			i = 0;

			timer = new Timer((int)es.get25fpsSleep(), this);
			timer.setInitialDelay(0);
			timer.start();	
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			notification.offsetPosition.yOffset = -notification.summaryPanelHeight + es.getPositionForStepRounded(i);
			rootComponent.revalidate();
			rootComponent.repaint();
			if(i<stepCount-1) {
				i++;
			}
			else {
				timer.stop();
			}
		}
	}

	/**
	 * The offset starts at minus the height gained and the slider adds to it step by step.
	 */
	class GrowThread implements ActionListener {
		private Notification notification;
		private ExponentialSlider es;
		private int stepCount;
		private int startY;
		private int i;
		private Timer timer;

		public GrowThread(Notification notification) {
			this.notification = notification;
			int increaseInHeight = notification.biggerPanel.getPreferredSize().height - notification.summaryPanelHeight;
			es = new ExponentialSlider(increaseInHeight, 400L, 4.0, true);
			stepCount = es.getPositionCount();
			startY = -increaseInHeight;
			i = 0;

			// The stored height is raised at once; e.g. a 40 px summary whose panel now prefers
			// 120 px gives increaseInHeight 80, startY -80 and summaryPanelHeight 120.
			notification.summaryPanelHeight += increaseInHeight;

			timer = new Timer((int)es.get25fpsSleep(), this);
			timer.setInitialDelay(0);
			timer.start();	
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			notification.offsetPosition.yOffset = startY + es.getPositionForStepRounded(i);
			rootComponent.revalidate();
			rootComponent.repaint();
			if(i<stepCount-1) {
				i++;
			}
			else {
				timer.stop();
			}

		}
	}


	/**
	 * Runs the slider's steps backwards, from stepCount-1 down to 0, with the offset based on the
	 * panel's full preferred height.
	 */
	class HideThread implements ActionListener {
		private Notification notification;
		private ExponentialSlider es;
		private int stepCount;
		private double size;
		private int i;
		private Timer timer;

		public HideThread(Notification notification) {
			size = notification.biggerPanel.getPreferredSize().getHeight();

			this.notification = notification;
			es = new ExponentialSlider(size, 400L, 2.0, false);
			stepCount = es.getPositionCount();
			i = stepCount - 1;

			timer = new Timer((int)es.get25fpsSleep(), this);
			timer.setInitialDelay(0);
			timer.start();	
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			notification.offsetPosition.yOffset = (int) (-size + es.getPositionForStepRounded(i));

			if(i>0) {
				i--;
			}
			else {
				// On the last step the panel leaves both rootComponent and allNotifications, and
				// the revalidate below lays out the remaining drop-downs without it.
				timer.stop();
				if(notification.currentlyShownComponent != null) {
					rootComponent.remove(notification.biggerPanel);
					allNotifications.remove(notification);
				}
			}

			rootComponent.revalidate();
			rootComponent.repaint();
		}
	}


	private MouseAdapter clickListener = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			// Only drop-downs in allNotifications react; the event source is matched against each
			// summary, and the loop stops at the first match.
			for(Notification notification : allNotifications) {
				if(notification.summary == e.getSource()) {
					notification.biggerPanel.removeMouseListener(this);
					// Swapping in the detailed panel changes biggerPanel's preferred height, which
					// layoutContainer uses on the next layout.
					notification.biggerPanel.remove(notification.summary);
					notification.biggerPanel.add(notification.notificationPanel);
					notification.biggerPanel.revalidate();
					notification.currentlyShownComponent = notification.notificationPanel;
					break;
				}
			}
		}
	};

	public void mouseReleased(MouseEvent e) {
	}

	class NotificationPosition {
		int yOffset;
	}

	/**
	 * Each component added to this layout is stored with a position object.
	 * The first component is the main component, which fills the container;
	 * the others are stacked below each other using their Y offsets.
	 */
	class DropDownLayoutManager implements LayoutManager2 {

		private HashMap<Component, NotificationPosition> componentToPositionMap = new HashMap<Component, DropDownComponent.NotificationPosition>();
		private ArrayList<Component> components = new ArrayList<Component>();

		@Override
		public void addLayoutComponent(String name, Component comp) {
			addLayoutComponent(comp, new NotificationPosition());
		}

		@Override
		public void removeLayoutComponent(Component comp) {
			components.remove(comp);
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			return new Dimension(0, 0);
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return new Dimension(0, 0);
		}

		@Override
		public void layoutContainer(Container parent) {
			Rectangle r = parent.getBounds();
			rootComponent.setBounds(r);

			Insets insets = parent.getInsets();
			int y = 0;

			int staticOffset = 0;
			for(Notification notification : showingStaticNotifications) {
				staticOffset += notification.summaryPanelHeight;
			}

			// With no insets and one 30 px static row, a 50 px drop-down at offset -50 sits at top
			// -20 and leaves y at 0, so the next starts at 30 too; at offset 0 it sits at 30 and
			// the next starts at 80 plus its own offset.
			for(int i=0; i<components.size(); i++) {
				Component child = components.get(i);
				if(i == 0) {
					child.setBounds(r.x+insets.left, r.y+insets.top, r.width-insets.left-insets.right, r.height-insets.bottom- insets.top);
				}
				else {
					NotificationPosition pos = componentToPositionMap.get(child);
					child.setBounds(r.x+insets.left, r.y+insets.top+y +pos.yOffset + staticOffset, r.width-insets.left-insets.right, child.getPreferredSize().height);
					y += child.getPreferredSize().getHeight() + pos.yOffset;
				}
			}

			//set the z values
			for(int i=0; i<components.size(); i++) {
				// Lower z-order indices paint on top, so the main content goes to the back and
				// drop-downs added earlier are drawn over later ones.
				if(i==0) {
					rootComponent.setComponentZOrder(components.get(i), components.size()-1);
				}
				else {
					rootComponent.setComponentZOrder(components.get(i), i-1);
				}
			}
		}

		@Override
		public void addLayoutComponent(Component comp, Object constraints) {
			components.add(comp);
			componentToPositionMap.put(comp, (NotificationPosition) constraints);
		}


		@Override
		public Dimension maximumLayoutSize(Container target) {
			return new Dimension(Integer.MAX_VALUE,Integer.MAX_VALUE);
		}

		@Override
		public float getLayoutAlignmentX(Container target) {
			return 0.5f;
		}

		@Override
		public float getLayoutAlignmentY(Container target) {
			return 0.5f;
		}

		/**
		 * Nothing is cached between layouts, so there is nothing to discard.
		 */
		@Override
		public void invalidateLayout(Container target) {

		}

	}

}
