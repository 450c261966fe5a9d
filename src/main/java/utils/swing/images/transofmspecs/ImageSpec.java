package utils.swing.images.transofmspecs;

import utils.swing.customlaf.SHStyle;

/**
 * A picture file (a path on the classpath) at a size. Without a size an SVG renders at 16. A spec
 * may name a second file that is used instead under the dark theme.
 */
public class ImageSpec implements TransformedImage {

	private final String path;
	private final String darkPath;
	private final int size;

	public ImageSpec(String path) {
		this(path, 0);
	}

	public ImageSpec(String path, int size) {
		this(path, null, size);
	}

	public ImageSpec(String path, String darkPath) {
		this(path, darkPath, 0);
	}

	public ImageSpec(String path, String darkPath, int size) {
		this.path = path;
		this.darkPath = darkPath;
		this.size = size;
	}

	/**
	 * The same file as the given spec, at another size.
	 */
	public ImageSpec(ImageSpec spec, int size) {
		this(spec.path, spec.darkPath, size);
	}

	public String getPath() {
		return path;
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public String getImageString(boolean withSize) {
		String file = darkPath != null && SHStyle.ColorType.getCurrent() == SHStyle.ColorType.DARK ? darkPath : path;
		return withSize && size > 0 ? file + "," + size : file;
	}

	/**
	 * Reads back what getImageString gave: "path" or "path,size".
	 */
	public static ImageSpec fromMessageString(String s) {
		int comma = s.lastIndexOf(',');
		if (comma > 0) {
			try {
				return new ImageSpec(s.substring(0, comma), Integer.parseInt(s.substring(comma + 1).trim()));
			}
			catch (NumberFormatException e) {
			}
		}
		return new ImageSpec(s);
	}

	@Override
	public String toString() {
		return getImageString(true);
	}
}
