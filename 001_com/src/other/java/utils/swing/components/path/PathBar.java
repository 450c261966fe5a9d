package utils.swing.components.path;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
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
import utils.ostools.osx.OSMac;
import utils.ostools.unix.OSLin;
import utils.ostools.win32.OSWin;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JSmartPopupMenu;
import utils.swing.components.iconnedfields.JIconTextField;
import utils.swing.components.path.elements.DrivesPathElement;
import utils.swing.components.path.elements.FTPVolume;
import utils.swing.components.path.elements.FilePathElement;
import utils.swing.components.path.elements.OSXVolumeUtil;
import utils.swing.components.path.elements.PathElement;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.icons.SystemIconUtil;

/**
 * Simple UI component that displays a {@linkplain File} location as a series of individual links
 * this allows user to select part of the path and get a notification.
 *
 * The UI Panel gives users options for shortcuts to various volumes etc. on the system. Volumes and shortcuts can be programatically
 * set
 *
 * Listen to events by implementing a {@linkplain PathBarListener} interface
 */

@SuppressWarnings("FieldCanBeLocal")
public class PathBar extends MouseAdapter implements ComponentListener, FocusListener, KeyListener, ListSelectionListener {

    private final boolean isLocalFilesystem;

    /**
     * Root component of the path bar (contains pathBarRoot and textEntryRoot
     */
    private final JPanel rootComponent = new ColorPropagatingPanel(new BorderLayout());

    /**
     * Shortcuts component
     */
    private final JLabel shortcuts = new JLabel("+");

    /**
     * root for displaying path bar components
     */
    private final JPanel pathBarRoot = new JPanel(new PathBarLayoutManager());

    /**
     * Root for displaying the manual text entry / back end scrollbar
     */
    private final JPanel textEntryRoot = new JPanel(new BorderLayout());

    /**
     * Text field where a user can manually enter path
     */
    private final JIconTextField pathField = new JIconTextField();


    /**
     * Popup where we can view the history
     */
    private final JPopupMenu pathPopup = new JPopupMenu();

    /**
     * Used to store a dynamic JPanel for the JList that's inside the popup menu...
     */
    private final JPanel recentPathPanel = new JPanel();

    /**
     * List displaying the last N paths we've visited...
     */
    private final JList<String> historyJList = new JList<String>();


    /**
     * Path elements that comprise the last set path. Generally ordered from parent to last child.
     */
    private PathElement[] elements;

    /**
     * Listeners for events from this pathbar
     */
    private final ArrayList<PathBarListener> listeners = new ArrayList<PathBarListener>();

    /**
     * Volumes shown at the root of the path
     */
    private FTPVolume[] fsRoots;

    /**
     * Shortcuts for folders we want to go directly to
     */
    private FTPVolume[] shortcutFolders = null;

    /**
     * OS that the pathbar has been set to. Generally this is the remote OS we are browser, or in the case of
     * {@link #isLocalFilesystem == true}, this will be the local OS we are on
     */
    private OS remoteOS;

    /**
     * Are we showing hidden files?
     */
    private boolean showHiddenFiles = false;

    /**
     * Popup menu item for toggling whether to show hidden files
     */
    private JCheckBoxMenuItem hiddenFilesToggleItem = null;

    /**
     * Element we are currently highlighting, may be null.
     */
    private PathElementUI highlighedPathElement = null;

    /**
     * Instance of history list
     */
    private final Object historyListLock = new Object();
    private final LinkedList<String> historyList = new LinkedList<String>();

    /**
     * Semaphore used to indicate that we're currently loading the model / doing stuff in th history list
     */
    private boolean loadingModel;

    /**
     * Whether the history popup is shown when entering a path manually
     */
    private boolean showHistory = true;

    private File lastSelectedFolder; //remember last selected folder, so we can repeat when we change OS...

    /**
     * Construct a new path bar.
     */
    public PathBar(boolean networkConnectionBarFlag) {
        // True means paths are treated as local files: shortcut icons come from the system, and
        // typed paths are made absolute.
        isLocalFilesystem = networkConnectionBarFlag;

        // Ensure height
        SwingUtil.setHeight(rootComponent, QuaneVikLookAndFeel.scale(28));

        // Listeners...
        rootComponent.addMouseListener(this);

        // The local OS is assumed until setOS reports the browsed one.
        remoteOS = OS.detect();

        // initUI only queues the switch to path-bar mode on the event thread, so fsRoots is
        // assigned before that runs.
        initUI();

        // Add list of filesystem roots to the JPanel
        fsRoots = getLocalVolumes();
    }


    /**
     * This can be used to set an image for the shortcuts component
     *
     * @param image for component
     */
    public void setShortcutFoldersImage(Icon image) {
        shortcuts.setText("");
        shortcuts.setIcon(image);
    }


    /**
     * On macOS, the boot volume is marked as macOSRoot so the path can show its name instead of
     * "/". Elsewhere each File.listRoots entry becomes a volume named by its absolute path.
     */
    public static FTPVolume[] getLocalVolumes() {
        ArrayList<FTPVolume> volumes = new ArrayList<FTPVolume>();
        if (OS.isMacOS()) {
            // Identify which of the mac volumes is the root drive
            File[] macRoots = OSXVolumeUtil.getMacRoots();
            for (File macRoot : macRoots) {
                volumes.add(new FTPVolume(macRoot.getName(), macRoot.getAbsolutePath(), OSXVolumeUtil.isOSXRootDrive(macRoot) ? FTPVolume.VolumeType.macOSRoot : FTPVolume.VolumeType.normal));
            }
        } else {
            File[] tmp = File.listRoots();
            for (File aTmp : tmp) {
                volumes.add((new FTPVolume(aTmp.getAbsolutePath())));
            }
        }
        return volumes.toArray(new FTPVolume[0]);
    }

    /**
     * Get the root component used to display the path bar.
     *
     * @return component to display
     */
    public JPanel getRootComponent() {
        return rootComponent;
    }

    /**
     * Set a list of FTPVolume that can be used we select a shortcut icon.
     * Volumes flagged as shortcuts are shown in the shortcuts menu, the rest are used as the available roots.
     *
     * @param roots to set
     */
    public void setFileSystemRoots(FTPVolume[] roots) {
        ArrayList<FTPVolume> rootList = new ArrayList<FTPVolume>();
        ArrayList<FTPVolume> specialList = new ArrayList<FTPVolume>();

        // roots must not be null. Each volume goes to exactly one list, depending on isShortcut.
        for (FTPVolume volume : roots) {
            if (volume.isShortcut())
                specialList.add(volume);
            else
                rootList.add(volume);
        }

        fsRoots = rootList.toArray(new FTPVolume[0]);
        shortcutFolders = specialList.toArray(new FTPVolume[0]);
        // setShowHiddenFiles does not update this visibility. Call it before this method, or the
        // toggle alone will not make the label visible.
        shortcuts.setVisible(hiddenFilesToggleItem != null || shortcutFolders.length > 0);
    }

    /**
     * Update the setting representing whether to show / hide hidden files.
     * Note that this is done via a pathBar listener, so will impact all pathbars in a subscribing browser.
     *
     * @param showToggleOption shows option to show hidden files on and off as an option on the popup menu
     * @param text             for toggle button (use "Show hidden files" etc)
     * @param on               icon for component
     * @param off              icon for component
     * @param initialState     - are we showing hidden files right now?
     */
    public void setShowHiddenFiles(boolean showToggleOption, String text, Icon on, Icon off, boolean initialState) {
        if (showToggleOption) {
            // A new item is made on each call. Its action listener is attached only when the
            // shortcuts popup is opened.
            hiddenFilesToggleItem = new JCheckBoxMenuItem();
            hiddenFilesToggleItem.setText(text);
            hiddenFilesToggleItem.setSelected(initialState);

            showHiddenFiles = initialState;
        } else
            hiddenFilesToggleItem = null;
    }

    /**
     * Set the current folder being displayed on the file path.
     * The folder will be shown as a series of components, and will roughly represent to hierarchy of the current
     * folder with respect to the local or remote file system.
     *
     * @param currentFolder to set
     */
    public void setCurrentFolder(File currentFolder) {
        // Kept so setOS can rebuild the elements when the OS type changes.
        this.lastSelectedFolder = currentFolder;
        PathElement[] elements = getPathElementsToRoot(currentFolder);
        setPathElements(elements);
    }

    /**
     * Add a listener for events from this path bar...
     *
     * @param barListener to add
     */
    public void addPathBarListener(PathBarListener barListener) {
        // Listeners are compared with equals, so adding one twice has no effect.
        if (!listeners.contains(barListener))
            listeners.add(barListener);
    }

    /**
     * Mouse action events / other actions...
     *
     * <p/>
     * {@inheritDoc}
     */
    public void mouseReleased(MouseEvent e) {
        //ignore if disabled!
        if (!rootComponent.isEnabled())
            return;

        /**
         * Fired on any pathbarUI
         */
        if (e.getSource() instanceof PathElementUI) {
            PathElementUI ui = (PathElementUI) e.getSource();

            ArrayList<PathElement> newList = new ArrayList<PathElement>();
            // Clicking an element cuts the path after it; the element itself is kept. Matching is
            // by identity. If the element is not found, the whole path is kept and re-set.
            for (PathElement element : elements) {
                newList.add(element);

                if (ui.getPathElement() == element)
                    break;
            }

            setPathElements(newList.toArray(new PathElement[0]));
            return;
        }

        // Clicking outside any element switches to manual text entry.
        if (e.getSource() == rootComponent || e.getSource() == pathBarRoot) {
            switchTextEntry();
        }
    }

    /**
     * <p/>
     * {@inheritDoc}
     */
    public void mouseEntered(MouseEvent e) {
        /**
         * Ignore enter events on root
         */
        if (e.getSource() == rootComponent)
            return;

        //ignore if disabled!
        if (!rootComponent.isEnabled())
            return;

        // This listener is only registered on the root panel and on PathElementUIs, so after the
        // root check the cast holds.
        PathElementUI ui = (PathElementUI) e.getSource();
        if (highlighedPathElement != null) {
            if (ui == highlighedPathElement)
                return;
        }

        if (highlighedPathElement != null)
            highlighedPathElement.unhighlight();

        highlighedPathElement = ui;
        ui.highlight();
    }

    /**
     * <p/>
     * {@inheritDoc}
     */
    public void mouseExited(MouseEvent e) {
        //ignore if disabled!
        if (!rootComponent.isEnabled())
            return;

        // Leaving the bar removes the highlight but keeps the reference.
        if (e.getSource() == rootComponent) {
            if (highlighedPathElement != null)
                highlighedPathElement.unhighlight();
        } else {

            PathElementUI ui = (PathElementUI) e.getSource();
            if (highlighedPathElement == ui)
                highlighedPathElement.unhighlight();

            highlighedPathElement = null;
        }
    }

    /**
     * Notify the listeners that a user has selected a path.
     *
     * @param elementSelected element to select
     */
    private void notifySelect(PathElement elementSelected) {
        for (PathBarListener listener : listeners) {
            listener.selectedPathElement(this, elementSelected);
        }
    }

    /**
     * Initial set up of the user interface...
     */
    private void initUI() {

        //history list
        historyJList.setFixedCellHeight(QuaneVikLookAndFeel.scale(20));
        historyJList.addListSelectionListener(this);
        recentPathPanel.setLayout(new GridLayout(1, 1));
        recentPathPanel.add(historyJList);

        // Scroll the recent list as it can get long
        JScrollPane pane = new JScrollPane(recentPathPanel);
        pane.setBorder(SHBorderFactory.createEmptyBorder());
        pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        pathPopup.setLayout(new GridLayout(1, 1));
        pathPopup.add(pane);

        this.textEntryRoot.add(pathField);
        pathField.setBorder(SHBorderFactory.createEmptyBorder(2, 2, 2, 2));
        pathField.addKeyListener(this);
        pathField.addFocusListener(this);

        pathBarRoot.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

        pathField.addIcon(SystemIconUtil.getInstance().getDefaultFolderIcon(), false, false, "pathbar");

        shortcuts.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 6));
        shortcuts.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent evt) {
                // The menu is rebuilt on every click, so it reflects the current shortcutFolders.
                JMenuItem[] items = new JMenuItem[shortcutFolders == null ? 0 : shortcutFolders.length];
                for (int i = 0; i < items.length; i++) {
                    FTPVolume shortcut = shortcutFolders[i];
                    JMenuItem item = new JMenuItem();
                    item.setText(shortcut.name);
                    if (isLocalFilesystem)
                        item.setIcon(SystemIconUtil.getInstance().getSystemIconFor(new File(shortcut.path)));
                    else
                        item.setIcon(SystemIconUtil.getInstance().getDefaultFolderIcon());

                    items[i] = item;
                }

                ActionListener listener = actionEvent -> {
                    // items[j] was built from shortcutFolders[j], so the index maps a clicked item
                    // back to its folder.
                    for (int j = 0; j < items.length; j++) {
                        if (items[j] == actionEvent.getSource()) {
                            setCurrentFolder(new File(shortcutFolders[j].path));
                            return;
                        }
                    }

                    //this must be showHidden item ....
                    if (actionEvent.getSource() == hiddenFilesToggleItem) {
                        //toggle the action....
                        showHiddenFiles = !showHiddenFiles;
                        for (PathBarListener listener1 : listeners) {
                            listener1.setShowHiddenFiles(PathBar.this, showHiddenFiles);
                        }
                        return;
                    }
                };

                JSmartPopupMenu menu = new JSmartPopupMenu();
                for (JMenuItem item : items) {
                    item.addActionListener(listener);
                    menu.add(item);
                }

                // various other actions...
                if (hiddenFilesToggleItem != null) {
                    if (items.length > 0) {
                        menu.addSeparator();
                    }

                    menu.add(hiddenFilesToggleItem);

                    /**
                     * Replace any listener added by a previous popup
                     */
                    ActionListener[] actionListeners = hiddenFilesToggleItem.getActionListeners();
                    // The toggle item outlives each popup, while every popup makes a new lambda.
                    // Without removal, one click would run every old listener, and an even count
                    // would flip showHiddenFiles back.
                    for (ActionListener listenerRemove : actionListeners) {
                        hiddenFilesToggleItem.removeActionListener(listenerRemove);
                    }

                    hiddenFilesToggleItem.addActionListener(listener);
                }

                // The menu opens just below the label.
                menu.show(shortcuts, 0, shortcuts.getHeight() + 1);
            }
        });

        // The bar starts in path-bar mode, not text entry.
        switchPathBar();
    }

    private void switchTextEntry() {
        SwingUtilities.invokeLater(() -> {
            pathField.setText(getCurrentFolder().getRemotePath());
            rootComponent.removeAll();
            rootComponent.add(textEntryRoot, BorderLayout.CENTER);
            rootComponent.add(shortcuts, BorderLayout.EAST);
            rootComponent.revalidate();
            rootComponent.repaint();
            pathField.requestFocusInWindow();

            //load up the history list
            synchronized (historyListLock) {
                if (showHistory && historyList.size() > 0) {
                    DefaultListModel<String> model = new DefaultListModel<String>();
                    // The first history entry is skipped. setPathElements always puts the current
                    // folder first, and it is already in the text field.
                    boolean first = true;
                    for (String s : historyList) {
                        if (first) {
                            first = false;
                            continue;
                        }
                        model.addElement(s);
                    }

                    //clear list if its getting a bit full...
                    while (historyList.size() > 500) {
                        historyList.removeLast();
                    }

                    // setModel clears any earlier selection, which fires valueChanged. With a null
                    // selection, setPathByText(null) would close text entry at once. The flag
                    // makes valueChanged ignore it.
                    loadingModel = true;
                    try {
                        historyJList.setModel(model);
                    } finally {
                        loadingModel = false;
                    }

                    // Show the dialog under us...
                    Rectangle bounds = pathBarRoot.getBounds();
                    // pathBarRoot was just removed but keeps its last bounds. Its height places
                    // the popup below the field and its width sizes it; the height is 150 scaled.
                    Point location = textEntryRoot.getLocationOnScreen();
                    location.y += bounds.height; //move it down...

                    Dimension size = new Dimension(bounds.width, QuaneVikLookAndFeel.scale(150));
                    pathPopup.setPreferredSize(size);
                    pathPopup.setSize(size);
                    pathPopup.setLocation(location);
                    pathPopup.setVisible(true);
                }
            }
        });
    }

    /**
     * Switch path bar - this will also remove the path popup.
     */
    private void switchPathBar() {
        SwingUtilities.invokeLater(() -> {
            // Leaving text entry always hides the history popup.
            pathPopup.setVisible(false);
            rootComponent.removeAll();
            rootComponent.add(pathBarRoot, BorderLayout.CENTER);
            rootComponent.add(shortcuts, BorderLayout.EAST);
            rootComponent.revalidate();
            rootComponent.repaint();
        });
    }

    /**
     * Set the path elements that comprise this pathbar.
     * Elements can be any series of objects that implement the {@linkplain PathElement} interface.
     * Subsequently the pathbar existing shown elements will be removed, and we will attempt to
     * create a set of {@linkplain PathElementUI} based on the specified elements.
     *
     * @param elements to set
     */
    public void setPathElements(PathElement[] elements) {
        // elements must not be null. The array is kept by reference and read later by clicks and
        // getCurrentFolder.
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
        if (currentFolder != null) {
            String newPath = getCurrentFolder().getRemotePath();
            if (newPath != null) {
                // get rid of previous existing entry for that string
                synchronized (historyListLock) {
                    // Old copies of the path are removed before adding, so history stays
                    // newest-first with no duplicates. Visiting a, b, a gives [a, b].
                    historyList.removeIf(next -> next.equals(newPath));

                    // Add this one to the start
                    historyList.addFirst(newPath);
                }
            }
        }

        pathBarRoot.revalidate();
        pathBarRoot.repaint();

        // last is null when elements is empty.
        notifySelect(last);
    }

    public void componentResized(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void setEnabled(boolean enabled) {
        rootComponent.setEnabled(enabled);
        pathBarRoot.setEnabled(enabled);
        for (Component c : pathBarRoot.getComponents()) {
            c.setEnabled(enabled);
        }
    }

    /**
     * Get the current remote file being shown on the pathbar
     *
     * @return file being shown, wrapping a null file if we are in the default list root...
     */
    public RemoteFile getCurrentFolder() {
        // The file is null when nothing is set or when the last element is not a file, such as the
        // drives list.
        boolean isWindows = remoteOS instanceof OSWin;

        if (elements == null || elements.length == 0)
            return new RemoteFile((File) null, isWindows);

        PathElement lastElement = elements[elements.length - 1];
        if (lastElement instanceof FilePathElement) {
            File file = ((FilePathElement) lastElement).getFile();
            return new RemoteFile(file, isWindows);
        } else
            return new RemoteFile((File) null, isWindows);
    }

    /**
     * Get all the path elements all the way back to the root.
     * Note that this may return an array containing only the roots if we are on the root...
     *
     * @param file get path elements for
     * @return path elements
     */
    private PathElement[] getPathElementsToRoot(File file) {

        /**
         * On windows paths are c:\\ etc. but I want them to be c:/ for this to work!
         */
        if (!OS.isWindows() && remoteOS instanceof OSWin) {
            // Off Windows, File does not split on '\', so getParentFile would not walk a Windows
            // path. "C:\Users\x" becomes "C:/Users/x", with parents "C:/Users" and "C:".
            file = new File(file.getPath().replace("\\", "/"));
        }

        ArrayList<PathElement> elements = new ArrayList<PathElement>();

        getPathElementsToRoot(file, elements);

        return elements.toArray(new PathElement[0]);
    }

    private FTPVolume getOSXRootVolume() {
        for (FTPVolume volume : fsRoots) {
            if (volume.isMacOSRoot())
                return volume;
        }
        // null when no volume is flagged as the macOS root.
        return null;
    }

    /**
     * Recursively get path elements..
     *
     * @param file     current file
     * @param elements current list of elements
     * @return true if we are the root else false
     */
    private boolean getPathElementsToRoot(File file, ArrayList<PathElement> elements) {
        // The recursion reaches null just above the topmost file and adds the drives element
        // first. The result is therefore [drives, root, …, file]. Only the topmost file sees
        // amRoot true; every real file returns false.
        if (file == null) {
            //Add the drives object to display if we are at the top...
            elements.add(new DrivesPathElement(fsRoots));
            return true;
        }

        File parentFile = file.getParentFile();
        boolean amRoot = getPathElementsToRoot(parentFile, elements);
        String alias = null;
        boolean isDrive = false;

        if (amRoot && remoteOS instanceof OSMac) {
            // Display the root drive name rather than just '/'
            FTPVolume volume = getOSXRootVolume();
            if (volume != null)
                alias = volume.name;
            else
                alias = "/"; // This will happen if we can't find anything...

            isDrive = true;
        } else if (remoteOS instanceof OSLin && amRoot) {
            // On Linux, the alias is set only for "/"; any other topmost path keeps a null alias.
            if (file.getPath().equals("/"))
                alias = "/";

            isDrive = false;
        } else if (remoteOS instanceof OSWin && amRoot) {

            // Ensure we always add slashes first for windows as File.getParent() does not always include the final '\' syntax
            if (!file.getPath().endsWith("\\"))
                file = new File(file.getPath() + "\\");

            // The two-backslash path keeps its own alias and is not trimmed.
            if (!file.getPath().equals("\\\\")) {
                alias = file.getPath();
                alias = FileUtil.trimTrailingSlash(alias, true);
            } else
                alias = "\\\\";

            isDrive = true;
        }

        long T = System.currentTimeMillis();

        PathElement fpe = new FilePathElement(file, alias, isLocalFilesystem, isDrive);
        elements.add(fpe);

        // Log slow path element creation
        T = System.currentTimeMillis() - T;
        // Creating an element can take long; anything over one second is logged.
        if (T > 1000)
            System.out.println("*****WARNING Create new file path element took a long time " + T + " - " + file + " / " + alias);

        return false;
    }

    /**
     * Get the volume shown for this path bar
     *
     * @return volumes displayed in this path bar
     */
    public FTPVolume[] getVolumes() {
        return this.fsRoots;
    }

    /**
     * Set the background colour for this path bar. This will impact all components inside the pathbar.
     *
     * @param backgroundColor to set
     */
    public void setBackground(Color backgroundColor) {
        rootComponent.setBackground(backgroundColor);
        pathBarRoot.setBackground(backgroundColor);
        for (Component c : pathBarRoot.getComponents()) {
            c.setBackground(backgroundColor);
        }
    }

    /**
     * Determine whether the volume list is currently selected.
     * This is based on the current number of elements being displayed on the screen
     *
     * @return true if the volume list is showing else false
     */
    public boolean isVolumeListSelected() {
        // True for null, empty, or a single element. A single element is just the drives list.
        if (elements != null && elements.length > 1)
            return false;
        else
            return true;
    }

    /**
     * Set the OS type - generally this happens on the first hit to the remote file system...
     *
     * @param remoteOS type
     */
    public void setOS(OS remoteOS) {
        // remoteOS must not be null. Nothing happens unless the type changes. If it does, the last
        // folder is rebuilt, because separators and root aliases depend on the OS.
        if (!remoteOS.getType().equals(this.remoteOS.getType())) {
            this.remoteOS = remoteOS;

            if (lastSelectedFolder != null)
                setCurrentFolder(lastSelectedFolder); //refresh it...
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // Enter navigates to the typed text. Escape returns to the path bar without navigating.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            String text = pathField.getText();
            setPathByText(text);
        } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            switchPathBar();
        }
    }

    /**
     * Set the path of the pathbar using the text string specified.
     * Function will hand responsability to listeners if the text is wrapped in '%' or starts with '$'.
     * Set text to null to cancel.
     *
     * @param text to set
     */
    private void setPathByText(String text) {

        // null comes from a cleared history selection and only leaves text entry.
        if (text == null) {
            switchPathBar();
            return;
        }

        String proc = text.trim();

        // The labelled break exits only this if block. The first listener returning non-null wins;
        // "%HOME%" is offered as "HOME". If none resolves it, the original untrimmed text is used.
        listenerScan:
        if (proc.startsWith("%") && proc.endsWith("%")) {
            proc = proc.substring(1, proc.length() - 1);

            for (PathBarListener listener : listeners) {
                String result = listener.resolveEnvironmental(proc, this);
                if (result != null) {
                    text = result;
                    break listenerScan;
                }
            }
        }

        // If text startsWith $, then it's more like a path element, tell all listeners to see if it is
        listenerScan:
        if (proc.startsWith("$")) {
            // "$docs" is offered to listeners as "docs". A "%$x%" entry is tried in both blocks.
            proc = proc.substring(1);

            for (PathBarListener listener : listeners) {
                String result = listener.resolveEnvironmental(proc, this);
                if (result != null) {
                    text = result;
                    break listenerScan;
                }
            }
        }

        File newPath = new File(text);

        // Only local paths are made absolute. Remote text is passed on as typed.
        if (isLocalFilesystem)
            newPath = newPath.getAbsoluteFile();

        setCurrentFolder(newPath);
        switchPathBar();
    }

    public void valueChanged(ListSelectionEvent e) {
        // This ignores the selection clear caused by setModel while history loads.
        if (loadingModel)
            return;

        // While a selection is still being dragged, nothing is navigated.
        if (e.getValueIsAdjusting())
            return;

        String newPath = historyJList.getSelectedValue();
        setPathByText(newPath);
    }

    /**
     * Get the operating system that this is viewing right now.
     *
     * @return OS that is set
     */
    public OS getOS() {
        return this.remoteOS;
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Select path bar when lose focus
        switchPathBar();
    }
}
