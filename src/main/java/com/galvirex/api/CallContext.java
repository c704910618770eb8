package com.galvirex.api;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CallContext {
    /**
     * Pending responses; cleared when the Steroids application is destroyed.
     */
    public static final Collection<Object> RESPONSE_THREAD = new ConcurrentLinkedQueue<Object>();
}
