/*
 * Splits a search string into terms on spaces, keeping single- or double-quoted runs together.
 * splitTermsSimple does the character scan; splitTerms then trims each piece, strips stray quotes
 * and leading plus signs, and drops empty terms.
 */
package utils.string;

import java.util.ArrayList;

public class SearchTermSplitter
{
	// Breaks up "one two three" into list (one, two, three)
	// "terms 'term one' term two" becomes terms, term one, term, two
	public static ArrayList<String> splitTermsSimple(String terms)
	{
		ArrayList<String> list=new ArrayList<>();
		
		char[] cs=terms.toCharArray();
		StringBuffer sb=new StringBuffer();
		
		boolean inQuote=false;
		// Records which quote opened the run; only that same character closes it, and the other
		// quote character inside the run is dropped.
		char quoteChar=' ';
		
		for (char c : cs)
		{
			if (!inQuote && c==' ')
			{
				if (sb.length()>0)
				{
					list.add(sb.toString());
					sb.setLength(0);
				}
			}
			else if (inQuote && c==quoteChar)
			{
				inQuote=false;
				
				if (sb.length()>0)
				{
					list.add(sb.toString());
					sb.setLength(0);
				}
			}
			else if (c=='\'')
			{
				if (!inQuote)
				{
					inQuote=true;
					quoteChar='\'';
				}
			}
			else if (c=='"')
			{
				if (!inQuote)
				{
					inQuote=true;
					quoteChar='"';
				}
			}
			else 
				sb.append(c);
		}
		
		// The buffer is always added, even when empty. "one 'two two'" gives one, two two, and an
		// empty last term. An unclosed quote such as "mac '2k8" gives mac and 2k8.
		list.add(sb.toString());
		
		return list;
	}
	
	public ArrayList<String> splitTerms(String terms)
	{
		ArrayList<String> all=splitTermsSimple(terms);

		for (int i=0; i<all.size(); i++)
		{
			String term=all.get(i);
			
			term=term.trim();
			
			while (term.startsWith("\"") || term.startsWith("'") || term.startsWith("+"))
				term=term.substring(1);
			
			while (term.endsWith("\"") || term.endsWith("'"))
				term=term.substring(0,term.length()-1);
			
			term=term.trim();
			
			// Stepping i back checks the element that shifted into this slot, so consecutive empty
			// terms are all removed.
			if (term.length()==0) all.remove(i--);  // get rid of any terms left empty
		}
		
		return all;
	}
	
	private static void print(ArrayList<String> list)
	{
		System.out.println("List:");
		for (String item : list)
			System.out.print("["+item+"]");
		System.out.println("");
	}
	
	public static void main(String args[]) throws Exception
	{
		SearchTermSplitter ws=new SearchTermSplitter();
		
		print(ws.splitTerms("one two three"));
		print(ws.splitTerms("one 'two two'"));
		print(ws.splitTerms("one \"two two\""));
		print(ws.splitTerms("one 'two two' 'three three'"));
		print(ws.splitTerms("one \"two two\" 'three three'"));
		print(ws.splitTerms("one \"two two 'two two'"));
		
		print(ws.splitTerms("one \"two two two two"));
		print(ws.splitTerms("one 'two two two two"));
		
		print(ws.splitTerms("mac '2k8"));
	}
}
