package utils.files.rafcache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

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
     * File pointers of the handles dropped to make room, given back to the next handle added for
     * the same file, so a seek made before the drop still holds for the next read or write.
     */
    private final HashMap<File, Long> positions = new HashMap<File, Long>();

    @Override
    public void addToCache(File key, RandomAccessFile value) {
        Long pos;
        synchronized (positions) {
            pos = positions.remove(key);
        }
        try {
            if (pos != null) value.seek(pos);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        super.addToCache(key, value);
    }

    /**
     * A failed close is only printed, so the removal still completes.
     */
    public void removedFromCache(File key, RandomAccessFile value) {
        try {
            synchronized (positions) {
                positions.put(key, value.getFilePointer());
            }
            value.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
}
