/*
 * Batches session events and sends them to the server from a background thread. sendEvent queues
 * an event under LOCK and starts a send thread if none is running. The thread wakes every three
 * seconds or when notified, takes everything queued, sends it as one batch, and ends when it wakes
 * to an empty queue. Each batch is a Message holding the target session's start time and ID
 * followed by each event's message, sent through the TechUI client if one exists, otherwise
 * through the web transactor.
 */
package com.syrorio.shelp.common.sessionevents;

import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.tech.TechInstance;
import com.syrorio.shelp.util.WebTransactor;

import java.util.ArrayList;

import valriza.message.Message;

public class SessionEventSender {
    /**
     * Guards both events and sendThread, and is also the monitor the send thread waits on.
     */
    private final Object LOCK = new Object();
    private final ArrayList<SessionEvent> events = new ArrayList<>();
    private final AbstractSession target;
    private final Controller controller;
    /**
     * Null while no thread is running; the thread sets it back to null under LOCK when it finds
     * the queue empty, so a later sendEvent starts a new thread.
     */
    private SessionEventSendThread sendThread = null;


    public SessionEventSender(AbstractSession target, Controller controller) {
        this.target = target;
        this.controller = controller;
    }

    public void sendEvent(SessionEvent event) {
        synchronized (LOCK) {
            events.add(event);
            if (sendThread == null)
                sendThread = new SessionEventSendThread();
        }
    }

    /**
     * Sets die and wakes the thread, so its current wait ends early; it then sends whatever is
     * queued and its loop stops. If no thread exists, nothing is woken.
     */
    public void sendAllNowAndDie() {
        synchronized (LOCK) {
            if (sendThread != null)
                sendThread.die = true;
            LOCK.notify();
        }
    }

    private class SessionEventSendThread extends Thread {
        private boolean die = false;

        public SessionEventSendThread() {
            // The thread starts itself in its constructor, so creating it inside sendEvent is
            // enough to launch it.
            start();
        }

        public void run() {
            while (!die) {
                synchronized (LOCK) {
                    try {
                        // Waits up to 3000 ms, so events added during that window go out together
                        // in one batch.
                        LOCK.wait(3000L);
                    } catch (InterruptedException ignored) {}
                }
                ArrayList<SessionEvent> newEvents;
                synchronized (LOCK) {
                    // The queue is checked and sendThread cleared in the same locked block, so an
                    // event added afterwards starts a new thread rather than sitting in a queue
                    // nobody drains.
                    if (events.size() == 0) {
                        sendThread = null;
                        return;
                    }
                    // The events are copied and the queue cleared under the lock, so sending
                    // happens outside it and sendEvent never waits on the network.
                    newEvents = new ArrayList<SessionEvent>(events);
                    events.clear();
                }
                sendEventsToServer(newEvents);
            }
        }

        private void sendEventsToServer(ArrayList<SessionEvent> events) {
            System.out.println("[SessionEventSender] Sending " + events.size() + " session events to the server...");
            Message newEvents = new Message();
            newEvents.append(target.getStartTime());
            newEvents.append(target.getSessionID());
            for (SessionEvent event : events)
                newEvents.append(event.toMessage());
            // Try the TechUI client first, then the web transactor; retry a few times if neither is available
            for (int i=0; i<6; i++) {
                // There are up to six attempts, each followed by a wait of about 3 s, so a batch
                // that neither route can take is dropped after roughly 18 seconds.
                if (TechInstance.TECH_UI_INSTANCE != null) {
                    TechClient client = TechInstance.TECH_UI_INSTANCE.getTechClient();
                    try {
                        client.sendSessionEvents(newEvents);
                        // A successful send through TechUI ends the method; a failure falls
                        // through to the web transactor in the same attempt.
                        return;
                    } catch (Throwable t) {
                        System.out.println("[SessionEventSender] Failed to send events via TechUI: " + t.getMessage());
                    }
                }
                WebTransactor webTransactor = controller.getWebTransactor();
                if (webTransactor != null) {
                    try {
                        webTransactor.sendSessionEvents(newEvents);
                    } catch (Throwable t) {
                        System.out.println("[SessionEventSender] Failed to send events via WebTransactor: " + t.getMessage());
                    }
                    // This returns whether the web send succeeded or threw, so once a web
                    // transactor exists the batch is tried through it only once.
                    return;
                }
                System.out.println("[SessionEventSender] Unable to send session events via TechClient or WebTransactor (" + (i+1) + "/6)");
                // A notify from sendAllNowAndDie cuts this pause short.
                synchronized (LOCK) {
                    try {
                        LOCK.wait(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
