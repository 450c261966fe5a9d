/*
 * Builds the business upsell page as a column: the logo, a faded line, a title and a one-line
 * description chosen from two flags, a row of five icon-and-text features, and an empty filler row
 * at the bottom. The flags only pick which Language keys fill the title and the description; the
 * feature row and the layout are the same for every flag value.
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
import javax.swing.SwingConstants;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.FadedHorizontalLine;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class P2BusinessUpsellPane extends GbPanel
{
  /**
   * Both flags are set by the constructor before initUI runs, because initUI reads them to choose
   * the texts.
   */
  boolean showDisallowed = false;
  boolean showOverLimit = false;
  public P2BusinessUpsellPane(boolean showDisallowed, boolean showOverLimit)
  {
    super(new Insets(5,5,5,5));
    this.showDisallowed = showDisallowed;
    this.showOverLimit = showOverLimit;
    initUI();
  }
  
  protected void initUI()
  {
    this.setBorder(SHBorderFactory.createEmptyBorder(0,10,0,10));
    this.setBackground(SHStyle.TECH_BACKGROUND);
    
    // add a faded horizontal line at top.
    FadedHorizontalLine line = new FadedHorizontalLine();
    SwingUtil.setWidth(line,400);
    
    // lets get some text from the Language db..
    
    // a title
    JLabel titleLabel = new JLabel(Language.get("P2BU_TITLE")); 
    // Later checks overwrite earlier ones, so showOverLimit wins over everything else. For example
    // (true,false) keeps P2BU_TITLE, (false,false) gives P2BU_TITLE_UP, and (false,true) or
    // (true,true) gives P2BU_TITLE_ML.
    if (!showDisallowed)
      titleLabel.setText(Language.get("P2BU_TITLE_UP"));
    if (showOverLimit)
      titleLabel.setText(Language.get("P2BU_TITLE_ML"));
    
    // a description that doesn't allow line breaks...
    JLabel area = new JLabel(Language.get("P2BU_DESC"),JLabel.CENTER);
    // Same precedence as the title: over-limit always uses P2EN_DESC_ML, whatever showDisallowed
    // is.
    if (!showDisallowed)
      area.setText(Language.get("P2BU_DESC_UP"));
    if (showOverLimit)
      area.setText(Language.get("P2EN_DESC_ML"));    
    // The font is copied before the title is enlarged below, so the description keeps the normal
    // size.
    area.setFont(titleLabel.getFont());
    area.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    area.setBackground(this.getBackground());
    
    titleLabel.setFont(titleLabel.getFont().deriveFont(SHStyle.LARGE_FONT_SIZE));
    titleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
    
    // With one row, GridLayout splits the width equally among the five items, with 20-pixel gaps.
    JPanel iconRow = new ColorPropagatingPanel(new GridLayout(1,0,20,20));
    // The limit text is formatted through Language.get with the fixed argument "5000".
    iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/technology/screen.svg,48"),Language.get("UPSELL_MLIMIT", new Object[]{"5000"})));
    iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/alert-flags/yellow.svg,48"), Language.get("UPSELL_ALERT")));
    iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/general/buildings.svg,48"), Language.get("UPSELL_PROVIDER")));
    iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/general/box.svg,48"), Language.get("UPSELL_TOOLBOX2")));    
    iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/computing/laptop.svg,48"), Language.get("UPSELL_PF")));    
    iconRow.setBackground(this.getBackground());
    
    int Y = 0;
    
    JLabel image = new JLabel(ImageLoader.getImageIcon(Icons.SH_LOGO_LARGE));
    image.setBorder(SHBorderFactory.createEmptyBorder(10,0,0,0));
    // Rows 0 to 4 get no extra height; each is anchored to the top and stretched across the width.
    this.add(image, 0,Y++, 1,1,1,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
    this.add(line, 0,Y++, 1,1,1,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);

    this.add(titleLabel,0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
    this.add(area,0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
    this.add(iconRow, 0,Y++,1,1,1,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
    
    JPanel panel = new JPanel();
    panel.setBackground(this.getBackground());
    // Only this empty row has vertical weight, so spare height collects below the content.
    this.add(panel, 0,Y++,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
  }
}
