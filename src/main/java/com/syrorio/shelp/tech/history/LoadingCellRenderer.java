package com.syrorio.shelp.tech.history;

/**
 * Holds the marker row put at the end of a history list while more sessions can be fetched; the
 * renderer that draws it asks for the next block once.
 */
public class LoadingCellRenderer
{
	public static class Loading
	{
		public boolean haveRequestedMoreData = false;
	}
}
