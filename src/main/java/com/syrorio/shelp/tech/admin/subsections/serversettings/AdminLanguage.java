/*
 * Shows the server language picker and stores the chosen language code. A LanguagePanel subclass
 * records each selection, asks for an immediate save and raises a one-shot forceSave flag. saveTo
 * then writes the recorded code into ServerConfig.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.utils.LanguagePanel;

import java.awt.GridBagConstraints;

import utils.swing.layout.GbPanelWrapper;

public class AdminLanguage extends SubSection {

	private String selectedLanguage;
	private LanguagePanel languagePanel;
	private boolean forceSave = false;
	
	protected void initUI() {
		
		languagePanel = new LanguagePanel() {
			protected void selectLanguage(String languageCode) {
				super.selectLanguage(languageCode);
				// Recorded before the save request, so saveTo writes the new code once that save
				// runs.
				selectedLanguage = languageCode;
				saveListener.requestImmediateSave();
				forceSave = true;
				contentChanged(checkIfValid());
			}
		};
		
		GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);
		wrapper.add(languagePanel.getRootComponent(), 	0,0, 	1,1,1,0, GridBagConstraints.WEST, GridBagConstraints.NONE);
	}

	public String getTitle() {
		return Language.get("SERVER_LANGUAGE");
	}

	/**
	 * Reads and clears the flag: it returns true only on the first call after a selection, then
	 * false until the next selection.
	 */
	public boolean forceSave() {
		if (forceSave) {
			forceSave = false;
			return true;
		}
		return false;
	}
	
	public void loadFrom(ServerConfig config) {
		selectedLanguage = config.getServerLanguage();
		languagePanel.setSelectedLanguage(selectedLanguage);
	}

	public void saveTo(ServerConfig config) {
		config.setServerLanguage(selectedLanguage);
	}

}
