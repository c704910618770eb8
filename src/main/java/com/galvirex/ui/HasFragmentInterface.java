package com.galvirex.ui;

/**
 * The kind of view that a drawer screen presents.
 */
public interface HasFragmentInterface {
}
