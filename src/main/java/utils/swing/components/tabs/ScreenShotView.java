/*
 * Shows a row or column of tabs, one per metadata object, each wrapped in a ScreenShotOption and
 * drawn by a ScreenShotUberTab inside innerContainer, which sits either directly in rootComponent
 * or inside a scroll pane. The screens list is guarded by LOCK, and listeners sit in a weak list
 * that is guarded by synchronizing on the list itself. Adding, removing and selecting tabs update
 * close icons, selection and visibility, then notify listeners with the tab's title and metadata.
 * Dragging a tab far enough asks listeners, in turn, to pop it out. A dot menu is docked on the
 * east side, or floated top-right when screenshots are shown.
 */
package utils.swing.components.tabs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ScrollBarUI;

import utils.progtools.collections.WeakReferenceList;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.ShPopupMenuButton;
import utils.swing.components.tabs.tabs.ScreenShotAbstractTab;
import utils.swing.components.tabs.tabs.ScreenShotUberTab;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SHTransparentScrollBarUI;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageHelper;

public class ScreenShotView<T> {

	/**
	 * Built on the JVM-local object MIME type, so the transferred object is handed over by
	 * reference within this JVM; TabTransferable matches flavors by the presentable name given
	 * here.
	 */
	private final DataFlavor FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "TabTransferData");

	/**
	 * After the normal BorderLayout pass, the dot menu is re-placed when screenshots are shown.
	 * The unqualified getWidth() resolves to ScreenShotView.getWidth(), because BorderLayout has
	 * no such method.
	 */
	private final ColorPropagatingPanel rootComponent = new ColorPropagatingPanel(new BorderLayout() {
		@Override
		public void layoutContainer(Container target) {
			super.layoutContainer(target);
			if (showScreenShots) {
				dotMenu.setLocation(getWidth(), 0);
			}
		}
	});

	private JScrollPane pane;
	/**
	 * Paints the children first, then draws a bottom rule from the end of the laid-out tabs to the
	 * right edge, raised by the stroke width so it stays inside the panel. With three children of
	 * preferred width 100, the line runs from x=300 to getWidth().
	 */
	private final ColorPropagatingPanel innerContainer = new ColorPropagatingPanel() {
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			final Graphics2D g2d = (Graphics2D) g;
			int x = 0;
			for (final Component c : innerContainer.getComponents()) {
				x += c.getPreferredSize().width;
			}
			g2d.setColor(SHStyle.PANEL_BACKGROUND_DARKEST);
			g2d.setStroke(SHButtonUI.getBorderStroke());
			final float width = SHButtonUI.getBorderStrokeWidth();
			g2d.draw(new Line2D.Float(x, getHeight() - width, getWidth(), getHeight() - width));
		}
	};

	private final SHStyle.ColorType colorType;
	private final ScreenShotRightMenuPanel dotMenu;
	/**
	 * Guards screens; every read or write of that list in this class synchronizes on it.
	 */
	private final Object LOCK = new Object();
	private final ArrayList<ScreenShotOption<T>> screens = new ArrayList<>();
	private final Color innerContainerBackgroundColor;
	/**
	 * Tracks the tab currently marked selected so setSelected can clear it before marking the next
	 * one.
	 */
	private ScreenShotOption<T> selectedScreen = null;
	private boolean showScreenShots = false;
	/**
	 * Entries may be cleared by garbage collection, so each iteration skips nulls.
	 */
	private final WeakReferenceList<ScreenShotViewListener<T>> listeners = new WeakReferenceList<>();
	private final int orientation;
	private boolean hideDotMenu = false;
	/**
	 * 0 always places innerContainer inside the scroll pane; any other value places it directly in
	 * rootComponent.
	 */
	private int tabBehaviour;
	private final Icon dropDownIcon;
	private final Icon pullUpIcon;
	private ShPopupMenuButton newTabButton;
	/**
	 * Read by later addScreen, removeScreen and updateShowCloseIcon calls; setting it does not
	 * refresh tabs that are already shown.
	 */
	private boolean keepOneTabOpenAlways;

	/**
	 * dotMenu and hideDotMenu must be assigned before setTabBehaviour, which lays out the root.
	 * Behaviour 1 is used because pane is still null at that point and only value 0 touches it.
	 * initUI then builds the pane and resets the layout.
	 */
	public ScreenShotView(int orientation, Icon menuIcon, Icon pullUpIcon, boolean hideDotMenu, SHStyle.ColorType colorType) {
		this.colorType = colorType;
		this.orientation = orientation;
		this.hideDotMenu = hideDotMenu;
		this.innerContainerBackgroundColor = SHStyle.PANEL_BACKGROUND_WHITE;
		this.dotMenu = new ScreenShotRightMenuPanel();
		this.dropDownIcon = menuIcon;
		this.pullUpIcon = pullUpIcon;
		setTabBehaviour(1);
		initUI();
		initDND();
	}

	public ScreenShotView(int orientation, Icon menuIcon, Icon pullUpIcon) {
		this(orientation, menuIcon, pullUpIcon, false, SHStyle.ColorType.getCurrent());
	}

	/**
	 * Takes a snapshot without nulls, so callers can notify listeners outside the lock even if a
	 * listener adds another listener meanwhile.
	 */
	public ArrayList<ScreenShotViewListener<T>> getCopyOfListeners() {
		final ArrayList<ScreenShotViewListener<T>> copyOfList = new ArrayList<>();
		synchronized (listeners) {
			for (final ScreenShotViewListener<T> listener : listeners) {
				if (listener != null) {
					copyOfList.add(listener);
				}
			}
		}
		return copyOfList;
	}

	/**
	 * Starts a move drag from a tab. If it has a screenshot, a preview scaled to the tab's width
	 * with the same aspect ratio becomes the drag image. For example, 1600x900 on a 200 px tab
	 * gives 900/1600*200 = 112. The offset aligns the image's left edge with the tab's left edge,
	 * with its top at the cursor.
	 */
	private final DragGestureListener dragGestureListener = new DragGestureListener() {
		@Override
		public void dragGestureRecognized(DragGestureEvent e) {

			System.out.println("[ScreenShotView] Drag detected");

			@SuppressWarnings("unchecked")
			final ScreenShotAbstractTab<T> tabToRemove = (ScreenShotAbstractTab<T>) e.getComponent();

			final BufferedImage previewImage = tabToRemove.getScreen().getScreenshot();

			if (previewImage != null) {
				final int desiredWidth = tabToRemove.getWidth();
				final int desiredHeight = (int) ((float) previewImage.getHeight() / previewImage.getWidth() * desiredWidth);

				final BufferedImage scaledImage = ImageHelper.scaleDownToFitInside(tabToRemove.getScreen().getScreenshot(), desiredWidth, desiredHeight, false);

				e.startDrag(DragSource.DefaultMoveDrop, scaledImage, new Point(-e.getDragOrigin().x, 0), new TabTransferable(tabToRemove), dragSourceListener);
			} else {
				e.startDrag(DragSource.DefaultMoveDrop, new TabTransferable(tabToRemove), dragSourceListener);
			}
		}
	};

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0..size-1.
	 */
	public T getTab(int index) {
		synchronized (LOCK) {
			final T tScreenShotOption = screens.get(index).getMetadata();
			return tScreenShotOption;
		}
	}

	public void setKeepOneTabOpenAlways(boolean keepOneTabOpenAlways) {
		this.keepOneTabOpenAlways = keepOneTabOpenAlways;
	}

	/**
	 * Carries the dragged tab; getTransferData returns the same data whatever flavor is asked for.
	 */
	class TabTransferable implements Transferable {

		private final TabTransferData m_data;

		public TabTransferable(ScreenShotAbstractTab<T> tab) {
			m_data = new TabTransferData(tab);

		}

		@Override
		public Object getTransferData(DataFlavor flavor) {
			return m_data;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			final DataFlavor[] f = new DataFlavor[1];
			f[0] = FLAVOR;
			return f;
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor.getHumanPresentableName().equals("TabTransferData");
		}

	}

	class TabTransferData {

		private ScreenShotAbstractTab<T> tab;

		public TabTransferData(ScreenShotAbstractTab<T> tab) {
			this.tab = tab;
		}

	}

	/**
	 * Shows a move-drop cursor while the drag is over a target and a no-drop cursor after it
	 * leaves.
	 */
	final DragSourceListener dragSourceListener = new DragSourceListener() {

		@Override
		public void dragEnter(DragSourceDragEvent e) {
			e.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
		}

		@Override
		public void dragExit(DragSourceEvent e) {
			e.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
		}

		@Override
		public void dragOver(DragSourceDragEvent e) {
			e.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);

		}

		@Override
		public void dragDropEnd(DragSourceDropEvent e) {
			// Compares the drag origin, converted to screen coordinates, with the drop location,
			// which this event gives in screen coordinates.
			final DragGestureEvent trigger = e.getDragSourceContext().getTrigger();

			final Point dragStart = new Point(trigger.getDragOrigin());
			SwingUtilities.convertPointToScreen(dragStart, trigger.getComponent());

			final Point dragEnd = e.getLocation();

			// Only pop out when dragged more than 50 scaled px in either direction
			if (Math.abs(dragStart.x - dragEnd.x) > QuaneVikLookAndFeel.scale(50) || Math.abs(dragStart.y - dragEnd.y) > QuaneVikLookAndFeel.scale(50)) {

				// Listeners are asked in list order, and the first one that returns true from
				// popOutScreenShot stops the loop. They are called while the listener list lock is
				// held.
				final TabTransferable transferable = (TabTransferable) e.getDragSourceContext().getTransferable();
				final ScreenShotAbstractTab<T> tab = transferable.m_data.tab;

				synchronized (listeners) {
					for (final ScreenShotViewListener<T> listener : listeners) {
						if (listener != null) {
							if (listener.popOutScreenShot(tab.getScreen().getTitle(), tab.getScreen().getMetadata(), e.getLocation())) {
								break;
							}
						}
					}
				}
			}
		}

		@Override
		public void dropActionChanged(DragSourceDragEvent e) {
		}
	};

	/**
	 * Registers rootComponent as an active drop target from construction on.
	 */
	private void initDND() {
		new DropTarget(rootComponent, DnDConstants.ACTION_COPY_OR_MOVE, new CDropTargetListener(), true);
	}

	public void addPopupMouseListener(MouseListener listener) {
		dotMenu.addMouseListener(listener);
	}

	/**
	 * Does nothing when no tab holds this metadata.
	 */
	public void setScreenNotificationIcon(final T metadata, final Icon icon) {
		final ScreenShotOption<T> screenShot = getScreenShotFor(metadata);
		if (screenShot != null) {
			screenShot.getScreenTablePanel().setNotificateIcon(icon);
		}
	}

	/**
	 * Matches by identity (==), not equals, and returns the first match or null.
	 */
	public ScreenShotOption<T> getScreenShotFor(T metadata) {
		synchronized (LOCK) {
			for (final ScreenShotOption<T> wrapper : screens) {
				if (wrapper.getMetadata() == metadata) {
					return wrapper;
				}
			}
		}
		return null;
	}

	/**
	 * Repaints even when no tab matched.
	 */
	public void updateScreenTitle(T metadata, String title) {
		final ScreenShotOption<T> screen = getScreenShotFor(metadata);
		if (screen != null) {
			screen.setTitle(title);
		}
		rootComponent.repaint();
	}

	public void updateScreenshot(T metadata, BufferedImage image) {
		final ScreenShotOption<T> screen = getScreenShotFor(metadata);
		if (screen != null) {
			screen.setScreenshot(image);
		}
		rootComponent.repaint();
	}

	public void selectScreen(T metadata) {
		final ScreenShotOption<T> screen = getScreenShotFor(metadata);
		if (screen != null) {
			setSelected(screen);
		}
	}

	public void addScreenshotSelectionListener(ScreenShotViewListener<T> listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * The scroll pane's preferred size keeps its main-axis value but takes its cross-axis size
	 * from innerContainer, plus the scrollbar's thickness while it shows. The strip then fits the
	 * tabs exactly. pane is read inside the override, which works because layout only calls it
	 * after the assignment.
	 */
	private void initUI() {
		pane = new JScrollPane(innerContainer) {

			@Override
			public Dimension getPreferredSize() {
				final Dimension d = super.getPreferredSize();
				if (orientation == SwingConstants.HORIZONTAL) {
					d.height = innerContainer.getPreferredSize().height;
					if (pane.getHorizontalScrollBar().isShowing()) {
						d.height += pane.getHorizontalScrollBar().getHeight();
					}
				} else {
					d.width = innerContainer.getPreferredSize().width;
					if (pane.getVerticalScrollBar().isShowing()) {
						d.width += pane.getVerticalScrollBar().getWidth();
					}
				}
				return d;
			}
		};
		pane.setBorder(BorderFactory.createEmptyBorder());

		// Only the scrollbar along the tab axis can appear, and it is given the transparent UI;
		// the other one is switched off.
		if (orientation == SwingConstants.VERTICAL) {
			innerContainer.setLayout(new BoxLayout(innerContainer, BoxLayout.Y_AXIS));
			pane.getVerticalScrollBar().setUI((ScrollBarUI) SHTransparentScrollBarUI.createUI(pane.getVerticalScrollBar()));
			pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		} else {
			innerContainer.setLayout(new BoxLayout(innerContainer, BoxLayout.X_AXIS));
			pane.getHorizontalScrollBar().setUI((ScrollBarUI) SHTransparentScrollBarUI.createUI(pane.getHorizontalScrollBar()));
			pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		}

		initRootComponent(pane);
		rootComponent.setBackground(innerContainerBackgroundColor);
		innerContainer.setBackground(innerContainerBackgroundColor);
		pane.getHorizontalScrollBar().setBackground(innerContainerBackgroundColor);
		pane.getVerticalScrollBar().setBackground(innerContainerBackgroundColor);
		// Rebuilds the root with innerContainer placed directly, so the pane is unused until
		// screenshots are shown or tabBehaviour is set to 0.
		setShowScreenShots(false);

	}

	/**
	 * The "+" button's popup menu is fetched from the supplier on each request, and its maximum
	 * size is pinned to its preferred size so BoxLayout does not stretch it. addScreen inserts new
	 * tabs before this button so it stays last.
	 */
	public void addNewTabButton(final ActionListener listener, final Supplier<JPopupMenu> menuSupplier) {
		newTabButton = new ShPopupMenuButton("+", null) {
			@Override
			public JPopupMenu getPopupMenu() {
				return menuSupplier.get();
			}

			@Override
			public Dimension getMaximumSize() {
				return super.getPreferredSize();
			}
		};

		newTabButton.setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 0));
		newTabButton.setColorType(SHStyle.ColorType.DARK);

		newTabButton.addActionListener(listener);
		innerContainer.add(newTabButton);
	}

	/**
	 * With screenshots hidden, the dot menu is docked EAST, after it is removed from the layered
	 * pane if the root is attached to a window. With screenshots shown, it floats on the root
	 * pane's popup layer at the top-right corner. That placement needs a root pane, so it only
	 * happens once the component is in a window.
	 */
	private void initRootComponent(JComponent mainContentComponent) {
		rootComponent.add(mainContentComponent, BorderLayout.CENTER);
		if (!hideDotMenu) {
			if (!showScreenShots) {
				if (rootComponent.getRootPane() != null) {
					rootComponent.getRootPane().getLayeredPane().remove(dotMenu);
				}
				rootComponent.add(dotMenu, BorderLayout.EAST);
			} else {
				if (rootComponent.getRootPane() != null) {
					rootComponent.getRootPane().getLayeredPane().add(dotMenu, JLayeredPane.POPUP_LAYER);
				}
				dotMenu.setLocation(rootComponent.getWidth() - dotMenu.getWidth(), 0);
			}
		}
	}

	/**
	 * Listeners are notified even when the same tab is chosen again; passing null clears the
	 * selection and sends (null, null).
	 */
	public void setSelected(ScreenShotOption<T> wrapper) {

		if (selectedScreen != null) {
			selectedScreen.setSelected(false);
			if (selectedScreen.getScreenTablePanel() != null) {
				selectedScreen.getScreenTablePanel().repaint();
			}
		}

		selectedScreen = wrapper;

		if (wrapper != null) {
			wrapper.setSelected(true);
			if (wrapper.getScreenTablePanel() != null) {
				wrapper.getScreenTablePanel().repaint();
			}
		}

		final ArrayList<ScreenShotViewListener<T>> copyOfListeners = getCopyOfListeners();

		for (final ScreenShotViewListener<T> listener : copyOfListeners) {
			if (listener != null) {
				if (wrapper != null) {
					listener.screenshotSelected(wrapper.getTitle(), wrapper.getMetadata());
				} else {
					listener.screenshotSelected(null, null);
				}
			}
		}

	}

	/**
	 * Closing is allowed when no listeners are registered, or as soon as any one listener agrees.
	 * The copy holds no nulls, so no check is needed.
	 */
	public boolean canCloseTab(T metadata) {
		final ArrayList<ScreenShotViewListener<T>> copyOfListeners = getCopyOfListeners();
		if (copyOfListeners.size() == 0) {
			return true;
		}

		for (final ScreenShotViewListener<T> listener : copyOfListeners) {
			if (listener.canCloseTab(metadata)) {
				return true;
			}
		}

		return false;
	}

	public void notifyScreenClosed(String title, T metadata) {
		final ArrayList<ScreenShotViewListener<T>> copyOfListeners = getCopyOfListeners();

		for (final ScreenShotViewListener<T> listener : copyOfListeners) {
			if (listener != null) {
				listener.screenShotClosed(title, metadata);
			}
		}
	}

	/**
	 * Returns 0 while screenshots are hidden or no scrollbar is showing; the horizontal bar is
	 * checked first.
	 */
	public int getScrollBarSize() {
		if (showScreenShots) {
			if (pane.getHorizontalScrollBar().isShowing()) {
				return pane.getHorizontalScrollBar().getHeight();
			}
			if (pane.getVerticalScrollBar().isShowing()) {
				return pane.getVerticalScrollBar().getWidth();
			}
		}
		return 0;

	}

	public int getNumberOfTabs() {
		synchronized (LOCK) {
			return screens.size();
		}
	}

	public int getTabBehaviour() {
		return tabBehaviour;
	}

	/**
	 * Rebuilds rootComponent from scratch; the order matters because initRootComponent adds to the
	 * emptied root.
	 */
	public void setTabBehaviour(int tabBehaviour) {
		this.tabBehaviour = tabBehaviour;
		rootComponent.removeAll();
		if (tabBehaviour == 0) {
			pane.setViewportView(innerContainer);
			initRootComponent(pane);
		} else {
			initRootComponent(innerContainer);
		}
		rootComponent.revalidate();
		rootComponent.repaint();
	}

	/**
	 * Width left for tabs beside the dot menu, plus one pixel; a 500 px root with a 30 px menu
	 * gives 471.
	 */
	public int getWidth() {
		return rootComponent.getWidth() - dotMenu.getWidth() + 1;
	}

	public boolean showScreenShots() {
		return showScreenShots;
	}

	/**
	 * The field is set first because initRootComponent reads it to decide where the dot menu goes.
	 * Every tab panel is switched to match before the root is rebuilt.
	 */
	public void setShowScreenShots(boolean showScreenShots) {

		this.showScreenShots = showScreenShots;
		dotMenu.setCorner(showScreenShots);

		if (showScreenShots) {
			dotMenu.setIcon(pullUpIcon);
		} else {
			dotMenu.setIcon(dropDownIcon);
		}

		synchronized (LOCK) {
			for (final ScreenShotOption<T> screen : screens) {
				screen.getScreenTablePanel().setDrawScreenShot(showScreenShots);
			}
		}

		rootComponent.removeAll();
		if (showScreenShots) {
			pane.setViewportView(innerContainer);
			initRootComponent(pane);
		} else {
			initRootComponent(innerContainer);
		}

		rootComponent.revalidate();
		rootComponent.repaint();
	}

	public JPanel getRootComponent() {
		return rootComponent;
	}

	/**
	 * After removal, selection moves to the tab before the removed one, even if the removed tab
	 * was not selected. With 4 tabs, removing index 2 selects index 1. Removing index 0 selects
	 * the new first tab. Removing the last tab selects null. The while loop lowers the index at
	 * most once, since it is never above the new size.
	 */
	public void removeScreen(T metadata) {
		ScreenShotOption<T> wrapperToRemove = null;
		int wrapperToRemoveIndex = -1;
		synchronized (LOCK) {
			for (int i = 0; i < screens.size(); i++) {
				final ScreenShotOption<T> wrapper = screens.get(i);
				if (wrapper.getMetadata() == metadata) {

					wrapperToRemoveIndex = i;
					wrapperToRemove = screens.remove(i);
					updateShowCloseIcon();
					break;
				}
			}
		}

		if (wrapperToRemove != null) {
			innerContainer.remove(wrapperToRemove.getScreenTablePanel());
			innerContainer.revalidate();
			innerContainer.repaint();
			ScreenShotOption<T> selectedOption = null;
			synchronized (LOCK) {
				if (screens.size() > 0) {
					while (wrapperToRemoveIndex >= screens.size()) {
						wrapperToRemoveIndex--;
					}

					selectedOption = screens.get(Math.max(0, wrapperToRemoveIndex - 1));
				}
			}
			setSelected(selectedOption);

		}
		// A single remaining tab hides the whole view unless keepOneTabOpenAlways is set.
		rootComponent.setVisible(screens.size() > 1 || keepOneTabOpenAlways);
		dotMenu.setVisible(screens.size() > 1 || keepOneTabOpenAlways);
		rootComponent.revalidate();
		rootComponent.repaint();
	}

	/**
	 * Callers already hold LOCK; Java monitors are reentrant, so the nested synchronize does not
	 * block. A lone tab shows its close icon only when it is not forced to stay open.
	 */
	private void updateShowCloseIcon() {
		synchronized (LOCK) {
			if (screens.size() == 0) {
				return;
			}
			if (screens.size() == 1) {
				screens.get(0).setShowClose(!keepOneTabOpenAlways);
			} else {
				for (final ScreenShotOption<T> option : screens) {
					option.setShowClose(true);
				}
			}
		}
	}

	/**
	 * The first tab added is selected at once. The view is shown once there are two tabs, or one
	 * if keepOneTabOpenAlways is set, but this method never hides it.
	 */
	public void addScreen(BufferedImage screenCapture, String title, T metadata) {
		final ScreenShotOption<T> wrapper = new ScreenShotOption<T>(title, metadata);
		wrapper.setScreenshot(screenCapture);

		int screensCount;
		synchronized (LOCK) {
			screens.add(wrapper);
			updateShowCloseIcon();
			screensCount = screens.size();
		}

		// Each tab gets its own DragSource, whose recognizer sends drag gestures to
		// dragGestureListener.
		final ScreenShotAbstractTab<T> screenPanel = new ScreenShotUberTab<>(this, wrapper, orientation, colorType);
		final DragSource source = new DragSource();
		source.createDefaultDragGestureRecognizer(screenPanel, DnDConstants.ACTION_COPY_OR_MOVE, dragGestureListener);

		screenPanel.setDrawScreenShot(showScreenShots);

		if (newTabButton == null) {
			innerContainer.add(screenPanel);
		} else {
			// keep the "+" button as the last component
			innerContainer.add(screenPanel, innerContainer.getComponentCount() - 1);
		}
		screenPanel.setBackground(innerContainer.getBackground());
		wrapper.setScreenShotTablePanel(screenPanel);

		if (screensCount == 1) {
			setSelected(wrapper);
		}

		dotMenu.setVisible(screensCount > 1 || keepOneTabOpenAlways);
		if (screensCount > 1 || keepOneTabOpenAlways) {
			rootComponent.setVisible(true);
		}
		rootComponent.revalidate();
		rootComponent.repaint();

	}

	/**
	 * Matches the panel by identity; returns -1 when the panel is not one of the tabs.
	 */
	public int getTabIndex(ScreenShotAbstractTab<T> screenShotAbstractTab) {
		synchronized (LOCK) {
			for (int i = 0; i < screens.size(); i++) {
				if (screens.get(i).getScreenTablePanel() == screenShotAbstractTab) {
					return i;
				}

			}
		}
		return -1;
	}

	public void resize() {
		innerContainer.revalidate();
		rootComponent.revalidate();
		rootComponent.repaint();
	}

	/**
	 * Holds no reference to the view, so it is declared static. Drag entry is accepted or rejected
	 * through isDragAcceptable.
	 */
	static class CDropTargetListener implements DropTargetListener {

		@Override
		public void dragEnter(DropTargetDragEvent e) {
			if (isDragAcceptable(e)) {
				e.acceptDrag(e.getDropAction());
			} else {
				e.rejectDrag();
			}
		}

		@Override
		public void dragExit(DropTargetEvent e) {
		}

		@Override
		public void dropActionChanged(DropTargetDragEvent e) {
		}

		@Override
		public void dragOver(final DropTargetDragEvent e) {
		}

		public boolean isDragAcceptable(DropTargetDragEvent e) {

			final Transferable t = e.getTransferable();
			if (t == null) {
				return false;
			}

			final DataFlavor[] flavor = e.getCurrentDataFlavors();
			t.isDataFlavorSupported(flavor[0]);

			return false;
		}

		@Override
		public void drop(DropTargetDropEvent event) {

		}
	}

	/**
	 * The booleans control the loops above: a true from popOutScreenShot stops further listeners,
	 * and a true from canCloseTab allows the close.
	 */
	public static interface ScreenShotViewListener<TT> {
		public void screenshotSelected(String title, TT metadata);

		public void screenShotClosed(String title, TT metadata);

		public boolean popOutScreenShot(String title, TT metadata, Point locationOnScreen);

		public boolean canCloseTab(TT metadata);
	}

}
