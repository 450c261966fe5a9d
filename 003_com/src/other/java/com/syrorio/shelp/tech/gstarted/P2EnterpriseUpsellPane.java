/*
 * Builds the enterprise-tier upsell panel with the same layout as the business pane but with
 * enterprise text keys and four feature items. The constructor sets both flags and only then calls
 * initUI, which uses them to pick the title and description. Rows are added top to bottom: logo,
 * faded line, title, description, icon row, then an empty filler that takes the spare height.
 * TrialUtils shows this pane when an enterprise upgrade is requested.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.tech.utils.IconAndText;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.FadedHorizontalLine;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class P2EnterpriseUpsellPane extends GbPanel {
	/////////////////////////////////////////////////////////////
	//
	// VARS
	//
	/////////////////////////////////////////////////////////////

	boolean showDisallowed = false;
	/**
	 * Only initUI reads these flags, so setting them later has no effect on the built texts.
	 */
	boolean showOverLimit = false;
	
	

	/////////////////////////////////////////////////////////////
	//
	// METHODS
	//
	/////////////////////////////////////////////////////////////

	public P2EnterpriseUpsellPane(boolean showDisallowed, boolean showOverLimit) {
		super(new ScaledInsets(5, 5, 5, 5));
		this.showOverLimit = showOverLimit; 
		this.showDisallowed = showDisallowed; 
		// initUI must follow both assignments, because it branches on the flags.
		initUI();
	}

	protected void initUI()
	{
		this.setBorder(SHBorderFactory.createEmptyBorder(0,10,0,10));
		
		this.setBackground(SHStyle.TECH_BACKGROUND);
		
		FadedHorizontalLine line = new FadedHorizontalLine(); 
		SwingUtil.setWidth(line, QuaneVikLookAndFeel.scale(400)); 
		
		// Each later assignment overrides the earlier one: the default text, then the upgrade text
		// if showDisallowed is false, then the machine-limit text if showOverLimit is true. For
		// example, (false, true) ends with the machine-limit title.
		JLabel titleLabel = new JLabel(Language.get("P2EN_TITLE"));
		if(showDisallowed == false)
			titleLabel.setText(Language.get("P2EN_TITLE_UP"));
		if(showOverLimit == true)
			titleLabel.setText(Language.get("P2EN_TITLE_ML"));
		
		// The description uses the same override order as the title, so the over-limit text wins
		// whenever showOverLimit is true.
		JLabel area = new JLabel(Language.get("P2EN_DESC"),JLabel.CENTER );
		if(showDisallowed == false)
			area.setText(Language.get("P2EN_DESC_UP"));
		if(showOverLimit == true)
			area.setText(Language.get("P2EN_DESC_ML"));


		// The base font is copied here, before the title is enlarged, so the description stays at
		// normal size.
		area.setFont(titleLabel.getFont());
		area.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		area.setBackground(getBackground());
		
		titleLabel.setFont(titleLabel.getFont().deriveFont(SHStyle.LARGE_FONT_SIZE));
		titleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		titleLabel.setHorizontalAlignment(JLabel.CENTER);
		
		// One row with as many equal columns as items, here four, separated by scaled gaps.
		ColorPropagatingPanel iconRow = new ColorPropagatingPanel(new GridLayout(1,0,QuaneVikLookAndFeel.scale(20),QuaneVikLookAndFeel.scale(20)));
				
		
		// Integer.MAX_VALUE is turned into its decimal text, 2147483647, and passed as the
		// parameter of the limit text.
		iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/technology/screen.svg,48"), Language.get("UPSELL_EN_MLIMIT",String.valueOf(Integer.MAX_VALUE))));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/security/key.svg,48"), Language.get("UPSELL_EN_RADIUS")));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/computing/server.svg,48"), Language.get("UPSELL_EN_HAF")));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/computing/network.svg,48"), Language.get("UPSELL_EN_CLUSTERING")));
		iconRow.setBackground(getBackground());
		
		
		// Y is the next grid row. Each add uses it and then increments it.
		int Y = 0; 
		JLabel image = new JLabel( ImageLoader.getImageIcon(Icons.SH_LOGO_LARGE)); 
	    image.setBorder(SHBorderFactory.createEmptyBorder(10,0,0,0));
	    add(image,0,Y++,1,1,1,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		add(line,0,Y++,1,1,1,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		add(titleLabel,0,Y++,1,1,1,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		
		add(area,0,Y++,1,1,1,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);

		add(iconRow,0,Y++,1,1,1,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		
		JPanel panel = new JPanel();
		panel.setBackground(getBackground());
		// This filler has a vertical weight of 1 while every other row has 0, so it absorbs the
		// extra height and the content stays at the top.
		add(panel,0,Y++,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
	}


	

}
