package com.zalnovex.jterminal.vt100;

/**
 * Told about the text printed to a terminal model.
 */
public interface TextOutputListener
{
	void newOutput(String output);
}
