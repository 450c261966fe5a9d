/*
 * Shows a terminal model as a Swing view. The inner Terminal panel paints the model's cell grid
 * under the model's lock, starting at the buffer row given by the scroll bar. Mouse press, drag
 * and release store pixel points and map them to cells, which painting uses to highlight a
 * selection; a double click selects a word and a triple click selects a line. getSelectionText
 * turns the stored points into text and clears the selection. updateScrollBar keeps the cursor row
 * in view, and this object is registered as the scroller when the model is a VT100 model.
 */
package com.zalnovex.jterminal;

import com.zalnovex.jterminal.vt100.Vt100TerminalModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class JTerminal implements FocusListener, Vt100TerminalModel.TerminalScroller {

	public static final int BORDER_WIDTH = 3;
	/**
	 * Cell size in pixels; every pixel-to-cell conversion divides by these, e.g. with a width of
	 * 8, x=20 gives column 2.
	 */
	public static final int CELL_WIDTH = QuaneVikLookAndFeel.scale(8);
	public static final int CELL_HEIGHT = QuaneVikLookAndFeel.scale(14);

	JComponent rootComponent = new JPanel();
	/**
	 * Raw pixel points inside the Terminal panel, not cell positions; a null dragStart or dragEnd
	 * means there is no selection to read.
	 */
	Point dragStart = null;
	Point dragEnd = null;

	private boolean dragging = false;
	/**
	 * Cells found under the drag points; painting compares model cells to these with equals to
	 * turn the highlight on and off.
	 */
	private TerminalCell dragStartCell, dragEndCell;

	private static final long serialVersionUID = 2871625194146986567L;

	/**
	 * The terminal component.
	 */
	public class Terminal extends JPanel implements MouseListener,
			MouseMotionListener {

		private static final long serialVersionUID = 8832602559840777008L;

		@Override
		public Dimension getMinimumSize() {
			// The size always matches the grid exactly, and the maximum and preferred sizes return
			// the same value, so layouts cannot stretch the panel.
			return new Dimension(model.getColumns() * CELL_WIDTH, model.getRows() * CELL_HEIGHT);
		}

		@Override
		public Dimension getMaximumSize() {
			return getMinimumSize();
		}

		@Override
		public Dimension getPreferredSize() {
			return getMinimumSize();
		}

		/**
		 * The terminal font.
		 */
		private final Font font = loadFont();

		/**
		 * Creates a new terminal component.
		 */
		private Terminal() {
			setDoubleBuffered(true);
			addMouseListener(this);
			addMouseMotionListener(this);
		}

		@Override
		public void paint(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			g.setColor(model.getDefaultBackgroundColor());
			g.fillRect(0, 0, getWidth(), getHeight());

			g.setFont(font);

			// Cells are read while the model is locked, and the finally block unlocks it even if
			// painting throws.
			model.lock();

			try {
				int width = model.getColumns();
				int height = model.getRows();

				g.setColor(model.getDefaultBackgroundColor());
				g.fillRect(0, 0, width * CELL_WIDTH, height * CELL_HEIGHT);

				// paint the cells
				int start = scrollBar == null ? 0 : scrollBar.getValue();
				// The flag flips when the loop reaches the start cell and again after it draws the
				// end cell, so the cells between them are highlighted in reading order; if both
				// are the same cell, only that cell is highlighted.
				boolean select = false;
				for (int y = start; y < start + height; y++) {
					for (int x = 0; x < width; x++) {
						TerminalCell cell = model.getCell(x, y);

						if (cell != null && dragStartCell != null && cell.equals(dragStartCell)) select = !select;

						boolean cursorHere = model.getCursorRow() == y && model.getCursorColumn() == x;

						// An empty cell under the cursor gets a blank default cell so the cursor
						// still shows.
						if (cursorHere && cell == null) {
							cell = new TerminalCell(' ', model.getDefaultBackgroundColor(), model.getDefaultForegroundColor());
						}

						if (cell != null) {

							// the top-left coordinates of the terminal cell
							int px = x * CELL_WIDTH;
							int py = (y - start) * CELL_HEIGHT - 1;

							// first draw the background
							g.setColor(cursorHere ? cell.getForegroundColor() : cell.getBackgroundColor());
							if (select) g.setColor(new Color(0x52, 0x52, 0x52));
							g.fillRect(px, py, CELL_WIDTH, CELL_HEIGHT);

							int baseline = g.getFontMetrics().getLeading()
									+ g.getFontMetrics().getAscent();
							int descent = g.getFontMetrics().getDescent();

							// next draw the foreground
							g.setColor(cursorHere ? cell.getBackgroundColor() : cell.getForegroundColor());
							// The glyph's baseline sits descent pixels above the bottom of the
							// cell.
							g.drawChars(new char[] { cell.getCharacter() }, 0, 1, px, py+(CELL_HEIGHT-descent));

							if (dragEndCell != null && cell.equals(dragEndCell)) select = !select;
						}
					}
				}

			} finally {
				model.unlock();
			}
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
			// A press starts a new selection and drops the cells of the old one.
			dragStart = e.getPoint();
			dragEnd = null;
			dragStartCell = null;
			dragEndCell = null;
			dragging = true;
			repaint();
		}

		public void mouseReleased(MouseEvent e) {
			dragging = false;
			// Triple click: the start point moves to x=0 and the end point moves to the last
			// non-null cell in the row; +1 puts the point inside column i. If the row has no
			// cells, the end stays at x=0.
			if (e.getClickCount() == 3) {
				dragStart.x = 0;
				dragEnd = new Point(dragStart);
				int column = xToColumn(dragStart.x);
				int row = yToRow(dragStart.y);

				for (int i=column; i<getModel().getColumns(); i++)
					if (getModel().getCell(i,row) != null)
						dragEnd.x = i * CELL_WIDTH + 1;

				updateSelection();
				repaint();
			} else if (e.getClickCount() == 2) {
				dragEnd = new Point(dragStart);

				int leftX = dragStart.x;
				int rightX = dragStart.x;

				for (; leftX >= 0; leftX -= CELL_WIDTH) {
					TerminalCell terminalCell = pointToCell(new Point(leftX, dragStart.y));

					if (terminalCell == null || !Character.isLetterOrDigit(terminalCell.getCharacter()))
						break;

					dragStart.x = leftX;
				}
				// Stepping right stops before the panel's last pixel column so the point never
				// maps past the final column.
				for (; rightX < model.getColumns() * CELL_WIDTH - 1; rightX += CELL_WIDTH) {
					TerminalCell terminalCell = pointToCell(new Point(rightX, dragEnd.y));

					if (terminalCell == null || !Character.isLetterOrDigit(terminalCell.getCharacter()))
						break;

					dragEnd.x = rightX;
				}
				updateSelection();
				repaint();
			}
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mouseDragged(MouseEvent e) {
			dragEnd = e.getPoint();
			updateSelection();
			repaint();
		}

		private void updateSelection() {
			// A null result keeps the previous cell, so dragging over empty cells leaves that
			// endpoint at the last non-empty cell it passed.
			TerminalCell tmp = pointToCell(dragStart);
			if (tmp != null)
				dragStartCell = tmp;
			tmp = pointToCell(dragEnd);
			if (tmp != null)
				dragEndCell = tmp;
		}

		private TerminalCell pointToCell(Point dragPoint) {
			return model.getCell(xToColumn(dragPoint.x), yToRow(dragPoint.y));
		}

		private int yToRow(int y) {
			int start = scrollBar == null ? 0 : scrollBar.getValue();
			// Adds the scroll offset, so the same pixel y maps to different buffer rows as the
			// view scrolls.
			return start + y / CELL_HEIGHT;
		}

		private int xToColumn(int x) {
			return x / CELL_WIDTH;
		}

		public void mouseMoved(MouseEvent e) {
		}

	}

	/**
	 * A scrollbar that represents the user's position in the scrollback buffer.
	 */
	private JScrollBar scrollBar;

	/**
	 * The terminal model.
	 */
	private TerminalModel model;

	/**
	 * The terminal component.
	 */
	private Terminal terminal;

	/**
	 * Creates a new JTerminal component that uses a VT100 model.
	 */
	public JTerminal() {
		this(new Vt100TerminalModel());
	}

	/**
	 * Creates a new JTerminal component that uses the specified model.
	 *
	 * @param model
	 *            The model.
	 */
	public JTerminal(TerminalModel model) {
		setModel(model);

		if (model instanceof Vt100TerminalModel) {
			((Vt100TerminalModel) model).setTerminalScroller(this);
		}

		init();
	}

	/**
	 * Initialises the component.
	 */
	private void init() {
		rootComponent.setLayout(new BorderLayout(0,0));
		rootComponent.addFocusListener(this);

		int rows = model.getRows();
		int bufferSize = model.getBufferSize();

		if (bufferSize > rows) {
			// A scroll bar is made only when the buffer holds more rows than the screen; its
			// extent is one screen of rows and its maximum is bufferSize+1.
			scrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, rows, 0, bufferSize + 1);
			scrollBar.addAdjustmentListener(new AdjustmentListener() {
				public void adjustmentValueChanged(AdjustmentEvent evt) {
					// Painting reads the scroll bar's value, so each change needs a repaint.
					rootComponent.repaint();
				}
			});

			rootComponent.add(BorderLayout.AFTER_LINE_ENDS, scrollBar);
		}

		terminal = new Terminal();
		terminal.setFocusTraversalKeysEnabled(false);
		terminal.addFocusListener(this);

		// wrap in a second JPanel for the border
		JPanel padded = new JPanel(new GridLayout(1, 1));
		padded.setBorder(SHBorderFactory.createLineBorder(model.getDefaultBackgroundColor(), BORDER_WIDTH));
		padded.add(terminal);
		rootComponent.add(BorderLayout.CENTER, padded);

		rootComponent.repaint();
	}

	/**
	 * Gets the terminal component.
	 *
	 * @return The terminal component.
	 */
	public Terminal getTerminal() {
		return terminal;
	}

	/**
	 * Gets the terminal model.
	 *
	 * @return The terminal model.
	 */
	public TerminalModel getModel() {
		return model;
	}

	/**
	 * Sets the terminal model.
	 *
	 * @param model
	 *            The terminal model.
	 */
	public void setModel(TerminalModel model) {
		if (model == null) {
			throw new NullPointerException("model");
		}

		this.model = model;
	}

	/**
	 * Prints a string and moves the cursor to the start of the next line.
	 *
	 * @param str
	 *            The string to print.
	 */
	public void println(String str) {
		if (str == null) {
			throw new NullPointerException("str");
		}

		print(str + "\r\n");
	}

	/**
	 * Prints a string.
	 *
	 * @param str
	 *            The string to print.
	 */
	public void print(String str) {
		// Output clears the selection, except during a drag so that the drag in progress is kept.
		if (!dragging)
			clearSelection();

		model.print(str);
	}

	private void clearSelection() {
		dragStart = null;
		dragEnd = null;
		dragStartCell = null;
		dragEndCell = null;
		rootComponent.repaint();
	}

	public void focusGained(FocusEvent e) {
		// Focus that lands on the root panel is passed on to the terminal panel, which has the
		// mouse listeners.
		if (e.getSource() == rootComponent) {
			System.out.println("[JTerminal:Root] Focus Gained.");
			getTerminal().requestFocusInWindow();
			return;
		}
		System.out.println("[JTerminal:Term] Focus Gained.");
	}

	public void focusLost(FocusEvent e) {
		if (e.getSource() == rootComponent) {
			System.out.println("[JTerminal:Root] Focus Lost.");
			return;
		}
		System.out.println("[JTerminal:Term] Focus Lost.");
	}

	public void updateScrollBar() {
		if (scrollBar != null) {
			int start = scrollBar.getValue();
			int cursorRow = model.getCursorRow();
			int minVisibleRow = start;
			int endVisibleRow = minVisibleRow + model.getRows();

			// The maximum is held at the cursor row, or the buffer size if that is smaller, so the
			// bar cannot scroll below the last row the cursor has reached.
			scrollBar.setMaximum(Math.min(model.getBufferSize(), model.getCursorRow()));
			scrollBar.setVisibleAmount(endVisibleRow - minVisibleRow - 1);

			// Scrolls so the cursor is the bottom visible row; with 24 rows, value 0 and the
			// cursor at row 30, the value becomes 7 and rows 7 to 30 are shown.
			if (cursorRow >= endVisibleRow) {
				scrollBar.setValue(Math.max(0, cursorRow - model.getRows() + 1));
			} else if (cursorRow < minVisibleRow) {
				scrollBar.setValue(cursorRow);
			}
		}
	}

	/**
	 * The font.
	 */
	static Font font;

	/**
	 * Loads the terminal font and caches it.
	 *
	 * @return The loaded font.
	 */
	private static Font loadFont() {
		// The font is cached in a static field, so every Terminal panel, whose field initialiser
		// calls this, shares one instance.
		if (font != null) {
			return font;
		}

		try {
			font = new Font(Font.MONOSPACED, Font.PLAIN, CELL_HEIGHT - 2);
		} catch (Throwable t) {
			t.printStackTrace();
			font = new Font(Font.MONOSPACED, Font.PLAIN, CELL_HEIGHT - 2);
		}

		return font;
	}

	public String getSelectionText() {
		if (dragStart == null || dragEnd == null)
			return null;

		StringBuilder buffer = new StringBuilder();
		int start = scrollBar == null ? 0 : scrollBar.getValue();
		Point from = dragStart, to = dragEnd;
		// Puts the two points in reading order, by row and then by column, so from comes first; a
		// drag from screen row 3 up to row 1 is swapped.
		if (dragEnd.y / CELL_HEIGHT < dragStart.y / CELL_HEIGHT
				|| (dragEnd.y / CELL_HEIGHT == dragStart.y / CELL_HEIGHT && dragEnd.x / CELL_WIDTH < dragStart.x / CELL_WIDTH)) {
			from = dragEnd;
			to = dragStart;
		}
		int columnStart = from.x / CELL_WIDTH;
		int rowStart = start + from.y / CELL_HEIGHT;
		int columnEnd = to.x / CELL_WIDTH;
		int rowEnd = start + to.y / CELL_HEIGHT;

		for (int row=rowStart; row<=rowEnd; row++) {
			// The first row starts at the start column and the last row runs through the end
			// column inclusive; rows between are read at full width.
			int colBegin = 0, colEnd = model.getColumns();

			if (row == rowStart)
				colBegin = columnStart;
			if (row == rowEnd)
				colEnd = columnEnd + 1;

			for (int col=colBegin; col<colEnd; col++) {
				// empty cells have no character
				TerminalCell cell = model.getCell(col,row);
				// Empty cells add nothing, so gaps in a row do not become spaces.
				if (cell != null)
					buffer.append(cell.getCharacter());
			}
		}
		// Reading the selection also clears it.
		clearSelection();

		return buffer.toString();
	}
}
