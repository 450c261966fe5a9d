/*
 * Wraps a native COM dispatch handle held in dispatchID and forwards property and method calls to
 * NativeCOMUtil. Every non-null Variant returned is kept so that cleanup can release the handle
 * and then each of those results.
 */
package com.syrorio.utils.com;

import com.syrorio.utils.NativeCOMUtil;

import java.util.ArrayList;

public class Dispatch {
	public static int TOTAL = 0;
	public long dispatchID;
	private ArrayList<com.syrorio.utils.com.Variant> allVariants = new ArrayList<com.syrorio.utils.com.Variant>();
	public Dispatch(long dispatchID) {
		this.dispatchID = dispatchID;
	}
	/**
	 * Creates a new object by name through CoCreateInstance and keeps the returned handle.
	 */
	public Dispatch(String objectName) {
		System.out.println("Getting dispatch...");
		dispatchID = NativeCOMUtil.getInstance().CoCreateInstance(objectName);
		System.out.println("Got dispatch ID: "+dispatchID);
	}
	public Variant invoke(String attributeName, int flags) {
		com.syrorio.utils.com.Variant v = com.syrorio.utils.NativeCOMUtil.getInstance().invoke(dispatchID,attributeName,flags);
		if(v != null)
			allVariants.add(v);
		return v;
	}
	public Variant get(String attributeName) {
		// 2 = property get
		return invoke(attributeName,2);
	}
	public Variant invoke(String attributeName, int flags, Object... args) {
		Object[] newArgs = new Object[args.length];
		for(int i=0;i<args.length;i++) {
			// Each argument is converted with Variant.toVariant; types it does not handle become
			// null entries in the array passed to invokeArgs.
			newArgs[i] = Variant.toVariant(args[i]);
		}
		com.syrorio.utils.com.Variant v = com.syrorio.utils.NativeCOMUtil.getInstance().invokeArgs(dispatchID, attributeName,flags, newArgs);
		if(v != null)
			allVariants.add(v);
		return v;
	}
	public void cleanup() {
		// Variant.cleanup in turn cleans the Dispatch objects it produced, so one call releases
		// the whole tree of results obtained through this object.
		com.syrorio.utils.NativeCOMUtil.getInstance().finished(dispatchID);
		for(com.syrorio.utils.com.Variant v : allVariants)
			v.cleanup();
	}
}
