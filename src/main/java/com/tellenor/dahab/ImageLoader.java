/*
 * Static image helpers: a row of attach/capture buttons, an HTTP download decoded at reduced size,
 * a fullscreen pinch-zoom viewer, Base64 JPEG encoding of a content URI image under a byte limit,
 * and AsyncImageViews that fill from a cache or load in the background. All background work shares
 * one two-thread executor, and decoded bitmaps share one BitmapCache whose budget is set in the
 * static initializer. Cache keys are the bare name for sizes of 1600 and up, and name@size below
 * that. showFullscreenImage opens its dialog only on a cache hit; on a miss it just queues a
 * size-1600 BackgroundTask, whose key matches that naming.
 */
package com.tellenor.dahab;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.appcheck.impl.AnimationEndAction;
import app.support.TaskRunnable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ImageLoader
{
    /**
     * Two fixed threads, so at most two downloads or decodes run at once and further tasks wait in
     * the queue.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(2);
    public static final BitmapCache bitmapCache;
    
    /**
     * hasImage enables both buttons and dims them to half opacity when false; the capture button
     * is added only when canCapture is true.
     */
    public static LinearLayout buildImageButtons(final MainActivity activity, final boolean hasImage, final boolean canCapture, final Runnable onAttach, final Runnable onCapture) {
        final LinearLayout row = UiFactory.createHorizontalLayout(activity);
        final TextView attachBtn = UiFactory.createButton(activity, "\u0625\u0631\u0641\u0627\u0642 \u0635\u0648\u0631\u0629", "image", 1);
        attachBtn.setEnabled(hasImage);
        attachBtn.setAlpha(hasImage ? 1.0f : 0.5f);
        attachBtn.setOnClickListener(new RunnableClickListener(onAttach, 8));
        // Zero width with weight 1 makes the buttons split the row width equally.
        final LinearLayout.LayoutParams attachLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f);
        attachLp.setMargins(0, UiFactory.dp(activity, 4.0f), 0, UiFactory.dp(activity, 4.0f));
        row.addView(attachBtn, attachLp);
        if (canCapture) {
            final TextView captureBtn = UiFactory.createButton(activity, "\u0627\u0644\u062a\u0642\u0627\u0637 \u0635\u0648\u0631\u0629", "camera", 1);
            captureBtn.setEnabled(hasImage);
            captureBtn.setAlpha(hasImage ? 1.0f : 0.5f);
            captureBtn.setOnClickListener(new RunnableClickListener(onCapture, 9));
            final LinearLayout.LayoutParams captureLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f);
            captureLp.setMargins(0, UiFactory.dp(activity, 4.0f), 0, UiFactory.dp(activity, 4.0f));
            // A start margin rather than a left margin, so the gap between the buttons follows the
            // layout direction in right-to-left layouts.
            captureLp.setMarginStart(UiFactory.dp(activity, 8.0f));
            row.addView(captureBtn, captureLp);
        }
        return row;
    }
    
    /**
     * Returns null for a non-2xx status or undecodable data; otherwise the bitmap is decoded at a
     * power-of-two reduction. The whole body is buffered in memory because decodeByteArray runs
     * twice, first for bounds and then for pixels.
     */
    public static Bitmap downloadBitmap(final int size, final String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
                return null;
            }
            final InputStream input = connection.getInputStream();
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[16384];
                int read;
                // read returns -1 at end of stream, which ends the loop; a 0 return would also end
                // it.
                while ((read = input.read(buffer)) > 0) {
                    bytes.write(buffer, 0, read);
                }
                final byte[] data = bytes.toByteArray();
                input.close();
                final BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                // inJustDecodeBounds fills only the dimensions without allocating pixels; a width
                // of zero or less means the bytes are not a decodable image.
                if (bounds.outWidth <= 0) {
                    return null;
                }
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Largest power-of-two sample size that keeps the longer side at least `size`
                int sample = 1;
                final int max = Math.max(bounds.outWidth, bounds.outHeight);
                // Example: longer side 4000 and size 1600 gives 4000/2=2000 ≥ 1600, so sample
                // becomes 2; then 4000/4=1000 < 1600 stops, and the decoded side is 2000.
                while (max / (sample * 2) >= size) {
                    sample *= 2;
                }
                options.inSampleSize = sample;
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
            catch (Throwable t) {
                if (input != null) {
                    try {
                        input.close();
                    }
                    catch (Throwable exception) {
                        t.addSuppressed(exception);
                    }
                }
                throw t;
            }
        }
        finally {
            // Runs on every exit, including the early null returns.
            connection.disconnect();
        }
    }
    
    public static void showFullscreenImage(final Activity activity, final String url) {
        // A null or empty URL does nothing.
        if (url == null || url.isEmpty()) {
            return;
        }
        final Bitmap cached = (Bitmap)ImageLoader.bitmapCache.get(url);
        if (cached == null) {
            // Cache miss: queue a fetch at size 1600 keyed by the bare URL, with an
            // AnimationEndAction as callback, and return without showing any dialog in this call.
            final String key = url;
            final AnimationEndAction imageErrorCallback = new AnimationEndAction(url, 23, activity);
            ImageLoader.executor.execute(new BackgroundTask(key, key, 1600, activity, imageErrorCallback));
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        final ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(cached);
        imageView.setContentDescription("\u0635\u0648\u0631\u0629 \u0645\u0631\u0641\u0642\u0629");
        root.addView(imageView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Array holders give ZoomTouchListener mutable state, the touch start point and last tap
        // time, that persists between touch events.
        final float[] start = new float[2];
        final long[] lastTap = { 0L };
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(activity, new PinchZoomListener(imageView));
        imageView.setOnTouchListener(new ZoomTouchListener(scaleDetector, start, lastTap, imageView));
        final TextView close = UiFactory.createTextView(activity, "\u0625\u063a\u0644\u0627\u0642", 15, Color.WHITE, true);
        close.setPadding(UiFactory.dp(activity, 18.0f), UiFactory.dp(activity, 10.0f), UiFactory.dp(activity, 18.0f), UiFactory.dp(activity, 10.0f));
        // GradientDrawable caps the corner radius at half the smaller side, so this large radius
        // rounds the button ends fully.
        close.setBackground(UiFactory.createRoundedDrawable(activity, Color.argb(140, 0, 0, 0), 999));
        close.setOnClickListener(new DialogDismissClickListener(dialog, 2));
        final FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.END);
        cl.setMargins(UiFactory.dp(activity, 16.0f), UiFactory.dp(activity, 36.0f), UiFactory.dp(activity, 16.0f), 0);
        root.addView(close, cl);
        dialog.setContentView(root);
        final Window window = dialog.getWindow();
        // getWindow can return null, so forcing a full-screen layout is conditional.
        if (window != null) {
            window.setLayout(MATCH_PARENT, MATCH_PARENT);
        }
        dialog.show();
    }
    
    /**
     * Opens the URI three times, for bounds, for pixels and for EXIF, because each stream is read
     * once and not rewound. Throws IllegalStateException("decode") when the image cannot be read,
     * and ("too large") when no tried quality fits in 3,500,000 bytes.
     */
    public static String encodeImageToBase64(final MainActivity activity, final Uri uri, final int maxSize, final int quality) throws IOException {
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        final InputStream input = activity.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        catch (Throwable t) {
            if (input != null) {
                try {
                    input.close();
                }
                catch (Throwable exception) {
                    t.addSuppressed(exception);
                }
            }
            throw t;
        }
        if (input != null) {
            input.close();
        }
        // A null stream or unreadable data leaves the bounds at zero or less, which ends here.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IllegalStateException("decode");
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Largest power-of-two sample size that keeps the longer side at least `maxSize`
        int sample = 1;
        final int max = Math.max(bounds.outWidth, bounds.outHeight);
        // Sampling only halves, so the result can be up to twice maxSize; the matrix scale below
        // trims the rest.
        while (max / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (final InputStream stream = activity.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        }
        if (bitmap == null) {
            throw new IllegalStateException("decode");
        }
        // Starts as normal orientation; any error reading EXIF is swallowed by the empty catch
        // below, leaving the image unrotated.
        int exifOrientation = 1;
        try {
            final InputStream exifInput = activity.getContentResolver().openInputStream(uri);
            if (exifInput != null) {
                try {
                    exifOrientation = new ExifInterface(exifInput).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                }
                catch (Throwable t2) {
                    try {
                        exifInput.close();
                    }
                    catch (Throwable exception2) {
                        t2.addSuppressed(exception2);
                    }
                    throw t2;
                }
            }
            if (exifInput != null) {
                exifInput.close();
            }
        }
        catch (Exception ex) {}
        final Matrix matrix = new Matrix();
        // Example: a 3000-wide image with maxSize 1600 keeps sample 1 (3000/2=1500 < 1600), so
        // scale is 1600/3000 ≈ 0.533 and the longer side ends at exactly 1600.
        final float scale = Math.min(1.0f, maxSize / (float)Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1.0f) {
            matrix.postScale(scale, scale);
        }
        // The post-concatenation order puts the scale first, then the rotation, then the flip.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: {
                matrix.postRotate(90.0f);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                matrix.postRotate(180.0f);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                matrix.postRotate(270.0f);
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                matrix.postScale(-1.0f, 1.0f);
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                matrix.postScale(1.0f, -1.0f);
                break;
            }
            // Transpose is a 90-degree rotation followed by a horizontal mirror; transverse below
            // is 270 degrees followed by the same mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE: {
                matrix.postRotate(90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            }
            case ExifInterface.ORIENTATION_TRANSVERSE: {
                matrix.postRotate(270.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            }
        }
        // An identity matrix (no scaling, normal orientation) reuses the decoded bitmap; the
        // reference check guards the recycle because createBitmap can return its source unchanged.
        final Bitmap rotated = matrix.isIdentity() ? bitmap : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        byte[] bytes = null;
        // Quality steps down by 15 while at least 50: starting at 90 it tries 90, 75 and 60. A
        // starting quality below 50 runs no pass, leaving bytes null, which throws "too large".
        for (int q = quality; q >= 50; q -= 15) {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            rotated.compress(Bitmap.CompressFormat.JPEG, q, output);
            bytes = output.toByteArray();
            if (bytes.length <= 3500000) {
                break;
            }
        }
        rotated.recycle();
        if (bytes == null || bytes.length > 3500000) {
            throw new IllegalStateException("too large");
        }
        // NO_WRAP produces one line with no newline characters.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
    
    public static AsyncImageView createImageView(final MainActivity activity, final String imageName, final float heightRatio, final int cornerRadius, final int size, final boolean clickable) {
        final AsyncImageView image = new AsyncImageView(activity, heightRatio);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setContentDescription("\u0635\u0648\u0631\u0629");
        // A negative cornerRadius selects a circle, with a circular outline and an oval
        // background; otherwise corners are rounded by that radius converted to pixels.
        final boolean circle = cornerRadius < 0;
        final int radius = UiFactory.dp(activity, Math.max(0, cornerRadius));
        image.setOutlineProvider(new RoundedOutlineProvider(circle, radius));
        image.setClipToOutline(true);
        final GradientDrawable bg = UiFactory.createRoundedDrawable(activity, UiFactory.colorSurface, Math.max(0, cornerRadius));
        if (circle) {
            bg.setShape(GradientDrawable.OVAL);
        }
        image.setBackground(bg);
        image.setTag(imageName);
        if (imageName != null && !imageName.isEmpty()) {
            // Sizes of 1600 and up share the bare-name entry used by showFullscreenImage; smaller
            // sizes get their own entry, such as "photo@400" for size 400.
            final String cacheKey = (size >= 1600) ? imageName : (imageName + "@" + size);
            final Bitmap cached = (Bitmap)ImageLoader.bitmapCache.get(cacheKey);
            if (cached != null) {
                image.setImageBitmap(cached);
            }
            else {
                final TaskRunnable listener = new TaskRunnable(imageName, image, cacheKey);
                // Built the same way as cacheKey, so the task stores its result under the key this
                // view looks up.
                final String taskKey = (size >= 1600) ? imageName : (imageName + "@" + size);
                ImageLoader.executor.execute(new BackgroundTask(taskKey, imageName, size, activity, listener));
            }
        }
        // Tapping opens the image only when a non-empty name is set.
        if (clickable && imageName != null && !imageName.isEmpty()) {
            image.setOnClickListener((new AccountActionListener(activity, imageName, 23)));
        }
        return image;
    }
    
    static {
        // The budget is the smaller of 24 MiB and one eighth of the maximum heap; a 128 MiB heap
        // gives 16 MiB, and any heap of 192 MiB or more gives 24 MiB.
        bitmapCache = new BitmapCache((int)Math.min(25165824L, Runtime.getRuntime().maxMemory() / 8L));
    }
}
