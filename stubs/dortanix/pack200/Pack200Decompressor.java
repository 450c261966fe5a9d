package dortanix.pack200;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.pack200.Pack200CompressorInputStream;

/**
 * Stand-in for the launcher's pack200 unpacker (the JRE no longer has one): unpacks name.p2 to
 * name.jar with the Commons Compress pack200 unpacker.
 */
public class Pack200Decompressor {

	public static Pack200Decompressor initDecompressor() {
		return new Pack200Decompressor();
	}

	/**
	 * Unpacks the .p2 file, or every .p2 file under the folder.
	 *
	 * @param keepPacked keep the .p2 files after unpacking them
	 */
	public void decompressDirectory(File target, boolean keepPacked) throws IOException {
		if (target.isDirectory()) {
			File[] files = target.listFiles();
			if (files != null)
				for (File f : files)
					if (f.isDirectory() || f.getName().endsWith(".p2"))
						decompressDirectory(f, keepPacked);
			return;
		}
		String path = target.getPath();
		File jar = new File(path.substring(0, path.length() - ".p2".length()) + ".jar");
		try (InputStream in = new Pack200CompressorInputStream(target); OutputStream out = new FileOutputStream(jar)) {
			in.transferTo(out);
		}
		if (!keepPacked)
			target.delete();
	}
}
