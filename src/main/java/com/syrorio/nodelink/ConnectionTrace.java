/*
 * An IOException that records whether a connection ended gracefully and prints a trimmed trace of
 * where it was raised. The first printing lists frames down to a reflective invoke call; once
 * printShort or printStackTrace has run, later traces show only the top frame.
 */
package com.syrorio.nodelink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class ConnectionTrace extends IOException
{
	boolean	graceful;
	
	boolean printed = false;
	public ConnectionTrace(boolean graceful, String s)
	{
		super(s);
		this.graceful = graceful;
	}

	public boolean wasGraceful()
	{
		return graceful;
	}

	
	/**
	 * Print short version at first...
	 */
	public void printShort(PrintStream pout)
	{
		printed = true;
		pout.println("NL Connection Trace ("+getMessage()+")");
	}
	
	@Override
	public void printStackTrace(PrintStream pout)
	{
		// True only on the first print; either print method clears it for later calls.
		boolean full = !printed?true:false;
		printed = true;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PrintStream pp = new PrintStream(bout);
		
		pp.println("NL Connection Trace ("+getMessage()+"):");
		StackTraceElement[] elems = getStackTrace();
		
		// Print until we get to the level above invoke0.....
		for (StackTraceElement elem:elems)
		{
			String method = elem.getMethodName();

			if (method.equals("invoke0") || method.equals("invoke"))
				break;
			
			pp.println("-- " + method +" "+ elem.getFileName()+":"+elem.getLineNumber() +" (" +elem.getClassName() +")");
			
			if (!full)
				break;
		}
		
		// Built in a buffer so the trace goes out as one write.
		pout.println(new String(bout.toByteArray()));
	}
	
	@Override
	public void printStackTrace()
	{
		printStackTrace(System.out);
	}

	
	public static void main(String args[]) throws Exception
	{
		ConnectionTrace trace = new ConnectionTrace(true, "test");
		trace.printStackTrace();
	}
}
