package com.valnetor.webhard.android.utils.loader.cache.file;

import android.content.Context;

import com.valnetor.webhard.android.utils.loader.cache.exception.CacheCreateException;
import com.valnetor.webhard.android.utils.loader.cache.exception.CacheStorageException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Disk caches by name, each a folder under the app's cache folder (getCacheDir()/name).
 * Entries are files named by the MD5 of their key; past the cache's size the least recently used
 * files are deleted first.
 */
public class DiskCacheManager {

    private static DiskCacheManager sInstance;

    private final Context mContext;
    private final HashMap<String, DiskCache> mCaches = new HashMap<>();

    private DiskCacheManager(Context context) {
        mContext = context;
    }

    /**
     * Must run before getInstance, once per application. Caches made before are forgotten.
     */
    public static void init(Context context) {
        sInstance = new DiskCacheManager(context.getApplicationContext());
    }

    public static DiskCacheManager getInstance() {
        return sInstance;
    }

    /**
     * Makes (or opens again) the cache folder `name` holding at most maxBytes.
     * @throws CacheCreateException when the folder can't be made
     */
    public synchronized DiskCache create(String name, long maxBytes) throws CacheCreateException {
        File dir = new File(mContext.getCacheDir(), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new CacheCreateException("cannot create cache folder " + dir);
        }
        DiskCache cache = new DiskCache(dir, maxBytes);
        mCaches.put(name, cache);
        return cache;
    }

    /**
     * The cache made by create under this name, or null.
     */
    public synchronized DiskCache getCache(String name) {
        return mCaches.get(name);
    }

    /**
     * One cache folder. Reading an entry marks it as recently used.
     */
    public static class DiskCache {

        private final File mDir;
        private final long mMaxBytes;
        private long mSize;

        DiskCache(File dir, long maxBytes) {
            mDir = dir;
            mMaxBytes = maxBytes;
            for (File file : dir.listFiles()) {
                mSize += file.length();
            }
        }

        /**
         * The file stored for key, or null when there is none.
         */
        public synchronized File get(String key) {
            File file = new File(mDir, hashKey(key));
            if (!file.exists()) {
                return null;
            }
            file.setLastModified(System.currentTimeMillis());
            return file;
        }

        /**
         * Stores data for key, replacing what was there, then trims the cache to its size.
         */
        public synchronized void put(String key, byte[] data) throws CacheStorageException {
            File file = new File(mDir, hashKey(key));
            mSize -= file.length();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                file.delete();
                throw new CacheStorageException("cannot write cache entry " + file, e);
            }
            mSize += file.length();
            trim();
        }

        /**
         * Deletes the least recently used files until the cache fits its size.
         */
        private void trim() {
            if (mSize <= mMaxBytes) {
                return;
            }
            File[] files = mDir.listFiles();
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (File file : files) {
                if (mSize <= mMaxBytes) {
                    break;
                }
                long length = file.length();
                if (file.delete()) {
                    mSize -= length;
                }
            }
        }

        private static String hashKey(String key) {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder();
                for (byte b : digest) {
                    builder.append(String.format("%02x", b));
                }
                return builder.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
