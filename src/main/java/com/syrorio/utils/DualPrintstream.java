/*
 * Copies text written to an output stream onto every registered print stream, line by line, on a
 * background thread. addOutputStream pairs a ByteArrayInPrinter, whose writes feed a
 * MultiplexerByteInputStream, with a RePrinter thread that reads that buffer back as lines. Each
 * line goes unchanged to the through streams, and with a timestamp prefix to the date streams.
 * Both lists and the shared formatter are touched only while holding LOCK, so streams can be
 * registered while reprinters run.
 */
package com.syrorio.utils;

import com.syrorio.utils.multiplex.MultiplexerByteInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import utils.switches.Switches;

public class DualPrintstream {
	
	Object LOCK = new Object();
	
	ArrayList ps = new ArrayList();
	ArrayList ds = new ArrayList();
	
	ArrayList readers = new ArrayList();
	/**
	 * Shared by every RePrinter thread and used only inside LOCK, because SimpleDateFormat keeps
	 * mutable state; a line "hello" read on 3 March at 14:05:09.007 reaches date streams as "03/03
	 * 14:05:09.007: hello" plus CRLF.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm:ss.SSS: ");
	
	public OutputStream addOutputStream(){
		// Each call makes its own buffer and reader thread, so several returned streams can feed
		// the same registered targets.
		MultiplexerByteInputStream bin = new MultiplexerByteInputStream(Switches.SH_1839_dualPrintStreamNoBufferLimit?-1 :100000, false);
		ByteArrayInPrinter printer = new ByteArrayInPrinter(bin);
		
		RePrinter reprinter = new RePrinter(new BufferedReader(new InputStreamReader(bin)));
		
		reprinter.start();
		
		return printer;
	}
	
	public void addDateStream(PrintStream pp){
		synchronized(LOCK){
			ds.add(pp);
			System.out.println("[DualPrintStream] added ds "+pp);
		}
	}
	
	public void addThroughStream(PrintStream pp){
		synchronized(LOCK){
			ps.add(pp);
			System.out.println("[DualPrintStream] added ts "+ps);
		}
	}
	
	public class RePrinter extends Thread {
		BufferedReader bread;
		
		public RePrinter(BufferedReader bread){
			super("DualPrintStream-Reprinter");
			this.bread = bread;
		}
		
		public void run(){
			// read lines from stream and copy them to all registered streams
			
			try {
				// readLine blocks until a whole line arrives; null ends the loop and the thread,
				// and any exception also ends it without output.
				while(true){
					String s = bread.readLine();
					// Stamped before waiting on LOCK, so queueing behind another reprinter does
					// not shift the time.
					Date date = new Date(System.currentTimeMillis());

					if (s == null) {
						break;
					}

					synchronized (LOCK) {
						String dates = sdf.format(date);
						
						for (int i = 0; i < ps.size(); i++) {
							PrintStream pp = (PrintStream) ps.get(i);
							pp.println(s);
							pp.flush();
						}
						for (int i = 0; i < ds.size(); i++) {
							PrintStream pp = (PrintStream) ds.get(i);
							pp.print(dates);
							pp.print(s);
							pp.print("\r\n");
							pp.flush();
						}
					}

				}
			} catch (IOException e) {
			
			} catch (Throwable e){
				
			}
			
		}
	}

	class ByteArrayInPrinter extends OutputStream{
		
		MultiplexerByteInputStream bin;
		
		public ByteArrayInPrinter(MultiplexerByteInputStream bin){
			this.bin = bin;
		}
		
		/**
		 * close and flush do nothing; every write hands its bytes to bin at once.
		 */
		public void close() {
		}

		public void flush() {
		}

		public void write(byte[] b) {
			bin.addData(b);
		}

		/**
		 * Copies just the requested slice because addData takes a whole array.
		 */
		public void write(byte[] b, int off, int len) {
			byte[] dat = new byte[len];
			System.arraycopy(b, off, dat, 0, len);
			bin.addData(dat);
			
		}

		public void write(int b) {
			bin.addData(new byte[]{(byte)b});
			
		}
		
	}
	
}
