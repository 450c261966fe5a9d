/*
 * Holds the client-side state of one toolbox run: a fixed internal ID, a provider queried for the
 * server ID, and status, output and error fields that the two updateStatus methods fill as
 * messages arrive. Equality and hashing use only the internal ID, so a wrapper stays a stable map
 * or set key while its other fields change.
 */
package com.syrorio.shelp.tech.toolbox;

import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.common.toolbox.ToolBoxStatus;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

public class ToolBoxResultWrapper {
	public interface ServerRunIDProvider {
		public long getServerSideRunID();
	}
	
	private final ServerRunIDProvider serverRunIDProvider;
	private final long internalRunID;
	private final TreeNodeFilterProcessor filterProcessor;
	public byte statusCode;
	public StringBuffer stdout = new StringBuffer();
	public StringBuffer stderr = new StringBuffer();
	public String launchError;
	public int returnCode;
	public ToolBoxItem tool;
	
	public ToolBoxResultWrapper(long internalRunID, ServerRunIDProvider serverRunIDProvider,TreeNodeFilterProcessor filterProcessor) {
		this.internalRunID = internalRunID;
		this.serverRunIDProvider = serverRunIDProvider;
		this.filterProcessor = filterProcessor;
	}
	
	/**
	 * Asks the provider on every call rather than storing the value.
	 */
	public long getServerRunID() {
		return serverRunIDProvider.getServerSideRunID();
	}
	
	public long getInternalRunID() {
		return internalRunID;
	}
	
	@Override
	public String toString() {
		return "ToolBoxStatus Status:"+statusCode+" Error:"+launchError+" Return:"+returnCode+" Std:"+stdout.length()+"/"+stderr.length();
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof ToolBoxResultWrapper) {
			return ((ToolBoxResultWrapper)o).getInternalRunID() == getInternalRunID();
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Folds the high and low 32 bits as Long.hashCode does, consistent with equals.
		return (int)(internalRunID ^ (internalRunID >>> 32));
	}
	
	public void updateStatus(ToolBoxStatus status) {
		// The status code only rises: with 4 stored, an incoming 2 is ignored. Output is appended,
		// so the buffers hold everything received so far.
		if(status.statusCode > statusCode)
			statusCode = status.statusCode;
		if(status.stdout != null)
			stdout.append(status.stdout);
		if(status.stderr != null)
			stderr.append(status.stderr);
		if(status.error != null)
			launchError = status.error;
	}
	
	public void updateStatus(ToolBoxResult result) {
		// Overwrites the return code but leaves statusCode unchanged.
		returnCode = result.returnCode;
		if(result.stdout != null)
			stdout.append(result.stdout);
		if(result.stderr != null)
			stderr.append(result.stderr);
		if(result.preLaunchError != null)
			launchError = result.preLaunchError;
	}

	public TreeNodeFilterProcessor getFilterProcessor() {
		return filterProcessor;
	}
}
