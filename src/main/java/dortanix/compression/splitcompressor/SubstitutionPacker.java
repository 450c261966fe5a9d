/*
 * Packs a directory tree by finding byte ranges in large files that match other files, deleting
 * those ranges, and recording them in a pack spec saved into the folder; unpack reads that spec
 * back and restores the files. pack lists every file once, then runs three matching phases in a
 * fixed order that share one TreeMap from file to WholeFile, so segments found earlier decide what
 * later phases may use. Each phase starts a search for every target before it waits on any.
 * Deletion then runs as one job per WholeFile on the shared pool, and the spec is saved last.
 */
package dortanix.compression.splitcompressor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

import utils.files.FileMD5;
import utils.files.FileUtil;
import utils.progtools.DataUtil;
import utils.progtools.OnDemandThreadPool;
import utils.stream.StreamUtils;
import utils.string.DirHash;
import utils.string.HexData;

/**
 * A file packer that works via streaming
 */
public class SubstitutionPacker
{
	public static final boolean PARALLEL_SEARCHES = true;
	public static final int THREAD_COUNT = 48;
	/**
	 * pack uses this pool to run one deletion job per WholeFile; being static, it is shared by
	 * every pack call in the process.
	 */
	public static final OnDemandThreadPool odp = new OnDemandThreadPool("SubstitutionPackerJobs", THREAD_COUNT, 99999999, 5);

	/**
	 * Directory names whose files become the part sources in phase 3, the cross-app match.
	 */
	private static final String[] coreapps = new String[] { "customer", "technician", "access" };

	private static boolean isCoreApp( String filename )
	{
		for( String s : coreapps )
		{
			if( s.equals( filename ) )
				return true;
		}
		return false;
	}

	/**
	 * A directory is tested by its own name and a file by its parent's name, so only the immediate
	 * parent counts, and a file needs a parent directory.
	 */
	private static boolean isCoreApp( File file )
	{
		if( file.isDirectory() )
			return isCoreApp( file.getName() );
		else
			return isCoreApp( file.getParentFile().getName() );
	}

	/**
	 * Uses the same directory-or-parent rule as isCoreApp, matching only a directory named exactly
	 * "common".
	 */
	private static boolean isCommon( File file )
	{
		if( file.isDirectory() )
			return isCommon( file.getName() );
		else
			return isCommon( file.getParentFile().getName() );
	}

	private static boolean isCommon( String filename )
	{
		return filename.equals( "common" );
	}

	/**
	 * Advances the given iterator while it searches, and is true only if a WholeFile for the same
	 * file already holds at least one segment.
	 */
	private static boolean isCompressedAlready( File file, Iterator<WholeFile> it )
	{
		while( it.hasNext() )
		{
			WholeFile wholeFile = it.next();
			if( wholeFile.file.equals( file ) && wholeFile.segments.size() > 0 )
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isPartOfCompressedFile( File file, Iterator<WholeFile> it )
	{
		return true;
	}

	/**
	 * Running sum of bytes removed by deletion jobs across every pack call in the process; it is
	 * never reset, and pack's final log reports it.
	 */
	private static long totalDeleted = 0;

	public static final boolean DEBUG = false;

	/**
	 * Files matching any rule here are left out of all three candidate lists. The file needs both
	 * a parent and a grandparent, because the grandparent's name is read for the
	 * "lightweightfiles" rule.
	 */
	private static boolean ignoreFile( File f )
	{
		File parent = f.getParentFile();
		String parentName = parent.getName();
		String parentParentName = parent.getParentFile().getName();

		String name = f.getName();
		return

				name.endsWith( ".js" ) ||
						name.endsWith( ".css" ) ||
						name.equals( ".DS_Store" ) ||
						parentName.equals( "html" ) ||
						parentName.equals( "legacy" ) ||
						parentParentName.equals( "lightweightfiles" ) ||
						parentName.equals( "lightweightfiles" )
				||
						parentName.equals( "translations" );
	}

	private static String getNiceName( File f )
	{
		return f.getParentFile().getName() + "/" + f.getName();
	}

	public static boolean needsExtracting( File folder )
	{
		return WholeFile.needsExtracting( folder );
	}

	/**
	 * Keeps only files whose parent is named "common" or is exactly appDir. For a target in
	 * customer, the result is the common files plus the other files directly in customer.
	 */
	private static ArrayList<File> filterOutCommonAndAppFiles( ArrayList<File> allFiles, File appDir )
	{
		ArrayList<File> files = new ArrayList<File>();
		for( File f : allFiles )
		{
			if( f.getParentFile().getName().equals( "common" ) || f.getParentFile().equals( appDir ) )
				files.add( f );
		}
		return files;
	}

	private static ArrayList<File> filterFilesInApp( ArrayList<File> allFiles, File appDir )
	{
		ArrayList<File> files = new ArrayList<File>();
		for( File f : allFiles )
		{
			if( f.getParentFile().equals( appDir ) )
				;
			else
				files.add( f );
		}
		return files;
	}

	/**
	 * Is false for an empty array; otherwise true as soon as any WholeFile reports that it
	 * contains the part file.
	 */
	public static boolean isPartOfAnother( File partFile, WholeFile[] existingWholeFiles )
	{
		for( WholeFile wholeFile : existingWholeFiles )
		{
			if( wholeFile.containsPartFile( partFile ) )
				return true;
		}
		return false;
	}

	/**
	 * Phase 1 targets are large platform builds outside common that are not JREs. Each target is
	 * searched against its own filtered copy of the part list, which holds common files and files
	 * from the target's own directory.
	 */
	private static void phase1_apps( File[] allFiles, TreeMap<File, WholeFile> fileToWholeFileMap ) throws IOException
	{
		// App files (excluding JREs and common) are matched against common and same-app parts
		final ArrayList<File> targetCandidates = new ArrayList<File>();
		final ArrayList<File> partFileCandidates = new ArrayList<File>();
		populateWholePartList( allFiles, targetCandidates, partFileCandidates );

		for( final File wholeFileCandidate : targetCandidates )
		{
			final WholeFile wholeFile = getOrInitWholeFile( wholeFileCandidate, fileToWholeFileMap );
			wholeFile.searchForSubstitutions( filterOutCommonAndAppFiles( partFileCandidates, wholeFile.file.getParentFile() ) );
		}
		for( File wholeFileCandidate : targetCandidates )
		{
			WholeFile wholeFile = getOrInitWholeFile( wholeFileCandidate, fileToWholeFileMap );
			wholeFile.waitUntilFinished();
			if( wholeFile.segments.size() > 0 )
			{
				partFileCandidates.remove( wholeFile.file );
			}
		}
	}

	/**
	 * Phase 2 uses JREs as both targets and parts, and then filters per target to JREs in common
	 * or in the target's own directory.
	 */
	private static void phase2_jres( File[] allFiles, TreeMap<File, WholeFile> fileToWholeFileMap ) throws IOException
	{
		// All JREs vs each other
		final ArrayList<File> targetCandidates = new ArrayList<File>();
		final ArrayList<File> partFileCandidates = new ArrayList<File>();
		populatePartialPartList( allFiles, targetCandidates, partFileCandidates );

		// REMOVE Fully AND partially compressed files
		for( WholeFile w : fileToWholeFileMap.values() )
		{
			if( w.segments.size() > 0 )
			{
				partFileCandidates.remove( w.file );
			}
		}

		for( final File wholeFileCandidate : targetCandidates )
		{
			final WholeFile wholeFile = getOrInitWholeFile( wholeFileCandidate, fileToWholeFileMap );
			wholeFile.searchForSubstitutions( filterOutCommonAndAppFiles( partFileCandidates, wholeFile.file.getParentFile() ) );
		}

		for( File wholeFileCandidate : targetCandidates )
		{
			WholeFile wholeFile = getOrInitWholeFile( wholeFileCandidate, fileToWholeFileMap );
			wholeFile.waitUntilFinished();
			if( wholeFile.segments.size() > 0 )
			{
				System.out.println( "[SubstitutionPacker] Removing " + wholeFile.file.getName() + " from part list" );
				partFileCandidates.remove( wholeFile.file );
			}
		}
	}

	/**
	 * Phase 3 searches non-core app files against core app files. The part list is passed
	 * unfiltered, so any core app directory can supply matches.
	 */
	private static void phase3_appProfiles( File[] allFiles, TreeMap<File, WholeFile> fileToWholeFileMap ) throws IOException
	{
		// Non-core app files are matched against the core app files
		final ArrayList<File> targetCandidates = new ArrayList<File>();
		final ArrayList<File> partFileCandidates = new ArrayList<File>();
		populateCrossAppLists( allFiles, targetCandidates, partFileCandidates );

		// EXCLUDE already compressed files
		for( WholeFile w : fileToWholeFileMap.values() )
		{
			// Already compressed
			if( w.segments.size() > 0 )
			{
				targetCandidates.remove( w.file );
			}
		}

		for( final File wholeFileCandidate : targetCandidates )
		{
			final WholeFile wholeFile = getOrInitWholeFile( wholeFileCandidate, fileToWholeFileMap );
			wholeFile.searchForSubstitutions( partFileCandidates );
		}

		for( File wholeFileCandidate : targetCandidates )
		{
			WholeFile wholeFile = getOrInitWholeFile( wholeFileCandidate, fileToWholeFileMap );
			wholeFile.waitUntilFinished();
			if( wholeFile.segments.size() > 0 )
			{
				partFileCandidates.remove( wholeFile.file );
			}
		}
	}

	/**
	 * Tracks how many deletion jobs are still outstanding, plus an error that a worker can set.
	 * count is only touched while holding this object's monitor.
	 */
	static class DeleteJobs
	{
		long count;
		Throwable error = null;
	}

	/**
	 * Phases must run in order 1, 2, 3, because phases 2 and 3 read segments that earlier phases
	 * left in the shared map. The returned array and the saved spec are in the map's File
	 * ordering.
	 */
	public static WholeFile[] pack( final File folder ) throws IOException
	{
		System.out.println( "[SubsitutionPacker] Packing " + folder.getName() );
		long start = System.currentTimeMillis();

		File[] files = FileUtil.deepList( folder );

		// File compares by abstract path name, so the map, and therefore the saved spec, is in
		// lexicographic path order.
		final TreeMap<File, WholeFile> fileToWholeFileMap = new TreeMap<File, WholeFile>();

		phase1_apps( files, fileToWholeFileMap );
		phase2_jres( files, fileToWholeFileMap );
		phase3_appProfiles( files, fileToWholeFileMap );

		long deleteStart = System.currentTimeMillis();

		// Delete all matched segments from the whole files
		final DeleteJobs deleteJobs = new DeleteJobs();
		// A job is submitted for every WholeFile in the map, including ones that found no
		// segments.
		for( final WholeFile wholeFile : fileToWholeFileMap.values() )
		{
			// The count is raised before submission, so the wait loop below cannot see zero while
			// a job is still queued.
			synchronized( deleteJobs )
			{
				deleteJobs.count++;
			}
			odp.runAsync( new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						try
						{
							wholeFile.deleteMatchedSegments();
						}
						catch( IOException e )
						{
							deleteJobs.error = e;
							e.printStackTrace();
						}
						// This is added even when the deletion threw, using whatever
						// wholeFile.totalDeleted holds at that point.
						totalDeleted += wholeFile.totalDeleted;
						System.out.println( "[" + wholeFile.file.getName() + "] Deleted " + wholeFile.totalDeleted + " so remainder is " + wholeFile.file.length() );
					}
					finally
					{
						// Decrementing in finally ensures a job that throws at runtime still
						// releases the wait loop.
						synchronized( deleteJobs )
						{
							deleteJobs.count--;
						}
					}
				}
			} );
		}
		// Nothing calls notify, so the 50 ms timeout is what makes the loop recheck the count. An
		// interrupt is printed and the wait continues.
		synchronized( deleteJobs )
		{
			while( deleteJobs.count > 0 )
				try
				{
					deleteJobs.wait( 50 );
				}
				catch( InterruptedException e )
				{
					e.printStackTrace();
				}
		}
		// Only one error survives; if several jobs fail, a later one overwrites an earlier one.
		if( deleteJobs.error != null )
		{
			throw new IOException( deleteJobs.error );
		}

		// 
		// Create the pack file
		// 
		System.out.println( System.currentTimeMillis() - deleteStart + "ms to delete all data." );
		ArrayList<WholeFile> list = new ArrayList<WholeFile>();
		list.addAll( fileToWholeFileMap.values() );

		System.out.println( "[SubsitutionPacker] Pack complete. Took " + ( System.currentTimeMillis() - start ) + "ms to save " + totalDeleted );
		WholeFile [] result = list.toArray( new WholeFile[0] );
		// The spec is written into the packed folder itself, which is where unpack looks for it.
		WholeFile.savePackSpecTo( result, folder );
		return result;
	}

	/**
	 * Returns quietly when loadPackSpecFrom gives null, meaning no spec was found. The restore
	 * order is the reverse of the saved path order.
	 */
	public static void unpack( File folder ) throws IOException
	{
		// 
		// Load Segment Data
		// 
		try
		{
			long start = System.currentTimeMillis();

			WholeFile [] wholeFiles = WholeFile.loadPackSpecFrom( folder );
			if( wholeFiles == null )
				return;

			// RESTORE in reverse order
			ArrayList<WholeFile> reversedWholeFileList = new ArrayList<WholeFile>();
			Collections.addAll( reversedWholeFileList, wholeFiles );
			Collections.reverse( reversedWholeFileList );

			// 
			// DUMP DEBUG DATA
			// 
			for( WholeFile wholeFile : reversedWholeFileList )
			{

				// Debug output for every file is printed before any file is restored.
				wholeFile.dumpDebug();
			}

			System.out.println();
			System.out.println();
			for( WholeFile wholeFile : reversedWholeFileList )
			{
				wholeFile.unpackSegments();
			}

			// The spec is deleted only after every file is restored. If unpackSegments throws, the
			// spec stays in place, and the finally block still clears FileSegment's cache.
			WholeFile.deletePackSpecFrom( folder );
			System.out.println( "[SubsitutionPacker] Unpack took " + ( System.currentTimeMillis() - start ) + "ms" );
		}
		finally
		{
			FileSegment.clearCachedFile();
		}
	}

	/**
	 * Recursively walks up from child until it reaches parent, and joins names with "/" on every
	 * platform. For parent /a and child /a/b/c.txt the result is "b/c.txt"; for child equal to
	 * parent it is "". The child must be parent or lie below it.
	 */
	static String getChildPath( File parent, File child )
	{
		if( parent.equals( child ) )
			return "";
		else
		{
			String path = getChildPath( parent, child.getParentFile() );
			if( path.length() > 0 )
				path += "/";
			return path + child.getName();
		}
	}

	/**
	 * Thread that periodically prints the used heap memory in MB
	 */
	static class MemoryMonitor extends Thread
	{
		long max = 0;

		@Override
		public void run()
		{
			// Loops forever. An interrupt is printed, and the thread keeps running.
			Runtime r = Runtime.getRuntime();
			while( true )
			{
				try
				{
					Thread.sleep( 100 );
				}
				catch( InterruptedException e )
				{
					e.printStackTrace();
				}
				// Integer division by 1024*1024 reports used heap in whole MiB, rounded down.
				System.out.println( "[MemoryMonitor] Used: " + ( r.totalMemory() - r.freeMemory() ) / ( 1024 * 1024 ) );
			}
		}

	}

	/**
	 * Exactly 10 arguments runs an unpack of a fixed folder and prints its hash. No arguments
	 * copies a source tree, packs the copy and checks every file. Any other count packs the folder
	 * named by args[0].
	 */
	public static void main( String [] args ) throws Exception
	{
		// 
		// Handle unpack requests
		// 
		if( args.length == 10 )
		{
			System.out.println( "UNPACKO" );
			File deploy = new File( "/Users/devuser/Desktop/DEPLOY" );
			unpack( deploy );

			long newHash = getHashOf( deploy );
			System.out.println( newHash );

			System.exit( 0 );
		}
		else if( args.length == 0 )
		{
			File deployOrig = new File( "/Users/devuser/Desktop/DEPLOY-uncompressed" );
			File deploy = new File( "/Users/devuser/Desktop/DEPLOY" );
			File deployCompressedCaches = new File( "/Users/devuser/Desktop/DEPLOY-compressed" );

			FileUtil.deleteDir( deploy );
			FileUtil.copyFileOrDir( deployOrig, deploy );

			// This hash can be compared with the one printed by the 10-argument unpack mode.
			long originalHash = getHashOf( deploy );
			System.out.println( "[SubstitutionPacker] Source has a hash of " + originalHash );

			WholeFile [] result = pack( deploy );

			SubstitutionStreamer streamer = new SubstitutionStreamer( deploy );

			File [] allFiles = FileUtil.deepList( deploy );

			long allStart = 0;
			for( File compressed : allFiles )
			{
				if( compressed.getName().equals( ".DS_Store" ) )
					continue;
				System.out.print( "Verifying " + compressed.getName() + " ... " );
				long start = System.currentTimeMillis();
				// Streams each file's reconstructed content from offset 0, rather than reading the
				// packed file on disk.
				byte [] result2 = StreamUtils.readAll( streamer.getInputStreamFor( compressed, 0L ) );
				long end = System.currentTimeMillis();
				allStart += end - start;

				// Strips the packed folder's path as a prefix to find the same file in the source
				// tree; for a packed folder /x/D and file /x/D/common/a.bin it resolves
				// "/common/a.bin" under the source.
				String path = compressed.getPath().substring( deploy.getPath().length() );
				File orig = new File( deployOrig, path );
				if( !orig.exists() )
				{
					System.out.println( "The original of " + orig.getName() + " does not exist. Skipping..." );
				}
				else
				{

					byte [] origMD5 = FileMD5.getMD5Sum( orig );
					byte [] newMD5 = FileMD5.getMD5Sum( result2 );

					if( !HexData.byteArrayToHexString( origMD5 ).equals( HexData.byteArrayToHexString( newMD5 ) ) )
					{
						System.out.println( "MISMATCH:" + result2.length + " vs orig:" + orig.length() );
						byte [] origData = FileUtil.readFile( orig );
						// Prints the first differing byte index and exits with status 1.
						for( int i = 0; i < result2.length; i++ )
						{
							if( result2[i] != origData[i] )
							{
								System.out.println( i );
								System.exit( 1 );
							}
						}

					}
					else
					{
						System.out.println( "\tVerified! in (" + ( end - start ) + "ms)" );
					}
				}

			}
			// The total counts only the time spent streaming reconstructed data, not the MD5
			// checks.
			System.out.println( "All Done! - " + allStart );
			System.exit( 1 );

			// Test technician
			File tec = new File( deploy, "technician/ExampleApp Technician-macos32-offline.dmg" );
			File tec_orig = new File( deployOrig, "technician/ExampleApp Technician-macos32-offline.dmg" );
			long tec_start = System.currentTimeMillis();

		}
		else
		{
			File deploy = new File( args[0] );
			pack( deploy );
		}
	}

	/**
	 * Sums DirHash.hashLong over each top-level subdirectory only. Plain files directly in the
	 * folder are ignored, and the sum wraps on long overflow.
	 */
	private static long getHashOf( File deploy ) throws IOException
	{
		long result = 0;
		File [] files = deploy.listFiles();
		if( files != null )
		{
			for( File f : files )
			{
				if( f.isDirectory() )
				{
					result += DirHash.hashLong( f, false );
				}
			}
		}
		return result;
	}

	/**
	 * A file goes into at most one list. Target wins when it is over 3000 bytes, outside common,
	 * not a JRE and has a platform marker in its name. Otherwise it becomes a part if it is over
	 * 3000 bytes and not a .tar, .exe or .dmg.
	 */
	private static void populateWholePartList( File [] files, ArrayList<File> targetCandidates, ArrayList<File> partFileCandidates )
	{
		final int MIN_FILE_SIZE = 3000;

		for( File f : files )
		{
			if( ignoreFile( f ) )
				continue;
			String name = f.getName();
			boolean isCommon = isCommon( f );
			boolean isLargeEnough = f.length() > MIN_FILE_SIZE;
			boolean isJRE = name.contains( "JRE-" );
			// A 5000-byte "app-windows.dmg" in customer becomes a target, and a 5000-byte
			// "lib.jar" in common becomes a part. A "JRE-x-linux.tar" is neither: it fails the
			// first test as a JRE and the second as a .tar.
			if( isLargeEnough && ( !isCommon && !isJRE ) && ( name.contains( "-windows" ) || name.contains( "-linux" ) || name.contains( "-macos" ) ) )
			{
				targetCandidates.add( f );
			}
			else if( isLargeEnough && !name.endsWith( ".tar" ) && !name.endsWith( ".exe" ) && !name.endsWith( ".dmg" ) )
			{
				partFileCandidates.add( f );
			}
		}
	}

	/**
	 * Skips common files and files of 3000 bytes or less; of the rest, files in core app
	 * directories become parts and all others become targets.
	 */
	private static void populateCrossAppLists( File [] files, ArrayList<File> targetCandidates, ArrayList<File> partFileCandidates )
	{
		final int MIN_FILE_SIZE = 3000;

		for( File f : files )
		{
			if( ignoreFile( f ) )
				continue;
			boolean isCommon = isCommon( f );
			boolean isLargeEnough = f.length() > MIN_FILE_SIZE;
			if( isCommon || !isLargeEnough )
				continue;

			if( isCoreApp( f ) )
				partFileCandidates.add( f );
			else
				targetCandidates.add( f );
		}

	}

	/**
	 * Every JRE over 3000 bytes is added to both lists, so JREs can serve as sources for each
	 * other.
	 */
	private static void populatePartialPartList( File [] files, ArrayList<File> targetCandidates, ArrayList<File> partFileCandidates )
	{
		final int MIN_FILE_SIZE = 3000;

		for( File f : files )
		{
			if( ignoreFile( f ) )
				continue;

			boolean isLargeEnough = f.length() > MIN_FILE_SIZE;
			boolean isJRE = f.getName().contains( "JRE-" );
			if( isLargeEnough && isJRE )
			{
				targetCandidates.add( f );
				partFileCandidates.add( f );
			}
		}

	}

	/**
	 * Creates the WholeFile on first use and records the file's size before any deletion. Later
	 * phases reuse the same object, so segments from all phases build up on one instance.
	 */
	private static WholeFile getOrInitWholeFile( File file, TreeMap<File, WholeFile> fileToWholeFileMap )
	{
		WholeFile wholeFile = fileToWholeFileMap.get( file );
		if( wholeFile == null )
		{
			wholeFile = new WholeFile();
			wholeFile.file = file;
			wholeFile.originalFileSize = file.length();
			fileToWholeFileMap.put( file, wholeFile );
		}
		return wholeFile;
	}

	/**
	 * Half-open integer range, ordered by start and then by end
	 */
	static class Range implements Comparable<Range>
	{
		public int start;
		public int end;

		public Range( int start, int end )
		{
			this.start = start;
			this.end = end;
		}

		@Override
		public String toString()
		{
			return "[ " + start + " -> " + end + " )";
		}

		@Override
		public boolean equals( Object o )
		{
			Range r = (Range) o;
			return r.start == start && r.end == end;
		}

		@Override
		public int compareTo( Range o )
		{
			if( o.start == start )
				return DataUtil.compare( end, o.end );
			else
				return DataUtil.compare( start, o.start );
		}
	}
}
