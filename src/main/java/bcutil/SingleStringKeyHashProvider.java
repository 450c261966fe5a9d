package bcutil;

import java.util.Arrays;
import java.util.Iterator;

import utils.progtools.collections.EmptyIterator;

/**
 * An BCUtil.PublicKeyHashProvider implementation which uses the
 * String key hash passed to its constructor.
 */
public class SingleStringKeyHashProvider implements BCUtil.PublicKeyHashProvider 
{
	private String singleHash;

	/**
	 * @param singleHash The single public key hash that this
	 * instance will return from its {@link #iterator()} method.
	 */
	public SingleStringKeyHashProvider(String singleHash)
	{
		this.singleHash = singleHash;
		
	}
	
	public Iterator<String> iterator()
	{
		// A null hash yields an empty iterator rather than one holding null, so callers iterate
		// zero times instead of receiving a null element.
		if (singleHash == null)
		{
			return new EmptyIterator<String>();
		}
		
		// Otherwise the iterator returns exactly one element, the hash given to the constructor.
		return Arrays.asList(new String[] { singleHash }).iterator();
	}

	
	
	
}
