/*
 * Captures a rectangle of the screen from one of several pixel sources (a VNC connection, native
 * JNI grabbing, a MouseMover fallback or the MultiScreenMapper). It compares that rectangle chunk
 * by chunk against the previous frame held by a FilteringUtil and passes the differing chunks to a
 * ScreenChunkProcessor. processChanges serialises work on LOCK, clamps the request to the screen,
 * calls beginProcessingPixels, then grabs and filters under NATIVE_LOCK, walking a grid of square
 * chunks and sampling pixels to spot change. On Windows Vista or later with working native
 * grabbing, an area around the pointer whose non-native pixels differ from the grabbed ones can be
 * grabbed again in a recursive second pass, and chunks overlapping it are skipped in the first.
 * Coordinate translation and pointer and caret queries delegate to MultiScreenMapper and
 * NativeUtils.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.util.BoundingBox;
import com.syrorio.sdesktop.util.HumanInputTracker;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.shelp.util.MousePositionUtil;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.FilteringUtil;
import com.syrorio.utils.IntArrayScreenUtil;
import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.NativeFilteringUtil;
import com.syrorio.utils.NativeScreenUtil;
import com.syrorio.utils.NativeUtils;
import com.syrorio.utils.NonNativeFilteringUtil;
import com.syrorio.utils.NonNativeLogicalArray;
import com.syrorio.utils.ScreenUtil;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.HashMap;

import utils.ostools.OS;
import utils.progtools.XorShiftRandom;
import utils.vnc.VNC;

/**
 * This class Grabs chunks from the screen,
 * filters them using chunk-comparison and than visits ScreenChunkProcessor
 * implementing classes to request processing of only the changed chunks. 
 */
public class ScreenChunkGrabber implements GC
{
	/**
	 * Pixel source for non-JNI grabs and contextual probes, the fallback source of the screen size
	 * and the target of every coordinate translation.
	 */
	MultiScreenMapper mscreens;
	/**
	 * May be null when the native utilities fail to load; getPointer then falls back to
	 * MousePositionUtil and getCaret returns null.
	 */
	NativeUtils nutils;
	
	/**
	 * Supplies the time of the latest input; contextual probes run only when that is more than 750
	 * ms in the past.
	 */
	HumanInputTracker inputTracker = null;
	
	
	/**
	 * Holds the previous frame for chunk comparison; initModes picks native filtering unless it is
	 * unavailable, not working or forced off.
	 */
	FilteringUtil filter;
	
	/**
	 * Native grabber, left null when unavailable or not working, in which case grabs go through
	 * mscreens.
	 */
	NativeScreenUtil ngrab;
	
	private Object LOCK = new Object(); //sync lock
	private Object NATIVE_LOCK = new Object(); //sync lock

	/**
	 * Filtering array ID allocated in the constructor and passed to
	 * NativeFilteringUtil.getInstance in initModes.
	 */
	int myNativeInstance;
	/**
	 * These three flags are set only by initModes and only when ngrab works; the last one gates
	 * contextual probes in processChanges_synced.
	 */
	boolean onVistaOrAbove = false;
	boolean onAnyWindows = false;
	boolean allowWindowsContextualNonNativeGrabs = false;

	/**
	 * True while Windows 8+ grabs go through the MouseMover after a failed JNI grab; it lets the
	 * switch message print once per change of state.
	 */
	private boolean currentStateAmDoingMMoveGrabs = false; //avoid notifying someone when we start grabbing every time.

	/**
	 * Non-null while capture comes from a VNC connection; it takes priority over every other pixel
	 * source.
	 */
	VNCScreenUtil vncUtil;
	
	/**
	 * Static, so it is shared by all instances of this class.
	 */
	static Object VNC_LOCK = new Object();
	
	/**
	 * nutils and the native array ID must be obtained before initModes, which passes
	 * myNativeInstance to the filter factory.
	 */
	public ScreenChunkGrabber ( HumanInputTracker inputTracker  ) throws AWTException
	{
		this.inputTracker = inputTracker;
		
		mscreens = new MultiScreenMapper();
		nutils = NativeUtils.getInstance();
		
		if (nutils==null)
		{
			System.out.println("[ScreenChunkGrabber] NativeUtils not loaded");
		}
		
		myNativeInstance = NativeFilteringUtil.WARNING_NEW_NATIVE_ARRAY();
		System.out.println
		( 
			"[ScreenChunkGrabber] Allocated new native array ID for filtering - " + 
			myNativeInstance
		);

		initModes();
	}
	
	/**
	 * Switches between visually grabbing and vnc based grabbing. When 
	 * grabbing via vnc, a non null VNC object should be passed in, and when not
	 * grabbing via vnc the vnc object should be set to null.
	 *
	 * this method uses the VNC_LOCK to prevent concurrency
	 */
	public void enableCaptureViaVNC(VNC vncConnection) throws Exception
	{
		// If building the VNCScreenUtil throws, vncUtil is reset to null so grabs fall back to
		// local sources, and the exception is rethrown to the caller.
		synchronized(VNC_LOCK)
		{
			try
			{
				if (vncConnection!=null)
				{
					vncUtil = new VNCScreenUtil(vncConnection);
				}
				else
				{
					vncUtil = null;
				}
			}
			catch (Exception e)
			{
				vncUtil = null;
				throw (e);
			}
		}
	}
	
	public void disableCaptureViaVNC()
	{
		synchronized(VNC_LOCK)
		{
			vncUtil = null;
		}
	}
	
	
	//called by constructor, picks the filtering and grabbing implementations
	private void initModes()
	{
		synchronized(LOCK)
		{
			filter = NativeFilteringUtil.getInstance(myNativeInstance);
			
			// A native filter that reports it is not working is discarded here, so the null test
			// below replaces it with the non-native one.
			if (filter!=null && !filter.workingOK())
			{
				filter = null;
			}
			
			if (filter==null || CentralDebugging.SCR_FORCE_NON_NATIVE_FILTERING)
			{
				filter = new NonNativeFilteringUtil();
				System.out.println("[ScreenChunkGrabber] Using non-native filtering");
			}
			else
			{
				System.out.println("[ScreenChunkGrabber] Using native filtering");
			}
			
			
			// The same test applies to the native grabber; a non-working one leaves ngrab null and
			// grabs go through mscreens.
			ngrab = NativeScreenUtil.getInstance();
			if (ngrab!=null && !ngrab.workingOK())
			{
				ngrab = null;
			}
			
			if (ngrab==null)
			{
				System.out.println("[ScreenChunkGrabber] Using non-jni screen grabbing");
			}
			else
			{
				System.out.println("[ScreenChunkGrabber] Using jni screen grabbing");
				System.out.println("[ScreenChunkGrabber] Checking OS for contextual grabs");
	
				if (OS.isWindows())
				{
					onAnyWindows = true;
				}
	
				if (OS.isWindowsVistaOrAbove())
				{
					System.out.println("[ScreenChunkGrabber] Contextual grabs necessary, checking pointer access");
					
					int count = 0;
					
					// Contextual grabs scan around the pointer, so they are enabled only if a
					// pointer position can actually be read.
					Point pp = getPointer();
					if (pp==null)
					{
						System.out.println("[ScreenChunkGrabber] Unable to do windows contextual non-native grabs because unable to fetch pointer");
					}
					else
					{
						System.out.println("[ScreenChunkGrabber] Turning on windows contextual grabs");
						onVistaOrAbove = true;
						allowWindowsContextualNonNativeGrabs = true;
					}
				}
				else
				{
					System.out.println("[ScreenChunkGrabber] Contextual grabs not necessary");
				}
			}
		}
	}
	
	public Point getPointer()
	{
		// Prefers the native pointer, then MousePositionUtil; returns null when neither is
		// available.
		if (nutils!=null)
			return new Point(nutils.getPointerX(),nutils.getPointerY());
		else
		{
			if (MousePositionUtil.get().isAvailable())
				return MousePositionUtil.get().getLocation();
		}
		return null;
	}

	public Point getCaret()
	{
		// Without native utilities there is no caret; pointNear treats a null point as not near.
		if (nutils!=null)
			return new Point(nutils.getCaretX(),nutils.getCaretY());
		else
			return null;
	}

	
	public void clearScreen()
	{
		filter.clearScreen();
	}
	
	public void cleanUpForShutdown()
	{
		// Releases screen resources first, then clears the filter's stored frame before its memory
		// is released.
		mscreens.cleanUpForShutdown();
		filter.clearScreen();
		filter.releaseMemory();
	}
	
	/**
	 * this method never returns null
	 */
	public Dimension getPhysicalScreenSize()
	{
		// Sources are tried in order: VNC, JNI, mscreens, then ScreenDimension; each is accepted
		// only when both sides are non-negative, otherwise the result falls back to 0 x 0.
		if (vncUtil!=null)
		{
			return new Dimension(vncUtil.getSourceWidth(),vncUtil.getSourceHeight()); 	
		}
		else
		{
			if (ngrab!=null)
			{
				//for jni
				Dimension screen_size = ngrab.getPhysicalScreenSize();
				if ((screen_size.width)>=0 && (screen_size.height)>=0)
				{
					return screen_size;
				}
			}
				
	
			if (mscreens!=null)
			{
				//for multi screens
				Dimension screen_size = mscreens.getScreenSize();
				if ((screen_size.width)>=0 && (screen_size.height)>=0)
				{
					return screen_size;
				}
			}
				
	
			//generic
				
			Dimension screen_size = ScreenDimension.getPhysicalScreenSize();
			if ((screen_size.width)>=0 && (screen_size.height)>=0)
			{
				return screen_size;
			}
			
			System.out.println("[ScreenChunkGrabber] WARNING: Operating system is reporting a screen size of "+screen_size.width+" x "+screen_size.height);	
			return new Dimension(0,0);
		}
		
	}

	public int[] getValidCoord()
	{
		// The translation helpers below delegate to mscreens and act as identity, or as "any
		// coordinate is valid", when it is null.
		if (mscreens!=null)
			return mscreens.getValidCoord();
		return new int[]{0, 0};
	}

	public boolean isCoordValid(int x, int y)
	{
		if (mscreens!=null)
			return  mscreens.isCoordValid( x, y);
		return  true;
	}

	public int translateReverseX(int x)
	{
		if (mscreens!=null)
			return mscreens.translateReverseX( x);
		return x;
	}

	public int translateReverseY(int y)
	{
		if (mscreens!=null)
			return mscreens.translateReverseY( y);
		return y;
	}

	public int translateX(int x)
	{
		if (mscreens!=null)
			return mscreens.translateX( x);
		return x;
	}

	public int translateY(int y)
	{
		if (mscreens!=null)
			return mscreens.translateY( y);
		return y;
	}
	
	private boolean isBlank(int[] data)
	{
		// Blank means empty or every value equal to the first: {5,5,5} is blank, {5,5,6} is not,
		// the loop stopping at index 2.
		int len = data.length;
		if (len==0)
			return true;
		
		//blankness test 
		int same = data[0];
		boolean blankScreen = true;
		for (int si=0;si<len;si++)
		{
			if (data[si]!=same)
			{
				blankScreen = false;
				break;
			}
		}
		return blankScreen;
	}

	private boolean contextMatch(int pixels[],Rectangle r,ScreenUtil util,Rectangle grabRect) throws IOException
	{
		// Fetches the same rectangle from util, offset relative to grabRect, and compares it row
		// by row against pixels laid out with a stride of r.width, ignoring the top byte so that
		// only RGB counts.
		LogicalArray natpixels = util.fetchArray(r.x-grabRect.x, r.y-grabRect.y, r.width, r.height );

		for(int k=0; k<natpixels.getHeight();k++)
		{
			final int OFF = k*r.width;

			for(int i=0; i<natpixels.getWidth();i++)
			{
				try {
				if (((0x00FFFFFF & pixels[OFF+i] )!=(0x00FFFFFF & natpixels.getXY(i,k) ))) 
				{
					return false;
				}
				} catch (ArrayIndexOutOfBoundsException x)
				{
					// An index error is logged and that pixel is skipped, so it counts as a match;
					// the first real mismatch returns false.
					System.err.println("[ScreenChunkGrabber] "+x+" (2)");
				}
			}
		}	
		
		return true;
	}
	
	/**
	 * Rate-limit state for getContextualGrabSpec: whether an area is being tracked and when the
	 * last untracked probe ran.
	 */
	boolean lastGrabSpecValid = false;
	long lastGrabSpec = 0;
	
	/**
	 * Looks for a region near p where the non-native mscreens pixels differ from util's grabbed
	 * pixels and returns a grab spec covering it, clipped to grabRect, or null when no such region
	 * is found.
	 */
	private GrabSpec getContextualGrabSpec(GrabSpec parent, Point p, ScreenUtil util,Rectangle grabRect)
	throws IOException
	{
		//shortcutting option!
		if (CentralDebugging.SCR_NO_VISTAPLUS_CONTEXTUAL_NONNATIVE_GRABS)
		{
			return null;
		}

		//rate limit while no contextual area is being tracked
		if (!lastGrabSpecValid)
		{
			// While nothing is tracked, probes run at most once per 100 ms, so a call at 1050 ms
			// after one at 1000 ms returns null; while an area is tracked, every call probes.
			long t = System.currentTimeMillis();
			if (t-lastGrabSpec<100)
			{
				return null;
			}
			lastGrabSpec = t;
		}
		
		
		//may have to test multiple column positions, as menus can have different contents
		
		boolean allBlank = true;
		boolean allMatch = true;
		
		int H = 50;
		
		Point expandFrom = null;
		//scan from 50 pixels to left and right of mouse position
		for (int Xoff=-50;Xoff<=50;Xoff+=50)
		{
			for (int Yoff=-50;Yoff<=0;Yoff+=50)
			{
				// Up to six 1x50 columns are probed, at x offsets -50, 0 and +50 and y offsets -50
				// and 0, covering 50 pixels above to 50 below the pointer; columns not wholly
				// inside grabRect are skipped.
				Rectangle r = new Rectangle(p.x+Xoff,p.y+Yoff,1,H);	
				if (!grabRect.contains(r))
				{
					continue;
				}
				int pixels[] = mscreens.getRGBPixels(r,false);	
				if (pixels.length==0)
				{
					continue;
				}
				//do tests with this set of pixels
				
				
				//test for allBlank
				try {
					// allBlank stays true only if every probed column is a single colour.
					if (allBlank && !isBlank(pixels))
					{
						allBlank = false;
					}
					//test for allmatch
					if (allMatch)
					{
						// Once a mismatch has cleared allMatch, no further columns are compared,
						// so expandFrom is the first mismatching pixel in scan order.
						LogicalArray natpixels = util.fetchArray(r.x-grabRect.x,r.y-grabRect.y, r.width, r.height );
						for(int k=0; k<natpixels.getHeight();k++)
						{
							if ((0x00FFFFFF & pixels[k] )!=(0x00FFFFFF & natpixels.getXY(0,k) )) 
							{
								//for the FIRST pixel that does not match, turn on expansion from here
								expandFrom = new Point(r.x,r.y+k);
								allMatch = false;
								break;
							}
						}	
					}
				} catch (ArrayIndexOutOfBoundsException xx)
				{
					System.err.println("[ScreenChunkGrabber] "+xx+" (3)");
				}
			}
		}
	
		// If no column was probed, both flags are still true, so this also returns null and stops
		// tracking.
		if (allBlank || allMatch)
		{
			lastGrabSpecValid = false;
			return null;
		}
		//expand from expandFrom
		else
		{		
			final int INC = 100;
			final int SCANLEN = 20;

			// Start box is 200x200 centred on expandFrom: a mismatch at (500,300) gives
			// (400,200,200,200).
			BoundingBox box = new BoundingBox(new Rectangle(expandFrom.x-INC, expandFrom.y-INC, INC*2,INC*2));
			
			//scan up until the pixels match again
			Point pp = new Point(expandFrom);
			// The loop steps once more before probing, so the first probe point lies 2*INC away:
			// from y=300 the first 1x20 strip covers y 100 to 119.
			pp.y -= INC;
			
			FUP:
			while(true)
			{
				pp.y -= INC;
				// Each probe point joins the box before its containment test, so the box can
				// extend past grabRect until it is clipped at the end.
				box.addPoint(pp);
				Rectangle r = new Rectangle(pp.x,pp.y,1,SCANLEN);
	
				if (!grabRect.contains(r))
				{
					break FUP;
				}
				int pixels[] = mscreens.getRGBPixels(r,false);	
				if (pixels.length==0)
				{
					// An empty pixel array skips the match test and moves the probe another INC
					// along.
					continue FUP;
				}
				//do tests with this set of pixels
				if (contextMatch(pixels,r,util,grabRect))
				{
					// Expansion stops at the first strip whose pixels match again, or at the first
					// strip leaving grabRect.
					break FUP;
				}
			}

			//scan down
			Point pp1 = new Point(expandFrom);
			pp1.y += INC;
			FDON:
			while(true)
			{
				pp1.y += INC;
				box.addPoint(pp1);
				// Downward strips end at the probe point, so they cover the 20 pixels above it.
				Rectangle r = new Rectangle(pp1.x,pp1.y-SCANLEN,1,SCANLEN);	
				if (!grabRect.contains(r))
				{
					break FDON;
				}
				int pixels[] = mscreens.getRGBPixels(r,false);	
				if (pixels.length==0)
				{
					continue FDON;
				}
				//do tests with this set of pixels
				if (contextMatch(pixels,r,util,grabRect))
				{
					break FDON;
				}
			}
			
			
			//scan left
			Point pp2 = new Point(expandFrom);
			pp2.x -= INC;
			FLEF:
			while(true)
			{
				pp2.x -= INC;
				box.addPoint(pp2);
				// Horizontal scans use 20x1 strips; the rightward ones end at the probe point.
				Rectangle r = new Rectangle(pp2.x,pp2.y, SCANLEN, 1);	
				if (!grabRect.contains(r))
				{
					break FLEF;
				}
				int pixels[] = mscreens.getRGBPixels(r,false);	
				if (pixels.length==0)
				{
					continue FLEF;
				}
				//do tests with this set of pixels
				if (contextMatch(pixels,r,util,grabRect))
				{
					break FLEF;
				}
			}
			
			//scan right
			Point pp3 = new Point(expandFrom);
			pp3.x += INC;
			FRIG:
			while(true)
			{
				pp3.x += INC;
				box.addPoint(pp3);
				Rectangle r = new Rectangle(pp3.x-SCANLEN,pp3.y, SCANLEN, 1);	
				if (!grabRect.contains(r))
				{
					break FRIG;
				}
				int pixels[] = mscreens.getRGBPixels(r,false);	
				if (pixels.length==0)
				{
					continue FRIG;
				}
				//do tests with this set of pixels
				if (contextMatch(pixels,r,util,grabRect))
				{
					break FRIG;
				}
			}
			
		
			
			//INCREASE TO SCREEN ONLY (don't let go offscreen)
			Rectangle grab = box.getRect().intersection(grabRect);
			
			// Marks an area as tracked so the next call skips the rate limit; the new spec keeps
			// the parent's encoding, filter, compression and colour depth and carries the pointer
			// position.
			lastGrabSpecValid = true;
			return new GrabSpec(
				grab.x,
				grab.y,
				grab.width,
				grab.height,
				parent.enc,
				parent.fil,
				parent.comp,
				parent.coldepth,
				0,
				p,
				false,
				false
			);
					
		}
	}
	
	
	/**
	 * IDs of chunks sent while spec.lowQuality was set; a later full-quality grab removes an ID
	 * and resends that chunk even if unchanged.
	 */
	HashMap sentAsLowQuality = new HashMap();
	
    /**
     * When set, the chunk loop returns immediately, skipping chunksFinished and
     * endProcessingPixels.
     */
    boolean die = false;
    //alternates which rows are sampled on each grab
    int LINE = 0;
    /**
     * Picks the random sample column inside each 16-pixel span during change detection.
     */
    XorShiftRandom random = new XorShiftRandom();
    
	int winNativeImageDat[];
	
	/**
	 * Grabs the requested area of the screen and filters it, passing only
	 * the changed chunks to proc.
	 */
	public void processChanges(GrabSpec spec, ScreenChunkProcessor proc) throws IOException
	{
		synchronized (LOCK)
		{
			// Holding LOCK keeps filter state, LINE and the contextual tracking fields consistent
			// across concurrent callers.
			processChanges_synced(spec,proc,false);
		}

	}
	
	long lastInfoPrintout = 0;
	
	/**
	 * Half-widths of the box around a chunk centre in which the pointer or caret makes pointNear
	 * true.
	 */
	private static final int X_SCOPE = 64;
	private static final int Y_SCOPE = 32;
	
	/**
	 * isWindowsContextualGrab is true only for the recursive pass, which skips begin/end calls,
	 * translation detection, pointer-based immediacy and further contextual probing.
	 */
	private void processChanges_synced(GrabSpec spec, ScreenChunkProcessor proc, boolean isWindowsContextualGrab) throws IOException
	{
		CentralDebugging.timerStart("ScreenChunkGrabber.processChanges");

		int grab_x = spec.x;
		int grab_y = spec.y;
		int grab_w = spec.w;
		int grab_h = spec.h;
		final int fil = spec.fil;

        // LINE alternates 0 and 1, so sampling covers even rows on one grab and odd rows on the
        // next.
        LINE = 1 - LINE;
        {
			//snap to screen size
			Dimension screen_size = getPhysicalScreenSize();
			int scr_w = (int)screen_size.getWidth();
			int scr_h = (int)screen_size.getHeight();
			
			if (CentralDebugging.MSG_VERBOSE)System.out.println("Snapping, original = ("+grab_x+","+grab_y+","+grab_w+","+grab_h+")");
			// Example on 1920x1080: x=-10, y=1000, w=500, h=200 becomes x=0, y=1000, w=500, h=80;
			// an x equal to the screen width leaves a width of 0.
			grab_x = Math.max(0, grab_x);
			grab_x = Math.min((int)screen_size.getWidth(), grab_x);
			grab_y = Math.max(0, grab_y);
			grab_y = Math.min((int)screen_size.getHeight(), grab_y);
			
			grab_w = Math.max(1, grab_w);
			grab_w = Math.min((int)screen_size.getWidth()-grab_x, grab_w);
			grab_h = Math.max(1, grab_h);
			grab_h = Math.min((int)screen_size.getHeight()-grab_y, grab_h);
			if (CentralDebugging.MSG_VERBOSE)System.out.println("Snapping, new = ("+grab_x+","+grab_y+","+grab_w+","+grab_h+")");

			
			
			
			ScreenUtil screenUtil = null; //source of the grabbed pixels
			GrabSpec contextualGrabSpec = null;
			Rectangle contextualGrabRect = null;

if (CentralDebugging.MSG_VERBOSE)
{
	Debugger.info("trying to get screen grab ("+grab_x+","+grab_y+",w"+grab_w+",h"+grab_h+") ("+grab_x+","+grab_y+","+(grab_x+grab_w)+","+(grab_y+grab_h)+") ");			
}
			CentralDebugging.timerStart("Preparation");

			if (!isWindowsContextualGrab)
			{
				// Begin is called only on the primary pass, so a contextual pass stays within the
				// same begin/end pair.
				proc.beginProcessingPixels(spec);
			}

			CentralDebugging.timerStop("Preparation");

			CentralDebugging.timerStart("Capture");
			
			// Capture and filtering run under NATIVE_LOCK; the recursive contextual call happens
			// after it is released.
			synchronized(NATIVE_LOCK)
			{
				
				
				
				try
				{
					if (System.currentTimeMillis()-lastInfoPrintout>5*60*1000*1000)//periodic info print
					{
						lastInfoPrintout = System.currentTimeMillis();
						System.out.println("[ScreenChunkGrabber] (current grab) Capable of doing native grabs (graphics devices)");
						if (spec.useHardwareAcceleratedScreenGrabs)
						{
							System.out.println("[ScreenChunkGrabber] (current grab) Doing hardware accelerated grabs");
						}
						else
						{
							System.out.println("[ScreenChunkGrabber] (current grab) Doing non-native grabs");
						}
					}


					boolean vncWorked = false;
					synchronized(VNC_LOCK)
					{
						if (vncUtil!=null)
						{
							CentralDebugging.timerStart("Screen Grab via VNC");
							
							// The VNC image array is wrapped with the source width as its stride,
							// offset to the snapped grab rectangle.
							vncUtil.setGrabRectangle(grab_x, grab_y, grab_w, grab_h);
							IntArrayScreenUtil intScreenUtil = new IntArrayScreenUtil(
								grab_x, grab_y, grab_w, grab_h,
								vncUtil.getSourceWidth(),vncUtil.getImageInts()
							);
							screenUtil = intScreenUtil;
							vncWorked = true;
							CentralDebugging.timerStop("Screen Grab via VNC");
							
						}
					}

					
					boolean useJNI = !CentralDebugging.SCR_FORCE_NON_JNI_GRAB && ngrab!=null && spec.useHardwareAcceleratedScreenGrabs;

					//on Windows, always use jni grabs (regardless of spec),
					//with capture blt grabs when hardware acceleration is off
					if (ngrab!=null && OS.isWindows())
					{
						// On Windows with a native grabber JNI is always used; the
						// hardware-acceleration flag chooses capture-BLT mode instead.
						if (!useJNI)
						{
							useJNI = true;
						}
						
						ngrab.useCaptureBLTGrabs(!spec.useHardwareAcceleratedScreenGrabs);
					}
					
					if (!vncWorked)
					{
						//try for ngrab stuff
						if (useJNI)
						{
							CentralDebugging.timerStart("Screen Grab via JNI");

							screenUtil = ngrab;
	
							grabberTimerStart();	
	
							// Called just before the pixels are captured on both the JNI and
							// mscreens paths.
							proc.immediatelyBeforeGrab();
							
							boolean didGrabWork = screenUtil.updateGrabArea(grab_x, grab_y, grab_w, grab_h);

							//jni grabs work again after having switched to mmove grabs
							if (didGrabWork && currentStateAmDoingMMoveGrabs)
							{
								currentStateAmDoingMMoveGrabs = false;
								System.out.println("[ScreenChunkGrabber] Grab switch - doing jni grabs again");
							}

							
							//if on windows 8
							if (OS.isWindows8OrAbove())
							{
								//jni grab didn't work
								if (!didGrabWork)
								{
									// On Windows 8 or later a failed JNI grab switches the source
									// to the MouseMover if one exists; otherwise screenUtil stays
									// ngrab.
									if (MouseMover.getStaticMouseMover()!=null)
									{
										//switch to mmove
										
										if (!currentStateAmDoingMMoveGrabs)
										{
											currentStateAmDoingMMoveGrabs = true;
											//notify user of change
											System.out.println("[ScreenChunkGrabber] Grab switch - doing mmove grabs now");
										}
										
										screenUtil = MouseMover.getStaticMouseMover();
										screenUtil.updateGrabArea(grab_x, grab_y, grab_w, grab_h);
									}
								}
							}
							
							



							//do capture check for windows (vista)
							if (allowWindowsContextualNonNativeGrabs && !isWindowsContextualGrab && 
								(System.currentTimeMillis()-inputTracker.mostRecentAffectiveInput())>750 )
							{
								// Contextual probing runs only on the primary pass, when enabled
								// by initModes and after 750 ms without input, comparing mscreens
								// pixels with screenUtil inside the snapped rectangle.
								contextualGrabSpec = getContextualGrabSpec(spec,getPointer(), screenUtil,new Rectangle(grab_x, grab_y, grab_w, grab_h));
								if (contextualGrabSpec!=null)
								{
									contextualGrabRect = contextualGrabSpec.getGrabRect();
								}

							}

							grabberTimerStop();
							
							CentralDebugging.timerStop("Screen Grab via JNI");

						}
						else
						{
							CentralDebugging.timerStart("Screen Grab via MScreens");
							grabberTimerStart();
							
							proc.immediatelyBeforeGrab();

							// The non-JNI path wraps the mscreens pixels of the snapped rectangle
							// with a stride of grab_w.
							IntArrayScreenUtil intScreenUtil = new IntArrayScreenUtil(
								grab_w, grab_h,
								mscreens.getRGBPixels(new Rectangle(grab_x, grab_y, grab_w, grab_h), false )
							);
							screenUtil = intScreenUtil;

							//CHECK TO SEE IF IT'S OK
							if (!CentralDebugging.SCR_NO_CHECK_FOR_BLACK_SCREEN)
							{
								boolean blankScreen = intScreenUtil.isBlank();
	
								if (blankScreen)
								{
									if (CentralDebugging.SCR_GRAB_DUMP_VERBOSE)System.out.println("Host returned blank screen, trying non-native grab");
									// A blank capture is fetched again with the second argument
									// set to true, after asking mscreens to free memory.
									mscreens.temporarilyFreeMemoryAtFutureCost();
	
									//RE-TEST VIA NON NATIVE GRABBER
									CentralDebugging.timerStart("MultiScreenMapper screen grab (get RGB pixels)");
	
									screenUtil = new IntArrayScreenUtil(
										grab_w, grab_h,
										mscreens.getRGBPixels(new Rectangle(grab_x, grab_y, grab_w, grab_h), true )
									);
	
									CentralDebugging.timerStop("MultiScreenMapper screen grab (get RGB pixels)");
	
									blankScreen = intScreenUtil.isBlank();
									
								}
	
							}
							
							grabberTimerStop();
							CentralDebugging.timerStop("Screen Grab via MScreens");

						}
					}
				}
				catch (Exception e) //null screenUtil if all screen grabbing methods fail
				{
					e.printStackTrace();
					screenUtil = null;
				}

				CentralDebugging.timerStop("Capture");

				if (CentralDebugging.SCR_RECORD_SCREEN)
				{
				}
				
				if (CentralDebugging.MSG_VERBOSE)Debugger.info("got screen grab");
				CentralDebugging.timerStart("Filtering & Send");
				
				// With no pixel source no chunks are processed, yet endProcessingPixels still runs
				// below, so the processor sees an empty begin/end pair.
				if (screenUtil==null) //all screen grabbing methods failed
				{
	
					if (CentralDebugging.MSG_VERBOSE)Debugger.info("screenUtil was null");
	
				}
				else
				{
				
					CentralDebugging.timerStart("Chunks Begin");
	
					// The filter must learn the screen size and grab rectangle before any chunk is
					// requested from it.
					filter.chunksBegin(scr_w, scr_h, grab_x, grab_y, grab_w, grab_h);
	
					CentralDebugging.timerStop("Chunks Begin");
	
	
					CentralDebugging.timerStart("Translation Processing");
	
	
					boolean foundTranslation = false;
					if (
						!isWindowsContextualGrab &&
						CentralDebugging.DRAGS_AS_TRANSLATIONS &&
						CentralDebugging.SCR_FORCE_NON_NATIVE_FILTERING
					)
					{
						// The cast is valid because this branch requires non-native filtering to
						// be forced, which initModes honours.
						NonNativeFilteringUtil nnf = (NonNativeFilteringUtil)filter;
	
						foundTranslation = proc.processEntireScreen(nnf.getEntireScreen(),screenUtil,new Rectangle(grab_x, grab_y, grab_w, grab_h),screen_size);
						

					}
	
	
					CentralDebugging.timerStop("Translation Processing");
	
	
	
	
					
					// When the filter reports a full image is due, every chunk is sent without
					// sampling.
					boolean new_image = filter.mustSendAllChunks();
	
					CentralDebugging.counterStart("Screen Filtering Chunks Total");
					CentralDebugging.counterStart("Screen Filtering Chunks Changed");
					//CHUNKING (with comparison)
					if ( (fil == 51) || (fil==52) || (fil==53) )
					{
	
						// Filter type 51 gives 64-pixel chunks, 52 gives 32 and 53 gives 128; the
						// debug flag overrides all three with 256.
						int chunk_siz = 64;
						if (fil == 52)	chunk_siz = 32;
						else if (fil == 53) chunk_siz = 128;
	
						if (CentralDebugging.SCR_FORCE_LARGE_CHUNKS) chunk_siz = 256;
						int chunk_siz_half = chunk_siz / 2;
	
						//round down
						int chunk_cols = grab_w / chunk_siz;
						// The loops run to cols+1 and rows+1 to cover a partial edge: width 1000
						// with 64-pixel chunks gives 15 full columns plus one at x=960 of width
						// 40; width 1024 gives a final column of width 0.
						int chunk_rows = grab_h / chunk_siz;
	
						for (int cy = 0; cy < chunk_rows+1; ++ cy)
						{	
							for (int cx = 0; cx < chunk_cols+1; ++ cx)
							{
								if (die)
								{
									return;
								}
								
								CentralDebugging.timerStart("Screen Filtering");
								
								int chunk_x = cx * chunk_siz;
								int chunk_y = cy * chunk_siz;
	
								boolean send_chunk = false; //whether to send or not
	
								NonNativeLogicalArray deviceChunkArray = screenUtil.fetchArray(chunk_x, chunk_y, Math.min(chunk_siz, grab_w - chunk_x), Math.min(chunk_siz, grab_h - chunk_y));//fetch pixels
	
	
								// The filter's stored pixels for the same chunk, sized to match
								// the device chunk.
								LogicalArray screenChunkArray = filter.getLogicalArrayForChunk(
									chunk_x,
									chunk_y,
									deviceChunkArray.getWidth(),
									deviceChunkArray.getHeight()
								);
	
								if (new_image)
								{
									send_chunk = true;
								}
								else
								{
									//fast detect per-line pixel-wise check
									for (int dy = LINE; dy < deviceChunkArray.getHeight(); dy+=2)
									{
										//check "random" pixels on line
										int dx = 0;
	
										// Each sampled row checks one random pixel per 16-pixel
										// span; for width 40 the spans start at 0, 16 and 32, the
										// last drawing its offset from 32 to 39.
										int random_space = 16;//SCATTER!
	
										try {
	
											for (dx = 0; dx < deviceChunkArray.getWidth(); dx+=random_space)
											{
												int xoff = dx + random.nextInt( Math.min(random_space, (deviceChunkArray.getWidth()-dx)) );
	
												// Unlike contextMatch, this compares whole ints, top
												// byte included.
												if (deviceChunkArray.getXY(xoff, dy) != screenChunkArray.getXY(xoff, dy))
												{
													send_chunk = true;
													// Pushing dx and dy to their limits ends both loops
													// after the first difference.
													dx = deviceChunkArray.getWidth();
													dy = deviceChunkArray.getHeight();
												}
											}
	
										} catch (ArrayIndexOutOfBoundsException x)
										{
											System.err.println("[ScreenChunkGrabber] "+x+" (1) (y="+dy+",x="+dx+"+<="+random_space+")");
										}
										
									}
								}
	
	
								CentralDebugging.timerStop("Screen Filtering");
	
								CentralDebugging.counterAdd("Screen Filtering Chunks Total",1);
	
	
								{
									boolean mustSendHqUpdate = false;
	
									String chunkID = null;
									if (CentralDebugging.LOW_COLDEPTH_ON_DRAG)
									{
										// ID encodes row and column: cy=3, cx=7 gives "30007".
										int chunkID_l = cy*10000 + cx;
										chunkID = Integer.toString(chunkID_l);
										//no longer sent as low quality, send now
										if (!spec.lowQuality)
										{
											if (null != sentAsLowQuality.remove(chunkID))
											{
												mustSendHqUpdate = true;
											}	
										}
									}
	
									if ( (send_chunk || mustSendHqUpdate || CentralDebugging.SCR_FORCE_SEND_ALL_CHUNKS) && !CentralDebugging.SCR_FORCE_SEND_NO_CHUNKS)
									{
										if (CentralDebugging.LOW_COLDEPTH_ON_DRAG && spec.lowQuality)
										{
											sentAsLowQuality.put(chunkID, chunkID);
										}
	
										//check mouse position near this chunk
										boolean immediateSend = false;
										// Immediate sending is judged only on the primary pass
										// with no contextual area; the live pointer is used when
										// readable, otherwise spec.lastKnownMousePos, and the
										// caret is also checked.
										if (contextualGrabSpec==null && !isWindowsContextualGrab)
										{
											// Chunk centre in screen coordinates: grab_x 100,
											// chunk_x 64 and size 64 give testx 196.
											int testx = grab_x+chunk_x+chunk_siz_half;
											int testy = grab_y+chunk_y+chunk_siz_half;
											
											Point pointerPoint = getPointer();
											if (pointerPoint!=null)
											{
												if (pointNear(pointerPoint,testx,testy))
												{
													immediateSend = true;
												}
											}
											else
											{
												if (pointNear(spec.lastKnownMousePos,testx,testy))
												{
													immediateSend = true;
												}
											}
											
											//caret
											if (pointNear(getCaret(),testx,testy))
											{
												immediateSend = true;
											}
										}
			
			
										
										boolean ignoreChunk = false;
	
										// Chunks overlapping the contextual area are left to the
										// recursive pass; the full chunk size is used even for
										// partial edge chunks.
										if (contextualGrabSpec!=null)
										{
										
											//first four are the contextual grab rect
											//others are current chunk (grab_x,grab_y+moving)
											if (
												intersects(	
													contextualGrabRect.x,
													contextualGrabRect.y,
													contextualGrabRect.width,
													contextualGrabRect.height,
													grab_x+chunk_x,
													grab_y+chunk_y,
													chunk_siz , 
													chunk_siz
												) 
											)
											{
												ignoreChunk = true;
											}	
										}
	
										if (!ignoreChunk)
										{
								
											CentralDebugging.counterAdd("Screen Filtering Chunks Changed",1);
						
											CentralDebugging.timerStart("Cumulative Pixel Processing");
											proc.processPixels(spec, deviceChunkArray, screenChunkArray, grab_x+chunk_x, grab_y+chunk_y,immediateSend, mustSendHqUpdate);
											CentralDebugging.timerStop("Cumulative Pixel Processing");
			
											CentralDebugging.timerStart("Screen Filter Updating");
			
											// Only processed chunks update the filter's stored
											// frame; ignored chunks keep their old pixels.
											filter.setLogicalArrayForPreviousChunk(deviceChunkArray);	
											CentralDebugging.timerStop("Screen Filter Updating");
										
										}	
									}
								} //end check to see if we've been given permission to go ahead and send out a chunk.
							} //end for this chunk.
						}	
					}	
					else 
					{
						System.out.println("Unrecognised requested filtering type " + fil);
					}
					

					CentralDebugging.counterFinish("Screen Filtering Chunks Total");
					CentralDebugging.counterFinish("Screen Filtering Chunks Changed");

					filter.chunksFinished(); //tell filter that all chunks have been processed
	
				}//end filtering section - skipped if screenUtil null
				CentralDebugging.timerStop("Filtering & Send");
			}//end synced

		//function can be recursive to this
		if (!isWindowsContextualGrab && contextualGrabSpec!=null)
		{
			if (contextualGrabSpec!=null)
			{

				// Runs while LOCK is still held; Java monitors are reentrant, and passing true
				// stops any deeper recursion.
				processChanges_synced(contextualGrabSpec,proc,true);
			}
		}
	
		CentralDebugging.timerStop("endProcessingPixels");

		if (!isWindowsContextualGrab)
		{
			// Called after any contextual pass, so both passes' chunks fall within one begin/end
			// pair.
			proc.endProcessingPixels(spec);
		}

		CentralDebugging.timerStop("endProcessingPixels");

        }
		CentralDebugging.timerStop("ScreenChunkGrabber.processChanges");

	}



	//check whether p is within X_SCOPE pixels horizontally and Y_SCOPE pixels vertically of testx/testy
	private boolean pointNear(Point p, int testx, int testy)
	{
		// Example: p=(200,100) and test (250,120) give 50<64 and 20<32, so true; test (270,100)
		// gives 70, so false.
		boolean immediateSend =  (
			p!=null 
			&& 
			Math.abs(testx-p.x) < X_SCOPE 
			&&
			Math.abs(testy-p.y) < Y_SCOPE
		);
		
		return immediateSend;
	}


	/**
	 * Durations of the first ten grabs are collected, printed once at the eleventh stop, and not
	 * tracked after that.
	 */
	private long grabberTime = 0;
	private int grabberCount = 0;
	private static final int GRABBER_COUNT_LIMIT = 10;
	private StringBuffer grabTimes = new StringBuffer();
	
	private void grabberTimerStart()
	{
		if (grabberCount<GRABBER_COUNT_LIMIT)
		{
			grabberTime = System.currentTimeMillis();
		}
	}
	
	private void grabberTimerStop()
	{
		if (grabberCount<GRABBER_COUNT_LIMIT)
		{
			grabTimes.append(
				System.currentTimeMillis() - grabberTime
			).append("ms ");
			
			grabberTime = System.currentTimeMillis();
			grabberCount++;
		}
		else
		if (grabberCount==GRABBER_COUNT_LIMIT)
		{
			System.out.println("[ScreenChunkGrabber] Initial screen grab times: "+grabTimes.toString());
			grabberCount++;
		}
	}

	
	/**
	 * Runs a fixed sequence of size queries and 1116x759 grabs on a fresh MultiScreenMapper, then
	 * 100 grabs of a 100-wide strip from x=1066, discarding any Throwable.
	 */
	static class Tester implements Runnable
	{
		@Override
		public void run()
		{
			try {
			MultiScreenMapper mscreens = new MultiScreenMapper();

			mscreens.getScreenSize();
			mscreens.getScreenSize();
			mscreens.getScreenSize();
			mscreens.getRGBPixels(new Rectangle(0,0, 1116, 759), false );
			mscreens.getScreenSize();
			mscreens.getRGBPixels(new Rectangle(0,0, 1116, 759), false );
			mscreens.getScreenSize();
			mscreens.getRGBPixels(new Rectangle(0,0, 1116, 759), false );
			mscreens.getScreenSize();
			mscreens.getRGBPixels(new Rectangle(0,0, 1116, 759), false );
			
			for (int i=0;i<100;i++)
			{
				mscreens.getScreenSize();
				mscreens.getRGBPixels(new Rectangle(1116-50,0, 100, 759), false );				
			}
			
			} catch (Throwable e)
			{
				
			}		
		}
	}
	
	/**
	 * Widths and heights become right and bottom edges; each test passes on overlap or on an edge
	 * sum that wrapped past the int range. (0,0,10,10) and (5,5,10,10) intersect; with the second
	 * at x=10, 10>10 fails, so touching edges don't count.
	 */
	public boolean intersects(int rx, int ry, int rw, int rh, int tx, int ty, int tw, int th)
	{

		if (rw <= 0 || rh <= 0 || tw <= 0 || th <= 0)
		{
			return false;
		}

		rw += rx;
		rh += ry;
		tw += tx;
		th += ty;
		//      overflow || intersect
		return ((rw < rx || rw > tx) && (rh < ry || rh > ty) && (tw < tx || tw > rx) && (th < ty || th > ry));
	}
}
