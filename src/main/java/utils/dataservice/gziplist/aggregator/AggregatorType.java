/*
 * Holds one public byte field that carries an aggregator type ID.
 */
package utils.dataservice.gziplist.aggregator;

public class AggregatorType {
	public byte aggregatorID;
}
