package com.valnetor.webhard.android.utils.loader.cache.exception;

/**
 * Thrown when a cache has no disk storage under its name, or an entry can't be written to it.
 */
public class CacheStorageException extends Exception {

    public CacheStorageException(String message) {
        super(message);
    }

    public CacheStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
