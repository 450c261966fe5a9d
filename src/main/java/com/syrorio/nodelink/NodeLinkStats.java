package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.RTTBuckets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Figures of one link, also sent to the other end (toBytes / fromBytes). type is the kind of
 * connection: 0 HTTP, 1 SSL, 2 TCP, 3 UDP via server, 4 direct UDP, 5 proxied TCP, 6 UDP to the
 * server, -1 not known.
 */
public class NodeLinkStats {

	public int type = -1;
	public long sent;
	public long received;
	public long currentTime;
	public long sessionStarted;
	public long diedTimes;
	public double maxReadRateKB;
	public RTTBuckets buckets = new RTTBuckets();

	public void rttMeasured(long rtt) {
		buckets.rttMeasured(rtt);
	}

	public NodeLinkStats cloneSelf() {
		return fromBytes(toBytes());
	}

	public byte[] toBytes() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			out.writeInt(type);
			out.writeLong(sent);
			out.writeLong(received);
			out.writeLong(currentTime);
			out.writeLong(sessionStarted);
			out.writeLong(diedTimes);
			out.writeDouble(maxReadRateKB);
			out.writeInt(buckets.rtts.length);
			for (long n : buckets.rtts) {
				out.writeLong(n);
			}
			out.flush();
		} catch (IOException x) {
			throw new IllegalStateException(x); // a byte array stream does not fail
		}
		return bout.toByteArray();
	}

	public static NodeLinkStats fromBytes(byte[] b) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
		NodeLinkStats s = new NodeLinkStats();
		try {
			s.type = in.readInt();
			s.sent = in.readLong();
			s.received = in.readLong();
			s.currentTime = in.readLong();
			s.sessionStarted = in.readLong();
			s.diedTimes = in.readLong();
			s.maxReadRateKB = in.readDouble();
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				long v = in.readLong();
				if (i < s.buckets.rtts.length) {
					s.buckets.rtts[i] = v;
				}
			}
		} catch (IOException x) {
			throw new IllegalArgumentException("Bad NodeLinkStats data", x);
		}
		return s;
	}
}
