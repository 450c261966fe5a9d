/*
 * Holds a file's content as an ordered list of byte arrays, so that data can be inserted at a byte
 * offset without copying everything after it. insert walks the pieces, adding up their lengths to
 * find the one that holds the offset, and splits that piece only when the offset falls inside it.
 * getLength sums the piece lengths, and writeToFile streams the pieces in list order through an
 * AtomicFileOutputStream.
 */
package dortanix.compression.splitcompressor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import utils.files.AtomicFileOutputStream;

public class ByteArrayStruct
{
	LinkedList<byte[]> arrayList=new LinkedList<byte[]>();
	
	public void writeToFile(File f) throws IOException
	{
		AtomicFileOutputStream fout=new AtomicFileOutputStream(f);
		BufferedOutputStream bout=new BufferedOutputStream(fout);
		
		try {
			for (byte[] bArray: arrayList)
			{
				bout.write(bArray);
			}
		} finally {
			bout.close();
		}
	}
	public long getLength()
	{
		long size=0;
		for (byte[] bArray: arrayList)
		{
			size+=bArray.length;
		}
		return size;
	}
	/**
	 * The offset counts bytes from the start of the concatenated pieces. For example, with pieces
	 * [A(4 bytes)] and off=1, the result is [A[0..1), data, A[1..4)]. With off=0 the data goes in
	 * front of the first piece.
	 */
	public void insert(byte[] data,int off)
	{
		getLength();
		
		int currentIndex=0;
		for (int i=0;i<arrayList.size();i++)
		{
			byte[] arr=arrayList.get(i);
			if (off>=currentIndex && off<currentIndex+arr.length)
			{
				
				if (off==currentIndex)
				{
					arrayList.add(i,data);
				} else {
					if (off==currentIndex+arr.length)
					{
						arrayList.add(i+1,data);
					} else {
						// Split the existing array around the insertion point
						int inArrayOffset=off-currentIndex;
						byte[] part1=new byte[inArrayOffset];
						byte[] part2=data;
						byte[] part3=new byte[arr.length-inArrayOffset];
						
						System.arraycopy(arr,0,part1,0,inArrayOffset);
						System.arraycopy(arr,inArrayOffset,part3,0,arr.length-inArrayOffset);
						
						// The tail replaces the original piece, then each add at index i pushes
						// what is already there to the right, so the final order is part1, part2,
						// part3.
						arrayList.set(i,part3);
						arrayList.add(i,part2);
						arrayList.add(i,part1);
					}
				}
				return;
			}
			currentIndex+=arr.length;
		}
		// An offset at or past the total length reaches this line, so the data is appended at the
		// end.
		arrayList.add(data);
	}
}
