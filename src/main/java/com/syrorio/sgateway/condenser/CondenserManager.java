/*
 * Keeps a static, lock-guarded list of running CondenserServer instances and reconciles it with a
 * given config set. updateFrom turns every config on through setCondenser, then turns off each
 * running server whose config is no longer present, all while holding condensers_LOCK. Every
 * server is given the sorted list of all condenser ports. setCondenser creates, recreates or
 * updates a server and keeps the configs stored in SimpleGatewayService in step.
 */
package com.syrorio.sgateway.condenser;

import com.syrorio.sgateway.CondenserConfig;
import com.syrorio.sgateway.SimpleGatewayService;
import com.syrorio.tests.Acculog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.stream.Collectors;

import dortanix.jwutils.JWSystem;

import utils.switches.LocalSwitches;

public class CondenserManager
{
  /**
   * Guards condensers; Java monitors are reentrant, so setCondenser can call getCondenserFor and
   * terminateAndRemoveCondenser while already holding this lock.
   */
  private static final Object condensers_LOCK = new Object();
  private static final ArrayList<CondenserServer> condensers = new ArrayList<>();

  /**
   * Will diff the existing set of configs against those passed in and start/stop condensers as necessary.  
   */
  public static void updateFrom(CondenserConfig[] configs, SimpleGatewayService service)
  {
    // Ports are sorted numerically and joined, e.g. configs for 8082 and 8080 give "8080,8082".
    String condenserPortList = createCondenserPortList(configs);
    
    synchronized(condensers_LOCK)
    {
      // Holds only configs that were turned on without error; a config whose setCondenser threw is
      // left out, so a server already running for it is disabled in the second loop. Membership
      // uses CondenserConfig's equals and hashCode.
      HashSet<CondenserConfig> running = new HashSet<>();
      for(CondenserConfig config : configs)
      {
        try
        {
          System.out.println("[CondenserManager] Starting condenser: " + config.getCondenserPort() + " -> " + config.getShHost() + ":" + config.getShPort());
          setCondenser(true, config, service, condenserPortList);
          running.add(config);
        }
        catch(Exception x)
        {
          x.printStackTrace();
        }
      }
      
      //Make a copy of the condensers list since we'll want to be removing from it
      ArrayList<CondenserServer> servers = new ArrayList<>(condensers);
      // Iterating the live list while setCondenser removes from it would throw
      // ConcurrentModificationException.
      for(CondenserServer server : servers)
        if(!running.contains(server.getConfig()))
          try
          {
            CondenserConfig config = server.getConfig();
            System.out.println("[CondenserManager] Disabling condenser: " + config.getCondenserPort() + " -> " + config.getShHost() + ":" + config.getShPort());
            setCondenser(false, server.getConfig(), service, condenserPortList);
          }
          catch(Exception x)
          {
            x.printStackTrace();
          }
    }
    
  }
  
  private static String createCondenserPortList(CondenserConfig[] configs)
  {
    return Arrays.stream(configs)
              .sorted(Comparator.comparingInt(CondenserConfig::getCondenserPort))
              .map(config -> Integer.toString(config.getCondenserPort()))
              .collect(Collectors.joining(","));
  }

  public static int getRunningCondenserServerCount()
  {
    synchronized(condensers_LOCK)
    {
      return condensers.size();
    }
  }
  
  private static CondenserServer getCondenserFor(CondenserConfig config)
  {
    synchronized(condensers_LOCK)
    {
      for(CondenserServer condenser : condensers)
        if(condenser.getConfig().equals(config))
          return condenser;
      
      return null;
    }
  }

  /**
   * The server is terminated before it is removed, and the removal is done under the lock.
   */
  private static void terminateAndRemoveCondenser(CondenserServer condenser, String reason)
  {
    condenser.terminate(reason);
    synchronized(condensers_LOCK)
    {
      condensers.remove(condenser);
    }
  }
  
  /**
   * Set some sort of state against the condenser profile this config represents (checking the unique key that should be bundled within the config,
   * like the port) 
   * @throws Exception  
   */
  public static void setCondenser(boolean on, CondenserConfig condenserConfig, SimpleGatewayService raservice, String condenserPortList) throws Exception
  {
    /**
     * Bear in mind that the same config can represent two different states of condenser in this moment 
     */
    synchronized(condensers_LOCK)
    {
      System.out.println("[Condenser] Asked to set condenser " + (on ? "on" : "off") + " for " + condenserConfig + " (allPorts:" + condenserPortList + ")");
      
      // The match uses equals; a match with a different port is torn down and replaced, while a
      // match with the same port only receives the new port list.
      CondenserServer existing = getCondenserFor(condenserConfig);
      if(!on)
      {
        if(existing != null)
        {
          terminateAndRemoveCondenser(existing, "User requested Condenser for " + condenserConfig + " be disabled");
          // The config stored in the service is removed as well, so the service no longer records
          // this condenser.
          raservice.removeCondenserConfig(existing.getConfig());
        }
      }
      else
      {
        if(existing != null)
        {
          if(existing.getConfig().getCondenserPort() != condenserConfig.getCondenserPort())
          {
            //we need to close down this condenser and make a new one
            terminateAndRemoveCondenser(existing, "Condenser port changed from " + existing.getConfig().getCondenserPort() + " to " + condenserConfig.getCondenserPort());
            // The lock is held during this one-second pause, so other manager calls wait until the
            // replacement exists.
            Thread.sleep(1000);
            
            File cacheFolder = new File(JWSystem.getAllAppVersionsSharedFolder(), "CondenserCache");
            
            if(LocalSwitches.DEV_acculogCondenser)
              Acculog.log("[CondenserManager] Recreating existing CondenserServer " + existing.getConfig().getCondenserPort() + "->" + condenserConfig.getCondenserPort() + " (cacheFolder: " + cacheFolder + ")");
            
            CondenserServer cserver = new CondenserServer(condenserConfig, condenserPortList, cacheFolder);
            condensers.add(cserver);
            raservice.setCondenserConfig(condenserConfig);
          }
          else
          {
            // With the same port, the server keeps running and only the port list it sends to
            // clients changes.
            existing.setAllCondenserPorts(condenserPortList);
          }
        }
        else
        {
          File cacheFolder = new File(JWSystem.getAllAppVersionsSharedFolder(), "CondenserCache");
          
          if(LocalSwitches.DEV_acculogCondenser)
            Acculog.log("[CondenserManager] Creating new CondenserServer on port " + condenserConfig.getCondenserPort() + " (cacheFolder: " + cacheFolder + ")");

          CondenserServer cserver = new CondenserServer(condenserConfig, condenserPortList, cacheFolder);
          condensers.add(cserver);
          raservice.setCondenserConfig(condenserConfig);
        }
      }
    }
  }

}
