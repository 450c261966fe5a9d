package com.syrorio.shelp.tech.history;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import utils.progtools.TimeUtil;

/**
 * Holds a selection measured in whole months from the start month. Both indexes count months from
 * startTime.
 */
public class TimelineModel {

	public interface TimelineListener {			
			public void timelineChanged(long leftTime, long rightTime);			
		}
		
		private Date startTime;
		private Date endTime;
		
		/** The left-hand index of the current time selection */
		private int leftIndex;
		
		/** The right-hand index of the current time selection */
		private int rightIndex;
		
		private int noMonthsInDuration;
		private ArrayList listeners = new ArrayList();
		
	
	
	public static void main(String[] args) {
		
		// Ten days in milliseconds, 864,000,000, which still fits in an int.
		TimelineModel model=new TimelineModel(System.currentTimeMillis()-10*24*60*60*1000, System.currentTimeMillis());
		
		System.out.println(model.getLeftTime());
		System.out.println(model.getRightTime());
		
	}
	
	
	public TimelineModel(long start, long end) {
		
		setDuration(start, end);
		leftIndex=0;
		// The selection starts out covering the whole range.
		rightIndex=noMonthsInDuration;
		
	}
	
	
	public void setDuration(long startTime, long endTime) {
		this.startTime=new Date(TimeUtil.roundTimeDownToStartOfMonth(startTime));
		this.endTime=new Date(TimeUtil.roundTimeUpToEndOfMonth(endTime));
		
		// Computed after both ends have been rounded to month boundaries.
		this.noMonthsInDuration=calculateDurationInMonths();
		
	}
	
	public Date getStartTime() {
		return startTime;
	}
	
	public Date getEndTime() {
		return endTime;
	}
	
		
	public long getLeftTime() {
		return getDateFor(getLeftIndex());
	}


	/**
	 * Returns the end time if the left and right indexes are equal or the right
	 * index is the last one, otherwise the date for the right index.
	 */
	public long getRightTime() {
		if (getLeftIndex()==getRightIndex() || getRightIndex()==noMonthsInDuration) {
			return endTime.getTime();
		} else {
			return getDateFor(getRightIndex());
		}
		
	}
	
	public int getLeftIndex() {
		return leftIndex;
	}
	
	public int getRightIndex() {
		return rightIndex;
	}
	
	/**
	 * Not range-checked; listeners are notified on every set.
	 */
	public void setLeftIndex(int leftIndex) {
		this.leftIndex=leftIndex;
		notifyDurationChanged();
	}
	
	public void setRightIndex(int rightIndex) {
		this.rightIndex=rightIndex;
		notifyDurationChanged();
	}
	
	
	/**
	 * Get date for given index from start
	 * 
	 * @param monthIndex .. months from start, ie. index 0 is the start month,
	 *            1 the month after, etc.
	 */
	public long getDateFor(int monthIndex) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(startTime);
		// Calendar.add rolls over years: from a November start, index 3 gives February.
		cal.add(Calendar.MONTH, monthIndex);
		return cal.getTimeInMillis();
	}
	
	public int getDurationInMonths() {
		return noMonthsInDuration;
	}
	
	private int calculateDurationInMonths() {
		Calendar cal=Calendar.getInstance();
		cal.setTime(endTime);
		int endYear=cal.get(Calendar.YEAR);
		int endMonth=cal.get(Calendar.MONTH);
		
		cal.setTime(startTime);
		int startYear=cal.get(Calendar.YEAR);
		int startMonth=cal.get(Calendar.MONTH);
		
		
		// Month difference across years. A November start and a January end in the following year
		// give 1*12 + (0 - 10) = 2. A range within one month gives 0.
		return (endYear-startYear)*(cal.getMaximum(Calendar.MONTH)+1)+(endMonth-startMonth);
		
		
	}
	
	public void addTimelineListener(TimelineListener listener) {
		listeners.add(listener);
	}
	
	public void notifyDurationChanged() {
		for (int i=0; i<listeners.size(); i++) {
			final TimelineListener listener=(TimelineListener)listeners.get(i);
			// Passes getDateFor(rightIndex) even when the indexes are equal, unlike getRightTime;
			// the last index passes the end time.
			listener.timelineChanged(getDateFor(leftIndex), rightIndex==noMonthsInDuration ? endTime.getTime() : getDateFor(rightIndex));
		}
	}
	
	public boolean hasNoTimePeriods() {
		return getLeftIndex()==getRightIndex();
	}
}
