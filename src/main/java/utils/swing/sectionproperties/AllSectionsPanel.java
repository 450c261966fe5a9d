/*
 * Shows a scrolling list of section tiles and swaps to a detail view of one section when a tile is
 * clicked. SectionRow builds rows of SectionCell tiles, links each tile with its Section and
 * registers it with the panel. The detail view has a top bar with a back button, the section's
 * title and replaceable right-hand contents. Callers add every row with addSectionRow, then call
 * finish, which gives all cells the widest cell's width and packs the rows to the top.
 */
package utils.swing.sectionproperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.FadePanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public abstract class AllSectionsPanel extends FadePanel implements MouseListener
{
	protected GbPanel allSectionsPanel = new GbPanel();
	protected JScrollPane allSectionsScroller;
	protected JPanel specificSectionPanel = new JPanel(new BorderLayout());
	
	private GbPanel topPanel = new GbPanel();
	private JLabel specificSectionTitle = new JLabel();
	protected JButton back = new JButton("<<<");
	
	private JPanel rightContentPanel = new JPanel(new GridLayout(1,1));
	
	/**
	 * Every cell added through any SectionRow; finish reads it to equalize widths.
	 */
	private ArrayList<SectionCell> allCells = new ArrayList<SectionCell>();
	
	public AllSectionsPanel()
	{
		super(350);
		
		// initUI is overridable and runs inside this constructor, before subclass fields are
		// initialized, so overrides must not rely on them.
		initUI();
	}
	
	private void addCellToList(SectionCell cell)
	{
		allCells.add(cell);
	}
	/**
	 * Hook for subclasses, called from initUI after the back button is placed and its listener
	 * added.
	 */
	protected void initBackButton()
	{
		
	}	
	
	public void switchToAllSectionsPanel()
	{
		setContentComponent(allSectionsScroller);
	}
	
	public void switchToSpecificSectionPanel()
	{
		setContentComponent(specificSectionPanel);
	}
	
	public JComponent getRootComponent()
	{
		return this;
	}
	
	@SuppressWarnings("serial")
	protected void initUI()
	{		
		allSectionsScroller = new JScrollPane(allSectionsPanel);
		allSectionsScroller.setBorder(SHBorderFactory.createEmptyBorder());
		allSectionsScroller.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		allSectionsScroller.getHorizontalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		allSectionsScroller.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		allSectionsScroller.getHorizontalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		
		// Back button fixed at the west, title taking the spare width, right contents in the last
		// column.
		topPanel.add(back, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		topPanel.add(specificSectionTitle, 1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		topPanel.add(rightContentPanel, 2, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		
		topPanel.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY), SHBorderFactory.createEmptyBorder(5, 5, 5, 5)));
		
		topPanel.setBackground(Color.WHITE);
		rightContentPanel.setBackground(Color.WHITE);
		
		back.addMouseListener(this);
		
		specificSectionTitle.setHorizontalAlignment(SwingConstants.CENTER);
		specificSectionTitle.setFont(SHStyle.largeFont);
		
		initBackButton();
		
		switchToAllSectionsPanel();
	}
	
	/**
	 * Each row goes at gridy equal to the current component count, so rows stack in call order;
	 * rows added after finish would sit below its filler.
	 */
	public void addSectionRow(SectionRow row)
	{
		JPanel rowWrapper = new ColorPropagatingPanel();
		
		GbPanelWrapper wrapper = new GbPanelWrapper(rowWrapper);
		
		wrapper.add(row, 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		
		allSectionsPanel.add(rowWrapper, 0, allSectionsPanel.getComponentCount(), 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		// The count includes the new row, so the first, third and later odd rows get a white
		// background.
		if (allSectionsPanel.getComponentCount()%2==0)
		{
			rowWrapper.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY), SHBorderFactory.createEmptyBorder(4, 5, 0, 5)));
		}
		else
		{
			rowWrapper.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY), SHBorderFactory.createEmptyBorder(4, 5, 0, 5)));
			rowWrapper.setBackground(Color.white);
		}
	}
	
	/************************************************************
	 * Give all cells the same width and fill the remaining space
	 ************************************************************/
	public void finish()
	{
		// Takes the widest natural width among all cells and gives it to each of them; with
		// natural widths 96 and 130, both become 130 wide while the height stays unchanged.
		int width = 0;
		
		for (SectionCell cell : allCells)
			width = Math.max(cell.getRequiredWidth(), width);
		
		for (SectionCell cell : allCells)
			cell.setMinimumWidth(width);
		
		// Filler with weights 1,1 takes the leftover space so the rows stay packed at the top.
		allSectionsPanel.add(new JPanel(), 0, allSectionsPanel.getComponentCount(), 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
	}
	
	/**
	 * GridLayout(1,0) puts all cells in a single row of equal columns.
	 */
	@SuppressWarnings("serial")
	public static class SectionRow extends ColorPropagatingPanel
	{
		private AllSectionsPanel asPanel;
		
		public SectionRow(AllSectionsPanel asPanel)
		{
			setLayout(new GridLayout(1,0));
			
			this.asPanel = asPanel;
		}

		public void setAllSectionsPanel(AllSectionsPanel asPanel)
		{
			this.asPanel = asPanel;
		}
		
		/**
		 * Links section and cell both ways and registers the cell for finish; asPanel must be set
		 * first, or addCellToList throws NullPointerException.
		 */
		public void addSection(Section section)
		{
			SectionCell cell = new SectionCell(section);
			
			cell.setAllSectionsPanel(asPanel);
			
			section.setSectionCell(cell);
			
			add(cell);
			
			asPanel.addCellToList(cell);
		}
	}
	
	@SuppressWarnings("serial")
	public static class SectionCell extends ColorPropagatingPanel implements MouseListener
	{
		private Section section;
		private AllSectionsPanel asPanel;
		private JPanel cellContents = new ColorPropagatingPanel(new BorderLayout());
		private JLabel text = new JLabel();
		private JLabel icon = new JLabel();
		private Color backgroundColor;
		private boolean showError = false;
		/**
		 * One Dimension serves as preferred, minimum and maximum size, so the layout neither
		 * stretches nor shrinks the cell, and setMinimumWidth changes all three by mutating it.
		 */
		Dimension size = new Dimension(QuaneVikLookAndFeel.scale(110),QuaneVikLookAndFeel.scale(90));
		private String incompleteText;
		
		public SectionCell(Section section)
		{
			this.section = section;
			
			setLayout(new BorderLayout());
			
			updateCell();
			
			
			icon.setHorizontalAlignment(SwingConstants.CENTER);
			text.setHorizontalTextPosition(SwingConstants.CENTER);
			text.setHorizontalAlignment(SwingConstants.CENTER);
			
			cellContents.add(icon, BorderLayout.NORTH);
			cellContents.add(text, BorderLayout.CENTER);
			add(cellContents, BorderLayout.CENTER);
			
			addMouseListener(this);
			// Listening on the labels too makes a release over the icon or the text open the
			// section.
			icon.addMouseListener(this);
			text.addMouseListener(this);
			
			setBorder(SHBorderFactory.createEmptyBorder(2, 10, 0, 10));
		}
						
		@Override
		/***********************************************************
		 * Get the preferred size of this cell
		 ***********************************************************/
		public Dimension getPreferredSize()
		{
			return size;
		}
		
		@Override
		/***********************************************************
		 * Get the minimum size of this cell
		 ***********************************************************/
		public Dimension getMinimumSize()
		{
			return size;
		}
		
		@Override
		/***********************************************************
		 * Get the maximum size of this cell
		 ***********************************************************/
		public Dimension getMaximumSize()
		{
			return size;
		}
		
		/***********************************************************
		 * Update the icon and text of the cell; long names are
		 * broken at the space closest to the middle
		 ***********************************************************/
		public void updateCell()
		{
			icon.setIcon(section.getLargeIcon());
			
			String sectionName = section.getSectionName();
			
			// For "Advanced Network Settings" (25 characters, middle 12) the spaces are at 8 and
			// 16; only a strictly closer space replaces the earlier one, so the tie keeps 8,
			// giving "Advanced<BR>Network Settings".
			if (sectionName.length() > 18)
			{
					String[] words = sectionName.split(" ");
					
					if (words.length > 1)
					{
						int middle = sectionName.length()/2;
					
						int space = 0;
						int nearestSpace = 0;
						
						for (int i = 0; i < words.length-1; ++i)
						{
							if (i > 0)
								++space;
							
							space += words[i].length();
							
							if (i == 0)
								nearestSpace = space;
							else if (Math.abs(nearestSpace-middle) > Math.abs(space-middle))
								nearestSpace = space;
						}

						sectionName = sectionName.substring(0, nearestSpace) + "<BR>" + sectionName.substring(nearestSpace+1);
					}
			}
			
			// The html prefix makes JLabel render the centered lines, including any inserted <BR>.
			if(!showError)
				text.setText("<html><center>" + sectionName);
			else
				text.setText("<html><center>" + sectionName + "<BR><font color=red>" + incompleteText + "</font>");
			
			text.repaint();
		}
		
		public void setAllSectionsPanel(AllSectionsPanel asPanel)
		{
			this.asPanel = asPanel;
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {}

		@Override
		public void mousePressed(MouseEvent e) {}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			asPanel.selectSection(section);
		}

		@Override
		public void mouseEntered(MouseEvent e) {}

		@Override
		public void mouseExited(MouseEvent e) {}
		
		/**
		 * Only stores the state; the label shows it on the next updateCell call.
		 */
		public void showError(boolean isValid, String errorText)
		{
			incompleteText = errorText;
			showError = !isValid;
		}

		public void setMinimumWidth(int minimumWidth)
		{
			size.width = minimumWidth;
		}

		public int getRequiredWidth()
		{
			// Skips the fixed size this class returns and asks the layout for the contents'
			// natural width.
			return super.getPreferredSize().width;
		}
	}

	public void setRightContents(JComponent childPanel)
	{
		rightContentPanel.removeAll();
		rightContentPanel.add(childPanel);
		// The change can happen while the panel is shown, so layout and painting are refreshed.
		rightContentPanel.revalidate();
		rightContentPanel.repaint();
	}
	
	protected void selectSection(Section section)
	{
		specificSectionTitle.setText(section.getSectionName());
		specificSectionTitle.setIcon(section.getLargeIcon());
		// removeAll also drops topPanel, so it is added back above the section's root component.
		specificSectionPanel.removeAll();
		specificSectionPanel.add(topPanel, BorderLayout.NORTH);
		// A root with more than one child is wrapped in a scroll pane; otherwise it is added
		// directly.
		if(section.getRootComponent().getComponentCount() > 1)
		{
			JScrollPane pane = new JScrollPane(section.getRootComponent());
			pane.setBorder(SHBorderFactory.createEmptyBorder());
			specificSectionPanel.add(pane, BorderLayout.CENTER);
		}
		else
		specificSectionPanel.add(section.getRootComponent(), BorderLayout.CENTER);
		specificSectionPanel.revalidate();
		
		switchToSpecificSectionPanel();
	}

	@Override
	public void mouseClicked(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		// A release on the back button returns to the section list.
		switchToAllSectionsPanel();
	}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}
}
