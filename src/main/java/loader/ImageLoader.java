package loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.microsoft.appcenter.srashes.Srashes;

import java.io.InputStream;

import model.Image;

/** Shows an image of the photo library in a view, decoded at about the size of a grid cell. */
public final class ImageLoader {

    /**
     * The smallest side a decoded image is allowed to drop to, in pixels.
     */
    private static final int TARGET_SIZE = 256;

    /** type tells which list asks: 1 a folder's cover, 2 an image of a folder. */
    public static void load(Image image, ImageView imageView, int type) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, into outWidth and outHeight.
            options.inJustDecodeBounds = true;
            decode(image, imageView, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size while both sides would stay at least 256. A 4000x3000 image
            // gets 8 and decodes at 500x375.
            while (options.outWidth / (options.inSampleSize * 2) >= TARGET_SIZE
                    && options.outHeight / (options.inSampleSize * 2) >= TARGET_SIZE) {
                options.inSampleSize *= 2;
            }
            imageView.setImageBitmap(decode(image, imageView, options));
        } catch (Exception e) {
            // A failed image leaves the view blank instead of throwing into the adapter.
            Srashes.u(e);
            imageView.setImageDrawable(null);
        }
    }

    private static Bitmap decode(Image image, ImageView imageView, BitmapFactory.Options options) throws Exception {
        // Each pass opens its own stream, because the first pass uses up the one it reads.
        try (InputStream stream = imageView.getContext().getContentResolver().openInputStream(image.uri)) {
            return BitmapFactory.decodeStream(stream, null, options);
        }
    }
}
