/*
 * A remote-access Filter that converts to and from Message objects. Each filter becomes a
 * sub-message holding its show flag, field name, action text and action number, and an array
 * becomes one message of such sub-messages in order. Reading must take the fields in the same
 * order they were written.
 */
package com.syrorio.shelp.proxy.types.filters;

import valriza.message.Message;

public class MachineFilter extends Filter
{
  public MachineFilter()
  {
    super(true);
  }
  
  public static Message toMessage(Filter fs[])
  {
    Message top = new Message();
    
    for (Filter genfilter : fs)
    {
      // Every element must be a MachineFilter, otherwise this cast throws ClassCastException.
      MachineFilter filter = (MachineFilter) genfilter;
      top.append(filterToMessage(filter));
    }
    
    return top;
  }
  
  public static Message filterToMessage(MachineFilter f)
  {
    Message m = new Message();
    
    m.append(f.isShow());
    m.append(f.getFieldNameToFilter());
    m.append(f.getCheckActionText());
    m.append(f.getCheckAction());
       
    return m;
  }
  
  public static MachineFilter filterFromMessage (Message m)
  {
    MachineFilter filter = new MachineFilter();
    boolean b;
    String s;
    String text;
    int i;
    
    b=m.getNextBoolean();
    s=m.getNextString();
    
    // The text is read before the int to match filterToMessage, even though setState takes the int
    // before the text.
    text=m.getNextString();
    i=m.getNextInt();
    
    filter.setState(b, s, i, text);
    
    return filter;
  }
  
  public static MachineFilter[] filtersFromMessage(Message m)
  {
    if (m==null)
      return null;
    
    // Sized from m.length(), and one slot is filled for each sub-message read.
    MachineFilter f[] = new MachineFilter[m.length()];
    Message sub;
    int i;
    
    i=0;
    while (m.hasNext())
    {
      sub=m.getNextMessage();
      f[i++]=filterFromMessage(sub);
    }
    
    return f;
  }
}
