package com.valnetor.webhard.android.utils.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.valnetor.webhard.android.utils.FileTypeUtils;
import com.valnetor.webhard.android.utils.loader.cache.TwoLevelCacheManager;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import java.util.concurrent.FutureTask;

/**
 * Loads thumbnails of image and video files into ImageViews off the main thread, keeping them in
 * a TwoLevelCacheManager cache. An ImageView takes a result only while its tag is still that
 * file's path, so recycled rows don't show another row's thumbnail.
 * Call only on the main thread.
 */
public class ThumbnailLoader {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** The cache of that name, or null when it could not be created: then nothing is kept. */
    private final TwoLevelCacheManager.TwoLevelCache mCache;
    /** The load each ImageView waits for. Touched on the main thread only. */
    private final WeakHashMap<ImageView, LoadTask> mTasks = new WeakHashMap<>();

    /**
     * @param name the name of a cache made with TwoLevelCacheManager.createTwoLevelCache
     */
    public ThumbnailLoader(Context context, String name) {
        mCache = TwoLevelCacheManager.getInstance().getTwoLevelCache(name);
    }

    /**
     * Stops imageView from taking a pending result; a load of another path not yet started is
     * dropped. Call before setting anything else on a recycled view.
     */
    public void cancelPotentialDownload(String path, ImageView imageView) {
        LoadTask task = mTasks.get(imageView);
        if (task != null && !task.path.equals(path)) {
            task.future.cancel(false);
            mTasks.remove(imageView);
        }
        imageView.setTag(null);
    }

    /**
     * Shows the cached thumbnail of path at once, or placeholder while it is made from the file at
     * about width x height pixels; iconRes is shown when no thumbnail can be made.
     */
    public void download(String path, ImageView imageView, Drawable placeholder, int iconRes, int width, int height) {
        Bitmap bitmap = (mCache != null) ? mCache.getBitmapFromMemory(path) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setTag(path);
        imageView.setImageDrawable(placeholder);

        LoadTask task = mTasks.get(imageView);
        if (task != null && task.path.equals(path) && !task.future.isDone()) {
            return; // the load under way delivers to this view
        }
        task = new LoadTask(path, imageView, iconRes, width, height);
        task.future = new FutureTask<Void>(task, null);
        mTasks.put(imageView, task);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task.future);
    }

    /**
     * Reads the thumbnail from the cache or makes it (background thread), then sets it or the
     * icon on the view (main thread).
     */
    private class LoadTask implements Runnable {

        final String path;
        final WeakReference<ImageView> viewRef;
        final int iconRes;
        final int width;
        final int height;
        FutureTask<Void> future;

        LoadTask(String path, ImageView imageView, int iconRes, int width, int height) {
            this.path = path;
            this.viewRef = new WeakReference<>(imageView);
            this.iconRes = iconRes;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            try {
                bitmap = (mCache != null) ? mCache.getBitmap(path) : null;
                if (bitmap == null) {
                    bitmap = decode(path, width, height);
                    if (bitmap != null && mCache != null) {
                        mCache.putBitmap(path, bitmap);
                    }
                }
            } finally {
                final Bitmap result = bitmap;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageView view = viewRef.get();
                        if (view == null || !path.equals(view.getTag())) {
                            return;
                        }
                        if (result != null) {
                            view.setImageBitmap(result);
                        } else {
                            view.setImageResource(iconRes);
                        }
                        if (mTasks.get(view) == LoadTask.this) {
                            mTasks.remove(view);
                        }
                    }
                });
            }
        }
    }

    /**
     * A video's frame cut to width x height, or the image sampled down by powers of two while it
     * stays at least width x height; null when the file can't be decoded.
     */
    private static Bitmap decode(String path, int width, int height) {
        if (FileTypeUtils.getType(FileTypeUtils.getExtension(path)) == FileTypeUtils.TYPE.VIDEO) {
            Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            return ThumbnailUtils.extractThumbnail(frame, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
