package utils.dataservice.local.datalist;

import java.io.File;
import java.io.IOException;

import utils.dataservice.gziplist.ChunkHeader;
import utils.dataservice.gziplist.aggregator.Aggregator;

/**
 * Byte values, aggregated as numbers and counted per value.
 */
public class ByteList extends TimedList {

	public ByteList(File storageFile) throws IOException {
		super(storageFile, ByteList.getAggregators());
	}

	public ByteList(File storageFile, ChunkHeader header) throws IOException {
		super(storageFile, ByteList.getAggregators(), header);
	}

	public static byte[] getAggregators() {
		return new byte[] { Aggregator.SUM, Aggregator.MIN, Aggregator.MAX, Aggregator.AVERAGE,
				Aggregator.STANDARD_DEVIATION, Aggregator.ENUM_COUNT };
	}

	@Override
	public Class getDataClass() {
		return Byte.class;
	}

	@Override
	public void initializeByteContainer() {
		// timestamp at bytes 0-7, value at byte 8
		byteContainer = new byte[9];
	}

	@Override
	public int writeEventData(Object object) throws Exception {
		byteContainer[8] = ((Byte) object).byteValue();
		return byteContainer.length;
	}

	@Override
	public Object parseEventValue(byte[] bytes) {
		return Byte.valueOf(bytes[8]);
	}

	public void addByte(double timestamp, Byte b) {
		add(timestamp, b);
	}

}
