/*
 * Turns a finished report result into a notification whose message text embeds the report
 * request's name tag. Its metadata records the report's file name and creation time.
 */
package com.syrorio.shelp.proxy.common.notifications;

import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.tech.reporting.ReportResult;

import valriza.message.Message;

public class ReportNotification extends Notification {
	
	public static class ReportMetadata implements NotificationMetadata {
		public String filename;
		public long creationTime;
		
		public ReportMetadata(String filename, long time) {
			this.filename = filename;
			this.creationTime = time;
		}
		
		private ReportMetadata() {
			
		}
		
		@Override
		public Message toMessage() {
			Message m = new Message();
			m.append(filename);
			m.append(creationTime);
			return m;
		}
		@Override
		public void fromMessage(Message m) {
			filename = m.getNextString();
			creationTime = m.getNextLong();
		}
	}
	
	public ReportNotification() {}
	public ReportNotification(ReportResult reportResult) {
		super((byte) 3,
				(byte) 0,
				System.currentTimeMillis(),
				"${REPORT_SUCCESS}",
				"${REPORT_SUCCESS_MESSAGE," + "${" + reportResult.getReportRequest().getReportNameTag() + "}"  +"}",
				new ReportMetadata(reportResult.getFilename(), reportResult.getCreationTime())
				);
	}
	
	@Override
	protected void loadMetadataFrom(Message m) {
		// Builds an empty metadata through the private constructor, then reads the file name and
		// then the long creation time, the order in which toMessage writes them.
		metadata = new ReportMetadata();
		metadata.fromMessage(m);
	}
	
	public ReportMetadata getMetadata() {
		return (ReportMetadata) metadata;
	}

}
