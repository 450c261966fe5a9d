/*
 * A FilteringUtil built on NativeLogicalArray objects that carry an instance number. chunksBegin
 * creates the full-screen array, the grab-area sub-array and a reusable chunk view, so it must run
 * before any chunk method. getInstance builds one shared instance on its first call after a
 * successful native load and ignores the instance numbers passed later. WARNING_NEW_NATIVE_ARRAY
 * hands out numbers that cycle through 0 to 999.
 */
package com.syrorio.utils;

public class NativeFilteringUtil 
	implements FilteringUtil 
{	
	private static NativeFilteringUtil nutils;
	
	public static NativeFilteringUtil getInstance(int zeroTo999)
	{
		if(NativeLibraryLoader.isNativeLibraryLoadedOK())
			if(nutils==null)
				nutils = new NativeFilteringUtil(zeroTo999);
		return nutils;
	}
	
	private static Object instances_LOCK = new Object();
	/**
	 * Starts at -1 so the first number given out is 0; after 999 the next is 0 again.
	 */
	private static int instances = -1;
	public static int WARNING_NEW_NATIVE_ARRAY() {
		int instances;
		synchronized (instances_LOCK) {
			NativeFilteringUtil.instances++;
			if(NativeFilteringUtil.instances>=1000) {
				NativeFilteringUtil.instances = 0;
			}
			instances = NativeFilteringUtil.instances;
		}
		return instances;
	}
	
	int MY_INSTANCE = 0;
	
	private NativeFilteringUtil(int instance)
	{
		MY_INSTANCE = instance;
	}
	
	static boolean tested = false;
	static boolean workingOK = false;
	static Object tested_LOCK = new Object();

	@Override
	public boolean workingOK() {
		synchronized (tested_LOCK) {
			if(tested)
				return workingOK;
			// The result is static, so one test on a 1x1 array serves every instance, and
			// tested_LOCK makes it run only once.
			workingOK = new NativeLogicalArray(MY_INSTANCE, 0,0,1,1,1).workingOk();
			tested = true;
			
			return workingOK;
		}
	}
	
	@Override
	public void releaseMemory() {
		new NativeLogicalArray(MY_INSTANCE, 0,0,1,1,1).releaseMemory();
	}
	
	

	boolean new_image = false;
	NativeLogicalArray prevScreenArray;
	NativeLogicalArray screenGrabArray;
	NativeLogicalArray screenChunkArray;
	
	@Override
	public void chunksBegin(int scr_w, int scr_h, int grab_x, int grab_y, int grab_w, int grab_h) {
		int scr_siz = scr_w*scr_h;
		
		// The full screen size, such as 1920*1080 = 2073600 elements.
		prevScreenArray = new NativeLogicalArray(MY_INSTANCE, scr_w, scr_h, scr_siz, scr_w, 0);
		screenGrabArray = prevScreenArray.getSubArray(grab_x, grab_y, grab_w, grab_h);
		screenChunkArray = screenGrabArray.getSubArray(0, 0, 0, 0);
	}
	
	@Override
	public boolean mustSendAllChunks() {
		return new_image;
	}
	
	@Override
	public void chunksFinished() {
		new_image = false;
	}

	@Override
	public void clearScreen() {
		screenGrabArray.blank();
	}

	@Override
	public LogicalArray getLogicalArrayForChunk(int x, int y, int w, int h) {
		// Passes the old chunk view back in so it can be reused rather than reallocated.
		screenChunkArray = screenGrabArray.getSubArray(x, y, w, h, screenChunkArray);
		return screenChunkArray;
	}
	
	@Override
	public void setLogicalArrayForPreviousChunk(NonNativeLogicalArray array) {
		// The chunk is copied row by row, with offsets from each array's own layout; array must
		// cover the chunk's height and width.
		int h = screenChunkArray.getHeight();
		for(int dy = 0;dy<h;dy++)
		{
			int sourceOffset = array.getSourceOffset(0,dy);
			int myOffset = screenChunkArray.getSourceOffset(0, dy);
			screenChunkArray.nativeSetScanline(MY_INSTANCE, array.source, sourceOffset, myOffset, screenChunkArray.getWidth());
		}
	}
}
