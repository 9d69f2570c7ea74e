package com.norvitra.billing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Product pictures: fetches an item's full URL once, caches the file on disk
 * and hands out downsampled bitmaps from a bounded memory cache.
 */
public final class Pictures {

    /** Up to three image downloads in parallel, on low-priority daemon threads. */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3, task -> {
        Thread t = new Thread(task, "billy-pictures");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Decoded bitmaps, downsampled to the tile size, shared by every screen. */
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(
            (int) Math.min(24L << 20, Runtime.getRuntime().maxMemory() / 8)) {
        @Override protected int sizeOf(String key, Bitmap b) { return b.getByteCount(); }
    };
    private static final int SIDE = 320;

    private Pictures() {}

    /**
     * True for an HTTP(S) URL other than the default product placeholder.
     */
    public static boolean has(Item i) {
        String u = i == null || i.full == null ? "" : i.full.trim();
        // The "http" prefix covers https as well.
        return u.startsWith("http")
                && !u.equals(BillMath.NO_IMG);
    }

    /**
     * Apply the item's picture to the ImageView, from memory at once or else
     * loaded in the background. While loading, the fallback view is shown.
     * Call from the UI thread.
     */
    public static void show(Item item, ImageView picture, View fallback, int cornerDp) {
        // http is rewritten to https before the URL becomes the tag, the cache key and the file
        // name, so both forms share one entry.
        String url = has(item) ? item.full.trim().replace("http://", "https://") : null;
        // The tag records which URL this view waits for. A null tag makes every pending load for
        // the view drop its result.
        picture.setTag(url);
        Bitmap ready = url == null ? null : MEMORY.get(url);
        if (ready != null) {
            set(picture, fallback, ready, cornerDp);
            return;
        }
        picture.setImageDrawable(null);
        // INVISIBLE keeps the picture's space while the fallback shows. With no URL or no
        // fallback, the picture is hidden entirely.
        picture.setVisibility(url == null || fallback == null ? View.GONE : View.INVISIBLE);
        if (fallback != null) fallback.setVisibility(View.VISIBLE);
        if (url == null) return;
        Context app = picture.getContext().getApplicationContext();
        POOL.execute(() -> {
            if (!url.equals(picture.getTag())) return;   // tile rebound while queued
            Bitmap b = load(app, url);
            if (b == null) return;
            // The bitmap is cached even if the view was rebound, so the next show of this URL hits
            // memory.
            MEMORY.put(url, b);
            MAIN.post(() -> {
                // Only show it if the view still waits for this URL.
                if (url.equals(picture.getTag())) set(picture, fallback, b, cornerDp);
            });
        });
    }

    private static void set(ImageView picture, View fallback, Bitmap b, int cornerDp) {
        // The corner radius is converted from dp to px, e.g. 8 dp at density 2.0 gives a 16 px
        // radius.
        float r = cornerDp * picture.getResources().getDisplayMetrics().density;
        picture.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
            }
        });
        picture.setClipToOutline(true);
        picture.setImageBitmap(b);
        picture.setVisibility(View.VISIBLE);
        if (fallback != null) fallback.setVisibility(View.INVISIBLE);
    }

    /** Disk cache first, then one download. Null on any failure. */
    private static Bitmap load(Context app, String url) {
        try {
            File dir = new File(app.getCacheDir(), "pictures");
            File file = new File(dir, name(url));
            // An empty file counts as missing and is downloaded again.
            if (!file.isFile() || file.length() == 0) {
                dir.mkdirs();
                // Per-thread temp name, so parallel downloads of the same URL
                // never write into one shared .part file.
                File part = new File(dir, file.getName() + "." + Thread.currentThread().getId() + ".part");
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                try {
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(15000);
                    // A non-200 answer returns null before any file is written.
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                    try (InputStream in = c.getInputStream();
                         OutputStream o = new FileOutputStream(part)) {
                        byte[] buf = new byte[16384];
                        for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
                    }
                } finally { c.disconnect(); }
                // If the rename fails, the temp file is removed. A cache file that already exists,
                // such as one from a parallel download, is still decoded.
                if (!part.renameTo(file)) {
                    part.delete();
                    if (!file.isFile()) return null;   // nothing to decode
                }
            }
            // Two-pass decode: bounds first, then a power-of-two downsample so
            // a photo never costs more than its tile-sized bitmap in memory.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                file.delete();                  // an unreadable cache entry heals itself
                return null;
            }
            int sample = 1;
            // The sample doubles while both sides would stay at least SIDE. For example, 4000x3000
            // stops at 8 and decodes to 500x375, because at 16 the width would be 250.
            while (bounds.outWidth / (sample * 2) >= SIDE && bounds.outHeight / (sample * 2) >= SIDE)
                sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeFile(file.getPath(), opts);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String name(String url) throws Exception {
        // The SHA-1 hex digest gives a fixed 40-character file name that holds no URL characters.
        byte[] h = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : h) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
