/*
 * Resolves named parameters from up to three sources, in order. First come applet parameters when
 * hosted in a JApplet. Next come launch properties when the DortaNix setup is present, tried by
 * exact name and then lowercased. Last come properties fetched from the server.
 * retrieveParametersFromServer must run before any lookup reaches the server step, because
 * parameterProperties is only created there.
 */
package com.syrorio.shelp.customer;

import com.syrorio.CentralDebugging;
import utils.stream.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.RootPaneContainer;

import dortanix.updater.JWLaunchProperties;

public class ParameterHandler
{
	Properties parameterProperties;
	RootPaneContainer rootPaneContainer;

	String codeBase;

	public ParameterHandler(String codeBase)
	{
		this(null, codeBase);
	}

	public ParameterHandler(RootPaneContainer rootPaneContainer, String codeBase)
	{
		this.rootPaneContainer = rootPaneContainer;

		this.codeBase = codeBase;
	}

	public String getParameter(String name)
	{
		String value = null;

		if (rootPaneContainer instanceof JApplet)
			value = ((JApplet) rootPaneContainer).getParameter(name);

		if (value == null)
			if (JWLaunchProperties.isDortaNixSetup())
			{
				// A name such as "QueueName" is tried as given and then as "queuename".
				value = JWLaunchProperties.getPropertyPossiblyNull(name);
				if (value == null)
					value = JWLaunchProperties.getPropertyPossiblyNull(name.toLowerCase());
			}

		if (value == null)
		{
			// Reached only when earlier sources gave null; needs retrieveParametersFromServer to
			// have been called first.
			value = (String) parameterProperties.get(name);
		}

		return value;
	}

	public boolean retrieveParametersFromServer() throws Exception
	{
		try
		{
			// Created before the fetch, so after a failed fetch lookups find an empty set and
			// return null.
			parameterProperties = new Properties();

			// codeBase is concatenated as is, so it needs a trailing slash for the file name to
			// land in the right path.
			URL url = new URL(this.codeBase + "server_side_parameters");
			System.out.println("[ParameterHandler] Retrieving parameters from " + url);

			URLConnection urlConnection = url.openConnection();
			// Disables caches so each call reads the server's current parameters.
			urlConnection.setUseCaches(false);
			InputStream is = urlConnection.getInputStream();
			byte[] parameterBytes = StreamUtils.readAll(is);
			ByteArrayInputStream bais = new ByteArrayInputStream(parameterBytes);

			parameterProperties.load(bais);
			is.close();

			System.out
					.println("[ParameterHandler] Retrieved Parameters From Server (" + parameterProperties.size() + ").");
			CentralDebugging.loadCentralisedSwitchesFromProperties(parameterProperties);
			System.out.println("[ParameterHandler] Delegated properties to CentralDebugging");

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("[ParameterHandler] Failed to fetch parameters: assuming default values.");
			// Rethrows after logging, so callers see the failure despite the default-values
			// message.
			throw e;
		}
	}
}
