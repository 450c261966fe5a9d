/*
 * Builds a general upsell panel with a logo, a faded rule, a title, a wrapping read-only
 * description and a row of three icon-and-text tiles. These are stacked in one column, with an
 * empty filler row at the bottom that takes the leftover height. The panel has no settings of its
 * own, and all its texts come from fixed translation keys.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.tech.utils.IconAndText;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.FadedHorizontalLine;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class UpsellPane extends GbPanel {

	public UpsellPane() {
		
		super(new Insets(5,5,5,5));
		
		initUI();
	}

	protected void initUI() {
		this.setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 10));
		this.setBackground(SHStyle.TECH_BACKGROUND);

		FadedHorizontalLine line = new FadedHorizontalLine();
		SwingUtil.setWidth(line, 400);

		JLabel titleLabel = new JLabel(Language.get("UPSELL_TITLE"));
		// A text area is used rather than a label so the long description wraps at word boundaries
		// within the panel width.
		JTextArea area = new JTextArea();
			area.setText(Language.get("UPSELL_DESCRIPTION"));

			// The font is copied before the title font is enlarged, so the description stays at
			// the base size.
			area.setFont(titleLabel.getFont());
			area.setBackground(this.getBackground());
			
			area.setEditable(false);
			// The area is disabled so the user cannot focus or select it. The disabled text colour
			// is then set to the label's normal colour so the text does not look greyed out.
			area.setEnabled(false);
			area.setWrapStyleWord(true);
			area.setDisabledTextColor(titleLabel.getForeground());
			area.setLineWrap(true);
			
		titleLabel.setFont(titleLabel.getFont().deriveFont(SHStyle.LARGE_FONT_SIZE));
		titleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		titleLabel.setHorizontalAlignment(JLabel.CENTER);

		// One row and zero columns gives each added tile its own equal-width column.
		JPanel iconRow = new ColorPropagatingPanel(new GridLayout(1, 0, 20, 20));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/general/help.svg,48"), Language.get("UPSELL_SESSION")));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/technology/screen.svg,48"), Language.get("UPSELL_ACCESS")));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/general/bullhorn.svg,48"), Language.get("UPSELL_PRESENT")));
		iconRow.setBackground(this.getBackground());
		
		// Y is post-incremented on each add, giving rows 0 to 5 in order.
		int Y=0;
		
		JLabel image = new JLabel(ImageLoader.getImageIcon(Icons.SH_LOGO_LARGE));
		image.setBorder(SHBorderFactory.createEmptyBorder(10, 0, 0, 0));
		this.add(image, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);

		this.add(line, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		this.add(titleLabel, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		this.add(area, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		this.add(iconRow, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);

		JPanel panel = new JPanel(); // takes up the remaining vertical space
		panel.setBackground(this.getBackground());
		this.add(panel, 0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
	
	}
	
}
