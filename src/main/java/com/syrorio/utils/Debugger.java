/*
 * Static logger: each call to mark, info, warning or error checks a level flag and builds a
 * one-line message tagged with the calling thread's name. When SHOW_DEBUG_STUFF is set, the
 * message also carries the caller's stack frame. log then prints the message to standard output,
 * appends it to one file per thread name, or both. The public flags are set once in the static
 * initializer from the system properties DEBUG_LEVEL, DEBUG_DIR, DEBUG_LOG and DEBUG_TRACE, and
 * callers may change them later. The caller frame is cut out of a rendered trace by line position,
 * so the call depth of the public methods matters.
 */
package com.syrorio.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class Debugger {

	public static boolean PRINT_INFO				= false;
	public static boolean PRINT_WARNING				= true;
	public static boolean PRINT_ERROR				= true;
	public static boolean SHOW_DEBUG_STUFF			= true;
	public static boolean LOG_TO_CLI				= true;
	public static boolean LOG_PER_THREAD			= false;
	public static String LOG_DIR					= "";
	public static boolean PRINT_STACKTRACE			= true;
	public static boolean GENERATE_STACKTRACE		= false;

	/**
	 * log_map keys thread names to open buffered file streams kept for the life of the class;
	 * mark_map keys thread names to the time of that thread's previous mark in milliseconds.
	 */
	private static HashMap log_map;
	private static HashMap mark_map;
	private static StringBuffer sb;
	private static SimpleDateFormat sformat;
	private static String log_prefix;

	static {
		log_map = new HashMap();
		mark_map = new HashMap();
		sb = new StringBuffer();
		// The session prefix is the class-load time, formatted once; at 14:05:09 the pattern
		// yields "[14-5-9]", which is prepended to every per-thread log file name.
		sformat = new SimpleDateFormat("[H-m-s]");
		sformat.format(new Date(System.currentTimeMillis()), sb, new FieldPosition(0));
		log_prefix = sb.toString();

		//Initialising from system properties

		try{
						
			String value;
			// Without DEBUG_LEVEL, or with an unrecognised value, info is off and warnings and
			// errors are on; each recognised level turns on itself and every more severe level.
			value = System.getProperty("DEBUG_LEVEL");
			PRINT_INFO = false;
			PRINT_WARNING = true;
			PRINT_ERROR = true;
			if(value!=null) {
				if(value.equalsIgnoreCase("info")) {
					System.out.println("DEBUGGER:INFO level debugging");
					PRINT_INFO = true;
					PRINT_WARNING = true;
					PRINT_ERROR = true;
				}else if(value.equalsIgnoreCase("warning")) {
					System.out.println("DEBUGGER:WARNING level debugging");
					PRINT_INFO = false;
					PRINT_WARNING = true;
					PRINT_ERROR = true;
				}else if(value.equalsIgnoreCase("error")) {
					System.out.println("DEBUGGER:ERROR level debugging");
					PRINT_INFO = false;
					PRINT_WARNING = false;
					PRINT_ERROR = true;
				}else if(value.equalsIgnoreCase("off")) {
					PRINT_INFO = false;
					PRINT_WARNING = false;
					PRINT_ERROR = false;
				}else {
					System.out.println("DEBUGGER:Unrecognised PRINT_LEVEL option "+value);
				}
			}

			// A directory without a trailing slash or backslash gets the platform separator
			// appended, because log concatenates it directly with the file name.
			value = System.getProperty("DEBUG_DIR");
			if(value!=null) {
				LOG_DIR = value;
				if(!(LOG_DIR.endsWith("/") || LOG_DIR.endsWith("\\"))) {
					LOG_DIR += File.separatorChar;
				}
				System.out.println("DEBUGGER:Logging directory set to "+LOG_DIR);
			}

			// Status lines for the log targets are printed only when DEBUG_LOG is set; an
			// unrecognised value leaves cli-only logging.
			value = System.getProperty("DEBUG_LOG");
			LOG_TO_CLI = true;
			LOG_PER_THREAD = false;
			if(value!=null) {
				if(value.equalsIgnoreCase("both")) {
					LOG_TO_CLI = true;
					LOG_PER_THREAD = true;
				}else if(value.equalsIgnoreCase("cli")) {
					LOG_TO_CLI = true;
					LOG_PER_THREAD = false;
				}else if(value.equalsIgnoreCase("file")) {
					LOG_TO_CLI = false;
					LOG_PER_THREAD = true;
				}else {
					System.out.println("DEBUGGER:Unrecognised DEBUG_LOG option "+value);
				}
				if(LOG_TO_CLI) {
					System.out.println("DEBUGGER:Logging to cli (blackscreen) ON");
				}else {
					System.out.println("DEBUGGER:Logging to cli (blackscreen) OFF");					
				}
				
				if(LOG_PER_THREAD) {
					System.out.println("DEBUGGER:Logging per thread ON, prefix for this session = "+log_prefix);					
				}else {
					System.out.println("DEBUGGER:Logging per thread OFF");					
				}
			}

			// When DEBUG_TRACE is unset, both trace flags end up true, replacing the false given
			// to GENERATE_STACKTRACE by its field initializer.
			value = System.getProperty("DEBUG_TRACE");
			PRINT_STACKTRACE = true;
			GENERATE_STACKTRACE = true;
			if(value!=null) {
				if(value.equalsIgnoreCase("generate")) {
					PRINT_STACKTRACE = true;
					GENERATE_STACKTRACE = true;
				}else if(value.equalsIgnoreCase("print")) {
					PRINT_STACKTRACE = true;
					GENERATE_STACKTRACE = false;
				}else if(value.equalsIgnoreCase("off")) {
					PRINT_STACKTRACE = false;
					GENERATE_STACKTRACE = false;
				}else {
					System.out.println("DEBUGGER:Unrecognised DEBUG_TRACE option "+value);
				}
				if(PRINT_STACKTRACE) {
					System.out.println("DEBUGGER:Stacktrace printouts for exceptions ON");
				}else {
					System.out.println("DEBUGGER:Stacktrace printouts for exceptions OFF");	
				}
				if(GENERATE_STACKTRACE) {
					System.out.println("DEBUGGER:Stacktrace generation for errors and warnings ON");
				}else {
					System.out.println("DEBUGGER:Stacktrace generation for errors and warnings OFF");		
				}
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void log(String message, String thread) {
		if(LOG_TO_CLI) {
			System.out.print(message);
		}
		if(LOG_PER_THREAD) {
			try {
				OutputStream fout;
				// Only the lookup and creation of the stream are locked. Threads with the same
				// name share one stream, and the first message for a name creates the file, e.g.
				// LOG_DIR + "[14-5-9]" + "main" + ".log".
				synchronized(log_map) {
				fout = (OutputStream) log_map.get(thread);
				if(fout==null) {
					fout = new FileOutputStream(new File(LOG_DIR+log_prefix+thread+".log"));
					fout = new BufferedOutputStream(fout);
					log_map.put(thread, fout);
				}
				}
				// Flushing after each message keeps the file current although the stream is never
				// closed; any I/O failure is swallowed, losing the message for the file target
				// only.
				fout.write(message.getBytes());
				fout.flush();
			}catch (Exception e) {

			}
		}
	}

	/**
	 * Reports the milliseconds since this thread's previous mark; a thread's first mark reports
	 * about 0ms because the missing entry is replaced by the current time.
	 */
	public static void mark(String textToPrint) {
		if(PRINT_INFO) {
			String caller = getCallerStackTrace(); 
			String thread = Thread.currentThread().getName();
			long tmp = 0;
			try {
				long now = System.currentTimeMillis();
				Long mark = (Long) mark_map.get(thread);
				if(mark==null) {
					mark = new Long(System.currentTimeMillis());
				}
				tmp = now-mark;
				mark_map.put(thread, new Long(now));	
			}catch (Exception e) {
				
			}
			String message = "M:("+thread+"):("+tmp+"ms):"+caller+":"+textToPrint+"\n";
			log(message, thread);
		}
	}

	/**
	 * The throwable's string form follows the text, and its full trace is appended when
	 * PRINT_STACKTRACE is set.
	 */
	public static void info(String textToPrint, Throwable t) {
		if(PRINT_INFO) {
			String thread = Thread.currentThread().getName();
			String message;
			if(SHOW_DEBUG_STUFF) {
				String caller = getCallerStackTrace();
				message = "I:("+thread+"):"+caller+":"+textToPrint+": "+t+"\n";
			}else {
				message = "INFO:"+textToPrint+": "+t+"\n";
			}
			if(PRINT_STACKTRACE) {
				message += getStackTrace(t);
			}
			log(message, thread);
		}
	}

	public static void info(String textToPrint) {
		if(PRINT_INFO) {
			String thread = Thread.currentThread().getName();
			String message;
			if(SHOW_DEBUG_STUFF) {
				String caller = getCallerStackTrace();
				message = "I:("+thread+"):"+caller+":"+textToPrint+"\n";
			}else {
				message = "INFO:"+textToPrint+"\n";
			}
			log(message, thread);
		}
	}

	public static void warning(String textToPrint, Throwable t) {
		if(PRINT_WARNING) {
			String thread = Thread.currentThread().getName();
			String message;
			if(SHOW_DEBUG_STUFF) {
				String caller = getCallerStackTrace();
				message = "W:("+thread+"):"+caller+":"+textToPrint+": "+t+"\n";
			}else {
				message = "WARNING:"+textToPrint+": "+t+"\n";
			}
			if(PRINT_STACKTRACE) {
				message += getStackTrace(t);
			}
			log(message, thread);
		}
	}

	/**
	 * Without a throwable, GENERATE_STACKTRACE decides whether a freshly created trace of the
	 * current call path is appended.
	 */
	public static void warning(String textToPrint) {
		if(PRINT_WARNING) {
			String thread = Thread.currentThread().getName();
			String message;
			if(SHOW_DEBUG_STUFF) {
				String caller = getCallerStackTrace();
				message = "W:("+thread+"):"+caller+":"+textToPrint+"\n";
			}else {
				message = "WARNING:"+textToPrint+"\n";
			}
			if(GENERATE_STACKTRACE) {
				message += getStackTrace();
			}
			log(message, thread);
		}
	}

	/**
	 * A null error yields just the text and a newline; otherwise the error and, when
	 * PRINT_STACKTRACE is set, its trace follow.
	 */
	public static void error(String textToPrint, Throwable error) {
		if(PRINT_ERROR) {
			String thread = Thread.currentThread().getName();
			String message;
			if(SHOW_DEBUG_STUFF) {
				String caller = getCallerStackTrace();
				message = "E:("+thread+"):"+caller+":"+textToPrint;
			}else {
				message = "ERROR:"+textToPrint;
			}
			if(error!=null) {
				message += ": "+error + "\n";
				if(PRINT_STACKTRACE) {
					message += getStackTrace(error);
				}
			}else {
				message += "\n";
			}
			log(message, thread);
		}
	}

	public static void error(String textToPrint) {
		if(PRINT_ERROR) {
			String thread = Thread.currentThread().getName();
			String message;
			if(SHOW_DEBUG_STUFF) {
				String caller = getCallerStackTrace();
				message = "E:("+thread+"):"+caller+":"+textToPrint+"\n";
			}else {
				message = "ERROR:"+textToPrint+"\n";
			}
			if(GENERATE_STACKTRACE) {
				message += getStackTrace();
			}
			log(message, thread);
		}
	}

	//The 4th line of a fresh trace is the code that called the logging method
	private static String getCallerStackTrace() {
		return getLineOfStackTrace(getStackTrace(new Throwable()), 4);
	}

	//Returns the given line without the leading "\tat " and the last character
	private static String getLineOfStackTrace(String stackTrace, int lineNumber) {
		// Each pass sets beginIndex five characters past the previous newline, skipping the
		// newline and "\tat ", and endIndex to one before the next newline. If the trace has too
		// few lines, indexOf returns -1 and substring throws.
		int beginIndex=0, endIndex=0, index=0;
		for(int i=0; i<lineNumber; i++) {//calculating the indexes
			beginIndex = index+5;
			index = stackTrace.indexOf("\n", index+1);
			endIndex= index-1;
		}
		return stackTrace.substring(beginIndex, endIndex);
	}

	/**
	 * Renders the printed trace, including any causes, into a string in the platform default
	 * charset.
	 */
	public static String getStackTrace(Throwable t) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		t.printStackTrace(ps);
		return os.toString();
	}

	public static String getStackTrace() {
		// The fixed message labels the trace, whose first frames are this method and the logging
		// method that called it.
		Throwable t = new Throwable("DEBUGGER GENERATED STACKTRACE");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		t.printStackTrace(ps);
		return os.toString();
	}

	/**
	 * With no properties set, info is off, so only the warning and error lines appear, each
	 * followed by a generated trace.
	 */
	public static void main(String[] args) {
		Thread.currentThread().setName("The Main Thread");
		System.out.println("begin");
		info("Information");
		warning("Warning");
		error("Error");
		System.out.println("end");
	}

}
