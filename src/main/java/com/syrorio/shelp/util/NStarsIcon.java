package com.syrorio.shelp.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;

import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * A rating of n out of max, drawn as a row of max stars of which the first n are filled.
 */
public class NStarsIcon implements Icon {
	private static final Color FILLED = new Color(255, 186, 0);
	private static final Color EMPTY = new Color(210, 210, 210);

	private final int n;
	private final int max;
	private final int size = QuaneVikLookAndFeel.scale(12);
	private final int gap = QuaneVikLookAndFeel.scale(2);

	public NStarsIcon(int n, int max) {
		this.n = n;
		this.max = max;
	}

	private Polygon star(int x, int y) {
		Polygon p = new Polygon();
		double r = size / 2.0, cx = x + r, cy = y + r;
		for (int i = 0; i < 10; i++) {
			double a = Math.PI / 2 + i * Math.PI / 5;
			double d = i % 2 == 0 ? r : r * 0.45;
			p.addPoint((int) Math.round(cx + d * Math.cos(a)), (int) Math.round(cy - d * Math.sin(a)));
		}
		return p;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (int i = 0; i < max; i++) {
			g2.setColor(i < n ? FILLED : EMPTY);
			g2.fillPolygon(star(x + i * (size + gap), y));
		}
		g2.dispose();
	}

	@Override
	public int getIconWidth() {
		return max * size + Math.max(0, max - 1) * gap;
	}

	@Override
	public int getIconHeight() {
		return size;
	}
}
