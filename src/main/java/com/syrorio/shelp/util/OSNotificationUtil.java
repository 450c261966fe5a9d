/*
 * Asks the OS to draw the user's attention from a background NotifyThread, so the caller does not
 * wait. On macOS this goes through OSXAdapter, with requests spaced 3 s apart; on Windows it goes
 * through NativeUtils with the window title and count. Other systems get nothing. playWarningSound
 * uses the current look and feel's error feedback.
 */
package com.syrorio.shelp.util;

import com.syrorio.utils.NativeUtils;

import javax.swing.UIManager;

import utils.ostools.OS;
import utils.ostools.osx.OSXAdapter;

public class OSNotificationUtil {

    
	public static void playWarningSound() {
		UIManager.getLookAndFeel().provideErrorFeedback(null);
	}
	
	public static void notifyUser(String jframeTitle, int notifyTimes){
		new NotifyThread(jframeTitle, notifyTimes).start();
	}
	

	public static void main(String[] args) throws InterruptedException {
		notifyUser(null, 3);
		Thread.sleep(10000);
	}
	
	
	static class NotifyThread extends Thread{

		private int notifyTimes;
		private String jframeTitle;
		
		public NotifyThread(String jframeTitle, int notifyTimes) {
			super("NotifyThread");
			this.jframeTitle = jframeTitle;
			this.notifyTimes = notifyTimes;
		}

		@Override
		public void run(){
			if (OS.isMacOS()) {
				// A count of zero makes a single request with true. Otherwise the thread makes
				// notifyTimes requests with false; a count of 3 runs about 9 s.
				if (notifyTimes == 0) {
					OSXAdapter.requestUserAttention(true);
				} else {
					for (int i = 0; i < notifyTimes; i++) {
						OSXAdapter.requestUserAttention(false);
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}else if (OS.isWindows()){
				if(NativeUtils.getInstance()!=null){
					NativeUtils.getInstance().notifyUser(jframeTitle, notifyTimes);
				}
			}
		}
		
		
	}
	
	
}
