package com.syrorio.shelp.tech.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * A wifi symbol, a dot under three arcs, with as many arcs drawn strong as the signal strength
 * (0 to 100 percent) reaches: above 0, 34 and 67 percent.
 */
public class WifiIcon implements Icon
{
	private static final Color STRONG = new Color(60, 60, 60);
	private static final Color WEAK = new Color(200, 200, 200);

	private final double signal;
	private final int size = QuaneVikLookAndFeel.scale(16);

	public WifiIcon(double signalPercent)
	{
		this.signal = signalPercent;
	}

	public int getIconWidth()
	{
		return size;
	}

	public int getIconHeight()
	{
		return size;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setStroke(new BasicStroke(size / 10f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		int cx = x + size / 2;
		int bottom = y + size - size / 8;
		int dot = Math.max(2, size / 6);
		g2.setColor(signal > 0 ? STRONG : WEAK);
		g2.fillOval(cx - dot / 2, bottom - dot, dot, dot);
		for (int arc = 1; arc <= 3; arc++)
		{
			int r = arc * size / 4;
			g2.setColor(signal > (arc - 1) * 100 / 3.0 + 0.5 && signal > 0 ? STRONG : WEAK);
			g2.drawArc(cx - r, bottom - dot / 2 - r, 2 * r, 2 * r, 45, 90);
		}
		g2.dispose();
	}
}
