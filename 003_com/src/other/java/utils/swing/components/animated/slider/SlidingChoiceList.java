/*
 * Presents a tree of ChoiceItems as a list that swaps views inside a ComponentSliderPanel. The
 * root list of item rows sits in a scroll pane. Releasing the mouse on a row finds its
 * ChoiceItemPanel. For a branch it builds a header plus a list of the children, and for a leaf a
 * header plus the item's own content panel, then sets that view as the slider's content. Two
 * shared back buttons restore either the saved start list or the last branch view. At
 * construction, a preselected item is reached by replaying the same transitions, without
 * animation, along its path to the root.
 */
package utils.swing.components.animated.slider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;

/**
 * This is a tree-like list of choices. The root level of choices shows full, vertical
 * {@link ChoiceItemPanel}s. If a given item is a "branch" (i.e. has children), then clicking the item shows a
 * header for it together with a full list of the branch children, as well as the back button to move
 * to the parent level.
 * <p>
 * For "leaf" items (no children), clicking shows the item's header together with its content panel.
 */
public class SlidingChoiceList implements MouseListener, ActionListener {

    /**
     * Used only for mouse-driven transitions; preselection in init always passes false, whatever
     * this value is.
     */
    private static final boolean ANIMATE = false;
    /**
     * Every transition and back action replaces this panel's content component, so it always shows
     * exactly one view.
     */
    private ComponentSliderPanel rootComponent = new ComponentSliderPanel(300);
    /**
     * Kept so the main-menu back button can return to the root list without rebuilding it.
     */
    private JScrollPane startContentPanel;

    private ChoiceItemPanel currentItemPanel;
    /**
     * Written only by transitionWithChildren; leaf transitions leave it alone, so Back from a leaf
     * under a branch returns to that branch's child list.
     */
    private JPanel slideContents;

    /**
     * One instance of each button is reused in every header; adding it to a new header removes it
     * from the previous one, as Swing allows one parent per component.
     */
    private JButton backToMainMenuButton;
    private JButton backToSubMenuButton;

    /**
     * May stay null; it is told only about leaf transitions.
     */
    private SlidingChoiceListener listener;

    public void setSlidingChoiceListener(SlidingChoiceListener listener) {
        this.listener = listener;
    }

    public JPanel getRootComponent() {
        return rootComponent;
    }

    /**
     * Returns a panel with panels corresponding to items in the passed-in array
     */
    private GbPanel getContentPanelFor(ChoiceItem[] items) {
        GbPanel contentPanel = new GbPanel();

        for (int i = 0; i < items.length; i++) {
            // The rows need no explicit column value: row i of the grid holds items[i], and all
            // rows share column 0.
            ChoiceItemPanel choiceItemPanel = new ChoiceItemPanel(items[i], false);


            // Mouse events go to the deepest component under the cursor, so the listener is also
            // added to each direct child (labels, text area); otherwise clicks on them would not
            // navigate.
            choiceItemPanel.addMouseListener(this);
            for (Component c : choiceItemPanel.getComponents()) {
                c.addMouseListener(this);
            }

            contentPanel.add(choiceItemPanel, 0, i, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        }

        // This filler takes weighty 1 and all extra height, which keeps the rows packed at the
        // top. For example, three items use rows 0 to 2 and the filler takes row 3. An empty array
        // yields only the filler.
        contentPanel.add(new JPanel(), 0, items.length, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        return contentPanel;
    }


    /**
     * Copies the list into an array and then builds exactly as the array constructor does.
     */
    public SlidingChoiceList(ArrayList<ChoiceItem> items) {
        ChoiceItem[] itemArray = new ChoiceItem[items.size()];
        items.toArray(itemArray);
        init(itemArray);
    }

    public SlidingChoiceList(ChoiceItem[] items) {
        init(items);
    }


    /**
     * Called for both back buttons during init; it is public, so it can also relabel a button
     * later.
     */
    public void initBackButton(JButton back) {
        back.setText("Back");
    }

    /**
     * Builds the list for the given items and shows the preselected item, if any
     */
    private void init(ChoiceItem[] items) {
        // The back buttons must exist before getContentPanelFor runs, because
        // ChoiceItemPanel.initUI reads backToSubMenuButton's preferred width to indent list rows.
        backToMainMenuButton = new JButton();
        initBackButton(backToMainMenuButton);
        backToMainMenuButton.addActionListener(this);

        backToSubMenuButton = new JButton();
        initBackButton(backToSubMenuButton);
        backToSubMenuButton.addActionListener(this);

        GbPanel contentPanelForItems = getContentPanelFor(items);
        startContentPanel = new JScrollPane(contentPanelForItems);
        startContentPanel.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR));
        rootComponent.setContentComponent(startContentPanel);

        // Each item on the path is looked up in the components now showing under rootComponent.
        // The previous branch transition therefore has to have put that item's row on screen. A
        // missing row is logged and skipped.
        ChoiceItem preSelectedItem = getPreselectedItem(items);
        if (preSelectedItem != null) {
            ChoiceItem[] path = preSelectedItem.getPathToRoot();

            for (ChoiceItem item : path) {
                ChoiceItemPanel panel = getShowingPanelForItem(this.rootComponent, item);
                if (panel != null) {
                    if (panel.item.hasSubChoices()) {
                        transitionWithChildren(panel, false);
                    } else {
                        transition(panel, false);
                    }
                } else {
                    System.out.println("[SlidingChoiceList] ERROR: asked to show a panel that doesn't exist?");
                }
            }

        }

    }

    /**
     * Depth-first search of the component tree, matching rows by item equality; returns the first
     * match in child order, or null.
     */
    private ChoiceItemPanel getShowingPanelForItem(JComponent contentPanelForItems, ChoiceItem item) {
        for (Component c : contentPanelForItems.getComponents()) {
            if (c instanceof ChoiceItemPanel) {
                ChoiceItemPanel cip = (ChoiceItemPanel) c;
                if (cip.item.equals(item)) {
                    return cip;
                }
            }

            if (c instanceof JComponent) {
                ChoiceItemPanel result = getShowingPanelForItem((JComponent) c, item);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Find a preselected {@link ChoiceItem}, if one is specified
     */
    private ChoiceItem getPreselectedItem(ChoiceItem[] items) {
        // Pre-order search in which the first marked item wins. For example, if root A is
        // unmarked, its child B is marked, and the later root C is marked, B is returned, because
        // A's subtree is searched before C.
        for (ChoiceItem item : items) {
            if (item.preSelected) {
                return item;
            }

            if (item.hasSubChoices()) {
                ChoiceItem result = getPreselectedItem(item.children);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    //======================================================================================================
    // Style

    static final Border choiceItemBorderTitle = SHBorderFactory.createEmptyBorder(10, 10, 0, 10);
    /**
     * These border constants, together with the title border above, are shared by every
     * ChoiceItemPanel's title, description and example rows.
     */
    static final Border choiceItemBorderDesc = SHBorderFactory.createEmptyBorder(5, 10, 0, 10);
    static final Border choiceItemBorderExample = SHBorderFactory.createEmptyBorder(2, 10, 0, 10);


    /**
     * A panel that displays a {@link ChoiceItem}. Also used for the 'header', in which case no left indent
     * is applied.
     */
    public class ChoiceItemPanel extends GbPanel {

        private ChoiceItem item;

        /**
         * An inner class, so initUI can read the enclosing list's backToSubMenuButton for the
         * indent.
         */
        public ChoiceItemPanel(ChoiceItem item, boolean isTitle) {
            this.item = item;

            initUI(isTitle);
        }

        @Override
        public void setBackground(Color c) {
            // Passes the colour on to direct children so the label and text area match. Headers
            // set to PANEL_BACKGROUND_WHITE rely on this.
            super.setBackground(c);

            for (Component component : getComponents()) {
                component.setBackground(c);
            }
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension dim = super.getPreferredSize();
            // Width comes from the layout, but height is forced to a scaled 75 so every row and
            // header has the same height.
            dim.height = QuaneVikLookAndFeel.scale(75);
            return dim;
        }

        private void initUI(boolean isTitle) {
            JLabel icon = new JLabel(item.icon);
            JLabel title = new JLabel(item.name);
            title.setFont(title.getFont().deriveFont(Font.BOLD, QuaneVikLookAndFeel.scale(14.0F)));

            // When example is null the label keeps one blank character, so it still takes up
            // height and rows stay aligned.
            JLabel exampleLabel = new JLabel(" "); // Add a blank space so it has a presence
            exampleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

            if (item.example != null) {
                exampleLabel.setText(item.example);
            }

            exampleLabel.setFont(SHStyle.smallFont);

            JTextArea description = new JTextArea();
            description.setText(item.description);

            description.setBackground(getBackground());

            description.setEditable(false);
            // Disabled and non-editable, so the text cannot be changed. The disabled text colour
            // is set to the title's colour so it does not render greyed.
            description.setEnabled(false);
            description.setWrapStyleWord(true);
            description.setDisabledTextColor(title.getForeground());
            description.setLineWrap(true);

            // Column 1 stacks title, description and example in rows 0 to 2; the icon below spans
            // all three rows in column 0.
            add(title, 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            add(description, 1, 1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
            add(exampleLabel, 1, 2, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);

            add(icon, 0, 0, 1, 3, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

            title.setBorder(choiceItemBorderTitle);
            description.setBorder(choiceItemBorderDesc);
            exampleLabel.setBorder(choiceItemBorderExample);

            if (!isTitle) {
                // List rows are indented by the back button's preferred width. Headers, which have
                // a real back button beside them, get no indent.
                setBorder(SHBorderFactory.createEmptyBorder(0, backToSubMenuButton.getPreferredSize().width, 0, 0));
            }
        }

    }

    //======================================================================================================
    // Events
    //======================================================================================================

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Only mouseReleased drives navigation; the other MouseListener callbacks are empty.
     */
    @Override
    public void mousePressed(MouseEvent e) {
    }

    /**
     * When the mouse is released, either transition to a child list or to the content panel for that {@link ChoiceItem}
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        Container c;
        // Walks up from the event source to its ChoiceItemPanel. Listeners sit only on panels and
        // their direct children, so this takes zero or one step.
        for (c = (Container) e.getSource(); !(c instanceof ChoiceItemPanel); c = c.getParent()) {
        }

        ChoiceItemPanel panel = (ChoiceItemPanel) c;


        if (panel.item.hasSubChoices()) {
            transitionWithChildren(panel, ANIMATE);
        } else {
            transition(panel, ANIMATE);
        }
    }

    /**
     * Always uses the main-menu back button, even for nested branches. It also records the new
     * view in slideContents for the sub-menu back button.
     */
    private void transitionWithChildren(ChoiceItemPanel panel, boolean animate) {
        currentItemPanel = panel;

        // the 'content' for the main content panel -- this will get slid into view
        JPanel targetContentPanel = new JPanel(new BorderLayout());

        // The 'header' of the current item is on top (borrowed from a new instance of ChoiceItemPanel)
        Dimension headerSize = panel.getSize();
        GbPanel headerPanel = new GbPanel();
        headerPanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
        headerPanel.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));

        // The clicked panel's size is zero if it has not been laid out yet, as when init replays a
        // preselection; the size copy is then skipped.
        if (headerSize.getHeight() > 0) {
            SwingUtil.setSize(headerPanel, headerSize);
        }

        ChoiceItemPanel newItemPanel = new ChoiceItemPanel(panel.item, true);
        newItemPanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);

        // Adding the shared button here takes it out of any earlier header.
        headerPanel.add(backToMainMenuButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(0, 5, 0, 5));
        headerPanel.add(newItemPanel, 1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        targetContentPanel.add(headerPanel, BorderLayout.NORTH);

        GbPanel contentsPanelForChildren = getContentPanelFor(panel.item.children);

        JScrollPane scroller = new JScrollPane(contentsPanelForChildren);
        scroller.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR));
        targetContentPanel.add(scroller, BorderLayout.CENTER);

        if (headerSize.getHeight() > 0) {
            newItemPanel.setSize(new Dimension(headerSize.width, headerSize.height));
        }

        // Forces layout before the view is shown, so the header has real bounds. The animated path
        // reads the location of component 0 (the header) to float the clicked panel there.
        newItemPanel.addNotify();
        newItemPanel.doLayout();
        headerPanel.addNotify();
        headerPanel.doLayout();
        targetContentPanel.doLayout();
        targetContentPanel.validate();
        // Scrolls the new child list back to its top.
        scroller.scrollRectToVisible(new Rectangle(0, 0, 1, 1));

        slideContents = targetContentPanel;


        if (animate) {
            rootComponent.preSlide(panel, headerPanel);
            rootComponent.setContentComponent(targetContentPanel);
            rootComponent.floatComponent(panel, targetContentPanel.getComponent(0).getLocation());
        } else {
            // The two-argument form with false is used whenever animation is off.
            rootComponent.setContentComponent(targetContentPanel, false);
        }
    }

    /**
     * Transition to the contents panel of the given {@link ChoiceItem}
     *
     * @param panel   the {@link ChoiceItemPanel} of the item being transitioned to
     * @param animate whether the transition should be animated
     */
    private void transition(ChoiceItemPanel panel, boolean animate) {

        // the 'content' for the main content panel -- this will get slid into view
        JPanel targetContentPanel = new JPanel(new BorderLayout());

        // The 'header' of the current item is on top (borrowed from a new instance of ChoiceItemPanel)
        Dimension headerSize = panel.getSize();
        GbPanel headerPanel = new GbPanel();
        headerPanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
        headerPanel.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));

        if (headerSize.getHeight() > 0) {
            SwingUtil.setSize(headerPanel, headerSize);
        }

        ChoiceItemPanel newItemPanel = new ChoiceItemPanel(panel.item, true);

        // Items with a parent get the sub-menu button, which restores slideContents; root-level
        // leaves go straight back to the start list.
        if (panel.item.parent != null) {
            headerPanel.add(backToSubMenuButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(0, 5, 0, 5));
        } else {
            headerPanel.add(backToMainMenuButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(0, 5, 0, 5));
        }

        newItemPanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
        headerPanel.add(newItemPanel, 1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        targetContentPanel.add(headerPanel, BorderLayout.NORTH);

        // The item's own content panel is placed here rather than a copy, so each visit moves that
        // same component into the new view.
        targetContentPanel.add(panel.item.contentPanel, BorderLayout.CENTER);

        if (headerSize.getHeight() > 0) {
            newItemPanel.setSize(new Dimension(headerSize.width, headerSize.height));
        }

        newItemPanel.addNotify();
        newItemPanel.doLayout();
        headerPanel.addNotify();
        headerPanel.doLayout();
        targetContentPanel.doLayout();
        targetContentPanel.validate();

        if (animate) {
            rootComponent.preSlide(panel, headerPanel);
            rootComponent.setContentComponent(targetContentPanel);
            rootComponent.floatComponent(panel, targetContentPanel.getComponent(0).getLocation());
        } else {
            rootComponent.setContentComponent(targetContentPanel, false);
        }

        // Runs after the view is set; only leaf transitions report to the listener.
        if (listener != null) {
            listener.transitionedTo(panel.item);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Matches the button by identity. Any other source does nothing.
        if (e.getSource() == backToSubMenuButton) {
            rootComponent.setContentComponent(slideContents);
        } else if (e.getSource() == backToMainMenuButton) {
            rootComponent.setContentComponent(startContentPanel);
        }
    }

}
