/*
 * Paints a piece of text, with an optional icon before it, inside a filled rounded tag, and sizes
 * the panel to fit that content. Size comes from one calculation that adds the padding buffers,
 * insets, text width and icon size; it runs on the first paint with that paint's graphics, or at
 * once when setText is called. The first paint only measures and requests a new layout, and later
 * paints draw the tag, then the icon, then the text in black.
 */
package com.syrorio.shelp.tech.utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JPanel;

import utils.swing.customlaf.QuaneVikLookAndFeel;

public class SummaryBlobLabel extends JPanel 
{
	private Color color;
	private Icon icon;
	private String text;
	
	/**
	 * Horizontal padding, used at both ends of the text and again between the icon and the text.
	 */
	private int bufferx = QuaneVikLookAndFeel.scale(3);
	private int buffery = QuaneVikLookAndFeel.scale(3);
	
	/**
	 * Set until the first paint has measured the text; that paint draws nothing.
	 */
	private boolean first = true;

	public SummaryBlobLabel(String text, Icon icon, Color color) 
	{	

		this.text = text;
		this.icon = icon;
		this.color = color;
	}

	/**
	 * Changes only the padding values; the size is not recomputed until setText or the first paint
	 * measures again.
	 */
	public void setBuffer(int x, int y)
	{
		this.bufferx = x;
		this.buffery = y;
	}

	/**
	 * Measures with the component's own font metrics right away, so the size updates without
	 * waiting for a paint.
	 */
	public void setText(String text)
	{
		this.text = text;
		Font f = this.getFont();
		FontMetrics fm = this.getFontMetrics(f);
		setPanelSize(fm, fm.stringWidth(text));
		this.revalidate();
		this.repaint();
	}
	private void setPanelSize(Graphics2D g2d)
	{
		setPanelSize(g2d.getFont(), g2d.getFontRenderContext(), g2d.getFontMetrics());
	}

	private void setPanelSize(Font font, FontRenderContext frc, FontMetrics fm)
	{
		Rectangle2D textBounds = font.getStringBounds(text, frc);
		setPanelSize(fm, textBounds.getWidth());
	}

	/**
	 * Sets size, preferred, minimum and maximum to the same value so layouts cannot stretch the
	 * tag. Example: buffers of 3, text width 40.2, font height 15, 16x16 icon and zero insets give
	 * width 6 + 41 + 3 + 16 = 66 and height max(21, 22) = 22.
	 */
	private void setPanelSize(FontMetrics fm, double w)
	{
		Insets insets = this.getInsets();
		int fontHeight = fm.getHeight();
		fontHeight = fontHeight + 2 * buffery;
		int width = insets.left + insets.right + (int) (2 * bufferx + Math.ceil(w));

		if (icon != null)
		{
			// The icon adds its width plus one more horizontal buffer, and raises the height if
			// the icon plus vertical padding is taller than the text.
			width = width + bufferx + icon.getIconWidth();
			fontHeight = Math.max(fontHeight, icon.getIconHeight() + 2*buffery);
		}

		Dimension d = new Dimension(width, fontHeight + insets.top + insets.bottom);

		this.setSize(d);
		this.setPreferredSize(d);
		this.setMinimumSize(d);
		this.setMaximumSize(d);
	}

	public void paintComponent(Graphics g)
	{
		Insets insets = this.getInsets();

		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// the first paint only measures the text and resizes the panel
		if (first) {
			// Cleared before measuring so the next paint draws normally; the revalidate makes the
			// parent lay out again with the measured size.
			first = false;
			setPanelSize(g2d);
			this.revalidate();
			return;
		}

		super.paintComponent(g);
		int lineWidth = 1;

		//draw the rounded blob inside the insets
		g2d.setColor(color);
		// Fill and outline use the same color, one pixel in from the insets, with corner arcs of
		// 4.
		g2d.fillRoundRect(insets.left + lineWidth, insets.top + lineWidth, 
				this.getWidth() - 2 * lineWidth - insets.left - insets.right,
				this.getHeight() -  2 * lineWidth - insets.top - insets.bottom,
				4, 4);
		g2d.setColor(color);
		g2d.drawRoundRect(insets.left + lineWidth, insets.top + lineWidth, 
				this.getWidth() - 2 * lineWidth - insets.left - insets.right,
				this.getHeight() -  2 * lineWidth - insets.top - insets.bottom,
				4, 4);

		// The text starts after the left padding, and further after the icon and its gap when an
		// icon is present.
		int x = bufferx + insets.left;

		//TODO: fix icon y position to be within buffers
		if (icon != null)
		{
			icon.paintIcon(this,g2d, bufferx, ((insets.top + this.getHeight()) / 2) - icon.getIconHeight() / 2);
			x = x + icon.getIconWidth() + bufferx;
		}

		//draw the String after the icon
		g2d.setColor(Color.BLACK);
		// Baseline sits one vertical buffer below the top inset plus the font ascent, so the text
		// starts at the top padding.
		g2d.drawString(text, x, insets.top + buffery + g.getFontMetrics().getAscent());
	}

	/**
	 * Does not repaint, so the new color shows at the next paint.
	 */
	public void setColor(Color color)
	{
		this.color = color;
	}
}
