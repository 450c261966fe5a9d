package utils.swing.components.animated.arrow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;

import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * ArrowedProgressBar is an animated progress indicator that draws a rotating
 * arrow in its component. The animation can be turned on and off and a color
 * can be set for the arrow. The component takes the size of the arrow as its
 * minimum, maximum and preferred size; the user can call the method
 * <code>setVisible</code> to set the visibility of the progress bar.
 * */
public class ArrowedProgressBar {

	private Timer timer;
	private ArrowDrawer drawer;
	private Dimension size = QuaneVikLookAndFeel.scale(new Dimension(16, 16));
	private int FPS = 25;

	private JComponent rootComponent = new JComponent() {
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			// The arrow is drawn only while the timer runs, so stopping the timer and repainting
			// leaves the component blank.
			if (timer.isRunning()) {
				ArrowedProgressBar.this.paintForeground((Graphics2D) g);
			}
		}
	};

	public JComponent getRootComponent() {
		return rootComponent;
	}

	public ArrowedProgressBar() {
		this(null);
	}

	/** color for the arrow */
	public ArrowedProgressBar(Color foreground) {
		// 1000 / 25 gives 40 ms between frames. rootComponent is already set by its field
		// initializer, so the listener gets a non-null component.
		timer = new Timer(1000 / FPS, new RepaintListener(rootComponent));
		if (foreground != null) {
			drawer = new ArrowDrawer(false, foreground);
		} else {
			drawer = new ArrowDrawer(false);
		}
		// the minimum, maximum and preferred sizes are all the size of the arrow
		rootComponent.setSize(size);
		rootComponent.setMaximumSize(size);
		rootComponent.setPreferredSize(size);
		rootComponent.setMinimumSize(size);
	}

	/** turn off the animation */
	public void off() {
		timer.stop();
		// Without this repaint the last arrow frame would stay on screen after the timer stops.
		rootComponent.repaint();
	}

	/** turn on the animation */
	public void on() {
		timer.start();
	}

	protected void paintForeground(Graphics2D g) {
		// Centres the arrow in whatever size the layout gives. For example, a 40-wide component
		// with a 16-wide arrow gives xOffset 12.
		int xOffset = rootComponent.getWidth() / 2 - size.width / 2;
		int yOffset = rootComponent.getHeight() / 2 - size.height / 2;
		// The drawn size comes from the preferred size, which matches size only as long as nobody
		// changes it.
		drawer.paintForeground(g, xOffset, yOffset, rootComponent.getPreferredSize().width,
				rootComponent.getPreferredSize().height);
	}

	/**
	 * Holds the component only through a weak reference, so the timer does not
	 * keep it from being garbage collected. Once the component has been
	 * collected, the timer is stopped and this listener removed.
	 * */
	static class RepaintListener implements ActionListener {
		WeakReference reference;

		public RepaintListener(JComponent c) {
			this.reference = new WeakReference(c);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			JComponent jc = (JComponent) reference.get();
			if (jc != null) {
				// A hidden component is not repainted, but the timer keeps firing.
				if (jc.isVisible()) {
					jc.repaint();
				}
			} else {
				// the component has been garbage collected, so stop the timer
				Timer source = (Timer) e.getSource();
				source.stop();
				source.removeActionListener(this);
			}

		}
	}

	/** <code>main</code> method for testing */
	public static void main(String[] args) throws InterruptedException {
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		ArrowedProgressBar bar = new ArrowedProgressBar();
		bar.on();
		JPanel panel = new JPanel(new BorderLayout());
		panel.add("Center", bar.getRootComponent());
		frame.getContentPane().add(panel);
		frame.setVisible(true);
		// The test frame shows the arrow for about one second and then turns it off.
		Thread.sleep(1000);
		bar.off();
	}

	/** set whether this progress bar should be visible */
	public void setVisible(boolean visible) {
		rootComponent.setVisible(visible);
	}

	/** set the background of the root component */
	public void setBackground(Color backgroundColor) {
		rootComponent.setBackground(backgroundColor);
	}
}
