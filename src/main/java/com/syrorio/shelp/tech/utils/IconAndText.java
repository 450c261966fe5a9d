package com.syrorio.shelp.tech.utils;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * A large icon with a centred, wrapping caption below it, as used in rows of feature icons.
 */
public class IconAndText extends ColorPropagatingPanel
{
	private JLabel imageLabel = new JLabel();
	private JWrapLabel textLabel = new JWrapLabel();

	public IconAndText(Icon icon, String text)
	{
		setLayout(new BorderLayout(0, QuaneVikLookAndFeel.scale(10)));
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		textLabel.setHorizontalAlignment(SwingConstants.CENTER);
		add(imageLabel, BorderLayout.NORTH);
		add(textLabel, BorderLayout.CENTER);
		setImage(icon);
		setText(text);
	}

	public void setImage(Icon icon)
	{
		imageLabel.setIcon(icon);
	}

	/**
	 * Plain text is wrapped through html, so long captions break over several lines.
	 */
	public void setText(String text)
	{
		textLabel.setText(text == null || text.startsWith("<html>") ? text : "<html><center>" + text);
	}
}
