/*
 * Static helpers for starting named threads, sleeping, and printing messages before exiting the
 * process after a delay.
 */
package utils.progtools.threads;

import java.io.PrintStream;

import utils.progtools.SafeSystem;

public class ThreadUtils {
	public static Thread runInThread(String name, boolean daemon, Runnable r) {
		Thread thread = new Thread(r,name);
		thread.setDaemon(daemon);
		thread.start();
		return thread;
	}
	
	public static Thread runInDaemonThread(String name, Runnable r) {
		return runInThread(name, true, r);
	}
	
	public static void printMessageThenExit(long msDelay, int exitCode, String... message) {
		if (message.length!= 0) {
			// Exit code 0 prints to standard output, any other code to standard error.
			PrintStream printTo = (exitCode == 0)?System.out:System.err;
			for (String m:message) {
				printTo.println(m);
			}
		}
		delayCurrentThreadAndThenRun(msDelay, ()->SafeSystem.exit(exitCode));
	}
	
	public static void printMessageThenExit(long msDelay, String... message) {
		printMessageThenExit(msDelay,0,message);
	}
	
	public static void delayCurrentThreadAndThenRun(long msDelay, Runnable action) {
		try {
			Thread.sleep(msDelay);
		} catch (InterruptedException e) {}
		action.run();
	}
	
	public static void safeSleep(long sleepMS) {
		try {
			// Catching Throwable also swallows the IllegalArgumentException a negative duration
			// raises, so this method never throws.
			Thread.sleep(sleepMS);
		} catch (@SuppressWarnings("unused") Throwable e) {}
	}
}
