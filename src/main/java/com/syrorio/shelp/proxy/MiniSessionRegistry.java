/*
 * Holds, per session ID, either a pending Waiter or an established MiniSessionProxy, and runs its
 * own thread, started by the constructor, that sweeps the map once a minute. The expected order is
 * registerWaiting first, then addMiniSession, which swaps the waiter for the proxy and hands back
 * the waiting MiniSessionWait. The sweep stops and drops proxies idle for over 30 minutes and
 * drops waiters older than 45 seconds; all map access goes through LOCK.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.nodelink.utils.SafeClock;

import java.util.HashMap;

public class MiniSessionRegistry extends Thread{

	/**
	 * 45,000 ms for a waiter to be replaced by a proxy; TIMEOUT is 1,800,000 ms, or 30 minutes, of
	 * proxy idleness.
	 */
	long ESTABLISH_TIMEOUT = 1000*45;
	long TIMEOUT = 1000*60*30;
	HashMap map = new HashMap(); //<String, MiniSessionProxy or Waiter>
	HashMap waiting = new HashMap(); //<String,MiniSessionWait>
	Object LOCK = new Object();
	
	public MiniSessionRegistry(){
		super("MiniSessionRegistry");
		start();
	}
	
	class Waiter{
		MiniSessionWait tech;
		public Waiter(MiniSessionWait tech){
			this.tech = tech;
		}
		long started = SafeClock.currentTimeMillis();
	}
	
	public void run(){
		while(true){
			try{
				Thread.sleep(1000*60);
			}catch(Exception e){}
			
			try{
				synchronized(LOCK){
					// Keys are copied to an array so entries can be removed while looping.
					Object[] keys = map.keySet().toArray();
					for(int i=0; i<keys.length; i++){
						String key = (String) keys[i];
						Object val = map.get(key);
						
						if(val instanceof MiniSessionProxy){
							MiniSessionProxy proxy = (MiniSessionProxy) val;
							if((System.currentTimeMillis()-proxy.lastAccessed) > TIMEOUT){
								proxy.sock.stop("mini session registry connection timed out");
								map.remove(key);
							}
						}else{
							Waiter waiter = (Waiter) val;
							if((SafeClock.currentTimeMillis()-waiter.started) > ESTABLISH_TIMEOUT){
								map.remove(key);
							}
						}
					}
				}
			}catch(Exception e){}
		}
	}
	
	public void removeMiniSession(String uid){
		synchronized(LOCK){
			map.remove(uid);
		}
	}
	
	public MiniSessionWait addMiniSession(String uid, MiniSessionProxy proxy){
		MiniSessionWait tech = null;
		synchronized(LOCK){
			try{
				// A proxy in this slot throws ClassCastException and leaves tech null, as does a
				// missing entry; either way the proxy then takes the slot.
				Waiter waiter = (Waiter) map.get(uid);
				if(waiter != null){
					tech = waiter.tech;
				}
			}catch(ClassCastException e){
				//Entry is already a proxy, not a waiter
			}
			map.put(uid, proxy);
		}
		return tech;
	}
	
	public MiniSessionProxy getMiniSession(String uid){
		MiniSessionProxy proxy = null;
		synchronized(LOCK){
			Object val = map.get(uid);
			// Waiters and unknown IDs both yield null; a hit counts as access and postpones the
			// idle timeout.
			proxy = (val instanceof MiniSessionProxy) ? (MiniSessionProxy) val : null;
			if(proxy != null){
				proxy.lastAccessed = System.currentTimeMillis();
			}
		}
		return proxy;
	}
	
	public void registerWaiting(String uid, MiniSessionWait tech){
		synchronized(LOCK){
			map.put(uid, new Waiter(tech));
		}
	}
}
