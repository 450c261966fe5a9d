package utils.swing.components;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;

/**
 * A thin rounded progress bar drawn on a panel
 */
public class SHProgressBarPanel extends JPanel {
	/**
	 * -1 means not started, and nothing is drawn.
	 */
	private double dPercentage = -1;

	/**
	 * Set the percentage complete of the panel
	 * @param percentage the new progress value (in the integer range {@code 0..100}) or {@code -1} for not started
	 */
	public void setPercentage(int percentage) {
		// Only exactly -1 means not started. Nothing is repainted here, so callers must repaint.
		if (percentage == -1) {
			dPercentage = -1;
			return;
		}

		// 45 gives 0.45, 130 is clamped to 1.0 and -5 to 0.
		dPercentage = (double) percentage / 100.0;

		if (dPercentage > 1.0) {	// percent can run over
			dPercentage = 1.0;
		}

		if (dPercentage < 0) {
			dPercentage = 0;
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (dPercentage == -1) {
			return;
		}

		int leftBuffer = 4;
		int arc = 2;
		int height = 4;

		// A 4-pixel track is centred vertically and inset 4 on each side, with 1 less so the
		// outline fits. A width of 100 gives a track of 91.
		int y = (getHeight() - height) / 2;
		g.setColor(Color.white);
		g.fillRoundRect(leftBuffer, y, getWidth() - leftBuffer * 2 - 1, height, arc, arc);


		if (isEnabled()) {
			g.setColor(SHStyle.MINI_PROGRESS_FILL);
		} else {
			g.setColor(Color.LIGHT_GRAY);
		}

		// At 0.5 on a 91-pixel track the fill is 45 wide.
		int width = (int) (dPercentage * (double) (getWidth() - leftBuffer * 2 - 1));
		g.fillRoundRect(leftBuffer, y, width, height, arc, arc);
		g.setColor(Color.LIGHT_GRAY);

		// The outline is drawn last so it sits over the fill's edge.
		g.drawRoundRect(leftBuffer, y, getWidth() - leftBuffer * 2 - 1, height, arc, arc);
	}

	/** Test program */
	public static void main(String[] args) {
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		SHProgressBarPanel panel = new SHProgressBarPanel();
		frame.getContentPane().add(panel);
		frame.setVisible(true);

		for (int i = 0; i <= 100; i++) {
			panel.setPercentage(i);
			panel.repaint();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
