/*
 * Debug-only exercise of a LossyClient over one transport. After a three-second countdown, run can
 * measure throughput, round-trip lag and guaranteed delivery, each gated by a local constant that
 * is currently false. It then sends a 1000-int message twice with SIMULATE_MESSAGE_LOSS set.
 * Results go to standard output, and any Throwable is printed rather than rethrown.
 */
package com.syrorio.shelp.mdupload;

import java.io.File;

import valriza.message.Message;
import utils.message.MessageUtils;

public class LossyTestThread extends Thread {
	public static boolean DEBUG = false;

	LossyClient lossy;
	LossyTransport transport;
	String machineID;
	
	private boolean doneLossyTest = false;

	public LossyTestThread(LossyClient lossy, LossyTransport transport, String machineID) {
		this.lossy = lossy;
		this.transport = transport;
		this.machineID = machineID;
		
		// The thread starts itself only when DEBUG is true and the working directory's absolute
		// path begins with one fixed developer path; otherwise the object is built but never runs.
		if (DEBUG) if (!doneLossyTest) 
			if (new File("").getAbsolutePath().startsWith("/Users/developer/Documents/workspace/project"))
		{
			doneLossyTest = true;
			start();
		}
	}

	public void run() {
		try {
			final boolean CHECK_THROUGHPUT = false;
			final boolean CHECK_LAG = false;
			final boolean CHECK_GUARANTEED = false;
			
			
			for (int i = 3; i > 0; i--) {
				System.out.println("[LossyTestThread] Starting in " + i + "...");
				Thread.sleep(1000);
			}

			System.out.println("[LossyTestThread] sending test echo message on " + transport);
			
			if (CHECK_THROUGHPUT) {
				// Counts how many lossy round trips complete within one second, each allowed up to
				// 5000 ms.
				long T = System.currentTimeMillis() + 1000L;
				int N = 0;
				while (System.currentTimeMillis() < T) {
					Message m = new Message(3003000);
					m.append("(lossy test message)");
					m = MessageUtils.bytesToMessage(lossy.transactLossy(transport, MessageUtils.messageToBytes(m), 5000));
					System.out.println("[LossyTestThread]" + m);
					N++;
				}
				System.out.println("[LossyTestThread] able to perform " + N + " transactions per second");
			}
			
			System.out.println("[LossyTestThread] checking for random transaction lag");
			if (CHECK_LAG) {
				for (int i = 0; i < 10; i++) {
					Message m = new Message(3003000);
					m.append("(lossy test message)");
					long lagT = System.currentTimeMillis();
					m = MessageUtils.bytesToMessage(lossy.transactLossy(transport, MessageUtils.messageToBytes(m), 5000));
					lagT = System.currentTimeMillis() - lagT;
					System.out.println("[LossyTestThread] lag = " + lagT);
					Thread.sleep((int)(4000.0 * Math.random()));
				}
			}
			
			if (CHECK_GUARANTEED) {
				System.out.println("[LossyTestThread] checking guaranteed delivery");
				lossy.SIMULATE_MESSAGE_LOSS = true;
				for (int i = 0; i < 20; i++) {
					Message m = new Message(3006000);
					m.append("(guaranteed test message)");
					long lagT = System.currentTimeMillis();
					m = MessageUtils.bytesToMessage(lossy.transactGuaranteed(transport, MessageUtils.messageToBytes(m)));
					lagT = System.currentTimeMillis() - lagT;
					System.out.println("[LossyTestThread] lag = " + lagT);
					Thread.sleep(3000);
				}
				lossy.SIMULATE_MESSAGE_LOSS = false;
			}
			
			System.out.println("[LossyTestThread] checking large message delivery");
			lossy.SIMULATE_MESSAGE_LOSS = true;
			// Type 3003000 passes LossyUtils.isCurrentProtocol, since its top 16 bits are 45 and
			// 3003000 / 10000 is 300, so it falls in none of the checked families.
			Message m = new Message(3003000);
			for (int i = 0; i < 1000; i++)
				m.append(i);
			// Each of the two sends may wait up to 30000 ms for its transaction.
			lossy.transactLossy(transport, MessageUtils.messageToBytes(m), 30000);
			Thread.sleep(20000);
			lossy.transactLossy(transport, MessageUtils.messageToBytes(m), 30000);
			
			lossy.SIMULATE_MESSAGE_LOSS = false;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
