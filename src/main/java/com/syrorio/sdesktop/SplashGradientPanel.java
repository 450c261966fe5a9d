/*
 * Shows an icon in a single-cell grid over a vertical gradient that runs from white at the top to
 * light grey at the bottom.
 */
package com.syrorio.sdesktop;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SplashGradientPanel extends JPanel
{
	public SplashGradientPanel(Icon image)
	{
		super(new GridLayout(1, 1));
		setOpaque(true);
		add(new JLabel(image));
	}

	/**
	 * Paints the whole area itself without calling super, which fits with setOpaque(true).
	 */
	public void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D) g;
		Color startColor = Color.white;
		Color endColor = new Color(240, 240, 240);
		GradientPaint gp = new GradientPaint(0, 0, startColor, 0, getHeight(), endColor);
		g2d.setPaint(gp);
		g2d.fillRect(0, 0, getWidth(), getHeight());
	}
}
