/*
 * Builds a trie over fixed-length byte sequences of the source so that the start offsets of a
 * given sequence can be looked up. For each start position, index walks depth bytes from the root,
 * creating child nodes as needed, and records the start offset in the node it ends on.
 * getOriginsFor later walks the same path without creating nodes. Timings of both steps are
 * collected in times.
 */
package dortanix.compression.splitcompressor;

import java.util.Random;

import utils.progtools.time.TimeHierarchy;

public class ByteArraySubIndexer {
	private final int depth;
	private final byte[] source;
	private final IndexNode root=new IndexNode((byte)0);
	public ByteArraySubIndexer(byte[] source,int depth) {
		this.depth=depth;
		this.source=source;
		index();
	}
	TimeHierarchy times=new TimeHierarchy();

	private void index() {
		times.start("index");
		// Each start position i begins a sequence of depth bytes, source[i..i+depth). The first
		// byte is consumed here and the rest in the helper.
		for (int i = 0; i < source.length - depth; i++) {
		    if (i % 100000 == 0)
		    {
		    	System.out.println(i);
		    }
		    
			final IndexNode node=root.getNextIndexNode(source[i]);
			index(node,i,i+1,depth - 1);
		}
		times.stop("index");
	}
	/**
	 * Walks length more bytes starting at source[start], then adds origin to the node it ends on.
	 * getNextIndexNode never returns null, so the null check always passes.
	 */
	private void index(IndexNode parent, int origin, int start, int length) {
		while (length > 0) {
			parent=parent.getNextIndexNode(source[start]);
			length--;
			start++;
		}
		if (parent!=null)
		{
			times.start("addFinalIndex");
			parent.addFinalIndex(origin);
			times.stop("addFinalIndex");
		}
	}
	/**
	 * Each trie node has a 256-slot child table, created on first use. finalNodes is a growable
	 * array whose first finalNodesLength entries are the recorded origins.
	 */
	class IndexNode {
		private byte value;
		private IndexNode[] next=null;

		private int[] finalNodes=null;
		private int finalNodesLength=0;


		public IndexNode(byte value) {
			this.value=value;
		}

		public IndexNode getNextIndexNode(byte value) {
			if (next==null)
			{
				next=new IndexNode[256];
			}
			// Masking turns the signed byte into an index from 0 to 255; for example, byte -1 maps
			// to slot 255.
			if (next[0xFF & value]==null) {
				next[0xFF & value]=new IndexNode(value);
			}
			return next[0xFF & value];
		}
		public IndexNode getNextIndexNodeOrNull(byte value)
		{
			if (next==null)
			{
				return null;
			}
			return next[0xFF & value];
		}

		/**
		 * Capacity starts at 5 and doubles when full (5, 10, 20, ...), and the existing origins
		 * are copied over.
		 */
		public void addFinalIndex(int origin) {
			if (finalNodes==null)
			{
				finalNodes=new int[5];
				finalNodesLength=0;
			}
			if (finalNodesLength==finalNodes.length)
			{
				int new_final_nodes[]=new int[finalNodes.length*2];
				System.arraycopy(finalNodes,0,new_final_nodes,0,finalNodes.length);
				finalNodes=new_final_nodes;
			}
			finalNodes[finalNodesLength++]=origin;
		}
	}
	/**
	 * Indexes 1 MiB of random bytes with depth 1 and prints the collected timing stats.
	 */
	public static void main(String[] argc)
	{
		Random r=new Random();
		byte[] source=new byte[1024*1024];
		r.nextBytes(source);
		
		ByteArraySubIndexer bas=new ByteArraySubIndexer(source,1);
		
		System.out.println(bas.times.dumpStats());
	}
	
	/**
	 * Returns null when any byte of the search has no child node. Otherwise it returns the end
	 * node's own finalNodes array, whose slots past the recorded count hold 0, or null if no
	 * origin ended at that node.
	 */
	public int[] getOriginsFor(byte[] search) {
		return getOriginsFor(search,root, 0);
	}
	private int[] getOriginsFor(byte[] search,IndexNode parent,int searchIndex) {
		if (searchIndex==search.length)
		{
			return parent.finalNodes;
		}
		IndexNode nextIndexNodeOrNull = parent.getNextIndexNodeOrNull(search[searchIndex]);
		if (nextIndexNodeOrNull==null)
		{
			return null;
		}
		return getOriginsFor(search,nextIndexNodeOrNull, searchIndex+1);
	}
}
