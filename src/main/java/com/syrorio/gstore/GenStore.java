package com.syrorio.gstore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import utils.message.TypedMap;

/**
 * A general-purpose store for incoming data
 *
 * Packets are split into blocks of at most maxPacketSize bytes, and only about maxStored bytes are kept.
 * Positions refer to the index in the entire data stream, not the position within the store.
 */
public class GenStore {
  public static boolean DEBUG_GENSTORE_UPDATES = false;
  
  /** Print debug information relating to updates from collation */
  public static boolean DEBUG_COLLATION_TIMEOUTS = false; 
  
  /** Print debug information relating to concurrent locks in collation */
  public static boolean DEBUG_COLLATION_CONCURRENCY = false; 
  
  /**
   * Positions in the whole stream, restored from the state file so that numbering continues after
   * a restart.
   */
  long begin = 0;
  long end = 0;
  
  /** The most bytes to store */
  long maxStored;
  long maxPacketSize;
  
  Object stored_LOCK = new Object();
  LinkedList<DataBlock> stored = new LinkedList<DataBlock>();
  
  private static final String TM_LONG_LAST = "lastPoint";
  File stateFile;
  TypedMap state;
  
  /**
   * If the state file cannot be read, positions start at 0 with a fresh state. If stateFile is
   * null, nothing is ever saved.
   */
  public GenStore(long maxStoredBytes,long maxPacketSize, File stateFile) {
    maxStored = maxStoredBytes;
    this.maxPacketSize = maxPacketSize;
    this.stateFile = stateFile;
    if (stateFile != null)
      {
        try {
          state = TypedMap.fromFile(stateFile);
          long lastPoint = state.getLong(TM_LONG_LAST);
          begin = lastPoint;
          end = lastPoint;
          System.out.println("[GenStore] Loaded, last data point initialised to "+end);
        } catch (IOException x) {
          state = new TypedMap();
        }
      }
  }
  
  private void saveLastPoint()
    {
      // Write failures are ignored. This runs after every added block.
      if (state == null) return;
      try {
        state.setLong(TM_LONG_LAST,end);
        state.toFile(stateFile);
      } catch (IOException e) {}
    }

  /** The bytes held in the stored blocks */
  private long length() {
    long total = 0;
    for (DataBlock block : stored) {
      total += block.getLength();
    }
    return total;
  }
  
  /** The first position we have data for */
  public long getEarliestDataPoint() { return begin; }
  
  /** The last position we have data for */
  public long getLatestDataPoint() { return end; }

  /**
   * Add a packet of data we've received
   * 
   * @param packet the received packet; it is split into blocks of at most maxPacketSize bytes
   */
  public void addPacket(StorePacket packet) {
    synchronized (stored_LOCK) {
      // The packet receives its stream start position before it is split.
      packet.setPacketIndex(end);
      if (DEBUG_GENSTORE_UPDATES) System.out.println("[GenStore] Adding "+packet);
      ArrayList<DataBlock> list = packet.split(maxPacketSize);
      for(DataBlock block : list) { 
        stored.add(block);
        end += block.getLength();
        saveLastPoint();
        // Drop blocks from the start while over the size limit, and also while the first
        // stored block does not start a packet, so the store always begins with a whole packet.
        while (length() > maxStored || (stored.size() > 0 && stored.getFirst().position != 0)) {
          boolean trimming = false;
          if (stored.size() > 0 && stored.getFirst().position != 0) trimming = true;
          DataBlock removed = stored.removeFirst();
          System.out.println("[GenStore] ...dropped "+removed+" ("+(trimming?"trimming partial packet":"making space")+")");
          // Keeps begin equal to the start of the first stored block.
          begin += removed.getLength();
        }
      }
    }
  }
  
  /**
   * Get blocks ending after the given position, up to about maxBytes in total.
   * 
   * Blocks of the first packet whose start is included are always returned, even past maxBytes;
   * the last returned block is marked as having no more blocks.
   */
  public ArrayList<DataBlock> getBlocksFrom(long from,long maxBytes) {
    synchronized (stored_LOCK) {
      long cumulativeLength = 0;
      ArrayList<DataBlock> list = new ArrayList<DataBlock>();
      /** We've received the block that starts a packet */
      boolean havePacketStart = false;
      /** UID of the first packet whose starting block was included; its blocks are not limited by maxBytes */
      long firstFullPacketUID = -1;
      for (int i = 0; i < stored.size(); i++) {
        DataBlock block = stored.get(i);
        if (DEBUG_GENSTORE_UPDATES) System.out.println("[GenStore] "+i+" Our scope is "+begin+" to "+end+" vs block " + block);
        if (block.getOverallEnd() < begin || block.getOverallStart() > end) {
          // The i-- keeps the next block, which shifts into index i, from being skipped.
          stored.remove(i--); // block lies outside begin..end
          System.out.println("[GenStore] Dropped out of scope ("+begin+" to "+end+") block "+block);
          continue;
        }
        if (i == 0) block.setEarliestBlock(true);
        // Blocks ending at or before from are excluded.
        if (block.getOverallEnd() > from) {
          // in range
          if (block.isFirstInPacket() && ! havePacketStart) {
            havePacketStart = true;
            firstFullPacketUID = block.getPacketUID();    
          }
          
          // Exceed maximum?
          if (list.size() > 0 && havePacketStart && block.getPacketUID() != firstFullPacketUID && cumulativeLength+block.getLength() > maxBytes) {
            break;
          }
          block.setNoMoreBlocks(false);
          list.add(block);
          cumulativeLength += block.getLength();
        }
      }
      if (list.size() > 0) list.get(list.size()-1).setNoMoreBlocks(true);
      return list;
    }
  }
}
