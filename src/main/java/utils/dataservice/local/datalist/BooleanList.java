package utils.dataservice.local.datalist;

import java.io.File;
import java.io.IOException;

import utils.dataservice.gziplist.aggregator.Aggregator;

/**
 * Boolean values, aggregated as true and false counts and the time spent true.
 */
public class BooleanList extends TimedList {

	public BooleanList(File storageFile) throws IOException {
		super(storageFile, new byte[] { Aggregator.TRUE_COUNT, Aggregator.FALSE_COUNT, Aggregator.BOOLEAN_STATE_DURATION });
	}

	@Override
	public Class getDataClass() {
		return Boolean.class;
	}

	@Override
	public void initializeByteContainer() {
		// timestamp at bytes 0-7, 1 or 0 at byte 8
		byteContainer = new byte[9];
	}

	@Override
	public int writeEventData(Object object) throws Exception {
		byteContainer[8] = (byte) (((Boolean) object) ? 1 : 0);
		return byteContainer.length;
	}

	@Override
	public Object parseEventValue(byte[] bytes) {
		return Boolean.valueOf(bytes[8] != 0);
	}

}
