package com.syrorio.utils;

/**
 * ScreenUtil that takes its pixels from an int array in memory.
 */
public class IntArrayScreenUtil 
	implements ScreenUtil 
{
	NonNativeLogicalArray deviceGrabArray;
	int[] grabdat;
	NonNativeLogicalArray deviceChunkArray;
	
	/**
	 * set up complete screen to use grab source <code>grabdat</code>
	 * @param grab_w	screen width in pixels
	 * @param grab_h	screen height in pixels
	 * @param grabdat	data source
	 */
	public IntArrayScreenUtil(int grab_w, int grab_h, int[] grabdat)
	{
		this.grabdat = grabdat;
		deviceGrabArray = new NonNativeLogicalArray(grab_w, grab_h, null, grab_w, 0);
		deviceGrabArray.setSource(grabdat);
		// Starts with an empty 0x0 chunk so that fetchArray always has a previous array to hand
		// back.
		deviceChunkArray = deviceGrabArray.getSubArray(0, 0, 0, 0);
	}
	
	/**
	 * set up grab area to use data source <code>source</code>
	 * @param grab_x	grab area start x
	 * @param grab_y	grab area start y
	 * @param grab_w	grab area width
	 * @param grab_h	grab area height
	 * @param sourceWidth	source width for internal NonNativeLogicalArray
	 * @param source	data source
	 */
	public IntArrayScreenUtil(int grab_x, int grab_y, int grab_w, int grab_h, int sourceWidth, int[] source)
	{
		this.grabdat = source;
		deviceGrabArray = new NonNativeLogicalArray(grab_w, grab_h, source, sourceWidth, grab_x, grab_y);
		deviceGrabArray.setSource(grabdat);
		deviceChunkArray = deviceGrabArray.getSubArray(0, 0, 0, 0);
	}

	/**
	 * the "grab area" array must not change while this process is called!
	 */
	@Override
	public NonNativeLogicalArray fetchArray(int chunk_x, int chunk_y, int chunk_w, int chunk_h) {
		// The previous chunk array is passed back to getSubArray, and whatever that returns
		// becomes the new chunk array.
		deviceChunkArray = deviceGrabArray.getSubArray(chunk_x, chunk_y, chunk_w, chunk_h, deviceChunkArray);
		return deviceChunkArray;
	}
	public boolean isBlank() {
		return isBlank(grabdat);
	}
	/**
	 * Blank means every element equals the first. This scans the whole grabdat, not only the grab
	 * area, and an empty array throws on d[0].
	 */
	private boolean isBlank(int[] d) {
		
		int len = d.length;

		int same = d[0];
		
		boolean blankScreen = true;
		for(int si=0;si<len;si++)
			if(d[si]!=same)
			{
				blankScreen = false;
				break;
			}
		return blankScreen;
	}
	/**
	 * Ignores its arguments and always reports true.
	 */
	@Override
	public boolean updateGrabArea(int grab_x, int grab_y, int grab_w, int grab_h) {
		// not supported
		return true;
	}
}
