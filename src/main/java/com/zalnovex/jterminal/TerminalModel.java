package com.zalnovex.jterminal;

import java.awt.Color;

/**
 * Represents a model of a terminal. The model is in essence a glorified array
 * of cells.
 * <p/>
 * Depending on the terminal protocol it emulates (such as VT100, VT52, etc.)
 * the height and/or width may either increase or decrease when text is
 * printed.
 * <p/>
 * Likewise, the cursor position may change based on whether any control codes
 * are present in the printed text.
 * <p/>
 * No bounds checks are performed on getters and setters.
 *
 */
public interface TerminalModel
{
	/**
	 * Sets a cell at a coordinate.
	 * <b>There are no bounds checks.</b>
	 *
	 * @param x The X coordinate.
	 * @param y The Y coordinate.
	 * @param cell The {@link TerminalCell} to set.
	 */
	public void setCell(int x, int y, TerminalCell cell);

	/**
	 * Gets a cell at a coordinate. If the cell is null, then get the previous or following cell
	 * <b>There are no bounds checks.</b>
	 *
	 * @param x The X coordinate.
	 * @param y The Y coordinate.
	 */

	public TerminalCell getNearestCell(int x,int y);
	/**
	 * Gets a cell at a coordinate.
	 * <b>There are no bounds checks.</b>
	 *
	 * @param x The X coordinate.
	 * @param y The Y coordinate.
	 *
	 * @return The {@link TerminalCell} at the coordinate.
	 */
	public TerminalCell getCell(int x, int y);

	/**
	 * Prints a {@link String} to the terminal. Whether or not height/width
	 * changes and/or any control codes are processed is implementation-specific
	 * (they may and many probably will be different in some subclasses).
	 *
	 * @param str The string to print.
	 */
	public void print(String str);

	/**
	 * Gets the columns.
	 *
	 * @return The columns.
	 */
	public int getColumns();

	/**
	 * Gets the rows.
	 *
	 * @return The rows.
	 */
	public int getRows();

	/**
	 * Gets how big the buffer is on the back end.
	 * @return How many rows the terminal has.
	 */

	public int getBufferSize();

	/**
	 * Gets the row the cursor is on.
	 *
	 * @return The cursor's row.
	 */
	public int getCursorRow();

	/**
	 * Sets the row the cursor is on.
	 *
	 * @param cursorRow The cursor's row.
	 */
	public void setCursorRow(int cursorRow);

	/**
	 * Gets the column the cursor is on.
	 *
	 * @return The cursor's column.
	 */
	public int getCursorColumn();

	/**
	 * Sets the column the cursor is on.
	 *
	 * @param cursorColumn The cursor's column.
	 */
	public void setCursorColumn(int cursorColumn);

	/**
	 * Gets the background color cells and/or the terminal component should be
	 * rendered as.
	 *
	 * @return The default background color.
	 */
	public Color getDefaultBackgroundColor();

	/**
	 * Gets the foreground color cells should be rendered as.
	 *
	 * @return The default foreground color.
	 */
	public Color getDefaultForegroundColor();

	/**
	 * Sets the window size if the terminal supports it.
	 *
	 * @param width The width.
	 * @param height The height.
	 *
	 * @return If supported.
	 */
	public boolean setWindowSize(int width, int height);

	/**
	 * Locks the model.
	 */
	public void lock();

	/**
	 * Unlocks the model.
	 */
	public void unlock();
}
