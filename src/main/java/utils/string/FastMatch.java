package utils.string;

import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Pattern;

// Checks whether a string contains the *-separated blocks of a pattern like *sub*foo*bar*, in order,
// using plain indexOf calls instead of a regex.

public class FastMatch
{
	ArrayList<String> matches;
	boolean caseInsensitive=true;
	
	public FastMatch(String string, boolean caseInsensitive)
	{
		this.caseInsensitive=caseInsensitive;
		string=string.trim();
		
		matches=new ArrayList<>();
		
		// Empty blocks are dropped, so leading, trailing or doubled stars change nothing. Every
		// pattern acts as if it were wrapped in stars: "one" matches "xoney".
		String[] tmp=string.split("\\*");
		for (String block : tmp)
		{
			if (block.length()>0)
			{
				// Blocks are lowercased once here, so matching only has to lowercase the input.
				if (caseInsensitive)
					block=block.toLowerCase();
				
				matches.add(block);
			}
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb=new StringBuffer();
		
		sb.append("FastMatch[");
		for (String str : matches)
			sb.append(str).append(',');
		// Removes the trailing comma.
		sb.setLength(sb.length()-1);
		sb.append("]");
		
		return sb.toString();
	}
	
	// faster than matches, so if you can convert to lowercase and reuse the input for multiple matches, use this
	public boolean matchesLowercase(String testLowercase)
	{
		int index=0; // keep track of the last match's end index so that sequential matches
		             // are performed against the remainder of the input string
		
		for (int i=0; i<matches.size(); i++)
		{
			// Blocks must appear in order and must not overlap. "*ab*b*" fails on "ab" because the
			// search for "b" starts at index 2.
			index=testLowercase.indexOf(matches.get(i),index);
			
			if (index==-1)
				break;
			else
				index+=matches.get(i).length();
		}
		
		// With no blocks the index stays 0, so an empty pattern matches everything.
		return index!=-1;
	}
	
	public boolean matches(String test)
	{
		if (caseInsensitive)
			test=test.toLowerCase();
		
		int index=0; // keep track of the last match's end index so that sequential matches
		             // are performed against the remainder of the input string
		
		for (int i=0; i<matches.size(); i++)
		{
			index=test.indexOf(matches.get(i),index);
			
			if (index==-1)
				break;
			else
				index+=matches.get(i).length();
		}
		
		return index!=-1;
	}
	
	public static void main(String args[]) throws Exception
	{
		FastMatch match=new FastMatch("*one*two*three*",true);
		System.out.println(match.matches("one two three"));
		System.out.println(match.matches(" one two three "));
		System.out.println(match.matches(" onetwothree "));
		System.out.println(match.matches(" one three two "));
		
		String[] tests=new String[500];
		Random r=new Random();
		long bytes=0;
		for (int i=0; i<tests.length; i++)
		{
			tests[i]=""+r.nextLong();
			for (int x=0; x<20; x++)
				tests[x]+=r.nextLong();
			bytes+=tests[i].length();
		}
		double kb=(double)bytes/1024;
		
		
		Pattern pattern=SimpleRegex.simpleToPattern("*one*two*three*",true);
		
		
		
		
		long count=0;
		long T=System.currentTimeMillis();
		// Each timed loop runs for 2000 ms over the same 500 strings.
		while (System.currentTimeMillis()<T+2000)
		{
			for (String test : tests)
			{
				pattern.matcher(test).matches();
				count++;
			}
		}
		System.out.println("Regex: "+count);
		double speed=(double)count/tests.length*kb;
		speed=speed/1024;
		System.out.println("Regex: "+speed+" MB/s");
		
		
		
		FastMatch match1=new FastMatch("*one*two*three*",true);
		long count1=0;
		T=System.currentTimeMillis();
		while (System.currentTimeMillis()<T+2000)
		{
			for (String test : tests)
			{
				match1.matches(test);
				count1++;
			}
		}
		System.out.println("FastMatch: "+count1);
		double speed1=(double)count1/tests.length*kb;
		speed1=speed1/1024;
		System.out.println("FastMatch: "+speed1+" MB/s");
	}
}
