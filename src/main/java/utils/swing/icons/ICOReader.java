/*
 * Parses an ICO held in memory. It reads the 6-byte directory and the 16-byte entries through a
 * big-endian stream, reversing the bytes to get the file's little-endian values. All entries are
 * read before any image data, and each entry's byte range is checked against the buffer. Each
 * slice is then decoded by ImageIO or by the BMP path: info header, palette, bottom-up colour
 * rows, then the AND mask. A later entry of the same width replaces an earlier one.
 */
package utils.swing.icons;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import utils.files.FileUtil;
import utils.progtools.streams.BitInputStream;
import utils.progtools.streams.LittleEndianDataInputStream;

/**
 * Reads the ICO directory, then decodes each entry as a PNG or a BMP without a file header. Only 16, 24, 32
 * and 48 pixel wide images are kept.
 */
public class ICOReader {

  /**
   * A field stays null when no entry of that width is present.
   */
  public static class ImageList {
    public BufferedImage image16;
    public BufferedImage image24;
    public BufferedImage image32;
    public BufferedImage image48;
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
      return "ICOHeader " + width + " x " + height + " ("+ colourPlanes + "," + bpp + ") length=" + dataLength;
    }

  }


  /**
   * An entry is width, height, colour count and reserved bytes, then planes, bits per pixel, data
   * length and absolute offset. A width or height byte of 0 means 256.
   */
  public static Header readImageHeader(DataInputStream din) throws IOException {
    Header header = new Header();
    header.width = din.read();
    header.height = din.read();
    if (header.width == 0) {
      header.width = 256;
    }
    if (header.height == 0) {
      header.height = 256;
    }
    header.bColorCount = din.read();
    din.read(); // reserved
    header.colourPlanes = Short.reverseBytes(din.readShort());
    header.bpp = Short.reverseBytes(din.readShort());
    header.dataLength = Integer.reverseBytes(din.readInt());
    header.offset = Integer.reverseBytes(din.readInt());
    return header;
  }

  public static ImageList readIcoFile(File icoFile) throws IOException {
    return readIcoFile(FileUtil.readFile(icoFile));
  }

  public static ImageList readIcoFile(byte[] source) throws IOException {
    ImageList result = new ImageList();

    DataInputStream din = new DataInputStream(new ByteArrayInputStream(source));

    din.readShort(); // reserved
    din.readShort(); // type: 1 ico, 2 cur
    // Reversed as a short, a count above 32767 turns negative and is rejected.
    int imageCount = Short.reverseBytes(din.readShort());
    if (imageCount < 0) {
      throw new IOException("Invalid ICO image count: " + imageCount);
    }

    Header[] headers = new Header[imageCount];
    for (int i = 0; i < imageCount; i++) {
      headers[i] = readImageHeader(din);
    }
    din.close();

    /*
     * Now read bits
     */

    int image = 0;
    for (Header header:headers) {
      // Written as offset > length - dataLength so offset + dataLength can't overflow int.
      // Example: a 1000-byte source with dataLength 200 allows offsets up to 800.
      if (header.offset < 0 || header.dataLength < 0 || header.offset > source.length - header.dataLength) {
        throw new IOException("Invalid ICO image data: " + header);
      }
      byte[] data = new byte[header.dataLength];
      System.arraycopy(source, header.offset, data, 0, data.length);
      // Entries starting with the PNG signature (usual for 256 pixel images) are PNG, not BMP.
      boolean png = data.length >= 4 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
      BufferedImage readImage = png ? ImageIO.read(new ByteArrayInputStream(data)) : loadAsBMP(data, header.width, header.height);
      // Entries of other widths, 256 included, are decoded but not kept.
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

  /**
   * The image is sized from the directory entry, not the BMP header, whose height in an ICO counts
   * the mask rows too.
   */
  private static BufferedImage loadAsBMP(byte[] data, int width, int height) throws IOException {
    ByteArrayInputStream bin = new ByteArrayInputStream(data);
    LittleEndianDataInputStream in = new LittleEndianDataInputStream(bin);

    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

    BMPHeader header = readBMPHeader(image, in);

    readXORImage(image, in, header);

    // The mask is read from the same byte stream, so it must begin right after the colour rows.
    BitInputStream bitIn = new BitInputStream(bin);
    readANDImage(image, bitIn, header.requiredDepth);
    return image;
  }

  /**
   * Splits 5-5-5 colour into three bytes of 0 to 31, which the caller shifts left by 3. Example:
   * 0x7FFF gives 0x1F1F1F, then 0xF8F8F8.
   */
  private static int convert55516BitToRGB(int value) {
    int r = 0x1F & (value >> (5+5));
    int g = 0x1F & (value >> (5));
    int b = 0x1F & (value);
    int rgb = r;
    rgb = (rgb << 8) + g;
    rgb = (rgb << 8) + b;
    return rgb;
  }

  private static void readXORImage(BufferedImage resizedImage, LittleEndianDataInputStream in, BMPHeader header)
      throws IOException {
    BitInputStream bitInputStream = new BitInputStream(in);
    int requiredDepth = header.requiredDepth;
    // Rows are stored bottom-up, as in BMP, so y counts down.
    for (int y = resizedImage.getHeight() - 1; y >= 0; y--) {
      for (int x = 0; x < resizedImage.getWidth(); x++) {
        // Colour bytes come in blue, green, red order, with alpha last at 32 bits; at 24 bits
        // alpha is opaque.
        if (requiredDepth == 32 || requiredDepth == 24) {
          int b = in.readByte();
          int g = in.readByte();
          int r = in.readByte();
          int a = 0xFF;
          if (requiredDepth == 32) {
            a = in.readByte();
          }
          int rgb = a;
          rgb = (rgb << 8) + r;
          rgb = (rgb << 8) + g;
          rgb = (rgb << 8) + b;
          resizedImage.setRGB(x, y, rgb);
        } else if (requiredDepth == 16) {
          int shortResult = in.readShort();
          int rgb = 0xFF000000 | (convert55516BitToRGB(shortResult) << 3);
          resizedImage.setRGB(x, y, rgb);
        } else if (requiredDepth <= 8) {
          int index;
          if (requiredDepth == 8) {
            index = in.read();
          } else {
            index = bitInputStream.readBits(requiredDepth);
          }
          if (header.colours == null || index < 0 || index >= header.colours.length) {
            throw new IOException("Invalid ICO palette index: " + index);
          }
          int b = header.colours[index].b;
          int g = header.colours[index].g;
          int r = header.colours[index].r;
          int rgb = 0xFF;
          rgb = (rgb << 8) + r;
          rgb = (rgb << 8) + g;
          rgb = (rgb << 8) + b;
          resizedImage.setRGB(x, y, rgb);
        }
      }
      // Packed rows are padded to 32 bits. Example: width 10 at 1 bit skips 22 bits, while width
      // 16 at 4 bits is already aligned.
      if (requiredDepth < 8) {
        int rowBits = resizedImage.getWidth() * requiredDepth;
        for (int p = rowBits; p < (rowBits + 31) / 32 * 32; p++) {
          bitInputStream.readBits(1);
        }
      }
    }
  }

  // Reads the AND transparency mask; a set bit makes its pixel transparent.
  private static void readANDImage(BufferedImage resizedImage, BitInputStream out, int requiredDepth) throws IOException {
    // 32-bit pixels keep the alpha read with their colour, so the mask is not read.
    if (requiredDepth == 32) {
      return;
    }
    for (int y = resizedImage.getHeight() - 1; y >= 0; y--) {
      for (int x = 0; x < resizedImage.getWidth(); x++) {
        int alpha = 0xFF;
        if (out.readBits(1) == 1) {
          alpha = 0;
        }
        int pixel = resizedImage.getRGB(x, y);

        pixel &= 0xffffff;
        resizedImage.setRGB(x, y, pixel | (alpha << 24));
      }
      // Each mask row is padded to a multiple of 32 bits.
      for (int x = resizedImage.getWidth(); (x % 32) != 0; x++) {
        out.readBits(1);
      }
    }
  }

  static class RGBQuad {
    int r;
    int g;
    int b;
  }

  static class BMPHeader {
    int structSize;
    int width;
    int height;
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

  /**
   * The info header fields are read in file order. A palette follows only for depths of 8 and
   * below, with entries stored as blue, green, red and a reserved byte.
   */
  private static BMPHeader readBMPHeader(BufferedImage image, LittleEndianDataInputStream in) throws IOException {
    BMPHeader header = new BMPHeader();
    header.structSize = in.readInt();
    header.width = in.readInt();
    header.height = in.readInt();
    header.planes = in.readShort();
    header.requiredDepth = in.readShort();
    header.compression = in.readInt();
    header.biSizeImage = in.readInt();
    header.xppm = in.readInt();
    header.yppm = in.readInt();

    header.biClrUsed = in.readInt();
    header.biClrImportant = in.readInt();

    if (header.requiredDepth <= 8) {
      // a colour count of 0 means the full palette for the bit depth
      int colourCount = header.biClrUsed;
      // Example: 4 bits per pixel with biClrUsed 0 gives 16 entries. Counts must then fall between
      // 0 and 256.
      if (colourCount == 0 && header.requiredDepth > 0) {
        colourCount = 1 << header.requiredDepth;
      }
      if (colourCount < 0 || colourCount > 256) {
        throw new IOException("Invalid ICO palette size: " + colourCount);
      }
      header.colours = new RGBQuad[colourCount];
      for (int i = 0; i < header.colours.length; i++) {
        header.colours[i] = new RGBQuad();
        header.colours[i].b = in.read();
        header.colours[i].g = in.read();
        header.colours[i].r = in.read();
        in.read(); // reserved
      }
    }
    return header;
  }
}
