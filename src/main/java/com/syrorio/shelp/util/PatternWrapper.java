/*
 * Pairs a Pattern, compiled from the simplified syntax handled by SimpleRegex, with the text it
 * came from. Equality compares both, and join concatenates arrays.
 */
package com.syrorio.shelp.util;

import java.util.regex.Pattern;

import utils.string.SimpleRegex;

public class PatternWrapper
{

  private Pattern pattern;
  private String originalRegex;

  public PatternWrapper(String simpleRegex, boolean ignoreCase)
  {
    pattern = SimpleRegex.simpleToPattern(simpleRegex, ignoreCase);
    originalRegex = simpleRegex;
  }

  public String getRegularExpression()
  {
    return originalRegex;
  }

  public Pattern getPattern()
  {
    return pattern;
  }

  public String toString()
  {
    return originalRegex;
  }
  
  public boolean equals(Object o)
  {
    if (o instanceof PatternWrapper)
    {
      PatternWrapper pw = (PatternWrapper) o;
      // Two wrappers are equal only when both the compiled regex text and the simple source match.
      return pw.pattern.pattern().equals(pattern.pattern()) && pw.originalRegex.equals(originalRegex);
    }
    else
      return false;
  }

  // given two arrays of PatternWrappers, concatenate the arrays and return the result
  public static PatternWrapper[] join(PatternWrapper pwA[],PatternWrapper pwB[])
  {
    // If only one array is null, the other array object itself is returned rather than a copy.
    if (pwA == null && pwB == null)
      return new PatternWrapper[0];
    if (pwA == null)
      return pwB;
    if (pwB == null)
      return pwA;
    // Example: 2 + 3 elements give a new 5-slot array with pwA's entries first.
    PatternWrapper pw[] = new PatternWrapper[pwA.length+pwB.length];
    System.arraycopy(pwA,0,pw,0,pwA.length);
    System.arraycopy(pwB,0,pw,pwA.length,pwB.length);
    return pw;
  }
}
