package utils.dataservice.local.datalist;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * String values, kept as UTF-8 after the timestamp; no aggregates.
 */
public class StringList extends TimedList {

	public StringList(File storageFile) throws IOException {
		super(storageFile, null);
	}

	@Override
	public Class getDataClass() {
		return String.class;
	}

	@Override
	public void initializeByteContainer() {
		byteContainer = new byte[8];
	}

	@Override
	public int writeEventData(Object object) throws Exception {
		byte[] data = ((String) object).getBytes(StandardCharsets.UTF_8);
		growByteContainer(8 + data.length);
		System.arraycopy(data, 0, byteContainer, 8, data.length);
		return 8 + data.length;
	}

	@Override
	public Object parseEventValue(byte[] bytes) {
		return new String(bytes, 8, bytes.length - 8, StandardCharsets.UTF_8);
	}

}
