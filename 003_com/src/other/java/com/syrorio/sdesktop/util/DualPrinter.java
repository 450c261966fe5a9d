/*
 * Copies text written to any number of OutputStreams, line by line, to a shared set of PrintStream
 * targets, some of which get a time stamp prefix. Each stream from createNewOutputStream feeds its
 * bytes into an input stream that its own RePrinter thread reads line by line. The target lists
 * are shared by all these threads under LOCK, and die signals every started thread to stop.
 */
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

public class DualPrinter {

	/**
	 * Lines go out with println, so they end in the platform line separator.
	 */
	private final ArrayList<PrintStream> targetStreams = new ArrayList<PrintStream>();
	/**
	 * Lines get a day/month time-to-millisecond prefix and always end in CRLF.
	 */
	private final ArrayList<PrintStream> targetTimeStampedStreams = new ArrayList<PrintStream>();
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm:ss.SSS: ");
	private final Object LOCK = new Object(); //Lock for target stream list access

	private final Object NEW_DATA_LOCK = new Object(); //held while chunks are written and during flushAll

	public DualPrinter(){

	}

	/**
	 * Adding the same stream twice makes it print every line twice; one removeTargetStream call
	 * takes away only one of those entries.
	 */
	public void addTargetStream(PrintStream targetStream, boolean timestamp){
		synchronized(LOCK){
			if(timestamp){
				targetTimeStampedStreams.add(targetStream);
			}else{
				targetStreams.add(targetStream);
			}
		}
	}

	public void removeTargetStream(PrintStream targetStream){
		synchronized(LOCK){
			targetTimeStampedStreams.remove(targetStream);
			targetStreams.remove(targetStream);
		}
	}

	/**
	 * Each call starts one more thread, and lines from different streams interleave in whatever
	 * order their threads reach LOCK.
	 */
	public OutputStream createNewOutputStream(){
		MultiplexerByteInputStream bin = new MultiplexerByteInputStream();
		ByteArrayInPrinter printer = new ByteArrayInPrinter(bin);
		RePrinter reprinter = new RePrinter(new BufferedReader(new InputStreamReader(bin)));
		reprinter.start();
		synchronized(threads){
			threads.add(reprinter);
		}
		return printer;
	}

	private final ArrayList<RePrinter> threads = new ArrayList<RePrinter>();

	public void die(){
		synchronized(threads){
			for(RePrinter printer: threads){
				printer.die();
			}
			threads.clear();
		}
	}



	public class RePrinter extends Thread {
		private BufferedReader bread;
		private boolean die = false;
		@Override
		public void run(){
			String line;
			try {
				// The flag is checked only between lines, so a thread blocked in readLine stops
				// only after its next line or end of input.
				while(!die && (line = bread.readLine()) != null){
					Date date = new Date(System.currentTimeMillis());

					// SimpleDateFormat is not thread safe; formatting under LOCK keeps the threads
					// from using sdf at once.
					synchronized(LOCK){
						for(PrintStream printStream : targetStreams){
							printStream.println(line);
							printStream.flush();
						}
						for(PrintStream printStream : targetTimeStampedStreams){
							printStream.print(sdf.format(date) + line + "\r\n");
							printStream.flush();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public RePrinter(BufferedReader bread){
			super("RePrinter");
			this.bread=bread;
		}

		public void die() {
			die = true;
		}
	}

	/**
	 * Waits for any chunk write that holds NEW_DATA_LOCK to finish, then gives the reader threads
	 * 100 ms to print it.
	 */
	public void flushAll(){
		synchronized(NEW_DATA_LOCK){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {	}
		}
	}

	class ByteArrayInPrinter extends OutputStream{

		MultiplexerByteInputStream bin;

		public ByteArrayInPrinter(MultiplexerByteInputStream bin){
			this.bin = bin;
		}

		@Override
		public void write(byte[] bytes) {
			bin.addData(bytes);
		}

		@Override
		public void write(byte[] bytes, int off, int len) {
			// The caller may reuse its buffer once write returns, so the bytes are copied before
			// being handed over.
			byte[] copy = new byte[len];
			System.arraycopy(bytes, off, copy, 0, len);

			synchronized(NEW_DATA_LOCK){
				bin.addData(copy);
			}
		}

		@Override
		public void write(int b){
			bin.addData(new byte[]{(byte) b});
		}
	}
}
