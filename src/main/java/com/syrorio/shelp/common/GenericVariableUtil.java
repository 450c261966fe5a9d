package com.syrorio.shelp.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Substitutes in a variable, like:
 *
 * string = "${hello}"
 * substituteVariable( string, "hello", "bye" ); // returns "bye"
 */
public class GenericVariableUtil
{
	public static String substituteVariable( String source, String key, String value )
	{
		return substituteVariables( source, new String[]{key}, new String[]{value} );
	}
	
	/**
	 * keys and values are matched by index and must be the same length. Keys are compared ignoring
	 * case, and the first match wins. Example: "Hi ${Name}!" with {"name"}, {"Bob"} gives "Hi
	 * Bob!".
	 */
	public static String substituteVariables( String source, String[] keys, String[] values )
	{
		int index = 0;
		StringBuilder result = new StringBuilder();
				
		int nextVariableStart = source.indexOf( "${" );
		while( nextVariableStart != -1 )
		{
			int variableEnd = source.indexOf( "}", nextVariableStart );
			if( variableEnd != -1 )
			{
				// valid variable
				// first add everything up to this, if anything there
				if( index < nextVariableStart )
					result.append( source.substring( index, nextVariableStart ) );
				
				// append variable
				index = variableEnd+1;
				String variable = source.substring( nextVariableStart+2, variableEnd );
				
				// substitute in the variable, and if found then continue. Else just add what's left.
				boolean matched = false;
				for( int i=0; i<keys.length; i++ )
				{
					if( variable.toLowerCase().equals( keys[i].toLowerCase() ) )
					{
						matched = true;
						result.append( values[i] );
						break;
					}
				}
				// Unknown variables are written back unchanged.
				if( !matched )
					result.append( "${" ).append( variable ).append( "}" );
			}
			nextVariableStart = source.indexOf( "${", nextVariableStart+2 );
		}
		
		// Adds the tail after the last consumed variable, including any unclosed "${".
		if( index < source.length() ){
			result.append( source.substring( index ) );
		}
		
		return result.toString();
	}

	/** If anything in ${} matches a translation key, then that will be substituted in.
	 * If comma separated, then the first item is the translation key and the remaining items are
	 * passed to it as arguments (each of them parsed and translated as well).
	 */
	public static String parseAndTranslateString( String string )
	{
		String variable = getNextVariable( string );
		while( variable != null )
		{
			// Example: "${greet,${name}}" translates "${name}" first, then calls
			// Language.get("greet", [that result]).
			String key = variable.substring( 2, variable.length() - 1 );
			String[] parts = splitTopLevel( key );

			// parse out any sub parts.
			for( int i=1; i<parts.length; i++ ){
				parts[i] = parseAndTranslateString( parts[i].trim() );
			}
			
			// the first section is always the name of a translation key
			String translationKey = parts[0];
			Object[] arguments = new Object[parts.length-1];
			System.arraycopy( parts, 1, arguments, 0, arguments.length );
			
			String value = Language.get( translationKey, arguments );
			// Every occurrence of the same variable is replaced at once.
			string = string.replace( "${"+key+"}", value );
			
			variable = getNextVariable( string );
		}
		return string;
	}

	/**
	 * Splits on commas that are not inside a nested ${...}; trailing empty items are dropped.
	 */
	private static String[] splitTopLevel( String key )
	{
		List<String> parts = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		for( int i=0; i<key.length(); i++ )
		{
			char c = key.charAt(i);
			if( c == '{' && i > 0 && key.charAt(i-1) == '$' )
				depth++;
			else if( c == '}' && depth > 0 )
				depth--;
			else if( c == ',' && depth == 0 )
			{
				parts.add( key.substring( start, i ) );
				start = i+1;
			}
		}
		parts.add( key.substring( start ) );
		while( parts.size() > 1 && parts.get( parts.size()-1 ).isEmpty() )
			parts.remove( parts.size()-1 );
		return parts.toArray( new String[0] );
	}

	/**
	 * Gets the first variable ${...} contained inside a string, including its delimiters and any nested variables.
	 * Returns null if there is none or it is not closed.
	 */
	private static String getNextVariable( String source )
	{
		int nextIndex = source.indexOf( "${" );
		if( nextIndex == -1 )
			return null;
		else
		{
			int numInnerVariables = 0;
			// The scan starts after "${", so charAt(i-1) always points inside the string. Each
			// nested "${" needs its own '}' before the outer variable closes.
			for( int i=nextIndex+2; i<source.length(); i++ )
			{
				// check for another variable inside this
				if( ( source.charAt(i) == '{' ) &&
					 ( source.charAt(i-1) == '$') )
				{
					numInnerVariables++;
				}
				
				// detect the end of a variable
				else if( source.charAt(i) == '}' )
				{
					if( numInnerVariables == 0 )
					{
						return source.substring( nextIndex, i+1 );
					}
					else
						numInnerVariables--;
				}
			}
		}
		
		return null;
	}
}
