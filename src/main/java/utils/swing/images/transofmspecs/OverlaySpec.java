package utils.swing.images.transofmspecs;

/**
 * A picture with a smaller one drawn over its bottom right corner. An overlay without a size
 * gets half the size of the base; the whole may be given a size of its own (the canvas).
 */
public class OverlaySpec implements TransformedImage {

	private final TransformedImage base;
	private final TransformedImage overlay;
	private final int size;

	public OverlaySpec(TransformedImage base, TransformedImage overlay) {
		this(base, overlay, 0);
	}

	public OverlaySpec(TransformedImage base, TransformedImage overlay, int size) {
		this.base = base.getSize() > 0 || !(base instanceof ImageSpec) ? base : new ImageSpec((ImageSpec) base, 16);
		int baseSize = this.base.getSize() > 0 ? this.base.getSize() : 16;
		this.overlay = overlay.getSize() > 0 || !(overlay instanceof ImageSpec) ? overlay
				: new ImageSpec((ImageSpec) overlay, Math.max(size, baseSize) / 2);
		this.size = size;
	}

	@Override
	public int getSize() {
		return size > 0 ? size : base.getSize();
	}

	@Override
	public String getImageString(boolean withSize) {
		return "O[" + base.getImageString(true) + " | " + overlay.getImageString(true) + (size > 0 ? " | " + size : "") + "]";
	}

	@Override
	public String toString() {
		return getImageString(true);
	}
}
