package com.zalnovex.jterminal.vt100;

import java.awt.Color;
import java.util.concurrent.locks.ReentrantLock;

import com.zalnovex.jterminal.TerminalCell;
import com.zalnovex.jterminal.TerminalModel;

/**
 * A terminal model that emulates a VT100 (with the usual ANSI colors): printed text goes at the
 * cursor, control characters and escape sequences move the cursor, erase and set colors. Rows
 * scroll into a buffer of bufferSize rows; the screen is the last rows of the written part.
 */
public class Vt100TerminalModel implements TerminalModel
{
	/** Keeps the view on the cursor after the model changes */
	public interface TerminalScroller
	{
		void updateScrollBar();
	}

	private static final Color[] COLORS = { Color.BLACK, new Color(205, 0, 0), new Color(0, 205, 0), new Color(205, 205, 0),
			new Color(0, 0, 238), new Color(205, 0, 205), new Color(0, 205, 205), new Color(229, 229, 229) };
	private static final Color[] BRIGHT = { new Color(127, 127, 127), Color.RED, Color.GREEN, Color.YELLOW,
			new Color(92, 92, 255), Color.MAGENTA, Color.CYAN, Color.WHITE };

	private static final int NORMAL = 0, ESCAPE = 1, CSI = 2, OSC = 3, CHARSET = 4;

	private final ReentrantLock lock = new ReentrantLock();
	private final int bufferSize;
	private int columns;
	private int rows;
	private TerminalCell[][] cells;
	/** Buffer row of the screen's first row */
	private int top;
	private int cursorRow;
	private int cursorColumn;

	private Color foreground = getDefaultForegroundColor();
	private Color background = getDefaultBackgroundColor();
	private boolean bold;
	private boolean inverse;

	private int state = NORMAL;
	private final StringBuilder params = new StringBuilder();

	private TerminalScroller scroller;
	private TextOutputListener outputListener;

	public Vt100TerminalModel()
	{
		this(80, 24, 1000);
	}

	public Vt100TerminalModel(int columns, int rows, int bufferSize)
	{
		this.columns = columns;
		this.rows = rows;
		this.bufferSize = Math.max(bufferSize, rows);
		this.cells = new TerminalCell[this.bufferSize][columns];
	}

	public void setTerminalScroller(TerminalScroller scroller)
	{
		this.scroller = scroller;
	}

	public void setTextOutputListener(TextOutputListener outputListener)
	{
		this.outputListener = outputListener;
	}

	public void setCell(int x, int y, TerminalCell cell)
	{
		cells[y][x] = cell;
	}

	public TerminalCell getCell(int x, int y)
	{
		return cells[y][x];
	}

	public TerminalCell getNearestCell(int x, int y)
	{
		if (y < 0 || y >= bufferSize)
			return null;
		x = Math.min(Math.max(x, 0), columns - 1);
		for (int i = x; i >= 0; i--)
			if (cells[y][i] != null)
				return cells[y][i];
		for (int i = x + 1; i < columns; i++)
			if (cells[y][i] != null)
				return cells[y][i];
		return null;
	}

	public int getColumns()
	{
		return columns;
	}

	public int getRows()
	{
		return rows;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public int getCursorRow()
	{
		return cursorRow;
	}

	public void setCursorRow(int cursorRow)
	{
		this.cursorRow = cursorRow;
	}

	public int getCursorColumn()
	{
		return cursorColumn;
	}

	public void setCursorColumn(int cursorColumn)
	{
		this.cursorColumn = cursorColumn;
	}

	public Color getDefaultBackgroundColor()
	{
		return Color.BLACK;
	}

	public Color getDefaultForegroundColor()
	{
		return COLORS[7];
	}

	/**
	 * Resizes the screen, keeping the text. The rows come first (as TerminalUI passes them).
	 */
	public boolean setWindowSize(int rows, int columns)
	{
		lock();
		try {
			if (columns != this.columns) {
				TerminalCell[][] resized = new TerminalCell[bufferSize][columns];
				for (int y = 0; y < bufferSize; y++)
					System.arraycopy(cells[y], 0, resized[y], 0, Math.min(columns, this.columns));
				cells = resized;
				this.columns = columns;
				cursorColumn = Math.min(cursorColumn, columns - 1);
			}
			this.rows = Math.min(rows, bufferSize);
			top = Math.max(0, cursorRow - this.rows + 1);
		} finally {
			unlock();
		}
		return true;
	}

	public void lock()
	{
		lock.lock();
	}

	public void unlock()
	{
		lock.unlock();
	}

	public void print(String str)
	{
		lock();
		try {
			for (int i = 0; i < str.length(); i++)
				put(str.charAt(i));
		} finally {
			unlock();
		}
		if (outputListener != null)
			outputListener.newOutput(str);
		if (scroller != null)
			scroller.updateScrollBar();
	}

	private void put(char c)
	{
		switch (state) {
			case ESCAPE:
				state = c == '[' ? CSI : c == ']' ? OSC : c == '(' || c == ')' ? CHARSET : NORMAL;
				params.setLength(0);
				return;
			case CHARSET:
				state = NORMAL;
				return;
			case OSC:
				if (c == 7 || c == 27)
					state = c == 27 ? ESCAPE : NORMAL;
				return;
			case CSI:
				if (c >= 0x40 && c <= 0x7e) {
					state = NORMAL;
					csi(c, params.toString().replace("?", "").split(";", -1));
				} else
					params.append(c);
				return;
		}
		if (c == 27)
			state = ESCAPE;
		else if (c == '\r')
			cursorColumn = 0;
		else if (c == '\n')
			lineFeed();
		else if (c == '\b')
			cursorColumn = Math.max(0, cursorColumn - 1);
		else if (c == '\t')
			cursorColumn = Math.min(columns - 1, (cursorColumn / 8 + 1) * 8);
		else if (c >= ' ') {
			if (cursorColumn >= columns) {
				cursorColumn = 0;
				lineFeed();
			}
			int index = indexOf(COLORS, foreground);
			Color fg = bold && index >= 0 ? BRIGHT[index] : foreground;
			cells[cursorRow][cursorColumn++] = inverse ? new TerminalCell(c, fg, background) : new TerminalCell(c, background, fg);
		}
	}

	private static int indexOf(Color[] colors, Color c)
	{
		for (int i = 0; i < colors.length; i++)
			if (colors[i] == c)
				return i;
		return -1;
	}

	/** Moves the cursor down a row, scrolling the screen (and the buffer when it is full) */
	private void lineFeed()
	{
		if (cursorRow == bufferSize - 1) {
			System.arraycopy(cells, 1, cells, 0, bufferSize - 1);
			cells[bufferSize - 1] = new TerminalCell[columns];
		} else
			cursorRow++;
		if (cursorRow >= top + rows)
			top = cursorRow - rows + 1;
	}

	private static int param(String[] p, int i, int def)
	{
		try {
			int v = Integer.parseInt(p[i]);
			return v == 0 && def == 1 ? 1 : v;
		} catch (RuntimeException x) {
			return def;
		}
	}

	private void erase(int row, int from, int to)
	{
		for (int x = Math.max(0, from); x < Math.min(columns, to); x++)
			cells[row][x] = null;
	}

	private void csi(char c, String[] p)
	{
		int n = param(p, 0, 1);
		switch (c) {
			case 'A': cursorRow = Math.max(top, cursorRow - n); break;
			case 'B': cursorRow = Math.min(Math.min(top + rows, bufferSize) - 1, cursorRow + n); break;
			case 'C': cursorColumn = Math.min(columns - 1, cursorColumn + n); break;
			case 'D': cursorColumn = Math.max(0, cursorColumn - n); break;
			case 'G': cursorColumn = Math.min(columns, n) - 1; break;
			case 'd': cursorRow = Math.min(bufferSize, top + n) - 1; break;
			case 'H':
			case 'f':
				cursorRow = Math.min(bufferSize, top + n) - 1;
				cursorColumn = Math.min(columns, param(p, 1, 1)) - 1;
				break;
			case 'J': {
				int mode = param(p, 0, 0);
				int end = Math.min(top + rows, bufferSize);
				for (int y = top; y < end; y++)
					if (mode >= 2 || (mode == 0 && y > cursorRow) || (mode == 1 && y < cursorRow))
						erase(y, 0, columns);
				if (mode == 0)
					erase(cursorRow, cursorColumn, columns);
				else if (mode == 1)
					erase(cursorRow, 0, cursorColumn + 1);
				break;
			}
			case 'K': {
				int mode = param(p, 0, 0);
				erase(cursorRow, mode == 0 ? cursorColumn : 0, mode == 1 ? cursorColumn + 1 : columns);
				break;
			}
			case 'P':
				for (int x = cursorColumn; x < columns; x++)
					cells[cursorRow][x] = x + n < columns ? cells[cursorRow][x + n] : null;
				break;
			case '@':
				for (int x = columns - 1; x >= cursorColumn; x--)
					cells[cursorRow][x] = x - n >= cursorColumn ? cells[cursorRow][x - n] : null;
				break;
			case 'm':
				for (String s : p)
					sgr(s.length() == 0 ? 0 : param(new String[] { s }, 0, 0));
				break;
		}
	}

	/** Select Graphic Rendition: colors and attributes */
	private void sgr(int code)
	{
		if (code == 0) {
			foreground = getDefaultForegroundColor();
			background = getDefaultBackgroundColor();
			bold = false;
			inverse = false;
		} else if (code == 1)
			bold = true;
		else if (code == 22)
			bold = false;
		else if (code == 7)
			inverse = true;
		else if (code == 27)
			inverse = false;
		else if (code >= 30 && code <= 37)
			foreground = COLORS[code - 30];
		else if (code == 39)
			foreground = getDefaultForegroundColor();
		else if (code >= 40 && code <= 47)
			background = COLORS[code - 40];
		else if (code == 49)
			background = getDefaultBackgroundColor();
		else if (code >= 90 && code <= 97)
			foreground = BRIGHT[code - 90];
		else if (code >= 100 && code <= 107)
			background = BRIGHT[code - 100];
	}
}
