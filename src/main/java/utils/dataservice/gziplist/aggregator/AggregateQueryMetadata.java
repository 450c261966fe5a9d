package utils.dataservice.gziplist.aggregator;

/**
 * The time range an aggregate query was asked for, which the events found may not fill.
 */
public class AggregateQueryMetadata {
	public double startTime = Double.NaN;
	public double endTime = Double.NaN;
}
