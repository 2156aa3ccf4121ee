package dk.oblarel.venue.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import timber.log.Timber;

/**
 * Loads a remote image into an image view, off the main thread.
 */
public class ImageLoadHelper {

    /**
     * A null or empty url leaves the view as it is; a failed load is only logged.
     */
    public static void load(Context context, final ImageView imageView, final String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream stream = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    Timber.w(e, "Unable to load image %s", url);
                }
            }
        }).start();
    }
}
