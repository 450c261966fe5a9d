package utils.string;

// Sanitiser strips or replaces unwanted characters in user input.

public class Sanitiser
{
	// Trims the string and replaces every character outside printable ASCII with '_'
	public static String sanitiseAscii(String s)
	{
		if (s==null) return null;
		
		s=s.trim();
		
		StringBuffer sb=new StringBuffer();
		
		char[] tmp=s.toCharArray();
		for (char c : tmp)
		{
			int val=(int)c;
			// Only 32 to 126 are kept. Tabs, newlines and each UTF-16 unit outside that range
			// become '_', so the length after the trim is preserved.
			if (val>=32 && val<=126)
				sb.append(c);
			else 
				sb.append('_');
		}
		
		return sb.toString();
	}
	
	public static String sanitiseEmail(String s)
	{
		if (s==null) return null;
		
		s=s.trim();
		
		StringBuffer sb=new StringBuffer();
		
		char[] tmp=s.toCharArray();
		for (char c : tmp)
		{
			// Non-ASCII letters and digits pass. Other characters are dropped, not replaced, and
			// the address structure is not checked.
			if (Character.isLetterOrDigit(c))
				sb.append(c);
			else if (c=='@' || c=='.' || c=='_' || c=='-')
				sb.append(c);
		}
		
		return sb.toString();
	}
	
	// Keeps letters and digits, optionally also dashes, underscores and spaces
	public static String sanitiseID(String s, boolean allowDashUnderscore, boolean allowSpace)
	{
		// Unlike the other methods, null throws NullPointerException here.
		s=s.trim();
		
		StringBuffer sb=new StringBuffer();
		
		char[] tmp=s.toCharArray();
		for (char c : tmp)
		{
			if (Character.isLetterOrDigit(c))
				sb.append(c);
			else if (allowDashUnderscore && (c=='_' || c=='-'))
				sb.append(c);
			else if (allowSpace && c==' ')
				sb.append(c);
		}
		
		return sb.toString();
	}
}
