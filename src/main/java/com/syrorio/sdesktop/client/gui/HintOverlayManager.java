/*
 * Drives three text hints (centre, top, bottom) through a timed fade-in, hold and fade-out, using
 * one background runner thread. Each setter stores the text on its Hint and calls
 * startThreadIfRequired, which either starts the runner or wakes it through LOCK. The runner steps
 * every Hint with iterate, passes all three to each listener, then waits on LOCK until the
 * earliest pending nextEvent. It exits when no hint has a message or none has a pending event, and
 * a later setter starts a new thread.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.CentralDebugging;

import java.util.ArrayList;

public class HintOverlayManager implements Runnable {

   /**
    * Monitor the runner waits on and setters notify; it also guards runnerThread, which is set
    * back to null under it when the runner exits.
    */
   private final Object LOCK = new Object();

   private Thread runnerThread = null;

   /**
    * Listeners are called on the runner thread after every iteration round, not on the caller's
    * thread.
    */
   private ArrayList<HintOverlayListener> listeners = new ArrayList<>();

   /**
    * implement this to get hint updates and interpret them in the panel.
    */
   public static interface HintOverlayListener {
      /**
       * Receives the live Hint objects in centre, top, bottom order; read message, alpha, showing
       * and showProgressIcon to paint them.
       */
      public void updateHints(Hint centreHint, Hint topHint, Hint bottomHint);
   }

   /**
    * Returns the live topHint object, whose fields keep changing as the runner fades it.
    */
   public Hint getTopLeftHint() {
      return topHint;
   }
   public Hint getCentreHint() {
      return centreHint;
   }
   public Hint getBottomHint() {
      return bottomHint;
   }

   /**
    * Per-slot fade state machine: iterate advances it one step and setMessage restarts it, both
    * under the Hint's own monitor.
    */
   public class Hint {
      /**
       * message lines
       */
      public String message[];
      /**
       * alpha, 0-255
       */
      public int alpha;
      /**
       * true to show, false to hide
       */
      public boolean showing;
      /**
       * Absolute time the full-opacity hold ends, or Long.MAX_VALUE to hold until replaced.
       */
      private long showUntil;
      /**
       * Hold duration in ms once alpha reaches 255; zero or less means no time limit.
       */
      private long showFor;
      /**
       * Absolute time iterate next does work; 0 means nothing is scheduled, so the next call acts
       * at once.
       */
      private long nextEvent;
      public boolean showProgressIcon = false;

      public void iterate() {
         synchronized (this) {
            // Empty slot: nothing to animate, and nextEvent is left as it is.
            if (message == null || message[0] == null) {
               return;
            }
            // Calls before the due time do nothing, so the runner can iterate all three hints
            // whenever any one is due.
            if (nextEvent > 0 && System.currentTimeMillis() < nextEvent) {
               return;
            }
            if (showing) {
               if (alpha < 255) {
                  // Fades in by 20 per 20 ms step: from 0 it goes 20, 40 ... 240, 260, clamped to
                  // 255 on the 13th step, about 260 ms.
                  alpha += 20;
                  if (alpha >= 255) {
                     alpha = Math.min(255, alpha);
                     // Full opacity reached: schedule the end of the hold, or with no limit clear
                     // nextEvent so this hint no longer asks the runner to wake.
                     if (showFor > 0) {
                        this.showUntil = System.currentTimeMillis() + showFor;
                        this.nextEvent = showUntil;
                     } else {
                        this.showUntil = Long.MAX_VALUE;
                        nextEvent = 0;
                     }
                  } else {
                     nextEvent = System.currentTimeMillis() + 20;
                  }
               } else {
                  // Hold over: the next step starts the fade-out.
                  if (System.currentTimeMillis() > showUntil) {
                     this.showing = false;
                     nextEvent = System.currentTimeMillis() + 20;
                  } else {
                     // nextEvent is 0 here after setMessage on a hint already at 255, so the hold
                     // timer restarts from now for the new text.
                     if (nextEvent == 0) {
                        if (showFor > 0) {
                           this.showUntil = System.currentTimeMillis() + showFor;
                           this.nextEvent = showUntil;
                        } else {
                           this.showUntil = Long.MAX_VALUE;
                           nextEvent = 0;
                        }
                     }
                  }
               }
            } else {
               // Fade-out finished: clearing message lets the runner stop once every slot is
               // empty.
               if (alpha == 0) {
                  message = null;
                  nextEvent = 0;
               } else {
                  // From 255 it drops 235, 215 ... 15, then clamps to 0 on the 13th step; the step
                  // after that clears the message.
                  this.alpha = Math.max(0, this.alpha - 20);
                  nextEvent = System.currentTimeMillis() + 20;
               }
            }
         }
      }

      /**
       * Wraps a single line as a one-element array.
       */
      public void setMessage(String message, long showTimeMS, final boolean showProgressIcon) {
         setMessage(new String[] { message }, showTimeMS, showProgressIcon);
      }
      /**
       * message must be non-null, and a null first line clears the slot. The fade resumes upward
       * from the current alpha, so new text set during a fade-out comes back without a jump.
       */
      public void setMessage(String[] message, long showTimeMS, boolean showProgressIcon) {
         synchronized (this) {
            if (CentralDebugging.GUI_OVERLAYS_DEBUG) {
               System.out.println("[Overlays] Setting message:" + message + " showTimeMS:" + showTimeMS + " progress:" + showProgressIcon);
            }
            this.message = message;
            if (message[0] == null) {
               this.message = null;
            }
            this.showProgressIcon = showProgressIcon;
            // Clearing nextEvent makes the next iterate act at once instead of waiting on the old
            // schedule.
            this.nextEvent = 0;
            this.showFor = showTimeMS;
            showing = true;
         }
      }
   }

   /**
    * Each slot is an inner Hint bound to this manager; the getters and listeners see these same
    * instances.
    */
   private Hint centreHint = new Hint();
   private Hint topHint = new Hint();
   private Hint bottomHint = new Hint();


   public void addOverlayListener(HintOverlayListener listener) {
      listeners.add(listener);
   }

   /**
    * Set a message in the TOP LEFT. This can be a status message.
    */
   public void setTopHint(final String message, final long showTimeMS) {
      topHint.setMessage(message, showTimeMS, false);
      // Starts or wakes the runner so the new text fades in without waiting out the current sleep.
      startThreadIfRequired();
   }

   /**
    * Set a message in the CENTRE with an optional progress icon. Use
    * showTimeMS = 0 to show indefinitely.
    */
   public void setCentreHint(final String message, final long showTimeMS, boolean showProgress) {
      centreHint.setMessage(message, showTimeMS, showProgress);
      startThreadIfRequired();
   }

   /**
    * Set message lines in the CENTRE with an optional progress icon. Use
    * showTimeMS = 0 to show indefinitely.
    */
   public void setCentreHint(final String[] messages, final long showTimeMS, boolean showProgress) {
      centreHint.setMessage(messages, showTimeMS, showProgress);
      startThreadIfRequired();
   }

   /**
    * Set a message in the BOTTOM.
    */
   public void setBottomHint(String message, long showTimeMS) {
      bottomHint.setMessage(message, showTimeMS, false);
      startThreadIfRequired();
   }

   /**
    * re/start the fader/signaller thread.
    */
   public void startThreadIfRequired() {
      synchronized (LOCK) {
         // Nothing to animate, so no thread is started; setting a null line leads here.
         if (topHint.message == null && bottomHint.message == null && centreHint.message == null) {
            if (CentralDebugging.GUI_OVERLAYS_DEBUG) {
               System.out.println("[Overlays] [WARNING] Asked to start the overlays thread, but no overlay is set?");
            }
            return;
         }
         // A null reference means no runner is active, so a fresh one is started.
         if (this.runnerThread == null) {
            if (CentralDebugging.GUI_OVERLAYS_DEBUG) {
               System.out.println("[Overlays] Starting overlays runner thread");
            }
            runnerThread = new Thread(this);
            runnerThread.start();
            return;
         }
         if (CentralDebugging.GUI_OVERLAYS_DEBUG) {
            System.out.println("[Overlays] Notifying overlays runner thread");
         }
         synchronized (LOCK) {
            // Wakes a runner blocked in LOCK.wait so it re-reads the reset nextEvent values at
            // once.
            LOCK.notify();
         }
      }
   }

   @Override
   public void run() {
      try {
         while (true) {
            // All slots empty: exit, and the finally block clears runnerThread.
            if (topHint.message == null && centreHint.message == null && bottomHint.message == null) {
               return;
            }
            if (CentralDebugging.GUI_OVERLAYS_DEBUG) {
               System.out.println("[Overlays] [Processor] Iterating...");
            }
            topHint.iterate();
            centreHint.iterate();
            bottomHint.iterate();
            if (CentralDebugging.GUI_OVERLAYS_DEBUG) {
               System.out.println("[Overlays] [Processor] Notifying listeners...");
            }
            // Each listener gets all three hints every round, including ones that did not change.
            for (HintOverlayListener listener : listeners) {
               listener.updateHints(this.centreHint, topHint, bottomHint);
            }
            synchronized (LOCK) {
               // Earliest positive nextEvent across the slots; a hint with 0 has nothing
               // scheduled. Example: top due at t+20 and centre at t+3000 gives t+20.
               long nextEvent = Long.MAX_VALUE;
               if (this.topHint.nextEvent > 0) {
                  nextEvent = Math.min(nextEvent, this.topHint.nextEvent);
               }
               if (this.centreHint.nextEvent > 0) {
                  nextEvent = Math.min(nextEvent, this.centreHint.nextEvent);
               }
               if (this.bottomHint.nextEvent > 0) {
                  nextEvent = Math.min(nextEvent, this.bottomHint.nextEvent);
               }
               if (this.topHint.nextEvent < nextEvent) {
                  topHint.nextEvent = 0;
               }
               if (this.centreHint.nextEvent < nextEvent) {
                  centreHint.nextEvent = 0;
               }
               if (this.bottomHint.nextEvent < nextEvent) {
                  bottomHint.nextEvent = 0;
               }
               if (CentralDebugging.GUI_OVERLAYS_DEBUG) {
                  System.out.println("[Overlays] [Processor] Next event is " + nextEvent);
               }
               if (nextEvent < Long.MAX_VALUE) {
                  try {
                     // A due time already past gives 0, and the loop iterates again without
                     // waiting.
                     long sleep = Math.max((nextEvent - System.currentTimeMillis()), 0);
                     if (CentralDebugging.GUI_OVERLAYS_DEBUG) {
                        System.out.println("[Overlays] [Processor] Sleeping for " + sleep);
                     }
                     if (sleep > 0) {
                        // wait releases LOCK, so startThreadIfRequired can notify and cut the
                        // sleep short.
                        LOCK.wait(sleep);
                     }
                  } catch (InterruptedException e) {
                     // An interrupt is only logged; the loop carries on.
                     e.printStackTrace();
                  }
               } else {
                  // No slot has a pending event, for example every shown hint is holding with no
                  // time limit, so the runner stops and a later setter starts a new one.
                  this.runnerThread = null;
                  return;
               }
            }
         }
      } finally {
         // Clears the reference on every exit path, including an exception thrown by a listener.
         synchronized (LOCK) {
            runnerThread = null;
         }
      }
   }
}
