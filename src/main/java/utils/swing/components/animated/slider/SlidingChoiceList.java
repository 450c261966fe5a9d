/*
 * Builds a drill-down menu over a ChoiceItem tree inside a ComponentSliderPanel. The start view is
 * a scrolling column of ChoiceItemPanel rows. Releasing the mouse on a row replaces the view with
 * a header (a back button plus the item's title row) above either its children's rows or, for a
 * leaf, its content panel. Leaf transitions are reported to the SlidingChoiceListener. The back
 * buttons return to the start view or to the last child list opened, and a pre-selected item is
 * opened level by level, without animation, at construction.
 */
package utils.swing.components.animated.slider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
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
 * A nice selection panel that instead of showing all options like a rectangle
 * or something, animates in and out transitions.
 */
public class SlidingChoiceList implements MouseListener, ActionListener {
    /**
     * The 300 ms fade length also sets the slide duration, since floatComponent builds its slider
     * from it.
     */
    private ComponentSliderPanel rootComponent = new ComponentSliderPanel(300);
    private JScrollPane startContentPanel;
    private ChoiceItemPanel currentItemPanel;
    /**
     * Last view built for an item with children; backToSubMenuButton returns here.
     */
    private JPanel subContentPanel;
    private JButton backToMainMenuButton;
    private JButton backToSubMenuButton;
    private SlidingChoiceListener listener;

    public void setSlidingChoiceListener(final SlidingChoiceListener listener) {
        this.listener = listener;
    }

    public JPanel getRootComponent() {
        return this.rootComponent;
    }

    /**
     * Rows go in grid rows 0..n-1, and a filler in row n takes all the vertical weight so the rows
     * stay at the top: three items fill rows 0-2 with the filler in row 3. Listeners go on each
     * row and its direct children so that a release on a label still reaches mouseReleased.
     */
    private GbPanel getContentPanelFor(final ChoiceItem[] items) {
        final GbPanel contentPanel = new GbPanel();
        for (int i = 0; i < items.length; i++) {
            final ChoiceItemPanel choiceItemPanel = new ChoiceItemPanel(items[i], false);
            choiceItemPanel.addMouseListener(this);
            for (final Component c : choiceItemPanel.getComponents()) {
                c.addMouseListener(this);
            }
            contentPanel.add(choiceItemPanel, 0, i, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        }
        contentPanel.add(new JPanel(), 0, items.length, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL);
        return contentPanel;
    }

    public SlidingChoiceList(final ArrayList<ChoiceItem> items) {
        final ChoiceItem[] itemArray = new ChoiceItem[items.size()];
        items.toArray(itemArray);
        this.init(itemArray);
    }

    public SlidingChoiceList(final ChoiceItem[] items) {
        this.init(items);
    }

    public void initBackButton(final JButton back) {
        back.setText("Back");
    }

    /**
     * The back buttons are created first because every ChoiceItemPanel reads backToSubMenuButton's
     * width for its indent.
     */
    private void init(final ChoiceItem[] items) {
        this.backToMainMenuButton = new JButton();
        this.initBackButton(this.backToMainMenuButton);
        this.backToMainMenuButton.addActionListener(this);

        this.backToSubMenuButton = new JButton();
        this.initBackButton(this.backToSubMenuButton);
        this.backToSubMenuButton.addActionListener(this);
        final GbPanel contentPanelForItems = this.getContentPanelFor(items);

        this.startContentPanel = new JScrollPane(contentPanelForItems);
        this.startContentPanel.setBorder(SHBorderFactory.createEmptyBorder());
        this.rootComponent.setContentComponent(this.startContentPanel);

        final ChoiceItem preSelectedItem = this.getPreselectedItem(items);
        // Each level on the root-first path is found among the panels now showing, and opening it
        // puts the next level's rows on screen, so the walk must go in path order.
        if (preSelectedItem != null) {
            final ChoiceItem[] path = preSelectedItem.getPathToRoot();
            for (final ChoiceItem item : path) {
                final ChoiceItemPanel panel = this.getShowingPanelForItem(this.rootComponent, item);
                if (panel != null) {
                    if (panel.item.hasSubChoices()) {
                        this.transitionWithChildren(panel, false);
                    } else {
                        this.transition(panel, false);
                    }

                } else {
                    System.out.println("[SlidingChoiceList] ERROR: asked to show a panel that doesn't exist?");
                }

            }
        }
    }

    /**
     * Depth-first search of the component tree; ChoiceItem does not override equals, so the match
     * is by identity. Returns the first hit, or null.
     */
    private ChoiceItemPanel getShowingPanelForItem(final JComponent contentPanelForItems, final ChoiceItem item) {
        for (final Component c : contentPanelForItems.getComponents()) {
            if (c instanceof ChoiceItemPanel) {
                final ChoiceItemPanel cip = (ChoiceItemPanel) c;
                if (cip.item.equals(item)) {
                    return cip;
                }
            }
            if (c instanceof JComponent) {
                final ChoiceItemPanel result = this.getShowingPanelForItem((JComponent) c, item);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Pre-order search: a parent flagged preSelected wins over its descendants, and the first
     * match in array order is returned.
     */
    private ChoiceItem getPreselectedItem(final ChoiceItem[] items) {
        for (final ChoiceItem item : items) {
            if (item.preSelected) {
                return item;
            } else {
                if (item.hasSubChoices()) {
                    final ChoiceItem result = this.getPreselectedItem(item.children);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Shared padding for the title, description and example text in every row.
     */
    final static Border choiceItemBorderTitle = SHBorderFactory.createEmptyBorder(10, 10, 0, 10);
    final static Border choiceItemBorderDesc = SHBorderFactory.createEmptyBorder(5, 10, 0, 10);
    final static Border choiceItemBorderExample = SHBorderFactory.createEmptyBorder(2, 10, 0, 10);

    public class ChoiceItemPanel extends GbPanel {
        private ChoiceItem item;

        public ChoiceItemPanel(final ChoiceItem item, final boolean isTitle) {
            this.item = item;
            this.initUI(isTitle);
        }

        /**
         * Also recolours the child components so the description area's background follows the
         * row.
         */
        @Override
          public void setBackground(final Color c) {
            super.setBackground(c);
            for (final Component component : getComponents()) {
                component.setBackground(c);
            }
        }

        @Override
          public Dimension getPreferredSize() {
            // A fixed scaled height of 75 gives every row the same height whatever its text; the
            // width still comes from the layout.
            Dimension dim = super.getPreferredSize();
            dim.height = QuaneVikLookAndFeel.scale(75);
            return dim;
        }

        private void initUI(final boolean isTitle) {

            final JLabel icon = new JLabel(this.item.icon);

            final JLabel title = new JLabel(this.item.name);
            title.setFont(title.getFont().deriveFont(Font.BOLD, QuaneVikLookAndFeel.scale(14.0F)));

            // A single space keeps the example row's height when an item has no example.
            final JLabel exampleLabel = new JLabel(" ");
            exampleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
            if (item.example != null)
                exampleLabel.setText(item.example);
            exampleLabel.setFont(SHStyle.smallFont);


            final JTextArea description = new JTextArea();
            description.setText(this.item.description);

            description.setBackground(this.getBackground());

            // Disabled and uneditable so it reads as static text; the disabled colour is set to
            // the title's colour so it does not look greyed out.
            description.setEditable(false);
            description.setEnabled(false);
            description.setWrapStyleWord(true);
            description.setDisabledTextColor(title.getForeground());
            description.setLineWrap(true);
            
            this.add(title, 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            this.add(description, 1, 1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
            this.add(exampleLabel, 1, 2, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
            // The icon sits in column 0 across all three text rows, and the text fills column 1.
            this.add(icon, 0, 0, 1, 3, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

            title.setBorder(choiceItemBorderTitle);
            description.setBorder(choiceItemBorderDesc);
            exampleLabel.setBorder(choiceItemBorderExample);

            // List rows are indented by the back button's width, while header rows have the real
            // button in that slot.
            if (!isTitle) {
                this.setBorder(
                        SHBorderFactory.createEmptyBorder(0, SlidingChoiceList.this.backToSubMenuButton.getPreferredSize().width, 0, 0));
            }
        }
    }

    @Override
    public void mouseClicked(final MouseEvent e) {

    }

    @Override
    public void mousePressed(final MouseEvent e) {

    }

    @Override
    public void mouseReleased(final MouseEvent e) {
        Container c;
        // Climbs from the event source to the enclosing row; the listener is only attached to rows
        // and their direct children, so the loop stops within one step.
        for (c = (Container) e.getSource(); !(c instanceof ChoiceItemPanel); c = c.getParent()) {

        }

        final ChoiceItemPanel panel = (ChoiceItemPanel) c;
        if (panel.item.hasSubChoices()) {
            this.transitionWithChildren(panel, true);
        } else {
            this.transition(panel, true);
        }
    }

    private void transitionWithChildren(final ChoiceItemPanel panel, final boolean animate) {
        this.currentItemPanel = panel;
        final JPanel targetContentPanel = new JPanel(new BorderLayout());

        // The clicked row's size is zero when it has never been shown, as during pre-selection at
        // construction, so the header is sized only when that height is positive.
        final Dimension headerSize = panel.getSize();
        final GbPanel headerPanel = new GbPanel();

        headerPanel.setBackground(Color.white);
        headerPanel.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));


        if (headerSize.getHeight() > 0) {
            SwingUtil.setSize(headerPanel, headerSize);
        }

        final ChoiceItemPanel newItemPanel = new ChoiceItemPanel(panel.item, true);

        newItemPanel.setBackground(Color.white);



        headerPanel.add(this.backToMainMenuButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new ScaledInsets(0, 5, 0, 5));
        headerPanel.add(newItemPanel, 1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        targetContentPanel.add(headerPanel, BorderLayout.NORTH);
        targetContentPanel.add(this.getContentPanelFor(panel.item.children), BorderLayout.CENTER);

        if (headerSize.getHeight() > 0) {
            newItemPanel.setSize(new Dimension(headerSize.width, headerSize.height));
        }


        // addNotify and doLayout lay out the new view before it is on screen. This lets preSlide
        // print the header, and lets the header's location (component 0, the NORTH panel) serve as
        // the slide target.
        newItemPanel.addNotify();
        newItemPanel.doLayout();
        headerPanel.addNotify();
        headerPanel.doLayout();
        targetContentPanel.doLayout();
        targetContentPanel.validate();
        // Remembered for the back-to-submenu button.
        this.subContentPanel = targetContentPanel;
        if (animate) {
            // Both the clicked row and the header are snapshotted before the content is swapped;
            // the row's snapshot then slides to the header's place.
            this.rootComponent.preSlide(panel, headerPanel);
            this.rootComponent.setContentComponent(targetContentPanel);
            this.rootComponent.floatComponent(panel, targetContentPanel.getComponent(0).getLocation());
        } else {
            this.rootComponent.setContentComponent(targetContentPanel, false);
        }
    }

    private void transition(final ChoiceItemPanel panel, final boolean animate) {
        final JPanel targetContentPanel = new JPanel(new BorderLayout());

        final Dimension headerSize = panel.getSize();
        final GbPanel headerPanel = new GbPanel();

        headerPanel.setBackground(Color.white);
        headerPanel.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));

        if (headerSize.getHeight() > 0) {
            SwingUtil.setSize(headerPanel, headerSize);
        }

        final ChoiceItemPanel newItemPanel = new ChoiceItemPanel(panel.item, true);

        // A leaf inside a submenu gets the back-to-submenu button, which shows subContentPanel; a
        // top-level leaf returns straight to the start view.
        if (panel.item.parent != null) {
            headerPanel.add(this.backToSubMenuButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new ScaledInsets(0, 5, 0, 5));
        } else {
            headerPanel.add(this.backToMainMenuButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new ScaledInsets(0, 5, 0, 5));
        }


        newItemPanel.setBackground(Color.white);
        headerPanel.add(newItemPanel, 1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        targetContentPanel.add(headerPanel, BorderLayout.NORTH);
        // The item's own content panel is placed directly, so the same instance is reused each
        // time this leaf is opened.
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
            this.rootComponent.preSlide(panel, headerPanel);

            this.rootComponent.setContentComponent(targetContentPanel);
            this.rootComponent.floatComponent(panel, targetContentPanel.getComponent(0).getLocation());
        } else {

            this.rootComponent.setContentComponent(targetContentPanel, false);
        }

        // Only leaf transitions are reported, whether animated or not, and only after the new view
        // is set.
        if (this.listener != null) {
            this.listener.transitionedTo(panel.item);
        }
    }

    @Override
    public void mouseEntered(final MouseEvent e) {

    }

    @Override
    public void mouseExited(final MouseEvent e) {

    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Reuses the stored views, so the lists are shown again rather than rebuilt.
        if (e.getSource() == this.backToSubMenuButton) {
            this.rootComponent.setContentComponent(this.subContentPanel);
        } else if (e.getSource() == this.backToMainMenuButton) {
            this.rootComponent.setContentComponent(this.startContentPanel);
        }
    }
}
