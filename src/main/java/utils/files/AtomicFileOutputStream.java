package utils.files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream writer which ONLY replaces the contents of a specified file when 
 * the stream is successfully closed.  Any data written before this point will
 * be written to an interim file.
 * <P>
 * Note that if writing to this file is unsuccessful (eg. the process or the
 * computer is stopped during writing the file), then this stream might be able 
 * to complete the writing IF the file is opened using the 
 * prepareForReading() method.
 * <P>
 * The file should be read using the prepareForReading() method before the
 * file is opened for reading.
 *
 */
public class AtomicFileOutputStream extends OutputStream
{	private File
		file_final, file_interim, file_complete;
    private FileOutputStream fout_interim;
    private static boolean RANDOM_TESTING = false;
    private static final String
    	INTERIM = ".afos_interim",
    	COMPLETE = ".afos_complete";
    
    /**
     * Create this stream with the given filename.
     * @param file
     * @throws FileNotFoundException if, for some reason, the interim file could
     * not be created.
     */
    public AtomicFileOutputStream(String file) throws FileNotFoundException
    {	this(new File(file));
    }
    
    /**
     * Create this stream with the given file.
     * @param file
     * @throws FileNotFoundException if, for some reason, the interim file could
     * not be created.
     */
    public AtomicFileOutputStream(File file) throws FileNotFoundException
    {	file_final = file;
    	// The interim and complete files sit beside the target, named by appending a suffix to its
    	// path: "data.xml" becomes "data.xml.afos_interim" and "data.xml.afos_complete".
    	file_interim = new File(file + INTERIM);
    	file_complete = new File(file + COMPLETE);
    	// Opening the interim file truncates anything left there by an earlier write that never
    	// closed.
    	fout_interim = new FileOutputStream(file_interim);    	
    }
    
    /**
     * Prepares the given file for reading.  This is important to use if an
     * AtomicFileOutputStream has been in use and the process exited or died,
     * or the computer was restarted.
     * <BR>
     * If an attempt was being made to write to this
     * file, but the writing did not complete properly, then this method will 
     * ensure that whatever was written has successfully been put into the final
     * file so we can use it.  That means we can always open a file, even if the
     * writing of changes to it is unreliable.
     * 
     * @param f
     * @throws FileNotFoundException
     */
    public static void prepareForReading(File f) throws FileNotFoundException
    {	File src = new File(f.getAbsolutePath() + COMPLETE);
    	// Only the complete file is recovered. It appears only after the interim file was fully
    	// flushed and closed, so its contents are whole. A leftover interim file may be partial
    	// and is ignored.
    	if (src.exists())
    	{	// Completion file exists?  
    		// This is a case where we need to copy it back.
    		try
    		{	System.out.println("[AFOS] Completing unfinished write to " + f + " before opening for reading");
    			// If the copy fails, the complete file is kept for a later attempt and the target
    			// is reported as not readable.
    			FileUtil.copy(src, f);    	
    		}
    		catch(Exception x)
    		{	System.out.println("[AFOS] Unable to complete unfinished write to " + f + " - " + x);
    			throw new FileNotFoundException("Unable to complete unfinished write to " + f + " - " + x);
    		}
    		
    		// Delete unwanted file
    		try {	src.delete(); } catch(Exception e) {}
    	}

    	// This is checked after recovery, so a target that existed only as a complete file counts
    	// as found.
    	if (!f.exists())
    		throw new FileNotFoundException("File " + f + " not found");  	
    }

    @Override
	public void close() throws IOException
	{	if (fout_interim==null) return;
    	
		// Setting the stream to null marks it closed, even if the flush throws. A second close()
		// then returns at once, and every write or flush throws.
		try
    	{	// Flush/close the interim file
			fout_interim.flush();
    	}
    	finally
    	{	fout_interim.close();
    		fout_interim = null;
    	}

    	if (RANDOM_TESTING && Math.random()<0.4)
    	{	System.out.println("[AFOS] Simulating failure to finish this write properly");
    		return;    		
    	}

    	// Try to rename interim to 'complete' file
    	boolean renamedOK = false;
    	// The rename is the commit point. Once the complete file exists, prepareForReading() can
    	// redo the copy after a crash. If the rename fails, the interim file is copied directly
    	// instead.
    	try
    	{	renamedOK = file_interim.renameTo(file_complete);
    	}
    	catch(Throwable e) {}
    	
    	// Copy source file is now either complete file (if successfully renamed)
    	// or interim file (if failed to rename)
    	File source;
    	if (renamedOK)
    		source = file_complete;
    	else
    		source = file_interim;

    	// These testing branches stop at each stage to mimic a crash. The second leaves a one-byte
    	// final file, as a half-finished copy would.
    	if (RANDOM_TESTING && Math.random()<0.4)
    	{	System.out.println("[AFOS] Simulating failure to perform copy");
    		return;    		
    	}
    	else if (RANDOM_TESTING && Math.random()<0.4)
    	{	FileOutputStream fout = new FileOutputStream(file_final);
    		fout.write(4);
    		fout.close();
    		return;
    	}

    	// Copy the file into its final destination
    	FileUtil.copy(source,file_final);

    	// And delete the other files
    	try {	file_interim.delete();} catch(Exception e) {}
    	// If the process stops before these deletes, the complete file stays behind, and
    	// prepareForReading() copies the same data again.
    	try {	file_complete.delete();} catch(Exception e) {}
	}

	@Override
	public void flush() throws IOException
	{	if (fout_interim==null)
			throw new IOException("AFOS Closed");
		fout_interim.flush();
	}

	@Override
	public void write(byte[] b) throws IOException
	{	if (fout_interim==null)
			throw new IOException("AFOS Closed");
		fout_interim.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{	if (fout_interim==null)
			throw new IOException("AFOS Closed");
		fout_interim.write(b,off,len);
	}

	@Override
	public void write(int b) throws IOException
	{	if (fout_interim==null)
			throw new IOException("AFOS Closed");
		fout_interim.write(b);
	}
	
	// SIMPLE TEST
	public static void main(String[] args) throws Exception
	{	String dat = "";
		for(int i=0;i<500;i++) dat+=(""+i);

		// The loop runs for 5000 ms, which is why the count is divided by 5 below.
		long t = System.currentTimeMillis() + 5000;
		int count = 0;
		while(System.currentTimeMillis() < t)
		{	dat+="x";
			
			File file = new File("afos_test");
    		OutputStream out = new AtomicFileOutputStream(file);
			out.write(dat.getBytes("UTF8"));
			out.close();			
			count++;
			
			RANDOM_TESTING = false;
			if (!file.exists()) {System.out.println("[AFOS Testing] FILE SHOULD EXIST BUT DOES NOT!"); return;}
			if (RANDOM_TESTING)
			{	prepareForReading(file);		
				String readok = FileUtil.readFileAsStringUTF8(file);
				// Each pass appends "x", so content from an earlier pass is always a prefix of the
				// current data.
				if (!dat.equals(readok))
				{	if (dat.startsWith(readok))
					{	// no problem!
						System.out.println("[AFOS Testing] File data is OLD but that is OK");
					}
					else
					{	System.out.println("[AFOS Testing] FILE DATA IS WRONG!"); 
						System.out.println(readok);
						return;
					}
				}
			}
		}
		if (!RANDOM_TESTING) System.out.println((count/5) + " per second");
	}
}
