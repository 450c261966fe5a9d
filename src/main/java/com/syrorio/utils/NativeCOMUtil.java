/*
 * A lazily created singleton whose native methods create COM objects by name, call methods or
 * properties on dispatch pointers, and create, read, write and free variants. All native objects
 * are passed around as long handles. getInstance returns null until NativeLibraryLoader reports a
 * successful load.
 */
package com.syrorio.utils;

import com.syrorio.utils.com.Variant;

public class NativeCOMUtil 
{
	private static NativeCOMUtil nutils;
	
	public static NativeCOMUtil getInstance()
	{
		if(NativeLibraryLoader.isNativeLibraryLoadedOK())
			if(nutils==null)
				nutils = new NativeCOMUtil();
		return nutils;
	}
	
	public native long CoCreateInstance(String name);
	
	public native void finished(long ptr);
	
	public native Variant invoke(long dispatch, String methodOrPropertyName, int flagsCombineWithOR);
	
	public native Variant invokeArgs(long dispatch, String methodName, int flagsCombineWithOR, Object ... arr);
	
	public native short getVariantType(long variant);
	
	public native long cleanupVariant(long variant); 
	
	public native long newVariant(); 
	
	public native String getVariantAsString(long variant);
	public native long getVariantAsDate(long variant);
	public native int getVariantAsInteger(long variant);
	public native boolean getVariantAsBoolean(long variant);
	public native short getVariantAsShort(long variant);
	public native long getVariantAsDispatch(long variant);
	
	
	public native void setVariantAsString(long variant, String val);
	public native void setVariantAsInteger(long variant, int val);
	public native void setVariantAsBoolean(long variant, boolean val);
	public native void setVariantAsShort(long variant, short val);
	
	
	/**
	 * Each flag is one bit, so flags can be ORed together: FLAG_METHOD|FLAG_GET gives 0x03.
	 */
	public final static int FLAG_METHOD = 0x01;
	public final static int FLAG_GET = 0x02;
	public final static int FLAG_PUT = 0x04;
	public final static int FLAG_PUT_REF = 0x08;
		
}
