/*
 * Builds a complete PNG file in memory from a row-major byte array of 8-bit RGB or RGBA samples.
 * encode writes the signature, an IHDR chunk, a single IDAT chunk of zlib-compressed scanlines and
 * an empty IEND chunk into CrcOutputStream. That stream keeps a running CRC32 beside its buffer,
 * so each chunk's checksum can be written after its type and data. The output buffer, the
 * compressed buffer and the Deflater are instance fields that every call resets and reuses, so
 * encodes on one instance must not overlap.
 */
package utils.swing.png;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import com.syrorio.utils.zip.GZIPer;
import utils.stream.OpenByteArrayOutputStream;

/**
 * Encode RGB values into PNG images
 *
 */
public class PngEncoder {

	static final boolean DEBUG = false;
	
	HashMap testMap = new HashMap();
	
	CrcOutputStream out = new CrcOutputStream();
	OpenByteArrayOutputStream zipped = new OpenByteArrayOutputStream();
	/**
	 * Level 7 with nowrap false, so the output carries the zlib header and Adler-32 trailer that
	 * IDAT data requires.
	 */
	Deflater deflater = new Deflater(7, false);
	
	/**
	 * Chunk writers reset the CRC after the length field, so each checksum covers only the chunk
	 * type and data, as PNG specifies.
	 */
	class CrcOutputStream extends OutputStream
	{
		OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();	
		CRC32 crc = new CRC32();
		
		public void resetCrc() {crc.reset();}
		/**
		 * The inherited write(byte[],int,int) calls this once per byte, so bulk writes are
		 * checksummed too.
		 */
		public void write(int b) throws IOException {bout.write(b); crc.update(b);}
		public byte[] getByteArray() {return bout.getByteArray();}
		public byte[] toByteArray() {return bout.toByteArray();}
		public void reset() {bout.reset(); crc.reset();}
		
		/**
		 * Writes the length of a PNG chunk
		 */
		public void writePngLen(int len) throws IOException
		{			
			writeInt(len);
		}
		
		/**
		 * Writes the CRC of a PNG chunk
		 */
		public void writePngCrc() throws IOException
		{
			// getValue holds the unsigned 32-bit CRC in a long; the cast keeps those 32 bits.
			writeInt((int)crc.getValue());
		}
		
		/**
		 * Writes the four type bytes of a PNG chunk
		 */
		public void writePngType(int t0, int t1, int t2, int t3) throws IOException
		{
			write(t0);
			write(t1);
			write(t2);
			write(t3);
		}
		
		/**
		 * Big-endian, as PNG stores integers: 13 becomes 0,0,0,13. CRC32.update uses only the low
		 * eight bits, so sign extension from the byte casts leaves the checksum unchanged.
		 */
		public void writeInt(int value) throws IOException
		{
			write((byte)(value>>>24));
			write((byte)(value>>>16));
			write((byte)(value>>>8));
			write((byte)value);
		}
		
		public void stickTestMarker(String marker)
		{
		}
	}
	double time = System.currentTimeMillis();
	/**
	 * Prints the milliseconds since the previous mark, or since construction, then moves the mark
	 * to now.
	 */
	public void time(String mark)
	{
		double now = System.currentTimeMillis();
		System.out.println(mark+": "+(now-time));
		time = now;
	}
	private Rectangle requestedArea;
	
	// **** I deeply suggest having a look at how PNG files are stored before going through this ...
	public byte[] encode(int width, int height, byte[] rgb)
	{
		return encode(width,height,rgb,false);
	}
	/**
	 * rgb needs at least width*height*3 bytes for RGB, or *4 for RGBA, with no row padding.
	 * Returns the PNG bytes, or null after printing the stack trace of an IOException.
	 */
	public byte[] encode(int width, int height, byte[] rgb, boolean includeAlpha)
	{		
		// The offsets and target size cover the full image, so each row is copied whole; the row
		// arithmetic still honours them.
		int xoffset = 0;
		int yoffset = 0;
		int targetWidth = width;
		int targetHeight = height;
		
		int size;
			
		try
		{
			out.reset();
			// PNG 8 byte signature
			out.write(137);
			out.write(80);
			out.write(78);
			out.write(71);
			out.write(13);
			out.write(10);
			out.write(26);						
			out.write(10);
			
			/*** Write the IHDR block ***/
			out.writePngLen(13);// always 13 bytes long
			
			// Discards the CRC accumulated over the signature and length bytes.
			out.resetCrc(); // the crc covers the chunk type and data
			out.writePngType(73,72,68,82); // Block Type:    IHDR
			out.writeInt(targetWidth); // image width
			out.writeInt(targetHeight); // image height
			out.write(8); // bit depth
			if (!includeAlpha)
			{
				out.write(2);// color type 2: RGB
			}
			else
				out.write(6);// color type 6: RGBA
			out.write(0);// compression method
			out.write(0);// filter method
			out.write(0);// interlace method - 0 is none
			
			// Write CRC for the block
			out.writePngCrc();
			
			// Both are reset so no bytes or deflate state carry over from the previous image.
			zipped.reset();
			deflater.reset();
			// Because the Deflater is passed in, closing this stream does not end it, which lets
			// the next call reset and reuse it.
			DeflaterOutputStream dout = new DeflaterOutputStream(zipped, deflater);
			
			if (!includeAlpha)
			{
				int width3 = width*3;
				int targetWidth3 = targetWidth*3;
				// Each scanline is a filter byte of 0 (no filtering) followed by its raw samples;
				// with width 100, row 2 starts at offset 600 and copies 300 bytes.
				for (int h = yoffset; h<yoffset+targetHeight; h++)
				{
					dout.write(0);// filter byte
					dout.write(rgb,h*width3+xoffset*3,targetWidth3);
				}
			}
			else
			{
				int width4 = width*4;
				int targetWidth4 = targetWidth*4;
				for (int h = yoffset; h<yoffset+targetHeight; h++)
				{
					dout.write(0);// filter byte
					dout.write(rgb,h*width4+xoffset*4,targetWidth4);
				}
			}
			
			
			// finish writes the remaining deflate output and trailer, so zipped.size() is final
			// before the length field.
			dout.finish();
			dout.close();
			
			size = zipped.size();
			out.writePngLen(size); 
			out.resetCrc();
			out.writePngType(73,68,65,84); // IDAT
			
			// Only the first size bytes are copied, matching the length just written.
			out.write(zipped.getByteArray(),0,size);
			out.writePngCrc();
			
			// The final block type (IEND)
			out.writePngLen(0); 
			out.resetCrc();
			out.writePngType(73,69,78,68); // IEND
			out.writePngCrc();
			
			return out.toByteArray();
		}		
		catch (IOException xx)
		{
			xx.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Rounds an unsigned sample down to a multiple of bits: 199 with bits 32 gives 199 - 7 = 192.
	 */
	private static byte modSlow(int bits, byte dat)
	{
		int tmp = 0xFF&dat;
		tmp -= tmp%bits;
		
	    dat = (byte) (0xFF&tmp);
	    return dat;
	}
	
	public static void main(String[] args) throws Exception
	{
		int MODBITS = 16;
		
		Robot r = new Robot();
		
		BufferedImage bimg = r.createScreenCapture(new Rectangle(0,0,128,128));
		
		int blocks = 187;
		
		System.out.println(blocks+" blocks in a decent sized monitor (1920x1600)");
		
		PngEncoder enc = new PngEncoder();
		
		int[] ints = new int[100*100];
		
		bimg.getRGB(0,0,100,100,ints,0,100);

		byte[] rgbs = new byte[ints.length*3];
		
		int index = 0;
		
		for (int i = 0; i<ints.length; i++)
		{
			// getRGB packs pixels as ARGB; the shifts and byte casts keep red, green and blue and
			// drop alpha.
			rgbs[index++] = (byte) (ints[i]>>>16);	
			rgbs[index++] = (byte) (ints[i]>>>8);
			rgbs[index++] = (byte) (ints[i]);					
		}
		
		// quantize the values
		for (int i = 0; i<rgbs.length; i++)
			rgbs[i] = modSlow(32,rgbs[i]);
		
		byte[] data = null;
		
		int N = 0;
		long endTime = System.currentTimeMillis()+5000;
		
		while (System.currentTimeMillis()<endTime)
		{
			for (int i = 0; i<10; i++)
			{
				data = enc.encode(100,100,rgbs);
				N++;
			}
		}
		System.out.println(N+" per second, final size went from "+rgbs.length+" to "+data.length+" vs GZIP "+GZIPer.compress(rgbs,1.0).length);
		
		byte[] data1 = enc.encode(100,100,rgbs);
		
		FileOutputStream fout = new FileOutputStream("test.png");
		
		fout.write(data1);
		
		fout.close();
		
		ImageIO.write(bimg, "PNG", new File("test_imageio.png"));
		
		FileInputStream finA = new FileInputStream("test.png");
		FileInputStream finJ = new FileInputStream("test_imageio.png");
		
		System.out.println("Comparing...");
		
		boolean fail = false;
		int X = 10;
		
		index = 0;
		
		while (true)
		{
			int shByte = finA.read();
			int javaByte = finJ.read();
			
			String info = (String) enc.testMap.get(new Integer(index));
			 			
			if (info!=null)
				System.out.println(" --- "+info+" --- ");
			 
			System.out.print("SH = "+shByte);
			if (shByte<10) System.out.print(" ");
			if (shByte<100) System.out.print(" ");
			
			System.out.println("  JAVA = "+javaByte); 
			
			if (shByte!=javaByte)
			{		
				System.out.println("DIFFERENCE AT INDEX "+index);
				fail = true;
			}
			
			// After the first mismatch X counts down on each pass, so ten bytes are printed
			// starting with that mismatch.
			if ((fail)&&(--X==0))
				break;
			
			index++;
			
			// read returns -1 at end of file, and the loop ends once both files are exhausted.
			if ((shByte==-1)&&(javaByte==-1))
				break;
		}
	}
}
