package com.valnetor.webhard.android.utils.loader.cache.exception;

/**
 * Thrown when a cache's folder can't be made.
 */
public class CacheCreateException extends Exception {

    public CacheCreateException(String message) {
        super(message);
    }
}
