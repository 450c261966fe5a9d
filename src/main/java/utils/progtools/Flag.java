package utils.progtools;

//I just need a flag (that causes it to be deliberate that we're removing the element, particularly when passed to some iterator or whatever). 
public class Flag {
	/**
	 * Starts as allowed. block() is one-way, since nothing sets allow back to true.
	 */
	boolean allow = true;
	public void block() {
		allow = false;
	}
	public boolean isAllowed() {
		return allow;
	}
}
