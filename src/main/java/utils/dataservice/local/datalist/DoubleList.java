/*
 * Stores timestamped Double values as fixed 16-byte records in a TimedList: bytes 0 to 7 hold the
 * timestamp that TimedList.add writes, and bytes 8 to 15 hold the value, so the container never
 * has to grow. Both constructors hand ChunkList the same five aggregator codes from
 * getAggregators. main writes a day of one-per-second samples to temporary files and prints the
 * resulting file sizes.
 */
package utils.dataservice.local.datalist;

import java.io.File;
import java.io.IOException;

import utils.dataservice.gziplist.ChunkHeader;
import utils.dataservice.gziplist.util.TypeCoverter;

public class DoubleList extends TimedList {

	public DoubleList(File storageFile) throws IOException {
		super(storageFile,DoubleList.getAggregators());
	}
	
	public DoubleList(File storageFile,ChunkHeader header) throws IOException{
		super(storageFile,DoubleList.getAggregators(),header);
	}
	
	/**
	 * Builds a new array holding the codes 0 through 4 on each call, so no caller shares or alters
	 * another caller's copy.
	 */
	public static byte[] getAggregators(){
		byte[] validAggregators = new byte[5];
		validAggregators[0]=(byte)0;
		validAggregators[1]=(byte)1;
		validAggregators[2]=(byte)2;
		validAggregators[3]=(byte)3;
		validAggregators[4]=(byte)4;
		return validAggregators;
	}

	@Override
	public Class getDataClass() {
		return Double.class;
	}

	@Override
	public void initializeByteContainer() {
		byteContainer = new byte[16];
	}
	
	/**
	 * Only the value half at offset 8 is written here; the returned length is always 16, the whole
	 * container.
	 */
	@Override
	public int writeEventData(Object object) throws Exception {
		Double value = (Double) object;
		TypeCoverter.doubleToByte(  value.doubleValue(), byteContainer, 8);
		return byteContainer.length;
	}

	@Override
	public Object parseEventValue(byte[] bytes) {
		return new Double(TypeCoverter.byteToDouble(bytes, 8));
	}
	
	public Double getDoubleValue(long index) {
		return (Double) getValue(index);
	}
	
	public void addDouble(double timestamp, Double d) {
		add(timestamp, d);
	}

	/**
	 * Writes 86,400 entries (60*60*24, with values cycling 0 to 99) once as doubles and once
	 * through ByteList, each with a 30-byte header, and prints each file's path and size; the
	 * first temporary file is deleted before the second is made.
	 */
	public static void main(String [] args) throws IOException {
		File temp;
		DoubleList list;
		ByteList byteList;
		long i;
		long count = 60*60*24;
		
		temp = File.createTempFile("woot", "toot");
		System.out.println(temp.getAbsolutePath());
		
		byte data[] = new byte[30];
		for (int j = 0; j < data.length; j++)
			data[j] = (byte) 0xaa;

		ChunkHeader h = new ChunkHeader(data.length);
		h.setHeaderData(data);
		list = new DoubleList(temp,h);	
		for (i = 0; i < count; i++)
			list.addDouble(i,new Double(i%100));		
		list.close();
	
		System.out.println("[Double] " + count + " entries. " + temp.length() + " bytes. " + (temp.length() /1024) /1024 + " MB.");

		
		temp.delete();
		temp = File.createTempFile("woot", "toot");
		System.out.println(temp.getAbsolutePath());

		h = new ChunkHeader(data.length);
		h.setHeaderData(data);
		byteList = new ByteList(temp,h);
		
		for(i=0; i < count; i++)
			byteList.addByte(i, new Byte((byte)(i % 100)));

		byteList.close();		
		
		System.out.println("[Byte] " + count + " entries. " + temp.length() + " bytes. " + (temp.length() /1024) /1024 + " MB.");
	}
}
