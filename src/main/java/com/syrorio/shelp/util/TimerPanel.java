/*
 * Shows, as a label, the time elapsed since the last reset, optionally with a clock icon.
 * Registered instances sit in a static list that one shared one-second Swing Timer walks, calling
 * update, which repaints. The text itself is recomputed in paintComponent. As a
 * NodeLinkStatusListener, the panel freezes the count when the link dies and lets it run again
 * when the link reports OK.
 */
package com.syrorio.shelp.util;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.Timer;

import utils.swing.images.ImageLoader;

public class TimerPanel extends JLabel implements NodeLinkStatusListener
{
	/**
	 * A stopped value of -1 means the clock is running. Any other value is the time at which it
	 * froze.
	 */
	private long started, stopped=-1;
	private DecimalFormat df=new DecimalFormat("#######0");
	private boolean show_zero_H=true, showIcon=true, summarise=false;

	private static final Object LOCK = new Object();
	private static final ArrayList<TimerPanel> timers=new ArrayList<TimerPanel>();
	/**
	 * One timer serves every registered panel. Exceptions from one panel are swallowed, so the
	 * other panels keep updating.
	 */
	private static final Timer repaintTimer=new Timer(1000,new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			synchronized(LOCK)
			{
				for(TimerPanel timer: timers)
				{
					try
					{
						timer.update();
					}
					catch (Throwable t) { }
				}
			}
		}
	});

	/**
	 * Preloading instances are never registered, so they do not tick. They repaint only when
	 * something else triggers it.
	 */
	public TimerPanel(boolean preloading)
	{
		reset();

		if(preloading)
			return;

		synchronized(LOCK)
		{
			if(!timers.contains(this))
				timers.add(this);

			if(!repaintTimer.isRunning())
				repaintTimer.start();
		}
	}

	public void showIcon(boolean b)
	{
		showIcon=b;
		updateIcon();
	}

	public void showZeroData(boolean b)
	{
		this.show_zero_H=b;
	}

	public void summarise(boolean b)
	{
		this.summarise=b;
	}

	@Override
	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		repaint();
	}

	/**
	 * For example, 3,725,000 ms gives secs=5000/1000=5, 62 whole minutes, mins=2 and hrs=1. That
	 * shows as "1h 2m 5s", or "1h 2m" when summarising.
	 */
	private String getElapsedString()
	{
		long elapsed;
		if(stopped==-1)
			elapsed=System.currentTimeMillis() - started;
		else
			elapsed=stopped - started;
		long secs=elapsed%60000L;
		secs/=1000;
		elapsed/=60000L;
		long mins=elapsed%60;
		long hrs=elapsed/60;

		if(!this.summarise)
		{
			if(hrs > 0 || this.show_zero_H)
				return df.format(hrs) + "h " + df.format(mins)+"m "+df.format(secs)+"s   ";
			else if(mins > 0)
				return df.format(mins)+"m "+df.format(secs)+"s  ";
			else
				return df.format(secs)+"s  ";
		}
		else
		{
			if(hrs > 0)
				return df.format(hrs) + "h " + df.format(mins)+"m";
			else if(mins > 0)
				return df.format(mins)+"m";
			else
				return df.format(secs)+"s";
		}
	}

	public void paintComponent(Graphics g)
	{
		// The text is recomputed only while the panel is enabled. A disabled panel keeps showing
		// its last value.
		if(isEnabled())
			setText(getElapsedString());

		super.paintComponent(g);
	}

	public void reset()
	{
		started=System.currentTimeMillis();
		update();
	}

	public void start()
	{
		stopped=-1;
		updateIcon();
	}

	private void updateIcon()
	{
		try
		{
			if(showIcon)
			{
				setIcon(ImageLoader.getImageIcon("images/svg/general/clock-simple.svg,16"));
			}
			else
				setIcon(null);
		}
		catch (Throwable t)
		{
		}
	}

	public void stop()
	{
		stopped=System.currentTimeMillis();
	}

	public long getStartTime()
	{
		return started;
	}

	public void update()
	{
		repaint();
	}

	public void linkDead(NodeLink nl, String err)
	{
		stop();
		update();
	}

	/**
	 * A link that is down but not dead leaves the clock running.
	 */
	public void linkDown(NodeLink nl, Throwable t)
	{
	}

	public void linkOK(NodeLink nl)
	{
		// start clears the stop time but does not reset started, so the elapsed time after
		// resuming includes the period when the link was dead.
		start();
		update();
	}

}
