package utils.files.rafcache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import utils.progtools.Cache;
import utils.progtools.CacheListener;

public class RAFileCache extends Cache<File, RandomAccessFile> implements CacheListener<File, RandomAccessFile> {
    
    public RAFileCache(int size) {
        super("RAFCache", size);
        // The cache registers itself as its own listener, so every handle removed from the cache
        // gets closed.
        this.setUniversalCacheListener(this);
    }

    /**
     * A failed close is only printed, so the removal still completes.
     */
    public void removedFromCache(File key, RandomAccessFile value) {
        try {
            value.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
}
