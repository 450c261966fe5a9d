/*
 * Builds a tab strip with a row of tab buttons across the top and a CardLayout content area below,
 * all inside the panel returned by getRootComponent. addTab wraps each tab's TabOption in a
 * TabButton, puts it in the left group, the right group or a hidden list, and registers its
 * content as a card under the tab title. A right tab without content acts as a plain button that
 * runs its listener. Pressing a tab, or calling selectTab or the index, component or icon
 * selectors, marks one tab as foreground, flips the card, recomputes the borders between tabs and
 * notifies change listeners. A resize listener on the space between the groups hides all text
 * labels when the strip gets narrower than the groups' combined labelled width, and shows them
 * again when it widens.
 */
package utils.swing.components;

import javax.swing.border.Border;
import java.util.Arrays;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextLayout;
import java.awt.geom.Line2D;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SHUI;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.switches.oem.OEMSwitches;

/**
 * A simple tabbed panel with an easy to use API.
 * 
 * Add a tab with just one line:
 * 
 *     simplePanel.addTab(title, icon, contentPanel);
 *
 */
public class SimpleTabbedPanel {
	
	public enum TabLocation {
		LEFT,
		RIGHT,
		NONE;
	}

	/**
	 * Border colour of a normal unselected button, used for the tab edges and the bottom line of
	 * the empty space.
	 */
	private final Color borderColor = SHButtonUI.getBorderColor(SHUI.BUTTON_NORMAL, false);
	
	public static final int TAB_HEIGHT = QuaneVikLookAndFeel.scale(40);
	public static final int TAB_PADDING = QuaneVikLookAndFeel.scale(5);

	private Font titleFont = SHStyle.mediumFont;

	private final JPanel rootComponent = new JPanel(new BorderLayout());
	private final JPanel buttonsPanel = new JPanel(new BorderLayout());
	/**
	 * A flow layout with zero gaps packs the tabs edge to edge, so their borders meet.
	 */
	private final JPanel leftButtonGrid = new JPanel(new ScaledFlowLayout(FlowLayout.LEFT, 0, 0));
	/**
	 * A single-cell grid, so the EmptySpace filler stretches across all the width between the two
	 * groups.
	 */
	private final JPanel middleEmptyGrid = new JPanel(new GridLayout(1, 1));
	private final JPanel rightButtonGrid = new JPanel(new ScaledFlowLayout(FlowLayout.RIGHT, 0, 0));
	/**
	 * Cards are keyed by tab title, and selectTab shows a card by that same title.
	 */
	private final CardLayout contentPanelLayout = new CardLayout();
	private final JPanel contentPanel = new JPanel(contentPanelLayout);
	private final ArrayList<TabButton> leftTabButtons = new ArrayList<>();
	private final ArrayList<TabButton> rightTabButtons = new ArrayList<>();
	/**
	 * Tabs added with TabLocation.NONE get no visible button, but their content is still a card
	 * and can be selected through the index, component or icon methods.
	 */
	private final ArrayList<TabButton> hiddenTabButtons = new ArrayList<>();
	private final TabActionListener actionListener = new TabActionListener();
	/**
	 * Cleared by the resize listener when the strip is too narrow; while it is false, every tab
	 * draws only its icon, centred.
	 */
	protected boolean globallyShowLabels = true;
	/**
	 * Content of the foreground tab; getSelectedIndex finds the matching tab by comparing identity
	 * with this.
	 */
	private JComponent showingPanel;
	private Icon showingIcon;
	private final ArrayList<ChangeListener> changeListeners = new ArrayList<>();
	/**
	 * When above 0, raises every TabButton's preferred width to at least this value.
	 */
	private int minimumTabWidth;

	/**
	 * Per-tab state read by the button's sizing and painting and by selection. selectTab(Icon)
	 * matches against both icon and original, and isForeground marks the tab whose card is shown.
	 */
	public static class TabOption {
		final String title;
		Icon icon;
		final Icon original;
		final JComponent contentPanel;
		boolean isForeground = false;
		boolean isSelected = false;
		public boolean forceForeground;
		final boolean showText;
		private final ActionListener listener;
		/**
		 * Badge number drawn on the tab; a value of 0 or below draws no badge.
		 */
		int counter = 0;

		public TabOption(String s, Icon i, JComponent contentPanel, boolean showText, ActionListener listener) {
			title = s;
			this.listener = listener;
			icon = i;
			original = i;
			this.contentPanel = contentPanel;
			this.showText = showText;
		}
	}

	/**
	 * Filler between the groups. It has no option, so it keeps the fixed tab height, and it draws
	 * only a background and a bottom line that continues the line under unselected tabs.
	 */
	class EmptySpace extends TabButton {

		public EmptySpace() {
			super(null);
			
			if (OEMSwitches.DARK_THEME) {
				setBackground(SHStyle.SIMPLE_TAB_BACKGROUND_DARK);
			} else {				
				setBackground(SHStyle.SIMPLE_TAB_BACKGROUND_LIGHT);
			}
		}

		@Override
		public void paintComponent(Graphics g) {
		    Graphics2D g2d = (Graphics2D)g;
		    g2d.setColor(getBackground());
			g2d.fillRect(0, 0, getWidth(), getHeight());

			g2d.setStroke(SHButtonUI.getBorderStroke());
			float width = SHButtonUI.getBorderStrokeWidth();
		    g2d.setColor(borderColor);
		    // The line sits one stroke width above the bottom edge so the whole stroke stays
		    // inside the component.
		    g2d.draw(new Line2D.Float(0, getHeight() - width, getWidth() - width, getHeight() - width));
		}
		
	}
	
	/**
	 * One tab in the strip. Its size is fixed to its preferred size, which comes from the title,
	 * the icon and whether labels are shown.
	 */
	public class TabButton extends JPanel {
		private final TabOption option;
		private boolean drawRightBorder = true;
		private boolean drawLeftBorder = true;

		public TabButton(TabOption option) {
			this.option = option;
			if (option != null && !option.showText) {
				setToolTipText(option.title);
			}
			// All buttons share one mouse listener, which finds the pressed button by identity in
			// the left and right lists.
			addMouseListener(actionListener);
		}

		public void setDrawBorders(boolean drawLeftBorder, boolean drawRightBorder) {
			this.drawLeftBorder = drawLeftBorder;
			this.drawRightBorder = drawRightBorder;
		}
		
		@Override
		public Dimension getPreferredSize() {
			Dimension dim = super.getPreferredSize();
			dim.height = TAB_HEIGHT;
			
			if (option == null) {
				return dim;
			}
			
			// Example: a 60-pixel title with a 16-pixel icon and TAB_PADDING 5 gives 60 + 20 + 16
			// = 96 pixels wide; the same tab without its label is 10 + 16 = 26 wide.
			if (option.showText && globallyShowLabels) {
				dim.width = getFontMetrics(titleFont).stringWidth(option.title) 
					+ TAB_PADDING*4;
				if (option.icon != null) {
					dim.width += option.icon.getIconWidth();
				}
			} else if (option.icon != null) {
				dim.width = TAB_PADDING*2 + option.icon.getIconWidth();
			} else {
				dim.width = TAB_PADDING*2;
			}
			
			if (minimumTabWidth > 0) {
				dim.width = Math.max(dim.width, minimumTabWidth);
			}
			
			return dim;
		}		

	    @Override
	    public Dimension getMinimumSize() {
	        // Minimum and maximum equal the preferred size, so layouts never stretch or squeeze a
	        // tab.
	        return getPreferredSize();
	    }			

	    @Override
	    public Dimension getMaximumSize() {
	        return getPreferredSize();
	    }			
	    
		@Override
		public void paintComponent(Graphics g) {
		    Graphics2D g2d = (Graphics2D)g;
        	// The selected look is drawn for the foreground tab, and also whenever isSelected or
        	// forceForeground is set.
        	if (option.isForeground || option.isSelected || option.forceForeground) {
    		    draw(g2d, true);
        	} else {
        	    draw(g2d, false);
        	}
			
			int iconWidth = 0;
			if (option.icon != null) {
				iconWidth = option.icon.getIconWidth();
				int y = (getHeight() - option.icon.getIconHeight()) / 2;
				// With a label, the icon sits at the left padding; without one, it is centred
				// horizontally.
				if (option.showText && globallyShowLabels) {
					option.icon.paintIcon(this, g2d, TAB_PADDING, y);
				} else {
					int x = (getWidth() - option.icon.getIconWidth())/2;
			        option.icon.paintIcon(this, g2d, x, y);
				}
			}

			if (option.showText && globallyShowLabels) {
				g2d.setFont(titleFont);
				
				if (OEMSwitches.DARK_THEME) {
					g2d.setColor(Color.white);
				}

			    TextLayout tl = new TextLayout(option.title, g2d.getFont(), g2d.getFontRenderContext());
				// The baseline is set at half of the tab height plus the text bounds height, which
				// centres the glyph bounds vertically.
				int y = (int) ((getHeight() + tl.getBounds().getHeight())/2d);
				int stringWidth = SwingUtilities.computeStringWidth(g2d.getFontMetrics(), option.title);
				// The title is centred in the space right of the icon, with padding reserved on
				// each side. Example: width 96, icon 16, padding 5 and a 60-pixel title give
				// (96-16-10)/2 - 30 + 16 + 5 = 26.
				int x = (getWidth() - iconWidth - TAB_PADDING*2)/2 - stringWidth/2 + iconWidth + TAB_PADDING;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				        RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.drawString(option.title, x, y);

				if (OEMSwitches.DARK_THEME) {
					g2d.drawString(option.title, x, y);
				}
			}
			if (option.counter > 0) {
				// A red badge with the count at the top right.
				String count = Integer.toString(option.counter);
				g2d.setFont(titleFont.deriveFont(titleFont.getSize2D() * 0.8f));
				// The badge is at least as wide as it is tall, so one digit makes a circle and
				// longer counts a pill; an arc size equal to the height rounds the ends fully.
				int w = Math.max(g2d.getFontMetrics().getHeight(), g2d.getFontMetrics().stringWidth(count) + TAB_PADDING);
				int h = g2d.getFontMetrics().getHeight();
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setColor(Color.red);
				g2d.fillRoundRect(getWidth() - w - 1, 1, w, h, h, h);
				g2d.setColor(Color.white);
				g2d.drawString(count, getWidth() - w - 1 + (w - g2d.getFontMetrics().stringWidth(count)) / 2, 1 + g2d.getFontMetrics().getAscent());
			}
		}
		
		/**
		 * Paints the fill and edges, then restores the caller's colour in finally even if painting
		 * throws. The bottom line is drawn only for unselected tabs.
		 */
		private void draw(Graphics2D g, boolean selected) {
			Color c = g.getColor();
			try {
				if (!OEMSwitches.DARK_THEME) {
					if (selected) {
					    g.setPaint(SHButtonUI.getFill(SHUI.BUTTON_NORMAL, true, getHeight()));
					} else {
					    g.setPaint(SHButtonUI.getFill(SHUI.BUTTON_NORMAL, false, getHeight()));
					}
				} else {
					// In the dark theme, the selected tab uses the blue button fill.
					if (selected) {
					    g.setPaint(SHButtonUI.getFill(SHUI.BUTTON_BLUE, true, getHeight()));
					} else {
					    g.setPaint(SHButtonUI.getFill(SHUI.BUTTON_NORMAL, false, getHeight()));						
					}
				}
				
				g.fillRect(0, 0, getWidth(), getHeight());
				
				
			    g.setColor(borderColor);
				g.setStroke(SHButtonUI.getBorderStroke());
				float width = SHButtonUI.getBorderStrokeWidth();
				if (drawRightBorder) {
				    g.draw(new Line2D.Float(getWidth() - width, 0, getWidth() - width, getHeight() - width));
				}
				if (drawLeftBorder) {
					g.draw(new Line2D.Float(0, 0, 0, getHeight() - width));
				}
			    if (!selected) {
			        g.draw(new Line2D.Float(0, getHeight() - width, getWidth() - width, getHeight() - width));
					
			    }

			} finally {
				g.setColor(c);
			}
		}
	}
	
	public JPanel getRootComponent() {
		return rootComponent;
	}

	public SimpleTabbedPanel() {
		initUI();
	}

	private void initUI() {
		rootComponent.add(buttonsPanel, BorderLayout.NORTH);
		rootComponent.add(contentPanel, BorderLayout.CENTER);

		buttonsPanel.add(leftButtonGrid, BorderLayout.WEST);
		buttonsPanel.add(middleEmptyGrid, BorderLayout.CENTER);
		buttonsPanel.add(rightButtonGrid, BorderLayout.EAST);
		middleEmptyGrid.add(new EmptySpace());
		
		// The threshold is measured once, on the first resize, from the groups' preferred widths
		// while labels are shown, and kept afterwards. Example: left 300 and right 100 give 400,
		// so narrowing below 400 hides labels and widening past 400 shows them; exactly 400
		// changes nothing.
		middleEmptyGrid.addComponentListener(new ComponentListener() {
			int minWidthWithLabels = 0;
			
			public void componentResized(ComponentEvent e) {
				if (minWidthWithLabels == 0) {
					int preferredLeftWidth = leftButtonGrid.getPreferredSize().width;
					int preferredRightWidth = rightButtonGrid.getPreferredSize().width;
					minWidthWithLabels = preferredRightWidth + preferredLeftWidth;
				}
				
				if (globallyShowLabels) {
					if (buttonsPanel.getWidth() < minWidthWithLabels) {
						globallyShowLabels = false;
						leftButtonGrid.revalidate();
						rightButtonGrid.revalidate();
						buttonsPanel.repaint();
					}
				} else {
					if (buttonsPanel.getWidth() > minWidthWithLabels) {
						globallyShowLabels = true;
						leftButtonGrid.revalidate();
						rightButtonGrid.revalidate();
						buttonsPanel.repaint();
					}					
				}
			}
			public void componentMoved(ComponentEvent e) { }
			public void componentShown(ComponentEvent e) { }
			public void componentHidden(ComponentEvent e) { }
		});
	}

	public TabButton addTab(String title, Icon icon, JComponent contentPanel, TabLocation tabLocation, boolean showText) {
	    return addTab(title, icon, contentPanel, tabLocation, showText, null);
	}
	
	public TabButton addTab(String title, Icon icon, JComponent contentPanel, TabLocation tabLocation, boolean showText, ActionListener listener) {
		final TabOption tab = new TabOption(title, icon, contentPanel, showText, listener);
		// The first left tab starts as foreground, and its content counts as showing if no content
		// has been recorded as showing yet.
		if (tabLocation == TabLocation.LEFT && leftTabButtons.size() == 0) {
			tab.isForeground = true;
			if (showingPanel == null) {
				showingPanel = contentPanel;
				showingIcon = icon;
			}
		}
		TabButton buttonUI = new TabButton(tab);
		if (tabLocation == TabLocation.LEFT) {
			leftTabButtons.add(buttonUI);
			leftButtonGrid.add(buttonUI);
		} else if (tabLocation == TabLocation.RIGHT) {
			rightTabButtons.add(buttonUI);
			rightButtonGrid.add(buttonUI);
		} else {
			hiddenTabButtons.add(buttonUI);
		}

		// Tabs without content add no card; such tabs only run their listener when selected.
		if (contentPanel != null) {
		    this.contentPanel.add(contentPanel, title);
		}
		
		// Borders are recomputed after each addition because the tab before the foreground tab
		// drops its right edge.
		setBorders();
		return buttonUI;
	}

	/**
	 * @param onLeft among the tabs on the left, otherwise on the right
	 */
	public TabButton addTab(String title, Icon icon, JComponent contentPanel, boolean showText, boolean onLeft) {
		return addTab(title, icon, contentPanel, onLeft ? TabLocation.LEFT : TabLocation.RIGHT, showText);
	}

	/**
	 * An icon button among the tabs on the right that only runs the listener.
	 */
	public TabButton addRightButton(String title, Icon icon, ActionListener listener) {
		return addTab(title, icon, null, TabLocation.RIGHT, false, listener);
	}

	/**
	 * Lists tabs that have content: left, then right, then hidden, each in insertion order. The
	 * index methods use this order, so a right tab's index comes after all the left ones.
	 */
	private ArrayList<TabButton> contentTabs() {
		ArrayList<TabButton> tabs = new ArrayList<>();
		for (TabButton b : leftTabButtons) if (b.option.contentPanel != null) tabs.add(b);
		for (TabButton b : rightTabButtons) if (b.option.contentPanel != null) tabs.add(b);
		for (TabButton b : hiddenTabButtons) if (b.option.contentPanel != null) tabs.add(b);
		return tabs;
	}

	/**
	 * The number of tabs with content, in the order of getSelectedIndex.
	 */
	public int getTabCount() {
		return contentTabs().size();
	}

	public int getSelectedIndex() {
		ArrayList<TabButton> tabs = contentTabs();
		// Compares by identity. Returns -1 when nothing is showing or the shown content belongs to
		// no listed tab, as after removeAll.
		for (int i = 0; i < tabs.size(); i++) if (tabs.get(i).option.contentPanel == showingPanel) return i;
		return -1;
	}

	public void setSelectedIndex(int index) {
		// An index outside 0 to getTabCount()-1 throws from the list lookup.
		selectTab(contentTabs().get(index));
	}

	public JComponent getSelectedComponent() {
		return showingPanel;
	}

	public void setSelectedComponent(JComponent component) {
		for (TabButton b : contentTabs()) if (b.option.contentPanel == component) selectTab(b);
	}

	public Icon getSelectedIcon() {
		return showingIcon;
	}

	/**
	 * Selects the tab with this icon; does nothing for null or an icon no tab has.
	 */
	public void selectTab(Icon icon) {
		if (icon == null) return;
		// Matches either the current icon or the one the tab was created with; the first match in
		// content order wins.
		for (TabButton b : contentTabs()) if (b.option.original == icon || b.option.icon == icon) {
			selectTab(b);
			return;
		}
	}

	public JPanel getContentPanel() {
		return contentPanel;
	}

	public void setBorder(Border border) {
		rootComponent.setBorder(border);
	}

	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	public void setTitleFont(Font font) {
		titleFont = font;
		buttonsPanel.revalidate();
		buttonsPanel.repaint();
	}

	/**
	 * Shows the count on the tab with this title, none when 0.
	 */
	public void setTabCounter(String title, int count) {
		// Hidden tabs are not searched; every left or right tab with an equal title gets the
		// count.
		for (ArrayList<TabButton> list : Arrays.asList(leftTabButtons, rightTabButtons)) for (TabButton b : list)
			if (b.option.title.equals(title)) {
				b.option.counter = count;
				b.repaint();
			}
	}

	/**
	 * Removes every tab, to be added again.
	 */
	public void removeAll() {
		// Clearing the lists, the containers and showingPanel together means the next left tab
		// added becomes foreground again.
		leftTabButtons.clear();
		rightTabButtons.clear();
		hiddenTabButtons.clear();
		leftButtonGrid.removeAll();
		rightButtonGrid.removeAll();
		contentPanel.removeAll();
		showingPanel = null;
		showingIcon = null;
		buttonsPanel.revalidate();
		buttonsPanel.repaint();
	}

	public TabButton addTab(String title, Icon icon, JComponent contentPanel) {
		return addTab(title, icon, contentPanel, TabLocation.LEFT, true);
	}

	/**
	 * On the left, each tab draws only its right edge, so neighbouring tabs share one line. A
	 * foreground tab that follows another tab draws its left edge instead, and the previous tab
	 * drops its right one. Right tabs draw only their left edge.
	 */
	private void setBorders() {
		TabButton previous = null;
		for(TabButton button: leftTabButtons) {
		    boolean drawLeft = false;
		    boolean drawRight = true;
			if ((button.option.isForeground || button.option.isSelected) && previous != null) {
				previous.drawRightBorder = false;
				drawLeft = true;
			}
			button.setDrawBorders(drawLeft, drawRight);
			previous = button;
		}
		
		for(TabButton button: rightTabButtons) {
		    boolean drawLeft = true;
		    boolean drawRight = false;
			button.setDrawBorders(drawLeft, drawRight);
		}
		
		buttonsPanel.repaint();
	}

	class TabActionListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			// Only the left and right buttons are searched, so presses on the EmptySpace filler
			// select nothing.
			for(TabButton button: leftTabButtons) {
				if (button == e.getSource()) {
					selectTab(button);
					return;
				}
			}
			for(TabButton button: rightTabButtons) {
				if (button == e.getSource()) {
					selectTab(button);
				}
			}
		}
	}

	/**
	 * For a tab with content, every left and right tab loses foreground before this one gains it;
	 * then the card with its title is shown and showingPanel and showingIcon are updated. For a
	 * tab without content, only its listener runs, with the ACTION_PERFORMED id 1001 and no
	 * command, and the foreground tab stays as it was.
	 */
	public void selectTab(TabButton button) {
	    if (button.option.contentPanel != null) {
    		for (TabButton tab: leftTabButtons) {
    			tab.option.isForeground = false;
    		}
    		for(TabButton tab: rightTabButtons) {
    			tab.option.isForeground = false;
    		}

    	    button.option.isForeground = true;
    	
		    contentPanelLayout.show(contentPanel, button.option.title);
		    showingPanel = button.option.contentPanel;
		    showingIcon = button.option.icon;
		    setBorders();
		    buttonsPanel.repaint();
	    } else if (button.option.listener != null) {
	        ActionEvent e = new ActionEvent(button, 1001, null);
	        button.option.listener.actionPerformed(e);
	    }
	    
	    // Change listeners are notified in every case, including a button that has neither content
	    // nor a listener.
	    for(ChangeListener listener: changeListeners) {
	    	ChangeEvent e = new ChangeEvent(rootComponent);
	    	listener.stateChanged(e);
	    }
	}
}
