/*
 * Shows a full-screen picker that starts as a two-column grid of the photo library's folders. When
 * FolderClickCallback calls showFolder, it switches to a three-column grid of that folder's
 * images. onCreate reads the folder list once from MediaStore. The done button sets finished
 * before it calls onDone with the selection. The dismiss listener runs on every dismissal, so it
 * calls onDone with null only when the dialog closed some other way.
 */
package app.picker.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.FolderClickCallback;

import com.esafirm.imagepicker.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import loader.ImageLoader;

import model.Folder;
import model.Image;

/**
 * The in-app image picker: the photo library's folders, then a folder's images. Done hands the
 * selected images on; closing it any other way hands on null.
 */
public final class PickerDialog extends Dialog {

    public final boolean multiple;
    private final Function1<? super List<Image>, Unit> onDone;
    private boolean finished;
    private RecyclerView recyclerView;
    private ImageAdapter imageAdapter;

    public PickerDialog(Activity activity, boolean multiple, Function1<? super List<Image>, Unit> onDone) {
        super(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        this.multiple = multiple;
        this.onDone = onDone;
        // This also runs for the dismiss that done triggers; finished keeps onDone from then being
        // called a second time with null.
        setOnDismissListener(dialog -> {
            if (!finished) onDone.invoke(null);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ef_imagepicker_dialog);
        ImageLoader imageLoader = new ImageLoader();
        FolderAdapter folderAdapter = new FolderAdapter(getContext(), imageLoader, new FolderClickCallback(this));
        folderAdapter.folders.addAll(loadFolders(getContext().getContentResolver()));
        // A tap is always allowed in multiple mode; in single mode it is allowed only while
        // nothing is selected. The lambda reads the imageAdapter field when it runs, after this
        // assignment.
        imageAdapter = new ImageAdapter(getContext(), imageLoader,
                selected -> multiple || imageAdapter.selectedImages.isEmpty());
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.setAdapter(folderAdapter);
        findViewById(R.id.button_done).setOnClickListener(view -> {
            finished = true;
            // The copy keeps later changes to selectedImages out of the list that onDone receives.
            onDone.invoke(new ArrayList<>(imageAdapter.selectedImages));
            dismiss();
        });
    }

    public void showFolder(Folder folder) {
        imageAdapter.images.clear();
        imageAdapter.images.addAll(folder.images);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(imageAdapter);
    }

    /** The images of the photo library, grouped by folder, each folder once. */
    static List<Folder> loadFolders(ContentResolver resolver) {
        // LinkedHashMap keeps the folders in the order in which the cursor first meets each
        // bucket.
        LinkedHashMap<String, Folder> folders = new LinkedHashMap<>();
        Uri library = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE};
        try (Cursor cursor = resolver.query(library, projection, null, null, null)) {
            // A null cursor ends the loop at once and gives an empty list.
            while (cursor != null && cursor.moveToNext()) {
                // Column indices follow projection: 0 is the id, 1 the display name, 2 the bucket
                // name and 3 the MIME type. Rows with an equal bucket name, null included, share
                // one Folder.
                String bucket = cursor.getString(2);
                Folder folder = folders.get(bucket);
                if (folder == null) {
                    folder = new Folder(bucket);
                    folders.put(bucket, folder);
                }
                Uri uri = ContentUris.withAppendedId(library, cursor.getLong(0));
                folder.images.add(new Image(uri, cursor.getString(1), cursor.getString(3)));
            }
        }
        return new ArrayList<>(folders.values());
    }
}
