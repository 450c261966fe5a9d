/*
 * Builds a tree of nested named timers and prints it as a timing table. start attaches a new name
 * under the most recently started timer that is still open, and stop records the elapsed time and
 * steps back to the stopped timer's parent, so calls must nest like brackets. Names are global: a
 * name keeps the tree position of its first start wherever it is started later. dumpStats walks
 * the tree to print times, calls and shares of the parent, and mergeInto adds one hierarchy's
 * figures into another by matching names level by level.
 */
package utils.progtools.time;

import java.util.ArrayList;
import java.util.HashMap;

import utils.progtools.time.TimeSet;
import utils.progtools.time.TimeValue;

public class TimeHierarchy
  {

  /**
   * Name-to-node lookup used by start and stop; the tree itself lives in the children lists below
   * ROOT.
   */
  private final HashMap<String, HierarchyTimeElement> elements = new HashMap<>();
  private final HierarchyTimeElement ROOT = new HierarchyTimeElement();
  /**
   * New names attach under this node; it is ROOT while nothing is open.
   */
  private HierarchyTimeElement lastStartedElement = ROOT;
  /**
   * Width of the title column; zero means not yet known, and dumpStats then derives it from the
   * tree.
   */
  private int maxTitleLength = 0;
  private int maxDepth = 0;
  private int depth = 0;

  public HierarchyTimeElement getROOT()
    {
    return ROOT;
    }

  public synchronized String dumpStats()
    {
    return dumpStats(true, true, true);
    }

  public synchronized String dumpStats(boolean includeLast,
                                       boolean includeTotal,
                                       boolean includeAverage)
    {
    if (maxTitleLength == 0)
      maxTitleLength = getMaxTitleLength();
    StringBuffer buffer = new StringBuffer();
    buffer.append(TimeSet.padRight("Title", maxTitleLength + 1));
    if (includeLast)
      {
      buffer.append(TimeSet.padLeft("Last (ms)", 14));
      buffer.append(TimeSet.padLeft("(%)", 9));
      }
    if (includeTotal)
      {
      buffer.append(TimeSet.padLeft("Total (ms)", 14));
      buffer.append(TimeSet.padLeft("(%)", 9));
      }
    if (includeAverage)
      {
      buffer.append(TimeSet.padLeft("Calls", 14));
      buffer.append(TimeSet.padLeft("Average", 14));
      buffer.append(TimeSet.padLeft("(%)", 9));
      }

    buffer.append("\n");
    dumpStats(buffer, ROOT, 0, includeLast, includeTotal, includeAverage);
    return buffer.toString();
    }

  private void dumpStats(StringBuffer buffer,
                         HierarchyTimeElement element,
                         int indent,
                         boolean includeLast,
                         boolean includeTotal,
                         boolean includeAverage)
    {
    // A difference of one is tolerated because a timer may still be running while the table is
    // printed.
    if (Math.abs(element.startCalls - element.stopCalls) > 1)
      {
      System.out.println("Timer " + element.timerName + " start:"
                                 + element.startCalls + " != stop:"
                                 + element.stopCalls);
      }

    StringBuilder prefix = new StringBuilder();

    // Top-level timers get " |-> " alone and each deeper level adds four spaces, so a timer at
    // indent 3 starts with eight spaces.
    if (indent == 1)
      {
      prefix = new StringBuilder(" |-> ");
      }
    else
      {
      for (int i = 1; i < indent; i++)
        {
        prefix.append("    ");
        }
      prefix.append(" |-> ");
      }

    if (element != ROOT)
      {
      TimeValue value = element.timeValue;
      if (value.calls == 0)
        {
        buffer.append(prefix).append(element.timerName).append(" -> Started but " +
                                                                       "never " +
                                                                       "stopped\n");
        }
      else
        {
        String lastPerc = "-";
        String totalPerc = "-";

        // Shares use integer division against the parent and show "-" when the parent's time is
        // zero, e.g. 30 ms under 120 ms gives (25 %).
        if (element.parent.timeValue.lastTime != 0)
          {
          long lastp = (100 * value.lastTime / element.parent.timeValue
                  .lastTime);
          lastPerc = "(" + lastp + " %)";
          }
        if (element.parent.timeValue.totalTime != 0)
          {
          long totalp = (100 * value.totalTime / element.parent.timeValue
                  .totalTime);
          totalPerc = "(" + totalp + " %)";
          }

        // The title width drops by four per level while the prefix grows by four, so the columns
        // after the title stay aligned.
        buffer.append(prefix).append(TimeSet.padRight(element.timerName.trim(), maxTitleLength - (4 * indent)));

        if (includeLast)
          {
          buffer.append(TimeSet.padLeft(value.lastTime + "", 14));
          buffer.append(TimeSet.padLeft(lastPerc, 9));
          }
        if (includeTotal)
          {
          buffer.append(TimeSet.padLeft(value.totalTime + "", 14));
          buffer.append(TimeSet.padLeft(totalPerc, 9));
          }
        if (includeAverage)
          {
          buffer.append(TimeSet.padLeft(value.calls + "", 14));
          double avg = ((double) value.totalTime / (double) value.calls);
          // Averages under 10 ms keep three decimals, e.g. 25 ms over 4 calls prints 6.250; larger
          // ones use integer division, so 250 over 4 prints 62.
          if (avg < 10d)
            {
            String avgStr = String.format("%.3f", avg);
            buffer.append(TimeSet.padLeft(avgStr, 14));
            }
          else
            {
            buffer.append(TimeSet.padLeft((value.totalTime / value.calls) +
                                                  "", 14));
            }
          buffer.append(TimeSet.padLeft(totalPerc, 9));
          }

        buffer.append("\n");
        }
      }

    for (HierarchyTimeElement child : element.children)
      {
      dumpStats(buffer, child, indent + 1, includeLast, includeTotal,
                includeAverage);
      }
    }

  private int getMaxTitleLength()
    {
    return getMaxTitleLength(ROOT, 0);
    }

  private int getMaxTitleLength(HierarchyTimeElement element, int depth)
    {
    int length = 0;
    if (element.timerName != null)
      length = element.timerName.length() + 2 + (depth) * 5;
    for (HierarchyTimeElement child : element.children)
      {
      int maxChildLength = getMaxTitleLength(child, depth + 1);
      length = Math.max(maxChildLength, length);
      }
    return length;
    }

  public synchronized void start(String timerName)
    {
    // Raised before the lookup, so top-level timers count as depth 1 in the width formula.
    depth++;
    HierarchyTimeElement element = elements.get(timerName);
    if (element == null)
      {
      element = new HierarchyTimeElement();
      element.parent = lastStartedElement;
      element.timerName = timerName;
      lastStartedElement.children.add(element);
      elements.put(timerName, element);
      maxTitleLength = Math.max(maxTitleLength,
                                (timerName.length() + 2 + (5 * depth)));
      }
    // Restarting the element's time here means stop measures from the latest start of this name.
    element.timeValue.time.reset();
    element.startCalls ++;
    lastStartedElement = element;
    maxDepth = Math.max(depth, maxDepth);
    }

  public synchronized void stopLast()
    {
    // When nothing is open this is ROOT, whose null name makes stop print its warning and still
    // lower depth.
    if (lastStartedElement != null)
      stop(lastStartedElement.timerName);
    }

  public synchronized void stop(String timerName)
    {
    HierarchyTimeElement element = elements.get(timerName);
    if (element == null)
      {
      System.out.println("[TimeHierarchy] Stopping time element without " +
                                 "previously starting it (" + timerName + ")!");
      }
    else
      {
      element.timeValue.lastTime = element.timeValue.time.lap();
      element.timeValue.totalTime += element.timeValue.lastTime;
      element.timeValue.calls ++;
      // Moves to the stopped node's parent, not to whatever was open before it, so stopping out of
      // order changes where new names attach.
      lastStartedElement = element.parent;
      element.stopCalls ++;
      }
    // Lowered even for an unknown name, so depth still moves once for each stop call.
    depth--;
    }
  
  public void mergeInto(TimeHierarchy target)
    {
    mergeInto(ROOT, target.ROOT);
    }
  
  private void mergeInto(HierarchyTimeElement source, HierarchyTimeElement target)
    {
    target.startCalls += source.startCalls;
    target.stopCalls += source.stopCalls;
    target.timeValue.totalTime += source.timeValue.totalTime;
    target.timeValue.calls += source.timeValue.calls;
    // The last time is replaced by the source's, while totals and counts are added.
    target.timeValue.lastTime = source.timeValue.lastTime;
    for(int i = 0; i < source.children.size(); i++)
      {
      HierarchyTimeElement sourceChild = source.children.get(i);
      //Find child, or create one in the same place.
      HierarchyTimeElement targetChild = null;
      for(HierarchyTimeElement child : target.children)
        if (child.timerName.equals(sourceChild.timerName))
          {
          targetChild = child;
          break;
          }
      if (targetChild == null)
        {
        targetChild = new HierarchyTimeElement();
        targetChild.timerName = sourceChild.timerName;
        targetChild.parent = target;
        // Inserted at the source child's index so that new target children follow the source's
        // order.
        target.children.add(i, targetChild);
        }
      //Then merge downwards
      mergeInto(sourceChild, targetChild);
      }
    }

  public static class HierarchyTimeElement
    {

    public final TimeValue timeValue = new TimeValue();
    public final ArrayList<HierarchyTimeElement> children = new
                                                                    ArrayList<>();
    public String timerName;
    public HierarchyTimeElement parent;
    public int startCalls = 0;
    public int stopCalls = 0;
    }
  }
