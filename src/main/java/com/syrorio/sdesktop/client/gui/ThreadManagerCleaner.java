package com.syrorio.sdesktop.client.gui;

import java.util.ArrayList;
import java.util.HashMap;

import utils.progtools.threads.ThreadManager;

/**
 * A superbly dodgy class which will ensure that suspended threads are
 * explicitly released when a multigui exits and cleans up, to avoid
 * threads dangling around in the jvm forever and eventually causing
 * out of memory log exceptions
 */
public class ThreadManagerCleaner {
	
	/**
	 * All access synchronizes on this map. Keys are the registering thread's group, so managers
	 * registered from one group share one list.
	 */
	private static final HashMap<ThreadGroup, ArrayList<ThreadManager>> groupToManagerMap = new HashMap<ThreadGroup, ArrayList<ThreadManager>>(); 
	
	/** registers a thread manager under the thread group of the calling thread.
	 * */
	public static void registerThreadManager(ThreadManager threadManager){
		synchronized(groupToManagerMap){
			System.out.println("[ThreadManagerCleaner] Registering thread manager (" + threadManager + ") in thread group " + Thread.currentThread().getThreadGroup());
			// The group comes from the calling thread, not from the manager being registered.
			ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
			ArrayList<ThreadManager> threadManagers = groupToManagerMap.get(threadGroup);
			if(threadManagers == null){
				threadManagers = new ArrayList<ThreadManager>();
				groupToManagerMap.put(threadGroup, threadManagers);
			}
			// No duplicate check; registering the same manager twice lists it twice.
			threadManagers.add(threadManager);
			System.out.println("[ThreadManagerCleaner] Registered (new size is " + threadManagers.size() + ")");
		}
	}
}
