/*
 * Holds the views of one folder row: a square frame as the root, an image view, and text views for
 * the folder name and item count. FolderViewHolder copies the three child views, and getRoot hands
 * RecyclerView the square frame as the row's item view.
 */
package binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.esafirm.imagepicker.view.SquareFrameLayout;

/** The views of a folder row. */
public final class RowBinding implements ViewBinding {

    public final SquareFrameLayout root;
    public final ImageView imageView;
    public final TextView tvFolderName;
    public final TextView tvNumberOfItem;
    public final int kind;

    public RowBinding(SquareFrameLayout root, ImageView imageView, TextView tvFolderName, TextView tvNumberOfItem, int kind) {
        this.root = root;
        this.imageView = imageView;
        this.tvFolderName = tvFolderName;
        this.tvNumberOfItem = tvNumberOfItem;
        this.kind = kind;
    }

    @Override
    public View getRoot() {
        return root;
    }
}
