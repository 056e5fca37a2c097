/*
 * Loads images for URLs into ImageViews, trying a synchronized in-memory map first, then a file in
 * the app's data directory, and otherwise pushing a request onto a stack served by one
 * low-priority background thread. That thread gets the bitmap through getBitmapAndSave, which may
 * download it and store it in memory and on disk via writeToCache. It then posts a BitmapDisplayer
 * to the UI thread, but only when the view's tag still equals the URL, so callers must tag each
 * ImageView with its URL before calling displayImage. The loader thread starts with the first
 * queued request, and after release no result is posted.
 */
package com.galtatec.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * A very simple Image Cache Manager to download and cache images from URLs.
 * 
 */
public class ImageCacheManager {

    /**
     * In-memory cache keyed by the name from filenameFromUrl, not the URL, so it and the disk
     * cache share one key per image. The UI thread reads it while the loader thread writes it.
     */
    private Map<String, Bitmap> imageMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /**
     * The app's data directory itself, not a subdirectory; if the package lookup fails it is a
     * relative path named after the package.
     */
    private File cacheDir;

    /**
     * Pending requests shared by the UI thread and the loader thread; every access locks its
     * imageRefs stack.
     */
    private ImageQueue imageQueue = new ImageQueue();

    /**
     * A Thread can be started only once, so queueImage starts it only while its state is still
     * NEW.
     */
    private Thread imageLoaderThread = new Thread(new ImageQueueManager());

    /**
     * Used only to post results to the UI thread; null after release.
     */
    private Activity activity;

    /**
     * Age in milliseconds below which a disk copy is reused without asking the server.
     */
    private long cacheDuration;

    private DateFormat mDateFormatter;

    // constructor
    public ImageCacheManager(Activity _activity,
            long _cacheDurationInMilliseconds) {
        cacheDuration = _cacheDurationInMilliseconds;

        // Sets a floor of ten seconds: for example 0 or 5000 becomes 10000.
        if (cacheDuration < 10 * 1000) {
            cacheDuration = 10 * 1000;
        }

        mDateFormatter = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss zzz");
        // Minimum priority lets downloads yield to the UI thread.
        imageLoaderThread.setPriority(Thread.MIN_PRIORITY);
        PackageManager m = _activity.getPackageManager();
        String packageName = _activity.getPackageName();
        String dataDir = packageName;
        try {
            PackageInfo p = m.getPackageInfo(packageName, 0);
            dataDir = p.applicationInfo.dataDir;
        } catch (NameNotFoundException e) {
            System.out.println("[package name error] Error Package name not found "
                    + e.getMessage());
        }
        // Find the dir to save cached images
        cacheDir = new File(dataDir);

        // mkdir creates only the last path component and its result is ignored.
        if (!cacheDir.exists())
            cacheDir.mkdir();

        activity = _activity;
    }

    /**
     * The loader thread keeps running and caching after this; only the posting of results to the
     * screen stops.
     */
    public void release() {
        activity = null;
    }
    
    /**
     * Checks only the disk copy, using the same directory and naming as the instance methods, and
     * leaves the memory map untouched; it returns null when the file is missing or empty or the
     * package lookup fails.
     */
    public static Bitmap getCachedBitmapForUrl(Context context, String url) {
        PackageManager m = context.getPackageManager();
        String packageName = context.getPackageName();
        String dataDir = packageName;
        try {
            PackageInfo p = m.getPackageInfo(packageName, 0);
            dataDir = p.applicationInfo.dataDir;

            File cacheDir = new File(dataDir);
            File f = new File(cacheDir, filenameFromUrl(url));

            Log.d("debug", "[Image Cache Manager] url: " + url
                    + ", check cached image at: " + f.getAbsolutePath()
                    + ", size: " + f.length());

            // A missing file also has length 0, so one check covers both cases.
            if (f.length() > 0) {
                return BitmapFactory
                        .decodeFile(f.getAbsolutePath());
            } else {
                return null;
            }
        } catch (NameNotFoundException e) {
        }

        return null;
    }

    public static String filenameFromUrl(String url) {
        String filename = url
                .substring(url.lastIndexOf(".") + 1)
                .toLowerCase();

        if (filename.lastIndexOf("?") != -1) {
            filename = filename.substring(0, filename.lastIndexOf("?"));
        }

        return "cache" + String.valueOf(url.hashCode()) + "."
                + filename;
    }

    // Handles displaying the image on screen
    public void displayImage(String url, ImageView imageView, ProgressBar spinner) {
        // The memory map and the disk file share this name as their key.
        String filename = filenameFromUrl(url);
        Bitmap bmp = imageMap.get(filename);
        if (bmp != null) {
            imageView.setVisibility(View.VISIBLE);
            if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }
            imageView.setImageBitmap(bmp);
        } else {
            File f = new File(cacheDir, filename);

            // A disk hit is decoded on the UI thread and promoted into the memory map.
            if (f.length() > 0) {
                imageView.setVisibility(View.VISIBLE);
                if (spinner != null) {
                    spinner.setVisibility(View.GONE);
                }
                Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
                imageMap.put(filename, b);
                imageView.setImageBitmap(b);
            } else {
                // The spinner stays visible until BitmapDisplayer hides it.
                imageView.setVisibility(View.GONE);
                if (spinner != null) {
                    spinner.setVisibility(View.VISIBLE);
                }
                queueImage(url, imageView, spinner);
            }
        }
    }

    // Queue an image
    // This is a stack based queue so the newest images are displayed first
    // This also causes the imageLoaderThread to execute the newest one
    private void queueImage(String url, ImageView view, ProgressBar spinner) {
        // Drops older requests for this view, so a reused view loads only its latest URL.
        imageQueue.Clean(view);

        ImageRef p = new ImageRef(url, view, spinner);
        // Pushes and notifies under the same lock the loader thread waits on.
        synchronized (imageQueue.imageRefs) {
            imageQueue.imageRefs.push(p);
            imageQueue.imageRefs.notifyAll();
        }

        // Start thread if it's not started yet
        if (imageLoaderThread.getState() == Thread.State.NEW)
            imageLoaderThread.start();
    }

    // Task for the queue
    private class ImageRef {
        public String url;

        public ImageView imageView;

        public ProgressBar spinner;

        public ImageRef(String _url, ImageView _imageView, ProgressBar _spinner) {
            url = _url;
            imageView = _imageView;
            spinner = _spinner;
        }
    }

    private class ImageQueue {
        private Stack<ImageRef> imageRefs = new Stack<ImageRef>();

        // removes all instances of this ImageView, under the lock the loader thread pops with
        public void Clean(ImageView view) {
            synchronized (imageRefs) {
                // The index advances only when nothing is removed, because remove shifts later
                // entries down.
                for (int i = 0; i < imageRefs.size();) {
                    if (imageRefs.get(i).imageView == view)
                        imageRefs.remove(i);
                    else
                        ++i;
                }
            }
        }
    }

    private class ImageQueueManager implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    // thread waits until there are images in the queue to be
                    // retrieved; checked under the lock, so no push's notify is missed
                    synchronized (imageQueue.imageRefs) {
                        // An if is enough here: the next block checks the size again before
                        // popping.
                        if (imageQueue.imageRefs.size() == 0) {
                            imageQueue.imageRefs.wait();
                        }
                    }

                    // When we have images to be loaded; a Clean may have emptied the stack
                    ImageRef imageToLoad = null;
                    synchronized (imageQueue.imageRefs) {
                        if (imageQueue.imageRefs.size() != 0) {
                            // Pop takes the newest request, so the most recently shown views load
                            // first.
                            imageToLoad = imageQueue.imageRefs.pop();
                        }
                    }
                    if (imageToLoad != null) {
                        // The network work runs outside the lock, so the UI thread can keep
                        // queueing meanwhile.
                        Bitmap bmp = getBitmapAndSave(imageToLoad.url);

                        Object tag = imageToLoad.imageView.getTag();

                        // Make sure we have the right view - thread safety
                        // defender
                        if (tag != null && ((String) tag).equals(imageToLoad.url)) {
                            BitmapDisplayer bmpDisplayer = new BitmapDisplayer(
                                    bmp, imageToLoad.imageView, imageToLoad.spinner);
                            if (activity != null) {
                                activity.runOnUiThread(bmpDisplayer);
                            }
                        }
                    }

                    // interrupted() clears the flag; an interrupt during wait instead throws
                    // InterruptedException, which also ends the thread.
                    if (Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {
            }
        }
    }

    // Used to display bitmap in the UI thread
    private class BitmapDisplayer implements Runnable {
        Bitmap bitmap;

        ImageView imageView;

        ProgressBar spinner;

        public BitmapDisplayer(Bitmap b, ImageView i, ProgressBar p) {
            bitmap = b;
            imageView = i;
            spinner = p;
        }

        public void run() {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
                if (spinner != null) {
                    spinner.setVisibility(View.GONE);
                }
            } else {
                imageView.setVisibility(View.INVISIBLE);
                if (spinner != null) {
                    spinner.setVisibility(View.GONE);
                }
            }
        }
    }

    // Download & save Bitmap
    private Bitmap getBitmapAndSave(String url) {
        Bitmap b = null;
        try {
            // Opening the connection does not contact the server; that happens at getLastModified
            // or getInputStream.
            URLConnection ucon = new URL(url).openConnection();

            String filename = filenameFromUrl(url);
            File f = new File(cacheDir, filename);

            Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (bmp != null) {
                b = bmp;

                long currentTimeInMillisecond = System.currentTimeMillis();
                long fileTimeInMillisecond = f.lastModified();

                if (cacheDuration == 0 || (currentTimeInMillisecond
                        - fileTimeInMillisecond) < cacheDuration) {
                    return b;
                }

                try {
                    // URLConnection returns 0 when the header is absent, so the disk copy is kept
                    // in that case.
                    long lastModTimeInMillisecond = ucon.getLastModified();

                    if (lastModTimeInMillisecond <= fileTimeInMillisecond) {
                        return b;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try (InputStream is = ucon.getInputStream()) {
                b = BitmapFactory.decodeStream(is);
            }

            writeToCache(url, b);
        } catch (Exception ex) {
            b = null;
        }

        return b;
    }

    /**
     * Stores the bitmap in memory first, then writes it to disk as JPEG for a jpg or jpeg name and
     * as PNG otherwise; PNG ignores the quality value.
     */
    protected void writeToCache(String url, Bitmap bmp) {
        FileOutputStream out = null;
        String filename = filenameFromUrl(url);
        imageMap.put(filename, bmp);
        try {
            out = new FileOutputStream(new File(cacheDir, filename));
            String ext = filename.substring(filename.lastIndexOf(".") + 1)
                    .toLowerCase();
            if (ext.lastIndexOf("?") != -1) {
                ext = ext.substring(0, ext.lastIndexOf("?"));
            }
            if ("jpg".equals(ext) || "jpeg".equals(ext)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } else {
                bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Errors while closing are ignored, so the stored bitmap stays in the memory map.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
