package com.valnetor.webhard.android.utils.loader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.valnetor.webhard.android.utils.Logger;
import com.valnetor.webhard.android.utils.loader.cache.exception.CacheStorageException;
import com.valnetor.webhard.android.utils.loader.cache.file.DiskCacheManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

/**
 * Bitmap caches by name, each a memory cache in front of the DiskCacheManager cache of the same
 * name.
 */
public class TwoLevelCacheManager {

    private static final String TAG = "TwoLevelCacheManager";

    private static final TwoLevelCacheManager sInstance = new TwoLevelCacheManager();

    private final HashMap<String, TwoLevelCache> mCaches = new HashMap<>();

    public static TwoLevelCacheManager getInstance() {
        return sInstance;
    }

    /**
     * Puts a memory cache of memoryBytes in front of the disk cache `name`.
     * @throws CacheStorageException when DiskCacheManager has no cache of that name
     */
    public synchronized TwoLevelCache createTwoLevelCache(String name, int memoryBytes) throws CacheStorageException {
        DiskCacheManager.DiskCache diskCache = DiskCacheManager.getInstance().getCache(name);
        if (diskCache == null) {
            throw new CacheStorageException("no disk cache named " + name);
        }
        TwoLevelCache cache = new TwoLevelCache(memoryBytes, diskCache);
        mCaches.put(name, cache);
        return cache;
    }

    /**
     * The cache made by createTwoLevelCache under this name, or null.
     */
    public synchronized TwoLevelCache getTwoLevelCache(String name) {
        return mCaches.get(name);
    }

    /**
     * Memory first, then disk. Bitmaps read from disk go back into memory.
     */
    public static class TwoLevelCache {

        private final LruCache<String, Bitmap> mMemoryCache;
        private final DiskCacheManager.DiskCache mDiskCache;

        TwoLevelCache(int memoryBytes, DiskCacheManager.DiskCache diskCache) {
            mMemoryCache = new LruCache<String, Bitmap>(memoryBytes) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
            mDiskCache = diskCache;
        }

        /**
         * Memory only, cheap enough for the main thread.
         */
        public Bitmap getBitmapFromMemory(String key) {
            return mMemoryCache.get(key);
        }

        /**
         * Memory, then disk (which decodes a file: not on the main thread).
         */
        public Bitmap getBitmap(String key) {
            Bitmap bitmap = mMemoryCache.get(key);
            if (bitmap != null) {
                return bitmap;
            }
            File file = mDiskCache.get(key);
            if (file == null) {
                return null;
            }
            bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                mMemoryCache.put(key, bitmap);
            }
            return bitmap;
        }

        /**
         * Keeps the bitmap in memory and on disk (PNG when it has alpha, otherwise JPEG).
         */
        public void putBitmap(String key, Bitmap bitmap) {
            mMemoryCache.put(key, bitmap);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            try {
                mDiskCache.put(key, out.toByteArray());
            } catch (CacheStorageException e) {
                Logger.e(TAG, e.getMessage());
            }
        }
    }
}
