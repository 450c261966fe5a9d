/*
 * Renders a terminal cell grid in Swing and lets the user select text from it with the mouse. The
 * outer class builds a root panel that holds the inner Terminal component and, when the model's
 * buffer has more rows than it shows, a vertical scroll bar whose value is the first buffer row
 * drawn. Painting, pixel-to-cell conversion and text extraction all add that scroll value to turn
 * screen rows into buffer rows. Mouse handlers store pixel endpoints and map them to model cells,
 * and paint uses those cells to shade the selection. getSelectionText reads the same endpoints and
 * then clears them.
 */
package com.zalnovex.jterminal;

import com.zalnovex.jterminal.vt100.TextOutputListener;
import com.zalnovex.jterminal.vt100.Vt100TerminalModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import utils.ostools.OS;
import utils.progtools.arrays.ArrayUtils;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHScrollBarUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.switches.oem.OEMSwitches;

public class JTerminal implements Vt100TerminalModel.TerminalScroller, FocusListener
{
	/**
	 * Fixed pixel size of one cell; every pixel-to-cell conversion and every draw position divides
	 * or multiplies by these two values.
	 */
	public static final int CELL_WIDTH = QuaneVikLookAndFeel.scale(8);
	public static final int CELL_HEIGHT = QuaneVikLookAndFeel.scale(14);

	/**
	 * Outer container returned to callers; the scroll bar sits on its line end and the padded
	 * Terminal in its center.
	 */
	JComponent rootComponent = new JPanel();
	public JComponent getRootComponent()
	{
		return rootComponent;
	}

	/**
	 * This is the starting point of the selection.
	 */
	Point dragStart = null;
	/**
	 * This is the ending point of the selection.
	 */
	Point dragEnd = null;


	/**
	 * True between mousePressed and mouseReleased; print checks it so incoming text does not clear
	 * a selection that is still being dragged.
	 */
	private boolean dragging = false;

	/**
	 * Starting cell of selection.
	 */
	private TerminalCell dragStartCell;

	/**
	 * Ending cell of selection.
	 */
	private TerminalCell dragEndCell;

	/**
	 * Color scheme of the terminal; dark when the dark theme switch is on, light otherwise.
	 */
	private SHStyle.ColorType colorType = OEMSwitches.DARK_THEME ? SHStyle.ColorType.DARK : SHStyle.ColorType.LIGHT;

	/**
	 * The terminal model to render.
	 */
	private TerminalModel model;

	private Terminal terminal;

	public class Terminal extends JPanel implements MouseListener,MouseMotionListener
	{
		private final Font font;

		/**
		 * The font is loaded before the listeners are attached, because paint relies on it.
		 */
		private Terminal()
		{
			font = loadFont();
			setDoubleBuffered(true);
			addMouseListener(this);
			addMouseMotionListener(this);
		}

		/**
		 * Minimum, maximum and preferred sizes are all exactly columns by rows cells, so layout
		 * never stretches or shrinks the grid.
		 */
		@Override
		public Dimension getMinimumSize()
		{
			return new Dimension(model.getColumns() * CELL_WIDTH, model.getRows() * CELL_HEIGHT);
		}

		@Override
		public Dimension getMaximumSize()
		{
			return getMinimumSize();
		}

		@Override
		public Dimension getPreferredSize()
		{
			return getMinimumSize();
		}

		@Override
		public void paint(Graphics g)
		{
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			g.setColor(model.getDefaultBackgroundColor());
			g.fillRect(0, 0, getWidth(), getHeight());

			g.setFont(font);

			// The lock is held while the grid is walked so that cells, sizes and the cursor are
			// read as one state; the finally block releases it even if drawing throws.
			model.lock();
			try {
				int width = model.getColumns();
				int height = model.getRows();

				g.setColor(model.getDefaultBackgroundColor());
				g.fillRect(0, 0, width * CELL_WIDTH, height * CELL_HEIGHT);


				// Buffer row shown at the top of the component; without a scroll bar the view
				// always starts at row zero.
				int start = scrollBar == null ? 0 : scrollBar.getValue();
				boolean select = false;
				int y, x;
				for(y = start; y < start + height; y++) {
					for (x = 0; x < width; x++) {
						TerminalCell cell;
						try {
							cell = model.getCell(x, y);
						} catch (IndexOutOfBoundsException ex) {
							// A row or column past the model's storage is skipped rather than
							// drawn, which happens when the view reaches beyond the buffer.
							continue;
						}
						boolean cursorHere = model.getCursorRow() == y && model.getCursorColumn() == x;
						boolean isStartOfSelection = false;
						// Shading starts at the first cell equal to either stored endpoint,
						// whichever comes first in row order, so a backward drag is shaded the
						// same as a forward one.
						if (cell != null && !select && (cell.equals(dragStartCell) || cell.equals(dragEndCell))) {
							select = true;
							isStartOfSelection = true;
						}
						// The cursor stays visible on an empty position by drawing a blank
						// default-colored cell there.
						if (cursorHere && cell == null) {
							cell = new TerminalCell(' ', model.getDefaultBackgroundColor(), model.getDefaultForegroundColor());
						}
						if (cell != null) {
							int px = x * JTerminal.CELL_WIDTH;
							// Converts the buffer row back to a screen row by subtracting the
							// scroll offset; for example, with start 5, buffer row 7 is drawn at 2
							// * CELL_HEIGHT - 1.
							int py = (y - start) * JTerminal.CELL_HEIGHT - 1;

							// At the cursor the colors are swapped, filling with the foreground
							// color and later drawing the character in the background color.
							g.setColor(cursorHere ? cell.getForegroundColor() : cell.getBackgroundColor());
							//Draws selection Color.
							if (select) {
								g.setColor(new Color(82,82,82));
							}
							
							g.fillRect(px, py, CELL_WIDTH, CELL_HEIGHT);
							FontMetrics fontMetrics = g.getFontMetrics();
								//The amount of padding above the main letter area.
							int leading = fontMetrics.getLeading();
								//The size of the main letter area from top to bottom. (Includes diacritics)
							int ascent = fontMetrics.getAscent();
								//The baseline height is #padding# + #ascent#
							int baseHeight = leading + ascent;
								//The amount of padding beneath the main letter area.
							int descent = fontMetrics.getDescent();
							
							g.setColor(cursorHere ? cell.getBackgroundColor() : cell.getForegroundColor());
							//Renders the text of the letter.
							g.drawChars(new char[] {cell.getCharacter()}, 0, 1, px , py+(CELL_HEIGHT-descent));
							if (select) {
								// When the selection has only one cell, or one endpoint is
								// missing, shading stops right after the cell where it began;
								// otherwise it stops at the next cell that equals either endpoint.
								if(isStartOfSelection) {
									if (dragStartCell == null || dragEndCell == null || dragStartCell.equals(dragEndCell)) {
										select = false;
									}
								}
								else if(cell.equals(dragStartCell) || cell.equals(dragEndCell)) {
									select = false;
								}
							}
						}
					}
				}
			} finally {
				model.unlock();
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {

		}

		/**
		 * Triggers when the mouse is pressed.
		 * This also begins a drag.
		 * @param e  point of the mouse click.
		 */
		public void mousePressed(MouseEvent e)
		{
			// A press starts a new selection by dropping both stored cells; they are found again
			// on the next drag or multi-click.
			dragStart = e.getPoint();
			dragEnd = null;
			dragStartCell = null;
			dragEndCell = null;
			dragging = true;
			repaint();
		}

		/**
		 * Triggers when the mouse has been released.
		 * A triple click selects the line, a double click selects the word.
		 * @param e
		 */
		public void mouseReleased(MouseEvent e)
		{
			dragging = false;
			// Triple click: the start is moved to column 0, and the end is set to the last
			// non-null cell in that row. The +1 keeps the point inside that cell's column.
			if(e.getClickCount() == 3) {
				dragStart.x = 0;
				dragEnd = new Point(dragStart);
				int column = xToColumn(dragStart.x);
				int row = yToRow(dragStart.y);
				for(int i=column; i<getModel().getColumns(); i++){
					TerminalCell cursor = getModel().getCell(i, row);
					if(cursor!=null){
						dragEnd.x = i*CELL_WIDTH+1;
					}

				}
				updateSelection();
				repaint();
			}
			else if(e.getClickCount() == 2){
				// Double click: both ends grow outward one cell width at a time while the cell
				// under the point holds a letter or digit. Growth stops at a null cell, a
				// non-alphanumeric cell, or the grid edge.
				dragEnd = new Point(dragStart);
				int xStartNew = dragStart.x;
				int xFinalNew = dragStart.x;
				while(xStartNew >= 0){
					TerminalCell terminalCell = pointToCell(new Point(xStartNew,dragStart.y));
					if(terminalCell == null){
						break;
					}
					if(!Character.isLetterOrDigit(terminalCell.getCharacter())){
						break;
					}
					dragStart.x = xStartNew;
					xStartNew -= CELL_WIDTH;
				}
				while(xFinalNew < model.getColumns() * CELL_WIDTH -1){
					TerminalCell terminalCell = pointToCell(new Point(xFinalNew,dragEnd.y));
					if(terminalCell == null){
						break;
					}
					if(!Character.isLetterOrDigit(terminalCell.getCharacter())){
						break;
					}
					dragEnd.x = xFinalNew;
					xFinalNew += CELL_WIDTH;
				}
				updateSelection();
				repaint();
			}
		}

		

		public void mouseEntered(MouseEvent e) {

		}

		public void mouseExited(MouseEvent e) {

		}

		/**
		 * Used in dragging.
		 * @param e
		 */
		public void mouseDragged(MouseEvent e)
		{
			dragEnd = e.getPoint();
			updateSelection();
			repaint();
		}

		public void mouseMoved(MouseEvent e) {

		}

		private void updateSelection() {
			TerminalCell tmp;
			// An endpoint that maps to no cell keeps its previous value, so the selection does not
			// vanish when the pointer moves over empty space.
			tmp = pointToCell(dragStart);
			if(tmp != null){
				dragStartCell = tmp;
			}
			tmp = pointToCell(dragEnd);
			if(tmp != null){
				dragEndCell = tmp;
			}
		}

		private TerminalCell pointToCell(Point dragPoint) {
			int width = getWidth();
			int height = getHeight();
			// Clamps the point to the component's bounds, so a drag outside the component maps to
			// the nearest edge cell.
			int x = Math.max(0,dragPoint.x);
			int y = Math.max(0,dragPoint.y);

			x = Math.min(width,x);
			y = Math.min(height,y);
			TerminalCell nearestCell = model.getNearestCell(xToColumn(x),yToRow(y));
			return nearestCell;
		}
		private int yToRow(int y) {
			int start = scrollBar == null ? 0 : scrollBar.getValue();
			// Adds the scroll offset so that the row is a buffer row; for example, with start 10
			// and y = 3 * CELL_HEIGHT + 2, the result is 13.
			int row = start + (y / CELL_HEIGHT);
			return row;
		}
		private int xToColumn(int x) {
			return x / CELL_WIDTH;
		}

	}


	public JTerminal() {
		// Uses a fresh VT100 model with no text output listener.
		this(new Vt100TerminalModel(),null);
	}

	public JTerminal(TerminalModel model, TextOutputListener outputListener)
	{
		// The model must be set before init, because init reads the row count, the buffer size and
		// the colors.
		setModel(model);
		if(model instanceof Vt100TerminalModel){
			((Vt100TerminalModel)model).setTerminalScroller(this);
			((Vt100TerminalModel)model).setTextOutputListener(outputListener);
		}
		init();
	}

	private void init()
	{
		rootComponent.setLayout(new BorderLayout(0, 0));
		rootComponent.addFocusListener(this);

		int rows = model.getRows();
		int bufferSize = model.getBufferSize();
		// A scroll bar is only created when the buffer holds more rows than are displayed. Its
		// extent is one screen of rows and its maximum is bufferSize + 1; every adjustment
		// repaints at the new offset.
		if (bufferSize > rows)
		{
			scrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, rows, 0, bufferSize + 1);
			scrollBar.addAdjustmentListener((AdjustmentEvent evt) ->
			{
				rootComponent.repaint();
			});
			rootComponent.add(BorderLayout.AFTER_LINE_ENDS,scrollBar);
		}

		terminal = new Terminal();
		// Disabling focus traversal keys lets Tab key events reach the terminal instead of moving
		// focus away.
		terminal.setFocusTraversalKeysEnabled(false);

		terminal.addFocusListener(this);
		// The GridLayout wrapper gives the terminal a 3-pixel border in the background color, so
		// text does not touch the edges.
		JPanel padded = new JPanel(new GridLayout(1,1));
		padded.setBorder(SHBorderFactory.createLineBorder(model.getDefaultBackgroundColor(),3));
		padded.add(terminal);
		rootComponent.add(BorderLayout.CENTER, padded);
		rootComponent.repaint();

	}
	/**
	 * Shared by all instances; loadFont fills it once and returns the cached value after that.
	 */
	static Font font;

	private static Font loadFont()
	{
		if(font != null)
		{
			return font;
		}

		try {
			String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			// Uses Consolas on Windows or Monaco on macOS when installed, and otherwise the
			// logical Monospaced font. The size is CELL_HEIGHT - 2, and any error falls back to
			// Monospaced.
			if (OS.isWindows()) {
				if (ArrayUtils.contains(fonts, "Consolas")) {
					font = new Font("Consolas", Font.PLAIN, CELL_HEIGHT - 2);
				}
			} else if (OS.isMacOS()) {
				if (ArrayUtils.contains(fonts, "Monaco")) {
					font = new Font("Monaco", Font.PLAIN, CELL_HEIGHT - 2);
				}
			}

			if (font == null) {
				font = new Font(Font.MONOSPACED, Font.PLAIN, CELL_HEIGHT - 2);
			}
		} catch(Throwable t)
		{
			t.printStackTrace();
			font = new Font(Font.MONOSPACED, Font.PLAIN, CELL_HEIGHT - 2);
		}
		return font;
	}
	private JScrollBar scrollBar;

	public Terminal getTerminal() {
		return terminal;
	}

	public TerminalModel getModel()
	{
		return model;
	}
	/**
	 *  Sets the model of the terminal component.
	 *
	 * @param model The new terminal model.
	 */
	public void setModel(TerminalModel model)
	{
		// Rejects null up front, since paint and every size query call the model directly.
		if (model == null) throw new NullPointerException("model");
		this.model = model;
	}

	public void print(String str) {
		// Incoming text clears the current selection unless a drag is in progress.
		if(!dragging) {
			clearSelection();
		}
		model.print(str);
	}

	private void clearSelection() {
		dragStart = null;
		dragEnd = null;
		dragStartCell = null;
		dragEndCell = null;
		rootComponent.repaint();
	}

	public void updateScrollBar() {
		if(scrollBar!=null) {
			int start = scrollBar.getValue();
			int cursorRow = model.getCursorRow();
			int startVisibleRow = start;
			int endVisibleRow = startVisibleRow + model.getRows();
			// The scroll range is capped at the smaller of the buffer size and the cursor row, so
			// the user cannot scroll past the rows written so far.
			scrollBar.setMaximum(Math.min(model.getBufferSize(), model.getCursorRow()));
			scrollBar.setVisibleAmount(endVisibleRow - startVisibleRow - 1);

			// Scrolls just far enough to keep the cursor on screen: with 24 rows, start 0 and the
			// cursor on row 30, the value becomes 7, so rows 7 to 30 are shown; a cursor above the
			// view becomes the new top row.
			if(cursorRow >= endVisibleRow) {
				scrollBar.setValue(Math.max(0, cursorRow - model.getRows() + 1));
			}
			else if(cursorRow < startVisibleRow) {
				scrollBar.setValue(cursorRow);
			}
		}

	}


	@Override
	public void focusGained(FocusEvent e) {
		// Focus that lands on the root panel is passed on to the inner Terminal, so that it
		// receives keyboard input.
		if(e.getSource() == rootComponent) {
			System.out.println("[JTerminal:Root] [" + hashCode() + "] Focus gained, assigning focus to terminal.");
			getTerminal().requestFocusInWindow();
		} else
		{
			System.out.println("[JTerminal:Term] [" + hashCode() + "] Focus gained.");
		}
	}
	@Override
	public void focusLost(FocusEvent e) {
		if(e.getSource() == rootComponent) {
			System.out.println("[JTerminal:Root] [" + hashCode() + "] Focus lost.");
		} else
		{
			System.out.println("[JTerminal:Term] [" + hashCode() + "] Focus lost.");
		}
	}

	public void setColorType(SHStyle.ColorType colorType) {
		this.colorType = colorType;
		// Only a scroll bar whose UI is an SHScrollBarUI receives the new color type.
		if(scrollBar != null && scrollBar.getUI() instanceof SHScrollBarUI){
			((SHScrollBarUI)scrollBar.getUI()).setColorType(colorType);
		}
	}

	/**
	 * Returns the selected text and clears the selection.
	 * @return the string in the selectionArea, or null if nothing is selected.
	 */
	public String getSelectionText() {
		if(dragStart == null || dragEnd == null) {
			return null;
		}
		StringBuilder buffer = new StringBuilder();
		int start = scrollBar == null ? 0 : scrollBar.getValue();
		// The pixel endpoints are turned into cells using the scroll offset as it is now; if
		// CELL_WIDTH is 8 and CELL_HEIGHT is 14, the point (20, 30) with start 0 gives column 2,
		// row 2.
		int columnStart = dragStart.x / CELL_WIDTH;
		int rowStart = start + dragStart.y / CELL_HEIGHT;
		int columnEnd = dragEnd.x / CELL_WIDTH;
		int rowEnd = start + dragEnd.y / CELL_HEIGHT;
		// Endpoints are put in order by row, and by column on a single row; the first row starts at columnStart, the
		// last ends at columnEnd inclusive, and middle rows are full width.
		if(rowStart > rowEnd) {
			int tmp = rowStart;
			rowStart = rowEnd;
			rowEnd = tmp;
			tmp = columnStart;
			columnStart = columnEnd;
			columnEnd = tmp;
		}
		if(rowStart == rowEnd && columnStart > columnEnd) {
			int tmp = columnStart;
			columnStart = columnEnd;
			columnEnd = tmp;
		}
		// Negative coordinates are clamped to zero, and the loop's bounds check skips cells beyond
		// the columns or the buffer.
		rowStart = Math.max(0,rowStart);
		rowEnd = Math.max(0,rowEnd);
		columnStart = Math.max(0,columnStart);
		columnEnd = Math.max(0,columnEnd);
		for (int row = rowStart; row <= rowEnd; row++) {
			int colStart = 0;
			int colEnd = model.getColumns();
			if(row == rowStart){
				colStart = columnStart;
			}
			if(row == rowEnd) {
				colEnd = columnEnd + 1;
			}
			for(int col = colStart; col < colEnd; col++) {
				if(col >= 0 && row >= 0 && col < model.getColumns() && row < model.getBufferSize()){
					TerminalCell cell = model.getCell(col, row);
					if(cell != null) {
						// Null cells add nothing, and rows are joined with no separator between
						// them.
						buffer.append(cell.getCharacter());
					}
				}
			}
		}
		// Reading the selection also clears it and repaints, so a second call returns null.
		clearSelection();
		return buffer.toString();
	}
}
