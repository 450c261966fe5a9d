package com.syrorio.gstore;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;

import java.util.ArrayList;
import java.util.Date;

import utils.message.Message;
import utils.message.MessageUtils;

/**
 * A logical packet for transport over different channels.<br><br>
 * 
 * A packet may come from anywhere, and may be destined to anywhere. It is received at
 * the destination into a "Collator", an element that constantly receives inbound DataBlocks.
 * Collators will reassemble DataBlocks into complete StorePackets and pass to a StoreProcessor.
 * 
 */
public class StorePacket
{
	long	uid;
	long	sent;
	long	packetIndex;

	byte	data[];

	public StorePacket(byte allData[])
	{
		// Random id shared by every block this packet is split into. All blocks of one packet
		// carry the same uid.
		this.uid = Math.abs(BCUtil.getSecureRandom().nextLong());
		this.sent = System.currentTimeMillis();
		
		// The caller's array is kept as is, not copied. Changing it later changes what split()
		// sends.
		this.data = allData;
		
		if (CentralDebugging.PX_GENSTORE_UPLOAD)
			System.out.println("[GenStore] StorePacket created "+allData.length);
	}

	public StorePacket(Message m)
	{
		this(MessageUtils.messageToBytes(m));
	}

	
	public static void main(String args[])
	{
		Message m = new Message();
		for (int x=0;x<500;x++)
			m.append(x);
		
		StorePacket sp = new StorePacket(m);
		
		ArrayList<DataBlock> dbs = sp.split(50);
		
		GenCollator gc = new GenCollator(new TestProcessor(), null);
		
		for (DataBlock db:dbs)
			gc.receivedBlock(db);
	}
	
	
	static class TestProcessor implements StoreProcessor
	{
		@Override
		public void processStorePacket(StorePacket packet, GenCollator collator, Object userObject)
		{
			Message m = MessageUtils.bytesToMessage(packet.getData());
			System.out.println(m.toPretty(null));
		}
	}


	void setPacketUID(long uid)
	{
		this.uid = uid;
	}

	void setPacketIndex(long index)
	{
		this.packetIndex = index;
	}
	
	
	@Override
	public String toString()
	{
		return "Packet-P" + uid + " @" + packetIndex +" +" + data.length +" (" + new Date(sent) + ")";
	}

	public long getUID()
	{
		return uid;
	}

	public byte[] getData()
	{
		return data;
	}

	public long size()
	{
		return data.length;
	}

	/**
	 * Cuts data into blocks of at most maxPacketSize bytes, each tagged with uid, packetIndex and
	 * its byte offset. For example, 120 bytes with a max of 50 gives offsets 0, 50 and 100, with
	 * lengths 50, 50 and 20. maxPacketSize must be positive, or pos never advances.
	 */
	ArrayList<DataBlock> split (long maxPacketSize)
	{
		DataBlock	db;
		ArrayList<DataBlock> list = new ArrayList<DataBlock>();
		
		for (long pos = 0; pos < data.length;)
		{
			byte blockdat[] = new byte[(int)Math.min(maxPacketSize, data.length-pos)];
			
			db = new DataBlock(uid, packetIndex, pos, blockdat);
			System.arraycopy(data, (int)pos, blockdat, 0, blockdat.length);
			
			if (GenStore.DEBUG_GENSTORE_UPDATES)
				System.out.println("[GenStore] "+ db);
			
			list.add( db );
			
			pos += db.getLength();
		}
		
		// Empty data yields an empty list, so there is no block to mark as last.
		if (list.size()>0)
			list.get(list.size()-1).lastBlock=true;
		
		return list;
	}
}
