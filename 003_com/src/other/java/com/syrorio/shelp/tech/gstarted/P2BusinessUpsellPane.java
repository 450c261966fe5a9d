/*
 * Builds a fixed business-tier upsell panel for the upsell dialog, and has no behaviour once it is
 * built. The constructor stores two flags and then calls initUI, which reads them to choose the
 * title and description text. initUI stacks the logo, a faded line, the title, the description, a
 * row of five icon-and-text features and an empty filler in a single GridBag column. TrialUtils
 * wraps the panel in a dialog and adds the buttons.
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

public class P2BusinessUpsellPane extends GbPanel 
{
	/////////////////////////////////////////////////////////////
    //
    //  VARS
    //
    /////////////////////////////////////////////////////////////

	boolean showDisallowed = false;
	/**
	 * Only initUI reads these two flags. Changing them after construction does not change the
	 * texts already shown.
	 */
	boolean showOverLimit = false;
	
	
	/////////////////////////////////////////////////////////////
    //
    //  METHODS
    //
    /////////////////////////////////////////////////////////////
    
	public P2BusinessUpsellPane(boolean showDisallowed, boolean showOverLimit)
    {
        // The super call must come first, so the flags are assigned after it and before initUI.
        super(new ScaledInsets(5,5,5,5));
        this.showDisallowed = showDisallowed; 
        this.showOverLimit = showOverLimit; 
        // initUI runs last because it reads both flags. If it ran before the assignments, both
        // flags would still be false and the upgrade texts would always appear.
        initUI();
    }
    
    protected void initUI()
    {
        this.setBorder(SHBorderFactory.createEmptyBorder(0,10,0,10));

        this.setBackground(SHStyle.TECH_BACKGROUND);
        
    	FadedHorizontalLine line = new FadedHorizontalLine(); 
    	SwingUtil.setWidth(line, QuaneVikLookAndFeel.scale(400)); 
    	
        // The text is overwritten in order: the default, then the upgrade text when showDisallowed
        // is false, then the machine-limit text when showOverLimit is true, so over-limit wins.
        // Example: (true, false) keeps the default title, (false, false) gives the upgrade title,
        // and (false, true) gives the machine-limit title.
        JLabel titleLabel = new JLabel(Language.get("P2BU_TITLE"));
        if(showDisallowed == false)
        	titleLabel.setText(Language.get("P2BU_TITLE_UP"));
        if(showOverLimit == true)
        	titleLabel.setText(Language.get("P2BU_TITLE_ML"));
        	
        // The description follows the same three-step override as the title, with over-limit
        // taking priority.
        JLabel area = new JLabel(Language.get("P2BU_DESC"),JLabel.CENTER );
        if(showDisallowed == false)
        	area.setText(Language.get("P2BU_DESC_UP"));
        if(showOverLimit == true)
        	area.setText(Language.get("P2EN_DESC_ML"));

        
        // The description copies the title's font before the title is enlarged below, so it keeps
        // the base label size.
        area.setFont(titleLabel.getFont());
        area.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        area.setBackground(getBackground());
        
        titleLabel.setFont(titleLabel.getFont().deriveFont(SHStyle.LARGE_FONT_SIZE));
        titleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        titleLabel.setHorizontalAlignment(JLabel.CENTER);
        
        // GridLayout(1,0) makes one row with one column per child, so each of the five features
        // gets an equal width, separated by scaled gaps.
        ColorPropagatingPanel iconRow = new ColorPropagatingPanel(new GridLayout(1,0,QuaneVikLookAndFeel.scale(20),QuaneVikLookAndFeel.scale(20)));
                
        
        // The value 5000 is passed as a parameter into the translated limit text.
        iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/technology/screen.svg,48"), Language.get("UPSELL_MLIMIT","5000")));
        iconRow.add(new IconAndText(ImageLoader.getImageIcon(Icons.UPSELL_ALERT), Language.get("UPSELL_ALERT")));
        iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/general/buildings.svg,48"), Language.get("UPSELL_PROVIDER")));
        iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/general/box.svg,48"), Language.get("UPSELL_TOOLBOX2")));
        iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/svg/computing/laptop.svg,48"), Language.get("UPSELL_PF")));
                
        iconRow.setBackground(getBackground());
        
    		
        // Y counts grid rows. Each add post-increments it, so the components stack top to bottom
        // in the order they are added.
        int Y = 0; 
		JLabel image = new JLabel( ImageLoader.getImageIcon(Icons.SH_LOGO_LARGE)); 
		image.setBorder(SHBorderFactory.createEmptyBorder(10,0,0,0));

        add(image,0,Y++,1,1,1,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
        add(line,0,Y++,1,1,1,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
        add(titleLabel,0,Y++,1,1,1,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
                
        add(area,0,Y++,1,1,1,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL); 
                              
        add(iconRow,0,Y++,1,1,1,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
                
        // The filler takes the pane's background so that it blends with the rows above.
        JPanel panel = new JPanel();
        panel.setBackground(getBackground());
        // This filler is the only row whose sixth argument is 1 instead of 0. It therefore takes
        // the spare height and keeps the content above pinned to the top.
        add(panel,0,Y++,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
    }       
}
