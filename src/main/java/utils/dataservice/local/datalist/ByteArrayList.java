/*
 * Stores timestamped byte arrays with no aggregators: each record is the 8-byte timestamp that
 * TimedList.add writes at offset 0, followed by the raw payload, and reads strip those 8 bytes
 * back off.
 */
package utils.dataservice.local.datalist;

import java.io.File;
import java.io.IOException;

import utils.dataservice.gziplist.ChunkHeader;

public class ByteArrayList extends TimedList {
	public ByteArrayList(File storageFile) throws IOException {
		super(storageFile,null);
	}
	
	public ByteArrayList(File storageFile,ChunkHeader header) throws IOException{
		super(storageFile,null,header);
	}
	
	@Override
	public Class getDataClass() {
		return byte[].class;
	}

	@Override
	public void initializeByteContainer() {
		byteContainer = new byte[8];
	}
	
	/**
	 * Grows the shared container past the timestamp without moving it, then copies the payload in
	 * after it; a 30-byte array gives a 38-byte record.
	 */
	@Override
	public int writeEventData(Object object) throws Exception {
		byte data[] = (byte[]) object;
		super.growByteContainer(8+data.length);
		System.arraycopy(data, 0, byteContainer, 8, data.length);
		return data.length + 8;
	}

	@Override
	public Object parseEventValue(byte[] bytes) throws Exception {
		byte out[] = new byte[bytes.length-8];
		System.arraycopy(bytes,8, out, 0, out.length);
		return out;
	}
	
	public byte[] getBytes(long index) {
		return (byte[]) getValue(index);
	}
	
	public void addBytes(double timestamp, byte[] val) {
		add(timestamp, val);
	}
}
