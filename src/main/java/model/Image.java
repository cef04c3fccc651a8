/*
 * Holds one photo library image: its content URI, display name and MIME type, as PickerDialog
 * reads them from MediaStore.
 */
package model;

import android.net.Uri;

/** An image of the photo library. */
public final class Image {

    public final Uri uri;
    public final String name;
    public final String mimeType;

    public Image(Uri uri, String name, String mimeType) {
        this.uri = uri;
        this.name = name;
        this.mimeType = mimeType;
    }
}
