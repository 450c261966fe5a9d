/*
 * Keeps a tree of group metadata nodes under one root, addressed by paths of group names, plus a
 * map from group ID strings to registered nodes. Every read and write of the tree and map happens
 * while holding LOCK. getOrCreateNode checks the map first, then walks the tree by child name and
 * builds any missing nodes. getMergedGroupMetadataByPath collects metadata from the root down to a
 * path's node. setMetadataByPath copies new metadata into a node and then tells each listener.
 */
package com.syrorio.shelp.common.metadata;

import com.syrorio.shelp.proxy.metadata.GroupMetadataNode;
import com.syrorio.shelp.proxy.metadata.GroupMetadataResult;
import com.syrorio.shelp.proxy.metadata.MetadataContainer;

import java.util.ArrayList;
import java.util.HashMap;

import valriza.message.Message;

public class GroupMetadataRepository {

    /**
     * Points to the most recently constructed repository, because the constructor assigns it.
     */
    public static GroupMetadataRepository INSTANCE;

    protected final Object LOCK = new Object();

    /**
     * Metadata nodes for group IDs
     */
    private final HashMap<String, GroupMetadataNode> pathToNodeMap = new HashMap<>();


    private final GroupMetadataNode rootNode;

    private final ArrayList<GroupMetadataChangeListener> listeners = new ArrayList<>();

    /**
     * Listeners are called while LOCK is still held.
     */
    public interface GroupMetadataChangeListener {
        public void notifySetMetadata( String path[], MetadataContainer metadata, boolean triggerSendToServer );
    }

    public GroupMetadataRepository() {

        rootNode = new GroupMetadataNode( this );

        INSTANCE = this;

    }

    public void addGroupMetadataChangeListener( GroupMetadataChangeListener listener ) {
        listeners.add( listener );
    }

    /**
     *
     * @param m
     */
    public void fromMessage( Message m ) {
        synchronized ( LOCK ) {
            rootNode.fromMessage( m );
        }

    }

    /**
     * Append a path element to a group ID, escaping any "/" in it.
     *
     * @param builder
     * @param newPath
     */
    public static void appendToGroupID( StringBuilder builder, String newPath ) {
        // The slash is added only between elements, so the first element has no leading separator.
        if (builder.length() > 0)
            builder.append( "/" );
        // Doubling any slash inside a name keeps it apart from the separator: ["a/b","c"] gives
        // "a//b/c", while ["a","b","c"] gives "a/b/c".
        builder.append( newPath.replace( "/", "//" ) );
    }


    /**
     *
     * @param path
     * @return
     */
    public static String pathToID( String path[] ) {
        StringBuilder builder = new StringBuilder();
        for (String p : path) {
            appendToGroupID( builder, p );
        }
        return builder.toString();
    }

    public GroupMetadataNode getOrCreateNode( String path[] ) {

        synchronized ( LOCK ) {

            // The map only holds nodes passed to registerNode, so a miss here falls through to the
            // name-by-name walk below.
            GroupMetadataNode node = pathToNodeMap.get( pathToID( path ) );
            if (node != null)
                return node;

            StringBuilder id = new StringBuilder();

            GroupMetadataNode parent = rootNode;
            for (String nameToSearchFor : path) {

                // The ID grows with each step, so a node created at depth two of ["A","B"] gets
                // the ID "A/B".
                appendToGroupID( id, nameToSearchFor );

                GroupMetadataNode childNode = parent.getChildByName( nameToSearchFor );
                if (childNode == null) {
                    childNode = new GroupMetadataNode( id.toString(), nameToSearchFor, this );
                    childNode.setParent( parent );
                    parent.addChild( childNode );
                }
                parent = childNode;
            }
            return parent;
        }
    }

    /**
     * Get the meta data set for a given group and all super groups
     *
     * @param path
     * @param populateInheritedOnly
     * @return
     */
    public GroupMetadataResult getMergedGroupMetadataByPath( String[] path, boolean populateInheritedOnly ) {

        synchronized ( LOCK ) {

            GroupMetadataResult result = new GroupMetadataResult();

            if (path == null)
                return result;

            GroupMetadataNode node = rootNode;
            int index = 0;
            // Metadata is merged from the root down. For path ["A","B"], the root and A go into
            // inheritedMetadata and B goes into machineMetadata, unless populateInheritedOnly is
            // set. If B does not exist, the loop stops after A and machineMetadata stays unfilled.
            // An empty path sends the root to machineMetadata.
            do {

                if (index >= path.length && !populateInheritedOnly) {
                    node.getMetadata().mergeInto( result.machineMetadata );
                } else {
                    node.getMetadata().mergeInto( result.inheritedMetadata );
                }

                if (index < path.length) {
                    String nameToSearchFor = path[index];
                    node = node.getChildByName( nameToSearchFor );
                    index++;
                } else {
                    node = null;
                }

            } while (node != null);

            return result;

        }

    }

    /**
     *
     * @param machineMetadata
     * @param path
     * @return
     */
    public GroupMetadataResult getMergedGroupMetadataByPath( MetadataContainer machineMetadata, String path[] ) {
        synchronized ( LOCK ) {
            // Java monitors are re-entrant, so this nested call can take LOCK again. It collects
            // only inherited data, and the caller's container then takes the machine slot.
            GroupMetadataResult metaData = getMergedGroupMetadataByPath( path, true );
            metaData.machineMetadata = machineMetadata;
            return metaData;
        }
    }

    /**
     *
     * @param path
     * @param metadata
     * @param triggerSendToServer
     */
    public void setMetadataByPath( String[] path, MetadataContainer metadata, boolean triggerSendToServer ) {
        synchronized ( LOCK ) {
            // The call to getOrCreateNode takes LOCK again here, which is allowed. Loading from
            // metadata.toMessage() copies the values into the node's own container rather than
            // storing the caller's object.
            GroupMetadataNode node = getOrCreateNode( path );
            node.getMetadata().loadFromMessage( metadata.toMessage() );
            for (GroupMetadataChangeListener listener : listeners) {
                listener.notifySetMetadata( path, metadata, triggerSendToServer );
            }
        }
    }

    /**
     *
     * @param item
     */
    public void registerNode( GroupMetadataNode item ) {
        synchronized ( LOCK ) {
            pathToNodeMap.put( item.getID(), item );
        }
    }

}
