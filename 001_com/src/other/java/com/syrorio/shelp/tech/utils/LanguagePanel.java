/*
 * Shows a left-aligned row of clickable icons, one per language code, inside a panel whose size is
 * held at its preferred size. The selected code's label shows its full icon and every other label
 * shows its dim icon. Labels pick their icon while painting by reading the shared
 * `selectedLanguage`, so a repaint of the root panel is what updates them. A mouse press calls the
 * overridable `selectLanguage`, which by default just stores the code and repaints. The
 * constructor starts at "en" and switches to `Language.getLanguageID()` when that is non-null.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;

public abstract class LanguagePanel {
	/**
	 * Minimum and maximum sizes both return the preferred size, so an enclosing layout can neither
	 * stretch nor squeeze the icon row.
	 */
	private ColorPropagatingGBPanel rootComponent = new ColorPropagatingGBPanel() {
		@Override
		public Dimension getPreferredSize() {
			return super.getPreferredSize();
		}
	
		@Override
		public Dimension getMaximumSize() {
			return super.getPreferredSize();
		}
	
		@Override
		public Dimension getMinimumSize() {
			return super.getPreferredSize();
		}
	};
	
	/**
	 * Array order sets the left-to-right order of the labels, and each code string is what gets
	 * compared with `selectedLanguage` during painting.
	 */
	private final LanguageIcon[] languages = { 
			new LanguageIcon(ImageLoader.getImageIconLighter(TechnicianIcons.LANGUAGE_EN), ImageLoader.getImageIconLowSaturation(TechnicianIcons.LANGUAGE_EN),"en"), 
			new LanguageIcon(ImageLoader.getImageIconLighter(TechnicianIcons.LANGUAGE_GB), ImageLoader.getImageIconLowSaturation(TechnicianIcons.LANGUAGE_GB),"gb"), 
			new LanguageIcon(ImageLoader.getImageIconLighter(TechnicianIcons.LANGUAGE_DA), ImageLoader.getImageIconLowSaturation(TechnicianIcons.LANGUAGE_DA),"da"), 
			new LanguageIcon(ImageLoader.getImageIconLighter(TechnicianIcons.LANGUAGE_DE), ImageLoader.getImageIconLowSaturation(TechnicianIcons.LANGUAGE_DE),"de"), 
			new LanguageIcon(ImageLoader.getImageIconLighter(TechnicianIcons.LANGUAGE_ES), ImageLoader.getImageIconLowSaturation(TechnicianIcons.LANGUAGE_ES),"es"),
			new LanguageIcon(ImageLoader.getImageIconLighter(TechnicianIcons.LANGUAGE_FR), ImageLoader.getImageIconLowSaturation(TechnicianIcons.LANGUAGE_FR),"fr"),
			new LanguageIcon(ImageLoader.getImageIconLighter(TechnicianIcons.LANGUAGE_IT), ImageLoader.getImageIconLowSaturation(TechnicianIcons.LANGUAGE_IT),"it"),
			new LanguageIcon(ImageLoader.getImageIconLighter(TechnicianIcons.LANGUAGE_NL), ImageLoader.getImageIconLowSaturation(TechnicianIcons.LANGUAGE_NL),"nl"),
			new LanguageIcon(ImageLoader.getImageIconLighter(TechnicianIcons.LANGUAGE_PT), ImageLoader.getImageIconLowSaturation(TechnicianIcons.LANGUAGE_PT),"pt"),
			new LanguageIcon(ImageLoader.getImageIconLighter(TechnicianIcons.LANGUAGE_SV), ImageLoader.getImageIconLowSaturation(TechnicianIcons.LANGUAGE_SV),"sv")
	};
	
	public JPanel getRootComponent() {
		return rootComponent;
	}


	/**
	 * Holds one entry's normal icon, dim icon and code, shared read-only by its label and its
	 * mouse listener.
	 */
	private class LanguageIcon {
		public Icon icon;
		public Icon dimIcon;
		public String languageFile;

		public LanguageIcon(Icon icon, Icon dimIcon, String languageFile) {
			super();
			this.icon = icon;
			this.dimIcon = dimIcon;
			this.languageFile = languageFile;
		}
	}
	
	/**
	 * Read by every `LanguageLabel` on each paint; a code matching no entry leaves all labels dim.
	 */
	private String selectedLanguage;
	
	/**
	 * `initUI` runs before the default is assigned, but no label paints before construction ends,
	 * so the first paint already sees "en" or the current language.
	 */
	public LanguagePanel() {
		initUI();

		selectedLanguage = "en";
		if(Language.getLanguageID()!=null) {
			setSelectedLanguage(Language.getLanguageID());
		}
	}

	/**
	 * Called on each mouse press with the label's code; subclasses can override it to act on the
	 * choice, and calling super keeps the highlight in step.
	 */
	protected void selectLanguage(String languageCode) {
		setSelectedLanguage(languageCode);
	}

	

	/**
	 * No check is made against the known codes, and a null value just dims every label, because
	 * `equals(null)` is false.
	 */
	public void setSelectedLanguage(String language) {
		selectedLanguage = language;
		rootComponent.repaint();
	}



	private void initUI() {
		ColorPropagatingPanel contents = new ColorPropagatingPanel(new ScaledFlowLayout(FlowLayout.LEFT,QuaneVikLookAndFeel.scale(10),QuaneVikLookAndFeel.scale(10)));

		for(LanguageIcon language : languages) {
			LanguageLabel label = new LanguageLabel(language);
			// Uses `mousePressed` rather than a click, so the selection happens on button-down
			// even if the pointer leaves before release.
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					selectLanguage(language.languageFile);
				}
			});
			contents.add(label);
		}

		rootComponent.add(contents, 0,0, 1,1, 1,1,10, GridBagConstraints.NONE);
		rootComponent.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
	}




	public class LanguageLabel extends JLabel {
		private final LanguageIcon language;

		public LanguageLabel(LanguageIcon language) {
			super(language.icon);
			this.language=language;
		}

		@Override
		public void paintComponent(Graphics g) {
			// The icon is chosen anew on every paint instead of when the selection changes, which
			// is why `setSelectedLanguage` only needs to repaint the root.
			if(language.languageFile.equals(selectedLanguage)) {
				setIcon(language.icon);
			} else {
				setIcon(language.dimIcon);
			}

			super.paintComponent(g);
		}
	}
}
