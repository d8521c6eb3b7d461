/*
 * Serializes listener callbacks. Producers call enqueue with events whose sequence numbers must
 * rise strictly, and a later drain call delivers the queued events one at a time, in FIFO order,
 * to the listener set that matches each event's type. Only one thread drains at a time. A drain
 * call made while a loop is running, including one made from inside a listener, returns at once
 * and leaves its events to the running loop. Listener failures go to the exception observer and do
 * not stop delivery to the remaining listeners.
 */
package com.veltenia.cast.internal.runtime;

import com.veltenia.cast.events.QuickCastDiscoveryDeviceEvent;
import com.veltenia.cast.events.QuickCastDiscoveryEvent;
import com.veltenia.cast.events.QuickCastEvent;
import com.veltenia.cast.events.QuickCastPlaybackEvent;
import com.veltenia.cast.events.QuickCastReceiverEvent;
import com.veltenia.cast.events.QuickCastSessionEvent;
import com.veltenia.cast.receiver.QuickCastDiscoveryDeviceListener;
import com.veltenia.cast.receiver.QuickCastDiscoveryListener;
import com.veltenia.cast.receiver.QuickCastPlaybackListener;
import com.veltenia.cast.receiver.QuickCastReceiverListener;
import com.veltenia.cast.receiver.QuickCastSessionListener;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

/** Single logical serializer for all public event callbacks. */
public final class QuickCastEventDispatcher {
    /**
     * Guards queue, draining and lastEnqueuedSequence; the listener sets are copy-on-write and are
     * read and changed without this lock.
     */
    private final Object queueLock = new Object();
    private final ArrayDeque<QuickCastEvent> queue = new ArrayDeque<>();
    private final CopyOnWriteArraySet<QuickCastReceiverListener> receiverListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<QuickCastSessionListener> sessionListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<QuickCastPlaybackListener> playbackListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<QuickCastDiscoveryListener> discoveryListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<QuickCastDiscoveryDeviceListener> discoveryDeviceListeners = new CopyOnWriteArraySet<>();
    private final ListenerExceptionObserver exceptionObserver;
    /**
     * True while some thread runs the drain loop; it is set and cleared only under queueLock, so a
     * second drain call can see it and return.
     */
    private boolean draining;
    /**
     * Highest sequence accepted so far; it starts at 0, so the first event must carry a sequence
     * of at least 1.
     */
    private long lastEnqueuedSequence;

    /**
     * Called once per failing listener call with the event being delivered; the thrown Throwable
     * itself is not passed on.
     */
    interface ListenerExceptionObserver {
        void onListenerException(QuickCastEvent event);
    }

    QuickCastEventDispatcher(ListenerExceptionObserver exceptionObserver) {
        this.exceptionObserver = Objects.requireNonNull(exceptionObserver, "exceptionObserver");
    }

    /**
     * A second add of an equal listener is ignored, so a listener gets each event at most once per
     * set; because dispatch iterates a snapshot, an add or remove during delivery takes effect
     * from the next event.
     */
    public void addReceiverListener(QuickCastReceiverListener listener) {
        receiverListeners.add(Objects.requireNonNull(listener, "listener"));
    }
    public void removeReceiverListener(QuickCastReceiverListener listener) {
        receiverListeners.remove(Objects.requireNonNull(listener, "listener"));
    }
    public void addSessionListener(QuickCastSessionListener listener) {
        sessionListeners.add(Objects.requireNonNull(listener, "listener"));
    }
    public void removeSessionListener(QuickCastSessionListener listener) {
        sessionListeners.remove(Objects.requireNonNull(listener, "listener"));
    }
    public void addPlaybackListener(QuickCastPlaybackListener listener) {
        playbackListeners.add(Objects.requireNonNull(listener, "listener"));
    }
    public void removePlaybackListener(QuickCastPlaybackListener listener) {
        playbackListeners.remove(Objects.requireNonNull(listener, "listener"));
    }
    public void addDiscoveryListener(QuickCastDiscoveryListener listener) {
        discoveryListeners.add(Objects.requireNonNull(listener, "listener"));
    }
    public void removeDiscoveryListener(QuickCastDiscoveryListener listener) {
        discoveryListeners.remove(Objects.requireNonNull(listener, "listener"));
    }
    public void addDiscoveryDeviceListener(QuickCastDiscoveryDeviceListener listener) {
        discoveryDeviceListeners.add(Objects.requireNonNull(listener, "listener"));
    }
    public void removeDiscoveryDeviceListener(QuickCastDiscoveryDeviceListener listener) {
        discoveryDeviceListeners.remove(Objects.requireNonNull(listener, "listener"));
    }

    /** Enqueues an already stamped event; no listener is invoked on this caller stack. */
    void enqueue(QuickCastEvent event) {
        Objects.requireNonNull(event, "event");
        synchronized (queueLock) {
            // The check and the store share one lock, so concurrent enqueues cannot both pass with
            // equal or out-of-order sequences; after 5 is accepted, 5 or 4 throws and is not
            // queued, while 6 is queued.
            long sequence = event.getContext().getEventSequence();
            if (sequence <= lastEnqueuedSequence) {
                throw new IllegalArgumentException("eventSequence must be strictly increasing");
            }
            lastEnqueuedSequence = sequence;
            queue.addLast(event);
        }
    }

    /** Drains at most one non-reentrant callback loop; re-entrant calls enqueue only. */
    void drain() {
        // Claims the drain role under the lock; a re-entrant or concurrent caller sees draining
        // and returns, relying on the running loop to pick up what it queued.
        synchronized (queueLock) {
            if (draining) {
                return;
            }
            draining = true;
        }
        while (true) {
            QuickCastEvent event;
            // Polling and clearing draining happen in one locked step, so a concurrently enqueued
            // event is either taken by this loop or left for a later drain call, which will find
            // draining false.
            synchronized (queueLock) {
                event = queue.pollFirst();
                if (event == null) {
                    draining = false;
                    return;
                }
            }
            // Runs outside the lock, so a listener can call enqueue and drain without deadlocking
            // on queueLock.
            dispatch(event);
        }
    }

    long getLastEnqueuedSequence() {
        synchronized (queueLock) {
            return lastEnqueuedSequence;
        }
    }

    /**
     * Takes only the first type that matches, in this order; an event matching none of these types
     * reaches no listener.
     */
    private void dispatch(QuickCastEvent event) {
        if (event instanceof QuickCastReceiverEvent) {
            for (QuickCastReceiverListener listener : receiverListeners) {
                invoke(event, () -> listener.onReceiverEvent((QuickCastReceiverEvent) event));
            }
        } else if (event instanceof QuickCastSessionEvent) {
            for (QuickCastSessionListener listener : sessionListeners) {
                invoke(event, () -> listener.onSessionEvent((QuickCastSessionEvent) event));
            }
        } else if (event instanceof QuickCastPlaybackEvent) {
            for (QuickCastPlaybackListener listener : playbackListeners) {
                invoke(event, () -> listener.onPlaybackEvent((QuickCastPlaybackEvent) event));
            }
        } else if (event instanceof QuickCastDiscoveryEvent) {
            for (QuickCastDiscoveryListener listener : discoveryListeners) {
                invoke(event, () -> listener.onDiscoveryEvent((QuickCastDiscoveryEvent) event));
            }
        } else if (event instanceof QuickCastDiscoveryDeviceEvent) {
            for (QuickCastDiscoveryDeviceListener listener : discoveryDeviceListeners) {
                invoke(event, () -> listener.onDiscoveryDeviceEvent((QuickCastDiscoveryDeviceEvent) event));
            }
        }
    }

    /**
     * Catches every Throwable, Errors included; an exception escaping here would leave draining
     * true, and no later drain call would ever deliver again. A failure in the observer itself is
     * also swallowed.
     */
    private void invoke(QuickCastEvent event, ListenerInvocation invocation) {
        try {
            invocation.invoke();
        } catch (Throwable ignored) {
            try {
                exceptionObserver.onListenerException(event);
            } catch (Throwable observerIgnored) {
                // Diagnostic observers are best-effort; public dispatch continues.
            }
        }
    }

    private interface ListenerInvocation {
        void invoke();
    }
}
