/*
 * Deferred change to an adapter's selection, run through mutateSelection. Mode 0 adds the image to
 * selectedImages, and any other mode removes it. Both branches then notify a change at the stored
 * position, so only that one row redraws to show its new state.
 */
package app.picker.ui;

import model.Image;

import support.Helpers;

public final class ImageToggleTask implements Runnable {

    // 0 selects the image, any other value deselects it
    public final int mode;
    public final ImageAdapter presenter;
    public final Image image;

    public final int position;

    public ImageToggleTask(ImageAdapter presenter, Image image, int position, int mode) {
        this.mode = mode;
        this.presenter = presenter;
        this.image = image;
        this.position = position;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ImageAdapter presenter = this.presenter;
        Image image = this.image;
        int position = this.position;
        switch (this.mode) {
            case 0:
                Helpers.checkParameterIsNotNull(presenter, "this$0");
                Helpers.checkParameterIsNotNull(image, "$image");
                presenter.selectedImages.add(image);
                // A range of length 1 starting at position refreshes just the tapped row; the null
                // payload asks for a full rebind of it.
                presenter.notifyItemRangeChanged(position, 1, null);
                break;
            default:
                Helpers.checkParameterIsNotNull(presenter, "this$0");
                Helpers.checkParameterIsNotNull(image, "$image");
                presenter.selectedImages.remove(image);
                presenter.notifyItemRangeChanged(position, 1, null);
                break;
        }
    }
}
