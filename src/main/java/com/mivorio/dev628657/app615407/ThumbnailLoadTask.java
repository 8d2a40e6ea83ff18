/*
 * Loads one asset image in two decoding passes: the first reads only its bounds, a power-of-two
 * sample size is chosen from them, and the second decodes the reduced bitmap. onPostExecute runs
 * on the main thread and caches every successful result under the asset path before it checks the
 * view, so a view reused meanwhile still leaves the thumbnail in the cache for later. The view's
 * tag is expected to hold the asset path while the load is pending, and it is cleared once the
 * image is shown.
 */
package com.mivorio.dev628657.app615407;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes an asset image off the UI thread, scaled down to about the size of its ImageView, puts it
 * in the ThumbnailCache and shows it, unless the view has since been bound to another asset (its
 * tag no longer names this one).
 */
public class ThumbnailLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

    /**
     * Weak, so a pending task does not keep a discarded view alive.
     */
    private final WeakReference<ImageView> imageViewRef;
    private final Context context;
    private final String assetPath;
    private final int targetSize; // in pixels, 0 when the view has no fixed size

    public ThumbnailLoadTask(ImageView imageView, String assetPath) {
        this.imageViewRef = new WeakReference<ImageView>(imageView);
        // The application context lets the task hold no activity.
        this.context = imageView.getContext().getApplicationContext();
        this.assetPath = assetPath;
        final ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative, so such a view skips scaling just as 0 does.
        this.targetSize = (params != null) ? Math.max(params.width, params.height) : 0;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        final AssetManager assets = context.getAssets();
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(assets, options);
            // Halve until the next halving would fall below the target size.
            options.inSampleSize = 1;
            // Example: a 1000x800 image with target 200: 800/2 = 400 and 800/4 = 200 pass, 800/8 =
            // 100 does not, so the sample size is 4, giving 250x200.
            while (targetSize > 0 && Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= targetSize) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            final Bitmap bitmap = decode(assets, options);
            return (bitmap != null) ? new BitmapDrawable(context.getResources(), bitmap) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private Bitmap decode(AssetManager assets, BitmapFactory.Options options) throws IOException {
        // Each pass opens the asset afresh, because the bounds pass consumes the stream.
        final InputStream in = assets.open(assetPath);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable thumbnail) {
        if (thumbnail == null) {
            return;
        }
        ThumbnailCache.getInstance(context).put(assetPath, thumbnail);
        final ImageView imageView = imageViewRef.get();
        if (imageView != null && assetPath.equals(imageView.getTag())) {
            imageView.setImageDrawable(thumbnail);
            imageView.setTag(null);
        }
    }
}
