/*
 * Edits the server's custom HTTP headers in an HTTPHeadersTable, which is filled from ServerConfig
 * on load and turned back into HTTPHeader entries on save. Edits in the table trigger a save right
 * away instead of waiting for an ordinary one.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.util.ArrayList;

import javax.swing.JPanel;

import utils.progtools.tuples.StringKeyValue;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanelWrapper;

public class AdminHTTPHeaders extends SubSection
{
	private HTTPHeadersTable table;
	
	@Override
	protected void initUI()
	{
		initHeadersPanel(rootComponent);
	}
	
	private void initHeadersPanel(JPanel root)
	{
		// requestSave forces a save and tells the save listener that the headers in particular
		// changed.
		table = new HTTPHeadersTable() {
			@Override
			protected void requestSave()
			{
				saveListener.forceSave();
				saveListener.httpHeadersChanged();
			}
		};
		SwingUtil.setHeight(table.getRootComponent(), QuaneVikLookAndFeel.scale(200));
		
		GbPanelWrapper wrapper = new GbPanelWrapper(root);
		
		JWrapLabel wrapLabel = new JWrapLabel(Language.get("ADMIN_HEADERS_DESC"));
		wrapper.add(wrapLabel,0,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new ScaledInsets(0,0,5,0));
		wrapper.add(table.getRootComponent(),0,1,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new ScaledInsets(0,0,0,0));
	}
	
	@Override
	public String getTitle()
	{
		return Language.get("ADMIN_HEADERS");
	}
	
	@Override
	public void loadFrom(ServerConfig config)
	{
		table.initFor(config);
	}

	@Override
	public void saveTo(ServerConfig config)
	{
		// The list is replaced rather than edited, so rows removed from the table disappear from
		// the config. Order follows the table, and an empty table saves an empty list.
		config.httpHeaders = new ArrayList<>();
		for (StringKeyValue header : table.getKeyValuePairs())
			config.httpHeaders.add(new ServerConfig.HTTPHeader(header.key, header.value));
	}
}
