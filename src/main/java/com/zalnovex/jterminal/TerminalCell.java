package com.zalnovex.jterminal;

import java.awt.Color;

/**
 * One character cell of a terminal, with its colors. Cells are compared by identity, so a
 * selection can start and end at a particular cell.
 */
public class TerminalCell
{
	private final char character;
	private final Color backgroundColor;
	private final Color foregroundColor;

	public TerminalCell(char character, Color backgroundColor, Color foregroundColor)
	{
		this.character = character;
		this.backgroundColor = backgroundColor;
		this.foregroundColor = foregroundColor;
	}

	public char getCharacter()
	{
		return character;
	}

	public Color getBackgroundColor()
	{
		return backgroundColor;
	}

	public Color getForegroundColor()
	{
		return foregroundColor;
	}
}
