/*
 * Image fetch that runs on the operation thread. It uses a cache file named from the URL's hash
 * and downloads only when that file is missing; with returnData it then decodes the bytes and
 * posts the bitmap to the main thread. Without returnData it only fills the cache, and it makes no
 * network call when the file is already there. The stopped flag is checked on the main thread, so
 * a stopped operation touches neither the view nor the delegate.
 */
package com.miradex.android.service.operations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.miradex.android.TexterityApplication;
import com.miradex.android.service.ImageServiceDelegate;
import com.miradex.android.service.TexterityService;
import com.miradex.android.widgets.WSImageView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the image at its URL into the cache. With returnData set, the image then shows in its
 * view and the delegate hears whether it loaded; without it, nothing is shown.
 */
public class ImageServiceOperation extends ServiceOperation {
    private final WSImageView imageView;
    private final ImageServiceDelegate delegate;
    private final boolean returnData;

    public ImageServiceOperation(TexterityService service, String url, WSImageView imageView,
                                 ImageServiceDelegate delegate, boolean returnData) {
        super(service);
        this.url = url;
        this.imageView = imageView;
        this.delegate = delegate;
        this.returnData = returnData;
    }

    public boolean isReturnData() {
        return returnData;
    }

    @Override
    protected void runRequest() throws Exception {
        File cacheFile = new File(TexterityApplication.getAppContext().getCacheDir(),
                "image-" + Integer.toHexString(url.hashCode()));
        Bitmap bitmap = null;
        try {
            byte[] data = null;
            if (!cacheFile.exists()) {
                HttpResponse response = execute(new HttpGet(url));
                data = EntityUtils.toByteArray(response.getEntity());
                // The status check comes before the write, so a reply other than 200 is never
                // cached; the throw goes straight to the finally block.
                if (response.getStatusLine().getStatusCode() != 200) {
                    throw new IOException(url + ": " + response.getStatusLine());
                }
                Files.write(cacheFile.toPath(), data);
            }
            if (returnData) {
                if (data == null) {
                    data = Files.readAllBytes(cacheFile.toPath());
                }
                // decodeByteArray returns null for bytes it cannot decode, which ends in
                // didFailLoadingImage.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } finally {
            // Runs on failure too, with bitmap still null, so the delegate hears about every
            // requested image unless the operation was stopped.
            if (returnData) {
                show(bitmap);
            }
        }
    }

    private void show(final Bitmap bitmap) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (stopped) {
                    return;
                }
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    delegate.didFinishLoadingImage(url, imageView);
                } else {
                    delegate.didFailLoadingImage(url, imageView);
                }
            }
        });
    }
}
