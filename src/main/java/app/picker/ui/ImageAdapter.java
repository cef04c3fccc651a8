/*
 * Feeds the grid of one folder's images. PickerDialog fills images before attaching this adapter,
 * and selectedImages decides each cell's selection mark. Each bound cell loads its picture through
 * ImageLoader with type 2. It also gets a click listener that carries the image, its position and
 * whether it was selected at bind time, so a tap can consult itemClickListener before the
 * selection changes.
 */
package app.picker.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.esafirm.imagepicker.R;

import functions.Callback;

import java.util.ArrayList;

import loader.ImageLoader;

import model.Image;

import recycler.ViewHolder;

/**
 * The images of one folder; a tap selects or deselects an image, as far as itemClickListener
 * allows.
 */
public final class ImageAdapter extends BasePickerAdapter {

    public final ArrayList<Image> images = new ArrayList<>();

    public final ArrayList<Image> selectedImages = new ArrayList<>();

    /** Asked with whether the tapped image is selected; answers whether it may be selected. */
    public final Callback itemClickListener;

    public ImageAdapter(Context context, ImageLoader imageLoader, Callback itemClickListener) {
        super(context, imageLoader);
        this.itemClickListener = itemClickListener;
    }

    /**
     * Runs change at once on the calling thread and notifies the adapter of nothing, so callers
     * refresh the affected rows themselves.
     */
    public final void mutateSelection(Runnable change) {
        change.run();
    }

    @Override // recycler.ListAdapter
    public final int getItemCount() {
        return this.images.size();
    }

    @Override // recycler.ListAdapter
    public final ViewHolder onCreateViewHolder(RecyclerView parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ef_imagepicker_item_image, parent, false);
        return new ViewHolder(view);
    }

    @Override // recycler.ListAdapter
    public final void onBindViewHolder(ViewHolder holder, int position) {
        Image image = this.images.get(position);
        // Image defines no equals, so contains matches only the same Image instance that
        // selectedImages holds.
        boolean selected = this.selectedImages.contains(image);
        ImageLoader.load(image, (ImageView) holder.itemView.findViewById(R.id.imageView), 2);
        holder.itemView.findViewById(R.id.selection_mark).setSelected(selected);
        // The selected flag is fixed when the row is bound, so a row is bound again to show a
        // changed selection.
        holder.itemView.setOnClickListener(new ImageClickListener(this, selected, image, position));
    }
}
