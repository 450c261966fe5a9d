/*
 * Shows an app profile's allowed machine groups as a tree and lets the user edit them by checking
 * nodes in a tree of all machine groups. Each group is a path of names from top level downwards.
 * buildTree turns paths into nodes and shares the nodes of common prefixes through a map keyed by
 * the joined path. Nothing is shown until the accounts configuration reports ready; that callback
 * builds the view and enables the edit button. The button toggles between two modes. The first
 * press fetches all groups on a background thread and opens the checkbox tree. The next press
 * collects the checked paths, stores them on the profile's group, saves asynchronously and returns
 * to the view. The groups field and the mode flag are written by these steps and read on the Swing
 * event thread.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.animated.arrow.ArrowAnimatedIcon;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;
import utils.swing.simplelist.jtree.checked.CheckNodeSelectionListener;
import utils.swing.tree.CheckRenderer;
import utils.swing.tree.IconCheckNode;
import utils.swing.tree.IconNode;

/**
 * This panel shows and edits the  tech groups for a profile. It will turn technical groups
 * into a tree format.
 */  
public class TechGroupsPanel implements ActionListener, ProfileAccountsConfig.ProfileAccountsReadyListener
{
    private JPanel rootComponent = new ColorPropagatingPanel(new BorderLayout());
    private JButton edit = new JButton(Language.get("EDIT"),ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
    private AppProfile profile;
    private JTree tree = new JTree(new DefaultTreeModel(null)); 
    /**
     * Tells actionPerformed whether the next press opens the editor (false) or saves (true).
     */
    private boolean amEditing = false;
    private TechClient client;
    /**
     * Written by ConfigLoader's background thread and read in the runnable it posts to the event
     * thread.
     */
    private String[][] groups;
    /** Separator joining path segments into map keys. */
    private static final String sep = "@@@&";
    private ProfileAccountsConfig pconfig;
    private boolean loadedConfig = false;
   
    public TechGroupsPanel(TechClient client, ProfileAccountsConfig config)
    {
        rootComponent.setBorder(SHBorderFactory.createEmptyBorder(5,0,5,0));
        this.client = client;
        this.pconfig = config;
        config.addProfileAccountsReadyListener(this);
        initGraphics();
    }
    
    @Override
    public void profileAccountsReady()
    {
        // The flag is set at once, but tree building and enabling the button are deferred to the
        // event thread because they touch Swing components. With no profile yet, the tree is left
        // as is but the button is still enabled.
        loadedConfig = true;
        System.out.println("[TechGroupsPanel] Loaded config");
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                loadTreeFromProfile();
                edit.setEnabled(true);
            }
                        
        });
    }
    
    
    public JPanel getRootComponent()
    {
        return rootComponent;
    }
    
    /**
     * Fetches the full machine group list off the event dispatch thread, then switches the panel
     * into edit mode on that thread; with no list loaded yet, the button is restored instead.
     */
    class ConfigLoader extends Thread
    {
        public void run()
        {
            try
            {
                // If this throws, groups keeps its earlier value. A list fetched by a previous
                // press is reused, and only a list never fetched leaves null, which restores the
                // button.
                groups = client.getEntireMachineGroupList();
            }
            catch(Exception x)
            {
                x.printStackTrace();
            }
            
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {                    
                    if (groups == null)
                    {
                        edit.setEnabled(true);
                        edit.setIcon(ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
                        return;
                    }
                    System.out.println("[TechGroupsPanel] Loaded tree");
                    loadTreeToEdit();
                    edit.setEnabled(true);
                    edit.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));                    
                }
            });
        }
    }
    
    /**
     * Loads the groups from a profile to show.
     *
     * @param profile the profile
     */
    public void loadFromProfile(AppProfile profile)
    {
        this.profile = profile;
        // The profile is always stored. If the config is not ready yet, profileAccountsReady
        // builds the tree later from this stored profile.
        if (loadedConfig) loadTreeFromProfile();
    }
    
    /**
     * Walks the path segment by segment and reuses the node for each prefix, creating it under the
     * current parent if it is missing. For example, [A, B] and [A, C] share one A node with
     * children B and C. A key is each segment followed by sep, so [A, B] maps to "A@@@&B@@@&". The
     * map must be fresh for each tree.
     */
    private static void buildTree(HashMap<String,IconNode> map, IconNode root, String[] paths, boolean withCheck)
    {
        IconNode parent = root;
        String pathKey = "";
        for (String path : paths)
        {
            pathKey+=path+sep;
            IconNode current = map.get(pathKey);
            if (current == null)
            {
                if (withCheck)
                {
                    current = new IconCheckNode(path);
                }
                else current = new IconNode(path);
                setIcon(current);
                parent.add(current);
                map.put(pathKey, current);
            }
            parent=current;
        }
    }
    
    /**
     * Icon loading failures are printed and swallowed, so building continues with a node that has
     * no icon.
     */
    private static void setIcon(IconNode node)
    {
        try
        {
            node.setIcon(ImageLoader.getImageIcon("images/svg/general/machine-group.svg,16"));
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }
    
    /**
     * Load the filtered tree from profile.
     */
    private void loadTreeFromProfile()
    {
        IconNode root = new IconNode(Language.get("ALL_SELECTED_GROUPS"));
        setIcon(root);        
        // With no profile this returns before touching the model, so the current tree, button text
        // and mode stay unchanged.
        if (profile == null) return;
        System.out.println("[TechGroupsPanel] Loading groups to show from "+profile.objectCode());
        HashMap<String,IconNode> map = new HashMap<String,IconNode>();
        TechGroup profileGroup = pconfig.getOrCreateGroupForAppProfile(profile);        
        ArrayList<ArrayList<String>> allowed = profileGroup.getRemoteAccessGroupRestrictions();
        
        boolean childrenPresent = false;
        for (ArrayList<String> group : allowed)
        {
            // The root is hidden, so handles are only needed when some path has more than one
            // segment, that is, when some top-level node has children.
            if (group.size()>1) childrenPresent=true;
            buildTree(map,root,group.toArray(new String[0]),false);
        }
        DefaultTreeModel model = new DefaultTreeModel(root);
        tree.setModel(model);
        tree.revalidate();
        tree.repaint();
        tree.setShowsRootHandles(childrenPresent);

        edit.setText(Language.get("EDIT"));
        edit.setIcon(ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
        edit.setHorizontalAlignment(SwingConstants.LEFT);
        // Setting this back to false sends the next button press back to the editor, and the
        // button label and icon are reset to match.
        amEditing=false;
    }
    
    /**
     * Load the options tree to edit.
     */
    private void loadTreeToEdit()
    {
        // Builds a check tree of every known group, then checks the nodes matching the profile's
        // current restrictions by rebuilding the same keys. Restrictions not found in the full
        // list are skipped.
        IconNode root = new IconNode(Language.get("ALL_MACHINE_GROUPS"));
        setIcon(root);
               
        boolean childrenPresent = false;
        
        HashMap<String,IconNode> map = new HashMap<String,IconNode>();
        
        for (String group[] : groups)
        {
            if (group.length>1) childrenPresent=true;
            
            buildTree(map,root,group,true);
        }
        if (profile != null)
        {
            System.out.println("Loading groups to edit from "+profile.objectCode());
            // Inside this block this local list shadows the groups field.
            ArrayList<ArrayList<String>> groups = pconfig.getGroupForAppProfile(profile).getRemoteAccessGroupRestrictions();
            for (ArrayList<String> group : groups)
            {
                String pathKey = "";
                for (String path : group)
                    pathKey+=path+sep;
                
                IconNode node = map.get(pathKey);
                if (node != null && node instanceof IconCheckNode) ((IconCheckNode)node).setSelected(true);
            }
        }
        
        DefaultTreeModel model = new DefaultTreeModel(root);
        tree.setModel(model);
        tree.revalidate();
        tree.repaint();
        tree.setShowsRootHandles(childrenPresent);

        edit.setText(Language.get("DONE"));
        edit.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
        amEditing=true;
    }
    
    private void initGraphics()
    {
        rootComponent.setBorder(SHBorderFactory.createEmptyBorder(5,5,5,5));
                
        JPanel treePanel = new JPanel(new GridLayout(1,1));
        // The fixed preferred size keeps the panel from growing with the tree; the scroll pane
        // handles the overflow.
        JScrollPane scroll = new JScrollPane(tree)
        {
            @Override
            public Dimension getPreferredSize()
            {
                return new Dimension(100,200);
            }
        };
        treePanel.add(scroll);        
        treePanel.setBorder(SHBorderFactory.createEmptyBorder(2,0,5,0));        
        tree.setRootVisible(false);
        
        BorderPanel controls = new BorderPanel();

        controls.addEast(edit);
        
        rootComponent.add(treePanel,BorderLayout.CENTER);
        rootComponent.add(controls,BorderLayout.SOUTH);
        
        edit.addActionListener(this);
        // The button stays disabled until profileAccountsReady fires, so no edit can start before
        // the configuration is loaded.
        edit.setEnabled(false);
        
        CheckNodeSelectionListener select = new CheckNodeSelectionListener(tree);
        select.setButtonWidth(22);
        // Size the button to fit the wider of its two labels
        edit.setText(Language.get("DONE"));
        int max = (edit.getPreferredSize().width);
        edit.setText(Language.get("EDIT"));
        max = Math.max(max,edit.getPreferredSize().width);
        // Fixing the preferred width stops the button from resizing each time its label switches
        // between the two texts.
        edit.setPreferredSize(new Dimension(max,edit.getPreferredSize().height));
        tree.setRowHeight(QuaneVikLookAndFeel.scale(22));        
        tree.setCellRenderer(new CheckRenderer());
        tree.addMouseListener(select);        
    }

    /**
     * Returns a new list each call, holding only the edit button.
     */
    public ArrayList<JComponent> getButtons()
    {
        ArrayList<JComponent> buts = new ArrayList<JComponent>();
        
        buts.add(edit);
        
        return buts;
    }
    
    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
                
        if (src==edit)
        {
            if (!amEditing)
            {
                // Disabling the button while ConfigLoader runs stops a second press from starting
                // another loader. The loader's posted runnable re-enables it.
                edit.setEnabled(false);
                edit.setIcon(new ArrowAnimatedIcon());
                edit.repaint();
                
                new ConfigLoader().start();
            }
            else
            {
                ArrayList<ArrayList<String>> saved = new ArrayList<ArrayList<String>>();
                
                // The edit root is a plain IconNode and is never selected, so only the checked
                // group nodes under it are collected.
                savePaths((IconNode)tree.getModel().getRoot(),saved);
                
                // With no profile there is nothing to store the selection on, so the edit tree is
                // dropped and the panel goes back to view mode.
                if (profile == null)
                {
                    tree.setModel(new DefaultTreeModel(null));
                    edit.setText(Language.get("EDIT"));
                    edit.setIcon(ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
                    amEditing=false;
                    return;
                }
                
                System.out.println("Setting groups on "+profile.objectCode());
                
                TechGroup techGroup = pconfig.getGroupForAppProfile(profile);
                techGroup.setFilterByAllowedGroups(true);
                techGroup.setRemoteAccessGroupRestrictions(saved);
                // The view is rebuilt right away from the restrictions just set in memory, without
                // waiting for the save to finish.
                pconfig.saveAsync();
                loadTreeFromProfile();
            }
            
        }
    }  
      
    /**
     * Collects the paths of all selected check nodes below the given node.
     *
     * @param node the node
     * @param saved the saved
     */
    private void savePaths(IconNode node, ArrayList<ArrayList<String>> saved)
    {
        if (node instanceof IconCheckNode && ((IconCheckNode)node).isSelected())
        {
            ArrayList<String> list = new ArrayList<String>();
            IconNode path = (IconCheckNode)node;
            
            // Climbs to the node with no parent (the root) without including it. Example: B under
            // A under the root yields [A, B]. A checked parent and a checked child each produce
            // their own entry.
            while (path.getParent() != null)
            {
                list.add(0,path.getUserObject()+"");
                path=(IconNode) path.getParent();
            }
            
            saved.add(list);
        }
        
        int N = node.getChildCount();
        
        for (int i=0;i<N;i++)
        {
            // The cast assumes every node below the root is a check node. This holds for the edit
            // tree, and this method is only called in edit mode.
            IconCheckNode child = (IconCheckNode)node.getChildAt(i);
            savePaths(child,saved);
        }
    }
    
}
