package com.syrorio.sdesktop.util;

import com.syrorio.utils.multiplex.MultiplexerByteInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Copies every line written to the created output streams to the configured
 * print streams. Lines sent to the second print stream get a timestamp prefix.
 */
public class DualPrinter {
	private PrintStream firstPrinter;
	private PrintStream secondPrinter;
	private PrintStream thirdPrinter;
	/**
	 * SimpleDateFormat keeps mutable state; it is shared by all RePrinter threads and used only
	 * under LOCK.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm:ss.SSS: ");
	
	private final Object LOCK = new Object();
	private final ArrayList<RePrinter> threads = new ArrayList<RePrinter>();
	
	/**
	 * @param firstPrinter First printer to use
	 * @param secondPrinter Second printer to use
	 */
	public DualPrinter( PrintStream firstPrinter, PrintStream secondPrinter ) {
		this.firstPrinter = firstPrinter;
		this.secondPrinter = secondPrinter;
	}

	/**
	 * @param firstPrinter First printer to use
	 */
	public DualPrinter( PrintStream firstPrinter  ) {
		this.firstPrinter = firstPrinter;
	}
	
	/**
	 * Creates a new OutputStream whose output is reprinted line by line to the print streams.
	 * @return An OutputStream
	 */
	public OutputStream createNewOutputStream() {
		MultiplexerByteInputStream bin = new MultiplexerByteInputStream();
		ByteArrayInPrinter printer = new ByteArrayInPrinter( bin );

		RePrinter reprinter = new RePrinter( new BufferedReader( new InputStreamReader( bin ) ) );
		reprinter.start();
		
		synchronized (threads) {
			threads.add( reprinter );
		}
		return printer; 
	}
	
	/**
	 * Kills all threads.
	 */
	public void die() {
		synchronized (threads) {
			for( RePrinter printer : threads ) {
				printer.die();
			}
			// Only threads created so far are stopped; later calls to createNewOutputStream start
			// new ones.
			threads.clear();
		}
	}

	/**
	 * Takes the output sources and reprints to streams.
	 */
	public class RePrinter extends Thread {
		private BufferedReader bread;
		private boolean die = false;
		
		public RePrinter( BufferedReader bread ) {
			super("RePrinter");
			this.bread = bread;
		}
		
		public void run() {
			try {
				while(!die) {
					String s = bread.readLine();
					// The timestamp is taken after readLine returns, so it marks when the line was
					// completed.
					Date date = new Date( System.currentTimeMillis() );
					if( s == null ) {
						return;
					}
					
					// Holding LOCK keeps the lines from different streams whole and in one order
					// across all printers.
					synchronized( LOCK ) {
						if( firstPrinter != null )  {
							firstPrinter.println( s );
						}
						// This uses an explicit "\r\n", so the second stream gets CRLF whatever
						// the platform separator.
						if( secondPrinter != null )  secondPrinter.print(sdf.format( date ) + s + "\r\n");
						if( thirdPrinter != null ) thirdPrinter.println( s );
						if( firstPrinter != null )  firstPrinter.flush();
						if( secondPrinter != null ) secondPrinter.flush(); 
						if( thirdPrinter != null ) thirdPrinter.flush(); 
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * The flag is checked only between lines; a thread blocked in readLine waits until the
		 * next line or end of stream.
		 */
		public void die() {
			die = true;
		}
	}

	class ByteArrayInPrinter extends OutputStream {
		MultiplexerByteInputStream bin;
		
		public ByteArrayInPrinter( MultiplexerByteInputStream bin ) {
			this.bin = bin;
		}
		
		/**
		 * Closing does not end the reprinter thread; only die() or end of input does.
		 */
		@Override
		public void close() {}
		
		@Override
		public void flush () {}
		
		@Override
	    public void write(byte[] b) {
			bin.addData(b);
	    }
	    
		@Override
		public void write(byte[] b, int off, int len) {
			// Only the len bytes starting at off are passed on, since addData takes a whole array.
			byte[] dat = new byte[len];
			System.arraycopy(b, off, dat, 0, len);
			bin.addData(dat);
		}
		
		@Override
		public void write(int b) {
			// Only the low 8 bits of b are kept.
			bin.addData(new byte[]{(byte)b});
		}
	}
}
