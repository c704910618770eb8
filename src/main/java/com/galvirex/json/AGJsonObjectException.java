package com.galvirex.json;

/**
 * Unchecked wrapper of a JSONException or IOException.
 */
public class AGJsonObjectException extends RuntimeException {

    public AGJsonObjectException(Exception cause) {
        super(cause);
    }
}
