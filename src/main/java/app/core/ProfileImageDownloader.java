/*
 * Downloads an image from a URL on a worker thread and delivers the decoded Bitmap to a callback
 * on the main thread. Each fetch gets its own single-thread executor. A failed download delivers
 * MainActivity.defaultBitmap instead.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.welverex.resapp.MainActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ProfileImageDownloader {

    private static void deliverBitmap(BitmapCallback callback, Bitmap bitmap) {
        callback.onBitmapReady(bitmap);
    }

    private static void downloadBitmap(String src, Handler mainHandler, BitmapCallback callback) {
        Bitmap image;
        try {
            AppLog.debug("ProfileImageDownloader", "starting download of: " + src);
            URL url = new URL(src);
            URLConnection conn = url.openConnection();
            conn.setUseCaches(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            // decodeStream returns null for data it cannot decode, so the callback can receive
            // null without any exception.
            image = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (IOException e) {
            AppLog.debug("ProfileImageDownloader", "Error getting bitmap" + e.toString());
            image = MainActivity.defaultBitmap;
        }
        final Bitmap finalImage = image;
        // Posting through a Handler on the main looper makes onBitmapReady run on the UI thread.
        mainHandler.post(() -> deliverBitmap(callback, finalImage));
    }

    public static void fetchProfileImage(String src, BitmapCallback callback) {
        AppLog.debug("ProfileImageDownloader", "asked to download: " + src);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        executor.execute(() -> downloadBitmap(src, mainHandler, callback));
        // The thread ends once its one download is done.
        executor.shutdown();
    }
}
