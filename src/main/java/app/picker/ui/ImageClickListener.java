/*
 * Handles a tap on an image row. The selection state and position are captured at bind time, and
 * the adapter's itemClickListener is asked about the tap. The listener then queues an
 * ImageToggleTask through mutateSelection to flip the image's selection.
 */
package app.picker.ui;

import android.view.View;

import model.Image;

import support.Helpers;

public final class ImageClickListener implements View.OnClickListener {

    public final ImageAdapter presenter;
    public final Image image;

    public final boolean selected;

    public final int position;

    public ImageClickListener(ImageAdapter presenter, boolean selected, Image image, int position) {
        this.presenter = presenter;
        this.selected = selected;
        this.image = image;
        this.position = position;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ImageAdapter presenter = this.presenter;
        Helpers.checkParameterIsNotNull(presenter, "this$0");
        Image image = this.image;
        Helpers.checkParameterIsNotNull(image, "$image");
        boolean selected = this.selected;
        boolean new_state = selected;
        // The callback receives the current selected state, and its Boolean result acts as
        // permission to select.
        boolean pred = (Boolean)presenter.itemClickListener.invoke(Boolean.valueOf(new_state));
        // An image that is already selected is always deselected (mode 1), whatever the callback
        // returned. An unselected one is selected (mode 0) only when the callback returned true.
        if (selected) {
            presenter.mutateSelection(new ImageToggleTask(presenter, image, this.position, 1));
        } else if (pred) {
            presenter.mutateSelection(new ImageToggleTask(presenter, image, this.position, 0));
        }
    }
}
