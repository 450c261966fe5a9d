/*
 * Holds one slice of performance metrics for a session and turns it into a multi-line text report.
 * The slice gathers session and network identifiers, the link statistics of the local and remote
 * ends, timing and size buckets, the session's display settings and file-transfer totals. It has
 * no constructor or setters, so values are assigned directly to its package-private fields.
 * toString always writes the identity, network and config lines. It adds bucket readouts only for
 * slices other than START, and only for buckets that hold data.
 */
package com.syrorio.sdesktop;

import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.nodelink.utils.BandwidthBuckets;
import com.syrorio.nodelink.utils.RTTBuckets;

/**
 * Class stores performance metrics for a particular session.  For some metrics, this includes a start, one or more interim and a final aggregate slices.
 */
public class SessionPerformance 
{
	/**
	 * Each constant stores a byte index, and toString gives the label printed on the report's
	 * Metrics line.
	 */
	static enum SliceType
	{
		START((byte)1),
		INTERIM((byte)2),
		FINAL_AGGREGATE((byte)3),
		UNKNOWN((byte)4);

		private final byte index;
		SliceType(byte index) { this.index = index; }
		
		/**
		 * Get a user friendly type name.
		 */
		public String toString()
		{
			if(this == START)
				return "Start";
			else if(this == INTERIM)
				return "Interim";
			else if(this == FINAL_AGGREGATE)
				return "Final";
			else if(this == UNKNOWN)
				return "Unknown";
			
			return "Unknown";
		}
	}
	
	//MEMBERS
	SliceType sliceType; 
	long received;
	
	String techLogin;
	String remoteID;
	
	String techNetID;
	String custNetID;
	
	NodeLinkStats local;
	NodeLinkStats remote;
	
	RTTBuckets apprtt;
	RTTBuckets screentimes;
	BandwidthBuckets screensizes;
	
	String nlSessionID;  //NL Transport session ID this slice pertains to
	String shSessionID;  //Screen-Helper level session ID this slice pertains to
	String shConnectionID;

	//Configuration settings pertaining to the session which can cause performance to vary
	int updateDelayMs;
	int colourDepth; 
	
	boolean colour; //as opposed to black and white
	/**
	 * In the report, true prints as "Fine" and false prints as "Coarse".
	 */
	boolean slowFiltering;

	int totalFilesTransferred;
	long totalBytesTransferred;

	/**
	 * Get a user friendly type name
	 */
	public String getTypeShort(NodeLinkStats stats)
	{		
	   // A null stats object gives "", so a missing end prints as "(Type:)". For example, type 3
	   // maps to "UDP 4*", and any code outside 0 to 6 also gives "".
	   if(stats == null) return "";
	   
	   if(stats.type == 0)
		   return "HTTP";
	   else if(stats.type == 1)
		   return "SSL";
	   else if(stats.type == 2)
		   return "TCP";
	   else if(stats.type == 3)
		   return "UDP 4*";
	   else if(stats.type == 4)
		   return "UDP 5*";
	   else if(stats.type == 5)
		   return "ProxyTCP";
	   else if(stats.type == 6)
		   return "UdpNLtoServer";
	   else
		   return "";
	}
	
	@Override
	public String toString()
	{
		//Performance report output
		
		StringBuilder sb = new StringBuilder();
		// The time appended here is when the report is built, which is separate from received,
		// shown on the next line.
		sb.append("[SessionPerformance] SessionID: ").append(this.shSessionID).append("@").append(System.currentTimeMillis()).append("\n");
		sb.append("        Metrics: ").append(this.sliceType).append(" @ ").append(this.received).append("\n");
		sb.append("        Session: ").append(this.shSessionID).append("/").append(this.shConnectionID).append(", User:").append(this.techLogin).append(", NL:").append(this.nlSessionID).append(", Entity:").append(this.remoteID).append("\n");
		sb.append("        Network: Tech/").append(this.techNetID).append(" (Type:").append(getLocalConnectionType());
		// A failure count is printed only when the stats exist and diedTimes is positive; the null
		// check keeps a missing end from throwing.
		if(local != null && local.diedTimes > 0L) {
			sb.append(", Failures:").append(local.diedTimes);
		}	
		sb.append("), Cust/").append(this.custNetID).append(" (Type:").append(getRemoteConnectionType());
		if(remote != null && remote.diedTimes > 0L) {
			sb.append(", Failures:").append(remote.diedTimes);
		}	
		sb.append(")").append("\n");		
		
		sb.append("         Config: ").append(this.colour ? "Color" : "B+W").append(", ").append(this.slowFiltering ? "Fine" : "Coarse").append(",")
		    .append(" Depth:").append(this.colourDepth).append(", Updates:").append(this.updateDelayMs).append("ms, ")
		    .append("FileTransfers:").append(this.totalFilesTransferred).append("/").append(this.totalBytesTransferred).append("b\n");

		// START slices end the report after the config line, so no bucket readouts are added.
		if(sliceType == SliceType.START)
		   return sb.toString();
		
		boolean appRTTData = apprtt != null && apprtt.hasData();
		// Transport timing comes only from the local end's buckets; the remote end's buckets are
		// not read.
		boolean transRTTData = local != null && local.buckets != null && local.buckets.hasData();
		boolean screenRTTData = screentimes != null && screentimes.hasData();
		boolean screesSizeData = screensizes != null && screensizes.hasData();
		// The first readout written in the timing group is passed true and any later one false.
		// The screen readout comes last, so it does not need to clear the flag.
		boolean firstHRT = true;
		if(appRTTData || transRTTData || screenRTTData) {
		  
		   if(appRTTData) {
		      sb.append(apprtt.getReadout("      App", firstHRT, true));
		      firstHRT = false;
		   }
		   
		   if(transRTTData) {
		      sb.append(local.buckets.getReadout("Transport", firstHRT, true));
		      firstHRT = false;		      
		   }
		   
		   if(screenRTTData) {
		     sb.append(screentimes.getReadout("   Screen", firstHRT, true));
		   }
		}
		
		if(screesSizeData) {
			// The update-size readout is always passed true, whether or not any timing readouts
			// came before it.
			sb.append(screensizes.getReadout("  Updates", true, true));
		}   
			
		return sb.toString();
	}
	
	public String getLocalConnectionType() {
		return getTypeShort(local);
	}
	
	public String getRemoteConnectionType() {
		return getTypeShort(remote);
	}
}
