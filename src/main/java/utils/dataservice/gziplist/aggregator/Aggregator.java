package utils.dataservice.gziplist.aggregator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.dataservice.gziplist.AggregateChunk;
import utils.stream.StreamUtils;

/**
 * Somewhat self explanatory, aggregator base class.
 * All aggregators follow this class...
 * 
 * Sum		- Double
 * Min		- Double
 * Max		- Double
 * Average	- Double
 * Standard Deviation	- Double
 * True Count	- Long
 * False Count	- Long
 *
 */
public abstract class Aggregator {
	/**
	 * Subclasses keep per-bucket arrays only when this is true. addAggregateValue reads those
	 * buckets for event spans below AGGREGATE_EVENT_SPANS[0].
	 */
	boolean subAggregator = false;
	
	// DO NOT CHANGE ORDER OF THIS EVER, Whenever it needs a change, create a new list, and speck the new IDs..
	public static final byte SUM = 0;
	public static final byte MIN = 1;
	public static final byte MAX = 2;
	public static final byte AVERAGE = 3;
	public static final byte STANDARD_DEVIATION = 4;
	
	/**
	 * IDs jump from 4 to 10. The gap does not affect array positions, because ALL_AGGREGATES below
	 * assigns positions by order.
	 */
	public static final byte TRUE_COUNT = 10;
	public static final byte FALSE_COUNT = 11;
	public static final byte BOOLEAN_STATE_DURATION = 12;
	public static final byte ENUM_COUNT = 13;
	/**
	 * The position in this array, not the ID, indexes aggregate_values in getAggregatorValue. For
	 * example, TRUE_COUNT (10) sits at index 5. Appending keeps existing positions; inserting
	 * shifts them.
	 */
	public static final byte[] ALL_AGGREGATES = new byte[] {SUM, MIN, MAX, AVERAGE, STANDARD_DEVIATION, TRUE_COUNT, FALSE_COUNT, BOOLEAN_STATE_DURATION, ENUM_COUNT};
	
	/**
	 * Returns the full display name. Any ID not listed gives "Unknown".
	 */
	public static String getCalcName(int calc) {
		switch (calc) {
			case Aggregator.SUM: return "Sum"; 
			case Aggregator.MIN: return "Min"; 
			case Aggregator.MAX: return "Max"; 
			case Aggregator.AVERAGE: return "Average"; 
			case Aggregator.STANDARD_DEVIATION: return "Standard Deviation"; 
			case Aggregator.TRUE_COUNT: return "True Count"; 
			case Aggregator.FALSE_COUNT: return "False Count"; 
			case Aggregator.BOOLEAN_STATE_DURATION: return "Total Duration True"; 
			case Aggregator.ENUM_COUNT: return "Enum Count"; 
		}
		return "Unknown";
	}
	
	/**
	 * Gives abbreviated names for the same IDs, also "Unknown" for anything else.
	 */
	public static String getShortCalcName(int calc) {
		switch (calc) {
			case Aggregator.SUM: return "Sum"; 
			case Aggregator.MIN: return "Min"; 
			case Aggregator.MAX: return "Max"; 
			case Aggregator.AVERAGE: return "Avg"; 
			case Aggregator.STANDARD_DEVIATION: return "Std Dev"; 
			case Aggregator.TRUE_COUNT: return "Trues"; 
			case Aggregator.FALSE_COUNT: return "Falses"; 
			case Aggregator.BOOLEAN_STATE_DURATION: return "True Time"; 
			case Aggregator.ENUM_COUNT: return "Counts"; 
		}
		return "Unknown";
	}
	
	/**
	 * Constructor to return the correct Aggregator with the given chunk span and type ID.
	 * @param type 			Aggregator ID
	 * @param chunk_span	Number of values in this chunk that should be processed for this aggregate type
	 * @return				Aggregate instance constructed with the chunk dimensions
	 */
	public static final Aggregator getAggregator(byte type, int chunk_span, Object prevValue) {
		// Only the span equal to the first entry of AGGREGATE_CHUNK_SPANS builds aggregators that
		// keep sub-bucket arrays.
		boolean subAggregator = (chunk_span == AggregateChunk.AGGREGATE_CHUNK_SPANS[0]);
		switch (type) {
		case SUM: 						return new SumAggregator(chunk_span, subAggregator);
		case MIN: 						return new MinAggregator(chunk_span, subAggregator);
		case MAX: 						return new MaxAggregator(chunk_span, subAggregator);
		case AVERAGE: 					return new AverageAggregator(chunk_span, subAggregator);
		case STANDARD_DEVIATION: 		return new StandardDeviationAggregator(chunk_span, subAggregator);
		case TRUE_COUNT: 				return new BooleanTrueCountAggregator(chunk_span, subAggregator);
		case FALSE_COUNT: 				return new BooleanFalseCountAggregator(chunk_span, subAggregator);
		// Only this type receives prevValue.
		case BOOLEAN_STATE_DURATION: 	return new BooleanDurationAggregator(chunk_span, subAggregator, prevValue);
		case ENUM_COUNT: 				return new EnumAggregator(chunk_span, subAggregator);
		}
		// An unknown type is logged to standard output and yields null.
		System.out.println("NULL AGGREGATOR TYPE VAL = " + type);
		return null;
	}

	/**
	 * Retrieve the value of this aggregator from given the list of all possible aggregators from a query result.
	 * @param aggregateType		Type of Aggregate value that is being requested 
	 * @param aggregate_values	Results of all Aggregate calcs for a given Aggregate block
	 * @return					The Value of the requested aggregate type
	 */
	public static Object getAggregatorValue(byte aggregateType, Object[] aggregate_values) {
		// This is a linear search that returns null if aggregateType is not in ALL_AGGREGATES.
		// aggregate_values must be at least as long as the matching index.
		for (int i = 0; i < ALL_AGGREGATES.length; i++) {
			if (ALL_AGGREGATES[i] == aggregateType) {
				return aggregate_values[i];
			}
		}
		return null;
	}
	
	/**
	 * Write Aggregator and it's current state to an output stream
	 */
	public void toStream(OutputStream outStream) throws IOException {
		// Layout is the type byte, the chunk span as an int, then subclass state. fromStream reads
		// them back in this same order.
		outStream.write(aggType);
		StreamUtils.writeInt(outStream, totalChunkSpan);
		writeToStream(outStream);
	}
	
	/**
	 * Construct an Aggregator and read it's state from a stream
	 */
	public static Aggregator fromStream(InputStream inStream) throws IOException {
		// At end of stream read() returns -1. That casts to a type no case matches, so
		// getAggregator returns null.
		byte aggType = (byte)inStream.read();
		int chunkSpan = StreamUtils.readInt(inStream);
		
		// No previous value is stored in the stream, so a reloaded BOOLEAN_STATE_DURATION
		// aggregator starts with prevValue null.
		Aggregator agg = Aggregator.getAggregator(aggType, chunkSpan, null);
		agg.readFromStream(inStream);
		return agg;
	}
	
	byte aggType = 0;
	int totalChunkSpan = 0;
	
	/**
	 * subAggregator is set here before subclass constructors run initSubAggregator, which checks
	 * it.
	 */
	protected Aggregator(byte type, int chunk_span, boolean subAggregator) {
		this.subAggregator = subAggregator;
		aggType = type;
		totalChunkSpan = chunk_span;
	}
	
	/**
	 * Get this aggregate's total event span
	 * @return Get event span to be aggregated
	 */
	public int getChunkSpan() {
		return totalChunkSpan;
	}
	
	/**
	 * Get this aggregate's type
	 * @return Aggregator Type ID
	 */
	public byte getAggregatorType() {
		return aggType;
	}
	
	/**
	 * Read aggregate's data in from the stream endecoded with toStream
	 * @param inStream	InputStream with saved aggregate data
	 * @throws IOException thrown on error reading stream
	 */
	public abstract void readFromStream(InputStream inStream) throws IOException;
	
	/**
	 * Write aggregate's data to the stream to be loaded later with Aggregator.fromStream
	 * @param outStream	OutputStream for saving aggregate data
	 * @throws IOException thrown on error writing to the stream
	 */
	public abstract void writeToStream(OutputStream outStream) throws IOException;
	
	/**
	 * Get the calculated value of the Aggregator
	 * @return Calculated Aggregate Value
	 */	
	public abstract Object getValue();
	
	/**
	 * Reset this aggregate to it's initial state
	 */
	public abstract void reset();
	
	/**
	 * Add the next datapoint into the aggregator for calculation
	 * @param timestamp		Epoch timestamp of the current value
	 * @param curVal		Current value to aggregate
	 * @param prevTimestamp	Epoch timestamp of the previous value
	 * @param prevVal		Value prior to the current value
	 */
	public abstract void addValue(double timestamp, Object curVal, double prevTimestamp, Object prevVal);
	
	/**
	 * Add another aggregator's value to the current aggregate
	 * @param agg			Aggregate to add to the current Aggregator
	 * @param startIndex	timeIndex of this aggregate being added
	 * @param eventSpan 	Event Span of this aggregate being added
	 */
	public abstract void addAggregateValue(Aggregator agg, long startIndex, long eventSpan);
	
	/**
	 * Perform final cleanup before finishing an aggregate.
	 * This method may be used to deal with any algorithmic changes that need to be performed at the end of aggregation.
	 * @param query - aggregate query metadata from the end of the query process
	 */
	public void finished(AggregateQueryMetadata query) {}
}
