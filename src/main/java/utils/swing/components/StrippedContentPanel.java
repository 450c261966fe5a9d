/*
 * Builds a vertical stack of rows inside a caller-supplied GbPanel, each appended at the next free
 * grid row and stretched to full width, optionally wrapped in a titled section with a one-shot
 * action button or a click-to-collapse header. Callers add rows, usually append a vertical filler
 * last, then call setBackgroundColours, which paints visible rows in alternating shades, separates
 * them with a thin top line and pads them. The filler must stay the last child, because
 * removeVerticalFiller and setBackgroundColours both treat the last component as the filler.
 * removeContent closes the gap a removed row leaves by shifting later rows up.
 */
package utils.swing.components;

import javax.swing.border.Border;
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

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;
import utils.switches.oem.OEMSwitches;

public class StrippedContentPanel {
	
	private final Icon expandIcon;

	private final Icon contractIcon;

	/**
	 * Only affects the next setBackgroundColours call; rows already painted keep their colours.
	 */
	public void setStartDark(boolean startDark) {
		this.startDark = startDark;
	}
	/**
	 * Null until setBackgroundColours has painted at least one row.
	 */
	public Color getLastColor() {
		return lastColor;
	}
	public void setBackgroundColors(Color dark,Color light) {
		backgroundDarker = dark;
		backgroundLighter = light;
	}
	public void setTopBottomPadding(int topBottomPadding) {
		this.topBottomPadding = topBottomPadding;
	}
	private GbPanel parentPanel;
	private boolean startDark;
	private Font titleFont;

	/**
	 * Defaults startDark to true, so the first painted row takes the darker colour.
	 */
	public StrippedContentPanel(final GbPanel parentPanel,Icon expandIcon, Icon contractIcon) {
		this(parentPanel,true,expandIcon,contractIcon);
	}
	

	public StrippedContentPanel(final GbPanel parentPanel,boolean startDark,Icon expandIcon,Icon contractIcon) {
		this.startDark = startDark;
		this.parentPanel = parentPanel;
		this.expandIcon = expandIcon;
		this.contractIcon = contractIcon;
	}
	
	public void setTitleFont(Font titleFont) {
		this.titleFont = titleFont;
	}


	/**
	 * In dark theme both shades move one step darker, so the medium shade is the lighter colour
	 * there and the darker colour otherwise.
	 */
	private Color backgroundDarker = !OEMSwitches.DARK_THEME?SHStyle.PANEL_BACKGROUND_MEDIUM:SHStyle.PANEL_BACKGROUND_DARK;
	private Color backgroundLighter = !OEMSwitches.DARK_THEME?SHStyle.PANEL_BACKGROUND_LIGHT:SHStyle.PANEL_BACKGROUND_MEDIUM;
	private int topBottomPadding = 0;
	private Insets zeroInsets = new ScaledInsets(0, 0, 0, 0);

	/**
	 * Removes whatever component is last, so call it only when the filler is last, before
	 * appending more rows, then add the filler again.
	 */
	public void removeVerticalFiller() {
		if (parentPanel.getComponentCount() > 0)
			parentPanel.remove(parentPanel.getComponentCount() - 1);
	}

	/**
	 * The 1x1 preferred size keeps the filler from demanding space, while the large value passed
	 * where content rows pass 0 or 1, with BOTH fill, lets it soak up leftover height below the
	 * rows.
	 */
	public JPanel addVerticalFiller() {
		JPanel panel = new JPanel();
		panel.setPreferredSize(new Dimension(1, 1));
		panel.setMinimumSize(panel.getPreferredSize());
		parentPanel.add(panel, 0, parentPanel.getComponentCount(), 1, 1, 10, 1000, GridBagConstraints.NORTH, GridBagConstraints.BOTH, zeroInsets);
		return panel;
	}

	public TitledSection addContent(JComponent jc, String title) {
		return addContent(jc, title, true);
	}
	/**
	 * With allowChangeBackground false, setBackgroundColours leaves this row's colours and border
	 * alone and does not count it when alternating.
	 */
	public TitledSection addContent(JComponent jc, String title, boolean allowChangeBackground) {
		TitledSection tmp = new TitledSection(jc, title, null, null, allowChangeBackground,titleFont,null);
		parentPanel.add(tmp, 0, parentPanel.getComponentCount(), 1, 1, 10, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, zeroInsets);
		return tmp;
	}
	
	
	public TitledSection addContentGrabVertical(JComponent jc, String title) {
		return addContentGrabVertical(jc, title, true);
	}

	/**
	 * Padding inside each striped row, in place of the default 4 (plus the top/bottom padding).
	 */
	public void setInsets(Insets insets) {
		this.insets = insets;
	}

	private Insets insets = null;

	/**
	 * Explicit insets replace the default entirely, so topBottomPadding is ignored once they are
	 * set; without them, topBottomPadding 6 gives an empty border of 10, 4, 10, 4.
	 */
	private Border rowPadding() {
		if (insets != null) return SHBorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right);
		return SHBorderFactory.createEmptyBorder(4 + topBottomPadding, 4, 4 + topBottomPadding, 4);
	}

	/**
	 * Unlike addContent, fills in both directions and passes 1 instead of 0, so this row takes a
	 * share of spare height alongside the filler.
	 */
	public TitledSection addContentGrabVertical(JComponent jc, String title, boolean allowChangeBackground) {
		TitledSection tmp = new TitledSection(jc, title, null, null, allowChangeBackground,titleFont,null);
		parentPanel.add(tmp, 0, parentPanel.getComponentCount(), 1, 1, 10, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, zeroInsets);
		return tmp;
	}

	/**
	 * The listener is what makes TitledSection create the title button; a null listener gives a
	 * plain title.
	 */
	public TitledSection addContent(JComponent jc, String title, StrippedContentPanelListener listener, String tooltip) {
		TitledSection tmp = new TitledSection(jc, title, listener, tooltip, true, titleFont,null);
		parentPanel.add(tmp, 0, parentPanel.getComponentCount(), 1, 1, 10, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, zeroInsets);
		return tmp;
	}
	
	public ExpandableTitledSection addExpandableContent(JComponent jc, String title) {
		ExpandableTitledSection tmp = new ExpandableTitledSection(jc, title);
		parentPanel.add(tmp, 0, parentPanel.getComponentCount(), 1, 1, 10, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, zeroInsets);
		return tmp;
	}
	
	public static JPanel createTitledSection(JComponent main,String title,Icon expandIcon){	
		return new TitledSection(main,title,null,null,true,null,expandIcon);
	}
	
	
	/**
	 * Matches either the row itself or a TitledSection wrapping it, and removes only the first
	 * match. Removing at index i shifts later children down, so i is decremented to visit the next
	 * child. Example: rows at gridy 0 to 3, removing row 1 moves the old rows 2 and 3 to 1 and 2,
	 * so the next append at getComponentCount() 3 sits directly below.
	 */
	public void removeContent(final JComponent component) {
		boolean found = false;
		for (int i = 0; i < parentPanel.getComponentCount(); i++) {
			Component child = parentPanel.getComponent(i);
			if (!found) {
				if (child == component) {
					found = true;
					parentPanel.remove(component);
					i--;
				}
				if(child instanceof TitledSection)
				{
					TitledSection section = (TitledSection) child;
					if(section.main == component)
					{
						found = true;
						parentPanel.remove(child);
						i--;
					}
				}

			} else {
				// shift every following row up by one
				GridBagConstraints constraints = parentPanel.getGridBagLayout().getConstraintsWithoutClone(child);
				// The constraints object is the one the layout itself holds, so decrementing it in
				// place moves the row without re-adding it.
				constraints.gridy--;
			}
		}
		parentPanel.revalidate();
		parentPanel.repaint();
	}

	private Color lastColor;

	public static class TitledSection extends JPanel implements ActionListener {
		public JComponent main;
		private JButton titleButton;
		public JLabel titleLabel;
		private StrippedContentPanelListener listener;
		private boolean allowChangeBackground;
		private GbPanel topPanel;

		/**
		 * Without a title the section is only main in the centre, and titleLabel stays null, so
		 * setLabelAlignment must not be called on it. A null titleFont falls back to
		 * SHStyle.largeFont.
		 */
		public TitledSection(final JComponent main, final String title, StrippedContentPanelListener listener, String tooltip, boolean allowChangeBackground, Font titleFont, Icon expandIcon) {
			super(new BorderLayout());
			this.allowChangeBackground = allowChangeBackground;
			this.main = main;
			this.listener = listener;
			add(main, BorderLayout.CENTER);
			/*
			 * if you don't want to display any title,make the title field null.
			*/
			if (title != null) {
				topPanel = new GbPanel();
				titleLabel = new JLabel();
				titleLabel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 5, 0));

				if(titleFont==null){
					titleLabel.setFont(SHStyle.largeFont);
				}else{
					titleLabel.setFont(titleFont);
				}

				titleLabel.setText(title);
				topPanel.add(titleLabel, 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
				
				add(topPanel, BorderLayout.NORTH);

				if (listener != null) {
					titleButton = new JButton(expandIcon);
					titleButton.setToolTipText(tooltip);
					
					titleButton.addActionListener(this);
					
					topPanel.add(titleButton, 1, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
				}
			}
		}

		/**
		 * The row holding the title, or null for a section without one.
		 */
		public GbPanel getTitlePanel() {
			return topPanel;
		}

		public void setButtonHeight(int height){
			if(titleButton!=null){
				SwingUtil.setHeight(titleButton,height);
			}
		}
		
		
		public String toString() {
			if (titleLabel != null)
				return titleLabel.getText();
			return super.toString();
		}

		/**
		 * Hiding the button means sectionExpanded can fire only once per section.
		 */
		public void actionPerformed(ActionEvent e) {
			titleButton.setVisible(false);
			listener.sectionExpanded();
		}

		public void setLabelAlignment(int swingConstantsAlignment) {
			titleLabel.setHorizontalAlignment(swingConstantsAlignment);
		}
	}
	
	/**
	 * Inner, not static, because it reads the outer panel's titleFont and icons; it needs a
	 * non-null title since it uses titleLabel.
	 */
	class ExpandableTitledSection extends TitledSection implements MouseListener{

		/**
		 * Starts collapsed: main hidden and the label showing contractIcon.
		 */
		public ExpandableTitledSection(JComponent main, String title) {
			super(main, title, null, null, true,titleFont,expandIcon);
			titleLabel.setIcon(contractIcon);
			titleLabel.addMouseListener(this);
			main.setVisible(false);
		}

		@Override
		public void mouseClicked(MouseEvent e) {}

		@Override
		public void mousePressed(MouseEvent e) {}

		/**
		 * Each release over the title toggles main and swaps the icon, expandIcon while shown and
		 * contractIcon while hidden.
		 */
		@Override
		public void mouseReleased(MouseEvent e) {
			boolean visible = !main.isVisible();
			main.setVisible(visible);
			
			if(visible){
				titleLabel.setIcon(expandIcon);	
			}else{
				titleLabel.setIcon(contractIcon);
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {}

		@Override
		public void mouseExited(MouseEvent e) {}
	}


	public interface StrippedContentPanelListener {
		void sectionExpanded();
	}

	public void setBackgroundColours() {
		setBackgroundColours(true);
	}

	/**
	 * With hasFiller true the last child is skipped by the loop and coloured afterwards. Every
	 * child in the painted range must be a JComponent because of the cast.
	 */
	public void setBackgroundColours(boolean hasFiller) {
		int count = 0;
		int dark = 0;
		// Example: startDark true gives dark 0, so painted rows 0, 2, 4 get backgroundDarker;
		// false gives dark 1, so row 0 is lighter.
		if (!startDark) {
			dark = 1;
		}
		int max = parentPanel.getComponentCount() - 1;
		
		if (!hasFiller) {
			max++;
		}
		
		for (int i = 0; i < max; i++) {
			JComponent c1 = (JComponent) parentPanel.getComponent(i);
			if (c1.isVisible()) {
				// Hidden rows and sections that opt out are skipped and do not advance count, so
				// the alternation stays even across them.
				if ((!(c1 instanceof TitledSection)) || ((TitledSection) c1).allowChangeBackground) {
					// Only rows after the first painted one get the one-pixel top separator.
					if (count > 0) {
						c1.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.BORDER_COLOR_LIGHTER), rowPadding()));
					} else {
						c1.setBorder(rowPadding());
					}
					if (count % 2 == dark) {
						c1.setBackground(backgroundDarker);
					} else {
						c1.setBackground(backgroundLighter);
					}
					lastColor = c1.getBackground();
					// Only direct children are recoloured; deeper descendants keep their own
					// background.
					for (Component c2 : c1.getComponents()) {
						c2.setBackground(c1.getBackground());
					}
					count++;

				}
			}
		}
		
		// The filler continues the last row's shade, or takes the parent's background when there
		// are no rows before it.
		if (max > 0 && hasFiller) {
			JComponent filler = (JComponent) parentPanel.getComponent(max);
			filler.setBackground(lastColor);
		} else if (hasFiller) {
			JComponent filler = (JComponent) parentPanel.getComponent(max);
			filler.setBackground(parentPanel.getBackground());
		}
		parentPanel.repaint();
	}
}
