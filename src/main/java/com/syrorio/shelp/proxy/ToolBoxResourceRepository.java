/*
 * Keeps a synchronised set of toolbox item IDs and writes each item's resource files into its
 * folder, one appended block at a time. getNewUniqueToolBoxItemID and registerNewToolBoxItem fill
 * the set, and filterOutRequiredResources reports which resources are missing or incomplete on
 * disk. appendResourceData adds blocks to those files, while removeResourceData and
 * removeToolBoxItem delete them. File writes and closes go through one shared pooled file cache,
 * which is locked on itself.
 */
package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResource;
import com.syrorio.shelp.proxy.common.ToolBoxConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import utils.files.FileUtil;
import utils.files.rafcache.PooledRAFile;

public class ToolBoxResourceRepository {

  private static final PooledRAFile RESOURCE_FILE_CACHE = new PooledRAFile(20);

  /**
   * Used as a set, since every value is the TOOLBOX_EXISTS marker; all access locks on this map.
   */
  private static final HashMap<String, Object> TOOL_BOX_ITEM_ID_MAP = new HashMap<String, Object>();

  private static final Object TOOLBOX_EXISTS = new Object();

  public static void registerNewToolBoxItem(String id)
  {
    synchronized(TOOL_BOX_ITEM_ID_MAP)
    {
      TOOL_BOX_ITEM_ID_MAP.put(id, TOOLBOX_EXISTS);
    }
  }

  public static String getNewUniqueToolBoxItemID()
  {
    synchronized(TOOL_BOX_ITEM_ID_MAP)
    {
      String id = String.valueOf(BCUtil.getNextAbsID());
      while(TOOL_BOX_ITEM_ID_MAP.containsKey(id)) id = String.valueOf(BCUtil.getNextAbsID());
      registerNewToolBoxItem(id);
      return id;
    }
  }
  
  public static void removeToolBoxItem(ToolBoxItem item) {
    synchronized(TOOL_BOX_ITEM_ID_MAP) {
      // The ID is freed before the folder is deleted, and the deletion itself runs outside the
      // lock.
      TOOL_BOX_ITEM_ID_MAP.remove(item.getID());
    }
    File file = ToolBoxConstants.getToolBoxItemFolder(item.getID());
    if(file.exists())
    {
      FileUtil.deleteDir(file);
    }
  }
  
  public static ToolBoxResource[] filterOutRequiredResources(String itemID, ToolBoxResource[] allResources)
  {
    ArrayList<ToolBoxResource> result = new ArrayList<ToolBoxResource>();
    File toolBoxFolder = ToolBoxConstants.getToolBoxItemFolder(itemID);
    for(ToolBoxResource resource : allResources)
    {
      File file = ToolBoxConstants.getResourcesFile(toolBoxFolder, resource);
      // A resource counts as still needed when its file is absent or its length differs from the
      // expected size; for example, size 100 with 60 bytes on disk is returned.
      if(!file.exists() || resource.getSize() != file.length()) result.add(resource);
    }
    return result.toArray(new ToolBoxResource[0]);
  }

  public static boolean appendResourceData(String itemID, ToolBoxResource resource, byte[] data, boolean lastBlock)
  {
    File toolBoxFolder = ToolBoxConstants.getToolBoxItemFolder(itemID);
    toolBoxFolder.mkdirs();
    File targetFile = ToolBoxConstants.getResourcesFile(toolBoxFolder, resource);
    synchronized(RESOURCE_FILE_CACHE)
    {
      try
      {
        // Seeking to the file's current length makes each block land after the previous ones, so
        // blocks must arrive in order.
        RESOURCE_FILE_CACHE.seek(targetFile, targetFile.length());
        RESOURCE_FILE_CACHE.write(targetFile, data);
        if(lastBlock)
        {
          // Only the last block checks the total size; a mismatch closes and deletes the file, so
          // the next filter call asks for the whole resource again.
          if(RESOURCE_FILE_CACHE.length(targetFile) == resource.getSize())
          {
            RESOURCE_FILE_CACHE.close(targetFile);
            return true;
          }
          else
          {
            System.out.println("[ToolBoxRespository] For some reason the synchronised toolbox file is not the correct size.");
            System.out.println("[ToolBoxRespository] "+RESOURCE_FILE_CACHE.length(targetFile)+" != "+resource.getSize());
            RESOURCE_FILE_CACHE.close(targetFile);
            targetFile.delete();
            return false;
          }
        }
        else
        {
          return true;
        }
      }
      catch(Throwable t)
      {
        t.printStackTrace();
        return true;
      }
    }
  }
  
  public static void removeResourceData(String itemID, ToolBoxResource resource)
  {        
    File toolBoxFolder = ToolBoxConstants.getToolBoxItemFolder(itemID);
    File targetFile = ToolBoxConstants.getResourcesFile(toolBoxFolder, resource);
    synchronized(RESOURCE_FILE_CACHE)
    {
      if(targetFile.exists())
      {
        try
        {
          // The cached handle is closed before deletion so the cache does not keep the removed
          // file open.
          RESOURCE_FILE_CACHE.close(targetFile);
        }
        catch(Throwable t)
        {
          t.printStackTrace();
        }
        FileUtil.deleteDir(targetFile);
        try
        {  
          // If this was the folder's last file, the now empty item folder is removed as well.
          File[] files = targetFile.getParentFile().listFiles();
          if(files != null)
          {
            if(files.length == 0)
            {
              targetFile.getParentFile().delete();
            }
          }
        }
        catch(Throwable t)
        {
          t.printStackTrace();
        }
      }
    }
  }
}
