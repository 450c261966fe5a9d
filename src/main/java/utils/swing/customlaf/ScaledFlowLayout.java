package utils.swing.customlaf;

import java.awt.FlowLayout;

/**
 * A FlowLayout whose default gaps (5 pixels) are scaled. Gaps given explicitly are used as they are.
 */
public class ScaledFlowLayout extends FlowLayout {

	public ScaledFlowLayout() {
		this(CENTER);
	}

	public ScaledFlowLayout(int align) {
		this(align, QuaneVikLookAndFeel.scale(5), QuaneVikLookAndFeel.scale(5));
	}

	public ScaledFlowLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}
}
