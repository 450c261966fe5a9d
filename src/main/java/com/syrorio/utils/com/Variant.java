/*
 * Wraps a native COM variant held in variantID and converts between it and Java strings, ints,
 * shorts and booleans through NativeCOMUtil. Each typed getter first checks getVariantType against
 * the constants below and throws InvalidTypeException on a mismatch. Dispatch objects taken from
 * the variant are recorded, so cleanup releases them as well.
 */
package com.syrorio.utils.com;

import com.syrorio.utils.NativeCOMUtil;

import java.util.ArrayList;

public class Variant {
	public class InvalidTypeException extends RuntimeException {
		public InvalidTypeException(String s) {
			super(s);
		}
	}
	public long variantID;

	/**
	 * Type codes compared with the value from getVariantType; the getters recognise only these.
	 */
	public static final short TYPE_EMPTY = 0x0000;
	public static final short TYPE_NULL = 0x0001;
	public static final short TYPE_SHORT = 0x0002;
	public static final short TYPE_INTEGER = 0x0003;
	
	public static final short TYPE_DATE = 0x0007;
	
	public static final short TYPE_BOOLEAN = 0x000B;
	public static final short TYPE_STRING = 0x0008;
	
	private ArrayList<com.syrorio.utils.com.Dispatch> allDispatches = new ArrayList<com.syrorio.utils.com.Dispatch>();
	
	public Variant() {
		variantID = NativeCOMUtil.getInstance().newVariant();
	}
	
	public short getVariantType() {
		return NativeCOMUtil.getInstance().getVariantType(variantID);
	}

	public void cleanup() {
		// A zero variantID skips the native release, but any Dispatch objects obtained are still
		// cleaned.
		if(variantID != 0)
			NativeCOMUtil.getInstance().cleanupVariant(variantID);
		
		for(com.syrorio.utils.com.Dispatch d : allDispatches)
			d.cleanup();
	}


	/**
	 * The returned Dispatch wraps the handle read from this variant and is recorded, so cleanup
	 * here also releases it.
	 */
	public com.syrorio.utils.com.Dispatch variantToDispatch() {
		com.syrorio.utils.com.Dispatch d = new Dispatch(NativeCOMUtil.getInstance().getVariantAsDispatch(variantID));
		allDispatches.add(d);
		return d;
	}
	public void set(String s) {
		NativeCOMUtil.getInstance().setVariantAsString(variantID,s);
	}
	public void set(int s) {
		NativeCOMUtil.getInstance().setVariantAsInteger(variantID,s);
	}
	public void set(short s) {
		NativeCOMUtil.getInstance().setVariantAsShort(variantID,s);
	}
	public void set(boolean s) {
		NativeCOMUtil.getInstance().setVariantAsBoolean(variantID,s);
	}
	
	public String getAsString() {
		// Empty and null variants read as a Java null; any type other than string throws, and the
		// type is queried again to build the message.
		switch(getVariantType()) {
		case TYPE_EMPTY:
		case TYPE_NULL:
			return null;
		case TYPE_STRING:
			break;
		default:
			throw new InvalidTypeException("Cannot convert type "+getVariantType()+" to String");
		}
		return NativeCOMUtil.getInstance().getVariantAsString(variantID);
	}
	public long getAsDate() {
		if(getVariantType() != TYPE_DATE)
			throw new InvalidTypeException("Cannot convert type "+getVariantType()+" to Date");
		return NativeCOMUtil.getInstance().getVariantAsDate(variantID);
	}
	public int getAsInteger() {
		if(getVariantType() != TYPE_INTEGER)
			throw new InvalidTypeException("Cannot convert type "+getVariantType()+" to Integer");
		return NativeCOMUtil.getInstance().getVariantAsInteger(variantID);
	}
	public boolean getAsBoolean() {
		if(getVariantType() != TYPE_BOOLEAN)
			throw new InvalidTypeException("Cannot convert type "+getVariantType()+" to Boolean");
		return NativeCOMUtil.getInstance().getVariantAsBoolean(variantID);
	}
	public short getAsShort() {
		if(getVariantType() != TYPE_SHORT)
			throw new InvalidTypeException("Cannot convert type "+getVariantType()+" to Short");
		return NativeCOMUtil.getInstance().getVariantAsShort(variantID);
	}
	
	/**
	 * Builds a new native variant for a String, Integer, Short or Boolean, unboxing so the
	 * matching set overload is chosen. Any other type, including null, returns null without
	 * creating a variant.
	 */
	public static Variant toVariant(Object newArg)  {
		if(newArg instanceof String) {
			Variant v = new Variant();
			v.set((String)newArg);
			return v;
		} else if(newArg instanceof Integer) {
			Variant v = new Variant();
			v.set((Integer)newArg);
			return v;
		} else if(newArg instanceof Short) {
			Variant v = new Variant();
			v.set((Short)newArg);
			return v;
		} else if(newArg instanceof Boolean) {
			Variant v = new Variant();
			v.set((Boolean)newArg);
			return v;
		}
		return null;
	}
}
