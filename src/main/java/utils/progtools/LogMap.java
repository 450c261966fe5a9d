package utils.progtools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import utils.progtools.collections.TimeoutMap;

public class LogMap {
	final Object LOCK = new Object();
	final TimeoutMap<String, PrintStream> logfiles = new TimeoutMap<>("LogMap");
	
	//Log the supplied string to the given file, opening a handle if necessary
	public void log(String filePath, String output) {
		// One lock covers lookup, opening and writing, so concurrent calls for one path do not
		// open two streams.
		synchronized (LOCK) {
			// Each file keeps one open stream, stored with a 2-minute lifetime (1000*60*2 ms).
			PrintStream out = logfiles.get(filePath, 1000*60*2); //Get, with a lifetime of 2m
			try {
				if (out==null) {
					//Create and put on the map.
					File temp = new File(filePath);
					try {
						// Errors here are ignored, including a path with no parent; opening the
						// stream reports any real problem.
						temp.getParentFile().mkdirs();
					} catch (Exception e) {}
					// Append mode, so reopening after the stream expires continues the same file.
					out = new PrintStream(new BufferedOutputStream(new FileOutputStream(filePath, true)));
					logfiles.put(filePath, out, 1000*60*2, (key, val) -> {
						try {
							val.flush();
							val.close();
						} catch (Exception e) {
							//do nothing
						} //Flush and close
					}); //2m lifetime
				}
				
				out.println(output);
				// Flushed after every line, so nothing is left in the buffer when the expiry
				// callback closes the stream.
				out.flush();
			} catch (IOException x){
				x.printStackTrace();
			}
		}
	}
}
