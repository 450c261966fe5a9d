/*
 * Adds charset-specific string, line, double and draining helpers on top of the inherited stream
 * primitives, each delegating to an inherited method or to StreamPiper.
 */
package utils.stream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import valriza.stream.NullOutputStream;
import valriza.stream.StreamPiper;

public class StreamUtils extends valriza.stream.StreamUtils {
	/**
	 * Reads a line and decodes it with the given encoding, or the platform default if encoding is null.
	 * @param in
	 * @param encoding
	 * @return
	 * @throws IOException
	 */
	public static String readLine(InputStream in, String encoding) throws IOException {
		ByteArrayOutputStream bout = readLineToBout(in);
		if (encoding == null)
			return bout.toString();
		else
			return bout.toString(encoding);
	}

	public static void writeStringISO88591(OutputStream out, String n) throws IOException {
		writeString(out, n, StandardCharsets.ISO_8859_1);
	}

	public static void writeStringASCII(OutputStream out, String n) throws IOException {
		writeString(out, n, StandardCharsets.US_ASCII);
	}

	/**
	 * Writes the IEEE 754 bits as a long; doubleToLongBits maps every NaN to one canonical
	 * pattern.
	 */
	public static void writeDouble(OutputStream out, double n) throws IOException {
		writeLong(out, Double.doubleToLongBits(n));
	}
	
	/**
	 * Decodes the inherited byte-array line as US-ASCII, so bytes above 127 become replacement
	 * characters.
	 */
	public static String readLineAsASCII(InputStream in) throws IOException {
		return new String(readLine(in),StandardCharsets.US_ASCII);
	}
	
	public static String readNStringISO88591(InputStream in, int maxLengthBytes) throws IOException {
		return readNString(in, maxLengthBytes, StandardCharsets.ISO_8859_1);
	}
	
	public static String readNStringASCII(InputStream in, int maxLengthBytes) throws IOException {
		return readNString(in, maxLengthBytes, StandardCharsets.US_ASCII);
	}
	
	/**
	 * Reads the stream to its end and discards the bytes.
	 */
	public static void readAllAndDispose(InputStream in) throws IOException {
		StreamPiper.pipe(in, new NullOutputStream());
	}

	public static void readAllToFile(InputStream inputStream, File targetFile) throws IOException {

		// Files.newOutputStream creates the file or truncates an existing one. Closing the
		// buffered stream at the end of the block flushes it.
		try (BufferedOutputStream bout = new BufferedOutputStream(Files.newOutputStream(targetFile.toPath()))) {
			StreamPiper.pipe(inputStream, bout);
		}
	}

}
