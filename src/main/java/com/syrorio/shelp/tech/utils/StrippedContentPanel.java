/*
 * Stacks sections top to bottom in a GbPanel, each placed on the next free grid row (the parent's
 * current component count), and later paints them in alternating background colours. Callers add
 * sections through the addContent variants, optionally add a vertical filler last, then call
 * setBackgroundColours once every row is in place, because striping is computed from the
 * components present at that moment. TitledSection puts a component under an optional title label
 * and an optional expand button that notifies a StrippedContentPanelListener.
 * ExpandableTitledSection hides its content until its title is clicked. lastColor keeps the colour
 * of the last striped row so the filler and callers can match it.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.tech.access.AccessStyle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class StrippedContentPanel {
	private GbPanel parentPanel;
	/**
	 * When true the first striped row gets the darker colour; false shifts the alternation by one
	 * row.
	 */
	private boolean startDark;
	private Font titleFont;
	//Could be set as parameters
	private Color backgroundDarker=SHStyle.PANEL_BACKGROUND_MEDIUM;
	private Color backgroundLighter=SHStyle.PANEL_BACKGROUND_LIGHT;
	/**
	 * Added to the 4-pixel top and bottom empty border of each striped row, so a padding of 2
	 * gives 6 pixels.
	 */
	private int topBottomPadding = 0;
	private Insets zeroInsets = new Insets(0, 0, 0, 0);
	/**
	 * Stays null until setBackgroundColours has striped at least one visible row.
	 */
	private Color lastColor;

	/**
	 * Like the colour and padding setters, this only takes effect at the next setBackgroundColours
	 * call.
	 */
	public void setStartDark(boolean b){
		startDark=b;
	}
	
	public Color getLastColor(){
		return lastColor;
	}
	
	public void setBackgroundColors(Color dark, Color light){
		backgroundDarker=dark;
		backgroundLighter=light;
	}
	
	public void setTopBottomPadding(int padding){
		topBottomPadding=padding;
	}
	
	public StrippedContentPanel(GbPanel parentPanel){
		this(parentPanel, true);
	}

	public StrippedContentPanel(GbPanel parentPanel, boolean startDark) {
		this.startDark = startDark;
		this.parentPanel = parentPanel;
	}

	public void setTitleFont(Font titleFont) {
		this.titleFont = titleFont;
	}

	public JPanel addVerticalFiller() {
		JPanel panel = new JPanel();
		panel.setPreferredSize(new Dimension(1, 1));
		panel.setMinimumSize(panel.getPreferredSize());
		// The weighty of 1000, against 0 for plain sections and 1 for grab-vertical ones, lets the
		// filler take nearly all spare height and push the sections to the top;
		// setBackgroundColours by default treats the last component as this filler.
		parentPanel.add(panel, 0, parentPanel.getComponentCount(), 1, 1, 10, 1000, GridBagConstraints.NORTH, GridBagConstraints.BOTH, zeroInsets);
		return panel;
	}

	public TitledSection addContent(JComponent jc, String title) {
		return addContent(jc, title, true);
	}

	public TitledSection addContent(JComponent jc, String title, boolean allowChangeBackground) {
		TitledSection tmp = new TitledSection(jc, title, null, null, allowChangeBackground, titleFont);
		// Weighty 0 with horizontal fill keeps the section at its preferred height while it
		// stretches to the panel's width.
		parentPanel.add(tmp, 0, parentPanel.getComponentCount(), 1, 1, 10, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, zeroInsets);
		return tmp;
	}

	public TitledSection addContentGrabVertical(JComponent jc, String title, boolean allowChangeBackground) {
		TitledSection tmp = new TitledSection(jc, title, null, null, allowChangeBackground, titleFont);
		// Weighty 1 with BOTH fill lets this section share the spare height, though a later filler
		// with weight 1000 still takes most of it.
		parentPanel.add(tmp, 0, parentPanel.getComponentCount(), 1, 1, 10, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, zeroInsets);
		return tmp;
	}

	/**
	 * The title button appears only when a listener is given, and this variant always allows
	 * background striping.
	 */
	public TitledSection addContent(JComponent jc, String title, StrippedContentPanelListener listener, String tooltip) {
		TitledSection tmp = new TitledSection(jc, title, listener, tooltip, true, titleFont);
		parentPanel.add(tmp, 0, parentPanel.getComponentCount(), 1, 1, 10, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, zeroInsets);
		return tmp;
	}

	public ExpandableTitledSection addExpandableContent(JComponent jc, String title) {
		ExpandableTitledSection tmp = new ExpandableTitledSection(jc, title);
		parentPanel.add(tmp, 0, parentPanel.getComponentCount(), 1, 1, 10, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, zeroInsets);
		return tmp;
	}

	/**
	 * Builds a standalone section in the default large title font; it is not added to any parent.
	 */
	public static JPanel createTitledSection(JComponent main, String title) {
		return new TitledSection(main, title, null, null, true, null);
	}

	public static class TitledSection extends JPanel implements ActionListener {
		public JComponent main;
		public JLabel titleLabel;
		private StrippedContentPanelListener listener;
		private JButton titleButton;
		private boolean allowChangeBackground;

		public TitledSection(JComponent main, String title, StrippedContentPanelListener listener, String tooltip, boolean allowChangeBackground, Font titleFont) {
			super(new BorderLayout());
			this.allowChangeBackground=allowChangeBackground;
			this.main = main;
			this.listener = listener;
			add(main, BorderLayout.CENTER);
			// Without a title only the content is shown and titleLabel stays null, so
			// setLabelAlignment must not be called on such a section.
			if (title != null) {
				GbPanel topPanel = new GbPanel();
				titleLabel = new JLabel();
				titleLabel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 5, 0));
				if (titleFont == null) {
					titleLabel.setFont(SHStyle.largeFont);
				}else{
					titleLabel.setFont(titleFont);
				}
				titleLabel.setText(title);
				topPanel.add(titleLabel, 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
				add(topPanel, BorderLayout.NORTH);
				// The button exists only with both a title and a listener, which is why
				// setButtonHeight checks for null.
				if (listener != null) {
					titleButton = new JButton(ImageLoader.getImageIcon("images/svg/arrows/expand-down.svg,16"));
					titleButton.setToolTipText(tooltip);
					titleButton.addActionListener(this);
					topPanel.add(titleButton, 1, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
				}
			}
		}

		public void setButtonHeight(int height) {
			if (titleButton != null) {
				SwingUtil.setHeight(titleButton, height);
			}
		}

		@Override
		public String toString() {
			if (titleLabel != null) {
				return titleLabel.getText();
			}
			return super.toString();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Hiding the button first means each section can report expansion only once.
			titleButton.setVisible(false);
			listener.sectionExpanded();
		}

		public void setLabelAlignment(int swingConstantsAlignment) {
			titleLabel.setHorizontalAlignment(swingConstantsAlignment);
		}
	}

	/**
	 * Non-static so it can read the enclosing instance's titleFont when constructed; it starts
	 * collapsed with a right-arrow icon.
	 */
	class ExpandableTitledSection extends TitledSection implements MouseListener {
		public ExpandableTitledSection(JComponent main, String title) {
			super(main, title, null, null, true, titleFont);
			titleLabel.setIcon(ImageLoader.getImageIcon("images/glyph/glyph_rightarrow.png"));
			titleLabel.addMouseListener(this);
			main.setVisible(false);
		}

		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
		}

		/**
		 * Each release on the title toggles the content and swaps the arrow icon; the other mouse
		 * events do nothing.
		 */
		@Override
		public void mouseReleased(MouseEvent e) {
			boolean visible = !main.isVisible();
			main.setVisible(visible);
			if (visible) {
				titleLabel.setIcon(ImageLoader.getImageIcon("images/glyph/glyph_downarrow.png"));
			} else {
				titleLabel.setIcon(ImageLoader.getImageIcon("images/glyph/glyph_rightarrow.png"));
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}
	}

	public void setBackgroundColours() {
		setBackgroundColours(true);
	}
	
	/**
	 * Visible rows are striped in order, skipping hidden components and sections built with
	 * allowChangeBackground false, which do not advance the count. Example with startDark true
	 * (dark=0) and three eligible rows: counts 0, 1, 2 give dark, light, dark. The first striped
	 * row gets only the empty border; later ones add a 1-pixel top line as a separator.
	 */
	public void setBackgroundColours(boolean hasFiller) {
		int count=0;
		int dark=0;
		if(!startDark){
			dark=1;
		}
		// With four components and a filler, max is 3, so indices 0 to 2 are striped and index 3
		// is coloured after the loop.
		int max = parentPanel.getComponentCount() - 1;  //assume the last added is the filler
		if (!hasFiller) {
			max++;
		}

		for (int i = 0; i < max; i++) {
			// Every child of the parent must be a JComponent, or this cast fails.
			JComponent component = (JComponent) parentPanel.getComponent(i);
			if (component.isVisible() && (!(component instanceof TitledSection) || (((TitledSection) component).allowChangeBackground))) {
				if (count > 0) {
					component.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, AccessStyle.DETAILS_CONTENT_BORDER), SHBorderFactory.createEmptyBorder(4 + topBottomPadding, 4, 4 + topBottomPadding, 4)));
				}else{
					component.setBorder(SHBorderFactory.createEmptyBorder(4 + topBottomPadding, 4, 4 + topBottomPadding, 4));
				}
				if (count%2 == dark) {
					component.setBackground(backgroundDarker);
				}else{
					component.setBackground(backgroundLighter);
				}
				lastColor=component.getBackground();
				// Only direct children take the row's colour, so deeper nested panels keep their
				// own background.
				for (Component child : component.getComponents()) {
					child.setBackground(component.getBackground());
				}
				count++;
			}
		}
		// If the parent holds only the filler, max is 0 and the filler is left as is; lastColor
		// may still be null when no row was striped.
		if (max > 0 && hasFiller) {
			JComponent filler = (JComponent) parentPanel.getComponent(max);
			filler.setBackground(lastColor);
		}
		parentPanel.repaint();
	}

	/**
	 * Called when the expand button on a TitledSection is pressed.
	 */
	public interface StrippedContentPanelListener {
		public void sectionExpanded();
	}
}
