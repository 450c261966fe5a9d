package com.syrorio.shelp.proxy.history;

import com.syrorio.shelp.proxy.SessionHistoryRepository;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;

/** Iterator over the existing 'Month' folders of the session history between
 *  a start and an end time, going backwards if the start is after the end.
 *  <p>
 *  Folders that do not exist are skipped.
 *  <p>
 *  next() returns the folder found by the last hasNext() call.
 */
public class MonthFolderIterator implements Iterator<File> {

	private int startYear;
	private int startMonth;
	
	private int endYear;
	private int endMonth;
	
	private boolean reverse = false;
	
	private File currentResult = null;
	
	private int currentYear;
	private int currentMonth;

	/**
	 * Builds a new Iterator for a given time period
	 * @param fromTime the time period starting point
	 * @param toTime  the time period ending point
	 */
	public MonthFolderIterator(long fromTime, long toTime) {
		// Equal times visit a single month; a later start walks backwards in time.
		this.reverse = fromTime > toTime;
		
		Calendar cal = Calendar.getInstance();
		
		cal.setTimeInMillis(fromTime);
		startYear = cal.get(Calendar.YEAR);
		startMonth = cal.get(Calendar.MONTH);			
		
		cal.setTimeInMillis(toTime);
		endYear = cal.get(Calendar.YEAR);
		endMonth = cal.get(Calendar.MONTH);
	}
	
	/**
	 * Each call advances the cursor, so calling hasNext() twice without next() skips a folder.
	 */
	public boolean hasNext() {
		this.currentResult = getNextFolder();
		return this.currentResult != null;  
	}

	public File next() {
		return currentResult;
	}

	public void remove() {
	}

	/**
	 * startYear/startMonth act as the cursor and move on every call. Months are 0-11 as in
	 * Calendar.MONTH.
	 */
	private File getNextFolder(){
		// Check if we are are not in our start/end ranges.
		if(!reverse) {
			// The end month is inclusive; the cursor stops only once it passes it.
			if( (startYear > endYear) || 
					((startYear == endYear) && startMonth > endMonth) )
				return null;
		}else{
			if( (startYear < endYear) || 
					((startYear == endYear) && startMonth < endMonth) )
				return null;
		}

		// Get the month directory
		File monthDir = SessionHistoryRepository.getFolderFor(startYear, startMonth);
		currentMonth = startMonth;
		currentYear = startYear;

		
		// Move to the next month in the iteration direction.
		if( !reverse ){
			startMonth++;
			if( startMonth > 11 ){
				startMonth = 0;  // Move to january
				startYear++;     // of next year
			}
		}else{
			startMonth--;
			if( startMonth < 0 ){
				startMonth = 11;   // Move to december
				startYear--;	   // of previous year
			}
		}
		
		// If the directory exists, return it.  Otherwise iterate to next item (by calling this method again)
		if( monthDir.exists() )
			return monthDir;
		else
			return getNextFolder();
	}

	
	/**
	 * @return the year of the folder found by the last hasNext() call
	 */
	public int getCurrentYear(){ return currentYear; }
	
	/**
	 * @return the month of the folder found by the last hasNext() call
	 */
	public int getCurrentMonth(){ return currentMonth; } 	 

}
