/*
 * Keeps one shared thread that walks a weakly held list of HoleyBigBuffers and asks each to
 * request its missing ranges.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.IterableWeakReferenceListThread;

import java.io.IOException;

import utils.switches.Switches;

/**
 * Checks all HoleyBigBuffers for holes that should exist, and requests
 * them.
 * 
 */
public class HoleRequestThread extends IterableWeakReferenceListThread<HoleyBigBuffer>
{
	private		static			Object					LOCK = new Object();
	private		static			HoleRequestThread		INSTANCE;
	
	public static HoleRequestThread startup()
	{
		synchronized (LOCK)
		{
			// Checked under LOCK so concurrent callers share a single instance.
			if (INSTANCE==null)
				INSTANCE = new HoleRequestThread();
		}
		
		return INSTANCE;
	}
	
	
	private HoleRequestThread()
	{
		super("HoleRequestThread", 250, 120000);
	}
	
	public static void register(HoleyBigBuffer holeyBigBuffer)
	{
		startup();
		INSTANCE.addToList(holeyBigBuffer);
	}
	

	@Override
	protected void process(HoleyBigBuffer bigbuffer)
	{
		try
		{
			bigbuffer.requestAllHoles();
		}
		catch(IOException x)
		{
			// With the switch off, a buffer whose request failed stays listed and is tried again.
			if (Switches.SH_1670_nlHrtQuitOnDeadNl)
				removeFromList(bigbuffer);
		}
	}
}
