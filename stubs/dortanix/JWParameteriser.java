package dortanix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import utils.stream.StreamParameteriser;

/**
 * Stand-in for the launcher's parameter block in a launcher file: the launch properties a
 * launcher starts its app with. The block is a marker line followed by a fixed number of bytes
 * holding the properties (Properties text, padded with newlines), so it can be rewritten in place,
 * also in a launcher file while it is sent.
 */
public class JWParameteriser {

	private static final byte[] MARKER = "#JWLaunchParameters\n".getBytes(StandardCharsets.ISO_8859_1);
	private static final int BLOCK = 16384;

	/** @return the index just after the marker, or -1 */
	private static int find(byte[] data) {
		for (int i = 0; i + MARKER.length <= data.length; i++)
			if (Arrays.equals(data, i, i + MARKER.length, MARKER, 0, MARKER.length))
				return i + MARKER.length;
		return -1;
	}

	private static byte[] block(Properties props) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		props.store(bos, null);
		if (bos.size() > BLOCK)
			throw new IOException("Launch parameters too long (" + bos.size() + " bytes)");
		byte[] block = Arrays.copyOf(bos.toByteArray(), BLOCK);
		Arrays.fill(block, bos.size(), BLOCK, (byte) '\n');
		return block;
	}

	/** @return the launch properties in the launcher file (none if it has no block) */
	public Properties getParameters(File launcher) throws IOException {
		byte[] data = Files.readAllBytes(launcher.toPath());
		Properties props = new Properties();
		int at = find(data);
		if (at >= 0)
			props.load(new ByteArrayInputStream(data, at, Math.min(BLOCK, data.length - at)));
		return props;
	}

	/**
	 * Writes the launch properties into the launcher file (adding a block if it has none).
	 *
	 * @param replace replace the properties there, rather than add to them
	 */
	public void setParameters(Properties props, File launcher, boolean replace) throws IOException {
		Properties all = replace ? new Properties() : getParameters(launcher);
		all.putAll(props);
		byte[] data = Files.readAllBytes(launcher.toPath());
		byte[] block = block(all);
		int at = find(data);
		try (OutputStream out = new FileOutputStream(launcher)) {
			if (at < 0) {
				out.write(data);
				out.write(MARKER);
				out.write(block);
			} else {
				out.write(data, 0, at);
				out.write(block);
				if (at + BLOCK < data.length)
					out.write(data, at + BLOCK, data.length - at - BLOCK);
			}
		}
	}

	/** @return a rewriter of the parameter block of a launcher file as it is sent */
	public StreamParameteriser newStreamParametiser(Properties props) throws IOException {
		final byte[] block = block(props);
		return new StreamParameteriser() {
			int matched;
			int written = -1;

			public void nextBlockToBeTransferred(byte[] data, int off, int len) {
				for (int i = off; i < off + len; i++) {
					if (written >= 0) {
						if (written < BLOCK)
							data[i] = block[written++];
						continue;
					}
					matched = data[i] == MARKER[matched] ? matched + 1 : data[i] == MARKER[0] ? 1 : 0;
					if (matched == MARKER.length)
						written = 0;
				}
			}
		};
	}
}
