/*
 * Passes lines of text written to the returned OutputStreams on to registered PrintStreams:
 * "through" streams get each line as written, "date" streams get it with a timestamp in front.
 * addOutputStream links a writer that feeds bytes into a MultiplexerByteInputStream with a
 * RePrinter thread that reads that stream line by line. Both stream lists and the date formatter
 * are used only under LOCK, so a stream added while lines are being printed takes effect from the
 * next line on.
 */
package com.syrorio.utils;

import com.syrorio.utils.multiplex.MultiplexerByteInputStream;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import utils.switches.Switches;

public class DualPrintstream {

	private static final boolean VERBOSE = false;

	/**
	 * Guards ps, ds and every use of sdf; several RePrinter threads may print at the same time.
	 */
	private final Object LOCK = new Object();
	
	private ArrayList<PrintStream> ps = new ArrayList<PrintStream>();
	private ArrayList<PrintStream> ds = new ArrayList<PrintStream>();

	public OutputStream addOutputStream() {
		// Each call starts its own reprinter thread; the writer and the thread share only bin. The
		// first argument is -1 or 100000, depending on the switch.
		MultiplexerByteInputStream bin = new MultiplexerByteInputStream(Switches.SH_1839_dualPrintStreamNoBufferLimit ? -1 : 100000, false);
		ByteArrayInPrinter printer = new ByteArrayInPrinter(bin);
		RePrinter reprinter = new RePrinter(new BufferedReader(new InputStreamReader(bin)));
		reprinter.start();
		return printer;
	}
	
	public void addDateStream(PrintStream pp)
	{
		synchronized (LOCK) {
			ds.add(pp);
		}
	}
	public void addThroughStream(PrintStream pp)
	{
		synchronized (LOCK) {
			ps.add(pp);
		}
	}
	
	public class RePrinter extends Thread {
		BufferedReader bread;
		RePrinter(BufferedReader bread) { 
			super("DualPrintStream-Reprinter"); 
			this.bread = bread; 
		}
		@Override
		public void run() {
			while (true) {
				try {
					String s = bread.readLine();
					Date date = new Date(System.currentTimeMillis());
					// A null from readLine means end of stream and ends the thread.
					if(s==null)
						return;
					synchronized (LOCK) {
						// Formatting stays inside the lock because every RePrinter shares one
						// SimpleDateFormat, which is not thread-safe.
						String dates = sdf.format(date);
						for(PrintStream pp : ps)
						{
							pp.println(s);
							pp.flush();
						}
						
						for(PrintStream pp : ds)
						{
							pp.print(dates);
							pp.print(s);
							// Date streams always end lines with "\r\n", while through streams use
							// println's separator.
							pp.print("\r\n");
							pp.flush();
						}
					}
				} catch(Throwable t) {
					// Any Throwable ends this reprinter without a log message.
					return;
				}
			}
		}
	}

	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm:ss.SSS: ");
	
	class ByteArrayInPrinter 
		extends OutputStream
	{
		MultiplexerByteInputStream bin;
		public ByteArrayInPrinter(MultiplexerByteInputStream bin)
		{
			this.bin = bin;
		}
		
		/**
		 * Neither close nor flush passes anything to bin.
		 */
		@Override
		public void close() {
		}
		@Override
		public void flush() {
		}
		
		@Override
		public void write(byte[] b) {
			bin.addData(b);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			// Copies just the len bytes that start at off, so addData gets only the requested
			// slice.
			byte[] dat = new byte[len];
			System.arraycopy(b, off, dat, 0, len);
			bin.addData(dat);
		}

		@Override
		public void write(int b) {
			bin.addData(new byte[]{(byte)b});
		}
	}
}
