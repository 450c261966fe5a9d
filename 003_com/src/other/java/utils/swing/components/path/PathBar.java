/*
 * Breadcrumb-style path bar: it shows a folder as a row of clickable PathElementUI crumbs and can
 * swap to a text field for typing a path, with a popup of recently visited paths. setCurrentFolder
 * builds the crumb chain from the drives list down to the folder. setPathElements installs that
 * chain, records the folder at the front of the history and notifies every PathBarListener.
 * Clicking a crumb cuts the chain back to that crumb. Clicking the background opens text entry,
 * and Enter, Escape, a history pick or focus loss returns to the crumbs. The layout swaps are
 * deferred with invokeLater.
 */
package utils.swing.components.path;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.files.FileUtil;
import utils.files.RemoteFile;
import utils.ostools.OS;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JIconTextField;
import utils.swing.components.JSmartPopupMenu;
import utils.swing.components.path.elements.DrivesPathElement;
import utils.swing.components.path.elements.FTPVolume;
import utils.swing.components.path.elements.FilePathElement;
import utils.swing.components.path.elements.OSXVolumeUtil;
import utils.swing.components.path.elements.PathElement;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.icons.SystemIconUtil;

/**
 * One instance serves as mouse listener for rootComponent and every crumb, key and focus listener
 * for the path field, and selection listener for the history list.
 */
public class PathBar extends MouseAdapter implements ComponentListener , KeyListener , ListSelectionListener , FocusListener {

    private final boolean isLocalFilesystem;

    // root...
    private JPanel rootComponent = new ColorPropagatingPanel( new BorderLayout() );

    // shortcuts
    private JLabel shortcuts = new JLabel("+"); // $NON-NLS-1$

    // container for the path bar
    private JPanel pathBarRoot = new JPanel ( new PathBarLayoutManager() );

    // container for the text pane
    private JPanel textEntryRoot = new JPanel( new BorderLayout() );
    /**
     * Text field shown in text-entry mode; Enter applies its contents and Escape discards them.
     */
    private JIconTextField pathField = new JIconTextField();
    /**
     * Popup below the text field that lists earlier paths from historyList.
     */
    private JPopupMenu pathPopup = new JPopupMenu();
    private JPanel recentPathPanel = new JPanel();
    private JList<String> historyJList = new JList<String>();
    
    /**
     * Current crumb chain, ordered from the drives element at index 0 to the current folder last;
     * null until setPathElements is first called.
     */
    private PathElement[] elements;
    private ArrayList<PathBarListener> listeners = new ArrayList<PathBarListener>();
    
    /**
     * Non-shortcut volumes shown by the drives element; filled by getLocalVolumes at construction
     * and replaced by setFileSystemRoots.
     */
    private FTPVolume[] fsRoots = null;
    /**
     * Volumes flagged as shortcuts, listed in the shortcuts popup menu; null until
     * setFileSystemRoots runs.
     */
    private FTPVolume[] shortcutFolders = null;

    // OS base type: 0 Windows, 1 Mac, 2 other Unix
    private int remoteOS;
    private boolean showHiddenFiles = false;
    private JCheckBoxMenuItem hiddenFilesToggleItem = null;

    /**
     * Crumb currently drawn highlighted, so at most one is highlighted at a time.
     */
    private PathElementUI highlighedPathElement = null;

    /**
     * Visited paths, most recent first and without duplicates; the first entry is the folder
     * currently shown.
     */
    private LinkedList<String> historyList = new LinkedList<String>();

    /**
     * Set while the history list model is replaced, so the selection events this causes are not
     * taken as a user pick.
     */
    private boolean loadingModel;
    private boolean showHistory = true;

    public PathBar(boolean isLocalFilesystem) {
        this.isLocalFilesystem = isLocalFilesystem;

        // root
        SwingUtil.setHeight( rootComponent, QuaneVikLookAndFeel.scale( 24 ) );
        rootComponent.addMouseListener(this);

        // Starts with the host OS type; setOS can change it when the bar browses a remote system.
        this.remoteOS = OS.base_type;
        
        // initUI runs before fsRoots is filled; the crumb switch it queues runs later on the event
        // thread.
        initUI();

        fsRoots = getLocalVolumes();
    }

    public void showHistory(boolean showHistory) {
        this.showHistory = showHistory;
    }

    public void setShortcutFoldersImage(Icon image) {
        shortcuts.setText(""); // $NON-NLS-1$
        shortcuts.setIcon(image);
    }

    /**
     * On macOS each volume keeps its name, path and whether it is the root drive. On other systems
     * each filesystem root becomes a volume named by its absolute path.
     */
    public static FTPVolume[] getLocalVolumes() {
        ArrayList<FTPVolume> volumes = new ArrayList<FTPVolume>();

        if (OS.isMacOS() ) {
            File[] macRoots = OSXVolumeUtil.getMacRoots();

            for ( File macRoot : macRoots )
                volumes.add(new FTPVolume(macRoot.getName() , macRoot.getAbsolutePath() , OSXVolumeUtil.isOSXRootDrive(macRoot) ) );            
        } else {
            File[] tmp = File.listRoots();
            for (File aTmp : tmp) volumes.add(new FTPVolume(aTmp.getAbsolutePath()));
        }

        return volumes.toArray(new FTPVolume[0]);
    }

    public JPanel getRootComponent() {
        return rootComponent;
    }

    /**
     * Splits the given volumes into drives and shortcut folders. The shortcuts label is made
     * visible only here, so setShowHiddenFiles must be called first if the toggle alone should
     * make it visible.
     */
    public void setFileSystemRoots(FTPVolume[] roots) {
        ArrayList<FTPVolume> rootList = new ArrayList<FTPVolume>();
        ArrayList<FTPVolume> specialList = new ArrayList<FTPVolume>();

        for (FTPVolume volume : roots) {
            if (volume.isShortcut) {
                specialList.add(volume);
            } else {
                rootList.add(volume);
            }
        }

        fsRoots = rootList.toArray(new FTPVolume[0]);
        shortcutFolders = specialList.toArray(new FTPVolume[0]);

        shortcuts.setVisible( hiddenFilesToggleItem != null || shortcutFolders.length > 0 );
        shortcuts.setBorder(SHBorderFactory.createEmptyBorder( 0, 0, 0, 2 ) );
    }

    /**
     * Only creates or drops the hidden-files menu item; the toggle state itself lives in
     * showHiddenFiles.
     */
    public void setShowHiddenFiles(boolean showToggleOption , String menuText , Icon on , Icon off) {
        if (showToggleOption) {
            hiddenFilesToggleItem = new JCheckBoxMenuItem();
            hiddenFilesToggleItem.setText(menuText);
        } else {
            hiddenFilesToggleItem = null;
        }
    }

    /**
     * Rebuilds the crumb chain for the folder, which also updates history and notifies listeners
     * through setPathElements.
     */
    public void setCurrentFolder(File folder) {
        PathElement[] elements = getPathElementsToRoot(folder);
        setPathElements(elements);
    }

    /**
     * Listeners are compared with equals, so adding the same one twice has no effect.
     */
    public void addPathBarListener(PathBarListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * A crumb click keeps the chain up to and including that crumb, found by identity. Example:
     * with [drives, /, usr, local], clicking "usr" installs [drives, /, usr], which selects /usr
     * and adds it to history.
     */
    public void mouseReleased(MouseEvent e) {
        if ( !rootComponent.isEnabled() )
            return;

        if ( e.getSource() instanceof PathElementUI) {
            PathElementUI ui = (PathElementUI)e.getSource();

            // dropping down someones hierarchy
            ArrayList<PathElement> newList = new ArrayList<PathElement>();

            for (PathElement element : elements ) {
                newList.add(element);

                if ( ui.getPathElement() == element)
                        break;
            }
            setPathElements(newList.toArray(new PathElement[0]));
            return;
        }

        // pathBarRoot never gets this listener in the code shown, so in practice only clicks on
        // rootComponent reach this branch.
        if ( e.getSource() == rootComponent || e.getSource() == pathBarRoot ) {
            // click on background switches
            switchTextEntry();
            return;
        }
    }

    public void mouseEntered(MouseEvent e) {
        if ( e.getSource() == rootComponent )
            return;

        if ( !rootComponent.isEnabled() )
            return;

        // The cast relies on this listener being added only to rootComponent, handled above, and
        // to PathElementUI instances.
        PathElementUI ui = (PathElementUI)e.getSource();
        if (highlighedPathElement != null && ui == highlighedPathElement)
            return;

        if (highlighedPathElement != null )
            highlighedPathElement.unhighlight();

        highlighedPathElement = ui;
        ui.highlight();
    }

    public void mouseExited(MouseEvent e) {
        if ( !rootComponent.isEnabled() )
            return;

        // Leaving the whole bar removes the highlight but keeps the reference, so re-entering the
        // same crumb returns early in mouseEntered without highlighting it again.
        if ( e.getSource() == rootComponent ) {
            if (highlighedPathElement != null)
                highlighedPathElement.unhighlight();
        } else {
            PathElementUI ui = (PathElementUI)e.getSource();
            if (highlighedPathElement == ui)
                highlighedPathElement.unhighlight();

            highlighedPathElement = null;
        }
    }

    /**
     * Passes the last element of the new chain, which is null when the chain is empty.
     */
    private void notifySelect(PathElement elementSelected) {
        for (PathBarListener listener : listeners ) {
            listener.selectedPathElement(this, elementSelected);
        }
    }

    /**
     * Builds the history popup and the text field, and wires the shortcuts label to open a freshly
     * built menu on each mouse release. It ends by queuing the switch to crumb mode, which is the
     * initial view.
     */
    private void initUI() {
        historyJList.setFixedCellHeight( QuaneVikLookAndFeel.scale( 20 ) );
        historyJList.addListSelectionListener( this );

        recentPathPanel.setLayout( new GridLayout( 1 , 1 ) );
        recentPathPanel.add (historyJList);

        JScrollPane pane = new JScrollPane( recentPathPanel );
        pane.setBorder( SHBorderFactory.createEmptyBorder() );
        pane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        pathPopup.setLayout( new GridLayout( 1 , 1 ) );
        pathPopup.add(pane );

        textEntryRoot.add( pathField );
        pathField.setBorder( SHBorderFactory.createEmptyBorder ( 2 , 2 , 2 , 2 ) );
        pathField.addKeyListener(this);
        pathField.addFocusListener(this);

        pathBarRoot.setCursor (Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );

        pathField.addIcon( SystemIconUtil.getDefaultFolderIcon() , false , false , "pathbar" );
        
        shortcuts.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                // Menu items are rebuilt on every open, so shortcut changes made through
                // setFileSystemRoots show up the next time the menu opens.
                final JMenuItem[] items = new JMenuItem[shortcutFolders == null ? 0 : shortcutFolders.length];

                for (int i = 0; i < items.length; i++) {
                    FTPVolume shortcut = shortcutFolders[i];

                    JMenuItem item = new JMenuItem();
                    item.setText(shortcut.name);

                    if ( isLocalFilesystem )
                        item.setIcon(SystemIconUtil.getSystemIconFor( new File( shortcut.path ) ) );
                     else
                        item.setIcon(SystemIconUtil.getDefaultFolderIcon() );

                    items[i] = item;
                }

                ActionListener listener = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Item index i matches shortcutFolders[i] because both arrays were filled
                        // in the same order.
                        for (int i = 0; i < items.length; i++) {
                            if (items[i] == e.getSource()) {
                                setCurrentFolder(new File(shortcutFolders[i].path));
                                return;
                            }
                        }

                        if (e.getSource() == hiddenFilesToggleItem) {
                            showHiddenFiles = !showHiddenFiles;

                            for (PathBarListener listener : listeners) {
                                listener.setShowHiddenFiles(PathBar.this, showHiddenFiles);
                            }
                        }
                    }
                };

                JSmartPopupMenu menu = new JSmartPopupMenu();

                for (JMenuItem item : items) {
                    item.addActionListener(listener);
                    menu.add(item);
                }

                if (hiddenFilesToggleItem != null ) {
                    if (items.length > 0)
                            menu.addSeparator();

                    menu.add(hiddenFilesToggleItem);

                    // make sure there is only one..
                    ActionListener[] actionListeners = hiddenFilesToggleItem.getActionListeners();

                    for (ActionListener listenerRemove : actionListeners) {
                        hiddenFilesToggleItem.removeActionListener(listenerRemove);
                    }
                    hiddenFilesToggleItem.addActionListener(listener);
                }

                menu.show(shortcuts, 0, shortcuts.getHeight() + 1);
            }
        });

        switchPathBar();
    }

    /**
     * Deferred to the event thread. It fills the field with the current path, shows the text entry
     * in place of the crumbs and focuses it, then opens the history popup if history is enabled
     * and not empty.
     */
    private void switchTextEntry() {
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                pathField.setText( getCurrentFolder().getRemotePath() );
                rootComponent.removeAll();
                rootComponent.add( textEntryRoot , BorderLayout.CENTER );
                rootComponent.add(shortcuts, BorderLayout.EAST);
                rootComponent.revalidate();
                rootComponent.repaint();
                pathField.requestFocusInWindow();
                
                if ( showHistory && historyList.size() > 0 ) {
                    DefaultListModel<String> model = new DefaultListModel<String>();
                    
                    // The first history entry is the folder already shown, so it is left out of
                    // the popup list.
                    boolean first = true;
                    for ( String s : historyList ) {
                        if ( first ) {
                        first = false;
                        continue;
                        }
                        
                        model.addElement(s);                        
                    }
                                        
                    // check history size                    
                    while ( historyList.size() > 500 )
                        historyList.removeLast();
                    
                    loadingModel = true;
                    try {
                        historyJList.setModel(model);    
                    } finally {
                        loadingModel = false;
                    }
                    
                    // The popup is placed directly under the bar on screen, matches the bar's
                    // width and has a scaled height of 150.
                    Rectangle bounds = pathBarRoot.getBounds();
                    Point location = textEntryRoot.getLocationOnScreen();
                    location.y += bounds.height;
                    Dimension size = new Dimension( bounds.width , QuaneVikLookAndFeel.scale( 150 ) );
                    pathPopup.setPreferredSize( size );
                    pathPopup.setSize( size );
                    pathPopup.setLocation(location);
                    pathPopup.setVisible( true );
                }
            }
        });
    }

    /**
     * Deferred so it can run after focus and key events are finished. It hides the history popup
     * and puts the crumb panel back in the centre.
     */
    private void switchPathBar() {
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                pathPopup.setVisible( false );
                rootComponent.removeAll();
                rootComponent.add(pathBarRoot , BorderLayout.CENTER );
                rootComponent.add(shortcuts, BorderLayout.EAST);
                rootComponent.revalidate();
                rootComponent.repaint();
            }
        });
    }

    /**
     * Each element gets a PathElementUI that uses the bar's background and this mouse listener.
     */
    public void setPathElements(final PathElement elements[]) {
        this.elements = elements;      
        
        pathBarRoot.removeAll();
        PathElement last = null;

        for (PathElement element : elements) {
            PathElementUI uiElement = new PathElementUI(element);
            uiElement.setBackground(pathBarRoot.getBackground());
            uiElement.addMouseListener(this);
            pathBarRoot.add(uiElement);
            last = uiElement.getPathElement();
        }
        
        RemoteFile currentFolder = getCurrentFolder();
        if ( currentFolder != null ) {
          String newPath = getCurrentFolder().getRemotePath();
          
          if ( newPath != null ) {    

              // Removes every earlier copy of the new path before adding it at the front. Example:
              // with history [/a, /b], moving to /b gives [/b, /a].
              Iterator<String> iterator = historyList.iterator();
              
              while ( iterator.hasNext() ) {
                  String next = iterator.next();              
                  if ( next.equals(newPath) )
                        iterator.remove();
              }
                            
              historyList.addFirst(newPath);
          }
      }
        
        pathBarRoot.revalidate();
        pathBarRoot.repaint();
        notifySelect(last);
    }

    public void componentResized(ComponentEvent e) { }
    public void componentMoved(ComponentEvent e) {}
    public void componentShown(ComponentEvent e) {}
    public void componentHidden(ComponentEvent e) {}

    /**
     * Mouse handlers check rootComponent.isEnabled(), so it is set here too.
     */
    public void setEnabled(boolean enabled) {
        rootComponent.setEnabled(enabled);
        pathBarRoot.setEnabled(enabled);
        for ( Component c : pathBarRoot.getComponents() )
            c.setEnabled(enabled);
    }

    /**
     * Never returns null. With no chain, an empty chain, or a last element that is not a
     * FilePathElement (such as the drives element alone), it wraps a null File. The second
     * argument is true only when remoteOS is 0.
     */
    public RemoteFile getCurrentFolder() {
        if (elements == null) return new RemoteFile((File)null, remoteOS == 0 );

        if ( elements.length == 0 ) return new RemoteFile((File)null, remoteOS == 0 );

        PathElement lastElement = elements[ elements.length - 1];

        if (lastElement instanceof FilePathElement) {
            File file = ((FilePathElement)lastElement).getFile();
            return new RemoteFile(file, remoteOS == 0);
        }

        return new RemoteFile((File) null, remoteOS == 0);
    }

    /**
     * For a Windows-type target viewed on a non-Windows host, backslashes are turned into slashes
     * so that File can split the path into parents on this host.
     */
    private PathElement[] getPathElementsToRoot(File file) {
        if (!OS.isWindows() && remoteOS == 0 ) 
                file = new File( file.getPath().replace("\\", "/"));

        ArrayList<PathElement> elements = new ArrayList<PathElement>();

        getPathElementsToRoot(file, elements);

        return elements.toArray(new PathElement[0]);
    }

    /**
     * Returns the first volume flagged as the macOS root, or null if fsRoots has none.
     */
    private FTPVolume getOSXRootVolume() {
        for (FTPVolume volume : fsRoots ) {
            if (volume.isOSXRoot)
                    return volume;
        }

        return null;
    }

    /**
     * Recurses up through parents first, so elements are appended from the drives element down to
     * the file. A null file adds the drives element and returns true, so only a root directory
     * sees amRoot true and gets an alias. Example, remoteOS 2 and /usr/local: [drives, "/" with
     * alias "/", /usr, /usr/local].
     */
    private boolean getPathElementsToRoot(File file, ArrayList<PathElement> elements) {
        if (file == null) {
            elements.add(new DrivesPathElement(fsRoots));
            return true;
        }

        File parentFile = file.getParentFile();
        boolean amRoot = getPathElementsToRoot( parentFile ,elements);

        String alias = null;

        // On macOS the root crumb takes the root volume's name, or "/" when fsRoots has no volume
        // flagged as root.
        if ( amRoot && remoteOS == 1 ) {
            FTPVolume volume = getOSXRootVolume();
            if (volume != null) {
                alias = volume.name;
            } else {
                alias = "/"; // $NON-NLS-1$
            }
        } else if ( remoteOS == 2 && amRoot) {
            if ( file.getPath().equals("/")) alias = "/"; // $NON-NLS-1$ // $NON-NLS-2$
        } else if ( remoteOS == 0 && amRoot) {
            // A Windows root gets a trailing backslash if it lacks one. The two-backslash UNC
            // prefix is shown as is; any other root is shown with its trailing slash trimmed by
            // FileUtil.
            if ( !file.getPath().endsWith("\\")) file = new File ( file.getPath() + "\\"); // $NON-NLS-1$ // $NON-NLS-2$

            if ( !file.getPath().equals("\\\\") ) { // $NON-NLS-1$
                alias = FileUtil.trimTrailingSlash( file.getPath() );
            } else {
                alias = "\\\\"; // $NON-NLS-1$
            }
        }

        // Times the creation of each element and prints a warning when one takes over 1000 ms.
        long T = System.currentTimeMillis();

        elements.add(new FilePathElement(file, alias , isLocalFilesystem ) );

        T = System.currentTimeMillis() - T;

        if ( T > 1000 )
            System.out.println("*****WARNING Create new file path element took a long time " + T + " - " + file + " / " + alias );
        
        // Every non-null file returns false, so only its direct child is treated as a root.
        return false;
    }

    public FTPVolume[] getVolumes() {
        return fsRoots;
    }

    /**
     * Crumbs already in the bar are recoloured as well as the containers.
     */
    public void setBackground(Color color) {
        rootComponent.setBackground(color);
        pathBarRoot.setBackground(color);

        for (Component c : pathBarRoot.getComponents()) {
            c.setBackground(color);
        }
    }

    /**
     * True when no chain is set or the chain has at most one element, as when only the drives
     * element is shown.
     */
    public boolean isVolumeListSelected() {
        if (elements == null)
                return true;

        if (elements.length > 1)
                return false;

        return true;
    }

    public void setOS(int remoteOsBase) {
        this.remoteOS = remoteOsBase;
    }

    public void keyTyped(KeyEvent e) {}
    public void keyPressed(KeyEvent e) {}
    /**
     * Key handling is on release. Enter applies the typed path; Escape goes back to the crumbs
     * without navigating.
     */
    public void keyReleased(KeyEvent e) {
        if ( e.getKeyCode() == KeyEvent.VK_ENTER) {
            String text = pathField.getText();
            setPathByText(text);
        } else if ( e.getKeyCode() == KeyEvent.VK_ESCAPE )
            switchPathBar();
    }

    /**
     * A null text comes from a cleared history selection and just returns to crumb mode.
     */
    private void setPathByText(String text) {
        if ( text == null ) {
            switchPathBar();
            return;
        }
        
        String proc = text.trim();

        // "%NAME%" and "$NAME" are stripped to NAME and passed to the listeners in order; the
        // first non-null result replaces the text. If none resolves, the original untrimmed text
        // is used as the path.
        if ( proc.startsWith("%") && proc.endsWith("%") ) { // $NON-NLS-1$ // $NON-NLS-2$
            proc = proc.substring( 1 , proc.length() -1 );

             for ( PathBarListener listener : listeners ) {
                 String result = listener.resolveEnvironmental(proc, this);
                 if ( result != null ) {
                     text = result;
                      break;
                 }
            }
         }

        if ( proc.startsWith("$")) { // $NON-NLS-1$
            proc = proc.substring( 1 );

             for ( PathBarListener listener : listeners ) {
                 String result = listener.resolveEnvironmental(proc, this);
                 if ( result != null ) {
                     text = result;
                     break;
                 }
            }
         }

        File newPath = new File( text );

        // On the local filesystem a relative entry is resolved against the process working
        // directory.
        if ( isLocalFilesystem ) {
            newPath = newPath.getAbsoluteFile();
        }

        setCurrentFolder( newPath );
        switchPathBar();
    }

    public void valueChanged(ListSelectionEvent e) {
        // Ignores events raised while the model is being replaced and while a selection is still
        // changing, so only a finished pick navigates.
        if ( loadingModel ) return;
        
        if ( e.getValueIsAdjusting() )
            return;
 
        String newPath = historyJList.getSelectedValue();
        setPathByText(newPath);
    }

    public void focusGained(FocusEvent e) {
        
    }

    /**
     * Focus leaving the text field always returns to crumb mode.
     */
    public void focusLost(FocusEvent e) {
        switchPathBar();
    }
}
