package utils.swing.images;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a PNG keeping only the chunks needed to show it: the critical ones (IHDR, PLTE, IDAT,
 * IEND) and the transparency chunk. Text, colour profile and other ancillary chunks are dropped.
 */
public class PNGChunkRemover {

	public static void remove(InputStream in, OutputStream out) throws IOException {
		DataInputStream din = new DataInputStream(in);
		DataOutputStream dout = new DataOutputStream(out);
		byte[] signature = new byte[8];
		din.readFully(signature);
		dout.write(signature);
		while (true) {
			int length;
			try {
				length = din.readInt();
			}
			catch (EOFException e) {
				break;
			}
			byte[] type = new byte[4];
			din.readFully(type);
			byte[] dataAndCrc = new byte[length + 4];
			din.readFully(dataAndCrc);
			String name = new String(type, "US-ASCII");
			// Upper case first letter marks a critical chunk.
			if (Character.isUpperCase(name.charAt(0)) || name.equals("tRNS")) {
				dout.writeInt(length);
				dout.write(type);
				dout.write(dataAndCrc);
			}
			if (name.equals("IEND")) {
				break;
			}
		}
		dout.flush();
	}
}
