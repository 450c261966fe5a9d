package com.syrorio.shelp.mdupload.fs.journal;

/**
 * Told by an FSJournal when a scan has found new events.
 */
public interface FSJournalListener
{
	public void newEventsReady();
}
