/*
 * Shows a spinning-arrows busy indicator in a fixed-size Swing component. A Swing Timer ticks
 * about 25 times a second and its listener repaints the component. The component's paintComponent
 * hands the drawing to an ArrowDrawer, centered, but only while the timer is running, so nothing
 * animates until on() is called. The listener holds the component only weakly; once the component
 * has been collected, the next tick stops the timer and detaches the listener.
 */
package utils.swing.components.animated.arrow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.Timer;

import utils.swing.customlaf.QuaneVikLookAndFeel;

public class ArrowedProgressBar 
{
	private final Timer timer;
	private final ArrowDrawer drawer;
	private final Dimension size = QuaneVikLookAndFeel.scale(new Dimension(16,16));
	private final int FPS = 25;
	private final JComponent rootComponent = new JComponent()
	{
		@Override
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);

			// Before on() or after the timer stops, only the default background is painted.
			if (timer.isRunning())
				paintForeground((Graphics2D)g);
		}
	};

	public JComponent getRootComponent()
	{
		return rootComponent;
	}

	public ArrowedProgressBar()
	{
		this(null);
	}

	public ArrowedProgressBar(Color foreground)
	{
		// The delay is 1000/25 = 40 ms. rootComponent is already set here because field
		// initializers run before the constructor body.
		this.timer = new Timer((int)(1000f/(float)FPS),new RepaintListener(this.rootComponent));

		if (foreground != null)
		{
			this.drawer = new ArrowDrawer(false,foreground);
		}
		else this.drawer = new ArrowDrawer(false);

		rootComponent.setSize(this.size);
		rootComponent.setMaximumSize(this.size);
		rootComponent.setPreferredSize(this.size);
		rootComponent.setMinimumSize(this.size);
	}

	public void on()
	{
		timer.start(); 
	}

	protected void paintForeground(Graphics2D g)
	{
		// Centers the scaled 16x16 area. For example, a component 40 wide gives 40/2 - 16/2 = 12.
		int xOffset = this.rootComponent.getWidth()/2-this.size.width/2;
		int yOffset = this.rootComponent.getHeight()/2-this.size.height/2;

		this.drawer.paintForeground(g,xOffset,yOffset,rootComponent.getPreferredSize().width,rootComponent.getPreferredSize().height);
	}

	static class RepaintListener implements ActionListener
	{
		/**
		 * A weak reference means the timer, through this listener, does not keep the component
		 * reachable.
		 */
		final WeakReference<JComponent> reference;

		public RepaintListener(JComponent c)
		{
			this.reference = new WeakReference<JComponent>(c);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			JComponent jc = reference.get();

			if (jc!=null)
			{
				if (jc.isVisible())
					jc.repaint();
			}
			else
			{
				// The cast requires this listener to be registered only on a Timer.
				Timer source = (Timer)e.getSource();
				source.stop();
				source.removeActionListener(this);
			}
		}
	}
}
