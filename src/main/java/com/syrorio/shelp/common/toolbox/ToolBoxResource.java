/*
 * Describes one file or directory that a toolbox item needs: its ID, original name, size, absolute
 * source path and a copy offset. It serialises that description, not the file data, to XML and to
 * a Message, in field orders that its own loaders read back. It also builds the server URLs for
 * the resource data and its catalogue from a host, a port and the owning item's ID.
 */
package com.syrorio.shelp.common.toolbox;

import com.jw.SHJWUtil;

import java.io.File;

import org.w3c.dom.Element;

import valriza.message.Message;
import utils.xml.XML14Util;

public class ToolBoxResource {

    private String id;
    private String originalFilename;
    private long size;
    private boolean isDirectory = false;
    /**
     * Must be non-null before toXML or toMessage, since both call getAbsolutePath on it.
     */
    private File sourceFile = null;
    /**
     * How far into the file the copying has copied (for recovery the partial
     * copied file if interrupted midway through copy)
     */
    private long offset;

    public ToolBoxResource(String id) {
        this.id = id;
    }

    /**
     * Used only by the loaders, which fill each field themselves.
     */
    private ToolBoxResource() {
    }

    public ToolBoxResource(String id, File file) {
        // Describes the whole file: offset 0 and the length read from the file at construction
        // time.
        this(id, file, file.getName(), 0, file.length());
    }

    public ToolBoxResource(String id, File file, String originalFilename, long offset, long length) {
        this(id);
        this.originalFilename = originalFilename;
        this.size = length;
        this.sourceFile = file;
        // The directory flag comes from the file system at construction, not from the caller.
        this.isDirectory = file.isDirectory();
        this.offset = offset;
    }

    public long getSize() {
        return size;
    }

    public void toXML(StringBuffer result, int indent) {
        // Indented one level deeper because ToolBoxItem writes the surrounding Resource element at
        // the base indent.
        result.append(XML14Util.getIndent(indent + 1)).append("<ID>").append(XML14Util.escape(id)).append("</ID>\n");
        result.append(XML14Util.getIndent(indent + 1)).append("<Filename>").append(XML14Util.escape(originalFilename)).append("</Filename>\n");
        result.append(XML14Util.getIndent(indent + 1)).append("<Size>").append(size).append("</Size>\n");
        result.append(XML14Util.getIndent(indent + 1)).append("<SourceFile>").append(XML14Util.escape(sourceFile.getAbsolutePath())).append("</SourceFile>\n");
        result.append(XML14Util.getIndent(indent + 1)).append("<IsDirectory>").append(Boolean.toString(isDirectory)).append("</IsDirectory>\n");
        result.append(XML14Util.getIndent(indent + 1)).append("<Offset>").append(offset).append("</Offset>\n");
    }

    public static ToolBoxResource loadFromXML(Element itemElement) {
        ToolBoxResource item = new ToolBoxResource();
        item.id = XML14Util.getChildText(itemElement, "ID", null);
        item.originalFilename = XML14Util.getChildText(itemElement, "Filename", null);
        item.size = Long.parseLong(XML14Util.getChildText(itemElement, "Size", null));
        item.sourceFile = new File(XML14Util.getChildText(itemElement, "SourceFile", null));
        item.isDirectory = Boolean.parseBoolean(XML14Util.getChildText(itemElement, "IsDirectory", "false"));
        // Offset has no default, so XML without it makes parseLong throw.
        item.offset = Long.parseLong(XML14Util.getChildText(itemElement, "Offset", null));
        return item;
    }

    /**
     * Returns only the definition of the resource (not the resources data, but
     * simply the definition of it on the file system)
     */
    public Message toMessage() {
        // Offset comes last, so fromMessage can read messages that end before it.
        Message m = new Message();
        m.append(id);
        m.append(originalFilename);
        m.append(size);
        m.append(sourceFile.getAbsolutePath());
        m.append(isDirectory);
        m.append(offset);
        return m;
    }

    public static ToolBoxResource fromMessage(Message m) {
        ToolBoxResource resource = new ToolBoxResource();
        resource.id = m.getNextString();
        resource.originalFilename = m.getNextString();
        resource.size = m.getNextLong();
        resource.sourceFile = new File(m.getNextString());
        resource.isDirectory = m.getNextBoolean();
        // Messages without an offset leave it at 0.
        if (m.hasNext()) {
            resource.offset = m.getNextLong();
        }
        return resource;
    }

    public String getFilename() {
        return originalFilename;
    }

    public String getID() {
        return id;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public String getResourceURL(String serverHostname, int serverPort, String itemID) {
        // For host "h", port 80, item "i1" and resource ID "r1", this gives the protocol from
        // SHJWUtil followed by "://h:80/toolbox-resource/i1/r1".
        return SHJWUtil.getUpdateURLProtocol() + "://" + serverHostname + ":" + serverPort + "/toolbox-resource/" + itemID + "/" + id;
    }

    public String getCatalogueURL(String serverHostname, int serverPort, String itemID) {
        // Appends "/r1/r1.catalogue" to the resource URL for ID "r1", so the ID appears twice in
        // the path.
        return getResourceURL(serverHostname, serverPort, itemID) + "/" + id + ".catalogue";
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public long getOffset() {
        return offset;
    }

}
