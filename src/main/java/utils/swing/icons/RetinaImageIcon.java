package utils.swing.icons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;

import utils.ostools.osx.OSMac;

/**
 * An icon of an image drawn at double resolution on a retina display (see SwingUtil.getButtonImage):
 * there it is shown at half its pixel size, so it stays sharp.
 */
public class RetinaImageIcon extends ImageIcon {

	private final int factor;

	public RetinaImageIcon(Image image) {
		super(image);
		factor = OSMac.isOSXRetina() ? 2 : 1;
	}

	@Override
	public int getIconWidth() {
		return super.getIconWidth() / factor;
	}

	@Override
	public int getIconHeight() {
		return super.getIconHeight() / factor;
	}

	@Override
	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		g.drawImage(getImage(), x, y, getIconWidth(), getIconHeight(), getImageObserver() == null ? c : getImageObserver());
	}
}
