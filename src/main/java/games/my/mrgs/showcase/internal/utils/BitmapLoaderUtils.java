/*
 * Decodes an image file into a Bitmap sized for a target width and height on a caller-supplied
 * Executor, reporting progress and the result through a listener. with builds a task and load
 * attaches the listener and starts it. In the background the image bounds are read first, then the
 * file is decoded either with subsampling in RGB_565 or at full size and scaled afterwards. The
 * result, possibly null, is delivered on the main thread together with the path, the caller's
 * position tag and any error text.
 */
package games.my.mrgs.showcase.internal.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSImageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

public class BitmapLoaderUtils {

    /**
     * Both callbacks arrive on the main thread and carry the position given to with, so one
     * listener can serve many tasks. result may be null, in which case errorMessage tells why.
     */
    public interface BitmapLoaderListener {
        void onLoadProgress(int position, int progress);

        void onLoadComplete(Bitmap result, String path, int position, String errorMessage);
    }

    public interface BitmapLoaderTask {
        void load(Executor executor, BitmapLoaderListener listener);
        boolean cancel(boolean mayInterruptIfRunning);
    }

    /**
     * order is not used for decoding; it is returned to the listener as position.
     */
    public static BitmapLoaderTask with(File file, int widthTarget, int heightTarget, int order) {
        return new BitmapLoaderTaskImpl(file, widthTarget, heightTarget, order);
    }

    /**
     * An AsyncTask can only be executed once, so each task instance loads one image.
     */
    private static class BitmapLoaderTaskImpl extends AsyncTask<String, Integer, Bitmap> implements BitmapLoaderTask {
        public BitmapLoaderListener listener;
        public int width, height, position;
        private String errorMessage;
        private File source;

        private BitmapLoaderTaskImpl(File file, int widthTarget, int heightTarget, int order) {
            this.source = file;
            this.width = widthTarget;
            this.height = heightTarget;
            this.position = order;
        }

        @Override
        public void load(Executor executor, BitmapLoaderListener listener) {
            this.listener = listener;
            this.executeOnExecutor(executor);
        }

        /**
         * Progress goes 0, 10, then 20 on the subsampled path or 30 and 40 on the full path, or 50
         * after running out of memory. errorMessage is set on each failure path and stays null on
         * success.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            if (isCancelled()) return null;
            publishProgress(0);
            long maxMemory = Runtime.getRuntime().maxMemory();

            publishProgress(10);
            final Rect bitmapSize = getBitmapSize(source);
            Bitmap bitmap = null;
            // When the bounds cannot be read, BitmapFactory leaves the out sizes at -1, and
            // getBitmapSize returns 0 x 0 on an exception, so both end in the size error.
            if (bitmapSize.width() > 0 && bitmapSize.height() > 0) {
                try {
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(source));
                    bis.mark(Integer.MAX_VALUE);
                    bis.reset();
                    // Any fractional scale factor is cut down to an int, so a factor below 2 never
                    // leads to subsampling on a device with enough memory.
                    int scaledFactor = (int) MRGSImageUtils.getScaleFactor(bitmapSize.width(), bitmapSize.height(), width, height);
                    // Subsampling is used on a device whose heap limit is below the fixed
                    // threshold, or when the image is at least twice the target size.
                    if (maxMemory < 68000000 || scaledFactor >= 2) {
                        publishProgress(20);
                        bitmap = getScaledBitmap(bis, scaledFactor);
                        bis.close();
                        if (bitmap == null) {
                            errorMessage = "prescaled bitmap is null at path: " + source.getAbsolutePath();
                        }
                    } else {
                        publishProgress(30);
                        bitmap = getBitmap(bis);
                        bis.close();

                        if (bitmap != null) {
                            publishProgress(40);
                            // Full-size decode followed by a scale to the target size; this needs
                            // memory for both bitmaps at once, which is why large images take the
                            // subsampled path.
                            bitmap = MRGSImageUtils.scaleBitmap(bitmap, width, height, true);
                        } else {
                            errorMessage = "getBitmap is null at path: " + source.getAbsolutePath();
                        }
                    }
                } catch (OutOfMemoryError e) {
                    publishProgress(50);
                    System.gc();
                    errorMessage = "Out of memory for image at path: " + source.getAbsolutePath();
                } catch (IOException e) {
                    errorMessage = "Error resetting input stream: " + source.getAbsolutePath();
                }
            } else {
                errorMessage = "Can not get image size at path: " + source.getAbsolutePath();
            }

            return bitmap;
        }

        private Bitmap getBitmap(InputStream is) {
            if (is != null) {
                return BitmapFactory.decodeStream(is);
            } else {
                MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists at path: " + source.getAbsolutePath());
            }
            return null;
        }

        /**
         * inJustDecodeBounds reads only the header, so no pixel memory is allocated to learn the
         * size.
         */
        private Rect getBitmapSize(File source) {
            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(source.getAbsolutePath(), options);
                return new Rect(0, 0, options.outWidth, options.outHeight);
            } catch (Throwable e) {
                MRGSLog.error("MRGSAdvertising can not get bitmap size " + source.getAbsolutePath());
            }
            return new Rect(0, 0, 0, 0);
        }

        /**
         * inSampleSize 2 decodes every second pixel in each direction, a quarter of the pixels,
         * and RGB_565 uses 2 bytes per pixel instead of 4. Any Throwable, OutOfMemoryError
         * included, is logged and gives null.
         */
        private Bitmap getScaledBitmap(InputStream is, int scaledFactor) {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = scaledFactor;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    options.inPurgeable = true;
                }
                bitmap = BitmapFactory.decodeStream(is, null, options);
            } catch (Throwable e) {
                MRGSLog.error("MRGSAdvertising can not get scaled bitmap " + source.getAbsolutePath());
            }
            return bitmap;
        }

        /**
         * Runs on the main thread; a cancelled task never reports a result.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (!isCancelled()) {
                if (listener != null) {
                    listener.onLoadComplete(bitmap, source.getAbsolutePath(), position, errorMessage);
                }
            }
        }

        /**
         * Runs on the main thread with the value passed to publishProgress.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (listener != null) {
                listener.onLoadProgress(position, values[0]);
            }
        }
    }
}
