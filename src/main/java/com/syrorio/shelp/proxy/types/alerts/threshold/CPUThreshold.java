/*
 * Holds a CPU usage level (trig, default 90) and a direction flag (over, default true).
 * machineStats compares each Stats reading with them and reports the outcome through
 * updateTriggeredState. The SimplePercentThreshold getters and setters read and write these two
 * fields directly. toMessage and fromMessage carry them after the base Alert fields, and
 * getDefaultName turns them into a localised label. createCorollary copies the alert with a new ID
 * and the opposite direction, so the pair covers both sides of one level.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.threshold.generic.SimplePercentThreshold;

import java.text.NumberFormat;

import valriza.message.Message;
import utils.osstats.Stats;

/**
 * Triggers on overall CPU usage crossing a percentage threshold, either upwards or downwards
 * depending on over.
 */
public class CPUThreshold extends Alert implements SimplePercentThreshold {
   //--------------------------------------------------------------------------------------------------
   public static final String ID = "CPUTrigger";

   //--------------------------------------------------------------------------------------------------
   @Override
   public Alert createCorollary(){
      // Same threshold, opposite direction.
      CPUThreshold clone = (CPUThreshold) cloneWithNewID();
      clone.over = !clone.over;
      
      return clone;
   }
    
   @Override
   public boolean canCreateCorollary(){
      return true;
   }
   
   //--------------------------------------------------------------------------------------------------
   @Override
   public String getTypeNameKey(){
      return "ALERT_CPU_NAME";
   }
   
   //--------------------------------------------------------------------------------------------------
   @Override
   public String getTypeDescKey(){
      return "ALERT_CPU_DESC";
   }
   
   //--------------------------------------------------------------------------------------------------
   @Override
   public String getTypeIconKey(){
      return "images/svg/technology/screen.svg,48";
   }
    
   @Override
   public String getTypeOverlayKey(){
      return "images/svg/charts/meter.svg,24";
    }
   
   //--------------------------------------------------------------------------------------------------
   @Override
   public String getResourceKey(){
      return "ALERT_CONFIG_TRIGGER_CPU_LVL";
   }
    
   @Override
   public String getResourceUnit(){
      return "%";
   }

   //--------------------------------------------------------------------------------------------------
   NumberFormat pf = NumberFormat.getPercentInstance();

   @Override
   public String getDefaultName(){
      // trig is a whole-scale percentage, so it is scaled to a fraction first. For example, 90
      // becomes 0.9 and shows "90%", and 100 becomes 1.0 and is formatted as the long 1, showing
      // "100%". The default percent format shows no decimals, so 92.5 is rounded.
      double dVal = trig / 100.0;
      String value;
        
      // The check holds only when the fraction is whole, so trig values such as 0 or 100 take the
      // long branch and any other value goes through the double branch.
      if (Math.round(dVal) == dVal) {
          value = pf.format((long)dVal);
      } else {
          value = pf.format(dVal);
      }

      // The formatted value is passed as the single message argument, and over picks the over or
      // under wording.
      if(over) return Language.get("ALERT_CPU_OVER", new Object[]{value});
      return Language.get("ALERT_CPU_UNDER", new Object[]{value});
   }

   //--------------------------------------------------------------------------------------------------
   double trig = 90;
   /**
    * Together with trig, this default makes a fresh alert fire when CPU usage goes above 90.
    */
   boolean over = true;

   //--------------------------------------------------------------------------------------------------
   @Override
   public void setTriggerOnOver(boolean b){
      over = b;
   }

   //--------------------------------------------------------------------------------------------------
   @Override
   public void setTriggerPercent(double d){
      // No range check is made, so values outside 0 to 100 are stored as given.
      trig = d;
   }
   
   //--------------------------------------------------------------------------------------------------
   @Override
   public boolean getTriggerOnOver(){
      return over;
   }

   //--------------------------------------------------------------------------------------------------
   @Override
   public double getTriggerPercent(){
      return trig;
   }

   //--------------------------------------------------------------------------------------------------
   @Override
   public boolean isServerSideOnly(){
      // Returning false lets the alert be evaluated against machine statistics rather than only on
      // the server side.
      return false;
   }
   
   //--------------------------------------------------------------------------------------------------
   @Override
   public void toMessage(Message m){
      super.toMessage(m);
      // Written as trig then over; fromMessage reads the same order.
      m.append(trig);
      m.append(over);
   }
   
   //--------------------------------------------------------------------------------------------------
   @Override
   public void fromMessage(Message m){
      super.fromMessage(m);
      // These reads must follow super.fromMessage, because the base Alert fields come first in the
      // stream.
      trig = m.getNextDouble();
      over = m.getNextBoolean();
   }
   
   //--------------------------------------------------------------------------------------------------
   @Override
   public void machineStats(Stats stats){
      boolean ON;

      // The comparison is strict. A reading exactly equal to trig counts as not over, so it
      // triggers only when over is false.
      if(stats.getCpuUsagePercent() > trig) ON = over;
      else ON = !over;

      // This runs on every reading. For example, with trig 90 and over true, 95 gives true and 80
      // gives false. With over false, 80 gives true.
      updateTriggeredState(ON);
   }
}
