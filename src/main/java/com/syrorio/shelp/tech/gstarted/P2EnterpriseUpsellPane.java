/*
 * Builds a one-column upsell panel for the enterprise tier. From top to bottom it holds a large
 * logo, a faded rule, a title, a centred description and a row of four icon-and-text feature
 * tiles. The two constructor flags are stored before initUI runs, because initUI reads them to
 * choose the title and description texts. The bottom row is an empty filler panel that takes the
 * leftover height, so the content stays at the top.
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

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.FadedHorizontalLine;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class P2EnterpriseUpsellPane extends GbPanel {

	/**
	 * Read only by initUI. When false, the upgrade wording is used unless showOverLimit overrides
	 * it.
	 */
	boolean showDisallowed = false;
	boolean showOverLimit = false;
	
	public P2EnterpriseUpsellPane(boolean showDisAllowed,boolean showOverLimit) {
		
		super(new Insets(5,5,5,5));
		
		// Both fields must be set before initUI is called below, or the text choice would see the
		// default false values.
		this.showOverLimit=showOverLimit;
		this.showDisallowed=showDisAllowed;
		initUI();
	}

	protected void initUI() {
		this.setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 10));
		this.setBackground(SHStyle.TECH_BACKGROUND);

		FadedHorizontalLine line = new FadedHorizontalLine();
		SwingUtil.setWidth(line, 400);
		JLabel titleLabel = new JLabel(Language.get("P2EN_TITLE"));
		// The later check wins. Disallowed alone keeps P2EN_TITLE, and neither flag gives
		// P2EN_TITLE_UP. Whenever showOverLimit is true the title ends as P2EN_TITLE_ML, so
		// (false, true) first sets _UP and then _ML.
		if (!showDisallowed)
			titleLabel.setText(Language.get("P2EN_TITLE_UP"));
		if (showOverLimit)
			titleLabel.setText(Language.get("P2EN_TITLE_ML"));
		
		JLabel area = new JLabel(Language.get("P2EN_DESC"),JLabel.CENTER);
		// The description keys follow the same order of precedence as the title.
		if (!showDisallowed)
			area.setText(Language.get("P2EN_DESC_UP"));
		if (showOverLimit)
			area.setText(Language.get("P2EN_DESC_ML"));
		
		// The font is copied before the title font is enlarged, so the description keeps the
		// label's base size.
		area.setFont(titleLabel.getFont());
		area.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		area.setBackground(this.getBackground());
		
		titleLabel.setFont(titleLabel.getFont().deriveFont(SHStyle.LARGE_FONT_SIZE));
		titleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		titleLabel.setHorizontalAlignment(JLabel.CENTER);

		// One row and zero columns puts the tiles side by side in equal-width cells, however many
		// are added.
		JPanel iconRow = new ColorPropagatingPanel(new GridLayout(1, 0, 20, 20));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/technology/screen.svg,48"), Language.get("UPSELL_EN_MLIMIT",new Object[] {"2147483647"})));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/security/key.svg,48"), Language.get("UPSELL_EN_RADIUS")));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/computing/server.svg,48"), Language.get("UPSELL_EN_HAF")));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/computing/network.svg,48"), Language.get("UPSELL_EN_CLUSTERING")));
		iconRow.setBackground(this.getBackground());
		
		// Y is post-incremented on each add, so the components fill rows 0 to 5 in order.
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
		// This is the only row given a nonzero sixth weight argument.
		this.add(panel, 0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
	
	}
	
}
