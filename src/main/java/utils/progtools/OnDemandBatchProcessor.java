package utils.progtools;

import java.util.ArrayList;

/**
 * Handles the items an OnDemandBatchPool gathered, in the order they were queued.
 */
public interface OnDemandBatchProcessor<T> {
	void process(ArrayList<T> items);
}
