/*
 * Abstract table of HTTP header name/value pairs; initFor copies each header of the server config
 * into a new list and fills the table from it.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.subsections.serversettings.ui.KeyValueTable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import utils.progtools.tuples.StringKeyValue;

@SuppressWarnings("ConstantConditions")
public abstract  class HTTPHeadersTable extends KeyValueTable<StringKeyValue> {

	public HTTPHeadersTable() {
		super(StringKeyValue::new);
	}

	public void initFor(ServerConfig config) {
		List<StringKeyValue> httpHeaders = new ArrayList<>();
		for (ServerConfig.HTTPHeader header : config.httpHeaders)
			httpHeaders.add(new StringKeyValue(header.name, header.value));
		// The list is built on the calling thread and not changed afterwards; setTableContents
		// then runs later on the Swing event thread.
		SwingUtilities.invokeLater(() -> setTableContents(httpHeaders));
	}
}
