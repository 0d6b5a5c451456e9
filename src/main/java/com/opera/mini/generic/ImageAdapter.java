package com.opera.mini.generic;

/**
 * An image as the painters pass it.
 */
public interface ImageAdapter {
}
