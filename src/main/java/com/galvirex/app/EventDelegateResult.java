package com.galvirex.app;

/**
 * Whether a delegated event was handled (NO_BUBBLE) or is left to the default handling (BUBBLE).
 */
public enum EventDelegateResult {
    BUBBLE,
    NO_BUBBLE
}
