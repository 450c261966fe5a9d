/*
 * Builds a fixed upsell panel for an enterprise plan, with the same column layout as the business
 * pane: logo, faded rule, title, description, a row of four feature tiles and a filler. The
 * constructor records two flags before calling initUI. initUI uses the flags to choose the
 * localized title and description, then lays everything out once.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.tech.utils.IconAndText;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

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
	
	/**
	 * These flags only steer which title and description keys initUI loads, and they must be
	 * assigned before initUI runs, as the constructor does.
	 */
	boolean showDisallowed=false;
	boolean showOverLimit=false;
	
	public P2EnterpriseUpsellPane(boolean showDisallowed, boolean showOverLimit) {
		super(new ScaledInsets(5,5,5,5));
		this.showOverLimit=showOverLimit;
		this.showDisallowed=showDisallowed;
		
		initUI();
	}
	
	protected void initUI() {
		
		this.setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 10));
		this.setBackground(SHStyle.TECH_BACKGROUND);
		
		// insert horiz. line
		FadedHorizontalLine line=new FadedHorizontalLine();
		SwingUtil.setWidth(line,QuaneVikLookAndFeel.scale(400));
		
		// insert title
		JLabel titleLabel=new JLabel(Language.get("P2EN_TITLE"));
		// The overrides run in order: a false showDisallowed switches to the _UP text, and a true
		// showOverLimit then replaces whatever is set. Both conditions holding ends on the _ML
		// text.
		if(showDisallowed==false) titleLabel.setText(Language.get("P2EN_TITLE_UP"));
		if(showOverLimit==true) titleLabel.setText(Language.get("P2EN_TITLE_ML"));
		
		
		// insert description
		JLabel area=new JLabel(Language.get("P2EN_DESC"),SwingConstants.CENTER);
		if(showDisallowed==false) area.setText(Language.get("P2EN_DESC_UP"));
		if(showOverLimit==true) area.setText(Language.get("P2EN_DESC_ML"));
		
		area.setFont(titleLabel.getFont());
		area.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		area.setBackground(this.getBackground());
		
		titleLabel.setFont(titleLabel.getFont().deriveFont((float)SHStyle.LARGE_FONT_SIZE));
		titleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		
		// create icon row
		JPanel iconRow=new ColorPropagatingPanel(new GridLayout(1,0,QuaneVikLookAndFeel.scale(20),QuaneVikLookAndFeel.scale(20)));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon(TechnicianIcons.UPSELL_MLIMIT),Language.get("UPSELL_EN_MLIMIT","2147483647")));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon(TechnicianIcons.UPSELL_EN_RADIUS),Language.get("UPSELL_EN_RADIUS")));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon(TechnicianIcons.UPSELL_EN_HAF),Language.get("UPSELL_EN_HAF")));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon(TechnicianIcons.UPSELL_EN_CLUSTERING),Language.get("UPSELL_EN_CLUSTERING")));
		iconRow.setBackground(this.getBackground());
		
		// insert logo
		int Y=0;
		JLabel image=new JLabel(ImageLoader.getImageIcon(ClientBaseIcons.SH_LOGO_LARGE));
		image.setBorder(SHBorderFactory.createEmptyBorder(10, 0, 0, 0));
		this.add(image,0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		this.add(line,0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		this.add(titleLabel,0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		this.add(area,0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		
		this.add(iconRow,0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		
		// add padding
		JPanel panel=new JPanel();
		panel.setBackground(this.getBackground());
		// The filler is the one row with vertical weight 1. It absorbs leftover height so the rows
		// above stay at the top.
		this.add(panel,0,Y++,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
	}
}
