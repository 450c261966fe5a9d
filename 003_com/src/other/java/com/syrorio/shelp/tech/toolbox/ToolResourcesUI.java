/*
 * Shows the files and folders attached to a ToolBoxItem as a scrolling list, with a button that
 * opens a file chooser to attach more and a remove icon on each entry. load must run first: it
 * stores the item, takes the item's resource list as the one this view edits, and rebuilds the
 * rows. Picked files get time-based IDs, are added to that list, drawn as new rows and recorded on
 * the item as recently added. Removing an entry on mouse release takes it off the item and records
 * it as recently removed. An empty list shows a placeholder label in place of the scroll pane.
 */
package com.syrorio.shelp.tech.toolbox;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResource;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.icons.SystemIconUtil;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ToolResourcesUI implements ActionListener
    {
    /**
     * Every size query is capped at 130 scaled units of height, and width is left to the grid bag
     * layout, so a long list scrolls inside the pane instead of growing the panel.
     */
    private GbPanel rootPanel = new GbPanel()
        {
        public Dimension getPreferredSize()
            {
            Dimension d = super.getPreferredSize();
            d.height = Math.min(QuaneVikLookAndFeel.scale(130), d.height);
            return d;
            }

        public Dimension getMaximumSize()
            {
            Dimension d = super.getMaximumSize();
            d.height = Math.min(QuaneVikLookAndFeel.scale(130), d.height);
            return d;
            }

        public Dimension getMinimumSize()
            {
            Dimension d = super.getMinimumSize();
            d.height = Math.min(QuaneVikLookAndFeel.scale(130), d.height);
            return d;
            }
        };
    /**
     * Holds one ResourcePanel per row, with the filler paddy always in the row below the last
     * entry.
     */
    private GbPanel resourceList = new GbPanel();
    /**
     * Replaced in load by the item's own list, so files added later go straight into that list.
     */
    private ArrayList<ToolBoxResource> resources = new ArrayList<ToolBoxResource>();
    private JButton addResourceButton = new JButton(Language.get("TOOLBOX_PICK_RESOURCE"));
    private ToolBoxItem item;
    private JLabel noContentsLabel = new JLabel(Language.get("TOOLBOX_NO_RESOURCES"));
    /**
     * Filler row whose large vertical weight takes the spare height, keeping the entries packed at
     * the top of the viewport.
     */
    private JPanel paddy = new JPanel();
    private JScrollPane pane;

    public ToolResourcesUI()
        {
        initUI();
        }

    /**
     * With isImported true the add button and every entry's remove icon are hidden, so the list
     * can only be viewed. Call this before addResources or a remove click, because both use item.
     */
    public void load(ToolBoxItem item, boolean isImported)
        {
        this.item = item;

        this.addResourceButton.setVisible(!isImported);

        this.resources = item.getResources();

        SwingUtil.setHeight(this.paddy, 1);

        this.resourceList.removeAll();
        // The panel was just emptied, so the filler starts at row 0; each addResource then takes
        // the filler's row and moves the filler down one.
        this.resourceList.add(this.paddy, 0, this.resourceList.getComponentCount(), 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.NONE);
        for (ToolBoxResource resource : this.resources)
            {
            addResource(resource, isImported);
            }

        updateVisible();
        }

    /**
     * Exactly one of the placeholder label and the scroll pane is visible, chosen by whether the
     * list is empty.
     */
    private void updateVisible()
        {
        this.noContentsLabel.setVisible(this.resources.size() == 0);
        this.pane.setVisible(this.resources.size() > 0);
        }

    private void initUI()
        {
        this.pane = new JScrollPane(this.resourceList);
        this.pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        this.noContentsLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

        // Pane and placeholder sit in rows 0 and 1 of column 0 with equal weight; only one is
        // visible at a time, so it gets that column's space.
        this.rootPanel.add(this.pane, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH);

        this.rootPanel.add(this.noContentsLabel, 0, 1, 1, 1, 1, 1, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH);

        // The button spans both rows in column 1 with zero weight, so it keeps its natural size in
        // the top corner, 5 scaled units right of the list.
        this.rootPanel.add(this.addResourceButton, 1, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new ScaledInsets(0, 5, 0, 0));
        this.addResourceButton.addActionListener(this);
        }

    /**
     * Tries the current millisecond time plus an offset that grows by one on each attempt and
     * returns the first value no existing resource uses. Example: at time 1000 with an existing ID
     * "1000", the first try matches, the second try "1001" is free and is returned.
     */
    public static String getUniqueID(ArrayList<ToolBoxResource> existingResources)
        {
        boolean exists = true;

        int offset = 0;

        while (exists)
            {
            exists = false;

            String id = Long.toString(System.currentTimeMillis() + offset++);

            for (ToolBoxResource resource : existingResources)
                {
                if (resource.getID().equals(id))
                    {
                    exists = true;
                    break;
                    }
                }

            if (!exists)
                {
                return id;
                }
            }

        return null;
        }

    public JPanel getRootComponent()
        {
        return this.rootPanel;
        }

    public void addResource()
        {
        // A cancelled or empty pick reaches addResources as null or an empty array, which changes
        // nothing.
        File[] files = SafeJFileChooser.pickFiles(this.rootPanel);
        addResources(files);
        }

    public void addResources(File[] files)
        {
        if (files != null && files.length > 0)
            {
            for (File file : files)
                {
                // Each resource joins the list before the next getUniqueID call, so files picked
                // in the same millisecond still get different IDs.
                ToolBoxResource resource = new ToolBoxResource(
                        getUniqueID(this.resources), file);
                this.resources.add(resource);
                addResource(resource, false);
                this.item.addToRecentlyAddedResources(resource);
                }

            // The whole content pane of the enclosing window is laid out again so the pane and
            // placeholder pick up the new sizes before the repaint.
            SwingUtil.getRootPaneContainer(this.pane).getContentPane()
                    .invalidate();

            SwingUtil.getRootPaneContainer(this.pane).getContentPane()
                    .validate();

            this.pane.repaint();

            updateVisible();
            }
        }

    private void addResource(ToolBoxResource resource, boolean isImported)
        {
        ResourcePanel panel = new ResourcePanel(resource);

        if (isImported)
            {
            panel.removeButton.setVisible(false);
            }

        // The new entry takes the filler's row, which stays below every row even after removals,
        // and the filler is put back below it. With two entries: entry at row 2, filler at row 3.
        int row = this.resourceList.getGridBagLayout().getConstraints(this.paddy).gridy;
        this.resourceList.remove(this.paddy);

        this.resourceList
                .add(panel, 0, row, 1, 1, 1, 1, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL);

        // Weight 1000 against each entry's weight of 1 gives the filler nearly all the spare
        // vertical space.
        this.resourceList.add(this.paddy, 0, row + 1, 1, 1, 1, 1000,
                GridBagConstraints.CENTER, GridBagConstraints.NONE);

        this.resourceList.revalidate();
        this.resourceList.repaint();
        }

    /**
     * One list row: the file name with the system folder or file icon, and a remove icon label
     * that acts as a button through the mouse listener.
     */
    class ResourcePanel extends JPanel implements MouseListener
        {
        private ToolBoxResource resource;

        private JLabel resourceLabel = new JLabel();

        private JLabel removeButton;

        public ResourcePanel(ToolBoxResource resource)
            {
            super(new ScaledFlowLayout(FlowLayout.LEFT, QuaneVikLookAndFeel.scale(5),
                    QuaneVikLookAndFeel.scale(5)));

            this.resource = resource;

            this.removeButton = new JLabel(ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));

            this.removeButton.setBorder(null);
            this.removeButton.addMouseListener(this);

            this.resourceLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
            this.resourceLabel.setText(resource.getFilename());

            if (resource.isDirectory())
                {
                this.resourceLabel.setIcon(SystemIconUtil.getDefaultFolderIcon());
                }
            else
                {
                this.resourceLabel.setIcon(SystemIconUtil.getDefaultFileIcon());
                }

            add(this.resourceLabel);
            add(this.removeButton);
            }

        public void mouseClicked(MouseEvent e)
            {
            }

        public void mousePressed(MouseEvent e)
            {
            }

        /**
         * Removes the resource from the item's list, records it as recently removed, drops it from
         * the recently added list, then removes this row. The filler keeps its row, so later
         * entries still go below the rest.
         */
        public void mouseReleased(MouseEvent e)
            {
            ToolResourcesUI.this.item.getResources().remove(this.resource);
            ToolResourcesUI.this.item.addToRecentlyRemovedResources(this.resource);
            updateVisible();
            ToolResourcesUI.this.item.getRecentlyAddedResources().remove(this.resource);
            ToolResourcesUI.this.resourceList.remove(this);
            ToolResourcesUI.this.resourceList.revalidate();
            ToolResourcesUI.this.resourceList.repaint();
            }

        public void mouseEntered(MouseEvent e)
            {
            }

        public void mouseExited(MouseEvent e)
            {
            }
        }

    /**
     * Only the add button is registered, so any action here opens the file chooser.
     */
    public void actionPerformed(ActionEvent e)
        {
        addResource();
        }
    }
