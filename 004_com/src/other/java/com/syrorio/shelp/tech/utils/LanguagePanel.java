/*
 * Shows a row of flag icons, one per entry in the languages table, and tracks which language code
 * is selected. The selected flag is drawn at full strength and the others are dimmed. Clicking a
 * flag calls selectLanguage, which by default stores the code and repaints. Each label picks its
 * icon at paint time, so a repaint is what makes a new selection visible.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.ScaledImageLabel;
import utils.swing.images.ImageLoader;

public abstract class LanguagePanel {

	
	/**
	 * Maximum and minimum sizes both report the preferred size, so layouts that honour them
	 * neither stretch nor shrink the panel.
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
	public JPanel getRootComponent() {
		return rootComponent;
	}

	/**
	 * Field initializers, including the languages table, run before this body, so initUI can build
	 * labels from them; the selection starts at "en" and is replaced by Language.DEFLANG_ID when
	 * that is set.
	 */
	public LanguagePanel() {
		initUI();
		selectedLanguage = "en";
		if (Language.DEFLANG_ID != null) {
			setSelectedLanguage(Language.DEFLANG_ID);		
		}
	}
	/**
	 * Called on each flag click; by default it only delegates, so subclasses override it to react
	 * to a choice.
	 */
	protected void selectLanguage(String languageCode) {
		setSelectedLanguage(languageCode);
	}

	private String selectedLanguage;
	
	private class LanguageIcon {
		public LanguageIcon(Icon icon,Icon dimIcon, String languageFile) {
			this.icon = icon;
			this.dimIcon = dimIcon;
			this.languageFile = languageFile;
		}
		public Icon icon;
		public Icon dimIcon;
		public String languageFile;
	}
	
	
	/**
	 * Flags appear in this order, left to right; each entry pairs the full and dimmed icon of one
	 * image with its code.
	 */
	private final LanguageIcon[] languages = new LanguageIcon[] {
		
		new LanguageIcon(ImageLoader.getImageIcon("images/flags/en.png"),ImageLoader.getImageIconDimmer("images/flags/en.png"),"en"),
		new LanguageIcon(ImageLoader.getImageIcon("images/flags/gb.png"),ImageLoader.getImageIconDimmer("images/flags/gb.png"),"gb"),
		new LanguageIcon(ImageLoader.getImageIcon("images/flags/da.png"),ImageLoader.getImageIconDimmer("images/flags/da.png"),"da"),
		new LanguageIcon(ImageLoader.getImageIcon("images/flags/de.png"),ImageLoader.getImageIconDimmer("images/flags/de.png"),"de"),
		new LanguageIcon(ImageLoader.getImageIcon("images/flags/es.png"),ImageLoader.getImageIconDimmer("images/flags/es.png"),"es"),
		new LanguageIcon(ImageLoader.getImageIcon("images/flags/fr.png"),ImageLoader.getImageIconDimmer("images/flags/fr.png"),"fr"),
		new LanguageIcon(ImageLoader.getImageIcon("images/flags/it.png"),ImageLoader.getImageIconDimmer("images/flags/it.png"),"it"),
		new LanguageIcon(ImageLoader.getImageIcon("images/flags/nl.png"),ImageLoader.getImageIconDimmer("images/flags/nl.png"),"nl"),
		new LanguageIcon(ImageLoader.getImageIcon("images/flags/pt.png"),ImageLoader.getImageIconDimmer("images/flags/pt.png"),"pt"),
		new LanguageIcon(ImageLoader.getImageIcon("images/flags/sv.png"),ImageLoader.getImageIconDimmer("images/flags/sv.png"),"sv")
	
	};
	
	public void setSelectedLanguage(String language) {
		selectedLanguage = language;
		rootComponent.repaint();
	}
	
	private void initUI() {
		ColorPropagatingPanel contents = new ColorPropagatingPanel(new FlowLayout());
		for (final LanguageIcon language : languages) {
			LanguageLabel label = new LanguageLabel(language);
			label.setSize(32,32);
			label.setPreferredSize(new Dimension(32,32));
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					selectLanguage(language.languageFile);
				}
			});
			contents.add(label);
		}
		rootComponent.add(contents,0,0,1,1,1,1,GridBagConstraints.CENTER, GridBagConstraints.NONE);
		rootComponent.setBackground(Color.white);
	}
	
	public class LanguageLabel extends ScaledImageLabel {
		
		private final LanguageIcon language;
		
		public LanguageLabel(LanguageIcon language) {
			// The cast requires the loader to return an ImageIcon; any other Icon type throws
			// ClassCastException.
			super((ImageIcon) language.icon);
			this.language = language;
		}
		
		@Override
		public void paintComponent(Graphics g) {
			
			// A null or unknown selectedLanguage dims every flag, since equals is called on the
			// label's own code.
			if (language.languageFile.equals(selectedLanguage)) {
				this.setIcon(language.icon);
			} else {
				this.setIcon(language.dimIcon);
			}
			super.paintComponent(g);
		}
	}
}
