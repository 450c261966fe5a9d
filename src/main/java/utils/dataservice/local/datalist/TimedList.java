/*
 * Keeps time and value pairs in a ChunkList, with subclasses deciding only how a value is encoded
 * after the 8-byte timestamp in each record. add writes the timestamp, then the subclass payload,
 * updates the aggregates, and appends the record under a lock keyed by the file's canonical path.
 * Reads decode records by index, and getIndex turns a timestamp into an index by picking a chunk
 * and then searching it. Aggregate queries clamp index ranges or cut a time span into fixed blocks
 * before asking ChunkList for results.
 */
package utils.dataservice.local.datalist;

import java.io.File;
import java.io.IOException;

import utils.dataservice.gziplist.ChunkHeader;
import utils.dataservice.gziplist.ChunkList;
import utils.dataservice.gziplist.IndexHelper;
import utils.dataservice.gziplist.MemoryChunk;
import utils.dataservice.gziplist.aggregator.AggregateQueryMetadata;
import utils.dataservice.gziplist.policies.CachePolicy;
import utils.dataservice.gziplist.util.TypeCoverter;
import utils.dataservice.local.ListLock;
import utils.dataservice.local.LocalDataList;

/**
 * Timed list represents a collection of Value and time pairings used by underlying classes
 * to store and retrieve data and times (for indexing into the data)
 * 
 */
public abstract class TimedList extends LocalDataList {

	protected ChunkList list;
	protected byte[] byteContainer;
	/**
	 * After a non-empty file is reopened, the constructor restores this value from the last stored
	 * event, but mostRecentTime stays NaN until the next add.
	 */
	protected Object mostRecentValue=null;
	protected double mostRecentTime = Double.NaN;
	private byte[] listAggregatorTypes;
	/**
	 * Canonical path used as the key for the per-file lock in add.
	 */
	private String canPath;
	
	public TimedList(File storageFile,byte aggregatorTypes[]) throws IOException {
		this(storageFile,aggregatorTypes,true);
	}
	
	public TimedList(File storageFile, byte aggregatorTypes[],ChunkHeader header) throws IOException{
		this(storageFile,aggregatorTypes,true,header);
	}
	
	public TimedList(File storageFile, byte aggregatorTypes[],boolean optimizeReadCache) throws IOException{
		this(storageFile,aggregatorTypes,optimizeReadCache,null);
	}
	
	/**
	 * The container is set up before readLastAggregate receives this list. If the last stored
	 * event can't be parsed, the trace is printed and mostRecentValue stays null.
	 */
	public TimedList(File storageFile, byte aggregatorTypes[],boolean optimizeReadCache,ChunkHeader header) throws IOException

	{
		super(storageFile);
		
		this.canPath = storageFile.getCanonicalPath();
		list = new ChunkList(storageFile, aggregatorTypes,header);
		this.initializeByteContainer();

		
		list.readLastAggregate(this);
		this.listAggregatorTypes = aggregatorTypes;
		
		if(list.getSize() > 0){
			byte[] result = list.getEvent(list.getSize() - 1);
			try {
				mostRecentValue = parseEventValue(result);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		
	}
	
	public void setReadCachePolicy(CachePolicy cachePolicy){
		this.list.setReadCachePolicy(cachePolicy);
	}

	public abstract void initializeByteContainer();

	public abstract int writeEventData(Object object) throws Exception;

	public abstract Object parseEventValue(byte[] bytes) throws Exception;
	
	public void writeHeader() throws IOException {
		list.writeHeader();
	}
	
	public File getTimedListFile(){
		return this.file;
	}

	public long size() {
		return list.getSize();
	}
	
	public long getSizeOnDisk() {
		return list.getSizeOnDisk();
	}
	
	
	/**
	 * Copies the old bytes, so a timestamp already written at offset 0 survives the resize. The
	 * buffer only ever grows; for example, 8 bytes become 38 for a 30-byte payload.
	 */
	protected void growByteContainer(int requiredLength){
		// instead of growing buffer, perhaps we should look at setting the reading buffer size?
		if(byteContainer.length < requiredLength){
			byte tmp[] = new byte[requiredLength];
			System.arraycopy(byteContainer, 0, tmp, 0, byteContainer.length);
			byteContainer = tmp; 
		}

	}
	
	/**
	 * The aggregate update gets the previous time and value before they are replaced, and the
	 * event is appended with only the first length bytes of the container. Any exception is
	 * printed and swallowed, so callers are never told that an add failed.
	 */
	public void add(double timestamp, Object object) {

		try {
			synchronized(ListLock.INSTANCE.getListLock(canPath)){
				TypeCoverter.doubleToByte(timestamp, byteContainer, 0);
				int length = writeEventData(object);
				this.list.addAggregateEvent(timestamp, object, this.mostRecentTime, this.mostRecentValue);
				this.mostRecentValue = object;
				this.mostRecentTime = timestamp;
				this.list.addEvent(timestamp, byteContainer, length);
			}
		} catch (Exception e) {
			System.err.println("Unable to add event " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the first 8 bytes of the record, and returns NaN when the event is missing or can't
	 * be read.
	 */
	public double getTime(long index) {		
		try {
			byte b[] = list.getEvent(index);
			if(b == null) return Double.NaN;
			return TypeCoverter.byteToDouble(b, 0);
		} catch (Exception e) {
			System.err.println("Unable to get event " + index + ": " + e.getMessage());
			e.printStackTrace();
		}
		return Double.NaN;
	}

	public Object getValue(long index) {
		try {
			byte b[] = list.getEvent(index);
			if(b == null) return null;
			return parseEventValue(b);
		} catch (Exception e) {
			System.err.println("Unable to get event " + index + " - " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}

	public Double[] getTimes(long min, long max) {
		// Clamps to [0, size). For example, min=-5, max=10, size=4 returns indices 0..3. If min
		// ends up above max, the range is empty.
		max = Math.min(max, size());
		min = Math.max(min, 0);

		Double tmp[] = new Double[(int) Math.max(0, max - min)];
		for (int i = 0; i < tmp.length; i++)
			tmp[i] = new Double(getTime(min + i));
		return tmp;
	}
	
	public Object[] getValues(long min, long max) {
		max = Math.min(max, size());
		min = Math.max(min, 0);

		Object tmp[] = new Object[(int) Math.max(0, max - min)];
		for (int i = 0; i < tmp.length; i++)
			tmp[i] = getValue(min + i);
		return tmp;
	}

	/**
	 * These four accessors return null on an empty list rather than NaN.
	 */
	public Object getLastValue() {
		if (size() == 0)
			return null;
		return getValue(size() - 1);
	}
	
	public Double getLastTime(){
		if(size() == 0)
			return null;
		return new Double(this.getTime(size()-1));
	}

	public Object getFirstValue() {
		if (size() == 0)
			return null;
		return getValue(0);
	}
	
	public Double getFirstTime(){
		if(size() == 0)
			return null;
		return new Double(this.getTime(0));
	}
	
	static long total=0;
	
	public void close() throws IOException {
		this.list.close();
	}
	public void flush() throws IOException{
		this.list.flush();
	}
	
	/**
	 * Clamps both ends to the range 0 to size; for example, start=-3 and end=50 with size=10
	 * become 0 and 10.
	 */
	public Object[] getSpecificAggregateValues(long startEvent,long endEvent,byte[] aggType,AggregateQueryMetadata aqm) throws IOException
	{
		// attempt to clip the requested event range to the existing events, 0 to size()
		startEvent = Math.min(this.size(),Math.max(startEvent, 0));
		endEvent = Math.min(this.size(),Math.max(endEvent, 0));
		
		Object[] results = this.list.getAggregateValue(this, startEvent, endEvent, aggType,aqm);
		return results;
	}

	long prevStart=0;
	double prevBlock=0;
	int prevCount=0;
	
	/**
	 * Block i covers startEvent+i*blockMS to that plus blockMS; for example, startEvent=1000,
	 * blockMS=500 and i=2 give 2000 to 2500. Blocks outside the first and last stored times get
	 * NaN. On an empty list the array of count nulls is returned unfilled.
	 */
	public Object[] getMultipleAggregateValues(double startEvent, double blockMS, int count,byte aggType) throws IOException {
		if(startEvent != prevStart && blockMS != prevBlock && prevCount != count){
			System.out.println("New Request: getMultipleAggregateValues ... " + startEvent + ", blockMS=" + blockMS + ", count=" + count);
			prevStart = (long) startEvent;
			prevBlock = blockMS;
			prevCount = count;
		}
		byte agg[] = new byte[1];
		agg[0] = aggType;
		Object tmp[] = new Object[count];
		if(this.size() == 0)
			return tmp;
		
		Double start = getFirstTime();
		Double end = getLastTime();

		if(start == null || end == null)
			return tmp;
		
		for(int i=0;i<tmp.length;i++){
			double startBlock = startEvent + i * blockMS;
			double endBlock = startBlock + blockMS;
			
			if(endBlock < start || startBlock > end){
				tmp[i] = new Double(Double.NaN);
				continue;
			}
			
			// The start is the first index at or after startBlock, and the end is the search
			// result for endBlock with includeMatch and after both false.
			long startIndex = this.getIndex(startBlock);
			long endIndex = this.getIndex(endBlock,false,false);

			boolean haveData=startIndex <= endIndex;
			// if we are only the same event, then make sure this timestamp is in the range
			if(startIndex == endIndex){
				double t = this.getTime(startIndex);
				if(t < startBlock || t > endBlock){
					// the matching event is entirely outside of the start and end,
					// hence there is NO matching event
					haveData = false;
				}
			}

			if(haveData){
				AggregateQueryMetadata aqm = new AggregateQueryMetadata();
				aqm.startTime = startBlock;
				aqm.endTime = endBlock;
				
				Object obj[] = getSpecificAggregateValues(startIndex,endIndex,agg,aqm);
				tmp[i] = obj[0];
				
			}else{
				tmp[i]= new Double(Double.NaN);
			}
			
			
		}

		return tmp;
		
	}

	/**
	 * With includeMatch and after both true, this asks for the first index whose time is at or
	 * after the timestamp.
	 */
	@Override
	public long getIndex(double timestamp){
		return this.getIndex(timestamp,true,true);
	}
	
	/**
	 * When ChunkList finds no chunk, the search covers the in-memory chunk of at most EVENT_COUNT
	 * events. Either end is capped at size, and it is passed on as an inclusive bound, endIndex-1.
	 */
	@Override
	public long getIndex(double timestamp, boolean includeMatch, boolean after) {
		long chunk = this.list.getChunkForTimestamp(timestamp);

		long startIndex=0;
		long endIndex=0;
		if(chunk != -1){
			startIndex = IndexHelper.getChunkStartIndex(chunk);
			endIndex = Math.min(this.size(),IndexHelper.getChunkEndIndex(chunk));
		}else{
			startIndex = this.list.getMemoryChunkStart();
			endIndex = Math.min(this.list.getSize(), startIndex + MemoryChunk.EVENT_COUNT);
		}
			

		return getIndexOrNearestAfter(timestamp,startIndex,endIndex-1,includeMatch,after);
	}

	/**
	 * Bisects until the inclusive range spans 20 or fewer steps, then scans it. With time equal to
	 * index over 0 to 99 and timestamp 70.5, the range narrows 0-99, 49-99, 49-74 and 61-74; the
	 * scan then returns 71 when after is set, or 70 otherwise. A start past the end returns
	 * startIndex.
	 */
	private long getIndexOrNearestAfter(double timestamp, long startIndex, long endIndex,boolean includeMatch,boolean after){
		if(startIndex <= endIndex){
			if(startIndex == endIndex){
				return startIndex;
			}
			
			// edge case
			if(endIndex - startIndex <= 20){
				// An exact match returns i when includeMatch or after is set, or else i-1.
				// Otherwise, with after set, the scan stops at the first greater time; without it,
				// the scan returns the index before that time, but never less than startIndex.
				for(long i=startIndex;i<=endIndex;i++){
					double time = this.getTime(i);
					if(time == timestamp){
						if(includeMatch){
							return i;
						}else if(after){
							return i;
						}else{
							return i - 1;
						}
					}else if(after){
						// return the first on or greater than
						if(time > timestamp)
							return i;
					}else if(time > timestamp){
						// return the one before if diff # > 0
						return Math.max(startIndex,i-1);
					}
					
					if(i==endIndex){
						// if we are at the end, return the one after the endIndex if we want i>=t
						if(after){
							return i+1;
						}else{
							return i;
						}
					}
				}
				
			}

			// The midpoint stays in whichever half is searched next, so every recursion keeps both
			// candidate neighbours.
			long midIndex = ((endIndex - startIndex) / 2) + startIndex;
			double midTime = this.getTime(midIndex);
			if(timestamp < midTime){
				return getIndexOrNearestAfter(timestamp, startIndex, midIndex,includeMatch,after);
			}else if(timestamp > midTime){
				return getIndexOrNearestAfter(timestamp, midIndex, endIndex,includeMatch,after);
			}else{
				return (includeMatch || after) ? midIndex : midIndex - 1;
			}
		}
		return startIndex;
	}
	
	public long debugGetCachedMemoryBytes(){
		return this.list.debugGetCachedMemoryBytes();
	}
}
