/*
 * Holds one filter rule: a show flag, a field name, a numeric check action and its text. For check
 * actions 4 and 5 the text is compiled once into a regex through SimpleRegex. Subclasses fill the
 * state through setState, which then tries the compile. Filters sort by comparing a hyphen-joined
 * string of all their fields, with the remote-access flag first.
 */
package com.syrorio.shelp.proxy.types.filters;

import com.syrorio.shelp.util.SimpleRegex;

import java.util.regex.Pattern;

public abstract class Filter implements Comparable<Filter>
{
  private boolean isShow = true;
  private String fieldNameToFilter;
  private int checkAction;
  private String checkActionText;
  private Pattern checkActionPattern = null;
  /**
   * Last text handed to the compiler, kept so the same text is not compiled again.
   */
  private String attemptedActionText = null;
  private boolean isRemoteAccess = false;

  protected Filter(boolean isRemoteAccess)
  {
    this.isRemoteAccess = isRemoteAccess;
  }

  protected void setState(boolean isShow, String fieldNameToFilter, int checkAction, String checkActionText)
  {
    this.isShow=isShow;
    this.fieldNameToFilter=fieldNameToFilter;
    this.checkAction=checkAction;
    this.checkActionText=checkActionText;
    
    reloadPattern();
  }

  private void reloadPattern()
  {
    try
    {
      // Only the pattern-matching check actions need a compiled pattern
      if (checkAction!=5 && checkAction!=4)
        return;
      
      if (checkActionPattern!=null)
        return;
      
      if (checkActionText==null)
        return;
      
      // A text that already failed to compile is not retried on the next setState with that same
      // text.
      if (attemptedActionText!=null && attemptedActionText.equals(checkActionText))
        return;
      
      attemptedActionText=checkActionText;
      
      checkActionPattern=SimpleRegex.simpleToPattern(checkActionText, false);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      checkActionPattern = null;
    }
  }

  public boolean isShow()
  {
    return isShow;
  }

  public String getFieldNameToFilter()
  {
    return fieldNameToFilter;
  }

  public int getCheckAction()
  {
    return checkAction;
  }
  
  public String getCheckActionText()
  {
    return checkActionText;
  }

  private String getFullString()
  {
    // For example "true-false-host-10-x" sorts before "true-false-host-4-x", because the action
    // number is compared as text, not as a number.
    return isRemoteAccess+"-"+isShow+"-"+fieldNameToFilter+"-"+checkAction+"-"+checkActionText;
  }

  @Override
  public int compareTo(Filter o)
  {
    return getFullString().compareTo(o.getFullString());
  }
}
