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

import javax.swing.Icon;

import org.w3c.dom.Element;

import utils.files.FileUtil;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.streams.CountingInputStream;
import utils.progtools.streams.CountingOutputStream;
import utils.stream.StreamUtils;
import utils.string.HexData;
import utils.swing.images.ImageLoader;
import utils.xml.XML14Util;

/**
 * Equality depends on the ID alone. Two groups with the same ID are equal whatever their name or
 * items, so ToolBox's contains and remove match by ID.
 */
public class ToolBoxGroup implements Iterable<ToolBoxItem>
{
	private long id;
	private String name;
	private byte sharingMode = SHARE_NONE;
	private String sharingDescription = null;
	private boolean isImported = false;
	private String sharedOwnerName = null;
	/**
	 * Stays -1 whenever the group is not imported.
	 */
	private int sharedOwnerID = -1;
	private ArrayList< ToolBoxItem > boxItems = new ArrayList<>();

	public final static byte SHARE_NONE = 0;
	public final static byte SHARE_GROUP = 1;
	public final static byte SHARE_EVERYONE = 2;

	/** icon name, passed to the ImageLoader */
	private String iconFieldName;

	public String toString()
	{
		return name + " " + sharingDescription + " " + sharedOwnerName;
	}

	public void setToolBoxItemIndex( ToolBoxItem item , int index )
	{
		// The index refers to the list after removal. For example, moving A to index 2 in [A,B,C]
		// gives [B,C,A]. An item that was absent is still inserted.
		boxItems.remove( item );
		boxItems.add( index , item );
	}

	/* toolbox Groups can be equal to other Groups
	 * but not to toolbox Items */
	public boolean equals( Object o )
	{
		if ( ( o instanceof ToolBoxGroup ) == false ) return false;
		return ( ( ToolBoxGroup )o ).id == id;
	}

	private ToolBoxGroup()
	{}

	public ToolBoxGroup( long id )
	{
		this.id = id;
	}

	public void addToolBoxItem( ToolBoxItem item )
	{
		boxItems.add( item );
	}

	public void removeToolBoxItem( ToolBoxItem item )
	{
		boxItems.remove( item );
	}

	public void setName( String name )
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

	public Message toMessage(boolean isImported)
	{
		// The field order must match fromMessage. Version 1 added the sharing and import fields,
		// and version 2 added the icon name.
		final int MESSAGE_VERSION = 2;
		Message message = new Message();
		message.append( MESSAGE_VERSION );
		message.append( id );
		message.append( name );

		message.append( boxItems.size() );
		for ( ToolBoxItem item : boxItems ) message.append( item.toMessage() );

		message.append( sharingMode );
		message.append( sharingDescription );

		/* read from message version 1 onwards */
		message.append( isImported );
		// This is the parameter, not the field. The owner name and ID are written only when it is
		// true, and the reader decides on the same boolean.
		if ( isImported )
		{
			message.append( sharedOwnerName );
			message.append( sharedOwnerID );
		}

		/* read from message version 2 onwards */
		message.append( iconFieldName );

		return message;
	}

	public void fromMessage(Message message)
	{
		int version = 0;

		/* the first field of the original message format is the ID which must be a "long"
		 * but later formats start with the message version - an "int"
		 */
		Object next = message.get(0);
		// A Long as the first field means the old version-less format, which begins with the ID.
		// Any other type is read as the Integer version.
		if (next instanceof Long == false)
		{
			version = ((Integer)next).intValue();
			id = message.getNextLong();
		}
		else
		{
			id = ((Long) next).longValue();
		}

		name = message.getNextString();

		int size = message.getNextInt();
		for (int i = 0; i < size; i++)
		{
			Message m = message.getNextMessage();
			ToolBoxItem item = new ToolBoxItem();
			item.fromMessage(m);
			// Items are appended to the current list rather than replacing it.
			boxItems.add(item);
		}

		// Version 0 leaves the sharing and import fields at their current values. Versions below 2
		// leave iconFieldName unchanged.
		if (version > 0)
		{
			sharingMode = message.getNextByte();
			sharingDescription = message.getNextString();

			isImported = message.getNextBoolean();
			if (isImported)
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

		if ( version > 1 )
		{
			iconFieldName = message.getNextString();
		}
	}

	public void toXML(StringBuffer result , int indent)
	{
		result.append(XML14Util.getIndent(indent)).append("<ID>").append(Long.toString(id)).append("</ID>\n");
		result.append(XML14Util.getIndent(indent)).append("<Name>").append(XML14Util.escape(name)).append("</Name>\n");
		result.append(XML14Util.getIndent(indent)).append("<Sharing>").append(Byte.toString(sharingMode)).append("</Sharing>\n");
		// loadFromXML reads neither IsImported nor OwnerName, so a group reloaded from XML is not
		// imported.
		result.append(XML14Util.getIndent(indent)).append("<IsImported>").append(isImported).append("</IsImported>\n");
		result.append(XML14Util.getIndent(indent)).append("<OwnerName>").append(sharedOwnerName).append("</OwnerName>\n");

		// Written as hex and decoded by hexStringToString in loadFromXML.
		if (sharingDescription != null)
		result.append(XML14Util.getIndent(indent)).append("<SharingDescription>").append(HexData.stringToHexString(sharingDescription)).append("</SharingDescription>\n");

		if ( iconFieldName != null )
		result.append(XML14Util.getIndent(indent)).append("<Icon>").append( iconFieldName ).append("</Icon>\n");

		for ( ToolBoxItem item : boxItems )
		{
			result.append(XML14Util.getIndent(indent)).append("<ToolBoxItem>\n");
			item.toXML( result , indent + 1 );
			result.append(XML14Util.getIndent(indent)).append("</ToolBoxItem>\n");
		}
	}

	public static ToolBoxGroup loadFromXML( Element element )
	{
		ToolBoxGroup group = new ToolBoxGroup();

		// The ID element is required: a missing or non-numeric value throws NumberFormatException.
		// A missing Sharing element keeps SHARE_NONE.
		group.id	= Long.parseLong(XML14Util.getChildText(element,"ID",null));
		group.name	= XML14Util.getChildText(element,"Name",null);

		String sharing = XML14Util.getChildText(element,"Sharing",null);
		if ( sharing != null ) group.sharingMode = Byte.parseByte(sharing);

		group.sharingDescription = XML14Util.getChildText(element,"SharingDescription",null);
		if ( group.sharingDescription != null ) group.sharingDescription = HexData.hexStringToString(group.sharingDescription);

		group.iconFieldName = XML14Util.getChildText(element,"Icon",null);

		ArrayList<Element>children = XML14Util.getChildrenByName(element,"ToolBoxItem");

		for(Element child:children)
		{
			ToolBoxItem item = ToolBoxItem.loadFromXML(group,child);

			group.boxItems.add( item );
		}

		return group;
	}

	public long getID()
	{
		return id;
	}

	public boolean containsAnItemForThisOS( int []targetOS )
	{
		for ( ToolBoxItem item : boxItems ) if ( item.showOnThisOS( targetOS ) ) return true;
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

	public void setSharingDescription( String sharingDescription )
	{
		this.sharingDescription = sharingDescription;
	}

	public void setSharingMode( byte mode )
	{
		sharingMode = mode;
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
		// A null owner name is reported as the OEM admin user name.
		if ( sharedOwnerName == null ) return OemBranding.OEM_ADMIN_USERNAME;
		return sharedOwnerName;
	}

	public void setImported( boolean isImported )
	{
		this.isImported = isImported;
	}

	public void setSharedToolboxOwnerID( String sharedOwnerName , int sharedOwnerID )
	{
		this.sharedOwnerID = sharedOwnerID;
		this.sharedOwnerName = sharedOwnerName;
	}

	public ToolBoxItem getItem( int index )
	{
		return boxItems.get( index );
	}

	/**
	 * Copies only the ID; name, items and sharing are left as they are.
	 */
	public void updateFrom( ToolBoxGroup newGroup )
	{
		id = newGroup.id;
	}

	public boolean isIncludedByFilter( String[] filterText )
	{
		for ( ToolBoxItem item : boxItems )
		{
			if ( item.isIncludedByFilter( filterText ) ) return true;
		}
		return false;
	}

	/**
	 * File layout: one message, then records until end of input. Each record holds item ID,
	 * resource ID, directory flag, parent dir (only when the flag is set), filename, content
	 * length, and then that many content bytes.
	 */
	public void loadFrom( File importFile )
	throws IOException
	{
		CountingInputStream bin = new CountingInputStream( new BufferedInputStream( new FileInputStream( importFile ) ) );
		try
		{
			Message	message				= MessageUtils.readMessage(bin);
			long	preservedID			= id;

			fromMessage(message);
			// The group keeps its own ID; the file's ID is discarded.
			id							= preservedID;		// we don't import ID

			while (bin.available() > 0)
			{
				String itemID			= StreamUtils.readStringUTF8(bin);
				String resourceID		= StreamUtils.readStringUTF8(bin);
				boolean isDir			= StreamUtils.readBoolean(bin);
				String parentDir;

				if ( isDir ) parentDir = StreamUtils.readStringUTF8(bin);
				else		 parentDir = null;

				String resourceFilename = StreamUtils.readStringUTF8(bin);
				long size				= StreamUtils.readLong(bin);

				ToolBoxItem item = getItemByID(itemID);
				if (item != null)
				{
					// The resource keeps the file, the current read count (where its content
					// starts) and the length; the content itself is not read here.
					ToolBoxResource newResource = new ToolBoxResource( resourceID , importFile , resourceFilename , bin.getSize() , size );
					item.addToRecentlyAddedResources( newResource );
				}

				// skip may skip fewer bytes than asked, so it repeats until the whole content of
				// the record is passed.
				for ( long toSkip = size ; toSkip > 0 ; toSkip -= bin.skip( toSkip ) )
				;
			}
		}
		finally
		{
			bin.close();
		}
	}

	private ToolBoxItem getItemByID(String itemID)
	{
		for ( ToolBoxItem item : boxItems )
		{
			if ( item.getID().equals( itemID ) )
			{
				return item;
			}
		}
		return null;
	}

	public void saveTo( final File targetFile , String serverHostname , int serverPort ,
								final ToolBoxPropertiesPanel.SyncCancelledListener listener )
	throws IOException
	{
		// We can't write directly to the target file in case it corrupts it.
		// Instead we start by writing to a temp file. If THAT is successful
		// we then rename it to the true filename.
		final File saveFile = new File( targetFile.getParentFile() , targetFile.getName() + ".download" );

		// false keeps owner details out of the file and marks the saved group as not imported.
		Message message = toMessage(false);

		final CountingOutputStream bout = new CountingOutputStream( new BufferedOutputStream( new FileOutputStream( saveFile ) ) );
		MessageUtils.writeMessage( bout , message );

		final OffsetTracker tracker = new OffsetTracker();

		try
		{
			/* for each item */
			for ( ToolBoxItem item : boxItems )
			{
				/* save the resources */
				ToolBoxRunner.fetchResources( item , serverHostname , serverPort , new ToolBoxRunner.ResourceHandler()
				{
					/* ToolBoxRunner provides URLs that point to online versions of the resources.
					 * Here we need to save to file, so we download the URL and save its content */
					@Override
					public void save( String itemID , String resourceID , String fileURL , long size ,
									  String resourceFilename )
					throws IOException
					{
						StreamUtils.writeStringUTF8(bout , itemID);
						StreamUtils.writeStringUTF8(bout , resourceID);
						// false means loadFrom reads no parent dir for this record. These writes
						// must keep loadFrom's record order.
						StreamUtils.writeBoolean( bout , false);
						StreamUtils.writeStringUTF8(bout , resourceFilename);
						// The size argument is not written; the length comes from
						// downloadFileWithSize.
						downloadFileWithSize( new URL( fileURL ) , bout , tracker );
					}

					/* ToolBoxRunner provides URLs that point to online versions of the resources.
					 * Here we need to save to file, so we download the URL and save its content */
					@Override
					public void save( String itemID , String resourceID , String fileURL , long size ,
									  String parentDir , String resourceFilename )
					throws IOException
					{
						StreamUtils.writeStringUTF8(bout , itemID);
						StreamUtils.writeStringUTF8(bout , resourceID);
						StreamUtils.writeBoolean( bout , true);
						StreamUtils.writeStringUTF8(bout , parentDir);
						StreamUtils.writeStringUTF8(bout , resourceFilename);
						downloadFileWithSize( new URL( fileURL ) , bout , tracker );
					}

					/* Check if this operation HAS been cancelled */
					@Override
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

		// Must run after bout is closed, so that the reserved length fields exist in the file
		// before they are patched.
		tracker.setOffsetValues( saveFile );

		/* did the cancel happen? */
		if ( listener != null && listener.isCancelled() )
		{
			/* Let's delete the temp file */
			saveFile.delete();
		}
		else
		{
			/* No cancel - success. Let's rename to the desired filename. */
			Files.move( saveFile.toPath() , targetFile.toPath() , StandardCopyOption.REPLACE_EXISTING );
		}
	}

	/* Download from a URL and save to output */
	private static void downloadFileWithSize( URL url , CountingOutputStream out, OffsetTracker tracker )
	throws IOException
	{
		URLConnection conn = url.openConnection();

		// buffer this to improve performance
		InputStream in = new BufferedInputStream( conn.getInputStream() , 20000 );

		// Records where the length field starts. The Content-Length written next (-1 when unknown)
		// only reserves 8 bytes; the tracker later overwrites it with the real byte count.
		long offset = out.getSize();
		StreamUtils.writeLong( out, conn.getContentLengthLong() );

		try
		{
			byte[] dat = new byte[20000];
			int n = 0;
			 /* count the bytes we are saving as we go */
			long total = 0;
			// Reads until end of stream; zero-length reads write nothing.
			while ( n != -1 )
			{
				n = in.read( dat );
				if ( n > 0 )
				{
					total += n;
					out.write( dat , 0 , n );
				}
			}
			tracker.addOffset( offset , total );
		}
		finally
		{
			FileUtil.robustClose(in);
		}
	}

	@Override
	public Iterator<ToolBoxItem> iterator()
	{
		return getToolBoxItems();
	}

	// Tracks the offset and value for the (unknown) filesize
	class OffsetTracker
	{
		private ArrayList<Long> offsets = new ArrayList<>();
		private ArrayList<Long> values = new ArrayList<>();

		void addOffset( long offset , long value )
		{
			offsets.add( offset );
			values.add( value );
		}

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

	public String getIconFieldName()
	{
		return iconFieldName;
	}

	public void setIconFieldName(String iconFieldName)
	{
		this.iconFieldName = iconFieldName;
	}

	public Icon getIcon( int size )
	{
		String iconFieldName = getIconFieldName();

		Icon icon = null;

		if ( iconFieldName != null )
		try
		{
			// The ImageLoader key is "name,size". A failure is printed and falls back to the
			// default box icon.
			icon = ImageLoader.getImageIcon( iconFieldName + "," + size );
		}
		catch( Throwable t )
		{
			t.printStackTrace();
		}

		if ( icon == null ) return ImageLoader.getImageIcon( "images/svg/general/box.svg," + size );
		else				return icon;
	}
}
