package utils.swing.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import utils.swing.SwingUtil;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.layout.GbPanel;

/**
 * A progress bar that appears as a circle rather than a straight horizontal|vertical line
 *
 */
public class RadialProgressBar extends JPanel {
	/**
	 * Always kept in 0..1 by setPercentageComplete.
	 */
	double percentage = 0.0;
	private int gap = 0;
	private Color color = Color.GRAY;
	private boolean drawRing = true;

	@Override
	public void setForeground(Color fg) {
		super.setForeground(fg);
		this.color = fg;
	}

	/**
	 * Set any space you want left between the filled in segment and the outline of the ring
	 * @param buffer the spacing to apply
	 */
	public void setGapBetweenFillAndRing(int buffer) {
		this.gap  = buffer;
	}

	/**
	 * Enter a value now signifying the percentage complete, which is used to draw the filled segment
	 * @param percent value between 0 and 1 for how far done it is
	 */
	public void setPercentageComplete(double percent) {

		// Clamps to 0..1, so 1.3 becomes 1 and -0.2 becomes 0.
		this.percentage = Math.min(1, Math.max(0, percent));
		repaint();
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		Insets insets = getInsets();
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        Paint oldPaint = g2d.getPaint();
        try {
        	// A negative sweep draws clockwise. With a start of 90 (12 o'clock), 0.25 gives -90
        	// and fills to 3 o'clock. The cast truncates, so 0.999 gives -359.
        	int degreesToPaint = -(int) (percentage * 360);


        	int x, y, width, height;

    		int width1 = getWidth();
    		int height1 = getHeight();

    		g2d.setColor(color);
    		int buffer = 2;  // spacing between the component edge and the ring

    		// First circle - in solid colour
    		x = insets.left + gap + buffer;
    		y = insets.top + gap + buffer;
    		width = width1 - buffer * 2 - insets.left - insets.right - gap * 2;
    		// Width and height are drawn separately, so a non-square component gives an ellipse.
    		height = height1 - buffer * 2 - insets.top - insets.bottom - gap * 2;
    		g2d.fillArc(x, y, width, height, 90, degreesToPaint);

    		if (drawRing) {
	    		// Second circle - in just ring
	    		x = insets.left + buffer;
	    		y = insets.top + buffer;
	    		width = width1 - buffer * 2 - insets.left - insets.right;
	    		height = height1 - buffer * 2 - insets.top - insets.bottom;

	    		// Thin stroke so the outline stays fine next to the fill.
	    		BasicStroke stroke = new BasicStroke(0.75f);
	    		g2d.setStroke(stroke);
	    		g2d.drawArc(x, y, width, height, 0, 360);
    		}
        } finally {
        	// The Graphics is shared with the rest of the paint, so the previous paint is put
        	// back.
        	g2d.setPaint(oldPaint);
        }
	}

	public static void main(String[] args) throws InterruptedException {
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		RadialProgressBar bar = new RadialProgressBar();
		bar.setGapBetweenFillAndRing(0);
		bar.drawRing(true);
		GbPanel panel = new GbPanel();
		panel.add(bar, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
		SwingUtil.setSize(bar, 20, 20);

		frame.getContentPane().add(panel);
		frame.setVisible(true);

		// 101 steps from 0 to 1, 10 ms apart.
		for (int i = 0; i <= 100; i++) {
			double done = i;
			done /= 100.0;
			bar.setPercentageComplete(done);
			Thread.sleep(10);
		}
	}

	private void drawRing(boolean drawRing) {
		this.drawRing = drawRing;
	}
}
