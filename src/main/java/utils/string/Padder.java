/*
 * Pads strings with a fill character up to a fixed length, on the right (pad) or the left
 * (padStart); longer strings come back unchanged.
 */
package utils.string;

import java.util.Arrays;

public class Padder
{
	public static String pad(String str, int len)
	{
		return pad(str,len,' ');
	}
	
	public static String pad(String str, int len, char c)
	{
		if (str.length()>len) return str;
		char[] tmp=new char[len];
		Arrays.fill(tmp,c);
		// For example, pad("ab",4,'.') gives "ab.." and padStart("ab",4,'0') gives "00ab".
		System.arraycopy(str.toCharArray(),0,tmp,0,str.length());
		return new String(tmp);
	}
	
	public static String padStart(String str, int len)
	{
		return padStart(str,len,' ');
	}
	
	public static String padStart(String str, int len, char c)
	{
		if (str.length()>len) return str;
		char[] tmp=new char[len];
		Arrays.fill(tmp,c);
		System.arraycopy(str.toCharArray(),0,tmp,tmp.length-str.length(),str.length());
		return new String(tmp);
	}
}
