/*
 * Runs Runnables on a fixed set of worker threads fed by one shared queue. runAsync appends to the
 * queue and returns true, unless a maximum length is set and reached, in which case it returns
 * false. Each worker is started in its constructor, then takes the next task and runs it until die
 * is set.
 */
package com.syrorio.nodelink.utils;

import java.io.IOException;
import java.util.ArrayList;

import utils.switches.Switches;

// this functions as a reasonable threadpool/executor
public class ThreadPool {
	public static final int NO_MAX_BUFFER=-1;
	boolean die=false;
	/**
	 * -1, the same value as NO_MAX_BUFFER, means the queue has no length limit.
	 */
	int max=-1;
	ArrayList all = new ArrayList();
	Object bin_read_LOCK = new Object();
	BlockingObjectInputStream bin = new BlockingObjectInputStream();
	public ThreadPool(String name,int threads,int maxBuffered,int priority) {
		max = maxBuffered;
		for (int i=0;i<threads;i++) {
			all.add(new Worker(name,i,priority));
		}
	}
	public ArrayList getAllThreads() {
		// Returns a shallow copy, so callers can change the list without changing the pool's own
		// list of workers.
		return (ArrayList) all.clone();
	}
	public boolean isFull() {
		return max != NO_MAX_BUFFER && bin.size()>=max;
	}
	public boolean runAsync(Runnable r) {
		if (max == -1 || bin.size() < max) {
			bin.add(r);
			return true;
		}
		return false;
	}
	private class Worker extends Thread {
		public Worker(String name,int index,int priority) {
			super("ThreadPool-"+name+"-Worker-"+(1+index));
			setPriority(priority);
			start();
		}
		public void run() {
			try {
				while(!die) {
					Runnable r = (Runnable) bin.next();
					try { 
						r.run();
					} catch (Throwable x) {
						Exception xx = new Exception("ThreadPool run failed: "+x);
						xx.initCause(x);
						if (Switches.SH_2041_threadPoolCatchExceptions) {
							xx.printStackTrace();
						} else {
							return;
						}
					}
				}
			} catch (InterruptedException x) {
				x.printStackTrace();
			} catch (IOException x) {
				x.printStackTrace();
			}
		}
	}
	public static void main(String[] argv) throws Exception {
		ThreadPool tp = new ThreadPool("TEST",10,100,Thread.MAX_PRIORITY);
		TestRun run = new TestRun();
		for (int i=0;i<100000000;i++) tp.runAsync(run);
		System.out.println("DONE!");
	}
	static class TestRun implements Runnable {
		int N=0;
		long QUIT = System.currentTimeMillis()+1000;
		public void run() {
			synchronized (this) {
				N++;
			}
			if (System.currentTimeMillis() > QUIT) {
				System.out.println(N);
				System.exit(0);
			}
		}
	}
}
