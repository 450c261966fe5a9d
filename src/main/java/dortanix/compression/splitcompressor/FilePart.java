/*
 * Describes a byte range inside a SubFile (offset partIndex, length) that belongs to a
 * FileSegment. Parts sort by offset and then by length, and contains checks whether one range
 * covers another. The unpackTo variants either add the range to an in-memory ByteArrayStruct or
 * splice it into the whole file on disk. writeTo and readFrom serialize a part as offset, length
 * and an empty flag, followed by the sub-file path when the flag is false.
 */
package dortanix.compression.splitcompressor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import utils.progtools.DataUtil;
import utils.stream.StreamUtils;

public class FilePart implements Comparable<FilePart>
{
	SubFile subFile;
	int partIndex;
	int length;
	public FileSegment segment;

	private static long total;

	/**
	 * Orders by start offset, breaking ties by length; for example, (5,10) comes before (5,20),
	 * which comes before (6,1).
	 */
	@Override
	public int compareTo(FilePart o)
	{
		if (this.partIndex==o.partIndex)
		{
			return DataUtil.compare(this.length,o.length);
		} else {
			return DataUtil.compare(this.partIndex,o.partIndex);
		}
	}
	public int getEndIndex()
	{
		return partIndex+length;
	}
	/**
	 * Both ends are inclusive, so the range [10,30) contains [10,20) and also itself.
	 */
	public boolean contains(FilePart part)
	{
		return (this.partIndex <=part.partIndex &&
				this.getEndIndex()>=part.getEndIndex());
	}
	@Override
	public String toString()
	{
		return partIndex +" Len="+length;
	}
	public boolean equals(FilePart p)
	{
		return partIndex==p.partIndex && length==p.length;
	}
	/**
	 * When the part spans the whole sub-file array, that array is inserted without copying.
	 * Otherwise length bytes from partIndex are copied into a new array.
	 */
	public void unpackTo(WholeFile wholeFile,ByteArrayStruct bStruct, byte[] entireSubFile, int segmentOffset) throws IOException {
		if (length==entireSubFile.length)
		{
			bStruct.insert(entireSubFile, segmentOffset);
		} else {
			System.out.println("	 [FilePart] Unpacking "+length+" bytes from "+entireSubFile.length+"@"+partIndex);
			byte[] newData=new byte[length];
			System.arraycopy(entireSubFile,partIndex, newData,0,length);
			bStruct.insert(newData, segmentOffset);
		}
	}
	/**
	 * bytesAlreadyWritten says how much of this part is already in the file. A negative value or
	 * one that covers the whole part returns without writing. Otherwise only the rest is written:
	 * with length=100 and 30 already written, 70 bytes from partIndex+30 are inserted at
	 * segmentOffset+30.
	 */
	public void unpackTo(WholeFile wholeFile, byte[] entireSubFile, int segmentOffset, long bytesAlreadyWritten) throws IOException {

		if (bytesAlreadyWritten<0) {
			System.out.println("[FilePart] WARNING: The required file size is smaller than the actual file size!");
			return;
		}
		if (bytesAlreadyWritten>=length) {
			return;
		}
		if (bytesAlreadyWritten>0)
		{
			System.out.println("[FilePart] WARNING: A partial skip. This is not expected.");
		}
		insertIntoFileAtomicallyInMemory(wholeFile.file,segmentOffset+bytesAlreadyWritten, entireSubFile, (int) (partIndex+bytesAlreadyWritten), (int) (length-bytesAlreadyWritten));
	}
	/**
	 * Shifts the file's tail to the right by reading everything from insert to the end into memory
	 * and writing it back after the new bytes. The tail length is cast to int, so it must fit in
	 * an int-sized array.
	 */
	private void insertIntoFileAtomicallyInMemory(File modify, long insert, byte[] insertData, int off, int len) throws IOException
	{

		long tailLen=modify.length()-insert;
		byte[] tailData=new byte[(int) tailLen];

		RandomAccessFile raf=new RandomAccessFile(modify,"rw");
		try {
			raf.seek(insert);
			raf.readFully(tailData);
			raf.seek(insert);

			raf.write(insertData,off,len);
			raf.write(tailData);

			raf.setLength(raf.getFilePointer());
		} finally {
			raf.close();
		}
	}
	public void dumpDebug()
	{
		System.out.println("		FilePart ["+subFile.file.getName()+": @ "+partIndex+" len="+length);
	}
	/**
	 * The field order here must match readFrom: offset, length, empty flag, then the sub-file path
	 * when the flag is false.
	 */
	public void writeTo(BufferedOutputStream bout,File baseDir) throws IOException
	{
		StreamUtils.writeInt(bout, partIndex);
		StreamUtils.writeInt(bout, length);
		if (subFile instanceof EmptySubFile)
		{
			StreamUtils.writeBoolean(bout, true);
		} else {
			StreamUtils.writeBoolean(bout, false);
			subFile.writeTo(bout,baseDir);
		}
	}
	public void readFrom(BufferedInputStream bin,File baseDir) throws IOException
	{
		partIndex=StreamUtils.readInt(bin);
		length=StreamUtils.readInt(bin);
		boolean isEmpty=StreamUtils.readBoolean(bin);
		if (isEmpty)
		{
			subFile=new EmptySubFile();
		} else {
			subFile=new SubFile();
			subFile.readFrom(bin,baseDir);
		}
	}
}
