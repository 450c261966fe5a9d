package utils.string;

import java.util.regex.Pattern;

import utils.switches.Switches;

public class SimpleRegex
{
	// For converting a glob-like pattern to a java-style regex
	// Basically it auto-escapes a string then adds in * and ? handling
	public static String simpleToRegex(String simple)
	{
		StringBuffer sb=new StringBuffer();
		
		char[] chars=simple.toCharArray();
		for (int i=0; i<chars.length; i++)
		{
			// Non-ASCII letters and digits are copied as literals.
			if (Character.isLetterOrDigit(chars[i]) || chars[i]==' ')
			{
				sb.append(chars[i]);
			}
			else if (chars[i]=='*')
				sb.append(".*");
			else if (chars[i]=='?')
				sb.append(".");
			else  // auto-escape this character
			{
				// escaped as a \\uXXXX sequence
				int num=(int)chars[i];
				sb.append("\\u");
				String hexval=Integer.toHexString(num);
				for (int h=0; h<4-hexval.length(); h++)
					sb.append("0");
				sb.append(hexval);
			}
		}
		
		return sb.toString();
	}
	
	public static Pattern simpleToPattern(String simple, boolean case_sensitive)
	{
		// DOTALL lets '*' span line breaks. Without it, a '*' cannot cross a newline.
		if (Switches.SH_simpleRegexUseDotall)
		{
			if (case_sensitive)
				return Pattern.compile(simpleToRegex(simple),Pattern.DOTALL);
			else
				return Pattern.compile(simpleToRegex(simple),Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		else
		{
			if (case_sensitive)
				return Pattern.compile(simpleToRegex(simple));
			else
				return Pattern.compile(simpleToRegex(simple),Pattern.CASE_INSENSITIVE);
		}
	}
}
