package utils.dataservice.gziplist;

import utils.files.rafcache.PooledRAFile;

/**
 * Manages a static RAFile pool for the DataService
 */
public class DataServiceRAFilePool {


    /**
     * A single pool, built with the argument 100 at class load, is shared by all callers.
     */
    private static final PooledRAFile cache = new PooledRAFile(100);

    public static PooledRAFile getInstance() {
        return cache;
    }
}
