package com.lorlemex.core.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.lorlemex.core.R;
import com.lorlemex.data.util.App;

/**
 * Provides a simple LRU Cache for Bitmaps.
 *
 * The MintBitmapCache holds onto maximum of 100 Bitmaps in memory.
 *
 */
public class MintBitmapCache {

    final static int MAX_BITMAPS = 100;

    private static MintBitmapCache mintBitmapCache = null;
    private Handler bitmapHandler = null;
    /**
     * The cache size counts entries, not bytes, because sizeOf is not overridden. So 100 large
     * bitmaps can still use a lot of memory.
     */
    private LruCache<String, Bitmap> bitmapLRUCache = new LruCache<String, Bitmap>(MAX_BITMAPS);
    
    private MintBitmapCache() {
        // All downloads run one at a time on this single background looper, in the order they were
        // posted.
        HandlerThread thread = new HandlerThread("bitmaps");
        thread.start();
        bitmapHandler = new Handler(thread.getLooper());
    }
    
    public static MintBitmapCache getInstance() {
        // This lazy singleton is not synchronized, so it relies on being called from one thread.
        if(mintBitmapCache == null) {
            mintBitmapCache = new MintBitmapCache();
        }
        return mintBitmapCache;
    }

    /**
     * Add a Bitmap into the LRU Cache by passing it the URL used to download it.
     */
    public void addBitmapToMemoryCache(String url, Bitmap bitmap) {
        // An existing entry is never replaced, so the first bitmap stored for a URL wins.
        if (getBitmapFromMemCache(url) == null && url != null && bitmap != null) {
            bitmapLRUCache.put(url, bitmap);
        }
    }

    /**
     * Fetch a Bitmap from the LRU Cache by passing it the URL used to download it.
     */
    public Bitmap getBitmapFromMemCache(String url) {
        return bitmapLRUCache.get(url);
    }

    /**
     * Download a bitmap but don't assign it to any image views.
     *
     * Useful when you know you're going to navigate to a new screen but want
     * any corresponding images to be downloaded before loading that screen.
     */
    public void preloadBitmap(String url, boolean imageDefaultSize) {
        Bitmap bitmap = getBitmapFromMemCache(url);

        if (bitmap == null) {
            // With a null view the runnable only fills the cache and never touches the UI.
            Runnable downloadRunnable = new DownloadBitmapRunnable(url, null, 0, imageDefaultSize);
            bitmapHandler.post(downloadRunnable);
        }
    }

    public void loadBitmap(String url, ImageView imageView, boolean imageDefaultSize) {
        loadBitmap(url, imageView, imageDefaultSize, 0);
    }

    /**
     * Attempts to load a bitmap from the cache. If it isn't available, retrieve it async
     * so it doesn't block the UI thread.
     *
     * The actual image view won't be updated however until the Runnable begins execution in
     * the same thread the MintBitmapCache instance is executing in.
     */
    public void loadBitmap(String url, ImageView imageView, boolean imageDefaultSize, int delayInMillis) {

        // Make sure we don't have already scheduled to load a pre-existing entry into this image view
        cancelRunnable(imageView);

        // The start time acts as a generation stamp. A download only sets the image if the view's
        // tag still holds this value, so a view that has since been rebound (for example, a
        // recycled list row) ignores stale results.
        long runnableStartTime = System.currentTimeMillis();

        imageView.setTag(R.id.mint_bitmap_runnable_start_time_tag, runnableStartTime);

        Bitmap bitmap = getBitmapFromMemCache(url);
        if (bitmap != null) {
            // On a cache hit the pending runnable tag is left stale. The start-time tag changed
            // above, so any late result for the old request is still discarded.
            imageView.setImageBitmap(bitmap);
        } else {
            Runnable downloadBitmapRunnable =
                    new DownloadBitmapRunnable(url, imageView, runnableStartTime, imageDefaultSize);
            imageView.setTag(R.id.mint_bitmap_runnable_tag, downloadBitmapRunnable);
            bitmapHandler.postDelayed(downloadBitmapRunnable, delayInMillis);
        }
    }

    /**
     * Cancels a currently scheduled runnable that is going to assign a new bitmap to
     * the passed in ImageView.
     *
     * Needs to be called from the UI thread in order to guarantee there isn't a possibility
     * of another thread just beginning executing.
     */
    public void cancelRunnable(ImageView imageView) {
        Object runnableStartTimeObject = imageView.getTag(R.id.mint_bitmap_runnable_start_time_tag);
        // A Long start time is only present after loadBitmap has run. removeCallbacks only cancels
        // runnables still queued; one already running still posts its result, which the start-time
        // check then filters out.
        if (runnableStartTimeObject instanceof Long) {
            Runnable existingRunnable = (Runnable) imageView.getTag(R.id.mint_bitmap_runnable_tag);
            bitmapHandler.removeCallbacks(existingRunnable);
        }
    }

    public class DownloadBitmapRunnable implements Runnable {
        private String url;
        private ImageView view;
        private long runnableStartTime;
        private boolean shrinkImage;

        public DownloadBitmapRunnable(String url, ImageView view, long runnableStartTime, boolean shrinkImage) {
            this.url = url;
            this.view = view;
            this.runnableStartTime = runnableStartTime;
            this.shrinkImage = shrinkImage;
        }

        @Override
        public void run() {
            // A null result is neither cached nor delivered, so the view keeps whatever it showed
            // before.
            final Bitmap bitmap = MintUtils.downloadImage(App.getInstance(), url, shrinkImage);

            if (bitmap != null) {
                MintBitmapCache.this.addBitmapToMemoryCache(url, bitmap);

                // The view is touched only on the UI handler. The start-time tag is read there
                // too, so the staleness check and setImageBitmap cannot race with loadBitmap.
                MintUtils.coreHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        long currentViewStartTime = 0;

                        if (view != null) {
                            Object runnableStartTimeObject = view.getTag(R.id.mint_bitmap_runnable_start_time_tag);
                            if (runnableStartTimeObject instanceof Long) {
                                currentViewStartTime = (Long) runnableStartTimeObject;
                            }
                        }

                        if (currentViewStartTime == runnableStartTime && view != null) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }
    }

}
