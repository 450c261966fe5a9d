/*
 * Keeps a process-wide, ordered list of base64 keys and their decoded bytes, and hands the bytes
 * out by index to ChunkList through its key-repository interface. Keys are only ever appended, and
 * never twice, so an index keeps pointing at the same key and the newest key is always the last.
 * All reads and writes lock on the string list.
 */
package com.syrorio.shelp.common;

import java.util.ArrayList;

import valriza.string.encoding.Base64;

import utils.dataservice.gziplist.ChunkList;

public class ClientEncryption implements ChunkList.EncryptionKeyRepository{

    final public static ClientEncryption INSTANCE=new ClientEncryption();

    private final ArrayList<String> datalistEncryptionKeys;
    /**
     * Parallel to datalistEncryptionKeys: entry i is the decoded bytes of string i, and both lists
     * change together under the same lock.
     */
    private final ArrayList<byte[]> cacheOfKeys;

    private ClientEncryption(){
        datalistEncryptionKeys=new ArrayList<String>();
        cacheOfKeys=new ArrayList<byte[]>();
        // Add built-in key
        addDataListEncryptionKey("REPLACE_WITH_DATALIST_KEY");        
    }

    public void addDataListEncryptionKey(String base64Key) {
        synchronized (datalistEncryptionKeys) {
            // Adding a key that is already present does nothing, so existing indexes stay stable.
            if (!datalistEncryptionKeys.contains(base64Key)) {
                datalistEncryptionKeys.add(base64Key);
                cacheOfKeys.add(Base64.INSTANCE.base64ToByteArray(base64Key));
            }
        }
    }

    @Override
    public byte[] getEncryptionKey(int index){
        synchronized (datalistEncryptionKeys) {
            return cacheOfKeys.get(index);
        }
    }

    @Override
    public int getLatestKeyIndex(){
        synchronized (datalistEncryptionKeys) {
            // The constructor always adds one key, so this is at least 0.
            return cacheOfKeys.size() - 1;
        }
    }
}
