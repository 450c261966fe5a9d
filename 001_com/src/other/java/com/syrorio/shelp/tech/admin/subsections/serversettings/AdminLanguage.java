/*
 * Wraps a LanguagePanel for picking the server language, keeping the chosen code in
 * selectedLanguage between loadFrom and saveTo.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.utils.LanguagePanel;

import java.awt.GridBagConstraints;

import utils.swing.layout.GbPanelWrapper;

public class AdminLanguage extends SubSection
{
	private String selectedLanguage;
	private LanguagePanel languagePanel;
	
	@Override
	protected void initUI()
	{
		// Picking a language does not wait for an ordinary save: it records the code, forces a
		// save, requests it immediately, then reports the new validity.
		languagePanel = new LanguagePanel() {
			@Override
			protected void selectLanguage(String languageCode)
			{
				super.selectLanguage(languageCode);
				// This is set before the save calls because saveTo reads selectedLanguage, not the
				// panel.
				selectedLanguage = languageCode;
				saveListener.forceSave();
				saveListener.requestImmediateSave();
				contentChanged( checkIfValid() );
			}
		};
		
		GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);
		wrapper.add(languagePanel.getRootComponent(),0,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
	}
	
	@Override
	public String getTitle()
	{
		return Language.get("SERVER_LANGUAGE");
	}
	
	@Override
	public void loadFrom(ServerConfig config)
	{
		selectedLanguage = config.getServerLanguage();
		languagePanel.setSelectedLanguage(selectedLanguage);
	}

	@Override
	public void saveTo(ServerConfig config)
	{
		config.setServerLanguage(selectedLanguage);
	}
}
