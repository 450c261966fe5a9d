/*
 * Acts as a PrintStream that checks each string written through print against the pattern in
 * CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG. On a match it prints a stack trace showing which
 * code produced that output. Each instance takes a sequential index from a static counter, and the
 * index appears in the trace message. setEnabled switches the matching on or off.
 */
package com.syrorio.shelp.util;

import com.syrorio.CentralDebugging;

import java.io.OutputStream;
import java.io.PrintStream;

public class TaggedPrintStream extends PrintStream
{
		boolean tag=true;
		private int myIndex;
		private static int index=0;
		
		public TaggedPrintStream(OutputStream newOutoutStream)
		{
			super(newOutoutStream);
			myIndex = index++;

			System.out.println("[TaggedPrintStream] Inited TaggedPrintStream: " + myIndex);
		}
		
		public void setEnabled(boolean b)
		{
			System.out.println("[TaggedPrintStream] Disabling TaggedPrintStream " + myIndex);
			this.tag=b;
		}
		
		public void print(String s)
		{
			super.print(s);
			
			if(tag)
			{
				Exception e = getExceptionIfHit(myIndex, s);
				
				if(e != null)
				{
					// The newline moves the trace onto its own line, after the text that matched.
					super.println();
					
					// Suppress tagging while the trace itself is being printed
					try
					{
						tag=false;
						e.printStackTrace(this);
					}
					finally
					{
						tag=true;
					}
				}
			}
		}
		
		/**
		 * Reads the pattern's surrounding '*' marks: both ends means contains, a leading one means
		 * endsWith, a trailing one means startsWith, and none means an exact match. All
		 * comparisons ignore case. For example, "*error*" matches "Fatal ERROR here". A null or
		 * empty flag never matches.
		 */
		public static Exception getExceptionIfHit(int myIndex, String s)
		{
			if(CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG!=null && CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG.length()>0)
			{
				String tag = CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG;
				
				boolean firstStar = tag.startsWith("*");
				boolean endStar = tag.endsWith("*");
				
				boolean hit;
				
				if(firstStar)
				{
					if(endStar)
					{
						tag = tag.substring(1,tag.length()-1);
						hit=s.toLowerCase().contains(tag.toLowerCase());
					}
					else
					{
						tag = tag.substring(1,tag.length());
						hit=s.toLowerCase().endsWith(tag.toLowerCase());
					}
				}
				else
				{
					if(endStar)
					{
						tag = tag.substring(0,tag.length()-1);
						hit=s.toLowerCase().startsWith(tag.toLowerCase());
					}
					else
					{
						hit=s.equalsIgnoreCase(tag);
					}
				}

				if(hit)
				{
					// The exception is built here so that its stack trace records the call path
					// through print back to the code that wrote the text.
					return new TaggedException(myIndex + ": " + CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG + " matched '" + s + "'");
				}
			}
			
			return null;
		}
		
		static class TaggedException extends Exception
		{
			public TaggedException(String str)
			{
				super(str);
			}
		}
		
	}
