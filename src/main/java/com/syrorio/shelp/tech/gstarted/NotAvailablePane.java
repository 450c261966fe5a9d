/*
 * Builds a single column of rows: the large logo, a faded line, the given title, a centered upsell
 * description, and a row of three icon-and-text items, with an empty panel last to take the
 * leftover height. All texts except the title come from Language, and the pane uses the technician
 * background colour. GrayedOutTab places it at a fixed size on its gray overlay.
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
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.FadedHorizontalLine;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * This pane shows an upsell message in place of a feature that is not available.
 */
public class NotAvailablePane extends GbPanel
{
  /**
   * Shown unchanged as the title; no translation lookup is done on it.
   */
  private String label;
  
  public NotAvailablePane(String rawlabel)
  {
    super(new Insets(5,5,5,5));
    this.label = rawlabel;
    initUI();
  }
  
  protected void initUI()
  {
    // Padding of 10 on the left and right, none above or below.
    this.setBorder(SHBorderFactory.createEmptyBorder(0,10,0,10));
    this.setBackground(SHStyle.TECH_BACKGROUND);
    
    // add a faded horizontal line at top.
    FadedHorizontalLine line = new FadedHorizontalLine();
    SwingUtil.setWidth(line,400);
    
    JLabel titleLabel = new JLabel(label); 
    
    JTextPane textPane = new JTextPane();
    StyledDocument doc = textPane.getStyledDocument();
    
    // center the paragraph text.
    SimpleAttributeSet center = new SimpleAttributeSet();
    StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
    // The centering attributes are applied over the whole document while it is still empty, before
    // setText fills it.
    doc.setParagraphAttributes(0, doc.getLength(), center, false);
    textPane.setText(Language.get("UPSELL_DESCRIPTION"));
    // The font is copied from the title before the title is enlarged below, so the description
    // keeps the normal size.
    textPane.setFont(titleLabel.getFont());
    textPane.setBackground(this.getBackground());
    textPane.setEditable(false);
    // Disabled and non-editable so it acts as static text; its disabled colour matches the title's
    // normal colour instead of the default gray.
    textPane.setEnabled(false);
    textPane.setDisabledTextColor(titleLabel.getForeground());
    
    titleLabel.setFont(titleLabel.getFont().deriveFont(SHStyle.LARGE_FONT_SIZE));
    titleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
    
    // One row, a column per item, 20-pixel gaps; GridLayout gives the three items equal widths.
    JPanel iconRow = new ColorPropagatingPanel(new GridLayout(1,0,20,20));
    iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/general/help.svg,48"), Language.get("UPSELL_SESSION")));
    iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/technology/screen.svg,48"), Language.get("UPSELL_ACCESS")));
    iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/general/bullhorn.svg,48"), Language.get("UPSELL_PRESENT")));
    iconRow.setBackground(this.getBackground());
    
    int Y = 0;
    
    JLabel image = new JLabel(ImageLoader.getImageIcon(Icons.SH_LOGO_LARGE));
    image.setBorder(SHBorderFactory.createEmptyBorder(10,0,0,0));
    // Rows 0 to 4 get no extra height; each is anchored to the top and stretched across the width.
    this.add(image, 0,Y++, 1,1,1,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
    this.add(line, 0,Y++, 1,1,1,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);

    this.add(titleLabel,0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
    this.add(textPane,  0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
    this.add(iconRow, 0,Y++,1,1,1,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
    
    JPanel panel = new JPanel();
    panel.setBackground(this.getBackground());
    // The empty panel is the only row with vertical weight, so it takes up the spare height and
    // the content stays at the top.
    this.add(panel, 0,Y++,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
  }
}
