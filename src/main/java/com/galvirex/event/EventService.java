/*
 * Routes named events to registered handler objects within the process. Handlers are stored per
 * event under a lowercased event name and keyed by a handler id, so registration, firing and
 * removal all match event names regardless of case. A second map from id back to event name lets a
 * handler be removed by id alone. Ids come from a static counter shared by every instance, while
 * the usual entry point is the single instance that getInstance creates lazily. Firing a whole
 * event runs over a snapshot of its handler ids and catches each handler's exceptions separately,
 * so one failing handler does not stop the others.
 */
package com.galvirex.event;

import android.util.Log;

import java.util.Hashtable;
import java.util.Map;

public class EventService {

    /**
     * Event names and payload keys used across the app; since names are lowercased on add and
     * fire, "ActivityOnCreate" and "activityoncreate" reach the same listeners.
     */
    public static final String FOCUS = "focus";
    public static final String LOST_FOCUS = "lostFocus";

    public static final String ACTION_BUTTON_PRESSED                    = "keyboard_actionButtonPressed";

    public static final String MODAL_WILL_SHOW                          = "modalwillshow";
    public static final String MODAL_DID_SHOW                           = "modaldidshow";
    public static final String MODAL_WILL_CLOSE                         = "modalwillclose";
    public static final String MODAL_DID_CLOSE                          = "modaldidclose";

    public static final String DRAWER_WILL_SHOW                         = "drawerwillshow";
    public static final String DRAWER_DID_SHOW                          = "drawerdidshow";
    public static final String DRAWER_WILL_CLOSE                        = "drawerwillclose";
    public static final String DRAWER_DID_CLOSE                         = "drawerdidclose";

    public static final String LAYER_WILL_CHANGE                        = "layerwillchange";
    public static final String LAYER_DID_CHANGE                         = "layerdidchange";

    public static final String ACTIVITY_ON_CREATE                       = "ActivityOnCreate";
    public static final String ACTIVITY_ON_START                        = "ActivityOnStart";
    public static final String ACTIVITY_ON_PAUSE                        = "ActivityOnPause";
    public static final String ACTIVITY_ON_RESUME                       = "ActivityOnResume";
    public static final String ACTIVITY_ON_DESTROY                      = "ActivityOnDestroy";
    public static final String ACTIVITY_ON_ACTIVITY_RESULT              = "ActivityOnActivityResult";

    public static final String WEB_VIEW_PRELOADED                    = "webviewpreloaded";
    public static final String WEB_VIEW_CREATED                        = "webviewcreated";
    public static final String WEB_VIEW_UNLOADED                        = "webviewunloaded";

    public static final String EVENT_SCREEN_ALERT_DID_SHOW              = "screenalertdidshow";

    public static final String WEBVIEW = "webview";
    public static final String SOURCE = "source";
    public static final String TARGET = "target";

    public static final String DRAWER = "drawer";

    /**
     * Log tag for the null-handler and handler-failure messages.
     */
    private static final String TAG = EventService.class.getName();

    /**
     * Maps a lowercased event name to a map of handler id to handler; an inner map is created on
     * the first registration for that event and is kept when its handlers are removed one by one.
     */
    private Map<String, Map<String, EventHandlerInterface>> mListenersMap;
    /**
     * Holds the latest event name each id was registered under; only removeEventListenerById reads
     * it.
     */
    private Map<String, String> mEventHandlerIdsToEventsMap;  // eventHandlerId  -> eventname

    private static EventService sInstance = null;

    /**
     * Starts at a random value from 0 to 100, is shared by all instances and is never reset by
     * clear, so ids such as "generated_eventHandlerId_43" keep increasing for the life of the
     * process.
     */
    private static long autoEventIdCounter = Math.round(Math.random() * 100);

    /**
     * call receives the context object given to fireEvent, which is null when the event is fired
     * through fireEvent(String).
     */
    public static interface EventHandlerInterface {
        public void call(Object context);

        /**
         * EventService holds event handler IDs.
         *
         * @param eventHandlerId eventHandlerId auto-assigned by EventService
         */
        public void setEventHandlerId(String eventHandlerId);

        public String getEventHandlerId();
    }

    /**
     * Base class that only stores the id handed over by addEventListener; subclasses supply call.
     */
    public static abstract class EventHandler implements EventHandlerInterface {
        private String mEventHandlerId;

        public void setEventHandlerId(String eventHandlerId) {
            mEventHandlerId = eventHandlerId;
        }

        public String getEventHandlerId() {
            return mEventHandlerId;
        }
    }

    public EventService() {

        mListenersMap = new Hashtable<String, Map<String, EventHandlerInterface>>();

        mEventHandlerIdsToEventsMap = new Hashtable<String, String>();

    }

    /**
     * Drops every listener and id mapping but leaves the id counter as it is.
     */
    public void clear() {
        mListenersMap.clear();
        mEventHandlerIdsToEventsMap.clear();
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards;
     * instances built with the public constructor are separate and do not see its listeners.
     */
    public static EventService getInstance() {
        if (sInstance == null) {
            sInstance = new EventService();
        }

        return sInstance;
    }

    private String createEventHandlerId() {
        // Incremented before use, so the first id is one above the starting value.
        autoEventIdCounter++;

        return "generated_eventHandlerId_" + autoEventIdCounter;
    }

    /**
     * Adds the specified event listener for the specified event.
     *
     * @param event the name of the event that will wait for
     * @param eventHandler   The listener
     * @return String    the eventHandlerId (auto-assigned by EventService)
     */
    public synchronized String addEventListener(String event, EventHandlerInterface eventHandler) {
        // Each call gets a fresh id, so adding the same handler twice registers it under two ids
        // and it is called twice per fire.
        String eventHandlerId = createEventHandlerId();

        return addEventListener(event, eventHandlerId, eventHandler);
    }

    /**
     * @param event           the name of the event that will wait for
     * @param eventHandlerId  the eventHandlerId id to use to reference this listener
     * @param eventHandler    The listener. Must not be null
     * @return the eventHandlerId
     */
    public synchronized String addEventListener(String event, String eventHandlerId, EventHandlerInterface eventHandler) {

        // A null handler is rejected before any map is touched, so the failed call leaves no
        // partial registration.
        if (eventHandler == null) {
            Log.d(TAG, "addEventListener() called for event" + event + " with eventHandler null!");
            throw new RuntimeException("eventHandler cannot be null!");
        }

        // The event key is stored in lowercase; a null event throws NullPointerException here.
        String eventKey = event.toLowerCase();

        Map<String, EventHandlerInterface> listeners = this.mListenersMap.get(eventKey);

        if (listeners == null) {
            listeners = new Hashtable<String, EventHandlerInterface>();

            this.mListenersMap.put(eventKey, listeners);
        }

        // Reusing an id for the same event replaces the earlier handler instead of adding a second
        // one.
        listeners.put(eventHandlerId, eventHandler);

        mapEventHandlerIdToEventName(eventHandlerId, eventKey);

        // The handler receives its id only after it is in both maps, so the id it reports can be
        // passed to removeEventListenerById.
        eventHandler.setEventHandlerId(eventHandlerId);

        return eventHandlerId;
    }

    private void mapEventHandlerIdToEventName(String eventHandlerId, String event) {
        mEventHandlerIdsToEventsMap.put(eventHandlerId, event);
    }

    public synchronized void fireEvent(String event) {
        // Same as fireEvent(event, null): every handler of the event gets a null context.
        fireEvent(event, null);
    }

    // Fires the event to a single listener; handler errors are logged, not rethrown.
    public synchronized void fireEvent(String event, String eventHandlerId, Object eventContext) {
        // Lowercased here as well, because callers may pass any case.
        event  = event.toLowerCase();

        Map<String, EventHandlerInterface> listeners = this.mListenersMap.get(event);

        if (listeners != null) {
            try {
                // An unknown id is ignored silently; only exceptions thrown by call are caught,
                // and they are logged with the event and id instead of reaching the caller.
                EventHandlerInterface eventHandler = listeners.get(eventHandlerId);

                if (eventHandler != null) {
                    eventHandler.call(eventContext);
                }

            } catch (Exception exp) {
                Log.e(TAG, "Error executing event handler. event name: " + event
                        + " eventHandlerId: " + eventHandlerId, exp);
            }
        }
    }

    public synchronized void fireEvent(String event, Object eventContext) {
        event  = event.toLowerCase();

        Map<String, EventHandlerInterface> listeners = this.mListenersMap.get(event);

        if (listeners != null) {
            // Ids are copied to an array first so that a handler adding or removing listeners for
            // this event during its call does not disturb the loop; a handler removed mid-loop is
            // skipped because each id is looked up again. The order follows the Hashtable's key
            // order, not registration order.
            String[] handlers = listeners.keySet().toArray(new String[0]);

            for (String eventHandlerId : handlers) {
                // Each handler runs inside its own try, so an exception from one is logged and the
                // next one still runs.
                fireEvent(event, eventHandlerId, eventContext);
            }
        }
    }

    public synchronized void removeEventListenerById(String eventHandlerId) {
        // The id mapping is removed first; an id with no mapping gives a null event, which
        // removeEventListener treats as nothing to do.
        String event = mEventHandlerIdsToEventsMap.remove(eventHandlerId);
        removeEventListener(event, eventHandlerId);
    }

    /**
     * Removes the specified event listener
     *
     * @param event Name of the event the listener is registered to
     * @param eventHandlerId
     */

    public synchronized void removeEventListener(String event, String eventHandlerId) {

        // A null event name means there is nothing to remove.
        if(event == null) {
            return;
        }

        String eventname = event.toLowerCase();

        // With an id only that handler is removed; with a null id the whole handler map for the
        // event is dropped, removing every listener for it.
        if(eventHandlerId != null) {
            Map<String, EventHandlerInterface> listeners = this.mListenersMap.get(eventname);

            if (listeners != null) {
                listeners.remove(eventHandlerId);
            }

        } else {
            this.mListenersMap.remove(eventname);
        }
    }
}
