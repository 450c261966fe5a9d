/*
 * Presents a row of flag icons for choosing a language code and keeps the chosen code in one
 * field. Each flag label repaints itself bright when its code equals selectedLanguage and dim
 * otherwise, so changing the selection only needs a repaint of the root panel rather than
 * rebuilding the labels. A mouse press on a flag goes through the overridable selectLanguage,
 * which by default calls setSelectedLanguage. The constructor builds the labels first and then
 * sets the starting code, which is "en" unless Language.DEFLANG_ID is set.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;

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

/**
 * Common component for selecting the language
 */
public abstract class LanguagePanel {
	/**
	 * Minimum and maximum sizes both return the preferred size, so layouts that honour them
	 * neither shrink nor stretch the panel.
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
	 * The selected language is stored here
	 */
	private String selectedLanguage;

	/**
	 * Pairs a flag's highlighted and dimmed icons with the code that is compared against
	 * selectedLanguage.
	 */
	private class LanguageIcon {
		public Icon icon;
		public Icon dimIcon;
		public String languageFile;

		public LanguageIcon(Icon icon, Icon dimIcon, String languageFile) {
			this.icon = icon;
			this.dimIcon = dimIcon;
			this.languageFile = languageFile;
		}
	};

	/**
	 * The order here is the left-to-right order of the flags; a selected code that matches no
	 * entry leaves every flag dimmed.
	 */
	private final LanguageIcon languages[] = new LanguageIcon[]{
		// English
			new LanguageIcon(
				ImageLoader.getImageIconLighter("images/svg/flags/en.svg,32"),
				ImageLoader.getImageIconLowSaturation("images/svg/flags/en.svg,32"),
				"en"
			),
			new LanguageIcon(
				ImageLoader.getImageIconLighter("images/svg/flags/gb.svg,32"),
				ImageLoader.getImageIconLowSaturation("images/svg/flags/gb.svg,32"),
				"gb"
			),
		// Danish
			new LanguageIcon(
				ImageLoader.getImageIconLighter("images/svg/flags/da.svg,32"),
				ImageLoader.getImageIconLowSaturation("images/svg/flags/da.svg,32"),
				"da"
			),

		// German
			new LanguageIcon(
				ImageLoader.getImageIconLighter("images/svg/flags/de.svg,32"),
				ImageLoader.getImageIconLowSaturation("images/svg/flags/de.svg,32"),
				"de"
			),

		// Spanish
			new LanguageIcon(
				ImageLoader.getImageIconLighter("images/svg/flags/es.svg,32"),
				ImageLoader.getImageIconLowSaturation("images/svg/flags/es.svg,32"),
				"es"
			),
		// French
			new LanguageIcon(
				ImageLoader.getImageIconLighter("images/svg/flags/fr.svg,32"),
				ImageLoader.getImageIconLowSaturation("images/svg/flags/fr.svg,32"),
				"fr"
			),

		// Italian
			new LanguageIcon(
				ImageLoader.getImageIconLighter("images/svg/flags/it.svg,32"),
				ImageLoader.getImageIconLowSaturation("images/svg/flags/it.svg,32"),
				"it"
			),

		// Dutch
			new LanguageIcon(
				ImageLoader.getImageIconLighter("images/svg/flags/nl.svg,32"),
				ImageLoader.getImageIconLowSaturation("images/svg/flags/nl.svg,32"),
				"nl"
			),
		// Portuguese
			new LanguageIcon(
				ImageLoader.getImageIconLighter("images/svg/flags/pt.svg,32"),
				ImageLoader.getImageIconLowSaturation("images/svg/flags/pt.svg,32"),
				"pt"
			),

		// Swedish
			new LanguageIcon(
				ImageLoader.getImageIconLighter("images/svg/flags/sv.svg,32"),
				ImageLoader.getImageIconLowSaturation("images/svg/flags/sv.svg,32"),
				"sv"
			),
	};

	public JPanel getRootComponent() {
		return rootComponent;
	}

	public LanguagePanel() {
		initUI();

		// default
		selectedLanguage = "en";

		// A configured default replaces "en"; when none is configured, "en" stays selected.
		if (Language.DEFLANG_ID != null) {
			// use the configured default language
			setSelectedLanguage(Language.DEFLANG_ID);
		}

	}

	/**
	 * To be called if the user clicks on a language
	 * @param languageCode - en for English, sv for Swedish
	 */
	protected void selectLanguage(String languageCode) {
		// Called on every press; a subclass can override it to react to the choice, but skipping
		// this call leaves the highlight unchanged.
		setSelectedLanguage(languageCode);
	}

	/**
	 * To set the selected language directly
	 * @param language
	 */
	public void setSelectedLanguage(String language) {
		selectedLanguage = language;
		// Repainting the root also repaints the child labels, which is where the icon swap takes
		// place.
		rootComponent.repaint();
	}

	private void initUI() {
		// Flags sit left-aligned, with horizontal and vertical gaps of 10 scaled by the look and
		// feel.
		ColorPropagatingPanel contents = new ColorPropagatingPanel(new ScaledFlowLayout(FlowLayout.LEFT,
			QuaneVikLookAndFeel.scale(10),
			QuaneVikLookAndFeel.scale(10)));

		for (final LanguageIcon language : languages) {
			LanguageLabel label = new LanguageLabel(language);
			// The listener captures this loop's entry, so each flag reports its own code.
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					selectLanguage(language.languageFile);
				}
			});

			contents.add(label);
		}

		// The flag row sits in a single cell, centred and not stretched.
		rootComponent.add(
			contents,
			0, 0,
			1, 1,
			1, 1,
			GridBagConstraints.CENTER,
			GridBagConstraints.NONE
		);

		// EXACTLY the same background in here! makes it seamless!
		rootComponent.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
	}

	public class LanguageLabel extends JLabel {
		private final LanguageIcon language;

		public LanguageLabel(LanguageIcon language) {
			super(language.icon);
			this.language = language;
		}

		@Override
		public void paintComponent(Graphics g) {
			// Calling equals on the label's own code means a null selection dims every flag
			// instead of throwing.
			if (language.languageFile.equals(selectedLanguage)) {
				setIcon(language.icon);
			} else {
				setIcon(language.dimIcon);
			}

			super.paintComponent(g);
		}
	}
}
