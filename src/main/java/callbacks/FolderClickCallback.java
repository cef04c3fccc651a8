/*
 * Passes a tapped folder to PickerDialog.showFolder, which swaps the grid to that folder's images.
 * The argument must be a Folder, and the answer is always null.
 */
package callbacks;

import app.picker.ui.PickerDialog;

import functions.Callback;

import model.Folder;

/** Opens the clicked folder's images in the picker. */
public final class FolderClickCallback implements Callback {

    public final PickerDialog picker;

    public FolderClickCallback(PickerDialog picker) {
        this.picker = picker;
    }

    @Override
    public Object invoke(Object folder) {
        picker.showFolder((Folder) folder);
        return null;
    }
}
