/*
 * Breadcrumb path bar: the current folder is shown as a row of clickable elements built by walking
 * parent files up to a drive-list element. Clicking the bar's background swaps in a text field
 * where a path can be typed; Enter navigates and Escape returns to the breadcrumb view. Registered
 * PathBarListeners receive each selected element and hidden-file toggles, and are asked to resolve
 * %NAME% or $NAME entries. The remoteOS index decides how the root element is labelled for
 * Windows, macOS or Unix file systems. A "+" label opens a popup with shortcut folders and an
 * optional hidden-files toggle.
 */
package utils.swing.components.path;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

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

public class PathBar extends MouseAdapter implements ComponentListener, KeyListener {	

	/**
	 * When true, typed relative paths are made absolute against the working directory before
	 * navigating.
	 */
	private final boolean isLocalFilesystem;
	private JPanel rootComponent = new ColorPropagatingPanel(new BorderLayout());
	private JLabel shortcuts = new JLabel("+");
	private JPanel pathBarRoot = new JPanel(new PathBarLayoutManager());
	private JPanel textEntryRoot = new JPanel(new BorderLayout());
	private JIconTextField pathField = new JIconTextField();
	/**
	 * Current chain with the drive list at index 0 and the current folder last; null until
	 * setPathElements is first called.
	 */
	private PathElement[] elements;
	private ArrayList<PathBarListener> listeners = new ArrayList<PathBarListener>();
	/**
	 * Volumes shown by the drive-list element; shortcut volumes are kept apart in shortcutFolders
	 * for the popup.
	 */
	private FTPVolume[] fsRoots = null;
	private FTPVolume[] shortcutFolders = null;
	// OS base type of the browsed filesystem: 0 = Windows, 1 = macOS, 2 = Unix
	private int remoteOS;
	private OS os = OS.detect();
	private boolean showHiddenFiles = false;
	private JCheckBoxMenuItem hiddenFilesToggleItem = null;
	/**
	 * The element currently under the mouse, so that at most one element is highlighted at a time.
	 */
	private PathElementUI highlighedPathElement = null;

	public void setShortcutFoldersImage(Icon image) {
		shortcuts.setText("");
		shortcuts.setIcon(image);
	}
	
    /**
     * On macOS volumes come from OSXVolumeUtil and carry its root-drive flag; elsewhere there is
     * one volume per File.listRoots() entry.
     */
    public static FTPVolume[] getLocalVolumes() {
    	ArrayList<FTPVolume> volumes = new ArrayList<FTPVolume>();
	    if (OS.isMacOS()) {
	    	File[] macRoots = OSXVolumeUtil.getMacRoots();
	    	for (File macRoot: macRoots) {
	    		volumes.add(new FTPVolume(macRoot.getName(), macRoot.getAbsolutePath(), OSXVolumeUtil.isOSXRootDrive(macRoot)));
	    	}
	    } else {
	    	File[] roots = File.listRoots();
	    	for (File root: roots) {
	    		volumes.add(new FTPVolume(root.getAbsolutePath()));
	    	}
	    }
		return volumes.toArray(new FTPVolume[0]);
	}
	
	public JPanel getRootComponent() {
		return rootComponent;
	}
	
	/**
	 * Volumes flagged isShortcut go to the popup, the rest to the drive list.
	 */
	public void setFileSystemRoots(FTPVolume[] roots) {
		ArrayList<FTPVolume> rootList = new ArrayList<FTPVolume>();
		ArrayList<FTPVolume> specialList = new ArrayList<FTPVolume>();
		for (FTPVolume volume: roots) {
			if (volume.isShortcut) {
				specialList.add(volume);
			} else {
				rootList.add(volume);
			}
		}
		this.fsRoots = rootList.toArray(new FTPVolume[0]);
		shortcutFolders = specialList.toArray(new FTPVolume[0]);
		// Visibility is computed only here, so setShowHiddenFiles must be called first for the
		// toggle to count.
		shortcuts.setVisible(hiddenFilesToggleItem != null || shortcutFolders.length > 0);
		shortcuts.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 2));
	}
	
	/**
	 * Until setFileSystemRoots is called, the bar lists this machine's volumes and uses this
	 * machine's OS index.
	 */
	public PathBar(boolean isLocalFilesystem) {
		this.isLocalFilesystem = isLocalFilesystem;
		SwingUtil.setHeight(rootComponent, QuaneVikLookAndFeel.scale(24));
		rootComponent.addMouseListener(this);
		remoteOS = OS.detect().getType().getIndex();
		initUI();		
		this.fsRoots = getLocalVolumes();
	}
	
	/**
	 * A fresh toggle item is created; its action listener is attached each time the popup opens.
	 */
	public void setShowHiddenFiles(boolean showToggleOption, String menuText, Icon on, Icon off) {
		if (showToggleOption) {
			hiddenFilesToggleItem = new JCheckBoxMenuItem();
			hiddenFilesToggleItem.setText(menuText);
		} else {
			hiddenFilesToggleItem = null;
		}
	}
	
	public void setCurrentFolder(File folder) {
		// setPathElements also notifies listeners of the new last element.
		PathElement[] elements = getPathElementsToRoot(folder);
		setPathElements(elements);
	}
	
	public void addPathBarListener(PathBarListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void mouseReleased(MouseEvent e) {
		if (!rootComponent.isEnabled()) {
			return;
		}
		// Clicking an element cuts the chain after it: with [Drives, C:, Users, docs], clicking
		// "Users" leaves [Drives, C:, Users], and listeners receive Users.
		if (e.getSource() instanceof PathElementUI) {
			PathElementUI ui = (PathElementUI) e.getSource();
			ArrayList<PathElement> newList = new ArrayList<PathElement>();
			for (PathElement element: elements) {
				newList.add(element);
				if (ui.getPathElement() == element) {
					break;
				}
			}
			setPathElements(newList.toArray(new PathElement[0]));
			return;
		}
		// A click on empty bar space switches to typed path entry.
		if (e.getSource() == rootComponent || e.getSource() == pathBarRoot) {
			switchTextEntry();
			return;
		}
	}

	public void mouseEntered(MouseEvent e) {
		// The root panel also reports to this listener; its enter events are ignored, and every
		// other source is cast as a PathElementUI.
		if (e.getSource() == rootComponent) {
			return;
		}
		if (!rootComponent.isEnabled()) {
			return;
		}
		PathElementUI ui = (PathElementUI) e.getSource();
		if (highlighedPathElement != null && ui == highlighedPathElement) {
			return;
		}
		if (highlighedPathElement != null) {
			highlighedPathElement.unhighlight();
		}
		highlighedPathElement = ui;
		ui.highlight();
	}

	public void mouseExited(MouseEvent e) {
		if (!rootComponent.isEnabled()) {
			return;
		}
		if (e.getSource() == rootComponent) {
			if (highlighedPathElement != null) {
				highlighedPathElement.unhighlight();
			}
		} else {
			PathElementUI ui = (PathElementUI) e.getSource();
			if (highlighedPathElement == ui) {
				highlighedPathElement.unhighlight();
			}
			highlighedPathElement = null;
		}
	}
	
	private void notifySelect(PathElement elementSelected) {
		for (PathBarListener listener: listeners) {
			listener.selectedPathElement(this, elementSelected);
		}
	}
	
	private void initUI() {
		textEntryRoot.add(pathField);
		pathField.setBorder(SHBorderFactory.createEmptyBorder(2, 2, 2, 2));
		pathField.addKeyListener(this);
		pathBarRoot.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		pathField.addIcon(SystemIconUtil.getDefaultFolderIcon(), false, false, "pathbar");
		
		shortcuts.addMouseListener(new MouseAdapter() {
			
			public void mouseReleased(MouseEvent e) {
				// The items are rebuilt on every opening from the current shortcutFolders, so
				// items[i] always matches shortcutFolders[i] in the action listener.
				final JMenuItem[] items = new JMenuItem[shortcutFolders == null ? 0 : shortcutFolders.length];
				for (int i = 0; i < items.length; i++) {
					FTPVolume shortcut = shortcutFolders[i];
					JMenuItem item = new JMenuItem();
					item.setText(shortcut.name);
					item.setIcon(SystemIconUtil.getSystemIconFor(new File(shortcut.path)));
					items[i] = item;
				}
				ActionListener listener = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						for (int i = 0; i < items.length; i++) {
							if (items[i] == e.getSource()) {
								setCurrentFolder(new File(shortcutFolders[i].path));
								return;
							}
						}
						if (e.getSource() == hiddenFilesToggleItem) {
							showHiddenFiles = !showHiddenFiles;
							for (PathBarListener listener: listeners) {
								listener.setShowHiddenFiles(PathBar.this, showHiddenFiles);
							}
						}
					}
				};
				JSmartPopupMenu menu = new JSmartPopupMenu();
				for (JMenuItem item: items) {
					item.addActionListener(listener);
					menu.add(item);
				}
				if (hiddenFilesToggleItem != null) {
					if (items.length > 0) {
						menu.addSeparator();
					}
					menu.add(hiddenFilesToggleItem);
					// The toggle item is reused across openings, so older listeners are removed
					// first; with two left attached, one click would flip showHiddenFiles twice
					// and leave it unchanged.
					ActionListener[] actionListeners = hiddenFilesToggleItem.getActionListeners();
					for (ActionListener listenerRemove: actionListeners) {
						hiddenFilesToggleItem.removeActionListener(listenerRemove);
					}
					hiddenFilesToggleItem.addActionListener(listener);
				}
				menu.show(shortcuts, 0, shortcuts.getHeight() + 1);
			}
		});
		// Shows the breadcrumb view first; like the text-entry switch, it runs later on the event
		// dispatch thread.
		switchPathBar();
	}
	
	private void switchTextEntry() {
		SwingUtilities.invokeLater(new Runnable() {
			
			public void run() {
				// The field starts with the current folder's path so it can be edited rather than
				// retyped.
				pathField.setText(getCurrentFolder().getRemotePath());
				rootComponent.removeAll();
				rootComponent.add(textEntryRoot, BorderLayout.CENTER);
				rootComponent.add(shortcuts, BorderLayout.EAST);
				rootComponent.revalidate();
				rootComponent.repaint();		
				// Focus moves to the field so keyReleased receives Enter and Escape.
				pathField.requestFocusInWindow();
			}
		});
	}
	
	private void switchPathBar() {
		SwingUtilities.invokeLater(new Runnable() {
			
			public void run() {
				rootComponent.removeAll();
				rootComponent.add(pathBarRoot, BorderLayout.CENTER);
				rootComponent.add(shortcuts, BorderLayout.EAST);
				rootComponent.revalidate();
				rootComponent.repaint();
			}
		});
	}

	public void setPathElements(PathElement[] elements) {
		this.elements = elements;
		pathBarRoot.removeAll();
		PathElement last = null;
		// Each element gets a new UI component with this bar as its mouse listener; last stays
		// null for an empty array, and listeners then get null.
		for (PathElement element: elements) {
			PathElementUI uiElement = new PathElementUI(element);
			uiElement.setBackground(pathBarRoot.getBackground());
			uiElement.addMouseListener(this);
			pathBarRoot.add(uiElement);
			last = uiElement.getPathElement();
		}
		pathBarRoot.revalidate();
		pathBarRoot.repaint();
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
		for (Component c: pathBarRoot.getComponents()) {
			c.setEnabled(enabled);
		}
	}

	public RemoteFile getCurrentFolder() {
		// No elements, or a non-file last element such as the drive list, yields a RemoteFile with
		// a null file; the flag is true only when remoteOS is 0 (Windows).
		if (elements == null || elements.length == 0) {
			return new RemoteFile((File) null, remoteOS == 0);
		} else {
			PathElement lastElement = elements[elements.length - 1];
			if (lastElement instanceof FilePathElement) {
				File file = ((FilePathElement) lastElement).getFile();
				return new RemoteFile(file, remoteOS == 0);
			} else {
				return new RemoteFile((File) null, remoteOS == 0);
			}
		}
	}

	private PathElement[] getPathElementsToRoot(File file) {
		// When a Windows file system is browsed from another OS, backslashes become slashes so
		// java.io.File can find parent folders, because it treats '\' as an ordinary character
		// there.
		if (!OS.isWindows() && this.remoteOS == 0) {
			file = new File(file.getPath().replace("\\", "/"));
		}
		ArrayList<PathElement> elements = new ArrayList<PathElement>();
		getPathElementsToRoot(file, elements);
		return elements.toArray(new PathElement[0]);
	}
	
	private FTPVolume getOSXRootVolume() {
		for (FTPVolume volume: fsRoots) {
			if (volume.isOSXRoot) {
				return volume;
			}
		}
		return null;
	}
	
	// Adds the elements from the drive list down to the given file; returns true only for the null parent above the root
	private boolean getPathElementsToRoot(File file, ArrayList<PathElement> elements) {
		// The recursion climbs to the null parent first, so elements are added root-first and the
		// DrivesPathElement is always index 0.
		if (file == null) {
			elements.add(new DrivesPathElement(fsRoots));
			return true;
		}
		File parentFile = file.getParentFile();
		boolean amRoot = getPathElementsToRoot(parentFile, elements);
		String alias = null;
		// Only the element directly below the drive list gets an alias: the macOS root volume name
		// or "/"; on Unix "/" only for the path "/".
		if (amRoot && remoteOS == 1) {
			FTPVolume volume = getOSXRootVolume();
			if (volume != null) {
				alias = volume.name;
			} else {
				alias = "/";
			}
		} else if (remoteOS == 2 && amRoot) {
			if (file.getPath().equals("/")) {
				alias = "/";
			}
		} else if (remoteOS == 0 && amRoot) {
			// A Windows root such as "C:" becomes "C:\", and its alias is that path passed through
			// FileUtil.trimTrailingSlash; the UNC root "\\" keeps "\\" as its alias.
			if (!file.getPath().endsWith("\\")) {
				file = new File(file.getPath() + "\\");
			}
			if (!file.getPath().equals("\\\\")) {
				alias = FileUtil.trimTrailingSlash(file.getPath());
			} else {
				alias = "\\\\";
			}
		}
		elements.add(new FilePathElement(file, alias));
		return false;
	}

	public FTPVolume[] getVolumes()	 {
		return fsRoots;
	}

	public void setBackground(Color color) {
		rootComponent.setBackground(color);
		pathBarRoot.setBackground(color);
		for (Component c: pathBarRoot.getComponents()) {
			c.setBackground(color);
		}
	}

	public boolean isVolumeListSelected() {
		// True while only the drive list, or nothing, is shown.
		if (elements != null && elements.length > 1) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Changes only the index used for path handling; the OS object returned by getOS stays as it
	 * was.
	 */
	public void setOS(int remoteOsBase) {
		this.remoteOS = remoteOsBase;
	}

	/** The operating system whose file system the bar shows (this machine's until set). */
	public void setOS(OS os) {
		this.os = os;
		setOS(os.getType().getIndex());
	}

	public OS getOS() {
		return os;
	}

	public void keyTyped(KeyEvent e) {
		
	}

	public void keyPressed(KeyEvent e) {
		
	}
	
	public void keyReleased(KeyEvent e) {
        // Enter takes the typed text; "%HOME%" or "$HOME" asks the listeners to resolve "HOME",
        // and the first non-null answer replaces the text. If no listener resolves it, the raw
        // text is used as a path.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        	String text = pathField.getText();
        	String proc = text.trim();
        	outer:
        	if (proc.startsWith("%") && proc.endsWith("%")) {
        		proc = proc.substring(1, proc.length() - 1);
				for (PathBarListener listener: listeners) {
					String result = listener.resolveEnvironmental(proc, PathBar.this);
					if (result != null) {
						text = result;
						// The labelled break leaves the whole if block, so later listeners are not
						// asked.
						break outer;
					}
				}
        	}
        	outer:
        	if (proc.startsWith("$")) {
        		proc = proc.substring(1);
				for (PathBarListener listener: listeners) {
					String result = listener.resolveEnvironmental(proc, PathBar.this);
					if (result != null) {
						text = result;
						break outer;
					}
				}
        	}
        	File newPath = new File(text);
        	if (isLocalFilesystem) {
            	newPath = newPath.getAbsoluteFile();        		
        	}
        	// Navigation rebuilds the chain and notifies listeners before the breadcrumb view
        	// returns.
        	setCurrentFolder(newPath);
        	switchPathBar();
        } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        	switchPathBar();
        }
	}
}
