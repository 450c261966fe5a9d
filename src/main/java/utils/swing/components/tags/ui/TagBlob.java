package utils.swing.components.tags.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;

import utils.swing.components.tags.Tag;
import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * A component showing one tag, drawn by the shared TagPainter.
 */
public class TagBlob extends JComponent {

	private static final TagPainter PAINTER = new TagPainter();

	private final Tag tag;
	private boolean selected = false;

	public TagBlob(Tag tag) {
		this(tag, null);
	}

	public TagBlob(Tag tag, Font font) {
		this.tag = tag;
		if (font != null) setFont(font);
		setFocusable(true);
		final WeakReference<TagBlob> ref = new WeakReference<>(this);
		tag.addNameChangeListener(() -> {
			TagBlob blob = ref.get();
			if (blob != null) {
				blob.revalidate();
				blob.repaint();
			}
		});
	}

	public static TagPainter getTagPainter() {
		return PAINTER;
	}

	public Tag getTag() {
		return tag;
	}

	public String getTagName() {
		return tag.getTagName();
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		revalidate();
		repaint();
	}

	/**
	 * Whether the point, in this component, is on the close icon of the selected tag.
	 */
	public boolean isClosePressed(Point p) {
		Rectangle close = PAINTER.getCloseBounds(getWidth(), getHeight());
		return selected && close != null && close.contains(p);
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) return super.getPreferredSize();
		FontMetrics fm = getFontMetrics(getFont());
		return new Dimension(PAINTER.getWidth(tag, fm, selected), fm.getHeight() + QuaneVikLookAndFeel.scale(4));
	}

	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setFont(getFont());
		PAINTER.paint(g2, tag, getWidth(), getHeight(), selected);
		g2.dispose();
	}
}
