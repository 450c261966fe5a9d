/*
 * Builds a fixed upsell panel: a logo, a faded divider, a large centred title, a wrapped
 * description and a row of three icon-and-text features, stacked top to bottom in one column. A
 * filler at the bottom absorbs spare height so the content stays at the top.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.tech.utils.IconAndText;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.FadedHorizontalLine;
import utils.swing.components.debug.SHDebugTextArea;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class UpsellPane extends GbPanel { 
	
	/**
	 * initUI is protected and runs from this constructor, so an override in a subclass executes
	 * before that subclass's own field initialisers.
	 */
	public UpsellPane() { 
		super(new ScaledInsets(5,5,5,5)) ; 
		initUI() ; 
	}

	/**
	 * Adds a scaled 20 pixels to the layout's preferred height, the same padding licensePopup's
	 * pane subclasses add.
	 */
	public Dimension getPreferredSize() { 
		Dimension d = super.getPreferredSize() ; 
		d.height+= QuaneVikLookAndFeel.scale(20) ;	
		return d ; 
	}
	
	protected void initUI() { 
		
		setBorder(SHBorderFactory.createEmptyBorder(0,10,0,10)) ;
		setBackground(SHStyle.TECH_BACKGROUND) ; 
		
		 FadedHorizontalLine line = new FadedHorizontalLine() ; 
		 SwingUtil.setWidth(line,QuaneVikLookAndFeel.scale(400)) ;
		
		JLabel titleLabel = new JLabel(Language.get("UPSELL_TITLE")) ;
		JTextArea area = new SHDebugTextArea() ;
		area.setText(Language.get("UPSELL_DESCRIPTION")) ;
		// The area copies the label's font before the title is enlarged below, so the description
		// keeps the base size.
		area.setFont(titleLabel.getFont()) ; 
		area.setBackground(getBackground()) ; 
		// Non-editable and disabled so it behaves as static text; the disabled text colour set to
		// the label's foreground keeps it from drawing greyed out.
		area.setEditable(false) ; 
		area.setEnabled(false);
		area.setWrapStyleWord(true) ; 
		area.setDisabledTextColor(titleLabel.getForeground()) ; 
		area.setLineWrap(true) ; 
		 
		titleLabel.setFont(titleLabel.getFont().deriveFont(SHStyle.LARGE_FONT_SIZE)) ; 
		titleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR) ; 
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER) ;
		
		// GridLayout with one row and zero columns places the three items side by side in equal
		// widths, with scaled 20-pixel gaps.
		JPanel iconRow = new ColorPropagatingPanel(new GridLayout(1,0,QuaneVikLookAndFeel.scale(20),QuaneVikLookAndFeel.scale(20))) ; 
		iconRow.add(new IconAndText(ImageLoader.getImageIcon(TechnicianIcons.UPSELL_SESSION),Language.get("UPSELL_SESSION")));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon(TechnicianIcons.UPSELL_ACCESS),Language.get("UPSELL_ACCESS"))) ; 
		iconRow.add(new IconAndText(ImageLoader.getImageIcon(TechnicianIcons.UPSELL_PRESENT),Language.get("UPSELL_PRESENT")))  ;
		iconRow.setBackground(getBackground()) ; 
			
	 
		// row++ gives each added component the next row in column 0, so the visual order follows
		// the call order.
		int row = 0 ;
		final JLabel image = new JLabel(ImageLoader.getImageIcon(ClientBaseIcons.SH_LOGO_LARGE)) ;
		 image.setBorder(SHBorderFactory.createEmptyBorder(10,0,0,0)) ;
		 add(image,0,row++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL) ; 
		 add(line,0,row++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL) ;
		 add(titleLabel,0,row++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL) ;
		 add(area,0,row++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL) ;
		 add(iconRow,0,row++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL) ; 
		 // Filler panel takes up the remaining vertical space
		 JPanel panel = new JPanel() ; 
		 panel.setBackground(getBackground()) ; 
		 add(panel,0,row++,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL) ;
	}
			
}
