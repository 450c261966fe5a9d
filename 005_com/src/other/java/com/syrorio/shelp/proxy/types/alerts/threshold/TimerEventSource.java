/*
 * An alert that fires on every timer tick: each timePassed call reports this alert to the shared
 * GlobalEvents instance unconditionally. Its message form holds nothing beyond what the Alert base
 * class writes and reads.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.GlobalEvents;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialisationMetadata;

import valriza.message.Message;

public class TimerEventSource extends Alert
{
  public static final Object ID = "TimerTrigger";
  
  @Override
  public String getReason()
  {
    return "${ALERT_CONTEXT_TIMER}";
  }

  @Override
  public void timePassed()
  {
    GlobalEvents.get().alertTriggered(this);
  }
  
  @Override
  public void toMessage(Message m, ResourceSerialisationMetadata serialisationMetadata)
  {
    super.toMessage(m, serialisationMetadata);
  }

  @Override
  public void fromMessage(Message m)
  {
    super.fromMessage(m);
  }
}
