/*
 * Describes one range of a WholeFile, starting at wholeFileSegmendStartIndex and segmentLength
 * bytes long, made up of FileParts taken from sub-files. unpackParts reads each part's sub-file
 * through a static cache shared by all segments and inserts the part's bytes into a
 * ByteArrayStruct at increasing offsets. writeTo and readFrom serialize the start, the length, the
 * recorded whole-file size and a counted list of parts. Segments sort by start offset.
 */
package dortanix.compression.splitcompressor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import utils.files.FileUtil;
import utils.progtools.Cache;
import utils.progtools.DataUtil;
import utils.stream.StreamUtils;

public class FileSegment implements Comparable<FileSegment> {
	ArrayList<FilePart> parts=new ArrayList<FilePart>();
	int wholeFileSegmendStartIndex;
	int segmentLength;
	public WholeFile wholeFile;
	public boolean deleted=false;

	public long wholeFileSizeBeforeUnpack=-1;

	public String toString()
	{
		if (wholeFileSizeBeforeUnpack==-1)
		{
			return "Segment @ "+wholeFileSegmendStartIndex+" len="+segmentLength;
		} else {
			return "Segment @ "+wholeFileSegmendStartIndex+" len="+segmentLength + " wholefileSize="+wholeFileSizeBeforeUnpack;
		}
	}
	public int compareTo(FileSegment o) {
		return DataUtil.compare(this.wholeFileSegmendStartIndex,o.wholeFileSegmendStartIndex);
	}

	/**
	 * A single static cache shared by every segment. read looks here first and adds each newly
	 * read file.
	 */
	private static Cache<File,byte[]> fileCache=new Cache<File,byte[]>("FileCache",1);

	private void addToCache(File file,byte[] data)
	{
		fileCache.addToCache(file, data);
	}
	private byte[] read(File f) throws IOException
	{
		byte[] data=fileCache.getFromCache(f);
		if (data!=null) {
			return data;
		} else {
			data=FileUtil.readFile(f);
			fileCache.addToCache(f, data);
			return data;
		}
	}
	/**
	 * Sets the cache to null, so any later read or addToCache on any segment would fail. Call this
	 * only after all unpacking is done.
	 */
	public static void clearCachedFile()
	{
		fileCache.clear();
		fileCache=null;
	}

	/**
	 * Parts are taken from last to first. Each one is inserted at a running offset that starts at
	 * the segment start and grows by that part's length. For example, with start 100 and parts of
	 * lengths [10, 20], the second part goes at 100 and the first part goes at 120.
	 */
	public void unpackParts(ByteArrayStruct bStruct) throws IOException
	{
        int segmentOffset=wholeFileSegmendStartIndex;

		for (int partIndex=parts.size()-1;partIndex>=0;partIndex--) {
			FilePart part=parts.get(partIndex);
			byte[] data=read(part.subFile.file);
			System.out.println("	[FileSegment] Source is "+part.subFile.file.getName());
			part.unpackTo(wholeFile,bStruct, data, segmentOffset);
			segmentOffset+=part.length;
		}
		System.gc();
	}

	static long totalReads=0;

	public void dumpDebug()
	{
		System.out.println("	FileSegment: @ "+wholeFileSegmendStartIndex+" len="+segmentLength);
		for (FilePart part:parts)
		{
			part.dumpDebug();
		}
	}
	/**
	 * The layout is start (int), length (int), whole-file size (long), part count (int), then each
	 * part. readFrom reads these fields in the same order.
	 */
	public void writeTo(BufferedOutputStream bout,File baseDir) throws IOException
	{
		StreamUtils.writeInt(bout, wholeFileSegmendStartIndex);
		StreamUtils.writeInt(bout, segmentLength);
		StreamUtils.writeLong(bout,wholeFileSizeBeforeUnpack);

		StreamUtils.writeInt(bout, parts.size());
		for (FilePart part:parts)
		{
			part.writeTo(bout,baseDir);
		}
	}
	public void readFrom(BufferedInputStream bin,File baseDir) throws IOException
	{
		wholeFileSegmendStartIndex=StreamUtils.readInt(bin);
		segmentLength=StreamUtils.readInt(bin);
		wholeFileSizeBeforeUnpack=StreamUtils.readLong(bin);

		int count=StreamUtils.readInt(bin);
		for (int i=0;i<count;i++)
		{
			FilePart part=new FilePart();
			// The back-reference is set before reading so that every loaded part points to this
			// segment.
			part.segment=this;

			part.readFrom(bin,baseDir);

			parts.add(part);
		}
	}
	/**
	 * The ends are computed as longs, so start plus length cannot overflow int. Ends are
	 * inclusive: a segment at 0 with length 50 contains one at 10 with length 40.
	 */
	public boolean contains(FileSegment segment)
	{
		long start1=wholeFileSegmendStartIndex;
		long start2=segment.wholeFileSegmendStartIndex;
		long end1=wholeFileSegmendStartIndex+segmentLength;
		long end2=segment.wholeFileSegmendStartIndex+segment.segmentLength;

		return (  start1<=start2 && end1>=end2  );
	}
}
