package utils.swing.customlaf;

/**
 * Image specs (see ImageLoader) of the pictures the look and feel itself shows.
 */
public interface SHLAFIcons {
	String MENU_BUTTON = "images/svg/arrows/down.svg,12";
}
