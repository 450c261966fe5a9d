/*
 * Turns a list of key=value entries separated by commas, semicolons or newlines into a HashMap,
 * URL-decoding both sides and logging the sorted result.
 */
package com.syrorio.shelp.util;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ParamsParser
{

  public static HashMap parseParams(String params)
  {
    System.out.println("[ParamsParser] Parsing "+params);
    // All three separators become newlines so a single split handles them.
    params = params.replace(',', '\n');
    params = params.replace(';', '\n');

    HashMap hm = new HashMap();
    String parts[] = params.split("\n");
    for(int i=0; i<parts.length; i++)
    {
      String p = parts[i];
      if (p == null)
        continue;
      int index = p.indexOf('=');
      String k;
      String v;
      if (index != -1)
      {
        k = p.substring(0, index).trim();
        v = p.substring(index+1).trim();

        // An entry with an empty value, such as "a=", is skipped.
        if (v.trim().length() == 0)
          continue;
      } else
      {
        // Bare entries are stored under "Name", so with several the last one wins. main's
        // "Jane%20Sample,a=b%20B" gives Name=Jane Sample and a=b B.
        k = "Name";
        v = p;
      }

      // A malformed escape makes the decoder throw, and the undecoded text is then kept as is.
      try
      {
      k = URLDecoder.decode(k, "UTF-8");
      } catch (Throwable t)
      {
      }

      try
      {
      v = URLDecoder.decode(v, "UTF-8");
      } catch (Throwable t)
      {
      }

      hm.put(k, v);
      
    }

    print(hm);

    return hm;
  }

  public static void main(String argv[])
  {
    ParamsParser.parseParams("Jane%20Sample,a=b%20B");
  }

  public static void print(HashMap hm)
  {
    // Keys are sorted so the log order does not depend on hash order.
    ArrayList al = new ArrayList(hm.keySet());
    Collections.sort(al);
    for(int i=0; i<al.size(); i++)
    {
      String k = (String) al.get(i);
      String v = (String) hm.get(k);
      System.out.println("[ParamsParser] ["+k+"]=["+v+"]");
    }
  }
}
