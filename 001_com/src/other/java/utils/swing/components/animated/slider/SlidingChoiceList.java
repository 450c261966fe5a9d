/*
 * Shows a scrollable list of choice items inside a ComponentSliderPanel and lets the user drill
 * into them. Releasing the mouse on an item replaces the view with a header copy of that item
 * above either a list of its children or, for an item without children, the item's own content
 * panel. Each new view carries a back button: the main-menu button always returns to the top-level
 * list, while the sub-menu button returns to the children list built most recently. At
 * construction the tree is searched for a preselected item and each item on its path to the root
 * is opened in turn. Only transitions to items without children are reported to the optional
 * SlidingChoiceListener.
 */
package utils.swing.components.animated.slider;

import static utils.swing.SwingUtil.setSize;
import static utils.swing.customlaf.SHBorderFactory.createEmptyBorder;
import static utils.swing.customlaf.SHBorderFactory.createMatteBorder;
import static utils.swing.customlaf.SHStyle.BORDER_COLOR;
import static utils.swing.customlaf.SHStyle.EXAMPLE_TEXT_COLOR;
import static utils.swing.customlaf.SHStyle.PANEL_BACKGROUND_LIGHT;
import static utils.swing.customlaf.SHStyle.PANEL_BACKGROUND_MEDIUM;
import static utils.swing.customlaf.SHStyle.PANEL_BACKGROUND_WHITE;
import static utils.swing.customlaf.SHStyle.smallFont;
import static utils.swing.customlaf.QuaneVikLookAndFeel.scale;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.debug.SHDebugTextArea;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

/**
 * List with animating sub-menu-ish elements.
 */
public class SlidingChoiceList extends MouseAdapter implements ActionListener {
    /**
     * Holds whichever view is current; getRootComponent hands it out for embedding, and every
     * transition and back action swaps its content component.
     */
    private final ComponentSliderPanel rootComponent = new ComponentSliderPanel(0L);
    /**
     * Top-level list built once in init; the main-menu back button always returns to this same
     * instance.
     */
    private JScrollPane startContentPanel;
    
    /**
     * Set to the panel whose children were last opened.
     */
    private ChoiceItemPanel currentItemPanel;
    /**
     * Children view built by the latest transitionWithChildren, kept so the sub-menu back button
     * can return to it from an item's content view.
     */
    private JPanel subContentPanel;
    /**
     * Each back button is a single instance that is added to every new header in turn, so Swing
     * moves it out of the previous header each time.
     */
    private JButton backToMainMenuButton;
    private JButton backToSubMenuButton;
    /**
     * May stay null; transition checks for null before notifying.
     */
    private SlidingChoiceListener listener;
    
    public void setSlidingChoiceListener(SlidingChoiceListener listener) {
        this.listener = listener;
    }
    
    public JPanel getRootComponent() {
        return rootComponent;
    }
    
    /**
     * Lays items out one per GridBag row, rows 0 to n-1, then puts the spacer in row n with
     * vertical weight 1 so it takes the spare height. For three items the spacer lands in row 3.
     * The class is registered on each panel and on its direct children, so a release anywhere on a
     * row reaches mouseReleased.
     */
    private GbPanel getContentPanelFor(ChoiceItem[] items) {
        GbPanel contentPanel = new ColorPropagatingGBPanel(new ScaledInsets(0, 10, 0, 0));
        for (int i=0; i<items.length; i++) {
            ChoiceItemPanel choiceItemPanel = new ChoiceItemPanel(items[i], false, i);
            choiceItemPanel.addMouseListener(this);
            for (Component c : choiceItemPanel.getComponents()) c.addMouseListener(this);
            contentPanel.add(choiceItemPanel, 0, i, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        }
        // spacer to prevent stretching
        contentPanel.add(new GbPanel.SpacerPanel(), 0, items.length, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        contentPanel.setBackground(PANEL_BACKGROUND_LIGHT);
        return contentPanel;
    }
    
    
    /**
     * The list is copied into an array; a null list throws NullPointerException here.
     */
    public SlidingChoiceList(ArrayList<ChoiceItem> items) {
        init(items.toArray(new ChoiceItem[0]));
    }
    
    // should be overridden to localize
    public void initBackButton(JButton back) {
        back.setText("Back");
    }
    
    /**
     * The buttons must exist before getContentPanelFor runs, because every non-title
     * ChoiceItemPanel reads backToSubMenuButton's preferred width for its indent.
     */
    private void init(ChoiceItem[] items) {
        backToMainMenuButton = new JButton();
        initBackButton(backToMainMenuButton);
        backToMainMenuButton.addActionListener(this);
        backToSubMenuButton = new JButton();
        initBackButton(backToSubMenuButton);
        backToSubMenuButton.addActionListener(this);
        
        GbPanel contentPanelForItems = getContentPanelFor(items);
        startContentPanel = new JScrollPane(contentPanelForItems);
        startContentPanel.setBorder(createMatteBorder(0, 0, 1, 0, BORDER_COLOR));
        rootComponent.setContentComponent(startContentPanel);
        
        // Depth-first search, so with items A (children A1 preselected) and B preselected, A1 is
        // chosen because A's subtree is searched before B.
        ChoiceItem preSelectedItem = getPreselectedItem(items);
        
        if (preSelectedItem != null) {
            // Each path item is looked up only among components currently inside rootComponent, so
            // it is found only once an earlier step has put it on screen; a missing one prints an
            // error and is skipped.
            ChoiceItem[] path = preSelectedItem.getPathToRoot();
            // change rootcomponent to each item in path
            for (ChoiceItem item : path) {
                ChoiceItemPanel panel = getShowingPanelForItem(rootComponent, item);
                if (panel != null) {
                    // Runs inside the constructor, so these transitions reach only a listener set
                    // by then, not one registered later through setSlidingChoiceListener.
                    if (panel.item.hasSubChoices()) transitionWithChildren(panel, false);
                    else transition(panel, false);
                } else {
                    System.out.println("[SlidingChoiceList] ERROR: asked to show a panel that doesn't exist?");
                }
            }
        }
    }

    /**
     * Depth-first over the whole component tree, returning the first ChoiceItemPanel whose item is
     * equal to the given one. Header copies are ChoiceItemPanels too and can match.
     * ChoiceItemPanels that don't match are also searched into, since they are JComponents.
     */
    private ChoiceItemPanel getShowingPanelForItem(JComponent contentPanelForItems,
          ChoiceItem item) {
        for (Component c : contentPanelForItems.getComponents()) {
            if (c instanceof ChoiceItemPanel) {
                ChoiceItemPanel cip = (ChoiceItemPanel) c;
                if (cip.item.equals(item)) return cip;
            } 
            if (c instanceof JComponent) {
                ChoiceItemPanel result = getShowingPanelForItem((JComponent) c, item);
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Pre-order search: an item marked preselected is returned before its own children are looked
     * at, and an empty array yields null.
     */
    private ChoiceItem getPreselectedItem(ChoiceItem[] items) {
        for (int i=0; i<items.length; i++) {
            if (items[i].preSelected) return items[i];
            if (items[i].hasSubChoices()) {
                ChoiceItem result = getPreselectedItem(items[i].children);
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Title, description and example rows share 10-unit side padding and step down in top padding
     * from 10 to 5 to 2.
     */
    private final static Border choiceItemBorderTitle = createEmptyBorder(10, 10, 0, 10);
    private final static Border choiceItemBorderDesc = createEmptyBorder(5, 10, 0, 10);
    private final static Border choiceItemBorderExample = createEmptyBorder(2, 10, 0, 10);
    
    /**
     * Inner class because its indent reads the enclosing instance's backToSubMenuButton.
     */
    public class ChoiceItemPanel extends GbPanel {
        private final ChoiceItem item;
        
        /**
         * isTitle is true for the header copies made in transitions; those copies get no mouse
         * listener, so releasing the mouse on a header does nothing.
         */
        public ChoiceItemPanel(ChoiceItem item, boolean isTitle, int index) {
            this.item = item;
            initUI(isTitle, index);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        
        @Override
        public void setBackground(Color c) {
            super.setBackground(c);
            // Only direct children are recoloured, which covers all four components added in
            // initUI, including the description text area.
            for (Component component : getComponents()) component.setBackground(c);
        }
        
        @Override
        public Dimension getPreferredSize() {
            Dimension dim = super.getPreferredSize();
            // Height is always 70 passed through scale, whatever the description length; only the
            // width comes from the GridBag layout.
            dim.height = scale(70);
            return dim;
        }
        
        private void initUI(boolean isTitle, int index) {
            JLabel icon = new JLabel(item.icon);
            JLabel title = new JLabel(item.name);
            title.setFont(title.getFont().deriveFont(Font.BOLD, scale(14.0F)));
            
            // A space instead of empty text keeps the example row one text line tall when the item
            // has no example.
            JLabel exampleLabel = new JLabel(" ");
            exampleLabel.setForeground(EXAMPLE_TEXT_COLOR);
            if (item.example != null) exampleLabel.setText(item.example);
            exampleLabel.setFont(smallFont);

            JTextArea description = new SHDebugTextArea();
            description.setText(item.description);
            description.setBackground(getBackground());
            description.setEditable(false);
            // Disabled + disabledTextColor property creates a less transparent text:
            description.setEnabled(false); 
            description.setWrapStyleWord(true);
            description.setDisabledTextColor(title.getForeground());
            description.setLineWrap(true);
            
            add(title,        1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            add(description,  1, 1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
            add(exampleLabel, 1, 2, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
            // The icon sits in column 0 spanning all three text rows, while the title, description
            // and example stack in column 1, which takes all extra width.
            add(icon,         0, 0, 1, 3, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
                    new ScaledInsets(2, 0, 0, 0));
            
            title.setBorder(choiceItemBorderTitle);
            description.setBorder(choiceItemBorderDesc);
            exampleLabel.setBorder(choiceItemBorderExample);

            // indicate that we are not a 'real' main menu item
            if (!isTitle) {
                // List rows are indented by the back button's width, roughly lining their content
                // up with the header copy, which sits to the right of that button.
                setBorder(createEmptyBorder(0, backToSubMenuButton.getPreferredSize().width, 0, 0));
            }
        }
    }

    /**
     * The source is always a ChoiceItemPanel or one of its direct children, since only those get
     * this listener, so the parent walk ends within one step instead of reaching a null parent.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        
        // find JPanel containing this mouse component
        Container c = (Container) e.getSource();
        while (!(c instanceof ChoiceItemPanel)) {
            c = c.getParent();
        }
        
        ChoiceItemPanel panel = (ChoiceItemPanel)c;

        // check if ChoiceItem is final or not + act accordingly
        if (panel.item.hasSubChoices()) {
            transitionWithChildren(panel, false);
        } else {
            transition(panel, false);
        }
    }

    private void transitionWithChildren(ChoiceItemPanel panel, boolean animate) {
        currentItemPanel = panel;
        JPanel targetContentPanel = new JPanel(new BorderLayout());
        // The clicked panel's current size; it is zero before the list has been laid out, as
        // during preselection in the constructor, and then no size is copied and the header is
        // left to its layout.
        Dimension headerSize = panel.getSize();
        GbPanel headerPanel = new GbPanel();
        headerPanel.setBackground(PANEL_BACKGROUND_MEDIUM);
        headerPanel.setBorder(createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
        if (headerSize.getHeight() > 0) setSize(headerPanel, headerSize);
        
        // create copy of the head panel (height versions may be different, yet we want same to move the original
        // on top)
        ChoiceItemPanel newItemPanel = new ChoiceItemPanel(panel.item, true, 0);
        // The darker header background marks a view that lists children, while transition uses
        // white for an item's content view.
        newItemPanel.setBackground(PANEL_BACKGROUND_MEDIUM);
        // add 'back' button
        headerPanel.add(backToMainMenuButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new ScaledInsets(0, 5, 0, 5));
        // The main-menu button is used here even for nested lists, so going back from any children
        // view returns straight to the top-level list.
        headerPanel.add(newItemPanel,       1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        targetContentPanel.add(headerPanel, BorderLayout.NORTH);
        
        // Builds a fresh children list on every visit, so panels from an earlier visit are not
        // reused.
        GbPanel contentsPanelForChildren = getContentPanelFor(panel.item.children);
        JScrollPane scroller = new JScrollPane(contentsPanelForChildren);
        scroller.setBorder(createMatteBorder(0, 0, 1, 0, BORDER_COLOR));
        targetContentPanel.add(scroller, BorderLayout.CENTER);

        // update preferred sizes of the components to 'fix' hight to the clicked item
        if (headerSize.getHeight() > 0) newItemPanel.setSize(new Dimension(headerSize.width, headerSize.height));
        // make sure the component lays itself out nicely
        newItemPanel.addNotify();
        newItemPanel.doLayout();
        headerPanel.addNotify();
        headerPanel.doLayout();
        // Laying out the whole new view before it is installed gives the header and scroller real
        // bounds before the view is shown.
        targetContentPanel.doLayout();
        targetContentPanel.validate();
        // scroll to the top
        scroller.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
        
        // Only this method updates subContentPanel, so after opening a leaf the sub-menu button
        // returns to the last children list opened.
        subContentPanel = targetContentPanel;

        if (animate) {
            rootComponent.preSlide(panel, headerPanel);
            rootComponent.setContentComponent(targetContentPanel);
            rootComponent.floatComponent(panel, targetContentPanel.getComponent(0).getLocation());            
        } else {
            rootComponent.setContentComponent(targetContentPanel, false);
        }
    }
    
    private void transition(ChoiceItemPanel panel, boolean animate) {
        JPanel targetContentPanel = new JPanel(new BorderLayout());
        Dimension headerSize = panel.getSize();
        
        // The header layout matches transitionWithChildren; what differs is the white background,
        // which back button is added and the item's own content below the header.
        GbPanel headerPanel = new GbPanel();
        headerPanel.setBackground(PANEL_BACKGROUND_WHITE);
        headerPanel.setBorder(createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
        if (headerSize.getHeight() > 0) setSize(headerPanel, headerSize);
        
        // create copy of the head panel (height versions may be different, yet we want same to move the original
        // on top
        ChoiceItemPanel newItemPanel = new ChoiceItemPanel(panel.item, true, 0);
        // if we have a parent, this is a sub menu item
        if (panel.item.parent != null) {
            // add 'back' button to sub menu
            headerPanel.add(backToSubMenuButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                            new ScaledInsets(0, 5, 0, 5));
        } else {
            // add 'back' button to main menu
            headerPanel.add(backToMainMenuButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                            new ScaledInsets(0, 5, 0, 5));
        }

        newItemPanel.setBackground(PANEL_BACKGROUND_WHITE);
        headerPanel.add(newItemPanel, 1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        targetContentPanel.add(headerPanel, BorderLayout.NORTH);
        
        // The item's own content panel becomes the view of a new scroll pane each time, so it is
        // moved out of any scroll pane it sat in before.
        JScrollPane pane = new JScrollPane(panel.item.contentPanel);
        pane.setBorder(createEmptyBorder());
        targetContentPanel.add(pane, BorderLayout.CENTER);

        // update preferred sizes of the components to 'fix' hight to the clicked item
        if (headerSize.getHeight() > 0) newItemPanel.setSize(new Dimension(headerSize.width, headerSize.height));
        // make sure the component lays itself out nicely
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
        // Fires after the new view is installed, and only for items without children.
        if (listener != null) listener.transitionedTo(panel.item);

    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Buttons are told apart by identity, since both show the same text from initBackButton.
        if (e.getSource() == backToSubMenuButton) {
            rootComponent.setContentComponent(subContentPanel);
        } else if (e.getSource() == backToMainMenuButton) {
            rootComponent.setContentComponent(startContentPanel);
        }
    }
    
}
