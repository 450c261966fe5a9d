/*
 * Describes one change to a list as a block: an index range, a kind (INSERT, REMOVE or CHANGE) and
 * the elements involved. Listeners branch on the kind and read the range, and the setters let the
 * range and kind be altered after construction.
 */
package utils.swing.simplelist.listener;

import java.util.ArrayList;

public class ListEvent<E> {
	public static final int INSERT = 0;
	public static final int REMOVE = 1;
	public static final int CHANGE = 2;

	private int start = 0;

	/**
	 * Inclusive: SortWrapper reads indexes start through end with <=, so one element inserted at 4
	 * gives start=4, end=4.
	 */
	private int end = 0;

	private int type = 0;

	private ArrayList<E> affectedElemenets;
	
	public String toString() {
		if (type == INSERT)
			return "Insert [start="+start+", end="+end+", elements="+affectedElemenets.size()+"]";
		else if (type == REMOVE)
			return "Remove [start="+start+", end="+end+", elements="+affectedElemenets.size()+"]";
		else if (type ==  CHANGE)
			return "Change [start="+start+", end="+end+", elements="+affectedElemenets.size()+"]";
		// Every branch calls size(), so the element list must not be null.
		return "Unknown [start="+start+", end="+end+", elements="+affectedElemenets.size()+"]";
	}

	public ListEvent(int start, int end, int type, ArrayList<E> affectedElemenets) {
		this.start = start;
		this.end = end;
		this.type = type;
		this.affectedElemenets = affectedElemenets;
	}

	public ArrayList<E> getAffectedElements() {
		return affectedElemenets;
	}

	public int getBlockType() {
		return type;
	}

	public int getBlockStart() {
		return start;
	}

	public int getBlockEnd() {
		return end;
	}
	
	public void setBlockStart(int start) {
		this.start = start;
	}
	
	public void setBlockEnd(int end) {
		this.end = end;
	}

	public void setBlockType(int type) {
		this.type = type;
	}
}
