package utils.dataservice.gziplist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import utils.dataservice.gziplist.aggregator.Aggregator;

/**
 * A list reopened over a part-filled last chunk keeps serving its events; a pooled file keeps its
 * position when the pool drops it between a seek and a write; a skipped value keeps the later
 * events' sub span buckets.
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

	@Test
	public void seekHoldsWhenThePoolDropsTheFileBeforeTheWrite() throws Exception {
		File dir = Files.createTempDirectory("pooledrafile").toFile();
		File file = new File(dir, "target.dat");
		PooledRAFile.write(file, new byte[] {1, 2, 3, 4});
		PooledRAFile.seek(file, 2);
		// more files in use than the pool holds
		for (int i = 0; i < 100; i++) {
			PooledRAFile.length(new File(dir, "other" + i));
		}
		PooledRAFile.write(file, 9);
		PooledRAFile.close(file);
		assertArrayEquals(new byte[] {1, 2, 9, 4}, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void subSpanSumKeepsEventPositionsPastASkippedValue() {
		Aggregator chunk = Aggregator.getAggregator(Aggregator.SUM, AggregateChunk.AGGREGATE_CHUNK_SPANS[0], null);
		chunk.addValue(0, Double.NaN, Double.NaN, null);
		for (int i = 1; i < 200; i++) {
			chunk.addValue(i, i < 100 ? 1.0 : 2.0, i - 1, null);
		}
		// the sum of events 100 to 199, as a query takes it from the chunk's sub span
		Aggregator query = Aggregator.getAggregator(Aggregator.SUM, AggregateChunk.AGGREGATE_CHUNK_SPANS[1], null);
		query.addAggregateValue(chunk, 100, 100);
		assertEquals(200.0, (Double) query.getValue(), 0);
	}
}
