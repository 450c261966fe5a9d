/*
 * A holder for a volume's display name, path and two flags, ordered by comparing toString text,
 * which begins with the name; isShortcut is left out of both toString and the ordering.
 */
package utils.swing.components.path.elements;

public class FTPVolume implements Comparable {
	public String name;
	public String path;
	public boolean isOSXRoot;
	public boolean isShortcut;
	
	public FTPVolume(String path) {
		// The one-argument form uses the path as the name as well.
		this(path, path, false);
	}
	
	public FTPVolume(String name, String path, boolean isOSXRoot) {
		this(name, path, isOSXRoot, false);
	}
	
	public FTPVolume(String name, String path, boolean isOSXRoot, boolean isShortcut) {
		this.name = name;
		this.path = path;
		this.isOSXRoot = isOSXRoot;
		this.isShortcut = isShortcut;
	}
	public String toString() {
		return name + " [" + path + "][" + isOSXRoot + "]";
	}
	
	public int compareTo(Object o) {
		return toString().compareTo(o.toString());
	}
}
