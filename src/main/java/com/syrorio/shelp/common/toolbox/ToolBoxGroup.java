package com.syrorio.shelp.common.toolbox;

import com.syrorio.shelp.common.toolbox.server.ToolBoxRunner;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.tech.properties.ToolBoxPropertiesPanel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

import utils.files.FileUtil;
import valriza.message.Message;
import utils.message.MessageUtils;
import utils.progtools.streams.CountingInputStream;
import utils.progtools.streams.CountingOutputStream;
import utils.stream.StreamUtils;
import utils.string.HexData;
import utils.xml.XML14Util;

public class ToolBoxGroup implements Iterable<ToolBoxItem>
{
	private long								id;
	private String								name;
	private byte								sharingMode				= 0;
	private String								sharingDescription		= null;

	// if true, this group is shared by another user and imported into this toolbox, like a
	// soft link to the shared group
	private boolean								isImported				= false;
	private String								sharedOwnerName			= null;
	private int									sharedOwnerID			= -1;

	private ArrayList<ToolBoxItem>				boxItems				= new ArrayList<ToolBoxItem>();

	public static final byte					SHARE_NONE				= 0;
	public static final byte					SHARE_GROUP				= 1;
	public static final byte					SHARE_EVERYONE			= 2;

	@Override
	public String toString()
	{
		return this.name+" "+this.sharingDescription+" "+this.sharedOwnerName;
	}

	public void setToolBoxItemIndex(ToolBoxItem item, int index)
	{
		boxItems.remove(item);
		boxItems.add(index, item);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ToolBoxGroup)) return false;
		return ((ToolBoxGroup) o).id == this.id;
	}

	private ToolBoxGroup()
	{
		// empty constructor, for loading from file
	}

	public ToolBoxGroup(long id)
	{
		this.id = id;
	}

	public void addToolBoxItem(ToolBoxItem item)
	{
		boxItems.add(item);
	}

	public void removeToolBoxItem(ToolBoxItem item)
	{
		boxItems.remove(item);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Iterator<ToolBoxItem> getToolBoxItems()
	{
		return boxItems.iterator();
	}

	/**
	 * convert this group into a Message
	 * 
	 * @param isImported
	 *            if true, the group is marked as imported and the owner name and owner ID are
	 *            appended as well
	 */
	public Message toMessage(boolean isImported)
	{
		Message message = new Message();

		// version
		message.append(1);

		// id
		message.append(id);

		// name
		message.append(name);

		// what toolboxitems are in this group
		message.append(boxItems.size());
		for (ToolBoxItem item : boxItems)
		{
			message.append(item.toMessage());
		}

		// sharing
		message.append(sharingMode);

		// sharingdescription
		message.append(sharingDescription);

		message.append(isImported);

		if (isImported)
		{
			message.append(this.sharedOwnerName);
			message.append(this.sharedOwnerID);
		}

		return message;
	}

	public void fromMessage(Message message)
	{
		// version
		int version = 0;
		Object next = message.get(0);
		if (!(next instanceof Long))
		{
			version = (Integer) next;
			id = message.getNextLong();
		}
		else
		{
			id = (Long) next;
		}


		name = message.getNextString();

		int size = message.getNextInt();

		for (int i = 0; i < size; i++)
		{
			Message m = message.getNextMessage();
			ToolBoxItem item = new ToolBoxItem();
			item.fromMessage(m);
			boxItems.add(item);
		}

		if (version > 0)
		{
			// only if the version is > 0, we have sharing data
			sharingMode = message.getNextByte();
			sharingDescription = message.getNextString();
			
			isImported = message.getNextBoolean();
			if(isImported)
			{
				sharedOwnerName = message.getNextString();
				sharedOwnerID = message.getNextInt();
			}
			else
			{
				sharedOwnerName = null;
				sharedOwnerID = -1;
			}
		}
	}

	public void toXML(StringBuffer result, int indent)
	{
		result.append(XML14Util.getIndent(indent)).append("<ID>").append(Long.toString(id)).append("</ID>\n");
		result.append(XML14Util.getIndent(indent)).append("<Name>").append(XML14Util.escape(name)).append("</Name>\n");
		result.append(XML14Util.getIndent(indent)).append("<Sharing>").append(Byte.toString(sharingMode)).append("</Sharing>\n");
		result.append(XML14Util.getIndent(indent)).append("<IsImported>").append(this.isImported).append("</IsImported>\n");
		result.append(XML14Util.getIndent(indent)).append("<OwnerName>").append(this.sharedOwnerName == null ? null : XML14Util.escape(this.sharedOwnerName)).append("</OwnerName>\n");
		if (sharingDescription != null) result.append(XML14Util.getIndent(indent)).append("<SharingDescription>").append(HexData.stringToHexString(sharingDescription)).append("</SharingDescription>\n");
		for (ToolBoxItem item : boxItems)
		{
			result.append(XML14Util.getIndent(indent)).append("<ToolBoxItem>\n");
			item.toXML(result, indent + 1);
			result.append(XML14Util.getIndent(indent)).append("</ToolBoxItem>\n");
		}
	}

	public static ToolBoxGroup loadFromXML(Element element)
	{
		ToolBoxGroup group = new ToolBoxGroup();
		group.id = Long.parseLong(XML14Util.getChildText(element, "ID", null));
		group.name = XML14Util.getChildText(element, "Name", null);
		// the Sharing-tag may be missing
		String sharing = XML14Util.getChildText(element, "Sharing", null);
		if (sharing != null)
		{
			group.sharingMode = Byte.parseByte(sharing);
		}
		group.sharingDescription = XML14Util.getChildText(element, "SharingDescription", null);
		if (group.sharingDescription != null) group.sharingDescription = HexData.hexStringToString(group.sharingDescription);

		ArrayList<Element> children = XML14Util.getChildrenByName(element, "ToolBoxItem");
		for (Element child : children)
		{
			ToolBoxItem item = ToolBoxItem.loadFromXML(group, child);
			group.boxItems.add(item);
		}
		return group;
	}

	public long getID()
	{
		return id;
	}

	/**
	 * if any of the items of this group is visible based on the specified OS
	 */
	public boolean containsAnItemForThisOS(int[] targetOS)
	{
		for (ToolBoxItem item : this.boxItems)
		{
			if (item.showOnThisOS(targetOS)) return true;
		}
		return false;
	}

	public byte getSharingMode()
	{
		return sharingMode;
	}

	public String getSharingDescription()
	{
		return sharingDescription;
	}

	public void setSharingDescription(String sharingDescription)
	{
		this.sharingDescription = sharingDescription;
	}

	public void setSharingMode(byte mode)
	{
		this.sharingMode = mode;
	}

	public int getItemCount()
	{
		return boxItems.size();
	}

	public boolean isImported()
	{
		return isImported;
	}

	public int getSharedOwnerID()
	{
		return sharedOwnerID;
	}

	public String getSharedOwnerName()
	{
		if (sharedOwnerName == null)
		{
			return OemBranding.OEM_ADMIN_USERNAME;
		}
		return sharedOwnerName;
	}

	public void setImported(boolean isImported)
	{
		this.isImported = isImported;
	}

	public void setSharedToolboxOwnerID(String sharedOwnerName, int sharedOwnerID)
	{
		this.sharedOwnerID = sharedOwnerID;
		this.sharedOwnerName = sharedOwnerName;
	}

	public ToolBoxItem getItem(int j)
	{
		return this.boxItems.get(j);
	}

	public void updateFrom(ToolBoxGroup newGroup)
	{
		this.id = newGroup.id;

	}

	/**
	 * does this group contain any entries that match this filter?
	 */
	public boolean isIncludedByFilter(String[] filterText)
	{
		for (ToolBoxItem item : boxItems)
		{
			if (item.isIncludedByFilter(filterText))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Read the resources from this file and store them in the resources of all tools with the same
	 * toolID
	 * 
	 * @param importFile
	 * @throws IOException
	 */
	public void loadFrom(File importFile) throws IOException
	{
		CountingInputStream bin = new CountingInputStream(new BufferedInputStream(new FileInputStream(importFile)));

		try
		{

			Message message = MessageUtils.readMessage(bin);
			long preservedID = this.id;
			this.fromMessage(message);
			this.id = preservedID;

			while (bin.available() > 0)
			{
				String itemID = StreamUtils.readStringUTF8(bin);
				String resourceID = StreamUtils.readStringUTF8(bin);
				boolean isDir = StreamUtils.readBoolean(bin);
				String parentDir = null;
				if (isDir)
				{
					parentDir = StreamUtils.readStringUTF8(bin);
				}
				String resourceFilename = StreamUtils.readStringUTF8(bin);
				long size = StreamUtils.readLong(bin);
				ToolBoxItem item = getItemByID(itemID);
				if (item != null)
				{
					ToolBoxResource newResource = new ToolBoxResource(resourceID, importFile, resourceFilename, bin.getSize(), size);
					item.addToRecentlyAddedResources(newResource);
				}
				// skip the bytes to the next resource (or end of the file)
				for (long toSkip = size; toSkip > 0;)
				{
					toSkip -= bin.skip(toSkip);
				}
			}
		}
		finally
		{
			bin.close();
		}
	}

	/**
	 * gets the item by checking all the items in this group for this itemID. null if not contained
	 * in this group
	 * @param itemID
	 */
	private ToolBoxItem getItemByID(String itemID)
	{
		for(ToolBoxItem item : boxItems)
		{
			if(item.getID().equals(itemID))
				return item;
		}
		return null;
	}

	/**
	 * Compute all resources that exist in the this ToolBoxGroup and write it to the target file in
	 * a very parseable format
	 * 
	 * @param targetFile
	 * @throws IOException
	 */
	public void saveTo(File targetFile, String serverHostname, int serverPort, ToolBoxPropertiesPanel.SyncCancelledListener listener) throws IOException
	{
		File saveFile = new File(targetFile.getParentFile(), targetFile.getName() + ".download");

		// now save the message
		Message message = this.toMessage(false); // just make a regular one
		CountingOutputStream bout = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(saveFile)));
		MessageUtils.writeMessage(bout, message);

		OffsetTracker tracker = new OffsetTracker();
		try
		{
			for (ToolBoxItem item : this.boxItems)
			{
				ToolBoxRunner.fetchResources(item, serverHostname, serverPort, new ToolBoxRunner.ResourceHandler()
				{
					public void save(String itemID, String resourceID, String fileURL, long size, String resourceFilename) throws IOException
					{
						StreamUtils.writeStringUTF8(bout, itemID);
						StreamUtils.writeStringUTF8(bout, resourceID);
						StreamUtils.writeBoolean(bout, false); // not to a subdir
						StreamUtils.writeStringUTF8(bout, resourceFilename);
						downloadFileWithSize(new URL(fileURL), bout, tracker);
					}
					public void save(String itemID, String resourceID, String fileURL, long size, String parentDir, String resourceFilename) throws IOException
					{
						StreamUtils.writeStringUTF8(bout, itemID);
						StreamUtils.writeStringUTF8(bout, resourceID);
						StreamUtils.writeBoolean(bout, true); // to a subdir
						StreamUtils.writeStringUTF8(bout, parentDir);
						StreamUtils.writeStringUTF8(bout, resourceFilename);
						downloadFileWithSize(new URL(fileURL), bout, tracker);
					}
					public boolean cancel()
					{
						return listener != null && listener.isCancelled();
					}
				});
			}
		}
		finally
		{
			bout.close();
		}

		// write all the offsets to the file, into the placeholders that we left
		tracker.setOffsetValues(saveFile);

		if (listener != null && listener.isCancelled())
		{
			// we got aborted, don't replace the target file with the new one, but deleted the
			// incomplete file
			saveFile.delete();
		}
		else
		{
			Files.move(saveFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static void downloadFileWithSize(URL url, CountingOutputStream out, OffsetTracker tracker) throws IOException
	{
		URLConnection conn = url.openConnection();
		InputStream in = new BufferedInputStream(conn.getInputStream(), 20000);

		long offset = out.getSize();

		StreamUtils.writeLong(out, conn.getContentLengthLong());
		try
		{
			byte dat[] = new byte[20000];
			int n = 0;
			long total = 0;
			while (n != -1)
			{
				n = in.read(dat);
				if (n > 0)
				{
					total += n;
					out.write(dat, 0, n);
				}
			}
			tracker.addOffset(offset, total);
		}
		finally
		{
			FileUtil.robustClose(in);
		}
	}

	/////////////////////////////////////// Helpers that keep track of the file sizes seen in the
	/////////////////////////////////////// get-request
	class OffsetTracker
	{
		private ArrayList<Long>	offsets	= new ArrayList<Long>();
		private ArrayList<Long>	values	= new ArrayList<Long>();

		void addOffset(long offset, long value)
		{
			offsets.add(offset);
			values.add(value);
		}

		/**
		 * writes each value in this table as a long at its matching offset in the file
		 * 
		 * @param sourceFile
		 * @throws IOException
		 */
		void setOffsetValues(File sourceFile) throws IOException
		{
			RandomAccessFile raf = new RandomAccessFile(sourceFile, "rw");
			try
			{
				for (int i = 0; i < offsets.size(); i++)
				{
					raf.seek(offsets.get(i));
					raf.writeLong(values.get(i));
				}
			}
			finally
			{
				raf.close();
			}
		}
	}

	public Iterator<ToolBoxItem> iterator()
	{
		return this.getToolBoxItems();
	}
}
