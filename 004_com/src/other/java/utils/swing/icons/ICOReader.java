package utils.swing.icons;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import utils.files.FileUtil;
import utils.progtools.streams.BitInputStream;
import utils.progtools.streams.BitOutputStream;
import utils.progtools.streams.LittleEndianDataInputStream;
import utils.progtools.streams.LittleEndianDataOutputStream;
import utils.swing.images.ImageHelper;

/**
 * Class to read/write Icon files (.ICO) files.
 * <p/>
 * Reads the traditional BMP style storage in ICO files; 256 pixel images are
 * written as PNG data.
 */
public class ICOReader {
	/**
	 * Class used to return a series of images in one object of various known
	 * standard sizes. Used for icon files.
	 */
	public static class ImageList {
		/**
		 * Image; <code>null</code> if not present.
		 */
		public BufferedImage image16;

		/**
		 * Image; <code>null</code> if not present.
		 */
		public BufferedImage image24;

		/**
		 * Image; <code>null</code> if not present.
		 */
		public BufferedImage image32;

		/**
		 * Image; <code>null</code> if not present.
		 */
		public BufferedImage image48;

		/**
		 * Image; <code>null</code> if not present.
		 */
		public BufferedImage image256;

		/**
		 * Image; <code>null</code> if not present.
		 */
		public BufferedImage image16_16bit;

		/**
		 * Image; <code>null</code> if not present.
		 */
		public BufferedImage image24_16bit;

		/**
		 * Image; <code>null</code> if not present.
		 */
		public BufferedImage image32_16bit;

		/**
		 * Image; <code>null</code> if not present.
		 */
		public BufferedImage image48_16bit;
	}

	static class Header {

		int width;

		int height;

		int colourPlanes;

		int bpp;

		int dataLength;

		int offset;

		public int bColorCount;

		@Override
		public String toString() {
			return "ICOHeader " + width + " x " + height + " (" + colourPlanes
					+ "," + bpp + ") length=" + dataLength;
		}
	}

	/*
	 * icon dir ============ Offset Size Desc 0 2 Must be 0 2 2 Must be 1 (1 for
	 * ICO format, 2 for CUR format) 4 2 Number of icons in this file
	 */

	/**
	 * Read the directory entry for a single image from the ICO file. And return
	 * it in a header class.
	 */
	public static Header readImageHeader(DataInputStream din) throws IOException {
		Header header = new Header();
		// A zero width or height byte means 256, because the field holds only one byte.
		header.width = din.read();
		header.height = din.read();
		if (header.width == 0)
			header.width = 256;
		if (header.height == 0)
			header.height = 256;
		
		header.bColorCount = din.read();
		// This skips the reserved byte.
		din.read();
		// The ICO fields are little-endian and DataInputStream reads big-endian, so every
		// multi-byte field is byte-reversed.
		header.colourPlanes = Short.reverseBytes(din.readShort());
		header.bpp = Short.reverseBytes(din.readShort());
		header.dataLength = Integer.reverseBytes(din.readInt());
		header.offset = Integer.reverseBytes(din.readInt());
		return header;
	}

	/**
	 * Read all the images from an ICO file and return them organised by size in
	 * an ImageList class.
	 */
	public static ImageList readIcoFile(File icoFile) throws IOException {
		return readIcoFile(FileUtil.readFile(icoFile));
	}

	/**
	 * Read all the images from an ICO file and return them organised by size in
	 * an ImageList class.
	 */
	public static ImageList readIcoFile(byte[] source) throws IOException {
		ImageList result = new ImageList();
		DataInputStream din = new DataInputStream(new ByteArrayInputStream(
				source));
		din.readShort(); // reserved
		din.readShort(); // file type: 1 for ICO
		int imageCount = Short.reverseBytes(din.readShort());
		// The count is read as a signed short, so counts above 32767 come out negative and are
		// rejected here.
		if (imageCount < 0)
			throw new IOException("Invalid ICO image count: " + imageCount);
		Header[] headers = new Header[imageCount];
		for (int i = 0; i < imageCount; i++) {
			Header header = readImageHeader(din);
			headers[i] = header;
		}
		din.close();
		int image = 0;
		for (Header header : headers) {
			// Writing the check as offset > length - dataLength avoids the int overflow that
			// offset + dataLength could cause.
			if (header.dataLength < 0 || header.offset < 0
					|| header.offset > source.length - header.dataLength)
				throw new IOException("Invalid ICO image data bounds: " + header
						+ " offset=" + header.offset);
			byte[] data = new byte[header.dataLength];
			System.arraycopy(source, header.offset, data, 0, data.length);
			// Entries with the PNG signature are decoded as PNG. Other entries are decoded as BMP
			// data, using the size from the directory rather than from the BMP header.
			BufferedImage readImage = data.length >= 6 && isPNG(data)
					? ImageIO.read(new ByteArrayInputStream(data))
					: loadAsBMP(data, header.width, header.height);
			// Only widths 16, 24, 32 and 48 are kept. Other sizes are decoded and dropped, and a
			// later entry of the same width replaces an earlier one.
			if (header.width == 16) {
				result.image16 = readImage;
			} else if (header.width == 24) {
				result.image24 = readImage;
			} else if (header.width == 32) {
				result.image32 = readImage;
			} else if (header.width == 48) {
				result.image48 = readImage;
			}
		}
		return result;
	}

	private static boolean isPNG(byte[] data) {
		byte[] header = { -119, 80, 78, 71, 13, 10 };
		for (int i = 0; i < header.length; i++) {
			if (data[i] != header[i])
				return false;
		}
		return true;
	}

	/**
	 * Create a 16 x 16 icon from a 16x16 16 bit file.
	 */
	private static byte[] create16Icon_16bit(File image16, File image16_16bit)
			throws IOException {
		if (image16 == null && image16_16bit == null)
			return new byte[0];
		// When both files are given, the 16 bit file wins.
		File file = image16;
		if (image16_16bit != null)
			file = image16_16bit;
		BufferedImage sourceImage = ImageIO.read(file);
		BufferedImage resizedImage = resizeImage(sourceImage, 16, 16);
		// Depth 16 here, unlike the depth 32 used by the other BMP creators.
		return createBMP(resizedImage, 16);
	}

	private static void writeImageHeader(DataOutputStream fout, int offset,
			byte[] iconData, int size, int bpp) throws IOException {
		// Empty data means the image is absent, and no directory entry is written for it.
		if (iconData.length == 0)
			return;
		int width = size;
		int height = size;
		int colourPlanes = 1;

		// 256 is written as 0, which is the inverse of readImageHeader.
		if (width == 256)
			fout.write(0);
		else
			fout.write(width);
		if (height == 256)
			fout.write(0);
		else
			fout.write(height);
		fout.write(0); // colour count
		fout.write(0); // reserved
		// Values are byte-reversed so that the big-endian DataOutputStream produces little-endian
		// fields.
		fout.writeShort(Short.reverseBytes((short) colourPlanes)); // colourplanes
		fout.writeShort(Short.reverseBytes((short) bpp)); // bpp
		fout.writeInt(Integer.reverseBytes(iconData.length));
		fout.writeInt(Integer.reverseBytes(offset));
	}

	/**
	 * Create a 16 x 16 icon from a square image
	 */
	private static byte[] create16Icon(File file) throws IOException {
		if (file == null)
			return new byte[0];
		Image sourceImage = ImageIO.read(file);
		BufferedImage resizedImage = resizeImage(sourceImage, 16, 16);
		return createBMP(resizedImage, 32);
	}

	private static BufferedImage loadAsBMP(byte[] data, int width, int height)
			throws IOException {
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		LittleEndianDataInputStream in = new LittleEndianDataInputStream(bin);
		BufferedImage image = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);
		BMPHeader header = readBMPHeader(image, in);
		readXORImage(image, in, header);
		// The AND mask follows the pixel data, so this reader continues on the same byte stream
		// after readXORImage.
		BitInputStream bitIn = new BitInputStream(bin);
		readANDImage(image, bitIn, header.requiredDepth);
		return image;
	}

	private static byte[] createBMP(BufferedImage resizedImage,
			int requiredDepth) throws IOException {

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(
				bout);
		// The order is fixed: header, then pixel data, then mask.
		writeBMPHeader(resizedImage, out, requiredDepth);
		writeXORImage(resizedImage, out, requiredDepth);
		out.close();
		// The mask is appended to the same bout. Closing a ByteArrayOutputStream has no effect, so
		// bout still accepts writes.
		BitOutputStream bitOut = new BitOutputStream(bout);
		writeANDImage(resizedImage, bitOut, requiredDepth);
		return bout.toByteArray();
	}

	/**
	 * Convert an RGB quad to 5 5 5 16 bit.
	 */
	private static int rgbTo55516Bit(int r, int g, int b) {
		// Each channel keeps its top five bits. For example, r=255, g=128, b=0 gives 31<<10 |
		// 16<<5 = 32256.
		return ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3);
	}

	/**
	 * Convert a 16 bit 5 5 5 number to a 24 bit RGB number.
	 */
	private static int convert55516BitToRGB(int fff) {
		// Channels stay in the range 0 to 31 and are not scaled to 0 to 255, and the alpha byte is
		// 0. For example, 32256 gives 0x001F1000. Alpha is set later by readANDImage, except at
		// depth 32.
		int r = (0x1f & (fff >> 10));
		int g = (0x1f & (fff >> 5));
		int b = 0x1f & (fff);
		int rgb = r;
		rgb = (rgb << 8) + g;
		rgb = (rgb << 8) + b;
		return rgb;
	}

	private static void readXORImage(BufferedImage resizedImage,
			LittleEndianDataInputStream in, BMPHeader header)
			throws IOException {
		BitInputStream bitInputStream = new BitInputStream(in);
		int requiredDepth = header.requiredDepth;
		// BMP rows are stored bottom row first, so y counts down.
		for (int y = resizedImage.getHeight() - 1; y >= 0; y--) {
			for (int x = 0; x < resizedImage.getWidth(); x++) {
				int r, g, b;
				// Depths 24 and 32 store bytes in B, G, R order, with alpha as the fourth byte at
				// depth 32. Depth 16 uses 5-5-5, and depths up to 8 are palette indices.
				if (requiredDepth != 32 && requiredDepth != 24) {
					if (requiredDepth == 16) {
						int shortResult = in.readShort();
						int rgb = convert55516BitToRGB(shortResult) << 3;
						resizedImage.setRGB(x, y, rgb);
					} else if (requiredDepth <= 8) {
						int index;
						if (requiredDepth == 8)
							index = in.read();
						else
							index = bitInputStream.readBits(requiredDepth);
						// An index beyond the palette is rejected.
						if (index < 0 || index >= header.colours.length)
							throw new IOException("Invalid BMP palette index: " + index);
						b = header.colours[index].b;
						g = header.colours[index].g;
						r = header.colours[index].r;
						int a = 255;
						int rgb = a;
						rgb = (rgb << 8) + r;
						rgb = (rgb << 8) + g;
						rgb = (rgb << 8) + b;
						resizedImage.setRGB(x, y, rgb);
					}
				} else {
					b = in.readByte() & 0xff;
					g = in.readByte() & 0xff;
					r = in.readByte() & 0xff;
					int a = 255;
					if (requiredDepth == 32) {
						a = in.readByte() & 0xff;
					}
					int rgb = a;
					rgb = (rgb << 8) + r;
					rgb = (rgb << 8) + g;
					rgb = (rgb << 8) + b;
					resizedImage.setRGB(x, y, rgb);
				}
			}
			if (requiredDepth < 8) {
				int rowBits = resizedImage.getWidth() * requiredDepth;
				for (int p = rowBits; p < (rowBits + 31) / 32 * 32; p++)
					bitInputStream.readBits(1);
			}
		}
	}

	private static void writeXORImage(BufferedImage resizedImage,
			LittleEndianDataOutputStream out, int requiredDepth)
			throws IOException {
		int writtenBytes = 0;
		for (int y = resizedImage.getHeight() - 1; y >= 0; y--) {
			for (int x = 0; x < resizedImage.getWidth(); x++) {
				int pixel = resizedImage.getRGB(x, y);
				// This is an arithmetic shift: an opaque pixel gives -1 and a fully transparent
				// one gives 0.
				int alpha = pixel >> 24;
				int r = (pixel & 0xff0000) >> 16;
				int g = (pixel & 0xff00) >> 8;
				int b = pixel & 0xff;
				// Depths other than 16, 24 and 32 write no pixel data.
				if (requiredDepth != 32 && requiredDepth != 24) {
					if (requiredDepth == 16) {
						int shortResult = rgbTo55516Bit(r, g, b);
						out.writeShort(shortResult);
						writtenBytes += 2;
					}
				} else {
					out.writeByte(b);
					out.writeByte(g);
					out.writeByte(r);
					if (requiredDepth == 32) {
						out.writeByte(alpha);
					}
				}
			}
		}
		// Only 16 bit output is counted, so padding to a 4-byte multiple applies only to that
		// depth, over the whole image.
		while ((writtenBytes % 4) != 0) {
			out.writeByte(0);
			writtenBytes++;
		}
	}

	private static void readANDImage(BufferedImage resizedImage,
			BitInputStream out, int requiredDepth) throws IOException {
		// for true colour, we ignore the transparency channel if we are 32 bit.
		if (requiredDepth == 32)
			return;
		for (int y = resizedImage.getHeight() - 1; y >= 0; y--) {
			for (int x = 0; x < resizedImage.getWidth(); x++) {
				int alpha = 255;
				// A mask bit of 1 marks a transparent pixel.
				if (out.readBits(1) == 1)
					alpha = 0;
				int pixel = resizedImage.getRGB(x, y);
				// Only the alpha byte is replaced, and RGB is kept.
				pixel = pixel & 0x00ffffff;
				pixel = pixel | (alpha << 24);
				resizedImage.setRGB(x, y, pixel);
			}
			// Each mask row is padded to a multiple of 32 bits.
			for (int x = resizedImage.getWidth(); (x % 32) != 0; x++)
				out.readBits(1);
		}
	}

	private static void writeANDImage(BufferedImage resizedImage,
			BitOutputStream out, int requiredDepth) throws IOException {
		// for true colour, we ignore the transparency channel if we are 32 bit.
		if (requiredDepth == 32)
			return;
		int bitCount = 0;
		for (int y = resizedImage.getHeight() - 1; y >= 0; y--) {
			for (int x = 0; x < resizedImage.getWidth(); x++) {
				int pixel = resizedImage.getRGB(x, y);
				int alpha = pixel >> 24;
				// Only fully transparent pixels are masked. Any partial alpha counts as opaque.
				if (alpha == 0) {
					out.write(1, 1);
				} else {
					out.write(1, 0);
				}
				bitCount++;
			}
		}
		// padding
		while ((bitCount % 32) != 0) {
			out.write(1, 0);
			bitCount++;
		}
	}

	static class RGBQuad {
		int r, g, b;
	}

	static class BMPHeader {
		int structSize;

		int width;

		int height; // bitmap's height plus mask height

		int planes;

		int requiredDepth;

		int compression;

		int biSizeImage;

		int xppm;

		int yppm;

		int biClrUsed;

		int biClrImportant;

		RGBQuad[] colours;
	}

	/*
	 * typedef struct tagBITMAPINFOHEADER { DWORD ..biSize; // the size
	 * LONG ..biWidth; // the width of the bitmap in pixels LONG ..biHeight; //
	 * the height of the bitmap in pixels; actually 2x this WORD ..biPlanes; //
	 * the number of colour planes WORD ..biBitCount; // the required colour
	 * depth of the bitmap DWORD ..biCompression; // the compression for the
	 * bitmap DWORD ..biSizeImage; // the size of the image in bytes
	 * LONG ..biXPelsPerMeter; // horizontal pixels per meter LONG
	 * ..biYPelsPerMeter; // vertical pixels per meter DWORD ..biClrUsed; // the
	 * number of colours used in the image DWORD ..biClrImportant; // the number
	 * of important colours } BITMAPINFOHEADER;
	 */
	private static BMPHeader readBMPHeader(BufferedImage image,
			LittleEndianDataInputStream in) throws IOException {
		BMPHeader header = new BMPHeader();
		header.structSize = in.readInt(); // DWORD size
		header.width = in.readInt(); // DWORD width
		header.height = in.readInt(); // DWORD height
		header.planes = in.readShort(); // WORD planes
		header.requiredDepth = in.readShort(); // WORD requiredDepth
		header.compression = in.readInt(); // DWORD
		header.biSizeImage = in.readInt(); // DWORD
		header.xppm = in.readInt(); // DWORD
		header.yppm = in.readInt(); // DWORD
		header.biClrUsed = in.readInt(); // DWORD the number of colours used
		header.biClrImportant = in.readInt(); // DWORD
		// A palette is read only for depths up to 8. Each entry is four bytes (B, G, R, then an
		// ignored byte), with at most 256 entries.
		if (header.requiredDepth <= 8) {
			if (header.biClrUsed < 0 || header.biClrUsed > 256)
				throw new IOException("Invalid BMP colour count: " + header.biClrUsed);
			header.colours = new RGBQuad[header.biClrUsed == 0 && header.requiredDepth > 0
					? 1 << header.requiredDepth : header.biClrUsed];
			for (int i = 0; i < header.colours.length; i++) {
				header.colours[i] = new RGBQuad();
				header.colours[i].b = in.read();
				header.colours[i].g = in.read();
				header.colours[i].r = in.read();
				in.read();
			}
		}
		return header;
	}

	private static void writeBMPHeader(BufferedImage resizedImage,
			LittleEndianDataOutputStream out, int requiredDepth)
			throws IOException {
		// 40 is the size of the header: 4+4+4+2+2 plus six 4-byte fields.
		out.writeInt(40); // DWORD size
		out.writeInt(resizedImage.getWidth()); // LONG width
		// The height is doubled because it covers the XOR image plus the AND mask.
		out.writeInt(resizedImage.getHeight() * 2); // LONG height
		out.writeShort(1); // WORD planes
		out.writeShort(requiredDepth); // WORD requiredDepth
		// Compression, image size, resolution and colour counts are all written as 0.
		out.writeInt(0); // DWORD
		out.writeInt(0); // DWORD
		out.writeInt(0); // DWORD
		out.writeInt(0); // DWORD
		out.writeInt(0); // DWORD
		out.writeInt(0); // DWORD
	}

	/**
	 * Create a 24 x 24 icon from a square image of any size.
	 */
	private static byte[] create24Icon(File file) throws IOException {
		if (file == null)
			return new byte[0];
		Image sourceImage = ImageIO.read(file);
		BufferedImage resizedImage = resizeImage(sourceImage, 24, 24);
		return createBMP(resizedImage, 32);
	}

	/**
	 * Create a 32 x 32 icon from a square image of any size.
	 */
	private static byte[] create32Icon(File file) throws IOException {
		if (file == null)
			return new byte[0];
		Image sourceImage = ImageIO.read(file);
		BufferedImage resizedImage = resizeImage(sourceImage, 32, 32);
		return createBMP(resizedImage, 32);
	}

	/**
	 * Create a 48 x 48 icon from a square image of any size.
	 */
	private static byte[] create48Icon(File file) throws IOException {
		if (file == null)
			return new byte[0];
		Image sourceImage = ImageIO.read(file);
		BufferedImage resizedImage = resizeImage(sourceImage, 48, 48);
		return createBMP(resizedImage, 32);
	}

	private static BufferedImage resizeImage(Image originalImage,
			int targetWidth, int targetHeight) {
	    return ImageHelper.scaleDownToFitInside(ImageHelper.toBufferedImageARGB(originalImage), targetWidth, targetHeight, true);
	}

	/**
	 * Create a 256 x 256 icon from a square image of any size.
	 */
	private static byte[] create256Icon(File file) throws IOException {
		if (file == null)
			return new byte[0];
		Image sourceImage = ImageIO.read(file);
		// The 256 size is stored as PNG data rather than BMP.
		return getResizedImageData(sourceImage, 256);
	}

	private static byte[] getResizedImageData(Image sourceImage, int squareSize)
			throws IOException {
		BufferedImage resizedImage = resizeImage(sourceImage, squareSize,
				squareSize);
		ByteArrayOutputStream imageData = new ByteArrayOutputStream();
		ImageIO.write(resizedImage, "png", imageData);
		imageData.close();
		return imageData.toByteArray();
	}
}
