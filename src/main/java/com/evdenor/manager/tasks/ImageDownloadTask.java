/*
 * execute runs doInBackground on a worker thread and onPostExecute on the main thread. The
 * listener must be set before the task finishes, or the Bitmap is dropped.
 */
package com.evdenor.manager.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and decodes one image, then hands the Bitmap (null when it could not be had) to the
 * listener on the main thread.
 */
public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

    public interface ImageDownloadListener {
        void onImageLoaded(Bitmap bitmap);
    }

    private ImageDownloadListener listener;

    public void setListener(ImageDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used. Calling with none throws inside the try and yields null.
        try (InputStream in = new URL(urls[0]).openStream()) {
            // decodeStream itself returns null for data it cannot decode.
            return BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (listener != null) {
            listener.onImageLoaded(bitmap);
        }
    }
}
