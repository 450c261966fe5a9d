/*
 * Holds one file-system change (a kind code, the file, a sort clock, a sequence number and a
 * remote flag) and converts it to and from a Message. toMessage and fromMessage write and read the
 * fields in the same order, so a change to one must be made in the other. A move event also
 * carries its source file, appended last.
 */
package com.syrorio.shelp.mdupload.fs.journal;

import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.GenericFS;

import valriza.message.Message;

public class FSEvent
{
	/**
	 * Kind code: 0 add, 1 change, 2 delete, 3 move; getEventName maps any other value to an
	 * unknown-event name.
	 */
	public int type;
	public GFile file;
	public GFile src; // used for FSMoveEvent
	public long clock;
	public long eventNum;
	public boolean remote = false;
	
	private FSEvent() {}
	
	public FSEvent(int type, GFile file, long clock)
	{
		this.type = type;
		this.file = file;
		this.clock = clock;
	}
	
	public String getEventName()
	{
		if (type==0) { return "FSAddEvent"; }
		else if (type==1) { return "FSChangeEvent"; }
		else if (type==2) { return "FSDeleteEvent"; }
		else if (type==3) { return "FSMoveEvent"; }
		else { return "FSUnknownEvent"; }
	}
	
	@Override
	public String toString()
	{
		return "E"+clock+": ("+eventNum+") "+getEventName()+" " + file;
	}
	
	public Message toMessage(GenericFS remoteFS)
	{
		Message m = new Message();
		m.append(type);
		m.append(file.toMessage(remoteFS));
		m.append(clock);
		m.append(eventNum);
		m.append(remote);
		// The source is written only for moves, after remote, which is the order fromMessage reads
		// it back.
		if (type==3)
		{
			m.append(src.toMessage(remoteFS));
		}
		return m;
	}
	
	public static FSEvent fromMessage(Message m)
	{
		FSEvent fe = new FSEvent();
		fe.type = m.getNextInt();
		fe.file = GFile.fromMessage(m.getNextMessage()); 
		fe.clock = m.getNextLong();
		fe.eventNum = m.getNextLong();
		fe.remote = m.getNextBoolean();
		if (fe.type==3)
		{
			fe.src = GFile.fromMessage(m.getNextMessage());
		}
		return fe;
	}
}
