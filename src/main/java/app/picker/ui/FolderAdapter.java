/*
 * Shows a list of folders, one row per folder, for a picker screen. Each row shows the folder's
 * first image as a cover, its name and its image count. onCreateViewHolder inflates the row layout
 * and binds its three child views. onBindViewHolder fills a row from the folders list and attaches
 * a FolderClickListener, which hands the tapped Folder to the callback given at construction. Only
 * the folders list backs the adapter, and it starts empty.
 */
package app.picker.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import binding.RowBinding;

import callbacks.FolderClickCallback;

import com.esafirm.imagepicker.R;
import com.esafirm.imagepicker.view.SquareFrameLayout;

import functions.Callback;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import loader.ImageLoader;

import model.Folder;
import model.Image;

import recycler.ViewHolder;

import support.Helpers;
import androidx.viewbinding.ViewBindings;
import kotlin.collections.CollectionsKt;

public final class FolderAdapter extends BasePickerAdapter {

    /**
     * Backing data: getItemCount is its size, and rows are bound by index into it.
     */
    public final ArrayList folders;

    public final Callback callback;

    public FolderAdapter(Context context, ImageLoader imageLoader, FolderClickCallback folderClick) {
        super(context, imageLoader);
        this.callback = folderClick;
        this.folders = new ArrayList();
    }

    @Override // recycler.ListAdapter
    public final int getItemCount() {
        return this.folders.size();
    }

    @Override // recycler.ListAdapter
    public final void onBindViewHolder(ViewHolder holder, int position) {
        FolderViewHolder folderHolder = (FolderViewHolder)holder;
        ArrayList collection = this.folders;
        Helpers.checkParameterIsNotNull(collection, "<this>");
        // An index outside 0..lastIndex yields null and the row is left unbound rather than
        // throwing; for example, position 3 with 3 folders is skipped.
        Folder folder = (position >= 0 && position <= CollectionsKt.getLastIndex(collection) ? (Folder)collection.get(position) : null);
        if (folder != null) {
            ArrayList folderImages = folder.images;
            Helpers.checkParameterIsNotNull(folderImages, "<this>");
            // A folder with no images cannot supply a cover, so binding it fails here.
            if (folderImages.isEmpty()) {
                throw new NoSuchElementException("List is empty.");
            }
            Image image = (Image)folderImages.get(0);
            this.imageLoader.getClass();
            ImageLoader.load(image, folderHolder.image, 1);
            folderHolder.name.setText(folder.name);
            // The count shows the number of images, for example "4" for a folder holding four
            // images.
            String size_str = String.valueOf(folderImages.size());
            folderHolder.count.setText(size_str);
            // A new listener is set on every bind, so a recycled row always reports the folder it
            // currently shows.
            FolderClickListener listener = new FolderClickListener(this, folder);
            folderHolder.itemView.setOnClickListener(listener);
        }
    }

    @Override // recycler.ListAdapter
    public final ViewHolder onCreateViewHolder(RecyclerView parent) {
        Helpers.checkParameterIsNotNull(parent, "parent");
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ef_imagepicker_item_folder, parent, false);
        // id always holds the view currently being looked up, so the exception below names the
        // first view that is missing.
        int id = R.id.imageView;
        ImageView imageView = (ImageView)ViewBindings.findChildViewById(view, R.id.imageView);
        if (imageView != null) {
            id = R.id.tv_folder_name;
            TextView tv_folder_name = (TextView)ViewBindings.findChildViewById(view, R.id.tv_folder_name);
            if (tv_folder_name != null) {
                id = R.id.tv_number_of_item;
                TextView tv_number_of_item = (TextView)ViewBindings.findChildViewById(view, R.id.tv_number_of_item);
                if (tv_number_of_item != null) {
                    // The inflated root is cast to SquareFrameLayout, so the layout's root must be
                    // that type.
                    RowBinding binding = new RowBinding((SquareFrameLayout)view, imageView, tv_folder_name, tv_number_of_item, 3);
                    return new FolderViewHolder(binding);
                }
            }
        }

        // Reached only when one of the three required child views is absent from the inflated
        // layout.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
