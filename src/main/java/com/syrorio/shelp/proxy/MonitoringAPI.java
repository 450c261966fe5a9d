/*
 * Sends commands to remote machines found by ID through SecureMessengerDB and, for a few, waits
 * for a reply. Most commands are fire-and-forget through secureSendNoBlock; requestStateDump and
 * requestConsoleCheck use transactSecure and read a single boolean answer. Failures are mostly
 * logged rather than thrown. A missing machine is skipped, caught as an exception, or counted by
 * failedToMessage, whose batched report prints at most about every five seconds.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.mdupload.SecMsgDecryptionError;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;

import java.io.IOException;

import valriza.message.Message;
import utils.udp.WakeOnLan;

public class MonitoringAPI {

	public void showMachineNotification(String machineID, String title, String content){
		// If the lookup yields null, the send below throws NullPointerException, which the catch
		// logs.
		SecureMessenger machine = SecureMessengerDB.fetchSecureMessenger(machineID);
		
		Message message = new Message(1589706788);
		// Title goes before content, the order the receiver must read them in.
		message.append(title);
		message.append(content);
		
		try{
			machine.secureSendNoBlock(message);
		}catch(Exception x){
			System.out.println("[PopupNotify] Failed to send popup message to " + machineID + ": " + x);
			x.printStackTrace();
		}
	}

	public boolean requestStateDump(String machineID){
		SecureMessenger machine = SecureMessengerDB.fetchSecureMessenger(machineID);
		
		Message message = new Message(1589706785);
		
		try{
			// A null messenger or a reply without a boolean ends in the generic catch and returns
			// false; IOExceptions are logged without a stack trace.
			Message ret = machine.transactSecure(message);
			return ret.getNextBoolean();
		}catch(IOException x){
			System.out.println("[RaConsoleCheck] Failed to complete console check for " + machineID + ": " + x);
			return false;
		}catch(Exception x){
			System.out.println("[RaConsoleCheck] Failed to complete console check for " + machineID + ": " + x);
			x.printStackTrace();
			return false;
		}
	}

	public boolean requestConsoleCheck(String machineID, int consoleID){
		SecureMessenger machine = SecureMessengerDB.fetchSecureMessenger(machineID);
		
		Message message = new Message(1589706784);
		// The console ID is the only argument; the first boolean of the reply is the result.
		message.append(consoleID);
		
		try{
			Message ret = machine.transactSecure(message);
			return ret.getNextBoolean();
		}catch(IOException x){
			System.out.println("[RaConsoleCheck] Failed to complete console check for " + machineID + ": " + x);
			return false;
		}catch(Exception x){
			System.out.println("[RaConsoleCheck] Failed to complete console check for " + machineID + ": " + x);
			x.printStackTrace();
			return false;
		}
	}
	
	public void requestWakeOnLan(String machineID, String[] targetIPs, String[] targetMacs){
		SecureMessenger machine = SecureMessengerDB.fetchSecureMessenger(machineID);
		
		Message m = new Message(1589706769); 
		try{
			// Each target adds its IP bytes then its MAC bytes, so targetMacs needs at least as
			// many entries as targetIPs. A shorter array or a bad address throws, the catch prints
			// it, and nothing is sent.
			for(int i=0; i<targetIPs.length; i++){
				String ip = targetIPs[i];
				String mac = targetMacs[i];
				byte[] ipb = WakeOnLan.getAddrBytes(ip);
				byte[] macb = WakeOnLan.getMacBytes(mac);
				m.append(ipb);
				m.append(macb);
			}
			machine.secureSendNoBlock(m);
		}catch(Exception x){
			x.printStackTrace();
		}
	}
	
	public void forwardMessage(String machineID, Message wolMessage){
		SecureMessenger machine = SecureMessengerDB.fetchSecureMessenger(machineID);
		try{
			// The message is passed on unchanged.
			machine.secureSendNoBlock(wolMessage);
		}catch(Exception x){
			x.printStackTrace();
		}
	}

	/**
	 * Takes the messenger directly and has no catch, so any exception from the send reaches the
	 * caller.
	 */
	public void requestBasicInfo(SecureMessenger machine){
		machine.secureSendNoBlock(new Message(1589706756));
	}
	
	public void uploadBigScreen(String machineID){
		SecureMessenger machine = SecureMessengerDB.fetchSecureMessenger(machineID);
		Message m = new Message(1589727249);
		
		// A missing machine is reported only when MUPLOAD_ALL debugging is on; the methods below
		// follow the same pattern.
		if(machine == null){
			if(CentralDebugging.MUPLOAD_ALL) System.out.println("[Monitoring] Unable to find machine with ID " + machineID + " to upload big screen");
		}else{
			machine.secureSendNoBlock(m);
		}
	}
	
	public void changeMonitoredScreen(String machineID, boolean next, boolean big){
		SecureMessenger machine = SecureMessengerDB.fetchSecureMessenger(machineID);
		Message m = new Message(1589727256);
		// next is appended before big.
		m.append(next);
		m.append(big);
		
		if(machine == null){
			if(CentralDebugging.MUPLOAD_ALL) System.out.println("[Monitoring] Unable to find machine with ID " + machineID + " to select monitor");
		}else{
			machine.secureSendNoBlock(m);
		}
	}

	public void uploadDetails(String machineID){
		SecureMessenger machine = SecureMessengerDB.fetchSecureMessenger(machineID);
		Message m = new Message(1589727237);
		
		if(machine == null){
			if(CentralDebugging.MUPLOAD_ALL) System.out.println("[Monitoring] Unable to find machine with ID " + machineID + " to upload details");
		}else{
			machine.secureSendNoBlock(m);
		}
	}
	
	public void uploadThumbnails(String machineID){
		SecureMessenger machine = SecureMessengerDB.fetchSecureMessenger(machineID);
		Message m = new Message(1589727238);
		
		if(machine == null){
			if(CentralDebugging.MUPLOAD_ALL) System.out.println("[Monitoring] Unable to find machine with ID " + machineID + " to upload thumb summary");
		}else{
			machine.secureSendNoBlock(m);
		}
	}
	
	public void switchMonitoring(boolean on, String machineID){
		SecureMessenger machine = SecureMessengerDB.fetchSecureMessenger(machineID);
		Message m = new Message(1589706758);
		m.append(on);
		
		if(machine == null){
			if(CentralDebugging.MUPLOAD_ALL) System.out.println("[Monitoring] Unable to find machine with ID " + machineID + " to switch monitoring");
		}else{
			machine.secureSendNoBlock(m);
		}
	}
	
	/**
	 * These fields batch failure reports. The count and the comma-separated IDs grow under
	 * failure_LOCK, IDs stop being added once the text reaches 500 characters, and nextPrint holds
	 * the earliest time of the next report.
	 */
	long nextPrint = SafeClock.currentTimeMillis()+5000;
	long failedMessages = 0;
	StringBuffer failedMachines = new StringBuffer();
	Object failure_LOCK = new Object();
	private void failedToMessage(String machineID){
		try{
			synchronized(failure_LOCK){
				failedMessages++;
				if(failedMachines.length() == 0){
					failedMachines.append(machineID);
				}else if(failedMachines.length() < 500){
					failedMachines.append(", ").append(machineID);
				}
			}
			// A report prints only when a failure arrives after nextPrint, which then moves 5,000
			// ms ahead. E.g. with nextPrint at 5 s, failures at 1 s, 2 s and 7 s print once at 7 s
			// with a count of 3, then reset.
			long T = SafeClock.currentTimeMillis();
			if(T > nextPrint){
				nextPrint = T+5000;
				System.out.println("[Monitoring] Unable to proxy messages to remote machines x" + failedMessages + " - " + failedMachines.toString());
				synchronized(failure_LOCK){
					failedMessages = 0;
					failedMachines.setLength(0);
				}
			}
		}catch(Exception e){}
	}

	public Message transactMessage(String targetMachineID, Message message) throws SecMsgDecryptionError{
		if(CentralDebugging.MONAPI_SHOW_SENDS_AND_TRANS) System.out.println("[MonAPI] Trans " + message);
		try{
			// A missing machine yields the not-connected reply; null comes back only after an
			// IOException, and decryption errors propagate to the caller.
			SecureMessenger machine = SecureMessengerDB.fetchSecureMessenger(targetMachineID);
			if(machine == null){
				failedToMessage(targetMachineID);
				//Reply signalling that the target machine is not connected
				return new Message(-286392320);
			}
			return machine.transactSecure(message);
		}catch(IOException x){
			x.printStackTrace();
		}
		return null;
	}
	public void sendMessage(String targetMachineID, Message message) throws SecMsgDecryptionError{
		if(CentralDebugging.MONAPI_SHOW_SENDS_AND_TRANS) System.out.println("[MonAPI] Send " + message);
		SecureMessenger machine = SecureMessengerDB.fetchSecureMessenger(targetMachineID);
		if(machine == null){
			failedToMessage(targetMachineID);
		}else{
			// Unlike the other sends this uses the blocking secureSend.
			machine.secureSend(message);
		}
	}
	
}
