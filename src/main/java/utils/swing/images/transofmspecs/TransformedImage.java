package utils.swing.images.transofmspecs;

import javax.swing.ImageIcon;

import utils.swing.images.ImageLoader;

/**
 * A picture described by a spec that {@link ImageLoader} renders: a file at a size, or pictures
 * combined (see OverlaySpec and LRSpec).
 */
public interface TransformedImage {

	/**
	 * The spec in ImageLoader's string form, e.g. "images/svg/general/add.svg,16". Without the
	 * size only the path is given.
	 */
	String getImageString(boolean withSize);

	/**
	 * The size in (unscaled) pixels, 0 where none was given.
	 */
	int getSize();

	default ImageIcon get() {
		return ImageLoader.getImageIcon(this);
	}

	default ImageIcon getDisabled() {
		return ImageLoader.getImageIconDisabled(this);
	}
}
