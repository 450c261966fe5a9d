package utils.dataservice.gziplist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A list reopened over a part-filled last chunk keeps serving its events.
 */
public class ChunkListTest {

	@Test
	public void reopenedPartialChunkSurvivesFlush() throws Exception {
		File dir = Files.createTempDirectory("chunklist").toFile();
		File file = new File(dir, "list.dat");
		ChunkList list = new ChunkList(file, null);
		for (int i = 0; i < 5; i++) {
			list.addEvent(i, new byte[] {(byte) i, 7}, 2);
		}
		list.close();

		list = new ChunkList(file, null);
		list.flush();
		assertEquals(5, list.getSize());
		assertArrayEquals(new byte[] {3, 7}, list.getEvent(3));
		list.close();
	}
}
