package utils.swing.images.transofmspecs;

/**
 * Two pictures side by side, vertically centred, with a gap (in unscaled pixels) between them.
 */
public class LRSpec implements TransformedImage {

	private final TransformedImage left;
	private final TransformedImage right;
	private final int gap;

	public LRSpec(TransformedImage left, TransformedImage right, int gap) {
		this.left = left;
		this.right = right;
		this.gap = gap;
	}

	@Override
	public int getSize() {
		return Math.max(left.getSize(), right.getSize());
	}

	@Override
	public String getImageString(boolean withSize) {
		return "LR[" + left.getImageString(true) + " | " + right.getImageString(true) + " | " + gap + "]";
	}

	@Override
	public String toString() {
		return getImageString(true);
	}
}
